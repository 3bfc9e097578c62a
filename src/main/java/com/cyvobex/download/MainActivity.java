/*
 * Hosts the app's own page in a web view, gives it the JsInterface bridge, starts and binds the
 * download service, and acts on links that other apps hand over in the intent extras. The link is
 * not handled in onCreate: the service connection's success callback calls openFromIntent with
 * getIntent, so the engine is ready first. onNewIntent stores the new intent before opening it, so
 * that callback and later reads see the latest link. onResume checks a pending payment again, and
 * onActivityResult passes results on to the app lock and, while it is showing, the QQ sign-in.
 */
package com.cyvobex.download;

import android.annotation.SuppressLint;
import android.app.servertransaction.ClientService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvobex.download.configapi.AdBlockerJump;
import com.cyvobex.download.configapi.BiometricAuthManager;
import com.cyvolio.android.adblock.RustAdblockEngine;
import com.google.gson.Gson;
import com.hjq.permissions.XXPermissions;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: the app's page in a web view, the download service bound through the page's
 * bridge, and the links other apps open here (extras from intentActivity).
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so one engine is built per process and reused when the activity is created again.
     */
    public static RustAdblockEngine rustAdblockEngine;
    public BiometricAuthManager biometricAuthManager;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        AppContext app = AppContext.getInstance();
        // Registered before the bridge, so the bridge's callbacks can find this activity and its
        // web view through AppContext.
        app.setWebActivity(this, webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        app.xlInterface = new JsInterface();
        // The JS name comes from a string resource; WebClientPage uses the same name for its own
        // bridge.
        webView.addJavascriptInterface(app.xlInterface, getString(R.string.clientFace));

        biometricAuthManager = new BiometricAuthManager(this);
        if (rustAdblockEngine == null) rustAdblockEngine = new RustAdblockEngine();
        AdBlockerJump.init(null);

        Intent service = new Intent(this, ClientService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds.
        // Binding leads to onServiceConnected, then the engine init, and on success to
        // openFromIntent.
        startService(service);
        bindService(service, app.xlInterface.getConnection(), Context.BIND_AUTO_CREATE);
        registerReceiver(app.wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // Runs only when every save permission is already granted; otherwise the page asks for it
        // when a download is started.
        if (XXPermissions.isGrantedPermissions(this, app.SAVEPERMISSIONS)) {
            BaseTool.setPermission();
        }
        // The link in the intent is acted on once the download engine answers (JsInterface).
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed because the service-ready callback reads getIntent, which would otherwise still
        // return the first intent.
        setIntent(intent);
        openFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String queryUrl = AppContext.getInstance().alipayQueryUrl;
        // The second argument is false here, while the pay page's bridge passes true for the same
        // check.
        if (queryUrl != null && !queryUrl.isEmpty()) BaseTool.checkAliTradeNo(queryUrl, false);
    }

    /**
     * The app lock's PIN or device-credential screen, and a QQ sign-in (QqApiUtils.doLogin), get
     * their results here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        biometricAuthManager.handleActivityResult(requestCode, resultCode, data);
        AppContext app = AppContext.getInstance();
        // Forwarded only while the QQ sign-in is showing, so other request codes don't reach
        // qqApiUtils.
        if (app.qqShowing) app.qqApiUtils.onResult(requestCode, resultCode, data);
    }

    /**
     * Acts on the openType that intentActivity (or the browser's folder button) put in the extras.
     */
    void openFromIntent(Intent intent) {
        String openType = intent.getStringExtra("openType");
        String openName = intent.getStringExtra("openName");
        String openUrl = intent.getStringExtra("openUrl");
        String refapk = intent.getStringExtra("refapk");
        // A missing or "none" openType returns before the analytics event is logged.
        if (openType == null || openType.equals("none")) return;
        // A null refapk is logged as an empty string.
        MobclickAgent.onEvent(this, "openFrom", refapk != null ? refapk : "");
        switch (openType) {
            case "aplayer":
                BaseTool.aplayer(openName, openUrl, null);
                break;
            case "web":
                startActivity(new Intent(this, WebClientPage.class).putExtra("url", openUrl));
                break;
            case "download":
            // Both types use the same download path, with openName as the file name.
            case "addUrl2Folder":
                AppContext.getInstance().xlInterface.startDownElseWithName(openUrl, openName);
                break;
            case "x5GoToFolder":
                // Gson turns the URL into a quoted, escaped JS string literal, so quotes in it
                // can't break the call; a null URL becomes the literal null.
                AppContext.getInstance().getWebView().evaluateJavascript("javascript:clientApp.goToFolder(" + new Gson().toJson(openUrl) + ")", null);
                break;
            // Unknown types do nothing beyond the event already logged.
            default:
                break;
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }
}
