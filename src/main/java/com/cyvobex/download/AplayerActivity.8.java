package com.cyvobex.download;
import android.animation.ValueAnimator;
import android.app.servertransaction.ClientHelper;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.CustomVAdapter;
import com.cyvobex.download.configapi.vTipInfo;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.example.library.SwitchButton;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.kongzue.dialogx.dialogs.InputDialog;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This full-screen player activity wires its controls to APlayerAndroid in initAplayer and tracks
 * decoder switching, buffering and seek state.
 */
public class AplayerActivity extends ComponentActivity implements View.OnClickListener {
    private APlayerAndroid aPlayer;
    private String url;
    private long taskId;
    private boolean isOnline;
    private int long_press_speed;//长按播放倍速;
    private boolean initDuration;
    private boolean sqlUse, hdrFirstPre;
    //==================获取屏幕分辨率==================//
    private int realWidth;
    private int realHeight;
    private int width;
    private int height;
    //控件定义
    private FrameLayout main_player;
    private SurfaceView holderView;
    private SwitchButton sbtn;
    private SeekBar seekbar;
    private TextView tv_duration, tv_position;
    private SeekBar bottomSeekBar;
    private TextView set_jm_close, set_jm_open, set_db_close, set_db_open, set_jy_1, set_jy_2, set_jy_3, set_pm_normal, set_pm_ls, set_pm_pm, set_hm_ys, set_hm_43, set_hm_169, set_hz_close, set_hz_open, set_ca_4, set_ca_3, set_ca_2;
    private TextView set_kj_15, set_kj_10, set_kj_5;
    private TextView player_screen_v, player_long_speed_v3, player_long_speed_v4;
    private RelativeLayout player_screen_openbtn;
    private TextView double_kj_close, double_kj_open;
    private ConstraintLayout right_fast, left_fast;
    private TextView right_fast_second, left_fast_second;
    private TextView xlSpeed;
    private TextView v_title;
    private TextView playerMsg;
    private ListView audio_list, cc_list, dlna_list;
    private ListView ccCloud_list;
    private LinearLayout noneCcCloudList;
    private LinearLayout lockBtn, playBtn, loadingContainer, voiceContainer, audioContainer, recordingBtn, setContainer;
    private LinearLayout speedContainer, recordContaner, dlnaContainer, ccCloudContainer;
    private ImageView playerVolume, image15A, image15B;
    private ImageView recordState;
    private TextView recordMsg;
    private ValueAnimator recordAnimator;
    private ImageView playBtn_img, v_player_lock_img;
    private LinearLayout header_bar,ccloadingContainer;
    private LinearLayout ctrl_bar;
    private LinearLayout videoInfoContainer,dlnaSuccess;
    private TextView loadingText;
    private ImageView playerVH, ccGo, ccBack,ccRefresh;
    private ImageView powerImage;
    private TextView ccSpeed;
    private boolean useYJJM;
    private boolean needHideLoading;
    private boolean videoOpenSuccess;
    private int currentBrightness;
    private int maxVolume, pressedVolume, pressedBrightness;
    private AudioManager audioManager;
    private SeekBar ccSekBar, ccSekBar2,screenBar;
    private LinearLayout ccSetContainer;
    private LinearLayout hdrbackground,hdrbackground_hdr;
    private TextView hdrbackground_hdr_text;
    private LinearLayout ccContainer;
    private boolean hideBottomProgress;
    private int nowPosition;
    private boolean isNowHDRPlay;
    /**
     * Decoder switch state: 0 default, 1 or 2 switch pending, 3 re-seek issued, 4 done.
     */
    private int playerDecoder;
    private boolean double_kj_state, YJJMFAIL;
    /**
     * When this is true, an open failure shows a tip and reports the task error instead of calling
     * jumpUrlFile.
     */
    private boolean isChangeTaskId;
    private boolean isInSeekBar;

