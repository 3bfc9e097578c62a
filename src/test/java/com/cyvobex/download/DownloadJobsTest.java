/*
 * Runs the download jobs through ClientService, reached through the app singleton once
 * MainActivity starts, against a Served HTTP server created fresh for each test. Jobs begin either
 * from launch intent extras (openType, openName, openUrl) or from direct SDK_ calls on xl. Results
 * are read back from task state and sizes, files on disk, the download_ing table, shown toasts,
 * local broadcasts and the JavaScript strings collected in JsLog.SENT. Waits poll with until, or
 * idle the main looper for posted work. The rules tests then pin down ids, unknown tasks and the
 * magnet limits.
 */
package com.cyvobex.download;

import static com.cyvobex.download.Served.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.servertransaction.ClientService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvolio.downloadlib.XLDownloadManager;
import com.cyvolio.downloadlib.parameter.GetFileName;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import com.zalsavik.download.okdownload.OkDownload;
import com.zalsavik.download.okdownload.interfaces.OnDownloadListener;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download jobs D1-D8 through ClientService as the app binds it, then the engine's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * Expected page JSON for show: files listed by bare name with their sizes and indexes in
     * torrent order, even though e1.mp4 sits under s1 inside the torrent.
     */
    private static final String SHOW = "[{\"fileName\":\"e1.mp4\",\"fileSize\":1000,\"fileIndex\":0},{\"fileName\":\"e2.mp4\",\"fileSize\":2000,\"fileIndex\":1}]";
    /**
     * A torrent named Show holding s1/e1.mp4 of 1000 bytes and e2.mp4 of 2000 bytes.
     */
    private final byte[] show = Served.torrent("Show", new String[]{"s1/e1.mp4", "e2.mp4"}, new long[]{1000, 2000});
    private Served served;
    private AppContext app;
    private ClientService xl;

    @Before
    public void setUp() throws Exception {
        // SENT is static and outlives a test, so it is emptied before each one.
        JsLog.SENT.clear();
        served = new Served();
    }

    @After
    public void tearDown() {
        served.close();
    }

    /**
     * Starts the main screen once with the test's intent, then takes the app singleton and its
     * ClientService for direct calls.
     */
    private void start(Intent intent) {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = AppContext.getInstance();
        xl = app.getXl();
    }

    /**
     * Seeded with n, so the same length always gives the same bytes, and a downloaded file can be
     * compared with what was served.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(((TextView) t.getView().findViewById(android.R.id.message)).getText().toString());
        return texts;
    }

    /**
     * Returns the first string sent with the prefix, in send order, or null when none was sent.
     */
    private static String sent(String prefix) {
        for (String js : JsLog.SENT) if (js.startsWith(prefix)) return js;
        return null;
    }

    /** The JSON that ClientService hands to downLoadModule.parseTorrentInfo(2), decoded. */
    private static String torrentList(String call) {
        String arg = sent(call + "('");
        // The prefix ends in (' so a parseTorrentInfo search does not match parseTorrentInfo2
        // calls. The argument is cut after the call name and its two opening characters and before
        // the closing '), then URL-decoded. For example, javascript:f('%5B%5D') gives [].
        return arg == null ? null : URLDecoder.decode(arg.substring(call.length() + 2, arg.length() - 2), StandardCharsets.UTF_8);
    }

    private Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Polls until a start is seen. The first clause stops further pops once one is held, so a
        // later start is not consumed. The array lets the lambda store the result.
        until(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void d1_linkFromAnotherAppIsDownloadedAndRecorded() throws Exception {
        byte[] data = bytes(100_000);
        served.files.put("/a.bin", data);
        // Extras as another app would send them. openType download adds the task while the screen
        // starts.
        start(new Intent().putExtra("openType", "download").putExtra("openName", "a.bin").putExtra("openUrl", served.url("/a.bin")));
        long id;
        try (Cursor c = app.getdSql().db.rawQuery("SELECT taskId, down_state FROM download_ing", null)) {
            assertTrue(c.moveToFirst());
            id = Long.parseLong(c.getString(0));
            // The first queued row holds the task id as text and down_state 1.
            assertEquals("1", c.getString(1));
        }
        // Waits for state 2, after which the whole served file must be on disk and both sizes must
        // report 100000.
        assertTrue(until(() -> xl.SDK_getState(id) == 2));
        assertArrayEquals(data, Files.readAllBytes(new File(app.getDownloadPath(), "a.bin").toPath()));
        assertEquals(100_000, xl.SDK_getFileSize(id));
        assertEquals(100_000, xl.SDK_getDownloadedSize(id));
        assertTrue(toasts().contains("已添加下载"));
    }

    @Test
    public void d1_speedLimitHoldsAndPauseStopsTheWrites() throws Exception {
        served.files.put("/b.bin", bytes(400_000));
        start(new Intent());
        long id = xl.添加Thunder下载任务2(served.url("/slow/b.bin"), app.getDownloadPath(), "b.bin", "", 0, false);
        assertEquals(9000, xl.SDK_setTaskMaxSpeed(id, 20));
        Thread.sleep(1500);
        assertEquals(1, xl.SDK_getState(id));
        long size = xl.SDK_getDownloadedSize(id);
        // At 20 KB/s, 1.5 s gives about 30 KB. The 60000 bound allows twice that, and a positive
        // size shows the task moved.
        assertTrue("20 KB/s for 1.5 s, got " + size, size > 0 && size < 60_000);
        assertTrue(xl.SDK_getSpeed(id) > 0);
        xl.SDK_pauseTask(id);
        File file = new File(app.getDownloadPath(), "b.bin");
        // The length is sampled right after pausing and checked again 300 ms later. Any growth
        // would mean writes continued.
        long written = file.length();
        Thread.sleep(300);
        assertEquals(written, file.length());
        assertEquals(0, xl.SDK_getSpeed(id));
    }

    @Test
    public void d1_hlsPlaylistIsJoinedInOrder() throws Exception {
        // Two segments are listed in order. The output must be their bytes joined, first-second,
        // not the playlist text.
        served.files.put("/v/list.m3u8", "#EXTM3U\n#EXTINF:1,\nseg1.ts\n#EXTINF:1,\nseg2.ts\n#EXT-X-ENDLIST\n".getBytes());
        served.files.put("/v/seg1.ts", "first-".getBytes());
        served.files.put("/v/seg2.ts", "second".getBytes());
        start(new Intent());
        long id = xl.添加Thunder下载任务2(served.url("/v/list.m3u8"), app.getDownloadPath(), "v.ts", "", 0, false);
        assertTrue(until(() -> xl.SDK_getState(id) == 2));
        assertEquals("first-second", new String(Files.readAllBytes(new File(app.getDownloadPath(), "v.ts").toPath())));
    }

    @Test
    public void d2_magnetFetchesItsTorrentAndListsTheFiles() throws Exception {
        String hash = Served.infoHash(show);
        served.files.put("/show.torrent", show);
        // The xs parameter points the magnet at the served torrent. That torrent must then be
        // saved as hash.torrent, and its file list sent to the page.
        start(new Intent().putExtra("openType", "addUrl2Folder").putExtra("openUrl", "magnet:?xt=urn:btih:" + hash + "&xs=" + served.url("/show.torrent")));
        assertTrue(until(() -> sent("javascript:downLoadModule.parseTorrentInfo(") != null));
        assertEquals(SHOW, torrentList("javascript:downLoadModule.parseTorrentInfo"));
        assertTrue(new File(app.getTorrentPath(), hash + ".torrent").isFile());
    }

    @Test
    public void d2_magnetWithoutSourceFailsCleanly() throws Exception {
        String hash = "0123456789ABCDEF0123456789ABCDEF01234567";
        // Without xs there is nothing to fetch: a toast appears, the loading message is closed and
        // no torrent file is written.
        start(new Intent().putExtra("openType", "addUrl2Folder").putExtra("openUrl", "magnet:?xt=urn:btih:" + hash));
        assertTrue(until(() -> toasts().contains("暂无资源")));
        assertTrue(JsLog.SENT.contains("javascript:closeLoadingMsg()"));
        assertFalse(new File(app.getTorrentPath(), hash + ".torrent").exists());
    }

    @Test
    public void d2_magnetNamedBeforeItsBase32HashFetchesItsTorrent() throws Exception {
        StringBuilder bits = new StringBuilder(), base32 = new StringBuilder();
        // Converts the hex hash to base32. Each hex digit becomes four bits by writing 16 plus its
        // value in binary and dropping the leading 1: A is 10, 26 is 11010, giving 1010. The 160
        // bits are then read five at a time into 32 letters.
        for (char c : Served.infoHash(show).toCharArray()) bits.append(Integer.toBinaryString(16 + Character.digit(c, 16)).substring(1));
        for (int i = 0; i < bits.length(); i += 5) base32.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(Integer.parseInt(bits.substring(i, i + 5), 2)));
        served.files.put("/show.torrent", show);
        // dn comes before xt, to check that the hash is found whatever the parameter order.
        start(new Intent().putExtra("openType", "addUrl2Folder").putExtra("openUrl", "magnet:?dn=Holiday_Video_2019_1080p_full_HD&xt=urn:btih:" + base32 + "&xs=" + served.url("/show.torrent")));
        assertTrue(until(() -> sent("javascript:downLoadModule.parseTorrentInfo(") != null));
        assertEquals(SHOW, torrentList("javascript:downLoadModule.parseTorrentInfo"));
    }

    @Test
    public void d3_torrentFileListGoesToThePage() throws Exception {
        start(new Intent());
        File t = new File(app.getTorrentPath(), "show.torrent");
        Files.write(t.toPath(), show);
        xl.SDK_openTorrent2(t.getPath());
        // The torrent result is posted to the main looper, so the looper is idled before SENT is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SHOW, torrentList("javascript:downLoadModule.parseTorrentInfo2"));
        assertEquals(Served.infoHash(show), xl.SDK_getTorrentHash(t.getPath()));
        assertEquals("Show", xl.SDK_getTorrentMainName(t.getPath()));
        assertEquals(2, xl.SDK_getTorrentFileLength(t.getPath()));
        assertTrue(xl.SDK_isTorrentHasMoreFile(t.getPath()));

        // Bytes that are not a torrent make openTorrent2 send the error text to the page and make
        // openTorrentOrigin show it as a toast. The final check confirms that no parseTorrentInfo(
        // call went out at any point.
        Files.write(t.toPath(), "not a torrent".getBytes());
        xl.SDK_openTorrent2(t.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JsLog.SENT.contains("javascript:downLoadModule.showErrorLocalBtText('无效的种子文件')"));
        xl.SDK_openTorrentOrigin(t.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasts().contains("无效的种子文件"));
        assertEquals(null, sent("javascript:downLoadModule.parseTorrentInfo("));
    }

    @Test
    public void d4_onlinePreviewOpensThePlayerThroughTheProxyUrl_thenTheCacheIsCleared() throws Exception {
        served.files.put("/v.mp4", bytes(50_000));
        start(new Intent());
        String url = served.url("/v.mp4");
        xl.SDK_openUrlPlay(url);
        Intent player = nextStarted();
        assertEquals(AplayerActivity.class.getName(), player.getComponent().getClassName());
        // The online cache folder for this URL: the online path, then the URL's MD5, then a slash.
        String dir = app.getOnlinePath() + BaseTool.getStrMD5(url) + "/";
        String proxied = player.getStringExtra("url");
        // The player gets a local proxy URL whose path is the encoded path of the cache file. Its
        // port is read from the URL itself rather than fixed here.
        assertEquals("http://127.0.0.1:" + Uri.parse(proxied).getPort() + Uri.fromFile(new File(dir, "v.mp4")).getEncodedPath(), proxied);
        assertEquals("online", player.getStringExtra("playState"));
        assertEquals(dir, player.getStringExtra("downloadPath"));
        assertEquals("v.mp4", player.getStringExtra("title"));
        long id = Long.parseLong(player.getStringExtra("taskId"));
        assertTrue(until(() -> xl.SDK_getState(id) == 2));

        // Clears the online cache through a static call. The folder stays but its contents go,
        // possibly after a delay, hence the until.
        ClientService.deleteAllPlayerCache();
        File cache = new File(app.getOnlinePath());
        assertTrue(until(() -> cache.list().length == 0));
        assertTrue(cache.isDirectory());
    }

    @Test
    public void d5_ed2kAndCidTasksFailCleanly() throws Exception {
        start(new Intent().putExtra("openType", "addUrl2Folder").putExtra("openName", "film.mkv")
                .putExtra("openUrl", "ed2k://|file|film.mkv|1000|0123456789ABCDEF0123456789ABCDEF|/"));
        shadowOf(Looper.getMainLooper()).idle();
        // An ed2k link fails with a toast carrying error code 9302 and leaves no download_ing row.
        assertTrue(toasts().toString(), toasts().contains("暂无资源（ERRORCODE:9302）"));
        try (Cursor c = app.getdSql().db.rawQuery("SELECT * FROM download_ing", null)) {
            assertEquals(0, c.getCount());
        }
        // A CID task still gets an id of at least 1, but reports status 3 with an error code
        // outside 111151 to 111156.
        long cid = xl.添加种子CID下载任务("magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567", "CID", 1000L, app.getDownloadPath(), "e1.mp4", "", 0);
        XLTaskInfo info = xl.SDK_getTaskInfo(cid);
        assertTrue(cid >= 1);
        assertEquals(3, info.mTaskStatus);
        assertFalse(info.mErrorCode >= 111151 && info.mErrorCode <= 111156);
    }

    @Test
    public void d6_fileNamesFromUrlsAndTheEngineVersion() throws Exception {
        start(new Intent());
        // The name is the percent-decoded last path segment, with the query dropped.
        assertEquals("电影 1.mp4", xl.SDK_getUrlFileName("http://h/d/%E7%94%B5%E5%BD%B1%201.mp4?x=1"));
        // The thunder link built here is Base64 of AA, the real URL and ZZ, and the name comes
        // from the inner URL.
        String thunder = "thunder://" + Base64.getEncoder().encodeToString("AAhttp://h/a/b.mkvZZ".getBytes());
        assertEquals("b.mkv", xl.SDK_getUrlFileName(thunder));
        // A magnet yields its hash, upper-cased, plus .torrent.
        assertEquals("0123456789ABCDEF0123456789ABCDEF01234567.torrent", xl.SDK_getUrlFileName("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"));
        assertEquals("film.mkv", xl.SDK_getUrlFileName("ed2k://|file|film.mkv|1000|0123456789ABCDEF0123456789ABCDEF|/"));
        // A URL ending in a slash gets a generated name with this prefix.
        assertTrue(xl.SDK_getUrlFileName("http://h/d/").startsWith("未知文件名-"));
        assertFalse(xl.getLibVersion().isEmpty());
        GetFileName none = new GetFileName();
        XLDownloadManager.getInstance().getFileNameFromUrl("http://h/", none);
        // The engine's own lookup leaves the name empty when the URL has none.
        assertEquals("", none.getFileName());
    }

    @Test
    public void d7_foregroundNotificationAndTaskBroadcasts() throws Exception {
        served.files.put("/n.bin", bytes(10_000));
        start(new Intent());
        // Starting the app runs ClientService in the foreground with notification 10001 on
        // download_service_id.
        assertEquals(10001, shadowOf(xl).getLastForegroundNotificationId());
        Notification n = shadowOf(xl).getLastForegroundNotification();
        assertEquals("download_service_id", n.getChannelId());
        assertEquals(R.drawable.nfm, n.getSmallIcon().getResId());

        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as taskId:status.
                events.add(intent.getLongExtra("XlTaskId", 0) + ":" + intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("com.cyvolio.downloadlibsdk.action.LOCAL_BROADCAST"));
        long id = xl.添加Thunder下载任务2(served.url("/n.bin"), app.getDownloadPath(), "n.bin", "", 0, false);
        long bad = xl.添加Thunder下载任务2(served.url("/none.bin"), app.getDownloadPath(), "none.bin", "", 0, false);
        // The good task must reach status 200 and the missing file 491. The first broadcast of all
        // is the good task at 190.
        assertTrue(until(() -> events.contains(id + ":200") && events.contains(bad + ":491")));
        assertEquals(id + ":190", events.get(0));
    }

    @Test
    public void d8_okDownloadFetchesOneUrlAsyncAndSync() throws Exception {
        byte[] data = bytes(30_000);
        served.files.put("/ok.bin", data);
        start(new Intent());
        File async = new File(app.getDownloadPath(), "ok-async.bin");
        List<String> calls = new ArrayList<>();
        // The async call must report exactly start and then success with the file. Progress calls
        // are ignored here.
        OkDownload.download(served.url("/ok.bin"), async.getPath(), new OnDownloadListener() {
            public void onStart(String url) {
                calls.add("start");
            }

            public void onProgress(String url, long downloadedBytes, long totalSize, File file) {
            }

            public void onSuccess(String url, File file) {
                calls.add("success " + file.getName());
            }

            public void onError(String url, Exception e) {
                calls.add("error " + e);
            }
        });
        assertTrue(until(() -> calls.size() == 2));
        assertEquals("[start, success ok-async.bin]", calls.toString());
        assertArrayEquals(data, Files.readAllBytes(async.toPath()));
        // The sync call returns the written file, which is read right away.
        File sync = OkDownload.downloadSync(served.url("/ok.bin"), new File(app.getDownloadPath(), "ok-sync.bin").getPath());
        assertArrayEquals(data, Files.readAllBytes(sync.toPath()));
    }

    @Test
    public void rules_statusCodesIdsAndUnknownTasks() throws Exception {
        served.files.put("/c.bin", bytes(1000));
        start(new Intent());
        // Unknown ids, including 0 and -1, report status 3 with a non-zero error, and pausing them
        // must not throw.
        for (long unknown : new long[]{0, -1, 1_000_000}) {
            XLTaskInfo info = xl.SDK_getTaskInfo(unknown);
            assertEquals(3, info.mTaskStatus);
            assertNotEquals(0, info.mErrorCode);
            xl.SDK_pauseTask(unknown);
        }
        long bad = xl.添加Thunder下载任务2(served.url("/missing.bin"), app.getDownloadPath(), "m.bin", "", 0, false);
        long ok = xl.添加Thunder下载任务2(served.url("/c.bin"), app.getDownloadPath(), "c.bin", "", 0, false);
        // Ids start at 1 or more and rise by one for each added task.
        assertTrue(bad >= 1 && ok == bad + 1);
        assertTrue(until(() -> xl.SDK_getState(bad) == 3 && xl.SDK_getState(ok) == 2));
        int code = xl.SDK_getTaskInfo(bad).mErrorCode;
        assertTrue(code != 0 && (code < 111151 || code > 111156));
        xl.SDK_pauseTask(ok);
        // Pausing a finished task leaves it at state 2.
        assertEquals(2, xl.SDK_getState(ok));
    }

    @Test
    public void rules_aSecondTaskForTheSameMagnetPausesTheFirst() throws Exception {
        start(new Intent());
        String magnet = "magnet:?xt=urn:btih:" + Served.infoHash(show) + "&xs=" + served.url("/hang");
        // The xs fetch goes to the /hang path. Adding the same magnet twice gives two ids: the
        // first moves to state 4 and the second stays at 0 or 1.
        long first = xl.SDK_addMagnetTask(magnet, app.getTorrentPath());
        long second = xl.SDK_addMagnetTask(magnet, app.getTorrentPath());
        assertNotEquals(first, second);
        assertEquals(4, xl.SDK_getState(first));
        assertTrue(xl.SDK_getState(second) <= 1);
    }

    @Test
    public void rules_theMagnetPollerGivesUpAfterFifteenSeconds() throws Exception {
        start(new Intent());
        long id = xl.SDK_addMagnetTask("magnet:?xt=urn:btih:" + Served.infoHash(show) + "&xs=" + served.url("/hang"), app.getTorrentPath());
        // Main-looper time is advanced by hand. At 14.5 s there is no give-up toast yet; at 15.5 s
        // the toast is shown and the task is at state 4, so the limit falls between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_500));
        assertFalse(toasts().contains("暂无资源"));
        assertTrue(xl.SDK_getState(id) <= 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(toasts().contains("暂无资源"));
        assertEquals(4, xl.SDK_getState(id));
    }

    @Test
    public void rules_thePreviewFileIsFoundByItsBareName() throws Exception {
        start(new Intent());
        File t = new File(app.getTorrentPath(), "show.torrent");
        Files.write(t.toPath(), show);
        // Asks to play file index 0. The file is then created where the engine looks: under the
        // online path, the hash, the index and the path inside the torrent.
        xl.SDK_openTorrentPlayByIndex(t.getPath(), 0);
        File played = new File(app.getOnlinePath() + Served.infoHash(show) + "/0/Show/s1/e1.mp4");
        // Both calls must return true, which proves the folder and file were absent until now.
        assertTrue(played.getParentFile().mkdirs() && played.createNewFile());
        Intent player = nextStarted();
        String proxied = player.getStringExtra("url");
        assertEquals("http://127.0.0.1:" + Uri.parse(proxied).getPort() + Uri.fromFile(played).getEncodedPath(), proxied);
        // The title is the bare file name, without Show/s1.
        assertEquals("e1.mp4", player.getStringExtra("title"));
    }
}
