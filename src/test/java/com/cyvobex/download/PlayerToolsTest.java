/*
 * Checks the player's extra tools: recording a clip and turning it into a GIF, handing the video
 * to an external player, the info panel, the battery icon, and the LRC subtitle view. Each test
 * plays a fresh 120 s clip through PlayerHost. Dialogs opened by the recorder are found in the
 * activity window, waiting with PlayerHost.waitFor, which also drains the looper. Battery state is
 * delivered as a sticky ACTION_BATTERY_CHANGED broadcast. The LRC tests drive AplayerLcrSubtitle
 * directly against the engine and always stop its UI thread in finally.
 */
package com.cyvobex.download;

import static com.cyvobex.download.PlayerHost.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.veltato.AplayerLcrSubtitle;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P10-P13, P16: recording and GIF, external player, info panel, battery, the LRC view. */
@RunWith(RobolectricTestRunner.class)
public class PlayerToolsTest {
    private PlayerHost h;
    private File clip;

    @Before
    public void setUp() throws Exception {
        h = new PlayerHost();
        clip = h.clip("clip.mp4", 120000);
    }

    @Test
    public void recordsAClipAndMakesAGif() {
        h.playFile(clip);
        // Plays for one second so recording starts away from the beginning.
        h.idle(1000);
        h.click(R.id.btn_record);
        assertTrue(h.shown(R.id.recordContainer));
        h.idle(2000);
        // After two seconds of recording, the counter reads under ten seconds.
        assertTrue(h.text(R.id.recordMsg).startsWith("正在录制视频 00:0"));
        h.click(R.id.player_record_btn);
        h.waitFor(() -> dialogView(R.id.txt_dialog_title) != null);
        // The result dialog's title holds the saved file's path.
        String path = ((android.widget.TextView) dialogView(R.id.txt_dialog_title)).getText().toString();
        assertTrue(new File(path).length() > 0);
        assertFalse(h.shown(R.id.recordContainer));
        // The negative button converts the recording; the wait is for exactly one .gif, then for a
        // toast naming its path.
        dialogView(R.id.btn_selectNegative).performClick();
        h.waitFor(() -> new File(AppContext.getInstance().getRecordPath()).list((d, n) -> n.endsWith(".gif")).length == 1);
        h.waitFor(() -> toasted("保存至" + new File(AppContext.getInstance().getRecordPath()).listFiles((d, n) -> n.endsWith(".gif"))[0].getPath()));
    }

    @Test
    public void aRecordingCanBeDeletedAndTheEndIsTooNearToRecord() {
        h.playFile(clip);
        h.click(R.id.btn_record);
        h.idle(1000);
        h.click(R.id.player_record_btn);
        h.waitFor(() -> dialogView(R.id.btn_selectOther) != null);
        String path = ((android.widget.TextView) dialogView(R.id.txt_dialog_title)).getText().toString();
        // The other button deletes the recording, and the file is removed.
        dialogView(R.id.btn_selectOther).performClick();
        h.idle(50);
        assertTrue(toasted("录制文件已删除"));
        assertFalse(new File(path).exists());
        // With 5 s left of the 120 s clip, recording is refused as too short.
        h.engine().setPosition(115000, false);
        h.idle(50);
        h.click(R.id.btn_record);
        assertTrue(toasted("播放时间较短无法录制"));
    }

    @Test
    public void externalPlayerGetsTheVideo() {
        h.playFile(clip);
        h.click(R.id.player_ex_playe);
        Intent chooser = shadowOf(h.a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:" + view.getData().getPort() + Uri.fromFile(clip).getEncodedPath(), view.getData().toString());
        assertEquals("video/*", view.getType());
        assertEquals(3, h.engine().getState());
    }

    @Test
    public void infoPanelShowsTheVideo() {
        h.playFile(clip);
        h.click(R.id.video_info_btn);
        assertEquals("640*360", h.text(R.id.videoInfoVideoWidth));
        assertEquals("H264", h.text(R.id.videoInfoVideoBM));
        assertEquals("MP4", h.text(R.id.videoInfoVideoLX));
        assertEquals("02:00", h.text(R.id.videoInfoVideoSC));
        assertEquals("无", h.text(R.id.videoInfoVideoZMBM));
    }

    @Test
    public void batteryIconFollowsLevelAndCharging() {
        h.playFile(clip);
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The sticky broadcast sends level and scale 100: 45 shows power40 and 95 shows power90,
        // while charging shows powerbattery at the same level.
        assertEquals(R.drawable.power40, icon());
        battery(95, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(R.drawable.power90, icon());
        battery(95, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(R.drawable.powerbattery, icon());
    }

    @Test
    public void lrcViewFollowsThePlayerClock() {
        h.playFile(clip);
        AplayerLcrSubtitle lrc = new AplayerLcrSubtitle(h.a, h.engine());
        // Each pair is a start time in milliseconds and a line of text.
        lrc.setLrcSubtileTextList(Arrays.asList(Pair.create(0, "one"), Pair.create(5000, "two"), Pair.create(9000, "three")));
        lrc.updateUI();
        try {
            h.idle(6000);
            // At about 6 s the current line is index 1, since 5000 <= 6000 < 9000; seeking to
            // 10000 moves it to 2.
            h.waitFor(() -> lrc.index == 1);
            h.engine().setPosition(10000, false);
            h.waitFor(() -> lrc.index == 2);
        } finally {
            // Stopped in finally so its update thread ends even when a wait fails.
            lrc.stopUi();
        }
    }

    @Test
    public void lrcViewStartedBeforeItsListFollowsItAndARestartLeavesOneThread() {
        h.playFile(clip);
        AplayerLcrSubtitle lrc = new AplayerLcrSubtitle(h.a, h.engine());
        // Started twice before any list is set; the test checks that the view still follows a list
        // set later and that no LrcUpdateUiThdread thread is left after stopUi.
        lrc.updateUI();
        lrc.updateUI();
        try {
            h.idle(300);
            lrc.setLrcSubtileTextList(Arrays.asList(Pair.create(0, "one"), Pair.create(5000, "two")));
            h.engine().setPosition(6000, false);
            h.waitFor(() -> lrc.index == 1);
        } finally {
            lrc.stopUi();
        }
        h.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("LrcUpdateUiThdread")));
    }

    private void battery(int level, int status) {
        // Scale is fixed at 100, so the level reads directly as a percentage.
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        h.idle(10);
    }

    private int icon() {
        return shadowOf(((ImageView) h.view(R.id.powerImage)).getDrawable()).getCreatedFromResId();
    }

    private View dialogView(int id) {
        // Unlike PayPageTest, this does not drain the looper; callers poll with h.waitFor, which
        // does.
        return h.a.getWindow().getDecorView().findViewById(id);
    }
}