    private void initAplayer() {
        // All setup runs once per activity, while aPlayer is still null. aPlayer is created part
        // way through the method, so listeners attached earlier that call aPlayer depend on their
        // events arriving after that point.
        if (aPlayer == null) {
            // The real metrics include the navigation bar. The second read into the same
            // DisplayMetrics overwrites them with the app area.
            WindowManager wm1 = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm1 = new DisplayMetrics();
            wm1.getDefaultDisplay().getRealMetrics(dm1);
            realWidth = dm1.widthPixels;
            realHeight = dm1.heightPixels;
            wm1.getDefaultDisplay().getMetrics(dm1);
            width = dm1.widthPixels;
            height = dm1.heightPixels; /*不含导航栏*/
            holderView = findViewById(R.id.holderView);
            main_player = findViewById(R.id.main_player);
            // The pivot is placed at the centre of the surface. Landscape uses the long and short
            // sides of the real display; portrait uses the app area without the navigation bar.
            holderView.post(() -> {
                if (realWidth > realHeight) {
                    holderView.setPivotX(Math.max(realWidth, realHeight) / 2f);
                    holderView.setPivotY(Math.min(realWidth, realHeight) / 2f);
                } else {
                    holderView.setPivotX(Math.min(width, height) / 2f);
                    holderView.setPivotY(Math.max(width, height) / 2f);
                }
            });
            xlSpeed = findViewById(R.id.xlSpeed);
            changeBottomSpeedMaxWidth();
            right_fast = findViewById(R.id.right_fast);
            left_fast = findViewById(R.id.left_fast);
            //动态修改宽度
            changeFastViewDoubleWidth(AppContext.useHengping ? Math.max(realWidth, realHeight) : Math.min(width, height));
            left_fast_second = findViewById(R.id.left_fast_second);
            right_fast_second = findViewById(R.id.right_fast_second);
            header_bar = findViewById(R.id.header_bar);
            findViewById(R.id.video_info_btn).setOnClickListener(this);
            ccloadingContainer = findViewById(R.id.ccloadingContainer);
            ccCloud_list = findViewById(R.id.ccCloud_list);
            noneCcCloudList = findViewById(R.id.noneCcCloudList);
            ctrl_bar = findViewById(R.id.ctrl_bar);
            powerImage = findViewById(R.id.powerImage);
            findViewById(R.id.changeDlna).setOnClickListener(this);
            findViewById(R.id.exitDlna).setOnClickListener(this);
            findViewById(R.id.exitDlnaImg).setOnClickListener(this);
            findViewById(R.id.player_ex_playe).setOnClickListener(this);
            dlnaSuccess = findViewById(R.id.dlnaSuccess);
            playBtn = findViewById(R.id.v_play_large);
            sbtn = findViewById(R.id.sb_button);
            // The toast and config 504 always change together: "1" when the switch opens and "0"
            // when it closes.
            sbtn.setOnStatusListener(new SwitchButton.OnStatusListener() {
                @Override
                public void onOpen() {
                    BaseTool.showNormalToast("显示外挂字幕");
                    aPlayer.setConfig(504, "1");
                }

                @Override
                public void onClose() {
                    BaseTool.showNormalToast("隐藏外挂字幕");
                    aPlayer.setConfig(504, "0");
                }
            });
            lockBtn = findViewById(R.id.v_player_lock);
            ccSekBar = findViewById(R.id.ccSekBar);
            ccSekBar2 = findViewById(R.id.ccSekBar2);
            ccBack = findViewById(R.id.ccBack);
            ccGo = findViewById(R.id.ccGo);
            ccRefresh = findViewById(R.id.ccRefresh);
            ccBack.setOnClickListener(this);
            ccGo.setOnClickListener(this);
            ccRefresh.setOnClickListener(this);
            ccSpeed = findViewById(R.id.ccSpeed);
            ccSetContainer = findViewById(R.id.ccSetContainer);
            videoInfoContainer = findViewById(R.id.videoInfoContainer);
            ccCloudContainer = findViewById(R.id.ccCloudContainer);
            lockBtn.setOnClickListener(this);
            v_player_lock_img = findViewById(R.id.v_player_lock_img);
            //足下播放控制
            LinearLayout ff15Btn = findViewById(R.id.vplayBtn);
            LinearLayout fb15Btn = findViewById(R.id.back15);
            LinearLayout f15Btn = findViewById(R.id.go15);
            ff15Btn.setOnClickListener(this);
            fb15Btn.setOnClickListener(this);
            f15Btn.setOnClickListener(this);
            findViewById(R.id.ccChoose).setOnClickListener(this);
            hdrbackground = findViewById(R.id.hdrbackground);
            hdrbackground_hdr = findViewById(R.id.hdrbackground_hdr);
            hdrbackground_hdr_text = findViewById(R.id.hdrbackground_hdr_text);
            findViewById(R.id.ccSetting).setOnClickListener(this);
            findViewById(R.id.ccsearchbtn).setOnClickListener(this);
            findViewById(R.id.cccloud).setOnClickListener(this);
            double_kj_close = findViewById(R.id.double_kj_close);
            double_kj_open = findViewById(R.id.double_kj_open);
            double_kj_close.setOnClickListener(this);
            double_kj_open.setOnClickListener(this);
            double_kj_state = BaseTool.getConfigBooleanNormalTrue("double_kj_state");
            setDoubleKjState(double_kj_state, false);
            screenBar = findViewById(R.id.screenBar);
            findViewById(R.id.screenRefresh).setOnClickListener(this);
            ccSekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    aPlayer.setConfig(516, "" + (80 + ccSekBar.getProgress()));
                }
            });
            ccSekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    aPlayer.setConfig(515, "" + ccSekBar2.getProgress());
                }
            });
            //缩放速率
            screenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags rescale, and they do so on every change, not just when the
                    // drag stops.
                    if (fromUser) updateScaleView(progress, true);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            //结束=============字幕设置=================
            ImageView refreshLeboSearch = findViewById(R.id.refreshLeboSearch);
            refreshLeboSearch.setOnClickListener(this);
            Button leboSearchStateButton = findViewById(R.id.leboSearchStateButton);
            leboSearchStateButton.setOnClickListener(this);
            LinearLayout btn_airPlay = findViewById(R.id.btn_airPlay);
            btn_airPlay.setOnClickListener(this);
            loadingContainer = findViewById(R.id.caching);
            ImageView imageLoading = findViewById(R.id.loading);
            audioContainer = findViewById(R.id.audioContainer);
            audio_list = findViewById(R.id.audio_list);
            findViewById(R.id.v_video_audio).setOnClickListener(this);
            findViewById(R.id.dlnaque).setOnClickListener(v -> showDlnaHelp());
            findViewById(R.id.dlnacode).setOnClickListener(v -> {
                aPlayer.pause();
                InputDialog inputDialog1 = new InputDialog("输入投屏码连接设备", "请输入投屏码", "确定", "取消", BaseTool.getConfigString("historyPinCode"));
                inputDialog1.setCancelable(false).setOkButton((baseDialog, v1, inputStr) -> {
                    // The trimmed code must be longer than 3 characters; shorter input is ignored
                    // without a message. Playback was already paused before the dialog opened.
                    if (inputStr.trim().length() > 3) {
                        AppContext.getInstance().getLeboManager().searchPinCode(inputStr.trim());
                    }
                    return false;
                }).show();
            });
            findViewById(R.id.dlnaqr).setOnClickListener(v -> {
                if (XXPermissions.isGrantedPermission(this, PermissionLists.getCameraPermission())) {
                    startActivityScan();
                } else {
                    XXPermissions.with(this).permission(PermissionLists.getCameraPermission()).interceptor(new PermissionInterceptor()).description(new PermissionDescription()).request((granted, denied) -> {
                        // If any camera permission is denied, the scan is not started.
                        if (!denied.isEmpty()) return;
                        startActivityScan();
                    });
                }
            });
            // The same rotate animation instance drives both the loading icon and the subtitle
            // loading icon.
            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
            rotate.setInterpolator(new LinearInterpolator());
            imageLoading.startAnimation(rotate);
            findViewById(R.id.ccloading).startAnimation(rotate);
            loadingText = findViewById(R.id.loading_text);
            cc_list = findViewById(R.id.cc_list);
            player_screen_openbtn = findViewById(R.id.player_screen_openbtn);
            findViewById(R.id.btn_voice).setOnClickListener(this);
            findViewById(R.id.btn_record).setOnClickListener(this);
            recordingBtn = findViewById(R.id.player_record_btn);
            recordingBtn.setOnClickListener(this);
            voiceContainer = findViewById(R.id.voiceContainer);
            ListView voice_list = findViewById(R.id.voice_list);
            List<vTipInfo> items6 = new ArrayList<>();
            items6.add(new vTipInfo("无音效", false));
            items6.add(new vTipInfo("超重低音", false));
            items6.add(new vTipInfo("环绕立体声", false));
            items6.add(new vTipInfo("影院效果", true));
            items6.add(new vTipInfo("清晰人声", true));
            CustomVAdapter adapterVoice = new CustomVAdapter(this, R.layout.item_speed, items6, 0, 1);
            voice_list.setAdapter(adapterVoice);
            voice_list.setOnItemClickListener((parent, view, position, id) -> {
                // Items flagged true require a check only when m_player_voice_v is set. The check
                // runs JavaScript in the web activity's WebView on that activity's UI thread. If
                // the result does not contain the UvSuccess string, an error toast is shown and
                // the selection stays as it was.
                if (AppContext.getInstance().userAplayerState.m_player_voice_v && items6.get(position).show_v_tip) {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), value -> {
                        if (value.contains(getString(R.string.UvSuccess))) {
                            updateAdapterVoice(position, adapterVoice, items6);
                            return;
                        }
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }));
                } else updateAdapterVoice(position, adapterVoice, items6);
            });
            dlnaContainer = findViewById(R.id.dlnaContainer);
            dlna_list = findViewById(R.id.dlna_list);
            dlna_list.setOnItemClickListener((parent, view, position, id) -> {
                LelinkServiceInfo lelinkServiceInfo = AppContext.getInstance().getLeboManager().getAdapterDlna().getItem(position);
                // The device is stored as "name|ip", and the same string is passed to setSelected
                // so the highlighted row matches the saved value.
                String choose = lelinkServiceInfo.getName() + "|" + lelinkServiceInfo.getIp();
                BaseTool.setConfigString("dlnaDevice", choose);
                AppContext.getInstance().getLeboManager().getAdapterDlna().setSelected(choose);
                AppContext.getInstance().getLeboManager().getAdapterDlna().notifyDataSetChanged();
                AppContext.getInstance().getLeboManager().connectDevice(lelinkServiceInfo);
            });
            playerMsg = findViewById(R.id.playerMsg);
            recordContaner = findViewById(R.id.recordContainer);
            recordState = findViewById(R.id.recordState);
            // Alpha goes 0 to 1 and back every 800 ms, so one full blink takes 1.6 s. The animator
            // is only configured here, not started.
            recordAnimator = ValueAnimator.ofFloat(0f, 1f);
            recordAnimator.setDuration(800);
            recordAnimator.setRepeatCount(ValueAnimator.INFINITE);
            recordAnimator.setRepeatMode(ValueAnimator.REVERSE);
            recordAnimator.addUpdateListener(animation -> {
                float animatedValue = (float) animation.getAnimatedValue();
                recordState.setAlpha(animatedValue);
            });
            recordMsg = findViewById(R.id.recordMsg);
            speedContainer = findViewById(R.id.speedContainer);
            setContainer = findViewById(R.id.setContainer);
            playerVolume = findViewById(R.id.playerVolume);
            playerVolume.setOnClickListener(this);
            set_jm_close = findViewById(R.id.set_jm_close);
            set_jm_close.setOnClickListener(this);
            set_jm_open = findViewById(R.id.set_jm_open);
            set_jm_open.setOnClickListener(this);
            set_db_close = findViewById(R.id.set_db_close);
            set_db_close.setOnClickListener(this);
            set_db_open = findViewById(R.id.set_db_open);
            set_db_open.setOnClickListener(this);
            set_jy_1 = findViewById(R.id.set_jy_1);
            set_jy_1.setOnClickListener(this);
            set_jy_2 = findViewById(R.id.set_jy_2);
            set_jy_2.setOnClickListener(this);
            set_jy_3 = findViewById(R.id.set_jy_3);
            set_jy_3.setOnClickListener(this);
            image15A = findViewById(R.id.image15A);
            image15B = findViewById(R.id.image15B);
            set_kj_15 = findViewById(R.id.set_kj_15);
            set_kj_15.setOnClickListener(this);
            set_kj_10 = findViewById(R.id.set_kj_10);
            set_kj_10.setOnClickListener(this);
            set_kj_5 = findViewById(R.id.set_kj_5);
            set_kj_5.setOnClickListener(this);
            setKjState(BaseTool.getConfigInt("kjState"), false);
            set_hz_close = findViewById(R.id.set_hz_close);
            set_hz_close.setOnClickListener(this);
            player_screen_v = findViewById(R.id.player_screen_v);
            player_long_speed_v3 = findViewById(R.id.player_long_speed_v3);
            player_long_speed_v4 = findViewById(R.id.player_long_speed_v4);
            if (AppContext.getInstance().userAplayerState.m_player_caption_v)
                findViewById(R.id.player_caption_v).setVisibility(View.VISIBLE);
            if (AppContext.getInstance().userAplayerState.m_player_screen_v) {
                player_screen_v.setVisibility(View.VISIBLE);
                TextView set_hz_title = findViewById(R.id.set_hz_title);
                set_hz_title.setTextColor(Color.parseColor("#FCD781"));
            }
            if (AppContext.getInstance().userAplayerState.m_player_long_speed_v) {
                TextView set_ca_title = findViewById(R.id.set_ca_title);
                set_ca_title.setTextColor(Color.parseColor("#FCD781"));
                player_long_speed_v3.setVisibility(View.VISIBLE);
                player_long_speed_v4.setVisibility(View.VISIBLE);
            }
            set_hz_open = findViewById(R.id.set_hz_open);
            set_hz_open.setOnClickListener(this);
            set_pm_normal = findViewById(R.id.set_pm_normal);
            set_pm_normal.setOnClickListener(this);
            set_pm_ls = findViewById(R.id.set_pm_ls);
            set_pm_ls.setOnClickListener(this);
            set_pm_pm = findViewById(R.id.set_pm_pm);
            set_pm_pm.setOnClickListener(this);
            set_hm_ys = findViewById(R.id.set_hm_ys);
            set_hm_ys.setOnClickListener(this);
            set_hm_43 = findViewById(R.id.set_hm_43);
            set_hm_43.setOnClickListener(this);
            set_hm_169 = findViewById(R.id.set_hm_169);
            set_hm_169.setOnClickListener(this);
            ImageView playerSet = findViewById(R.id.v_video_set);
            playerSet.setOnClickListener(this);
            playerVH = findViewById(R.id.v_mobile_vh);
            playerVH.setOnClickListener(this);
            v_title = findViewById(R.id.v_title);
            tv_position = findViewById(R.id.tv_position);
            tv_duration = findViewById(R.id.tv_duration);
            playBtn_img = findViewById(R.id.playBtn_img);
            findViewById(R.id.v_speed).setOnClickListener(this);
            findViewById(R.id.v_screen).setOnClickListener(this);
            ccContainer = findViewById(R.id.ccContainer);
            ImageView v_back = findViewById(R.id.v_back);
            seekbar = findViewById(R.id.seekbar);
            bottomSeekBar = findViewById(R.id.bottomSeekBar);
            // The listener consumes every touch, so the bottom bar can only display progress, not
            // seek.
            bottomSeekBar.setOnTouchListener((v, event) -> true);
            hideBottomProgress = BaseTool.getConfigBoolean("hideBottomProgress");
            setHideBottomProgress(hideBottomProgress, false);
            aPlayer = new APlayerAndroid();
            aPlayer.setView(holderView);
            v_back.setOnClickListener(this);
            ListView listView = findViewById(R.id.list_view);
            List<vTipInfo> items = new ArrayList<>();
            items.add(new vTipInfo("0.5X", false));
            items.add(new vTipInfo("0.75X", false));
            items.add(new vTipInfo("1.0X", false));
            items.add(new vTipInfo("1.25X", false));
            items.add(new vTipInfo("1.5X", false));
            items.add(new vTipInfo("2.0X", false));
            items.add(new vTipInfo("3.0X", true));
            items.add(new vTipInfo("4.0X", true));
            CustomVAdapter adapter = new CustomVAdapter(this, R.layout.item_speed, items, 2, 2);
            listView.setAdapter(adapter);
            // These values run parallel to items by index, for example position 4 "1.5X" maps to
            // 150. Both lists must keep the same length and order.
            int[] speed = new int[]{50, 75, 100, 125, 150, 200, 300, 400};
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (AppContext.getInstance().userAplayerState.m_player_speed_v && items.get(position).show_v_tip) {
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), value -> {
                        if (value.contains(getString(R.string.UvSuccess))) {
                            updateAdapterSpeed(position, adapter, items, speed);
                            return;
                        }
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }));
                } else updateAdapterSpeed(position, adapter, items, speed);
            });
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {//根据当前音量,对进度进行初始化;
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // This is a percentage rounded down by integer division, for example volume 7 of
                // 15 gives 700 / 15 = 46.
                pressedVolume = (currentVolume * 100 / maxVolume);
            }
            setHistoryState(BaseTool.getConfigInt("historyState"), false);
            long_press_speed = BaseTool.getConfigInt("long_press_speed");
            //这里获取按压播放倍速
            set_ca_4 = findViewById(R.id.set_ca_4);
            set_ca_4.setOnClickListener(this);
            set_ca_3 = findViewById(R.id.set_ca_3);
            set_ca_3.setOnClickListener(this);
            set_ca_2 = findViewById(R.id.set_ca_2);
            set_ca_2.setOnClickListener(this);
            // A stored value of 0 means it was never set, and 200 is passed instead. The field
            // itself keeps the stored value.
            setLongPressState(long_press_speed == 0 ? 200 : long_press_speed, false);
            try {
                int old = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // The system brightness range 0–255 is scaled to 0–100, for example 128 gives 50.
                // Any failure to read it falls back to 50.
                pressedBrightness = (int) (old * 1f / 255f * 100f);
                currentBrightness = pressedBrightness;
            } catch (Settings.SettingNotFoundException e) {
                currentBrightness = pressedBrightness = 50;
            } catch (SecurityException securityException) {
                pressedBrightness = 50;
                currentBrightness = 50;
            } catch (Exception e) {
                currentBrightness = pressedBrightness = 50;
            }
            // This branch requires url to be non-null before initAplayer runs. Config 205 is set
            // only for m3u8 addresses or for flv addresses that start with http.
            if (url.contains(".m3u8") || (url.contains(".flv") && url.startsWith("http")))
                aPlayer.setConfig(205, "1");
            aPlayer.setConfig(207, "0");
            aPlayer.setConfig(8, "1");
            aPlayer.setOnFirstFrameRenderAfterSeekListener(() -> {
                sqlUse = true;
            });
            aPlayer.setOnFirstFrameRenderListener(() -> {
                hdrFirstPre = true;
                // The bar hide timer restarts only if the header is showing when the first frame
                // appears.
                if (header_bar.getVisibility() == View.VISIBLE) {
                    barTimmer(5000);
                }
                // playerDecoder moves through these states: 0 is the default path; 1 or 2 are
                // switched after the first frame, become 3, and re-seek to nowPosition; the
                // seek-complete listener then turns 3 into 4 and clears config 420.
                if (playerDecoder == 0) {
                    autoChineseCc();
                }
                // 234: 当前视频是否为HDR
                if (aPlayer.getConfig(234).equals("1")) {
                    if (playerDecoder == 0) {
                        delayExecute(() -> {
                            if (!isFinishing()) {
                                hdrChangeWidth();
                                showHDRBackStart(false);
                            }
                        }, 500);
                    } else {
                        // HDR with a nonzero playerDecoder waits 2000 ms, while the non-HDR branch
                        // below waits 1500 ms. isFinishing is checked again inside each delayed
                        // task because the activity may have closed during the wait.
                        delayExecute(() -> {
                            if (!isFinishing()) {
                                hdrChangeWidth();
                                HwChangeAudioState();
                                playerDecoder = 3;
                                // This re-seek produces a seek-complete callback, where
                                // playerDecoder 3 is advanced to 4.
                                aPlayer.setPosition(nowPosition, false);
                            }
                        }, 2000);

                    }
                } else {
                    if (playerDecoder == 1 || playerDecoder == 2) {
                        delayExecute(() -> {
                            if (!isFinishing()) {
                                playerHmSet(0);
                                HwChangeAudioState();
                                playerDecoder = 3;
                                aPlayer.setPosition(nowPosition, false);
                            }
                        }, 1500);
                    }
                }
                setHistoryState();
            });
            aPlayer.setOnOpenCompleteListener(isSuccess -> {
                if (isSuccess) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        tipMargin(true);
                    videoOpenSuccess = true;
                    if (aPlayer.getConfig(234).equals("1")) {
                        isNowHDRPlay = true;
                        if (playerDecoder == 0) showHDRBackStart(true);
                        createSubtitleView();
                        createBackgroundHDR();
                        set_hz_close.setTextColor(Color.parseColor("#444444"));
                        set_hz_open.setTextColor(Color.parseColor("#FCD781"));
                    } else isNowHDRPlay = false;
                    // Config 420 is set to "1" here and set back to "0" only after the decoder
                    // re-seek finishes.
                    if (playerDecoder > 0) {
                        aPlayer.setConfig(420, "1");
                    }
                    barTimmer(5000);
                    // The duration is in milliseconds and converted to whole seconds. Bars and the
                    // duration text are set only for more than 1 second, but the seek bar is
                    // enabled either way.
                    int duration = aPlayer.getDuration() / 1000;
                    if (duration > 1) {
                        initDuration = true;
                        seekbar.setMax(duration);
                        bottomSeekBar.setMax(duration);
                        tv_duration.setText(updateTextViewWithTimeFormat(duration));
                    }
                    seekbar.setEnabled(true);
                } else {
                    loadingContainer.setVisibility(View.GONE);
                }
            });
            aPlayer.setOnHardwareDecodeFailedListener(() -> {
                showHDRBackStart(false);
                YJJMFAIL = true;
                holderView.setVisibility(View.GONE);
                if (useYJJM) {
                    useYJJM = false;
                    set_jm_close.setTextColor(Color.parseColor("#6bdddd"));
                    set_jm_open.setTextColor(Color.parseColor("#444444"));
                }
                // The HDR setting labels revert only if HDR playback was active when hardware
                // decoding failed.
                if (isNowHDRPlay) {
                    isNowHDRPlay = false;
                    set_hz_close.setTextColor(Color.parseColor("#6bdddd"));
                    set_hz_open.setTextColor(Color.parseColor("#ccffffff"));
                }
                holderView.setVisibility(View.VISIBLE);
                BaseTool.showErrorToast("硬件解码失败");
            });
            aPlayer.setOnPlayCompleteListener(errCode -> {
                switch (errCode) {
                    // 0x1 triggers a reopen only when playerDecoder is 1 or 2. The reopen
                    // reapplies the same settings used at first open, 207 "0" and 8 "1", so both
                    // places must be kept in step. YJJMStateClose runs only for state 1.
                    case "0x1":
                        if (playerDecoder == 1 || playerDecoder == 2) {
                            setPlayerHWConfig();
                            aPlayer.setConfig(207, "0");
                            aPlayer.setConfig(8, "1");
                            close305();
                            playerPmSet(0);
                            playerHmSet(0);
                            setNormalConfig();
                            if (playerDecoder == 1) YJJMStateClose();
                            aPlayer.open(url);
                        }
                        break;
                    case "0x80000001":
                        if (isOnline) {
                            if (!isChangeTaskId) {
                                // This local url shadows the activity's url field. jumpUrlFile
                                // receives the url, index and play path of the current torrent
                                // selection, not the address that just failed to open.
                                XLTaskInfo xlTaskInfo = ClientHelper.OOOOOO00.OO00OOOO().O000OOOO(taskId);
                                switch (xlTaskInfo.mErrorCode) {
                                    // Only these six task error codes lead to jumpUrlFile,
                                    // carrying the task's size, cid and gcid. Any other code shows
                                    // the generic failure tip. In both branches the task is
                                    // paused.
                                    case 111154:
                                    case 111151:
                                    case 111155:
                                    case 111156:
                                    case 111152:
                                    case 111153:
                                        long fileSize = xlTaskInfo.mFileSize;
                                        String cid = xlTaskInfo.mCid;
                                        String gdic = xlTaskInfo.mGcid;
                                        String url = AppContext.getInstance().getNowTorrentClickInfo().url;
                                        int index = AppContext.getInstance().getNowTorrentClickInfo().index;
                                        String olPath = AppContext.getInstance().getNowTorrentClickInfo().olPlayPath;
                                        int errorCode = xlTaskInfo.mErrorCode;
                                        // The task is paused before jumpUrlFile is called.
                                        AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                                        jumpUrlFile(errorCode, gdic, cid, url, index, fileSize, olPath);
                                        break;
                                    default:
                                        showPlayerTip("资源打开失败");
                                        AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                                        break;
                                }
                            } else {
                                showPlayerTip("资源打开失败");
                                XLTaskInfo xlTaskInfo = ClientHelper.OOOOOO00.OO00OOOO().O000OOOO(taskId);
                                playErrorTip(xlTaskInfo.mErrorCode);
                                AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                            }
                        } else showPlayerTip("资源打开失败");
                        // The url code report and the aplayerOpenError event are sent for every
                        // 0x80000001 result, whether the source is online or not.
                        sendUrlCode();
                        MobclickAgent.onEvent(this, "aplayerOpenError");
                        break;
                    case "0x80000002":
                        showPlayerTip("进度设定错误");
                        break;
                    case "0x80000003":
                        showPlayerTip("读取内存失败");
                        break;
                    case "0x80000004":
                        showPlayerTip("视图创建错误");
                        break;
                    case "0x80000005":
                        showPlayerTip("视频解码失败");
                        break;
                    case "0x80000006":
                        showPlayerTip("硬件解码错误");
                        break;
                    case "0x80000007":
                        showPlayerTip("视频已被中断");
                        break;
                    case "0x80000008":
                        showPlayerTip("没有数据流");
                        break;
                    // Code 0x0 disables seeking and shows no tip.
                    case "0x0":
                        seekbar.setEnabled(false);
                        break;
                }
            });
            aPlayer.setOnBufferListener(progress -> {
                // At 100 the play button shows only while the header bar is visible. Any other
                // value hides it and shows the loading view.
                if (progress == 100) {
                    needHideLoading = false;
                    loadingContainer.setVisibility(View.GONE);
                    playBtn.setVisibility(header_bar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                } else {
                    playBtn.setVisibility(View.GONE);
                    needHideLoading = true;
                    loadingContainer.setVisibility(View.VISIBLE);
                }
                // 0 shows the plain loading text, and other values show the percentage, for
                // example "缓冲: 45%".
                if (progress == 0) {
                    loadingText.setText("视频加载中");
                } else {
                    loadingText.setText(String.format(Locale.CHINA, "缓冲: %d%%", progress));
                }
            });
            aPlayer.setOnPlayStateChangeListener((state, reason) -> {
                if (state == 1) {
                    needHideLoading = true;
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingText.setText("视频加载中");
                } else if (state == 3 || state == 4) {
                    hideProgress();
                }
                if (state == 4) {
                    playBtn_img.setImageResource(R.drawable._4gf_pause);
                    timmer(1000);
                } else {
                    playBtn_img.setImageResource(R.drawable._4gf_play);
                    timmer(0);
                }
            });
            aPlayer.setOnSeekCompleteListener(() -> {
                int position = aPlayer.getPosition();
                // The player reports milliseconds while the bars count seconds, for example 125400
                // ms becomes 125.
                int pos2 = position / 1000;
                //显示进度
                tv_position.setText(updateTextViewWithTimeFormat(pos2));
                seekbar.setProgress(pos2);
                bottomSeekBar.setProgress(pos2);
                // Only the 3 to 4 step is handled here, so later seeks leave config 420 alone. 420
                // was set to "1" on open whenever playerDecoder was above 0.
                if (playerDecoder == 3) {
                    playerDecoder = 4;
                    delayExecute(() -> {
                        if (!isFinishing()) {
                            showHDRBackStart(false);
                            aPlayer.setConfig(420, "0");
                        }
                    }, 500);
                }
                changeSpeedSql(position);
            });
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private String duration;
                private boolean showingPlayerBtn;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 当拖动进度条时,metaplayer还为null,防止出现chrash
                    if (aPlayer != null) {
                        if (fromUser) {
                            showPlayerTip(updateTextViewWithTimeFormat(progress) + " / " + duration);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sbr) {
                    isInSeekBar = true;
                    barTimmer(0);
                    tipMargin(false);
                    // The play button visibility is saved here and restored when the drag ends.
                    showingPlayerBtn = playBtn.getVisibility() == View.VISIBLE;
                    // The total time text is formatted once per drag, so the tip in
                    // onProgressChanged can reuse it.
                    duration = updateTextViewWithTimeFormat(sbr.getMax());
                }

                @Override
                public void onStopTrackingTouch(SeekBar sbr) {
                    isInSeekBar = false;
                    if (AppContext.isFullScreen) tipMargin(true);
                    // When m_player_position_v is set, the seek waits for the asynchronous WebView
                    // check. The loading and play button updates below run without waiting for its
                    // answer.
                    if (AppContext.getInstance().userAplayerState.m_player_position_v) {
                        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), value -> {
                            if (value.contains(getString(R.string.UvSuccess))) {
                                if (videoOpenSuccess)
                                    aPlayer.setPosition(sbr.getProgress() * 1000, false);
                            } else {
                                BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                            }
                        }));
                    } else {
                        if (videoOpenSuccess)
                            aPlayer.setPosition(sbr.getProgress() * 1000, false);
                    }
                    playerMsg.setVisibility(View.GONE);
                    //拖动完成时判断当前缓冲状态,如果缓冲完成则隐藏加载UI
                    if (aPlayer.getBufferProgress() != 100) {
                        needHideLoading = true;
                        loadingContainer.setVisibility(View.VISIBLE);
                    } else {
                        loadingContainer.setVisibility(View.GONE);
                    }
                    //恢复拖动前播放按钮的显示状态
                    playBtn.setVisibility(showingPlayerBtn ? View.VISIBLE : View.GONE);
                    barTimmer(5000);
                }
            });
            // Runs after every listener is attached and after the open-related settings above.
            setPlayerHWConfig();
        }
    }
}
