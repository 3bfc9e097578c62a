/*
 * Checks the core player screen: opening local, HTTP and missing files, play and pause, seeking,
 * speed, the lock, gestures, zoom, the bars, rotation and picture settings. Each test plays a
 * freshly generated 120 s clip through PlayerHost. It then steps the main looper with idle, which
 * also moves the player's clock, and reads labels, view state, persisted settings and engine
 * config. Touch gestures are sent as MotionEvents with explicit times into onTouchEvent. The tap
 * and doubleTap helpers fix the spacing of those events.
 */
package com.cyvobex.download;

import static com.cyvobex.download.PlayerHost.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P1-P5: open and play, play/pause, seek, speed, lock, gestures, zoom, bars, rotation, picture. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlayerHost h;
    private File clip;

    @Before
    public void setUp() throws Exception {
        JsLog.SENT.clear();
        h = new PlayerHost();
        // 120000 ms is why the duration label reads "02:00".
        clip = h.clip("clip.mp4", 120000);
    }

    @Test
    public void opensALocalFileAndPlays() {
        h.playFile(clip);
        assertEquals("02:00", h.text(R.id.tv_duration));
        assertFalse(h.shown(R.id.caching));
        h.idle(3000);
        // Three seconds of looper time later, the position label reads "00:03".
        assertEquals("00:03", h.text(R.id.tv_position));
        // While playing, the button shows the _4gf_pause drawable.
        assertEquals(R.drawable._4gf_pause, shadowOf(((android.widget.ImageView) h.view(R.id.playBtn_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensAnHttpStreamWithItsHeaders() throws Exception {
        byte[] body = Files.readAllBytes(clip.toPath());
        // A one-slot array lets the handler lambda hand the request headers back to the test.
        Headers[] got = new Headers[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got[0] = x.getRequestHeaders();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            // The arguments are the URL, title, cookie, referer, a raw "Name: value" header line,
            // user agent and an empty last value; each is expected to arrive as a request header.
            h.play(() -> BaseTool.aplayer(url, "v", "sid=1", "http://site.test/", "X-Token: 7", "agent/1", ""));
            // Waits on the duration label rather than on engine state, since the clip must be
            // fetched over HTTP first.
            h.waitFor(() -> h.text(R.id.tv_duration).equals("02:00"));
        } finally {
            // Stopped in finally, so a timeout still frees the port.
            server.stop(0);
        }
        assertEquals("v", h.text(R.id.v_title));
        assertEquals("sid=1", got[0].getFirst("Cookie"));
        assertEquals("http://site.test/", got[0].getFirst("Referer"));
        assertEquals("7", got[0].getFirst("X-Token"));
        assertEquals("agent/1", got[0].getFirst("User-Agent"));
    }

    @Test
    public void aMissingFileShowsTheOpenError() {
        // The path points at a file that was never created.
        h.play(() -> BaseTool.aplayer("gone.mp4", new File(clip.getParent(), "gone.mp4").getPath(), null));
        h.waitFor(() -> h.shown(R.id.playerMsg));
        assertEquals("资源打开失败", h.text(R.id.playerMsg));
        assertFalse(h.shown(R.id.caching));
    }

    @Test
    public void playButtonAndDoubleTapPauseAndResume() {
        h.playFile(clip);
        h.click(R.id.vplayBtn);
        // After the first click the engine reports state 3, and 2000 ms of idling leave the
        // position unchanged.
        assertEquals(3, h.engine().getState());
        int at = h.engine().getPosition();
        h.idle(2000);
        assertEquals(at, h.engine().getPosition());
        h.click(R.id.vplayBtn);
        assertEquals(4, h.engine().getState());
        // Tapping at mid-width keeps the double tap away from both seek zones at the edges.
        float x = h.a.getResources().getDisplayMetrics().widthPixels / 2f;
        doubleTap(x);
        assertTrue(toasted("视频暂停播放"));
        assertEquals(3, h.engine().getState());
    }

    @Test
    public void everySeekWaitsForThePageAndStaysClosed() {
        h.playFile(clip);
        h.idle(20000);
        // Playback is paused at 20 s so that any successful seek would show up as a moved
        // position.
        h.click(R.id.vplayBtn);
        int at = h.engine().getPosition();
        SeekBar bar = h.view(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The seek bar is driven through its listener, because setProgress does not start or stop
        // tracking.
        l.onStartTrackingTouch(bar);
        bar.setProgress(90);
        l.onStopTrackingTouch(bar);
        h.idle(50);
        h.click(R.id.back15);
        h.click(R.id.go15);
        int w = h.a.getResources().getDisplayMetrics().widthPixels;
        // Seek attempts: the bar, back 15, forward 15, a 200 px horizontal drag, and a double tap
        // at the right edge.
        h.drag(w / 2f, 200, w / 2f + 200, 200);
        h.idle(200);
        doubleTap(w - 5);
        h.idle(1000);
        // None of the five attempts moves the position; each one sends getUvState to the page
        // instead, and the count must be exactly 5.
        assertEquals(at, h.engine().getPosition());
        String tip = AppContext.getInstance().userAplayerState.m_player_error_tip;
        assertTrue(toasted(tip));
        assertEquals(5, JsLog.SENT.stream().filter(s -> s.equals(h.a.getString(R.string.getUvState))).count());
    }

    @Test
    public void seekStepAndDoubleTapSettingsAreKept() {
        h.playFile(clip);
        // Step 5 updates the label and stores 5 under kjState.
        h.click(R.id.set_kj_5);
        assertEquals("5秒", h.text(R.id.left_fast_second));
        assertEquals(5, BaseTool.getConfigInt("kjState"));
        // With double-tap seeking off, a double tap at the left edge pauses the player and the
        // left_fast hint stays hidden.
        h.click(R.id.double_kj_close);
        assertFalse(BaseTool.getConfigBooleanNormalTrue("double_kj_state"));
        doubleTap(5);
        assertTrue(toasted("视频暂停播放"));
        assertFalse(h.shown(R.id.left_fast));
    }

    @Test
    public void speedListAndLongPressSpeed() {
        h.playFile(clip);
        h.click(R.id.v_speed);
        ListView list = h.view(R.id.list_view);
        // Row 4 is 1.5X, stored as 150 in config 104.
        list.performItemClick(null, 4, 4);
        assertTrue(toasted("已切换1.5X倍速"));
        assertEquals("150", h.engine().getConfig(104));
        // Row 6 is refused with the tip, and 150 remains.
        list.performItemClick(null, 6, 6);
        h.idle(50);
        assertTrue(toasted(AppContext.getInstance().userAplayerState.m_player_error_tip));
        assertEquals("150", h.engine().getConfig(104));

        // set_ca_3 stores 0 and set_ca_2 stores 200 for the long-press speed.
        h.click(R.id.set_ca_3);
        assertEquals(0, BaseTool.getConfigInt("long_press_speed"));
        h.click(R.id.set_ca_2);
        assertEquals(200, BaseTool.getConfigInt("long_press_speed"));
        long t = SystemClock.uptimeMillis();
        h.a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        // Holding the finger down for 700 ms triggers the long press: speed 200 and the "2.0倍速播放"
        // message. Releasing restores the list speed of 150.
        h.idle(700);
        assertEquals("2.0倍速播放", h.text(R.id.playerMsg));
        assertEquals("200", h.engine().getConfig(104));
        h.a.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 150, 200, 0));
        assertEquals("150", h.engine().getConfig(104));
    }

    @Test
    public void lockGesturesMuteZoomBarsAndRotation() {
        h.playFile(clip);
        int w = h.a.getResources().getDisplayMetrics().widthPixels;
        // A vertical drag on the left edge changes brightness; one on the right edge changes
        // volume.
        h.drag(10, 400, 10, 100);
        assertTrue(h.text(R.id.playerMsg).startsWith("亮度："));
        assertTrue(h.a.getWindow().getAttributes().screenBrightness > 0);
        h.drag(w - 10, 100, w - 10, 400);
        assertTrue(h.text(R.id.playerMsg).startsWith("音量："));

        h.click(R.id.v_player_lock);
        assertTrue(toasted("屏幕已锁定"));
        h.idle(1000);
        // While locked, back press does not finish the activity; the second lock click unlocks.
        h.drag(10, 400, 10, 300);
        assertTrue(h.text(R.id.playerMsg).startsWith("音量："));
        h.a.onBackPressed();
        assertFalse(h.a.isFinishing());
        h.click(R.id.v_player_lock);

        h.click(R.id.playerVolume);
        // The volume button sets config 420 to 1.
        assertEquals("1", h.engine().getConfig(420));

        SeekBar zoom = h.view(R.id.screenBar);
        // Progress 100, reported as from the user, scales the holder to 1.5; screenRefresh returns
        // it to 1.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 100, true);
        assertEquals(1.5f, h.view(R.id.holderView).getScaleX(), 0.001f);
        h.click(R.id.screenRefresh);
        assertEquals(1f, h.view(R.id.holderView).getScaleX(), 0.001f);

        h.click(R.id.set_hm_43);
        // Aspect choices are stored in config 204 as "4;3" or "16;9"; screen-mode choices in 202
        // as "2" or "1".
        assertEquals("4;3", h.engine().getConfig(204));
        h.click(R.id.set_hm_ys);
        assertEquals("16;9", h.engine().getConfig(204));
        h.click(R.id.set_pm_ls);
        assertEquals("2", h.engine().getConfig(202));
        h.click(R.id.set_pm_pm);
        assertEquals("1", h.engine().getConfig(202));

        // After 6 s without input the header hides; a single tap shows it again within 500 ms.
        h.idle(6000);
        assertFalse(h.shown(R.id.header_bar));
        tap(w / 2f);
        h.idle(500);
        assertTrue(h.shown(R.id.header_bar));

        h.click(R.id.v_mobile_vh);
        // Rotation requests sensor landscape, sets the static AppContext.isFullScreen and shows
        // the lock button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, h.a.getRequestedOrientation());
        assertTrue(AppContext.isFullScreen);
        assertTrue(h.shown(R.id.v_player_lock));
    }

    /**
     * A 50 ms press at y=200, short enough to count as a tap.
     */
    private void tap(float x) {
        long t = SystemClock.uptimeMillis();
        h.a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        h.a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
    }

    /**
     * The second press is stamped 100 ms after the first, matching the 100 ms of looper time in
     * between, so it lands inside the double-tap window. The final 700 ms idle lets any pending
     * single-tap handling run out before the caller asserts.
     */
    private void doubleTap(float x) {
        long t = SystemClock.uptimeMillis();
        tap(x);
        h.idle(100);
        h.a.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, 200, 0));
        h.a.onTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, 200, 0));
        h.idle(700);
    }
}
