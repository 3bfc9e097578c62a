/*
 * Binds download file entries to rows showing a type icon, the file name and a readable size. The
 * icon is chosen from the extension of the entry's title, and the size text comes from the
 * formatter in WebClientPage.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvobex.download.BaseTool;
import com.cyvobex.download.R;
import com.cyvobex.download.WebClientPage;

import java.util.List;

public class CustomAdapterUrlInfoList extends ArrayAdapter<url_Info_item> {
    private Context context;
    private int layoutResourceId;

    public CustomAdapterUrlInfoList(Context context, int layoutResourceId, List<url_Info_item> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, null);
        }
        url_Info_item item = getItem(position);
        if (item != null) {
            // 在此处设置 item 数据到视图中
            ImageView icon = view.findViewById(R.id.urlinfoList_img);
            // The icon depends only on the title's extension as BaseTool extracts it, and the
            // image resource comes from BaseTool.checkImg for that extension.
            icon.setImageResource(BaseTool.checkImg(BaseTool.getFileExtension(item.m_title)));
            TextView title = view.findViewById(R.id.urlinfoList_title);
            TextView size = view.findViewById(R.id.urlinfoList_size);
            title.setText(item.m_title);
            // m_size is a boxed number that is unboxed to a long here, so every bound item needs a
            // size.
            size.setText(WebClientPage.bytesFormat(item.m_size.longValue()));

        }
        return view;
    }


}
