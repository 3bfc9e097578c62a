/*
 * Single-choice list adapter whose rows can also show a tip badge tied to a user flag. mFrom picks
 * which flag of userAplayerState applies: 1 uses the voice flag, 2 uses the speed flag, and any
 * other value never shows the badge. A selected row gets the alternate check icon and colour only
 * when its item has show_v_tip and that flag is on; otherwise the selected row gets the normal
 * check.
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

import com.cyvobex.download.AppContext;
import com.cyvobex.download.R;

import java.util.List;

public class CustomVAdapter extends ArrayAdapter<vTipInfo> {
    private Context context;
    private int selectedItem;
    private int layoutResourceId;
    /**
     * Source selector read in getView; only the values 1 and 2 have meaning there.
     */
    private int mFrom=1;
    public CustomVAdapter(Context context, int layoutResourceId, List<vTipInfo> items, int selectedItem,int from) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.selectedItem = selectedItem;
        this.layoutResourceId = layoutResourceId;
        this.mFrom = from;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, null);
        }
        vTipInfo item = getItem(position);

        if (item.mTitle != null) {
            // 在此处设置 item 数据到视图中
            TextView tvItem = view.findViewById(R.id.tvItem);
            ImageView ivRadio= view.findViewById(R.id.ivRadio);
            TextView vtip =view.findViewById(R.id.iv_vtip);
            // The badge shows only when the item asks for it and the flag chosen by mFrom is on;
            // mFrom 2 with show_v_tip true but the speed flag off hides it.
            if(item.show_v_tip &&((mFrom==1 && AppContext.getInstance().userAplayerState.m_player_voice_v) || (mFrom==2 && AppContext.getInstance().userAplayerState.m_player_speed_v))) {
                vtip.setVisibility(View.VISIBLE);
            }else{
                vtip.setVisibility(View.GONE);
            }
            tvItem.setText(item.mTitle);
            if (position == selectedItem) {

                if((mFrom==1 && AppContext.getInstance().userAplayerState.m_player_voice_v && item.show_v_tip)
                || (mFrom==2 && AppContext.getInstance().userAplayerState.m_player_speed_v && item.show_v_tip)){
                    ivRadio.setImageResource(R.drawable.check_v);
                    tvItem.setTextColor(Color.parseColor("#FCD781"));
                }else{
                    ivRadio.setImageResource(R.drawable.check);
                    tvItem.setTextColor(Color.parseColor("#6bdddd"));
                }
            } else {
                // Reset for recycled rows that were selected before.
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
     * Only stores the index; rows are updated the next time getView runs for them.
     */
    public void setSelected(int selectedItem){
        this.selectedItem = selectedItem;
    }
}
