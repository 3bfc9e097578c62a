/*
 * Drives intentActivity as another app would, with VIEW intents resolved through the manifest, and
 * checks the openType, openName and openUrl extras of the MainActivity intent it forwards. The
 * inputs cover web links, magnet, ed2k, ftp, thunder and custom-scheme links, file and content
 * Uris, and torrent files. Forwarded intents are then fed to MainActivity to check where each
 * lands: a started activity, a download_ing row, a toast, or JavaScript recorded by JsLog. Started
 * intents come from the application's shared queue, which open and lastStarted drain, keeping the
 * last.
 */
package com.cyvobex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** S2: links and files opened from other apps, through intentActivity and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OpenFromOutsideTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SENT is a static list shared by all tests, so without clearing it a script sent in an
        // earlier test could satisfy a contains check here.
        JsLog.SENT.clear();
    }

    @Test
    public void eachKindOfLinkReachesItsRoute() throws Exception {
        File torrent = torrentFile();
        // The forwarded intent for an .mp4 link makes MainActivity start AplayerActivity, with the
        // full link as url and the last path segment as title.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open("https://example.org/v/clip.mp4", null)).setup();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(AplayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://example.org/v/clip.mp4", player.getStringExtra("url"));
        assertEquals("clip.mp4", player.getStringExtra("title"));

        // Later links reach the same MainActivity through newIntent, and each route is read from
        // the next intent in the started queue.
        main.newIntent(open("https://example.org/news", null));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebClientPage.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/news", page.getStringExtra("url"));

        // An .apk link starts no activity; it yields the asserted toast and a download_ing row
        // holding the url and the last path segment as the file name.
        main.newIntent(open("http://127.0.0.1:9/app.apk", null));
        assertEquals("已添加下载", ShadowToast.getTextOfLatestToast());
        try (Cursor c = AppContext.getInstance().getdSql().db.rawQuery("SELECT d_url, d_fileName FROM download_ing", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("http://127.0.0.1:9/app.apk", c.getString(0));
            assertEquals("app.apk", c.getString(1));
        }

        // The torrent route finishes later, so waitFor advances the looper until the expected
        // toast shows. The loading message must also have been closed through a javascript: url.
        main.newIntent(open(Uri.fromFile(torrent).toString(), "application/x-bittorrent"));
        waitFor(() -> "暂无资源".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(JsLog.SENT.contains("javascript:closeLoadingMsg()"));

        // With openType x5GoToFolder, the openUrl value is passed as a quoted string argument to
        // clientApp.goToFolder, which JsLog records as a javascript: url.
        main.newIntent(AppContext.getInstance().getMainIntent().putExtra("openType", "x5GoToFolder").putExtra("openUrl", "/sdcard/下载文件/a"));
        assertTrue(JsLog.SENT.contains("javascript:clientApp.goToFolder(\"/sdcard/下载文件/a\")"));
    }

    @Test
    public void linksAreClassified() throws Exception {
        File torrent = torrentFile();
        // The thunder link is Base64 of a url wrapped in an AA prefix and ZZ suffix. The expected
        // name file.rar shows the wrapper and query are dropped for naming, while openUrl stays
        // the thunder link itself.
        String thunder = "thunder://" + Base64.encodeToString("AAhttp://example.org/d/file.rar?x=1ZZ".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Each row is the input uri, then the expected openType, openName and openUrl. For
        // example, the percent-encoded .mp4 keeps its encoded url but gets the decoded name. The
        // magnet's name is its hash in uppercase plus .torrent. A bclsclient link without a client
        // parameter routes to none in all three. A torrent file becomes a magnet built from
        // infoHash().
        String[][] cases = {
                {"https://example.org/%E7%89%87.mp4", "aplayer", "片.mp4", "https://example.org/%E7%89%87.mp4"},
                {"https://example.org/a/photo.jpg", "download", "photo.jpg", "https://example.org/a/photo.jpg"},
                {"https://example.org/a/tool.apk?v=2", "download", "tool.apk", "https://example.org/a/tool.apk?v=2"},
                {"magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", "addUrl2Folder",
                        "0123456789ABCDEF0123456789ABCDEF01234567.torrent", "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"},
                {"ed2k://|file|film.mkv|1024|0123456789ABCDEF0123456789ABCDEF|/", "addUrl2Folder", "film.mkv", "ed2k://|file|film.mkv|1024|0123456789ABCDEF0123456789ABCDEF|/"},
                {"ftp://example.org/pub/set.zip", "addUrl2Folder", "set.zip", "ftp://example.org/pub/set.zip"},
                {thunder, "addUrl2Folder", "file.rar", thunder},
                {"bclsclient://open?client=" + Uri.encode("https://example.org/v/b.mkv"), "aplayer", "b.mkv", "https://example.org/v/b.mkv"},
                {"bclsclient://open", "none", "none", "none"},
                {Uri.fromFile(torrent).toString(), "addUrl2Folder", "t.torrent", "magnet:?xt=urn:btih:" + infoHash()},
                {"file:///sdcard/Movies/home.avi", "aplayer", "home.avi", "/sdcard/Movies/home.avi"},
        };
        for (String[] c : cases) {
            Intent sent = open(c[0], c[0].startsWith("file:") ? "*/*" : null);
            // The input uri is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[1], sent.getStringExtra("openType"));
            assertEquals(c[0], c[2], sent.getStringExtra("openName"));
            assertEquals(c[0], c[3], sent.getStringExtra("openUrl"));
        }
        // This ed2k link carries only a name field of x and no size or hash, and its expected
        // openName is a generated one; only the fixed prefix is checked.
        String broken = open("ed2k://|file|x|/", null).getStringExtra("openName");
        assertTrue(broken, broken.startsWith("未知文件名-"));
    }

    @Test
    public void contentUrisAreCopiedThenRouted() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File video = new File(dir, "holiday.mp4");
        Files.write(video.toPath(), INFO);
        Intent sent = open(contentUri(video), "video/mp4");
        File copy = new File(app.getCacheDir(), "holiday.mp4");
        assertEquals("aplayer", sent.getStringExtra("openType"));
        assertEquals(copy.getAbsolutePath(), sent.getStringExtra("openUrl"));
        assertArrayEquals(INFO, Files.readAllBytes(copy.toPath()));
        // A new MainActivity given the forwarded intent starts the player with the cached copy's
        // path.
        Robolectric.buildActivity(MainActivity.class, sent).setup();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(AplayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(copy.getAbsolutePath(), player.getStringExtra("url"));

        File torrent = new File(dir, "t.torrent");
        Files.copy(torrentFile().toPath(), torrent.toPath());
        // A torrent shared as content is read the same way and turned into a magnet link from the
        // SHA-1 of its info dictionary.
        sent = open(contentUri(torrent), "application/x-bittorrent");
        assertEquals("addUrl2Folder", sent.getStringExtra("openType"));
        assertEquals("magnet:?xt=urn:btih:" + infoHash(), sent.getStringExtra("openUrl"));
    }

    private String contentUri(File f) {
        return FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", f).toString();
    }

    @Test
    public void deniedStorageRoutes() throws Exception {
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE denies all-file access for this uid and
        // package. A file: uri then routes to none, with a toast containing the permission's text.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent sent = open("file:///sdcard/Movies/home.avi", "video/avi");
        assertEquals("none", sent.getStringExtra("openType"));
        assertEquals("none", sent.getStringExtra("openUrl"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.common_permission_all_file_access)));

        // A download while storage is denied asks again and adds nothing.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("openType", "download")
                .putExtra("openUrl", "http://127.0.0.1:9/app.apk").putExtra("openName", "app.apk")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A null getdSql means no download database was opened, and no script containing
        // hidePermission was sent.
        assertNull(AppContext.getInstance().getdSql());
        assertTrue(JsLog.SENT.stream().noneMatch(s -> s.contains("hidePermission")));

        // Granted while the request runs: the file goes to the player.
        Robolectric.buildActivity(intentActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Movies/home.avi"), "video/avi")).create();
        // The activity above was only created, so the storage request is still pending when access
        // is granted here. The following idle lets it forward the file to the player route with
        // the path taken from the uri.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        Intent granted = lastStarted();
        assertEquals("aplayer", granted.getStringExtra("openType"));
        assertEquals("/sdcard/Movies/home.avi", granted.getStringExtra("openUrl"));
    }

    /** Sends a VIEW intent as another app would: to the activity the manifest names, which forwards it. */
    private Intent open(String uri, String type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type).setPackage(app.getPackageName());
        // Fails early if the manifest no longer maps a VIEW intent of this shape to
        // intentActivity; setPackage keeps resolution inside this app.
        assertEquals(intentActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(intentActivity.class, view).setup();
        // Forwarding may be posted to the main looper, so it is drained before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return lastStarted();
    }

    private Intent lastStarted() {
        Intent last = null;
        // Keeps only the last started intent, so intents started earlier in the test are skipped.
        // If nothing was started, last stays null and the next line throws NullPointerException.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) last = i;
        assertEquals(MainActivity.class.getName(), last.getComponent().getClassName());
        return last;
    }

    /**
     * A bencoded info dictionary with length 5, name a.mp4, piece length 16384 and a 20-byte
     * pieces string. The same bytes also serve as the test video's content.
     */
    private static final byte[] INFO = "d6:lengthi5e4:name5:a.mp412:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae".getBytes(StandardCharsets.US_ASCII);

    private File torrentFile() throws Exception {
        File f = new File(app.getCacheDir(), "t.torrent");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Writes d4:info, then INFO, then e, making INFO the value under key info in an outer
        // dictionary, so the hash the app derives must equal infoHash().
        b.write("d4:info".getBytes(StandardCharsets.US_ASCII));
        b.write(INFO);
        b.write('e');
        Files.write(f.toPath(), b.toByteArray());
        return f;
    }

    private static String infoHash() throws Exception {
        StringBuilder s = new StringBuilder();
        // SHA-1 of exactly the INFO bytes, as 40 uppercase hex digits, the form expected after
        // magnet:?xt=urn:btih: in the cases above.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(INFO)) s.append(String.format("%02X", x));
        return s.toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, each sleeping 25 ms and advancing the looper 25 ms, about 5
        // seconds in all. The final assert turns a timeout into a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }
}
