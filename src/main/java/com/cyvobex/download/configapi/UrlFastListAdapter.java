/*
 * Feeds a RecyclerView from a caller-owned list of url_fast_list items, one row per item. Each row
 * has an icon, the name, a "type | url" line and an action button. Rows whose m_type is "网页视频"
 * also get a play button. Both buttons pass the bound position and item to separately set
 * OnItemClickListener instances, and with no listener set a click does nothing.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvobex.download.BaseTool;
import com.cyvobex.download.R;

import java.util.List;

public class UrlFastListAdapter extends RecyclerView.Adapter<UrlFastListAdapter.ViewHolder> {
    private final Context context;
    private final List<url_fast_list> items;
    private OnItemClickListener listener;
    private OnItemClickListener onItemPlayClickListener;

    public UrlFastListAdapter(Context context, List<url_fast_list> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_url_list_fast, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The click lambdas below capture this position and item from this bind, and that is what
        // the listeners receive.
        url_fast_list item = items.get(position);
        //处理视频流的图标
        if(item.m_type.equals("网页视频")){
            holder.ivImg.setImageResource(R.drawable.ic_dl_magnet);
            //显示播放按钮
            holder.itemPlay.setVisibility(View.VISIBLE);
            //设置播放按钮点击监听器
            holder.itemPlay.setOnClickListener(v -> {
                // 触发自定义的点击事件
                if (onItemPlayClickListener != null) {
                    onItemPlayClickListener.onItemClick(position, item);
                }
            });
        }
        else{
            holder.ivImg.setImageResource(BaseTool.checkImgFast(BaseTool.getFileExtension(item.m_name)));
            // The play button is hidden here, so a listener left on a recycled holder from an
            // earlier video row cannot fire.
            holder.itemPlay.setVisibility(View.GONE);
        }

        holder.ttItem.setText(item.m_name);
        // For m_type "X" and m_url "Y", the line reads "X | Y".
        holder.szItem.setText(String.format("%s | %s", item.m_type, item.m_url));

        holder.itemBtn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImg;
        TextView ttItem,szItem,itemBtn;
        ImageView itemPlay;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImg = itemView.findViewById(R.id.urlinfofastList_img);
            ttItem = itemView.findViewById(R.id.urlinfofastList_title);
            szItem = itemView.findViewById(R.id.urlinfofastList_span);
            itemBtn = itemView.findViewById(R.id.urlinfofastList_btn);
            itemPlay = itemView.findViewById(R.id.urlinfofastplay_btn);
        }
    }

    // 替换全部数据
    public void updateData(List<url_fast_list> newItems) {
        // Changes the constructor's list in place, so that list must be mutable. newItems must not
        // be that same list, or clear empties it before addAll copies from it.
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void updateItem(int position,url_fast_list newItems) {
        // position must lie within the list, since List.set throws otherwise; only that row is
        // rebound.
        this.items.set(position,newItems);
        notifyItemChanged(position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, url_fast_list item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // 设置播放按钮点击监听器
    public void setOnItemPlayClickListener(OnItemClickListener listener) {
        this.onItemPlayClickListener = listener;
    }
}
