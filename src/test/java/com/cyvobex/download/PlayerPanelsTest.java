/*
 * Drives AplayerActivity through PlayerHost on generated MP4 clips and checks its panels:
 * subtitles, audio, decoder and picture, bottom bar, history, and back press. Each panel is
 * checked by clicking its controls and reading engine values back with getConfig. Every test
 * clears the static JsLog.SENT and builds a fresh PlayerHost. playFile returns only once the
 * engine reports state 4, so clicks reach an opened player. File-picker answers are fed back with
 * receiveResult on the intent the activity started. List rows are rendered straight from the
 * adapter by row, and toasts are matched by text with toasted.
 */
package com.cyvobex.download;

import static com.cyvobex.download.PlayerHost.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P6-P9, P14: subtitles, audio, decoder and picture, bottom bar, history, back and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelsTest {
    /**
     * Replaced in each setUp; its controller and activity fields are filled in by play.
     */
    private PlayerHost h;

    @Before
    public void setUp() {
        JsLog.SENT.clear();
        h = new PlayerHost();
    }

    @Test
    public void subtitleTracksLocalFileSizePositionAndSync() throws Exception {
        h.playFile(h.clip("subs.mp4", 120000, "sbtl:eng:English", "sbtl:chi:Chinese"));
        // Right after opening a clip with two embedded text tracks, config 506 reads 1.
        assertEquals("1", h.engine().getConfig(506));
        h.click(R.id.v_screen);
        assertEquals("[ 中文 ] - 中文", row(R.id.cc_list, 1));

        File srt = new File(h.app.getCacheDir(), "movie.srt");
        // A one-cue SRT file; the picker accepts it, whereas the .txt file in
        // onlyTextSubtitleFilesAreTaken is refused.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nhello\n".getBytes());
        h.click(R.id.ccChoose);
        // The picker intent is answered with RESULT_OK and the file's URI, as if the user had
        // picked it.
        Intent pick = shadowOf(h.a).getNextStartedActivityForResult().intent;
        shadowOf(h.a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
        assertTrue(toasted("字幕加载成功"));
        // The loaded file adds a row at index 2 after the embedded tracks, and config 506 becomes
        // 2.
        assertEquals("[本地字幕] - movie.srt", row(R.id.cc_list, 2));
        assertEquals("2", h.engine().getConfig(506));
        ((ListView) h.view(R.id.cc_list)).performItemClick(null, 0, 0);
        // Picking row 0 sets 506 to 0.
        assertEquals("0", h.engine().getConfig(506));
        h.click(R.id.sb_button);
        assertTrue(toasted("隐藏外挂字幕"));
        assertEquals("0", h.engine().getConfig(504));

        h.click(R.id.ccSetting);
        h.click(R.id.ccGo);
        h.click(R.id.ccGo);
        h.click(R.id.ccBack);
        // The net of two forward steps and one back step is shown as 0.5s and stored in
        // milliseconds as 500 in config 509.
        assertEquals("0.5s", h.text(R.id.ccSpeed));
        assertEquals("500", h.engine().getConfig(509));
        SeekBar size = h.view(R.id.ccSekBar);
        assertEquals(20, size.getProgress());
        size.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly
        // to make the activity apply the value; the default progress 20, moved to 40, stores 120
        // in config 516.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals("120", h.engine().getConfig(516));
        SeekBar pos = h.view(R.id.ccSekBar2);
        pos.setProgress(30);
        shadowOf(pos).getOnSeekBarChangeListener().onStopTrackingTouch(pos);
        // Unlike the size bar, the position progress of 30 is stored unchanged in config 515.
        assertEquals("30", h.engine().getConfig(515));
    }

    @Test
    public void onlyTextSubtitleFilesAreTaken() throws Exception {
        h.playFile(h.clip("clip.mp4", 120000));
        h.click(R.id.ccSetting);
        h.click(R.id.ccGo);
        // Sync is refused while no subtitle is loaded.
        assertTrue(toasted("字幕同步不可用"));
        File txt = new File(h.app.getCacheDir(), "notes.txt");
        Files.write(txt.toPath(), "x".getBytes());
        h.click(R.id.ccChoose);
        Intent pick = shadowOf(h.a).getNextStartedActivityForResult().intent;
        shadowOf(h.a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        assertTrue(toasted("请选择正确的字幕文件"));
        // The rejected file never reaches the engine, so config 505 stays empty.
        assertEquals("", h.engine().getConfig(505));
        h.click(R.id.cccloud);
        // Cloud subtitles show the shared error tip from userAplayerState and leave their
        // container hidden.
        assertTrue(toasted(AppContext.getInstance().userAplayerState.m_player_error_tip));
        assertFalse(h.shown(R.id.ccCloudContainer));
    }

    @Test
    public void audioTracksAndSoundPresets() throws Exception {
        h.playFile(h.clip("audio.mp4", 120000, "soun:eng:Stereo", "soun:jpn:Commentary"));
        h.click(R.id.v_video_audio);
        // The row pairs a language label with the track name in lower case, so "jpn:Commentary"
        // shows as "[日语] - commentary".
        assertEquals("[日语] - commentary", row(R.id.audio_list, 1));
        ((ListView) h.view(R.id.audio_list)).performItemClick(null, 1, 1);
        assertTrue(toasted("切换音轨"));
        // Picking audio row 1 sets config 403 to 1.
        assertEquals("1", h.engine().getConfig(403));

        ListView presets = h.view(R.id.voice_list);
        View row = presets.getAdapter().getView(3, null, presets);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_vtip).getVisibility());
        // A row that showed the tip, reused for a preset without one, hides it
        assertEquals(View.GONE, presets.getAdapter().getView(0, row, presets).findViewById(R.id.iv_vtip).getVisibility());
        presets.performItemClick(null, 2, 2);
        assertTrue(toasted(h.a.getString(R.string.openVoice) + "环绕立体声"));
        // Preset 2 turns config 407 on and puts an aecho filter into config 418.
        assertEquals("1", h.engine().getConfig(407));
        assertTrue(h.engine().getConfig(418).startsWith("aecho="));
        presets.performItemClick(null, 3, 3);
        h.idle(50);
        // Preset 3, the row with the tip, shows the error tip instead and leaves 407 unchanged.
        assertTrue(toasted(AppContext.getInstance().userAplayerState.m_player_error_tip));
        assertEquals("1", h.engine().getConfig(407));
        presets.performItemClick(null, 0, 0);
        assertTrue(toasted(h.a.getString(R.string.closeVoice)));
        // Preset 0 empties config 418.
        assertEquals("", h.engine().getConfig(418));
    }

    @Test
    public void decoderSwitchReopensAndSeeksBack() throws Exception {
        h.playFile(h.clip("clip.mp4", 120000, "soun:eng:Stereo", "soun:jpn:Commentary"));
        h.click(R.id.v_video_audio);
        ((ListView) h.view(R.id.audio_list)).performItemClick(null, 1, 1);
        // Ten seconds of playback give a position to check after the reopen seeks back.
        h.idle(10000);
        h.click(R.id.set_jm_close);
        // Switching the decoder reopens the clip behind a "关闭中..." overlay.
        assertEquals("关闭中...", h.text(R.id.hdrbackground_hdr_text));
        h.waitFor(() -> h.engine().getState() == 4);
        assertEquals("1", h.engine().getConfig(420));
        // After 2.1 s the reopen is complete: 209 and 420 are back at 0, and audio track 1 is
        // still chosen. The position is at least 10000, useYJJM is stored as false and the overlay
        // is hidden.
        h.idle(2100);
        assertEquals("0", h.engine().getConfig(209));
        assertEquals("0", h.engine().getConfig(420));
        assertEquals("1", h.engine().getConfig(403));
        assertTrue(h.engine().getPosition() >= 10000);
        assertFalse(BaseTool.getConfigBooleanNormalTrue("useYJJM"));
        assertFalse(h.shown(R.id.hdrbackground));

        h.click(R.id.set_hz_open);
        assertTrue(toasted(AppContext.getInstance().userAplayerState.m_player_error_tip));
        // Enhancement is refused with the tip, and config 305 stays 0.
        assertEquals("0", h.engine().getConfig(305));
        h.click(R.id.set_hz_close);
        assertTrue(toasted("画质增强已关闭"));
    }

    @Test
    public void historyIsSavedOnPauseAndResumedWithTheBottomBarSetting() throws Exception {
        File clip = h.clip("clip.mp4", 120000);
        h.playFile(clip);
        h.click(R.id.set_db_close);
        // The bottom-bar setting is persisted, so the bar stays hidden in the next session too.
        assertFalse(h.shown(R.id.bottomSeekBar));
        h.idle(20000);
        // Pausing is where the playback position is saved; the full teardown and replay of the
        // same file reads it back.
        h.controller.pause().stop().destroy();
        h.playFile(clip);
        assertFalse(h.shown(R.id.bottomSeekBar));
        // 700 ms lets the resume seek land at the saved position of 20000 ms or more.
        h.idle(700);
        assertTrue(h.engine().getPosition() >= 20000);
        // With set_jy_3 chosen, the next open starts near the beginning, under 5000 ms, instead of
        // resuming.
        h.click(R.id.set_jy_3);
        h.controller.pause().stop().destroy();
        h.playFile(clip);
        h.idle(700);
        assertTrue(h.engine().getPosition() < 5000);
    }

    @Test
    public void backClosesAMenuThenLeavesAndAnOnlinePreviewCacheGoes() throws Exception {
        File clip = h.clip("clip.mp4", 120000);
        // A cached preview part under the online folder "1/0"; it must be gone after the player
        // closes.
        File cached = new File(AppContext.getInstance().getOnlinePath(), "1/0/part.dat");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "x".getBytes());
        // The longer aplayer overload passes "1", true and the cache folder.
        h.play(() -> BaseTool.aplayer("clip.mp4", clip.getPath(), "1", true, cached.getParent()));
        h.waitFor(() -> h.engine().getState() == 4);
        h.click(R.id.v_speed);
        // The first back press only closes the open speed menu; the second finishes the activity.
        h.a.onBackPressed();
        h.idle(300);
        assertEquals(View.GONE, h.view(R.id.speedContainer).getVisibility());
        assertFalse(h.a.isFinishing());
        h.a.onBackPressed();
        assertTrue(h.a.isFinishing());
        h.controller.pause().stop().destroy();
        assertFalse(AppContext.getInstance().onPlayer);
        // The cache is deleted asynchronously, so it is polled for rather than checked at once.
        h.waitFor(() -> !cached.exists());
    }

    /**
     * Builds row i with a null convertView and reads its tvItem text, whether or not the row is on
     * screen.
     */
    private String row(int list, int i) {
        ListView l = h.view(list);
        View v = l.getAdapter().getView(i, null, l);
        return ((TextView) v.findViewById(R.id.tvItem)).getText().toString();
    }
}
