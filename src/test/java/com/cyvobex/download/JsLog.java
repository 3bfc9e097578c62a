package com.cyvobex.download;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's web view (registered in robolectric.properties): keeps every script the app sends, in
 * order, and answers each evaluation as a page without that value would: "null", on the main looper.
 */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    public static final List<String> SENT = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SENT.add(script);
        super.evaluateJavascript(script, callback);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) SENT.add(url);
        super.loadUrl(url);
    }
}
