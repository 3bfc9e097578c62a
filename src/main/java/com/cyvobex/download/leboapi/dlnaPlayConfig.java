/*
 * Bundles what a cast session needs: media title and URL, the local player, and the popup view and
 * title label; its public fields are filled by the constructor.
 */
package com.cyvobex.download.leboapi;

import android.view.View;
import android.widget.TextView;

import com.veltato.APlayerAndroid;

public class dlnaPlayConfig {
    public View mPopLayout;
    public APlayerAndroid mAplayer;

    public String mUrl;

    public String mTitle;
    public TextView mDlnaTitle;

    public dlnaPlayConfig(String title, String url, APlayerAndroid aplayer, View popup, TextView dlnaTitle) {
        mTitle = title;
        mUrl = url;
        mDlnaTitle = dlnaTitle;
        mAplayer = aplayer;
        mPopLayout = popup;
    }
}
