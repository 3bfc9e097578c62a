/*
 * Keeps the process-wide state that the main screen, the in-app browser, their page bridges and
 * the download service share, reached through the static getInstance. onCreate sets the instance
 * and prepares toasts, dialogs, the save-permission list and the lebo manager, so getInstance
 * returns null before it runs. Each screen registers its activity and web view pair here so that
 * static helpers can reach them. The storage paths and the SqlBase stay null until setPath runs,
 * and JsInterface reads a null SqlBase as "ask for storage permission first".
 */
package com.cyvobex.download;

import android.app.Activity;
import android.app.Application;
import android.app.servertransaction.ClientService;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.configapi.WifiReceiver;
import com.cyvobex.download.configapi.clickTorrentInfo;
import com.cyvobex.download.croach.webConfig;
import com.cyvobex.download.qqapi.QqApiUtils;
import com.google.gson.Gson;
import com.hjq.permissions.permission.base.IPermission;
import com.hjq.toast.Toaster;
import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.FullScreenDialog;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: the hub that the screens, the bridges and the download service share.
 */
public class AppContext extends Application {
    /**
     * Assigned in onCreate; any static caller that runs before Application.onCreate gets null.
     */
    private static AppContext instance;
    /**
     * The main screen's pair, set together by MainActivity.onCreate through setWebActivity.
     */
    private Activity webActivity;
    private WebView webView;
    /**
     * The in-app browser's pair; WebClientPage clears it on destroy only while it is still the
     * registered one.
     */
    private Activity x5Activity;
    private WebView x5WebView;
    private ClientService xl;
    private lebo leboManager;
    /**
     * Never null: it starts as an empty object and the setter replaces a null argument with a
     * fresh one.
     */
    private clickTorrentInfo nowTorrentClickInfo = new clickTorrentInfo();
    /**
     * All null until setPath; they are replaced together with dSql.
     */
    private String torrentPath, downloadPath, onlinePath, subtitlePath, recordPath;
    private SqlBase dSql;

    public static int adStep = 0;
    public static boolean isFullScreen = false;
    public static boolean useHengping = false;

    public WebView dialogWeb;
    public JsInterface xlInterface;
    public BroadcastReceiver wifiReceiver = new WifiReceiver();
    /**
     * Keyed by task id: an entry present means checkTaskToken has already started a registration
     * for that id. A concurrent map lets other threads touch it.
     */
    public Map<Long, XLTokenTaskConfig> xlTokenTask = new ConcurrentHashMap<>();
    public AppConfig mAppConfig = new AppConfig();
    public UserAplayerState userAplayerState = new UserAplayerState();
    /**
     * Starts empty and is replaced in onCreate by BaseTool.setSavePermission; MainActivity tests
     * these before calling BaseTool.setPermission.
     */
    public List<IPermission> SAVEPERMISSIONS = new ArrayList<>();
    /**
     * Menu command id to caption; WebClientPage lists the captions and calls _GM_.menu[id] for the
     * one picked.
     */
    public Map<String, String> monkeyMenu = new ConcurrentHashMap<>();
    public List<String> addCollectList = Collections.synchronizedList(new ArrayList<>());
    public String AppUserKey;
    public String aid;
    /**
     * Empty means no order is pending; MainActivity.onResume checks it again only when non-empty.
     */
    public String alipayQueryUrl = "";
    public FullScreenDialog alipayDialog;
    public boolean alipayDialogShowing = false;
    public boolean qqShowing = false;
    public QqApiUtils qqApiUtils;
    public boolean onPlayer = false;

    public static class XLTokenTaskConfig {
        public String guid;
    }

    public static class XlDeviceConfig {
        public String xlGuid = "";
    }

    /**
     * Server addresses come from system properties (the server stand-in sets them); empty when unset.
     */
    public static class AppConfig {
        /**
         * Read once, when the AppConfig is built, which happens as AppContext's fields are
         * initialised.
         */
        public String webBridge = System.getProperty("app.webBridge", "");
        public String subtitleUrl = System.getProperty("app.subtitleUrl", "");
        public String dlna_help = System.getProperty("app.dlnaHelp", "");
        public boolean xl_taskTimer = true;
        public XlDeviceConfig xlDeviceConfig = new XlDeviceConfig();
    }

    /**
     * The player's paid features: each flag on means the page must confirm the membership first.
     */
    public static class UserAplayerState {
        public boolean m_player_caption_v = true;
        public boolean m_player_long_speed_v = true;
        public boolean m_player_position_v = true;
        public boolean m_player_screen_v = true;
        public boolean m_player_speed_v = true;
        public boolean m_player_voice_v = true;
        public String m_player_error_tip = "该功能为会员专享，请先开通会员";
    }

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the initialisers below, and anything they call, can already use
        // getInstance.
        instance = this;
        Toaster.init(this);
        DialogX.init(this);
        SAVEPERMISSIONS = BaseTool.setSavePermission();
        leboManager = new lebo();
        leboManager.init();
    }

    public Activity getWebActivity() {
        return webActivity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebActivity(Activity activity, WebView view) {
        webActivity = activity;
        webView = view;
    }

    public Activity getX5Activity() {
        return x5Activity;
    }

    public WebView getX5WebView() {
        return x5WebView;
    }

    public void setX5Activity(Activity activity, WebView view) {
        x5Activity = activity;
        x5WebView = view;
    }

    public Intent getMainIntent() {
        return new Intent(this, MainActivity.class);
    }

    public ClientService getXl() {
        return xl;
    }

    public void setXl(ClientService xl) {
        this.xl = xl;
    }

    public lebo getLeboManager() {
        return leboManager;
    }

    public clickTorrentInfo getNowTorrentClickInfo() {
        return nowTorrentClickInfo;
    }

    public void setNowTorrentClickInfo(clickTorrentInfo info) {
        // Keeps the never-null rule of the field.
        nowTorrentClickInfo = info != null ? info : new clickTorrentInfo();
    }

    /**
     * The page keeps its settings as JSON under "webConfig" in the settings store.
     */
    public boolean getOnlyWifi() {
        // Parsed again on each call, so a setting saved by the page takes effect on the next
        // check. Gson gives null for a missing (null) or empty string, and that reads as false.
        webConfig config = new Gson().fromJson(BaseTool.getConfigString("webConfig"), webConfig.class);
        return config != null && config.getOnlyWifi();
    }

    /**
     * Replaces every path and dSql at once; callers must pass all of them, because a null dSql
     * makes downloads ask for permission again.
     */
    public void setPath(String torrentPath, String downloadPath, SqlBase dSql, String onlinePath, String subtitlePath, String recordPath, String nomediaPath) {
        this.torrentPath = torrentPath;
        this.downloadPath = downloadPath;
        this.dSql = dSql;
        this.onlinePath = onlinePath;
        this.subtitlePath = subtitlePath;
        this.recordPath = recordPath;
    }

    public String getTorrentPath() {
        return torrentPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getOnlinePath() {
        return onlinePath;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public SqlBase getdSql() {
        return dSql;
    }
}
