/*
 * Listens for Wi-Fi state broadcasts. When Wi-Fi turns off, it calls JsInterface.pauseAll_tmp if
 * AppContext has a dSql and its only-Wi-Fi setting is on.
 */
package com.cyvobex.download.configapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.JsInterface;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as WIFI_STATE_UNKNOWN, which, like every state other than
        // disabled, is ignored.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                //wifi已关闭
                if (AppContext.getInstance().getdSql() != null) {
                    //仅wifi状态下自动下载
                    if (AppContext.getInstance().getOnlyWifi()) {
                        //全部暂停
                        JsInterface.pauseAll_tmp();
                    }
                }
                break;
            default:
                break;
        }
    }
}
