/*
 * Exercises the full-screen web dialogs that BaseTool opens: a help page, and a pay page whose
 * JavaScript bridge asks a loopback HTTP server whether an order is paid. setUp builds
 * MainActivity and starts a server on a free port. The server's /query context replies with the
 * current `answer` field and counts each reply in `queries`, so a test can choose the reply and
 * wait for a given number of checks. Dialog views are looked up in the activity window after
 * idling the main looper, so a null lookup shows that a dialog has closed.
 */
package com.cyvobex.download;

import static com.cyvobex.download.OpenFromOutsideTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvobex.download.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** S6 help page and S7 payment: the full-screen web dialogs and the order check. */
@RunWith(RobolectricTestRunner.class)
public class PayPageTest {
    private ActivityController<MainActivity> main;
    private HttpServer server;
    /**
     * Incremented only after the body is written and the stream closed, so a count of N means N
     * replies have been sent.
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Read by the handler on every request, so a test can reassign it before the check runs;
     * paidOrderClosesThePayPage sets code "2".
     */
    private String answer = "{\"code\":\"1\"}";

    @Before
    public void setUp() throws Exception {
        // JsLog.SENT is static and outlives each test, so a stale appPaySuccess from an earlier
        // test would wrongly satisfy or fail the checks here.
        JsLog.SENT.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Port 0 lets the system pick a free port, which queryUrl reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/query", ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
            queries.incrementAndGet();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String queryUrl() {
        // The handler matches only the /query path and ignores the trade parameter.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/query?trade=7";
    }

    private View dialogView(int id) {
        // The dialogs are shown and dismissed through queued main-thread work, so the looper is
        // drained before each lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void helpPageOpensFullScreen() {
        BaseTool.openFullScreenWebDialog("https://example.org/help", "投屏帮助");
        assertEquals("投屏帮助", ((TextView) dialogView(R.id.web_help_title)).getText().toString());
        WebView web = (WebView) AppContext.getInstance().dialogWeb.getView();
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());
        // Only the suffix is fixed; the platform's default user agent may come before it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" versionCode1 mobilebclsclient alphaclient"));
        dialogView(R.id.web_close).performClick();
        assertNull(dialogView(R.id.web_help_title));
    }

    @Test
    public void unpaidOrderKeepsThePayPage() throws Exception {
        BaseTool.openFullScreenWebPayDialog("https://example.org/pay", "开通会员");
        // The result is unused: the call only drains the looper so the pay dialog and its WebView
        // exist before the bridge is fetched.
        dialogView(R.id.web_help);
        // Fetches the object the WebView exposes to page script as clientApp_Dialog, and calls it
        // directly the way the page would.
        JsInterface_dialog bridge = (JsInterface_dialog) shadowOf((WebView) AppContext.getInstance().dialogWeb.getView()).getJavascriptInterface("clientApp_Dialog");
        bridge.checkAliTradeNo(queryUrl());
        // The query runs off the main thread, so the not-paid toast that code "1" leads to is
        // polled for rather than asserted at once.
        waitFor(() -> "您还未完成支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(queryUrl(), AppContext.getInstance().alipayQueryUrl);
        assertTrue(AppContext.getInstance().alipayDialog.isShow());

        // Resuming the activity checks the stored alipayQueryUrl again, which is why two queries
        // are then expected.
        main.pause().resume();
        waitFor(() -> queries.get() == 2);
        // The counter rises as soon as the reply is sent, so the test gives the client time to
        // handle the reply before draining the looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.getInstance().alipayDialog.isShow());

        // A pay result that claims success but does not come from the payment app is refused.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // No pay-success call reaches the page.
        assertFalse(JsLog.SENT.stream().anyMatch(s -> s.contains("appPaySuccess")));

        // Closing through the bridge also clears alipayDialog and empties alipayQueryUrl, so a
        // later resume has nothing to re-check.
        bridge.closeDialog();
        assertNull(dialogView(R.id.web_help));
        assertNull(AppContext.getInstance().alipayDialog);
        assertEquals("", AppContext.getInstance().alipayQueryUrl);
    }

    /** The only place where an order is paid: the answer is arranged by this test. */
    @Test
    public void paidOrderClosesThePayPage() throws Exception {
        answer = "{\"code\":\"2\"}";
        BaseTool.openFullScreenWebPayDialog("https://example.org/pay", "开通会员");
        dialogView(R.id.web_help);
        assertTrue(AppContext.getInstance().alipayDialog.isShow());
        ((JsInterface_dialog) shadowOf((WebView) AppContext.getInstance().dialogWeb.getView()).getJavascriptInterface("clientApp_Dialog")).checkAliTradeNo(queryUrl());
        waitFor(() -> JsLog.SENT.contains("javascript:appPaySuccess()"));
        assertNull(dialogView(R.id.web_help));
        assertNull(AppContext.getInstance().alipayDialog);
        assertEquals("", AppContext.getInstance().alipayQueryUrl);
    }
}
