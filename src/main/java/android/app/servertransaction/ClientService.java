/*
 * A bound foreground service that drives a native download engine for a WebView page. It starts
 * tasks for plain URLs, HLS, ED2K and torrent or magnet links, reads task and torrent details, and
 * reports results by running JavaScript on the web activity's UI thread. Engine calls go through
 * the SDK held by ClientHelper. The torrent or link being handled is kept in AppContext's current
 * click info, which most torrent methods write to without creating it. A magnet link first gets a
 * task that saves a .torrent file, and addMagnetTaskHandler polls that task each second until a
 * listener lists the files or plays one. Play requests share olPath, olName, olid and olcheck:
 * they start a task into a folder for that resource and poll every 500 ms until the file appears
 * and goes to the player, or they give up.
 */
package android.app.servertransaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.BaseTool;
import com.cyvobex.download.JsInterface;
import com.cyvobex.download.MainActivity;
import com.cyvobex.download.R;
import com.cyvobex.download.configapi.clickTorrentInfo;
import com.cyvobex.download.configapi.tInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.downloadlib.XLDownloadManager;
import com.cyvolio.downloadlib.parameter.GetDownloadLibVersion;
import com.cyvolio.downloadlib.parameter.TorrentInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.cyvolio.downloadlib.parameter.XLTaskInfoEx;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class ClientService extends Service {

    /**
     * Created while the service object is constructed, so the DownloadBinder constructor registers
     * this service in AppContext before onCreate runs.
     */
    private final ClientService.DownloadBinder mDownloadBinder = new ClientService.DownloadBinder(this);
    /**
     * Maps a magnet link string to the engine task last started for it, so a repeated request can
     * pause the older task. A failed creation is stored too, as -1.
     */
    private final HashMap<String, Long> mMagnetTaskCollections = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        //设置默认的未捕获异常处理器，记录错误后交给原处理器
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the previous default handler so normal crash handling still runs after the log
        // line. With no previous handler the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Log.d("错误", e.toString());
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        });
        // Launcher-style intent for MainActivity, used as the tap action of the ongoing
        // notification.
        Intent nfIntent = new Intent(Intent.ACTION_MAIN);
        nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        nfIntent.setClass(AppContext.getInstance().getApplicationContext(), MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 before making
        // a new one. FLAG_IMMUTABLE stops receivers from changing the intent.
        PendingIntent nfPendingIntent = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        //适配Android 8.0
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // API 26 and later need a notification channel before the foreground notification can be
        // shown.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ONE_ID = "download_service_id";
            String CHANNEL_ONE_NAME = "下载引擎服务";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes notifications on this channel silent.
            notificationChannel.setSound(null, null);
            nm.createNotificationChannel(notificationChannel);
            // setChannelId replaces the id passed to the builder, so the notification is posted on
            // the channel created just above.
            notification = new Notification.Builder(this, "download_service")
                    .setChannelId(CHANNEL_ONE_ID)
                    .setContentText("拥有再多，不如有我").setContentIntent(nfPendingIntent).setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.nfm)
                    .build();
        } else {
            // Before API 26 the channel id is ignored and the priority sets how the notification
            // is shown.
            notification = new NotificationCompat.Builder(this, "download_service")
                    .setContentText("拥有再多，不如有我").setContentIntent(nfPendingIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.nfm)
                    .build();
        }
        // Promotes the service to the foreground under notification id 10001. setOngoing(true)
        // stops the user from swiping it away.
        startForeground(10001, notification);
    }

    /**
     * Returns ClientHelper's init code. DownloadBinder.init treats 9000 as success.
     */
    public int initSDK(Context context) {
        return ClientHelper.getInstance().initSdk(context);
    }

    /**
     * Each of these getters asks the engine for a fresh task info snapshot and returns one field
     * of it. tId is the id returned when the task was created.
     */
    public int SDK_getState(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mTaskStatus;
    }

    public XLTaskInfo SDK_getTaskInfo(long tId) {
        XLTaskInfo xlTaskInfo = ClientHelper.getInstance().getSdk().getTaskInfo(tId);
        // Status values 0, 2 and 3 also remove the task's entry from AppContext's xlTokenTask, and
        // other statuses leave it in place. No other getter here touches that map.
        if (xlTaskInfo.mTaskStatus == 0 || xlTaskInfo.mTaskStatus == 2 || xlTaskInfo.mTaskStatus == 3) {
            AppContext.getInstance().xlTokenTask.remove(tId);
        }
        return xlTaskInfo;
    }

    public XLTaskInfoEx SDK_getTaskInfoEx(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfoEx(tId);
    }

    public int SDK_setTaskMaxSpeed(long tId, long maxSpeedKByte) {
        return ClientHelper.getInstance().getSdk().setTaskMaxSpeed(tId, maxSpeedKByte);
    }

    public long SDK_getSpeed(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mDownloadSpeed;
    }

    public String SDK_getGcid(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mGcid;
    }

    public long SDK_getP2PSpeed(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mP2PSpeed;
    }

    public String SDK_getCid(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mCid;
    }

    public long SDK_getExtraSpeed(long tId) {
        // Reads two separate snapshots and returns total speed minus the P2P part. For example,
        // 500 - 200 gives 300.
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mDownloadSpeed - ClientHelper.getInstance().getSdk().getTaskInfo(tId).mP2PSpeed;
    }

    public long SDK_getOriginSpeed(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mOriginSpeed;
    }

    public long SDK_getP2SSpeed(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mP2SSpeed;
    }

    public long SDK_getDownloadedSize(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mDownloadSize;
    }

    public long SDK_getFileSize(long tId) {
        return ClientHelper.getInstance().getSdk().getTaskInfo(tId).mFileSize;
    }

    public String SDK_getTorrentHash(String torrentPath) {
        // Any exception while reading the torrent, including a null info, yields an empty string.
        // The three getters below fall back to 0 and false in the same way.
        try {
            TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
            return torrentInfo.mInfoHash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String SDK_getTorrentMainName(String torrentPath) {
        try {
            TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
            return torrentInfo.mMultiFileBaseFolder;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public int SDK_getTorrentFileLength(String torrentPath) {
        try {
            TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
            return torrentInfo.mFileCount;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean SDK_isTorrentHasMoreFile(String torrentPath) {
        try {
            TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
            return torrentInfo.mIsMultiFiles;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String SDK_getProxyLocalUrl(String localFilePath) {
        return ClientHelper.getInstance().getSdk().getProxyLocalUrl(localFilePath);
    }

    /**
     * Instance wrapper so callers holding the service can reach the static helper.
     */
    public String SDK_getUrlFileName(String url) {
        return getUrlFileName(url);
    }

    /**
     * Builds a display file name from a link based on its scheme, falling back to a timestamped
     * placeholder. Only MalformedURLException is caught; any other exception reaches the caller.
     */
    public static String getUrlFileName(String url) {
        try {
            String fileName = "未知文件名-" + System.currentTimeMillis();
            if (url.startsWith("thunder://")) {
                url = XLDownloadManager.getInstance().parserThunderUrl(url);
            }
            String decodedUrl = BaseTool.decode(url);
            if (decodedUrl.startsWith("magnet")) {
                // Magnet links are named after their hash plus .torrent, which is the same name
                // the magnet task methods use for the saved torrent.
                fileName = BaseTool.getMagnetHash(decodedUrl) + ".torrent";
            } else if (decodedUrl.startsWith("ed2k://")) {
                String[] linkParts = decodedUrl.split("\\|");
                if (linkParts.length >= 5) {
                    fileName = linkParts[2];
                }
            } else if (decodedUrl.startsWith("115://")) {
                String[] linkParts = decodedUrl.split("\\|");
                if (linkParts.length >= 2) {
                    fileName = linkParts[0].replace("115://", "");
                }
            } else {
                fileName = new URL(url.split("\\?")[0]).getFile();
                int lastSlashIndex = fileName.lastIndexOf("/");
                if (lastSlashIndex != -1) {
                    fileName = fileName.substring(lastSlashIndex + 1);
                }
                fileName = JsInterface.toURLDecoder(fileName);
            }
            // A URL ending in '/' leaves an empty last segment, so the placeholder is used again.
            if (fileName.isEmpty()) {
                fileName = "未知文件名-" + System.currentTimeMillis();
            }
            return fileName;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "未知文件名-" + System.currentTimeMillis();
        }
    }

    /**
     * 解析种子（原路返回）
     *
     * @param torrentPath
     */
    public void SDK_openTorrentOrigin(String torrentPath) {
        //回调通知页面，显示加载中
        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:showLoadingMsg('种子读取中')", null));
        // Reads the hash through the service registered in AppContext. An unreadable torrent gives
        // an empty hash, and so a magnet link with nothing after btih:.
        String infoHash = AppContext.getInstance().getXl().SDK_getTorrentHash(torrentPath);
        // Replaces the current click info, so fields left from an earlier link are cleared before
        // SDK_openTorrent adds torrentPath.
        AppContext.getInstance().setNowTorrentClickInfo(new clickTorrentInfo());
        AppContext.getInstance().getNowTorrentClickInfo().url = "magnet:?xt=urn:btih:" + infoHash;
        AppContext.getInstance().getNowTorrentClickInfo().type = "magnet";
        AppContext.getInstance().getNowTorrentClickInfo().urlName = infoHash;
        SDK_openTorrent(torrentPath);
    }

    /**
     * State of the current online-play attempt: the folder the task writes to, the file name to
     * wait for, and the task id. Each play entry point resets all three, so a new attempt replaces
     * the previous one.
     */
    private String olPath = null;
    private String olName = null;
    private long olid;

    /**
     * 解析种子（解析并播放，只支持单文件播放）
     *
     * @param torrentPath
     */
    public void SDK_openTorrent2Play(String torrentPath) {
        olPath = null;
        olName = null;
        olid = -1;
        // The current click info must already exist here, because this line reads it without
        // creating it.
        AppContext.getInstance().getNowTorrentClickInfo().torrentPath = torrentPath;
        TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
        // Only torrents with exactly one subfile are played here. Anything else, an unreadable
        // torrent included, closes the loading message with an error.
        if (torrentInfo != null && torrentInfo.mSubFileInfo != null && torrentInfo.mSubFileInfo.length == 1) {
            // The folder joins the online path, the torrent hash and the file index. Hash 'abc'
            // with index 3 gives '<online path>abc/3/', so each file of each torrent gets its own
            // folder.
            olPath = String.format(Locale.CHINA, "%s%s/%d/", AppContext.getInstance().getOnlinePath(), SDK_getTorrentHash(torrentPath), torrentInfo.mSubFileInfo[0].mFileIndex);
            if (!new File(olPath).exists()) {
                BaseTool.createPath(olPath);
            }
            AppContext.getInstance().getNowTorrentClickInfo().olPlayPath = olPath;
            // Starts a torrent task that downloads only this one file index into that folder.
            olid = 添加种子下载任务(torrentPath, torrentInfo.mSubFileInfo[0].mFileIndex, olPath);
            if (olid >= 0) {
                // Resets the poll counter, then starts polling every 500 ms for the file to
                // appear.
                olcheck = 0;
                olName = torrentInfo.mSubFileInfo[0].mFileName;
                timmer_ol(500);
            } else {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("内部发生错误,id:" + olid);
            }
        } else {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
            BaseTool.showErrorToast("内部发生错误");
        }
    }

    /**
     * 解析种子（解析并播放，支持多文件播放）
     *
     * @param torrentPath
     */
    public void SDK_openTorrentPlayByIndex(String torrentPath, int index) {
        olPath = null;
        olName = null;
        olid = -1;
        AppContext.getInstance().getNowTorrentClickInfo().torrentPath = torrentPath;
        TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
        // index is matched against each subfile's mFileIndex, not its array position. jindex holds
        // the array position of the first match, or -1 if none matches.
        int jindex = -1;
        int i = 0;
        for (int length = torrentInfo != null && torrentInfo.mSubFileInfo != null ? torrentInfo.mSubFileInfo.length : 0; i < length; ++i) {
            if (torrentInfo.mSubFileInfo[i].mFileIndex == index) {
                jindex = i;
                break;
            }
        }
        // Also reached when the torrent cannot be read, because the loop then runs zero times.
        if (jindex < 0) {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
            BaseTool.showErrorToast("INDEX无效");
        } else {
            olPath = String.format(Locale.CHINA, "%s%s/%d/", AppContext.getInstance().getOnlinePath(), SDK_getTorrentHash(torrentPath), torrentInfo.mSubFileInfo[jindex].mFileIndex);
            if (!new File(olPath).exists()) {
                BaseTool.createPath(olPath);
            }
            AppContext.getInstance().getNowTorrentClickInfo().olPlayPath = olPath;
            olid = 添加种子下载任务(torrentPath, torrentInfo.mSubFileInfo[jindex].mFileIndex, olPath);
            if (olid >= 0) {
                olcheck = 0;
                olName = torrentInfo.mSubFileInfo[jindex].mFileName;
                timmer_ol(500);
            } else {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("内部发生错误,id:" + olid);
            }
        }
    }

    /**
     * Depth-first search below path for a regular file whose name equals targetName exactly.
     * Returns the absolute path of the first hit in listing order, or null when the folder is
     * missing, cannot be listed or has no match.
     */
    private static String findFilePath(String path, String targetName) {
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files == null) {
                return null;
            } else {
                for (File file : files) {
                    String name = file.getName();
                    if (file.isFile() && name.equals(targetName)) {
                        return file.getAbsolutePath();
                    }
                    if (file.isDirectory()) {
                        String result = findFilePath(file.getAbsolutePath(), targetName);
                        if (result != null) {
                            return result;
                        }
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 解析种子（按索引解析并播放），带校验
     *
     * @param torrentPath
     */
    public void SDK_openTorrentPlayByIndexAndCheck(String torrentPath, int index, long tmsize, String tmname) {
        olPath = null;
        olName = null;
        olid = -1;
        AppContext.getInstance().getNowTorrentClickInfo().torrentPath = torrentPath;
        TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
        // Picks a subfile using the strongest check the arguments allow: index with size and name,
        // then index with size, then index with name. A size of 0 or less, or an empty name, turns
        // that check off. tmname must not be null, since its length is read.
        int jindex = -1;
        int length = torrentInfo != null && torrentInfo.mSubFileInfo != null ? torrentInfo.mSubFileInfo.length : 0;
        if (index >= 0 && tmsize > 0 && tmname.length() > 0) {
            for (int i = 0; i < length; ++i) {
                if (torrentInfo.mSubFileInfo[i].mFileIndex == index && torrentInfo.mSubFileInfo[i].mFileSize == tmsize && torrentInfo.mSubFileInfo[i].mFileName.equals(tmname)) {
                    jindex = i;
                    break;
                }
            }
        } else if (index >= 0 && tmsize > 0) {
            for (int i = 0; i < length; ++i) {
                if (torrentInfo.mSubFileInfo[i].mFileIndex == index && torrentInfo.mSubFileInfo[i].mFileSize == tmsize) {
                    jindex = i;
                    break;
                }
            }
        } else if (index >= 0 && tmname.length() > 0) {
            for (int i = 0; i < length; ++i) {
                if (torrentInfo.mSubFileInfo[i].mFileIndex == index && torrentInfo.mSubFileInfo[i].mFileName.equals(tmname)) {
                    jindex = i;
                    break;
                }
            }
        }
        // These fallbacks ignore the index: first any subfile with the same size, then any with
        // the same name. A negative index goes straight to them. For example, index 2, size 0 and
        // name 'a.mp4' try index plus name, skip the size fallback, then try the name alone.
        if (jindex < 0 && tmsize > 0) {
            for (int i = 0; i < length; ++i) {
                if (torrentInfo.mSubFileInfo[i].mFileSize == tmsize) {
                    jindex = i;
                    break;
                }
            }
        }
        if (jindex < 0 && tmname.length() > 0) {
            for (int i = 0; i < length; ++i) {
                if (torrentInfo.mSubFileInfo[i].mFileName.equals(tmname)) {
                    jindex = i;
                    break;
                }
            }
        }
        if (jindex < 0) {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
            BaseTool.showErrorToast("校验无效");
        } else {
            olPath = String.format(Locale.CHINA, "%s%s/%d/", AppContext.getInstance().getOnlinePath(), SDK_getTorrentHash(torrentPath), torrentInfo.mSubFileInfo[jindex].mFileIndex);
            if (!new File(olPath).exists()) {
                BaseTool.createPath(olPath);
            }
            AppContext.getInstance().getNowTorrentClickInfo().olPlayPath = olPath;
            olid = 添加种子下载任务(torrentPath, torrentInfo.mSubFileInfo[jindex].mFileIndex, olPath);
            if (olid >= 0) {
                olcheck = 0;
                olName = torrentInfo.mSubFileInfo[jindex].mFileName;
                timmer_ol(500);
            } else {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("内部发生错误,id:" + olid);
            }
        }
    }

    /**
     * 根据URL解析播放
     *
     * @param urlPath
     */
    public void SDK_openUrlPlay(String urlPath) {
        olPath = null;
        olName = null;
        olid = -1;
        // The folder is named by the MD5 of the full URL, so the same URL always reuses the same
        // folder.
        olPath = String.format(Locale.CHINA, "%s%s/", AppContext.getInstance().getOnlinePath(), BaseTool.getStrMD5(urlPath));
        // This derived name is the file the poll looks for under olPath.
        olName = SDK_getUrlFileName(urlPath);
        if (!new File(olPath).exists()) {
            BaseTool.createPath(olPath);
        }
        // Unlike the torrent entry points, this one creates the click info if it is missing.
        if (AppContext.getInstance().getNowTorrentClickInfo() == null) {
            AppContext.getInstance().setNowTorrentClickInfo(new clickTorrentInfo());
        }
        AppContext.getInstance().getNowTorrentClickInfo().url = urlPath;
        AppContext.getInstance().getNowTorrentClickInfo().index = 0;
        AppContext.getInstance().getNowTorrentClickInfo().olPlayPath = olPath;
        try {
            // Creates a regular (non-local) task. An exception leaves olid at -1, which leads to
            // the error branch below.
            olid = 添加Thunder下载任务2(urlPath, olPath, olName, "", 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (olid >= 0) {
            olcheck = 0;
            timmer_ol(500);
        } else {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
            BaseTool.showErrorToast("内部发生错误,id:" + olid);
        }
    }

    /**
     * Number of poll runs in the current play attempt. It is reset to 0 before each
     * timmer_ol(500).
     */
    private int olcheck = 0;

    /**
     * A positive tms sets the interval, enables polling and reschedules runnable after removing
     * any queued copy, so only one poll chain exists. Passing 0 only clears enabled, which makes
     * any run already queued return without doing anything.
     */
    private void timmer_ol(int tms) {
        interval = tms;
        enabled = tms > 0;
        if (enabled) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, tms);
        }
    }

    /**
     * Uses the looper of the thread that constructs the service, so polling runs on that thread.
     */
    private final Handler handler = new Handler();
    private boolean enabled;
    private int interval = 0;
    /**
     * Polls for the previewed file to appear under olPath. With a 500 ms interval the first run
     * is at 500 ms and olcheck reaches 15 on the run at 7.5 s. The run at 8 s then reports the
     * timeout and pauses the task.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (enabled) {
                if (olcheck < 15) {
                    ++olcheck;
                    // With a positive task id, the folder is searched for olName. Once the file is
                    // found, it is recorded in the click info, its proxy URL goes to the player,
                    // and polling stops.
                    if (olid > 0) {
                        String playbkPath = findFilePath(olPath, olName);
                        if (playbkPath != null) {
                            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                            AppContext.getInstance().getNowTorrentClickInfo().realOlPlayPath = playbkPath;
                            AppContext.getInstance().getNowTorrentClickInfo().realOlPlayName = olName;
                            BaseTool.aplayer(olName, SDK_getProxyLocalUrl(playbkPath), olid + "", true, olPath);
                            timmer_ol(0);
                        } else {
                            // The file is not there yet, so the same runnable is queued again
                            // after the same interval.
                            handler.postDelayed(this, interval);
                        }
                    } else {
                        SDK_pauseTask(olid);
                        BaseTool.showErrorToast("内部线程错误");
                        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                    }
                } else {
                    SDK_pauseTask(olid);
                    BaseTool.showErrorToast("文件读取超时，资源可能已失效或无法在线预览");
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                }
            }
        }
    };

    /**
     * 解析种子
     *
     * @param torrentPath
     */
    public void SDK_openTorrent(String torrentPath) {
        AppContext.getInstance().getNowTorrentClickInfo().torrentPath = torrentPath;
        // A null info or an empty file list closes the loading message and reports an invalid
        // torrent.
        TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
        int length = torrentInfo != null && torrentInfo.mSubFileInfo != null ? torrentInfo.mSubFileInfo.length : 0;
        if (length == 0) {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
            BaseTool.showErrorToast("无效的种子文件");
            return;
        }

        Gson gson = new GsonBuilder().create();

        // Each subfile becomes a tInfo holding its name, size and index. Gson turns the array into
        // the JSON passed to the page.
        tInfo[] alldata = new tInfo[length];
        for (int i = 0; i < torrentInfo.mSubFileInfo.length; i++) {
            alldata[i] = new tInfo(torrentInfo.mSubFileInfo[i].mFileName, torrentInfo.mSubFileInfo[i].mFileSize, torrentInfo.mSubFileInfo[i].mFileIndex);
        }

        String JsonStr = gson.toJson(alldata);
        try {
            // URLEncoder writes spaces as '+', so those are changed to %20. The encoding also
            // escapes quotes, so the JSON can sit inside the single-quoted JavaScript argument.
            String jsonCall = String.format("javascript:downLoadModule.parseTorrentInfo('%1$s')", URLEncoder.encode(JsonStr, "UTF-8").replaceAll("\\+", "%20"));
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(jsonCall, null));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析种子2
     *
     * @param torrentPath
     */
    public void SDK_openTorrent2(String torrentPath) {
        // Produces the same listing as SDK_openTorrent, but for the page's parseTorrentInfo2
        // handler. Errors go to showErrorLocalBtText, and no loading message is closed.
        AppContext.getInstance().getNowTorrentClickInfo().torrentPath = torrentPath;
        TorrentInfo torrentInfo = ClientHelper.getInstance().getSdk().getTorrentInfo(torrentPath);
        int length = torrentInfo != null && torrentInfo.mSubFileInfo != null ? torrentInfo.mSubFileInfo.length : 0;
        if (length > 0) {
            Gson gson = new GsonBuilder().create();
            tInfo[] alldata = new tInfo[length];
            for (int i = 0; i < torrentInfo.mSubFileInfo.length; i++) {
                alldata[i] = new tInfo(torrentInfo.mSubFileInfo[i].mFileName, torrentInfo.mSubFileInfo[i].mFileSize, torrentInfo.mSubFileInfo[i].mFileIndex);
            }
            String JsonStr = gson.toJson(alldata);
            try {
                String jsonCall = String.format("javascript:downLoadModule.parseTorrentInfo2('%1$s')", URLEncoder.encode(JsonStr, "UTF-8").replaceAll("\\+", "%20"));
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(jsonCall, null));
            } catch (UnsupportedEncodingException e) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:downLoadModule.showErrorLocalBtText('发生了异常错误')", null));
                e.printStackTrace();
            }
        } else {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:downLoadModule.showErrorLocalBtText('无效的种子文件')", null));
        }
    }

    /**
     * 暂停下载，释放任务
     */
    public void SDK_pauseTask(long tId) {
        ClientHelper.getInstance().getSdk().pauseTask(tId);
    }

    /**
     * 删除全部缓存文件
     */
    public static void deleteAllPlayerCache() {
        // Deletion runs on a new thread and the method returns at once, so the caller is not
        // blocked by a large cache.
        Thread thread = new Thread(() -> {
            File file = new File(AppContext.getInstance().getOnlinePath());
            if (file.exists()) {
                deleteRecursive(file);
            }
        });
        thread.start();
    }

    /*
     * 在WebView中执行脚本
     */
    public void runWebScript(String script) {
        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(script, null));
    }

    /**
     * Children are deleted before their parent so the folder is empty by the time it is deleted.
     * Anything whose name contains 预览文件 is kept, and so is every folder above it, because deleting
     * a non-empty folder fails. A null result from listFiles throws NullPointerException.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = Objects.requireNonNull(file.listFiles());
            for (File childFile : files) {
                deleteRecursive(childFile);
            }
        }
        // 如果当前文件的名称包含“预览文件”，则跳过删除
        if (!file.getName().contains("预览文件")) {
            file.delete();
        }
    }

    /**
     * 添加磁力下载任务
     *
     * @param url
     * @param savePath
     * @return
     */
    public long SDK_addMagnetTask(String url, String savePath) {
        // The torrent is saved under savePath as '<hash>.torrent'. On success its file list goes
        // to the page; on failure or timeout the loading message is closed and a toast is shown.
        String torrentFileName = BaseTool.getMagnetHash(url) + ".torrent";
        return addMagnetTask(url, savePath, torrentFileName, new AddMagnetTaskListener() {
            @Override
            public void succeed(long taskId, String torrentPath) {
                File file = new File(torrentPath);
                // 判断指定路径的文件是否存在
                if (file.exists()) {
                    SDK_openTorrent(torrentPath);
                } else {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                    BaseTool.showErrorToast("种子保存失败");
                }
            }

            @Override
            public void failed(long taskId, int errorCode) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("暂无资源");
            }
        });
    }

    /**
     * 创建磁力链任务
     *
     * @param url
     * @param savePath
     * @return
     */
    public long SDK_addMagnetTask2(String url, String savePath) {
        // Same flow as SDK_addMagnetTask, but results go to parseTorrentInfo2 and errors go to the
        // page's showErrorLocalBtText.
        String torrentFileName = BaseTool.getMagnetHash(url) + ".torrent";
        return addMagnetTask(url, savePath, torrentFileName, new AddMagnetTaskListener() {
            @Override
            public void succeed(long taskId, String torrentPath) {
                File file = new File(torrentPath);
                // 判断指定路径的文件是否存在
                if (file.exists()) {
                    SDK_openTorrent2(torrentPath);
                } else {
                    String json = "javascript:downLoadModule.showErrorLocalBtText('" + "种子保存失败" + "')";
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(json, null));
                    BaseTool.showErrorToast("种子保存失败");
                }
            }

            @Override
            public void failed(long taskId, int errorCode) {
                String json = "javascript:downLoadModule.showErrorLocalBtText('" + "暂无资源" + "')";
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(json, null));
                BaseTool.showErrorToast("暂无资源");
            }
        });
    }

    /**
     * 解析磁力并播放 index + fileLength + filename
     *
     * @param url
     * @param savePath
     * @param index
     * @param fileLength
     * @param filename
     * @return
     */
    public long 解析磁力_play_index_check(String url, String savePath, int index, long fileLength, String filename) {
        // Once the torrent is saved, one file is chosen by index, size and name, and that file is
        // played.
        String torrentFileName = BaseTool.getMagnetHash(url) + ".torrent";
        return addMagnetTask(url, savePath, torrentFileName, new AddMagnetTaskListener() {
            @Override
            public void succeed(long taskId, String torrentPath) {
                File file = new File(torrentPath);
                // 判断指定路径的文件是否存在
                if (file.exists()) {
                    SDK_openTorrentPlayByIndexAndCheck(torrentPath, index, fileLength, filename);
                } else {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                    BaseTool.showErrorToast("种子保存失败");
                }
            }

            @Override
            public void failed(long taskId, int errorCode) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("暂无资源");
            }
        });
    }

    /**
     * 解析磁力并播放 INDEX
     *
     * @param url
     * @param savePath
     * @param index
     * @return
     */
    public long 解析磁力_play_index(String url, String savePath, int index) {
        // Once the torrent is saved, the subfile whose mFileIndex equals index is played.
        String torrentFileName = BaseTool.getMagnetHash(url) + ".torrent";
        return addMagnetTask(url, savePath, torrentFileName, new AddMagnetTaskListener() {
            @Override
            public void succeed(long taskId, String torrentPath) {
                File file = new File(torrentPath);
                // 判断指定路径的文件是否存在
                if (file.exists()) {
                    SDK_openTorrentPlayByIndex(torrentPath, index);
                } else {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                    BaseTool.showErrorToast("种子保存失败");
                }
            }

            @Override
            public void failed(long taskId, int errorCode) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("暂无资源");
            }
        });
    }

    /**
     * 解析磁力并播放
     *
     * @param url
     * @param savePath
     * @return
     */
    public long 解析磁力_play(String url, String savePath) {
        String torrentFileName = BaseTool.getMagnetHash(url) + ".torrent";
        return addMagnetTask(url, savePath, torrentFileName, new AddMagnetTaskListener() {
            @Override
            public void succeed(long taskId, String torrentPath) {
                File file = new File(torrentPath);
                // 判断指定路径的文件是否存在
                if (file.exists()) {
                    // With more than one file, the list is sent so the user can choose. Otherwise
                    // the torrent goes to direct play, which reports an error unless there is
                    // exactly one file.
                    if (SDK_getTorrentFileLength(torrentPath) > 1) {
                        SDK_openTorrent(torrentPath);
                    } else {
                        SDK_openTorrent2Play(torrentPath);
                    }
                } else {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                    BaseTool.showErrorToast("种子保存失败");
                }
            }

            @Override
            public void failed(long taskId, int errorCode) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:closeLoadingMsg()", null));
                BaseTool.showErrorToast("暂无资源");
            }
        });
    }

    /**
     * 添加URL下载任务
     *
     * @param downloadUrl
     * @param downloadPath
     * @param fileName
     * @param refUrl
     * @param finfo
     * @param lsRealK
     * @throws Exception
     * @return
     */
    public long 添加Thunder下载任务2(String downloadUrl, String downloadPath, String fileName, String refUrl, int finfo, boolean lsRealK) throws Exception {
        long taskId = -1;
        File downDir = new File(downloadPath);
        // 判断指定路径的文件夹是否存在
        if (!downDir.exists()) {
            BaseTool.createPath(downloadPath);
        }
        // lsRealK selects a local task. Otherwise the URL text decides the task type, and '.m3u8'
        // anywhere, including the query, wins over '/ftn_handler/'. Engine exceptions reach the
        // caller.
        if (lsRealK) {
            taskId = ClientHelper.getInstance().getSdk().createLocalTask(downloadUrl, downloadPath, fileName, refUrl, finfo);
        } else {
            if (downloadUrl.contains(".m3u8")) {
                // Records an analytics event before the HLS download starts.
                MobclickAgent.onEvent(AppContext.getInstance().getWebActivity(), "m3u8Download");
                taskId = ClientHelper.getInstance().getSdk().downloadHls(downloadUrl, downloadPath, fileName, refUrl, finfo);
            } else if (downloadUrl.contains("/ftn_handler/")) {
                taskId = ClientHelper.getInstance().getSdk().createFtnTask(downloadUrl, downloadPath, fileName, refUrl);
            } else {
                taskId = ClientHelper.getInstance().getSdk().createTask(downloadUrl, downloadPath, fileName, refUrl, finfo);
            }
        }
        return taskId;
    }

    /**
     * 获取下载库版本
     *
     * @return
     */
    public String getLibVersion() {
        // The engine fills the mVersion field of the object passed to it.
        GetDownloadLibVersion xlVersion = new GetDownloadLibVersion();
        XLDownloadManager.getInstance().getDownloadLibVersion(xlVersion);
        return xlVersion.mVersion;
    }

    /**
     * 添加ED2K下载任务
     *
     * @param downloadUrl
     * @param strCid
     * @param gcid
     * @param fileSize
     * @param downloadPath
     * @param fileName
     * @return
     */
    public long 添加ED2KCID下载任务(String downloadUrl, String strCid, String gcid, Long fileSize, String downloadPath, String fileName) {
        // Any exception is caught, a toast is shown and -1 is returned. The torrent CID method
        // below works the same way.
        long taskId = -1;
        try {
            File downDir = new File(downloadPath);
            // 判断指定路径的文件夹是否存在
            if (!downDir.exists()) {
                BaseTool.createPath(downloadPath);
            }
            MobclickAgent.onEvent(AppContext.getInstance().getWebActivity(), "ed2kCidDownload");
            taskId = ClientHelper.getInstance().getSdk().addEd2kCidTask(downloadUrl, strCid, gcid, fileSize, downloadPath, fileName);
        } catch (Exception e1) {
            e1.printStackTrace();
            BaseTool.showErrorToast("暂无资源（ERRORCODE:-1）");
        }
        return taskId;
    }

    /**
     * 添加BT下载任务
     *
     * @param magnet
     * @param strCid
     * @param fileSize
     * @param downloadPath
     * @param fileName
     * @param torrent
     * @param index
     * @return
     */
    public long 添加种子CID下载任务(String magnet, String strCid, Long fileSize, String downloadPath, String fileName, String torrent, int index) {
        long taskId = -1;
        try {
            File downDir = new File(downloadPath);
            // 判断指定路径的文件夹是否存在
            if (!downDir.exists()) {
                BaseTool.createPath(downloadPath);
            }
            MobclickAgent.onEvent(AppContext.getInstance().getWebActivity(), "magnetCidDownload");
            taskId = ClientHelper.getInstance().getSdk().addTorrentCidTask(magnet, strCid, fileSize, downloadPath, fileName, torrent, index);
        } catch (Exception e1) {
            e1.printStackTrace();
            BaseTool.showErrorToast("暂无资源（ERRORCODE:-1）");
        }
        return taskId;
    }

    public long 添加种子下载任务(String torrentPath, int index, String downloadPath) {
        long taskId = -1;
        try {
            File torrentFile = new File(torrentPath);
            // A missing torrent file returns -1 before any folder is created or any task is
            // started.
            if (!torrentFile.exists()) {
                BaseTool.showErrorToast("种子文件不存在");
                return -1;
            }
            File downDir = new File(downloadPath);
            // 判断指定路径的文件夹是否存在
            if (!downDir.exists()) {
                BaseTool.createPath(downloadPath);
            }
            MobclickAgent.onEvent(AppContext.getInstance().getWebActivity(), "magnetDownload");
            // Only the given file index is selected for download.
            taskId = ClientHelper.getInstance().getSdk().createTorrentTask(torrentPath, downloadPath, new int[]{index});
        } catch (Exception e1) {
            e1.printStackTrace();
            BaseTool.showErrorToast("暂无资源（ERRORCODE:-1）");
        }
        return taskId;
    }

    /**
     * Starts an engine task that fetches the torrent for a magnet link and saves it as torrentPath
     * + torrentName, then schedules the first status check one second later. The two strings are
     * joined directly, so torrentPath needs a trailing separator. Returns the task id, or -1 if
     * creation threw.
     */
    public long addMagnetTask(String magnet, String torrentPath, String torrentName, final AddMagnetTaskListener magnetTaskListener) {

        // A repeated request for the same magnet pauses the earlier task first, so the map keeps
        // only the newest task for each link.
        if (mMagnetTaskCollections.containsKey(magnet)) {
            Long beforeTask = mMagnetTaskCollections.get(magnet);
            ClientHelper.getInstance().getSdk().pauseTask(beforeTask);
            mMagnetTaskCollections.remove(magnet);
        }

        long magnetTask = -1;
        try {
            magnetTask = ClientHelper.getInstance().getSdk().createMagnetTask(magnet, torrentPath, torrentName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMagnetTaskCollections.put(magnet, magnetTask);

        // Each call creates its own Handler on the calling thread's looper, so the caller must run
        // on a thread that has a Looper.
        addMagnetTaskHandler addMagnetTaskHandler = new addMagnetTaskHandler(new Handler(), magnetTask, magnet, torrentPath + torrentName, magnetTaskListener);
        new Handler().postDelayed(addMagnetTaskHandler, 1000);
        return magnetTask;
    }

    /**
     * Checks one magnet task once per second and calls exactly one listener method when it
     * finishes, pausing the task afterwards. Every failure path also deletes the torrent file at
     * torrentPath.
     */
    public static class addMagnetTaskHandler implements Runnable {
        private final Handler handler;
        private final long taskId;
        private final String torrentPath;
        private int timeout = 0;

        private final AddMagnetTaskListener addMagnetTaskListener;

        public addMagnetTaskHandler(Handler handler, long taskId, String magnet, String torrentPath, AddMagnetTaskListener magnetTaskListener) {
            this.handler = handler;
            this.taskId = taskId;
            this.torrentPath = torrentPath;
            this.addMagnetTaskListener = magnetTaskListener;
        }

        @Override
        public void run() {
            // timeout tracks elapsed polling time. The first run happens at 1 s, and runs keep
            // rescheduling until the one at 15 s, which gives up if the status is still 0 or 1.
            timeout += 1000;
            XLTaskInfo xlTaskInfo = ClientHelper.getInstance().getSdk().getTaskInfo(taskId);
            int taskStatus = xlTaskInfo.mTaskStatus;
            if (taskStatus == 3) {
                addMagnetTaskListener.failed(taskId, xlTaskInfo.mErrorCode);
                ClientHelper.getInstance().getSdk().pauseTask(taskId);
                //移除文件
                deleteErrorFile(torrentPath);
            } else if (taskStatus == 0 || taskStatus == 1) {
                // 任务仍在进行，15秒内每秒重新检查
                if (timeout < 15000) {
                    handler.postDelayed(this, 1000);
                } else {
                    addMagnetTaskListener.failed(taskId, xlTaskInfo.mErrorCode);
                    ClientHelper.getInstance().getSdk().pauseTask(taskId);
                    // 移除文件
                    deleteErrorFile(torrentPath);
                }
            } else if (taskStatus == 2 || new File(torrentPath).exists()) {
                addMagnetTaskListener.succeed(taskId, torrentPath);
                ClientHelper.getInstance().getSdk().pauseTask(taskId);
            } else {
                addMagnetTaskListener.failed(taskId, xlTaskInfo.mErrorCode);
                ClientHelper.getInstance().getSdk().pauseTask(taskId);
                //移除文件
                deleteErrorFile(torrentPath);
            }
        }
    }

    private static void deleteErrorFile(String torrentPath) {
        BaseTool.deleteFile(torrentPath);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, which holds this service.
        return mDownloadBinder;
    }

    /**
     * Callback for addMagnetTask. succeed receives the full path of the saved torrent file.
     */
    public interface AddMagnetTaskListener {
        void succeed(long taskId, String torrentPath);

        void failed(long taskId, int errorCode);
    }

    /**
     * Binder handed to clients, which reach the service through xlControl.
     */
    public static class DownloadBinder extends Binder {

        public ClientService xlControl;

        public DownloadBinder(ClientService xlControl) {
            this.xlControl = xlControl;
            AppContext.getInstance().setXl(xlControl);
        }

        public void init(final InitListener initListener) {
            // Initializes the engine through the service registered in AppContext, which the
            // constructor above sets to xlControl.
            int initstate = AppContext.getInstance().getXl().initSDK(AppContext.getInstance().getApplicationContext());
            // 9000 表示初始化成功
            if (initstate == 9000) {
                initListener.succeed();
            } else {
                initListener.failed();
            }
        }
    }

    /**
     * Result callback for DownloadBinder.init.
     */
    public interface InitListener {
        void succeed();

        void failed();
    }
}
