/*
 * Tests casting from the player, and the gallery route of the QR scan screen, under Robolectric
 * with native graphics. Each test gets a fresh PlayerHost already playing clip.mp4 and drives it
 * through clicks, idling and view lookups. The devices a search finds come from the cast.devices
 * system property as name@address entries, which the device list shows by name. scanPicture writes
 * a bitmap to a PNG, feeds it to ZxingQRCodeActivity as a picked picture and returns the scan
 * result.
 */
package com.cyvobex.download;

import static com.cyvobex.download.PlayerHost.toasted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvobex.download.configapi.ZxingQRCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.camera.scan.CameraScan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** C1 casting from the player, L1 the QR scan screen's gallery route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {
    private PlayerHost h;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHost();
        h.playFile(h.clip("clip.mp4", 120000));
    }

    @After
    public void tearDown() {
        // System properties are shared by the whole JVM, so a device list set in one test must not
        // reach the next.
        System.clearProperty("cast.devices");
    }

    @Test
    public void noTvFoundThenARetryFindsOne() {
        h.click(R.id.btn_airPlay);
        assertTrue(h.shown(R.id.dlnaContainer));
        assertEquals("正在寻找设备...", h.text(R.id.leboSearchStateText));
        // This much idling is enough for the search to end empty and show the retry button.
        h.idle(7000);
        assertEquals("未发现可接收投屏设备", h.text(R.id.leboSearchStateText));
        assertTrue(h.shown(R.id.leboSearchStateButton));
        System.setProperty("cast.devices", "Living room@192.0.2.10");
        h.click(R.id.leboSearchStateButton);
        h.idle(1100);
        assertTrue(h.shown(R.id.dlna_list));
        assertEquals("Living room", row(0));
    }

    @Test
    public void pushesFromThePositionThenPausesAndStops() throws Exception {
        System.setProperty("cast.devices", "TV@192.0.2.10");
        h.idle(12000);
        h.click(R.id.vplayBtn);
        // Position in whole seconds, through the division by 1000, at the moment of the vplayBtn
        // click. The push is expected to start from it.
        int at = h.engine().getPosition() / 1000;
        h.click(R.id.btn_airPlay);
        h.idle(1100);
        ((ListView) h.view(R.id.dlna_list)).performItemClick(null, 0, 0);
        h.idle(50);
        assertEquals("TV|192.0.2.10", BaseTool.getConfigString("dlnaDevice"));
        assertTrue(h.shown(R.id.dlnaSuccess));
        assertEquals("TV 正在投屏", h.text(R.id.dlnaTitle));
        assertEquals("正在投屏播放中", h.text(R.id.dlnaStateInfo));
        String played = ShadowLog.getLogsForTag("LelinkSourceSDK").get(0).msg;
        String url = played.substring(5, played.indexOf(" from "));
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // Reading the URL must return exactly the cached clip, which shows that the local address
        // serves the file being cast.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(h.app.getCacheDir(), "clip.mp4").toPath()), in.readAllBytes());
        }
        assertEquals("play " + url + " from " + at + "s on TV", played);
        assertTrue(at >= 12);
        // Pressing back twice while casting shows a toast and keeps the player open.
        h.a.onBackPressed();
        h.a.onBackPressed();
        assertTrue(toasted("投屏状态中"));
        assertFalse(h.a.isFinishing());

        h.click(R.id.changeDlna);
        assertEquals("投屏播放已暂停", h.text(R.id.dlnaStateInfo));
        h.click(R.id.exitDlna);
        assertFalse(h.shown(R.id.dlnaSuccess));
        h.click(R.id.exitDlnaImg);
        assertEquals(1, shadowOf(h.app).getShownToasts().stream()
                .filter(t -> "投屏播放已停止".equals(((TextView) t.getView().findViewById(android.R.id.message)).getText().toString())).count());
    }

    @Test
    public void aPinCodeAndAQrCodeAddTheirTvs() throws Exception {
        h.click(R.id.btn_airPlay);
        h.click(R.id.dlnacode);
        assertEquals(3, h.engine().getState());
        EditText input = find(h.a.getWindow().getDecorView(), EditText.class, null);
        input.setText("Bedroom@192.0.2.11");
        // The confirm button is the first TextView in the tree whose text matches.
        find(h.a.getWindow().getDecorView(), TextView.class, "确定").performClick();
        h.idle(50);
        // The entered code is kept as historyPinCode, and its name becomes the first list row.
        assertEquals("Bedroom@192.0.2.11", BaseTool.getConfigString("historyPinCode"));
        assertEquals("Bedroom", row(0));

        // Granted first so the QR button starts the scan screen for a result.
        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        h.click(R.id.dlnaqr);
        Intent scan = shadowOf(h.a).getNextStartedActivityForResult().intent;
        assertEquals(ZxingQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = scanPicture(qr("Study@192.0.2.12"));
        assertEquals("Study@192.0.2.12", result.getStringExtra(CameraScan.SCAN_RESULT));
        shadowOf(h.a).receiveResult(scan, Activity.RESULT_OK, result);
        h.idle(50);
        // Row 1, because Bedroom, added by the code above, still holds row 0.
        assertEquals("Study", row(1));
    }

    @Test
    public void aPictureWithoutACodeIsToldAndTheScanGoesOn() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A plain white picture holds no code, so the scan screen does not finish and shows a
        // toast instead.
        assertEquals(null, scanPicture(blank));
        assertTrue(toasted("未提取到二维码"));
    }

    @Test
    public void helpPageOpensFull() {
        // The help address is set before the click. The test checks only the title and that the
        // web view loads this address.
        AppContext.getInstance().mAppConfig.dlna_help = "http://127.0.0.1:9/help";
        h.click(R.id.dlnaque);
        assertEquals(3, h.engine().getState());
        assertTrue(((TextView) h.a.getWindow().getDecorView().findViewById(R.id.web_help_title)).getText().toString().endsWith("投屏帮助"));
        assertEquals("http://127.0.0.1:9/help", AppContext.getInstance().dialogWeb.getUrl());
    }

    /** Runs the scan screen's gallery route with the picture; returns its result, or null. */
    private Intent scanPicture(Bitmap picture) throws Exception {
        File png = new File(h.app.getCacheDir(), "code.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ActivityController<ZxingQRCodeActivity> c = Robolectric.buildActivity(ZxingQRCodeActivity.class).setup();
        ZxingQRCodeActivity scan = c.get();
        scan.findViewById(R.id.screen_photo).performClick();
        h.idle(10);
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the gallery request with the PNG's file URI, as a picker would.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Waits for either end of the scan, a finish with a result or the no-code toast, then
        // returns the result only in the first case.
        h.waitFor(() -> scan.isFinishing() || toasted("未提取到二维码"));
        return scan.isFinishing() ? shadowOf(scan).getResultIntent() : null;
    }

    private static Bitmap qr(String text) throws Exception {
        // A 240 by 240 matrix is copied pixel by pixel, set bits black and the rest white, so the
        // bitmap is the code at full scale.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    private String row(int i) {
        ListView l = h.view(R.id.dlna_list);
        // Builds the adapter's view for position i from scratch, with no view to reuse, and reads
        // its tvItem text.
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.tvItem)).getText().toString();
    }

    /**
     * Searches depth-first, children in order, and returns the first match or null. A non-null
     * text is compared after a cast to TextView, so it only works when type is TextView or a
     * subclass.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }
}
