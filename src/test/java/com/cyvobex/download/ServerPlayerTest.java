/*
 * Exercises the player's online subtitle panel and its task, speed and error paths against an
 * AppServer whose subtitle folder the tests fill. PlayerHost h starts playback and supplies the
 * view, wait and engine helpers. Private steps and fields of AplayerActivity are invoked or read
 * by reflection on h.a. setUp points both the bridge and the subtitle search settings at the
 * AppServer. Single tests swap these for closed or silent ports to get failing answers, and then
 * wait on toasts or views for the outcome.
 */
package com.cyvobex.download;

import static com.cyvobex.download.PlayerHost.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.servertransaction.ClientHelper;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P6 online subtitles and P15 (speed badge, preview recovery, error report) through the server
 * stand-in, from the player the app starts; then the refused and failing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPlayerTest {
    /**
     * The xl value gives this magnet a size of 5000, which p15 expects on the task that the
     * recovery adds.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Film.mkv&xl=5000";
    private PlayerHost h;
    private AppServer server;
    private File subtitles;

    @Before
    public void setUp() throws Exception {
        JsLog.SENT.clear();
        h = new PlayerHost();
        // Subtitle files a test writes here are what the server's search can find. In p6, a "big
        // trip" search lists Big.Trip.2020.chs.srt but not Other.Film.srt.
        subtitles = new File(h.app.getCacheDir(), "held-subtitles");
        subtitles.mkdirs();
        server = AppServer.start(subtitles);
        AppContext.getInstance().mAppConfig.webBridge = server.webBridge();
        // Tests that need failures overwrite these two settings after setUp.
        AppContext.getInstance().mAppConfig.subtitleUrl = server.subtitleUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void p6_onlineSubtitleSearchDownloadsAndLoads() throws Exception {
        Files.write(new File(subtitles, "Big.Trip.2020.chs.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nhi\n".getBytes());
        Files.write(new File(subtitles, "Other.Film.srt").toPath(), "x".getBytes());
        h.playFile(h.clip("Big.Trip.2020.mp4", 120000));
        h.click(R.id.cccloud);
        // Clicking the cloud button directly shows the player's error tip and leaves the panel
        // hidden, so the search below goes through the panel's own search button.
        assertTrue(toasted(AppContext.getInstance().userAplayerState.m_player_error_tip));
        assertFalse(h.shown(R.id.ccCloudContainer));

        search("big trip");
        ListView list = h.view(R.id.ccCloud_list);
        h.waitFor(() -> h.shown(R.id.ccCloud_list));
        // Only the file whose name matches the search is listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Big.Trip.2020.chs.srt", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvItem)).getText().toString());
        // Choosing the row downloads and loads that subtitle; afterwards the engine's config names
        // a path in the app's subtitle folder.
        list.performItemClick(null, 0, 0);
        h.waitFor(() -> toasted("字幕加载成功"));
        assertTrue(h.engine().getConfig(505).contains(AppContext.getInstance().getSubtitlePath()));
        assertEquals("1", h.engine().getConfig(504));
    }

    /** A 404 is not kept as the subtitle; a found file's body is read off the main thread. */
    @Test
    public void p6_subtitleFileErrorIsNotKeptAndTheFileIsReadOffTheMainThread() throws Exception {
        byte[] srt = "1\n00:00:01,000 --> 00:00:02,000\nhi\n".getBytes();
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/", ex -> {
            // The first request gets a 404, and every later one gets a held body.
            if (asked.incrementAndGet() == 1) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // The headers go at once, the body only when released (nothing if 3 s pass first).
            ex.sendResponseHeaders(200, srt.length);
            try (OutputStream o = ex.getResponseBody()) {
                if (release.await(3, TimeUnit.SECONDS)) o.write(srt);
            } catch (InterruptedException ignored) {
            }
        });
        held.start();
        try {
            h.playFile(h.clip("Big.Trip.2020.mp4", 120000));
            String url = "http://127.0.0.1:" + held.getAddress().getPort() + "/Big.Trip.srt";
            // The first read meets the 404 and must end in the failure toast, not a kept subtitle.
            call("startReadSubTitle", url);
            h.waitFor(() -> toasted("字幕文件读取失败"));
            call("startReadSubTitle", url);
            // Half a second of real time lets the second request reach the server and receive its
            // headers before the looper runs.
            PlayerHost.sleep(500);
            h.idle(0); // a body read on the main thread would wait here until the server gives up
            // The body is released only after idling, so the success toast can only come from a
            // read that left the main thread free.
            release.countDown();
            h.waitFor(() -> toasted("字幕加载成功"));
            assertTrue(h.engine().getConfig(505).contains(AppContext.getInstance().getSubtitlePath()));
        } finally {
            // Stopping in finally frees the port even when a wait fails.
            held.stop(0);
        }
    }

    /** Opened again while its first search still loads, the panel searches the title as it is. */
    @Test
    public void p6_onlineSubtitlesReopenedWhileLoadingSearchTheSameTitle() throws Exception {
        // The folder holds 大海.srt, which matches the clip's title, so the list view appears only
        // if the second search finds that file.
        Files.write(new File(subtitles, "大海.srt").toPath(), "x".getBytes());
        h.playFile(h.clip("大海.mp4", 120000));
        // The socket stays bound for the whole block, so the first search gets no reply while the
        // second one runs.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The panel's button is behind the page check, so the test opens the panel itself; the
            // first search goes to a port that never answers, so it still loads at the second.
            AppContext.getInstance().mAppConfig.subtitleUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/subtitle?name=";
            call("showCaption");
            // Restored before the second opening, so only the second search can reach the server.
            AppContext.getInstance().mAppConfig.subtitleUrl = server.subtitleUrl();
            call("showCaption");
            // Waiting for either outcome avoids spending the whole timeout on a wrong answer; the
            // assertion then tells the two apart.
            h.waitFor(() -> h.shown(R.id.ccCloud_list) || h.shown(R.id.noneCcCloudList));
            assertTrue(h.shown(R.id.ccCloud_list));
        }
    }

    @Test
    public void p15_speedBadgeThenPreviewRecoveryThroughANewTask() throws Exception {
        File clip = h.clip("Film.mkv.mp4", 120000);
        try (Served served = new Served()) {
            // Two million zero bytes under /slow/ take about 9.8 s, long enough for the speed
            // badge to show while the task is still running.
            served.files.put("/big.bin", new byte[2_000_000]);
            // The returned task id is handed to the player as a string, and the speed badge
            // appears while that task downloads.
            long download = AppContext.getInstance().getXl().添加Thunder下载任务2(served.url("/slow/big.bin"),
                    AppContext.getInstance().getDownloadPath(), "big.bin", "", 0, false);
            h.play(() -> BaseTool.aplayer("Film.mkv", clip.getPath(), String.valueOf(download), true, clip.getParent()));
            assertTrue(Served.until(() -> h.shown(R.id.xlSpeed)));
            assertTrue(h.text(R.id.xlSpeed).endsWith("kb/s"));

            // The engine stand-in never fails a preview with 111151-111156, so the test makes the call
            // the player's open-failure callback makes for those codes (AplayerActivity, "0x80000001")
            AppContext.getInstance().getNowTorrentClickInfo().url = MAGNET;
            // The magnet and the local play path are set on the app's current torrent click info
            // before the call; the proxied URL below is built from this clip path.
            AppContext.getInstance().getNowTorrentClickInfo().realOlPlayPath = clip.getPath();
            jumpUrlFile(111154, MAGNET);
            // Recovery is done when taskId differs from the first download and url has become an
            // http address.
            h.waitFor(() -> (long) field("taskId") != download && String.valueOf(field("url")).startsWith("http://"));
            long added = (long) field("taskId");
            // The new task's size, 5000, comes from the magnet's xl value.
            assertEquals(5000, ClientHelper.getInstance().getSdk().getTaskInfo(added).mFileSize);
            assertEquals(true, field("isChangeTaskId"));
            String proxied = (String) field("url");
            assertEquals("http://127.0.0.1:" + Uri.parse(proxied).getPort() + Uri.fromFile(clip).getEncodedPath(), proxied);
            h.waitFor(() -> h.engine().getState() == 4);
        }
    }

    @Test
    public void p15_aFailedOpenReportsTheLinksCode() throws Exception {
        try (Served served = new Served()) {
            // The server looks up only the path, so /gone.mp4 is missing and answers 404; the
            // report takes userid u77 from the query.
            String url = served.url("/gone.mp4?a=1&verno=2&g=3&f=4&userid=u77");
            h.play(() -> BaseTool.aplayer("gone.mp4", url, null));
            h.waitFor(() -> !server.reports.isEmpty());
            // The report carries the whole URL with its query, the userid value, and the HTTP code
            // as a string.
            assertEquals("bcls_sendUrlCode {\"url\":\"" + url + "\",\"userid\":\"u77\",\"code\":\"404\"}", server.reports.get(0));
            assertEquals("资源打开失败", h.text(R.id.playerMsg));
        }
    }

    @Test
    public void refusedAndFailingAnswersInThePlayer() throws Exception {
        h.playFile(h.clip("Big.Trip.2020.mp4", 120000));
        search("big trip");
        // This test wrote no subtitle files, so the search ends with the empty view showing and
        // the loading view gone.
        h.waitFor(() -> h.shown(R.id.noneCcCloudList) && !h.shown(R.id.ccloadingContainer));
        assertFalse(h.shown(R.id.ccCloud_list));
        // Kept to show that neither refused recovery below adds a task.
        long before = (long) field("taskId");
        // For this code and an ed2k link, the player shows its not-supported message and keeps its
        // task.
        jumpUrlFile(111152, "ed2k://|file|film.mkv|1000|0123456789ABCDEF0123456789ABCDEF|/");
        h.waitFor(() -> h.shown(R.id.playerMsg));
        assertEquals("资源异常不支持预览，请添加下载后重试", h.text(R.id.playerMsg));
        assertEquals(before, (long) field("taskId"));

        try (ServerSocket free = new ServerSocket(0)) {
            // The port is free only while the socket is open; once the block closes it, both
            // addresses point at nothing, so bridge and subtitle requests fail.
            AppContext.getInstance().mAppConfig.webBridge = "http://127.0.0.1:" + free.getLocalPort() + "/bridge";
            AppContext.getInstance().mAppConfig.subtitleUrl = "http://127.0.0.1:" + free.getLocalPort() + "/subtitle?name=";
        }
        search("other film");
        h.waitFor(() -> h.shown(R.id.noneCcCloudList) && !h.shown(R.id.ccloadingContainer));
        // The same recovery call as in p15 now cannot reach the bridge, so it ends in the message
        // instead of a new task.
        jumpUrlFile(111154, MAGNET);
        h.waitFor(() -> h.text(R.id.playerMsg).equals("版权文件不支持预览，请添加下载后重试"));
        assertEquals(before, (long) field("taskId"));
    }

    /** The panel's search button, its name dialog filled in and confirmed. */
    private void search(String name) {
        h.click(R.id.ccsearchbtn);
        // The name dialog comes from the DialogX library, so its input and positive button are
        // found by that library's ids in the player window.
        EditText input = h.a.getWindow().getDecorView().findViewById(com.kongzue.dialogx.R.id.txt_input);
        input.setText(name);
        h.a.getWindow().getDecorView().findViewById(com.kongzue.dialogx.R.id.btn_selectPositive).performClick();
        h.idle(500);
    }

    private void jumpUrlFile(int code, String url) throws Exception {
        // The signature must match exactly: the code, two strings, the URL, an int, a long and the
        // online folder. The test passes empty strings and zeros for the rest.
        Method m = AplayerActivity.class.getDeclaredMethod("jumpUrlFile", int.class, String.class, String.class, String.class, int.class, long.class, String.class);
        m.setAccessible(true);
        m.invoke(h.a, code, "", "", url, 0, 0L, AppContext.getInstance().getOnlinePath());
    }

    /** One of the player's own steps, with no argument or one String. */
    private void call(String name, String... arg) throws Exception {
        // The parameter list is chosen by argument count, so only methods with no argument or one
        // String can be called.
        Method m = AplayerActivity.class.getDeclaredMethod(name, arg.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        m.setAccessible(true);
        // The cast to Object[] passes the array as the argument list rather than as one argument.
        m.invoke(h.a, (Object[]) arg);
    }

    private Object field(String name) {
        try {
            Field f = AplayerActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(h.a);
        } catch (ReflectiveOperationException e) {
            // Wrapping the checked exception lets field() be used inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }
}
