/*
 * Lists discovered cast devices for a picker and marks the remembered one with an icon and blue
 * text. A row matches when its "name|ip" key equals the key loaded from the "dlnaDevice" config.
 * getSelected and setSelected read or replace that key, and rows drawn afterward follow the new
 * key.
 */
package com.cyvobex.download.leboapi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvobex.download.BaseTool;
import com.cyvobex.download.R;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class dlnaAdapter extends ArrayAdapter<LelinkServiceInfo> {
    private Context context;
    private int layoutResourceId;

    /**
     * Key of the remembered device in the form "name|ip"; each row's key is built the same way in
     * getView for comparison.
     */
    private String saveUseDevice;

    public dlnaAdapter(Context context, int layoutResourceId, List<LelinkServiceInfo> objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        saveUseDevice = BaseTool.getConfigString("dlnaDevice");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem;
        // Android passes recycled rows here, so both branches below reset the icon and colour, or
        // a reused row would keep another device's highlight.
        if (convertView == null) {
            viewItem = LayoutInflater.from(context).inflate(layoutResourceId, null);
        } else {
            viewItem = convertView;
        }
        LelinkServiceInfo item = getItem(position);
        if (item != null) {
            TextView mTvItem = viewItem.findViewById(R.id.tvItem);
            ImageView mIvRadio = viewItem.findViewById(R.id.ivRadio);
            mTvItem.setText(item.getName());
            // Name and IP together identify a device, so two devices sharing a name are told
            // apart.
            String now = item.getName() + "|" + item.getIp() ;
            if(saveUseDevice.equals(now)){
                mIvRadio.setImageResource(R.drawable.last_device_icon);
                mTvItem.setTextColor(Color.parseColor("#5299F8"));
            }else{
                mIvRadio.setImageDrawable(null);
                mTvItem.setTextColor(Color.parseColor("#CCFFFFFF"));
            }
        }
        return viewItem;
    }

    /**
     * Returns the current "name|ip" key.
     */
    public String getSelected(){
       return this.saveUseDevice;
    }

    /**
     * Only changes the stored key; rows already on screen update once the adapter redraws them,
     * for example after notifyDataSetChanged.
     */
    public void setSelected(String mSaveUseDevice){
        saveUseDevice = mSaveUseDevice ;
    }

}
