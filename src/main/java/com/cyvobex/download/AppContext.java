package com.cyvobex.download;

import android.app.Activity;
import android.app.Application;

import com.tencent.smtt.sdk.WebView;

/**
 * The application: the hub that the screens, the bridges and the download service share.
 */
public class AppContext extends Application {
    private static AppContext instance;
    private Activity webActivity;
    private WebView webView;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Activity getWebActivity() {
        return webActivity;
    }

    public WebView getWebView() {
        return webView;
    }

    void setWebActivity(Activity activity, WebView view) {
        webActivity = activity;
        webView = view;
    }
}
