/*
 * Drives the in-app browser page against an AppServer and a Served file host. setUp points the
 * app's web bridge setting at the AppServer and opens MainActivity with an intent asking for a web
 * page. It then builds the WebClientPage that MainActivity starts next and takes the JavaScript
 * interface that page registered on the system WebView. Each test calls that interface as page
 * script would, then polls with until() for toasts, views or server records, since the answers
 * land through the main looper. tearDown destroys the page before stopping both servers.
 */
package com.cyvobex.download;

import static com.cyvobex.download.Served.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * B5, B6 through the server stand-in: the browser screen the app opens, its bridge called as the
 * page calls it, the server's answers shown in the sheets and toasts; then refused and failing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerBrowserTest {
    private Served served;
    private AppServer server;
    private ActivityController<WebClientPage> pageController;
    private WebClientPage page;
    private JsInterface_browser bridge;

    @Before
    public void setUp() throws Exception {
        // JsLog.SENT is static, so it is cleared first; otherwise scripts sent in an earlier test
        // could satisfy the contains checks here.
        JsLog.SENT.clear();
        served = new Served();
        server = AppServer.start(RuntimeEnvironment.getApplication().getCacheDir());
        // The last test overwrites this address with a port nothing listens on, which is how it
        // makes each request fail.
        AppContext.getInstance().mAppConfig.webBridge = server.webBridge();
        Intent open = new Intent().putExtra("openType", "web").putExtra("openUrl", "https://m.yqk.test/list");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        // Running queued main-looper work lets MainActivity start the browser page; that intent is
        // then taken from the shadow's record of started activities.
        shadowOf(Looper.getMainLooper()).idle();
        pageController = Robolectric.buildActivity(WebClientPage.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        page = pageController.get();
        WebView sys = (WebView) AppContext.getInstance().getX5WebView().getView();
        // The interface is fetched under the name held in R.string.clientFace, the name the page
        // registered it under.
        bridge = (JsInterface_browser) shadowOf(sys).getJavascriptInterface(page.getString(R.string.clientFace));
    }

    @After
    public void tearDown() {
        pageController.destroy();
        server.stop();
        served.close();
    }

    @Test
    public void b5_aFoundTorrentShowsItsResourceThenItsFiles() throws Exception {
        served.files.put("/show.torrent", Served.torrent("Show", new String[]{"e1.mp4", "e2.mp4"}, new long[]{1024, 2048}));
        String url = served.url("/show.torrent");
        WebView sys = (WebView) AppContext.getInstance().getX5WebView().getView();
        // Passing a request for the torrent URL through the client's intercept hook lets the page
        // note a resource without loading anything.
        shadowOf(sys).getWebViewClient().shouldInterceptRequest(sys, WebClientPageTest.request(url));
        // web_url_text turns visible once the page has noted the link; clicking it opens the quick
        // list of found links.
        assertTrue(until(() -> view(R.id.web_url_text).getVisibility() == View.VISIBLE));
        view(R.id.web_url_text).performClick();
        RecyclerView found = waitView(R.id.urlfastinfo_list);
        // Rows exist only after the RecyclerView lays out, which takes more looper turns, so the
        // first row is waited for before its button is clicked.
        assertTrue(until(() -> found.findViewHolderForAdapterPosition(0) != null));
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.urlinfofastList_btn).performClick();

        ListView resources = waitView(R.id.urlsinfo_list);
        // The two files of 1024 and 2048 bytes add up to 3072 bytes, shown as 3.0 KB together with
        // a count of 2 files.
        assertEquals("发现1个资源", text(R.id.urlsinfo_title));
        View row = resources.getAdapter().getView(0, null, resources);
        assertEquals("Show", ((TextView) row.findViewById(R.id.urlsinfoList_title)).getText().toString());
        assertEquals("包含2个文件,3.0 KB", ((TextView) row.findViewById(R.id.urlsinfo_info)).getText().toString());
        // Clicking the resource row opens the per-file sheet for that torrent.
        resources.performItemClick(row, 0, 0);

        ListView files = waitView(R.id.urlinfo_list);
        assertEquals("Show", text(R.id.urlinfo_title));
        assertEquals("包含2个文件,3.0 KB", text(R.id.urlinfo_info));
        // Row 1 is the second file, e2.mp4, at 2048 bytes, which is 2.0 KB.
        View file = files.getAdapter().getView(1, null, files);
        assertEquals("e2.mp4", ((TextView) file.findViewById(R.id.urlinfoList_title)).getText().toString());
        assertEquals("2.0 KB", ((TextView) file.findViewById(R.id.urlinfoList_size)).getText().toString());
        view(R.id.urlinfo_ok_btn).performClick();
        // Confirming starts a download named after the torrent's folder, and
        // WebClientPageTest.downloadName reads that name back for this URL.
        assertTrue(until(() -> "Show".equals(WebClientPageTest.downloadName(url))));
    }

    @Test
    public void b6_favouriteAdReportAndTheFolderLoginGate() throws Exception {
        // The favourite ends up in two places: the app's addCollectList as JSON, and the server's
        // favourites map keyed by URL.
        bridge.addColUrl("Page A", "https://a.test/1");
        assertTrue(until(() -> ShadowToast.showedToast("添加成功")));
        assertEquals("[{\"title\":\"Page A\",\"url\":\"https://a.test/1\"}]", AppContext.getInstance().addCollectList.toString());
        assertEquals("Page A", server.favourites.get("https://a.test/1"));
        // A title with quotation marks checks that they reach the server intact.
        bridge.addColUrl("Page \"B\"", "https://a.test/2");
        assertTrue(until(() -> "Page \"B\"".equals(server.favourites.get("https://a.test/2"))));

        bridge.requestAdUrl("https://ad.test/pop", "https://a.test/1");
        assertTrue(until(() -> ShadowToast.showedToast("反馈成功")));
        // The server stores the report as the call name followed by its JSON body, with the page
        // URL under "back".
        assertEquals("bcls_requestAdUrl {\"url\":\"https://ad.test/pop\",\"back\":\"https://a.test/1\"}", server.reports.get(0));

        // The page answers "null" for the user key: not signed in, so the sign-in sheet is asked for
        bridge.addUrlToFolder("magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567");
        assertTrue(until(() -> JsLog.SENT.contains("javascript:showLoginActionSheetFromAdd()")));
        // No script naming bcls_addFileUrl went out, so the sign-in gate stopped the call before
        // any add step.
        assertFalse(JsLog.SENT.toString().contains("bcls_addFileUrl"));
    }

    @Test
    public void refusedAnswersShowTheServersMessage() throws Exception {
        bridge.addColUrl("Page A", "https://a.test/1");
        assertTrue(until(() -> ShadowToast.showedToast("添加成功")));
        // The same URL a second time is refused: the server's message is toasted and the app's
        // list keeps one entry.
        bridge.addColUrl("Page A again", "https://a.test/1");
        assertTrue(until(() -> ShadowToast.showedToast("已经收藏过了")));
        assertEquals(1, AppContext.getInstance().addCollectList.size());

        // Served holds nothing at /gone.mp4, so the fetch gets a 404 and that code appears in the
        // toast.
        bridge.seeFindTorrentInfo(served.url("/gone.mp4"));
        assertTrue(until(() -> ShadowToast.showedToast("链接无法访问（404）")));
        // This btih is far shorter than the 40 hex digits in the other magnets, and its rejection
        // is toasted.
        bridge.seeFindTorrentInfo("magnet:?xt=urn:btih:short");
        assertTrue(until(() -> ShadowToast.showedToast("磁力链接无效")));
        // The second argument is a JSON array of URLs; its only entry is missing from Served, so
        // no resource is found.
        bridge.seeFindTorrentInfos(null, "[\"" + served.url("/gone.torrent") + "\"]");
        assertTrue(until(() -> ShadowToast.showedToast("暂未发现资源")));
    }

    @Test
    public void withoutTheServerEachCallerShowsItsFailure() throws Exception {
        // The socket takes a free port and closes at the end of the block. The bridge address then
        // names a port with no listener, so each request fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            AppContext.getInstance().mAppConfig.webBridge = "http://127.0.0.1:" + free.getLocalPort() + "/bridge";
        }
        bridge.seeFindTorrentInfo("magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567&dn=a.mkv");
        bridge.addColUrl("Page A", "https://a.test/1");
        bridge.requestAdUrl("https://ad.test/pop", "https://a.test/1");
        // Each caller words its failure differently, so all three toasts must appear before the
        // wait ends.
        assertTrue(until(() -> ShadowToast.showedToast("请求失败") && ShadowToast.showedToast("收藏失败，请求失败")
                && ShadowToast.showedToast("反馈失败，请求失败")));
        // The failed favourite is not added to the local list either.
        assertTrue(AppContext.getInstance().addCollectList.isEmpty());
    }

    private <T extends View> T view(int id) {
        // Searches the whole window because sheets and lists are added to the decor view. Returns
        // null until the view exists, and the generic type is an unchecked cast at the call site.
        return page.getWindow().getDecorView().findViewById(id);
    }

    private <T extends View> T waitView(int id) throws InterruptedException {
        // Fails the test if the view does not appear within until's 20 s of looper time.
        assertTrue(until(() -> view(id) != null));
        return view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
