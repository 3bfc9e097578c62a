/*
 * Binds a list of strings to rows that each have a text label and a radio image. The row whose
 * position equals the stored selected index gets a check icon and the highlight colour. That index
 * is set at construction and changed through setSelected, and getView reads it each time a row is
 * bound.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.graphics.Color;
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

public class CustomAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Position of the highlighted row; a value outside the list range leaves every row unmarked.
     */
    private int selectedItem;
    private int layoutResourceId;

    public CustomAdapter(Context context, int layoutResourceId, List<String> items, int selectedItem) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.selectedItem = selectedItem;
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
        String item = getItem(position);

        if (item != null) {
            // 在此处设置 item 数据到视图中
            TextView tvItem = view.findViewById(R.id.tvItem);
            ImageView ivRadio= view.findViewById(R.id.ivRadio);
            tvItem.setText(item);
            if (position == selectedItem) {
                ivRadio.setImageResource(R.drawable.check);
                tvItem.setTextColor(Color.parseColor("#6bdddd"));
            } else {
                // The icon and colour must be reset because convertView may be a recycled row that
                // was the selected one before.
                ivRadio.setImageDrawable(null);
                tvItem.setTextColor(Color.parseColor("#CCFFFFFF"));
            }

        }

        return view;
    }
    public int getSelected(){
        return selectedItem;
    }
    /**
     * Only stores the index; visible rows keep their old marking until getView runs for them
     * again.
     */
    public void setSelected(int selectedItem){
        this.selectedItem = selectedItem;
    }
}
