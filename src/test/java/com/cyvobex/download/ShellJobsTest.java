/*
 * Checks app-wide helpers and background jobs on a MainActivity built fresh for each test. Results
 * are read from what the framework records. Robolectric shadows give toasts, dialogs, and started
 * or stopped activities and services; JsLog.SENT gives the scripts sent to the page; the app
 * database gives rows. Work on real threads is awaited with Served.until or a join, and the main
 * looper is then idled so results posted back to it run. The exit test uses a shadow that throws,
 * so the process survives to be inspected.
 */
package com.cyvobex.download;

import static com.cyvobex.download.Served.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.servertransaction.ClientService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvobex.download.configapi.MutliThread;
import com.cyvobex.download.fastapi.nativeTool;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shell jobs S3-S5 and S9-S13, each from the call the app makes. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    private MainActivity activity;
    private AppContext app;

    @Before
    public void setUp() {
        // Cleared so the page scripts checked below come only from this test.
        JsLog.SENT.clear();
        // Building MainActivity runs the start-up that s3 checks: folders, tables, and the
        // download path sent to the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = AppContext.getInstance();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted back from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void s3_foldersAndDatabaseAreSetUp() {
        // Each folder the app keeps must exist as an absolute directory after start-up.
        for (String dir : new String[]{app.getTorrentPath(), app.getDownloadPath(), app.getOnlinePath(), app.getSubtitlePath(), app.getRecordPath()}) {
            assertTrue(dir, new File(dir).isAbsolute() && new File(dir).isDirectory());
        }
        for (String table : new String[]{"download_ing", "download_folder", "download_end", "player_speed"}) {
            assertTrue(table, app.getdSql().数据表是否存在(table));
        }
        // Start-up also sends the download folder to the page.
        assertTrue(JsLog.SENT.contains("javascript:clientApp.setDownloadPath('" + app.getDownloadPath() + "')"));
    }

    @Test
    public void s4_toastsShowTheirTexts() {
        BaseTool.showSuccessToast("ok");
        BaseTool.showErrorToast("bad");
        // An empty text shows no toast: six calls record five toasts.
        BaseTool.showNormalToast("");
        BaseTool.showNormalToast("plain");
        BaseTool.showErrorVToast("upright");
        BaseTool.showNormalToast("bottom", 120);
        idle();
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(((TextView) t.getView().findViewById(android.R.id.message)).getText().toString());
        assertEquals("[ok, bad, plain, upright, bottom]", texts.toString());
        // Index 4 is the fifth toast, the bottom one, whose y offset of 120 comes from its second
        // argument.
        Toast bottom = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(4);
        assertEquals(Gravity.BOTTOM, bottom.getGravity());
        assertEquals(120, bottom.getYOffset());
    }

    @Test
    public void s5_openFileInstallsViewsOrListsTheTorrent() throws Exception {
        File apk = new File(app.getDownloadPath(), "app.apk");
        File video = new File(app.getDownloadPath(), "Film.MP4");
        File torrent = new File(app.getDownloadPath(), "Show.Torrent");
        Files.write(apk.toPath(), new byte[1]);
        Files.write(video.toPath(), new byte[1]);
        // A single-file torrent with one 1000-byte file, so its listing has one entry, with index
        // 0.
        Files.write(torrent.toPath(), Served.torrent(null, new String[]{"e1.mp4"}, new long[]{1000}));

        BaseTool.openFile(activity, apk);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The regex keeps the scheme and authority and drops the path, so only the provider
        // authority is compared.
        assertEquals("content://com.cyvobex.download.fileprovider", install.getData().toString().replaceFirst("(//[^/]+)/.*", "$1"));

        // An upper-case .MP4 still maps to video/mp4, so the extension is matched regardless of
        // case.
        BaseTool.openFile(activity, video);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().toString().endsWith("/Film.MP4"));
        // The read grant lets the receiving app open the content URI.
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The .Torrent file is parsed, not opened: the page is first told it is loading, then
        // receives the URL-encoded file list.
        BaseTool.openFile(activity, torrent);
        idle();
        assertTrue(JsLog.SENT.contains("javascript:showLoadingMsg('种子读取中')"));
        assertTrue(JsLog.SENT.contains("javascript:downLoadModule.parseTorrentInfo('" + URLEncoder.encode(
                "[{\"fileName\":\"e1.mp4\",\"fileSize\":1000,\"fileIndex\":0}]", "UTF-8") + "')"));
    }

    @Test
    public void s9_fileSha1GoesToThePage() throws Exception {
        File file = new File(app.getDownloadPath(), "s.bin");
        Files.write(file.toPath(), "abc".getBytes());
        // Arguments are the file path, the magnet, index 2, size 3 and a name. The thread hashes
        // the file and pushes the result to the page.
        MutliThread thread = new MutliThread(file.getPath(), "magnet:?xt=urn:btih:X", 2, 3L, "名 1.mp4");
        thread.start();
        // join waits for the hash, and idle then runs the posted script send.
        thread.join();
        idle();
        String js = JsLog.SENT.get(JsLog.SENT.size() - 1);
        assertTrue(js, js.startsWith("javascript:pushSha1(") && js.endsWith(")"));
        // "javascript:pushSha1(" is 20 characters long, so the substring is the argument alone.
        // Wrapping it in brackets and parsing it as a JSON array unquotes the string literal,
        // whose content is then parsed as the JSON object.
        JSONObject pushed = new JSONObject(new JSONArray("[" + js.substring(20, js.length() - 1) + "]").getString(0));
        // That value is the SHA-1 of "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", pushed.getString("sha1"));
        assertEquals("magnet:?xt=urn:btih:X", pushed.getString("url"));
        assertEquals(2, pushed.getInt("index"));
        assertEquals(3, pushed.getLong("size"));
        // The name is sent URL-encoded, so the space and the non-ASCII character are escaped.
        assertEquals(URLEncoder.encode("名 1.mp4", "UTF-8"), pushed.getString("name"));
    }

    @Test
    public void s10_wifiLossPausesDownloadsOnlyWhenSetToWifiOnly() throws Exception {
        try (Served served = new Served()) {
            // A million bytes under /slow/ take 245 chunks, about 4.9 s, so the task is still
            // running when the wifi broadcast arrives.
            served.files.put("/w.bin", new byte[1_000_000]);
            app.xlInterface.startDownElseWithName(served.url("/slow/w.bin"), "w.bin");
            long id;
            // The id of the newly queued download is read from the download_ing table.
            try (Cursor c = app.getdSql().db.rawQuery("SELECT taskId FROM download_ing", null)) {
                assertTrue(c.moveToFirst());
                id = c.getLong(0);
            }
            ClientService xl = app.getXl();
            // The task reaches state 1 before wifi is turned off.
            assertTrue(until(() -> xl.SDK_getState(id) == 1));
            Intent wifiOff = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            app.sendBroadcast(wifiOff);
            idle();
            // Without the only-wifi setting, the broadcast leaves the task in state 1.
            assertEquals(1, xl.SDK_getState(id));

            // With onlyWifi true in the webConfig JSON, the same broadcast moves the task to state
            // 4 and sets the row's down_state to "0".
            BaseTool.setConfigString("webConfig", "{\"onlyWifi\":true}");
            app.sendBroadcast(wifiOff);
            idle();
            assertEquals(4, xl.SDK_getState(id));
            try (Cursor c = app.getdSql().db.rawQuery("SELECT down_state FROM download_ing", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("0", c.getString(0));
            }
        }
    }

    @Test
    public void s11_engineGuidIsKeptForADay() throws Exception {
        // The stored value is a creation time in milliseconds, a bar, and 32 upper-case hex
        // digits. It is written in the background, hence the wait.
        assertTrue(until(() -> BaseTool.getConfigString("xlGuid").contains("|")));
        String stored = BaseTool.getConfigString("xlGuid");
        assertTrue(stored.matches("\\d+\\|[0-9A-F]{32}"));
        assertEquals(stored.split("\\|")[1], app.mAppConfig.xlDeviceConfig.xlGuid);
        // A notification within the day keeps the stored value unchanged.
        nativeTool.onNotifyNetWorkType();
        Thread.sleep(200);
        assertEquals(stored, BaseTool.getConfigString("xlGuid"));

        // 25 h is 90,000,000 ms, past a day's 86,400,000, so the next notification must replace
        // the stored id.
        BaseTool.setConfigString("xlGuid", (System.currentTimeMillis() - 25 * 3600_000L) + "|OLD");
        nativeTool.onNotifyNetWorkType();
        assertTrue(until(() -> !BaseTool.getConfigString("xlGuid").endsWith("|OLD")));
        assertNotEquals("OLD", app.mAppConfig.xlDeviceConfig.xlGuid);

        // A token check for task 7, with the current time in seconds, fills in that task's guid.
        JsInterface.checkTaskToken(7, System.currentTimeMillis() / 1000);
        assertTrue(until(() -> app.xlTokenTask.get(7L).guid != null));
    }

    /** Stops onExitApp at its last call before System.exit. */
    @Implements(className = "com.umeng.analytics.MobclickAgent")
    public static class StopBeforeExit {
        @Implementation
        protected static void onKillProcess(Context context) {
            // The throw ends onExitApp before System.exit, so the test process stays up; the
            // message marks this particular throw.
            throw new IllegalStateException("exit reached");
        }
    }

    /**
     * The shadow needs the com.umeng.analytics package instrumented, so that calls into it are
     * redirected.
     */
    @Test
    @Config(shadows = StopBeforeExit.class, instrumentedPackages = "com.umeng.analytics")
    public void s12_leavingTheAppClosesWhatItOpened() {
        BaseTool.MsgBox("提示", "连接失败");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连接失败", shadowOf(dialog).getMessage().toString());
        // The box can be closed only through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        Throwable stop = null;
        try {
            // The shadow's exception may come back wrapped in others, so any Throwable is caught
            // and its causes are walked below.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (Throwable e) {
            stop = e;
        }
        while (stop != null && !"exit reached".equals(stop.getMessage())) stop = stop.getCause();
        // Reaching the exit shows that the click ran the whole exit path up to that call.
        assertNotNull(stop);
        // After that, each thing start-up opened is checked: database closed, web view destroyed,
        // service unbound and stopped, wifi receiver removed.
        assertFalse(app.getdSql().db.isOpen());
        assertTrue(shadowOf((android.webkit.WebView) app.getWebView().getView()).wasDestroyCalled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(app.xlInterface.getConnection()));
        assertEquals(ClientService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).isEmpty());
    }

    @Test
    public void s13_settingsOutliveTheScreen() {
        // Saved through both the config helpers and the main config helpers before a second
        // MainActivity is built.
        BaseTool.setConfigString("s", "v");
        BaseTool.setConfig("l", 5L);
        BaseTool.setConfigInt("i", 3);
        BaseTool.setConfigBoolean("b", true);
        BaseTool.setMainConfigString("m", "x");
        BaseTool.setMainConfigInt("mi", 4);
        BaseTool.setMainConfigBoolean("mb", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app now holds the new screen, so the values below outlived the first one.
        assertNotEquals(activity, app.getWebActivity());
        assertEquals("v", BaseTool.getConfigString("s"));
        assertEquals(5L, (long) BaseTool.getConfig("l"));
        assertEquals(3, BaseTool.getConfigInt("i"));
        assertTrue(BaseTool.getConfigBoolean("b"));
        // A key never set reads as true from this getter.
        assertTrue(BaseTool.getConfigBooleanNormalTrue("unset"));
        assertTrue(BaseTool.getAllConfigString().contains("\"s\":\"v\""));
        assertEquals("x", BaseTool.getMainConfigString("m"));
        assertEquals(4, BaseTool.getMainConfigInt("mi"));
        assertTrue(BaseTool.getMainConfigBoolean("mb"));
        BaseTool.deleteConfigString("s");
        // A deleted string reads back as empty.
        assertEquals("", BaseTool.getConfigString("s"));
    }
}
