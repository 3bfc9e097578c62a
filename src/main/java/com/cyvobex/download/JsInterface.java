package com.cyvobex.download;

import android.app.servertransaction.ClientService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;

import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.fastapi.nativeTool;
import com.cyvolio.downloadlib.XLDownloadManager;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;

import java.net.URLDecoder;

/**
 * The main page's bridge: it holds the download service connection and starts and pauses the
 * downloads that the download_ing table records.
 */
public class JsInterface {

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((ClientService.DownloadBinder) service).init(new ClientService.InitListener() {
                @Override
                public void succeed() {
                    nativeTool.onNotifyNetWorkType();
                    MainActivity main = (MainActivity) AppContext.getInstance().getWebActivity();
                    main.openFromIntent(main.getIntent());
                }

                @Override
                public void failed() {
                    BaseTool.showErrorToast("下载引擎初始化失败");
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public ServiceConnection getConnection() {
        return connection;
    }

    /**
     * Starts a download of url as name in the download folder: magnet links are resolved to their
     * torrent's file list first; ed2k, ftp, thunder and http(s) links become tasks recorded in
     * download_ing, unless the engine has already failed an ed2k task (no source it can reach).
     */
    public void startDownElseWithName(String url, String name) {
        AppContext app = AppContext.getInstance();
        ClientService xl = app.getXl();
        if (app.getdSql() == null) {
            BaseTool.showDownPermission(app.getWebActivity(), app.getWebView());
            return;
        }
        if (xl == null) {
            BaseTool.showErrorToast("下载引擎未就绪");
            return;
        }
        String path = app.getDownloadPath();
        long taskId;
        String type;
        try {
            if (url.startsWith("magnet:")) {
                xl.SDK_addMagnetTask(url, app.getTorrentPath());
                return;
            } else if (url.startsWith("ed2k://")) {
                String[] parts = BaseTool.decode(url).split("\\|");
                if (parts.length < 5) {
                    BaseTool.showErrorToast("链接错误");
                    return;
                }
                type = "ed2k";
                taskId = xl.添加ED2KCID下载任务(url, parts[4], parts[4], BaseTool.s2l(parts[3]), path, name);
            } else {
                String realUrl = url.startsWith("thunder://") ? XLDownloadManager.getInstance().parserThunderUrl(url) : url;
                type = "url";
                taskId = xl.添加Thunder下载任务2(realUrl, path, name, "", 0, false);
            }
        } catch (Exception e) {
            taskId = -1;
            type = "";
        }
        if (taskId <= 0) {
            BaseTool.showErrorToast("下载任务创建失败");
            return;
        }
        XLTaskInfo info = xl.SDK_getTaskInfo(taskId);
        if (type.equals("ed2k") && info.mTaskStatus == 3) {
            BaseTool.showErrorToast("暂无资源（ERRORCODE:" + info.mErrorCode + "）");
            return;
        }
        app.getdSql().db.execSQL("INSERT OR REPLACE INTO download_ing (md5, d_url, d_urlName, d_type, d_index, d_fileName, d_downloadPath, d_time, down_state, taskId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{BaseTool.getStrMD5(url + name), url, name, type, "0", name, path, String.valueOf(System.currentTimeMillis()), "1", String.valueOf(taskId)});
        BaseTool.showSuccessToast("已添加下载");
    }

    /**
     * Pauses every running task of download_ing (down_state "1"); they are marked paused ("0").
     */
    public static void pauseAll_tmp() {
        AppContext app = AppContext.getInstance();
        SqlBase sql = app.getdSql();
        if (sql == null || app.getXl() == null) return;
        try (Cursor cursor = sql.db.rawQuery("SELECT taskId FROM download_ing WHERE down_state = ?", new String[]{"1"})) {
            while (cursor.moveToNext()) {
                app.getXl().SDK_pauseTask(BaseTool.s2l(cursor.getString(0)));
            }
        }
        sql.db.execSQL("UPDATE download_ing SET down_state = ? WHERE down_state = ?", new Object[]{"0", "1"});
    }

    /**
     * URL-decodes a name; the input is returned unchanged when it can't be decoded.
     */
    public static String toURLDecoder(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Gives a preview task its own engine token the first time it is seen running; the engine
     * answers through nativeTool.setGuid with the task id.
     */
    public static void checkTaskToken(long taskId, long timestamp) {
        if (taskId <= 0 || AppContext.getInstance().xlTokenTask.containsKey(taskId)) return;
        AppContext.getInstance().xlTokenTask.put(taskId, new AppContext.XLTokenTaskConfig());
        new Thread(() -> XLDownloadManager.getInstance().startRegisterGuid(taskId)).start();
    }
}
