/*
 * Keeps the download library's GUID. setGuid records a GUID reported for a token task or for the
 * device, saving the device GUID with its save time. onNotifyNetWorkType reloads the saved value
 * and starts a GUID registration on a background thread when the value has no timestamp or is at
 * least 24 hours old.
 */
package com.cyvobex.download.fastapi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.BaseTool;
import com.cyvolio.downloadlib.XLDownloadManager;

public class nativeTool {

    //存储xlGuid
    public static void setGuid(String guid, long token){
        // A positive token targets that task's config and is never persisted; zero or negative
        // updates the device-wide GUID.
        if(token > 0){
            AppContext.XLTokenTaskConfig tokenTaskConfig = AppContext.getInstance().xlTokenTask.get(token);
            if(tokenTaskConfig != null)
                tokenTaskConfig.guid = guid;
        }else{
            AppContext.getInstance().mAppConfig.xlDeviceConfig.xlGuid = guid;
            Activity context = AppContext.getInstance().getWebActivity();
            SharedPreferences preferences = context.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Stored as "millis|guid", for example "12345|abc", so onNotifyNetWorkType can split
            // off the save time and judge its age.
            editor.putString("xlGuid", System.currentTimeMillis() + "|" +guid);
            editor.apply();
        }
    }

    public static void onNotifyNetWorkType(){
        AppContext.XlDeviceConfig xlDeviceConfig = AppContext.getInstance().mAppConfig.xlDeviceConfig ;
            String data = BaseTool.getConfigString("xlGuid");
            // A value without "|" is taken whole as the GUID and always re-registered; a value
            // that splits into other than two parts is left unused.
            if(data.contains("|")){
                String[] kk = data.split("\\|");
                if(kk.length == 2){
                    xlDeviceConfig.xlGuid = kk[1];
                    if(is24HoursDifference(Long.parseLong(kk[0]), System.currentTimeMillis())){
                        new Thread(() -> XLDownloadManager.getInstance().startRegisterGuid(-1)).start();
                    }
                }
            }else{
                xlDeviceConfig.xlGuid = data ;
                new Thread(() -> XLDownloadManager.getInstance().startRegisterGuid(-1)).start();
            }
    }

    private static boolean is24HoursDifference(long timestamp1, long timestamp2) {
        // Evaluates to 86,400,000 ms; the int product fits without overflow.
        long twentyFourHoursInMillis = 24 * 60 * 60 * 1000;
        // Absolute difference, so argument order does not matter and exactly 24 hours already
        // counts.
        return Math.abs(timestamp1 - timestamp2) >= twentyFourHoursInMillis;
    }


}
