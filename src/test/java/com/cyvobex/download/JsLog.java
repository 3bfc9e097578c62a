package com.cyvobex.download;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the app sends to a web view, in order (registered in robolectric.properties). */
@Implements(WebView.class)
public class JsLog extends ShadowWebView {
    public static final List<String> SENT = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SENT.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) SENT.add(url);
        super.loadUrl(url);
    }
}
