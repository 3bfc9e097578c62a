/*
 * Robolectric tests of the in-app browser page. setUp opens a "web" link through MainActivity and
 * builds WebClientPage from the intent it started. It then takes the system WebView from
 * AppContext, along with the WebViewClient set on it and the bridge registered under
 * R.string.clientFace. Tests call the client's hooks and the bridge methods directly, as the web
 * view and the page script would. They check the results in JsLog.SENT, in the download table, in
 * toasts and dialogs, and in started intents. JsLog.SENT, AppContext.adStep and
 * MainActivity.rustAdblockEngine are static, so checks are made relative to them or after clearing
 * them.
 */
package com.cyvobex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvobex.download.configapi.UrlFastListAdapter;
import com.cyvobex.download.configapi.url_fast_list;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app browser (B1-B4, B7, B8) as the host drives it: the app opens a link through the web
 * route, the system web view calls the client the screen set, the page calls the bridge it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientPageTest {
    private static final String PAGE = "https://m.yqk.test/list";
    private ActivityController<MainActivity> mainController;
    private ActivityController<WebClientPage> pageController;
    private WebClientPage page;
    private WebView sys;
    private WebViewClient host;
    private JsInterface_browser bridge;

    @Before
    public void setUp() {
        JsLog.SENT.clear();
        // openType "web" makes MainActivity start the browser page; building the page from that
        // very intent gives it the same extras the app would pass.
        Intent open = new Intent().putExtra("openType", "web").putExtra("openUrl", PAGE);
        mainController = Robolectric.buildActivity(MainActivity.class, open).setup();
        // Lets any start that MainActivity posted run before the started intent is read.
        idle();
        Intent started = shadowOf(mainController.get()).getNextStartedActivity();
        pageController = Robolectric.buildActivity(WebClientPage.class, started).setup();
        page = pageController.get();
        // The page uses the web view held by AppContext; getView hands back the Android WebView
        // that Robolectric shadows.
        sys = (WebView) AppContext.getInstance().getX5WebView().getView();
        host = shadowOf(sys).getWebViewClient();
        bridge = (JsInterface_browser) shadowOf(sys).getJavascriptInterface(page.getString(R.string.clientFace));
        // Reports a load start at PAGE, as the web view would, before any test calls the other
        // client hooks.
        host.onPageStarted(sys, PAGE, null);
    }

    @After
    public void tearDown() {
        // Only the page is destroyed; the MainActivity controller is left as it is.
        pageController.destroy();
    }

    @Test
    public void b1_opensBlocksHidesAndCounts() throws Exception {
        assertEquals(PAGE, shadowOf(sys).getLastLoadedUrl());
        // adStep is a static counter, so the test compares against its value before the block
        // instead of a fixed number.
        int before = AppContext.adStep;
        // "v2/api/basic/init" is one of the built-in rules MainActivity hands the engine
        WebResourceResponse blocked = host.shouldInterceptRequest(sys, request("https://cdn.test/v2/api/basic/init?t=1"));
        // A blocked request gets a response with an empty body (read gives -1), while null for the
        // script below lets the web view load it normally.
        assertEquals(-1, blocked.getData().read());
        assertNull(host.shouldInterceptRequest(sys, request("https://m.yqk.test/app.js")));
        // The counter view is updated through a posted task, so the looper must run first.
        idle();
        TextView count = page.findViewById(R.id.web_ad_num);
        // One blocked request raises adStep by exactly one; the count view shows the new total and
        // becomes visible.
        assertEquals(before + 1, AppContext.adStep);
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());

        host.onPageFinished(sys, PAGE);
        // onPageFinished injects the hiding style, the built-in selector list and the limit taken
        // from WebClientPage.ADBASETIME.
        assertTrue(sent("{display:none!important}") && sent("var rules = [`.notice-module`,"));
        assertTrue(sent("var limit = " + WebClientPage.ADBASETIME));
        // A generic "##.ad-box" rule lets getIdsClasses answer the page with only the class that
        // has a rule: "content" has none, so only .ad-box is sent back.
        MainActivity.rustAdblockEngine.add("##.ad-box");
        bridge.getIdsClasses("main", "content,ad-box");
        idle();
        assertTrue(sent("javascript:sy_change_style_ids([`.ad-box`]);"));
    }

    @Test
    public void b2_siteHelperScriptsInjected() {
        // Each row pairs a site URL with a piece of its helper script; every site also gets the GM
        // API injected.
        String[][] sites = {{"https://www.mukaku.test/d/1", "bcls_findTorrent("}, {"https://hanxiucao.test/v/2", "sy_hxc_on"},
                {"https://www.porn.test/v/3", "sy_ph_on"}, {"https://115.com/s/sw1abc?password=x1y2", "add115("}};
        for (String[] site : sites) {
            // Cleared each round, so the script of an earlier site cannot satisfy this site's
            // check.
            JsLog.SENT.clear();
            host.onPageFinished(sys, site[0]);
            // The URL is the assert message, so a failure names the site.
            assertTrue(site[0], sent(site[1]) && sent("window.GM_xmlhttpRequest"));
        }
    }

    @Test
    public void b3_userscriptApi() {
        // A GM storage round trip: GM_listValues returns keys JSON-quoted, and after a delete
        // GM_getValue falls back to the given default.
        bridge.GM_setValue("gm.key", "{\"n\":1}");
        assertEquals("{\"n\":1}", bridge.GM_getValue("gm.key", ""));
        assertTrue(bridge.GM_listValues().contains("\"gm.key\""));
        bridge.GM_deleteValue("gm.key");
        assertEquals("fallback", bridge.GM_getValue("gm.key", "fallback"));

        bridge.GM_setClipboard("copied text");
        assertEquals("copied text", page.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The command is kept under the id "menu7"; the toolbar button lists command names in a
        // dialog, and picking one calls that id in _GM_.menu on the page.
        bridge.GM_registerMenuCommand("Run me", "menu7");
        page.findViewById(R.id.web_monkey_menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Run me", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        assertTrue(sent("javascript:_GM_.menu[\"menu7\"]()"));
        bridge.GM_unregisterMenuCommand("menu7");
        // Unregistering removes the id from the shared AppContext.monkeyMenu, not just from the
        // dialog.
        assertFalse(AppContext.getInstance().monkeyMenu.containsKey("menu7"));

        bridge.GM_openInTab("https://other.test/");
        idle();
        // GM_openInTab loads the URL into the same web view instead of opening a new one, and it
        // does so through a posted task.
        assertEquals("https://other.test/", shadowOf(sys).getLastLoadedUrl());
    }

    @Test
    public void b3_xmlhttpRequestAnswersThePage() throws Exception {
        // Port 0 picks a free port; the handler echoes the method, the X-Token header and the
        // body, so the onload text proves all three were sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://api.example.org/api";
        ProxySelector system = ProxySelector.getDefault();
        // The local server stands for the web, as the proxy the requests go through
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            // onload and onerror set to true ask for those callbacks; the expected text traces as
            // "POST" + " t1" + " q1".
            bridge.GM_xmlhttpRequest("{\"url\":\"" + url + "\",\"method\":\"POST\",\"headers\":{\"X-Token\":\"t1\"},\"data\":\"q1\",\"onload\":true,\"onerror\":true}");
            // The request runs off the main thread, so the check polls instead of asserting once.
            assertTrue(waitSent("javascript:_GM_.callback.GM_xmlhttpRequest.onload({responseText:\"POST t1 q1\"})"));
            // With the server stopped the same URL fails, which must produce the onerror callback.
            server.stop(0);
            bridge.GM_xmlhttpRequest("{\"url\":\"" + url + "\",\"onload\":true,\"onerror\":true}");
            assertTrue(waitSent("javascript:_GM_.callback.GM_xmlhttpRequest.onerror()"));
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void b3_pageRequestsReachNoLocalHost_andTheApiRunsOnTheUiThread() throws Exception {
        try (Served local = new Served()) {
            // A URL on the local machine is refused and answered with onerror, not fetched.
            bridge.GM_xmlhttpRequest("{\"url\":\"" + local.url("/") + "\",\"onload\":true,\"onerror\":true}");
            assertTrue(waitSent("javascript:_GM_.callback.GM_xmlhttpRequest.onerror()"));
        }
        JsLog.SENT.clear();
        // initGMApi is called from a plain thread: nothing is sent before the main looper runs, so
        // the bridge hands its injection to the UI thread.
        Thread bridgeThread = new Thread(bridge::initGMApi);
        bridgeThread.start();
        bridgeThread.join();
        assertFalse(sent("window.GM_xmlhttpRequest"));
        idle();
        assertTrue(sent("window.GM_xmlhttpRequest"));
    }

    @Test
    public void b4_downloadsFromPage() {
        // Port 9 need not answer: the test checks only the download_ing row that the request adds.
        bridge.addX5Download("http://127.0.0.1:9/a.zip", "a.zip");
        idle();
        assertEquals("a.zip", downloadName("http://127.0.0.1:9/a.zip"));

        // Unlike addX5Download, GM_download first shows a confirmation titled with the file name;
        // only its OK button adds the row.
        bridge.GM_download("http://127.0.0.1:9/b.mp4", "b.mp4");
        idle();
        // The dialog's views are looked up through the page's own window.
        View dialog = page.getWindow().getDecorView();
        assertEquals("b.mp4", ((TextView) dialog.findViewById(R.id.webview_dialog_title)).getText().toString());
        dialog.findViewById(R.id.webview_dialog_ok).performClick();
        idle();
        assertEquals("b.mp4", downloadName("http://127.0.0.1:9/b.mp4"));
    }

    @Test
    public void addX5DownloadWithoutStoragePermissionStartsNothing() {
        // Denying all-files access makes the bridge add no row and show the permission hint toast
        // instead.
        shadowOf(page.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ERRORED);
        bridge.addX5Download("http://127.0.0.1:9/c.zip", "c.zip");
        idle();
        assertNull(downloadName("http://127.0.0.1:9/c.zip"));
        assertEquals(page.getString(R.string.common_permission_fail_hint_1, page.getString(R.string.common_permission_all_file_access)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b7_loginRelaysFolderAndEvents() {
        // aid becomes the first argument of the page's doLogin call.
        AppContext.getInstance().aid = "aid-1";
        bridge.bcls_login(2, "user\"1");
        bridge.bcls_sendMailLoginCode("m@mail.test");
        bridge.bcls_loginMailCode("m@mail.test", "4321");
        bridge.bcls_normalLogin();
        idle();
        // The quote inside the user name comes out escaped as \" in the page call, so string
        // arguments are escaped before they are sent.
        assertTrue(sent("javascript:bcls_login(2,\"user\\\"1\",1)"));
        assertTrue(sent("javascript:bcls_sendMailLoginCode(\"m@mail.test\",1)"));
        assertTrue(sent("javascript:bcls_loginMailCodeFromX5(\"m@mail.test\",\"4321\")"));
        assertTrue(sent("javascript:userModule.doLogin('aid-1',1)"));

        bridge.x5GoToFolder("/storage/dl/");
        idle();
        // x5GoToFolder starts an activity; handing that intent to MainActivity through newIntent
        // is what makes it call clientApp.goToFolder with the path.
        Intent folder = shadowOf(page).getNextStartedActivity();
        mainController.newIntent(folder);
        assertTrue(sent("javascript:clientApp.goToFolder(\"/storage/dl/\")"));

        bridge.add115("[{\"code\":\"sw1abc\"}]");
        // The JSON argument is forwarded as one escaped string literal, not as a raw object.
        assertTrue(sent("javascript:add115FromX5(\"[{\\\"code\\\":\\\"sw1abc\\\"}]\")"));
        bridge.errorPageClick("https://retry.test/");
        // errorPageClick reloads the given URL in the same view without a posted step, since no
        // idle comes before the check.
        assertEquals("https://retry.test/", shadowOf(sys).getLastLoadedUrl());
        // Cleared so that an earlier GM injection cannot count; notifyUrlChanged must inject the
        // API again by itself.
        JsLog.SENT.clear();
        bridge.notifyUrlChanged();
        assertTrue(sent("window.GM_xmlhttpRequest"));
        bridge.successToast("done");
        idle();
        assertEquals("done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b8_playUrlStartsThePlayerWithTheReferer() {
        // With no title given the player gets the default "未知视频名"; the page URL passed in becomes
        // the referer extra.
        bridge.playUrl("https://v.test/a.m3u8", PAGE);
        // The player is started through MainActivity, so its shadow records the intent instead of
        // the page's.
        Intent play = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(AplayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://v.test/a.m3u8", play.getStringExtra("url"));
        assertEquals(PAGE, play.getStringExtra("referer"));
        assertEquals("未知视频名", play.getStringExtra("title"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aFoundRowReboundFromAVideoToATorrentHidesThePlayButton() {
        // Two items differ only in type, one web video and one torrent, so the only thing that
        // changes on rebinding is the type.
        List<url_fast_list> items = new ArrayList<>();
        for (String type : new String[]{"网页视频", "种子"}) {
            url_fast_list item = new url_fast_list();
            item.m_type = type;
            item.m_name = "a";
            item.m_url = "https://v.test/a";
            items.add(item);
        }
        RecyclerView.Adapter adapter = new UrlFastListAdapter(page, items);
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(page), 0);
        // Binding the same holder first to the video and then to the torrent checks that binding
        // sets the play button both ways, not only to visible.
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.urlinfofastplay_btn).getVisibility());
        adapter.bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.urlinfofastplay_btn).getVisibility());
    }

    @Test
    public void blockAndExceptionRules() {
        // A block rule for the domain plus an exception for its /ok/ path, given as one text with
        // one rule per line.
        MainActivity.rustAdblockEngine.add("||ads.rule.test^\n@@||ads.rule.test/ok/");
        // The subdomain cdn.ads.rule.test also matches "||", so a non-null response means the
        // request is blocked.
        assertNotNull(host.shouldInterceptRequest(sys, request("https://cdn.ads.rule.test/x.js")));
        assertNull(host.shouldInterceptRequest(sys, request("https://ads.rule.test/ok/x.js")));
        // checkXhrUrlInject answers the opposite of blocking: false for a blocked URL, true where
        // the exception applies.
        assertFalse(bridge.checkXhrUrlInject("https://ads.rule.test/track"));
        assertTrue(bridge.checkXhrUrlInject("https://ads.rule.test/ok/track"));
    }

    @Test
    public void elementHidingBySite() {
        // Both rules are scoped to hide.test; the second selector holds quotes and a "$" that must
        // reach the page unchanged.
        MainActivity.rustAdblockEngine.add("hide.test##.site-banner\nhide.test##a[href$='.apk']");
        host.onPageFinished(sys, "https://www.hide.test/a");
        assertTrue(sent("`.site-banner`") && sent("`a[href$='.apk']`"));
        JsLog.SENT.clear();
        // A new load at another site must drop the previous site's selectors before onPageFinished
        // injects again.
        host.onPageStarted(sys, "https://other.test/a", null);
        host.onPageFinished(sys, "https://other.test/a");
        assertFalse(sent("`.site-banner`"));
    }

    /**
     * The file name of the download_ing row for that URL, or null when no row exists; the cursor
     * is closed by try-with-resources.
     */
    static String downloadName(String url) {
        try (Cursor c = AppContext.getInstance().getdSql().db.rawQuery("SELECT d_urlName FROM download_ing WHERE d_url = ?", new String[]{url})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * A minimal sub-resource GET with no headers, so that only the URL varies between checks.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Substring match over every recorded call, so a check can target one fragment of a longer
     * script.
     */
    private static boolean sent(String part) {
        for (String js : JsLog.SENT) if (js.contains(part)) return true;
        return false;
    }

    private static boolean waitSent(String part) throws InterruptedException {
        // Polls up to 100 times, sleeping 50 ms and idling the looper each time, for results that
        // arrive from background threads; the last check decides.
        for (int i = 0; i < 100 && !sent(part); i++) {
            Thread.sleep(50);
            idle();
        }
        return sent(part);
    }

    private static void idle() {
        // idleFor moves the paused main-looper clock 500 ms ahead, so tasks posted with a delay up
        // to that long also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
