/*
 * Binds entries that stand for either one file or a group of files to rows with an icon, a title
 * and an info line. Entries with a count above one are shown as a folder and described by their
 * file count. Single entries use the icon and type label derived from the extension of their
 * title.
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

public class CustomAdapterUrlsInfoList extends ArrayAdapter<urls_Info_item> {
    private Context context;
    private int layoutResourceId;

    public CustomAdapterUrlsInfoList(Context context, int layoutResourceId, List<urls_Info_item> items) {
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
        urls_Info_item item = getItem(position);
        if (item != null) {
            // 在此处设置 item 数据到 view
            ImageView icon = view.findViewById(R.id.urlsinfoList_img);
            // A count of 0 or 1 is treated as a single file, so only values of 2 or more get the
            // folder icon.
            icon.setImageResource(item.m_count>1 ? R.drawable.ic_dl_bt_folder: BaseTool.checkImg(BaseTool.getFileExtension(item.m_title)).intValue());
            TextView title = view.findViewById(R.id.urlsinfoList_title);
            TextView info = view.findViewById(R.id.urlsinfo_info);
            title.setText(item.m_title);

            // The info line joins a description and the formatted size with a comma; a count of 3
            // gives "包含3个文件," followed by the size, while a single file shows the type label from
            // BaseTool.checkExt before the comma.
            info.setText((item.m_count>1 ? "包含"+item.m_count+"个文件":BaseTool.checkExt(BaseTool.getFileExtension(item.m_title)))+","+WebClientPage.bytesFormat(item.m_size.longValue()));
        }
        return view;
    }


}
