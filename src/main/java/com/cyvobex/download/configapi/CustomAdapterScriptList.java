/*
 * Renders a list of scripts as rows showing an icon, a running marker, a title and a secondary
 * line, plus a delete button. All row data comes from each item's metadata map, where only the
 * first value of each key is used. A row's running marker depends on whether its key is in the
 * running-script list given at construction. The delete button removes the item from the list that
 * also backs the adapter, refreshes the view and then reports the removal through
 * OnBtnClickListener.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvobex.download.R;

import java.util.List;
import java.util.Map;

public class CustomAdapterScriptList extends ArrayAdapter<url_script_list> {
    private Context context;
    private int layoutResourceId;
    private OnBtnClickListener listener;
    private List<url_script_list> mItem;
    /**
     * Keys of scripts that are running; contains is called on it for every bound row, so it must
     * be non-null by then.
     */
    private List<String> mOnRunningScript=null;

    // 定义一个接口，用于向外界提供按钮的点击事件
    public interface OnBtnClickListener {
        /**
         * Called after a row's delete button has removed its item: position is the removed row's
         * index, scriptId is its key and Size is the number of items left.
         */
        void OnBtnClick(int position, String scriptId,int Size);
    }
    public CustomAdapterScriptList(Context context, int layoutResourceId, List<url_script_list> items, OnBtnClickListener listener, List<String> onRunningScript) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.listener = listener;
        this.mItem = items;
        this.mOnRunningScript= onRunningScript;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, null);
        }
        url_script_list item = getItem(position);

        if (item != null) {

            // 在此处设置 item 数据到视图中
            ImageView icon = view.findViewById(R.id.urlScriptList_img);

            // Each metadata key maps to a list of values; only the first value of each list is
            // read below.
            Map<String, List<String>> meta = item.m_meta;
            try {

                String iconX = "";
                List<String> metaicon = meta.get("icon");
                if (metaicon != null && !metaicon.isEmpty()) {
                    iconX = metaicon.get(0);
                }
                // Only data URIs are decoded, and everything after the first comma is taken as
                // Base64 image bytes, so "data:image/png;base64,XYZ" leaves "XYZ"; any other
                // value, including a missing icon, uses the default script image.
                if (iconX.startsWith("data:image")) {
                    int base64Index = iconX.indexOf(',');
                    if (base64Index != -1) {
                        // 提取 Base64 编码的图像数据
                        iconX = iconX.substring(base64Index + 1);
                    }
                    byte[] imageData = Base64.decode(iconX, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    icon.setImageBitmap(bitmap);
                } else {
                    icon.setImageResource(R.drawable.script_normal_image);
                }
            } catch (Exception e) {
                e.printStackTrace();
                icon.setImageResource(R.drawable.script_normal_image);
            }

            if(mOnRunningScript.contains(item.m_key)){
                view.findViewById(R.id.urlScriptList_running).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.urlScriptList_running).setVisibility(View.GONE);
            }
            String textTitle = "";
            List<String> metaX = meta.get("name");
            if (metaX != null && !metaX.isEmpty()) {
                textTitle = metaX.get(0);
            }
            if(textTitle.length() <= 0){
                textTitle = "未知脚本名";
            }
            TextView title = view.findViewById(R.id.urlScriptList_title);
            title.setText(textTitle);

            // The secondary line takes the first present value of version, then description, then
            // author; a present but empty version still wins, so a version list of [""] shows the
            // placeholder rather than the description.
            String version = "";
            List<String> metaV = meta.get("version");
            if (metaV != null && !metaV.isEmpty()) {
                version = metaV.get(0);
            }else{
                List<String> metaS = meta.get("description");
                if (metaS != null && !metaS.isEmpty()) {
                    version = metaS.get(0);
                }else{
                    List<String> metaA = meta.get("author");
                    if (metaA != null && !metaA.isEmpty()) {
                        version = metaA.get(0);
                    }
                }
            }
            if(version.length() <= 0){
                version = "未知版本号";
            }
            TextView versionView = view.findViewById(R.id.urlScriptList_version);
            versionView.setText(version);


            // The handler captures this binding's position and item and is replaced each time the
            // view is rebound. mItem is the same list handed to the ArrayAdapter, so removing from
            // it and notifying redraws the list without the row. The listener then gets the size
            // after removal, e.g. 4 items become 3.
            view.findViewById(R.id.urlScriptList_btn).setOnClickListener(v -> {
                mItem.remove(position);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.OnBtnClick(position,item.m_key,mItem.size());
                }
            });
        }

        return view;
    }

}
