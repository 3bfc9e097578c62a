package com.cyvobex.download;

import android.animation.ValueAnimator;
import android.app.servertransaction.ClientHelper;
import android.app.servertransaction.ClientService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.configapi.ccSearchState;
import com.cyvobex.download.leboapi.dlnaPlayConfig;
import com.example.library.SwitchButton;
import com.cyvolio.downloadlib.parameter.XLTaskInfo;
import java.util.HashMap;
import java.util.Map;

public class AplayerActivity extends ComponentActivity implements View.OnClickListener {

    /**
     * All three fields start as empty strings, never null, so they can be compared without a null
     * check.
     */
    public class SUBTITLECONFIG {
        public String SUBTITLE_FILE_NAME = "";

        public String SUBTITLE_CURLANG = "";

        public String AUDIO_TRACK_CURRENT = "";
    }

    private static final int xlTime = 2000;

    private final boolean useLebo = true;

    /**
     * The scale factor is kept between SCALE_MIN (1.0) and SCALE_MAX (3.0).
     */
    private static final float SCALE_MAX = 3.0f;

    private static final float SCALE_MIN = 1.0f;

    private String ftnCookie = "";
    private String ftnbt = "";
    private boolean double_kj_state = true;
    private boolean YJJMFAIL = false;

    private int nowPlaySpeed = 100;

    private float pressedX;
    private float pressedY;
    private int pressedVolume;
    private int pressedBrightness;
    private int width;
    private int height;
    private final int barTime = 5000;
    private int currentPosition = 0;
    private int long_press_speed = 200;

    private LinearLayout loadingContainer; // 加载控件容器
    private TextView loadingText;

    private LinearLayout setContainer; // 设置控件容器

    private LinearLayout recordContaner;
    private LinearLayout recordingBtn;
    private ImageView recordState;
    private boolean isRecord;
    private boolean isEndRecord = false;


    private TextView player_screen_v;
    private RelativeLayout player_screen_openbtn;
    private LinearLayout speedContainer; // 变速容器

    private ListView cc_list;

    private int nowKjState = 15;
    private int currentMovePosition;

    private FrameLayout main_player; // 主容器


    private SurfaceView holderView;
    private SurfaceView holderSubtitleView;
    private SurfaceView holderHdrBackView;

    private WindowManager.LayoutParams laoutPrams; // 布局参数

    private boolean menuShowing; // 是否现在显示着菜单条

    private ImageView image15A;
    private ImageView image15B;


    private TextView v_title;


    private boolean mLock = false; // 是否锁定
    private ImageView v_player_lock_img; // 锁定按钮图标
    private LinearLayout lockBtn; // 锁定按钮
    private boolean stoped = false;

    private ConstraintLayout left_fast;
    private ConstraintLayout right_fast;
    private TextView left_fast_second;
    private TextView right_fast_second;
    private boolean isLongClick = false;

    private TextView xlSpeed;
    private boolean xlEnabled;
    private boolean showXlSpeed;

    private View menuView; // 菜单容器
    private TextView hdrbackground_hdr_text;
    private LinearLayout hdrbackground_hdr;

    private LinearLayout hdrbackground;
    private ValueAnimator recordAnimator;
    private TextView recordMsg;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    private float mCurrentScale;
    private float mScaleStartValue;
    private boolean isScaling = false;
    private long scaleStartTime = 0L;
    private boolean isFastDoubleClick = false;

    private TextView playerMsg;

    private TextView double_kj_open;
    private TextView double_kj_close;

    private ImageView ccRefresh;
    private ImageView ccBack;
    private ImageView ccGo;
    private LinearLayout ccCloudContainer;

    private TextView set_db_open;
    private TextView set_db_close;

    private TextView set_pm_pm;
    private TextView set_pm_ls;
    private TextView set_pm_normal;

    private TextView set_kj_15;
    private TextView set_kj_5;
    private TextView set_kj_10;

    private TextView set_ca_2;
    private TextView set_ca_3;
    private TextView set_ca_4;

    private TextView set_jm_open;
    private TextView set_jm_close;
    private TextView set_hz_open;
    private TextView set_hz_close;
    private TextView set_jy_1;
    private TextView set_jy_2;
    private TextView set_jy_3;
    private TextView set_hm_169;
    private TextView set_hm_43;
    private TextView set_hm_ys;

    private TextView player_long_speed_v3;
    private TextView player_long_speed_v4;

    private LinearLayout header_bar;  // 最上部工具栏
    private LinearLayout ctrl_bar;  // 底部工具栏
    private ClientService xl;

    private boolean olTaskTimer = false;
    private String url = "";
    private APlayerAndroid aPlayer = null;
    private boolean isOnline;

    private ccSearchState searchState;

    private ImageView playerVH;
    private ImageView playerVolume;
    private int action; // 动作标记

    private boolean useYJJM = true;
    private final boolean is318 = false;

    private boolean initDuration;
    private int interval;
    private boolean isInSeekBar; // 是否正在拖动进度条
    private boolean needHideLoading = false; // 是否需要隐藏加载界面


    private TextView ccSpeed;
    private SeekBar ccSekBar;
    private SeekBar ccSekBar2;

    private urlIdInfo goList = new urlIdInfo();

    private int playerDecoder = 0;

    private SUBTITLECONFIG subtitleConfig = new SUBTITLECONFIG();
    private LinearLayout ccloadingContainer;

    private LinearLayout videoInfoContainer;

    private LinearLayout playBtn;
    private LinearLayout audioContainer;
    private ListView audio_list;

    private boolean ifUserSetVh = false;
    private boolean sqlUse;

    private SeekBar bottomSeekBar;
    private ImageView playBtn_img;

    private boolean hideBottomProgress;
    private boolean is_display_support_hdr = false;
    private boolean isNowHDRPlay = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * uiHandler is tied explicitly to the main looper.
     */
    private final Handler handler = new Handler();
    private final Handler barHandler = new Handler();
    private final Handler xlHandler = new Handler();

    private int playerPm = 0;

    private int hmSet = 0;

    private boolean onShowSpeed;

    private float movedY;


    private long taskId = -1;
    private LinearLayout ccContainer;
    private ImageView powerImage;

    private SwitchButton sbtn;
    private LinearLayout ccSetContainer;

    private SqlBase speedSQL = null;
    private int totalPosition;

    private LinearLayout voiceContainer;


    /**
     * Keys are lower case and HashMap lookups are case sensitive, so a caller must lower-case the
     * track name before looking it up here.
     */
    public Map<String, String> isoCodeMapPrimary = new HashMap<String, String>() {{
        put("chi", "中文");
        put("zho", "中文");
        put("china", "中文");
        put("zh-hans", "简体");
        put("chs", "简体");
        put("cht", "繁体");
        put("traditional", "繁体");
        put("cantonese", "粤语");
        put("eng", "英语");
        put("kor", "韩语");
        put("deu", "德语");
        put("ger", "德语");
        put("fre", "法语");
        put("ita", "意大利语");
        put("spa", "西班牙语");
        put("jpn", "日语");
        put("tha", "泰语");
        put("vie", "越南语");
        put("ind", "印尼语");
        put("hin", "印地语");
        put("rus", "俄语");
        put("ara", "阿拉伯语");
        put("aus", "澳大利亚语");
        put("dan", "丹麦语");
        put("dut", "荷兰语");
        put("may", "马来语");
        put("tur", "土耳其语");
        put("gre", "希腊语");
        put("slo", "斯洛伐克语");
        put("swe", "瑞典语");
        put("rum", "罗曼什语");
        put("pol", "波兰语");
        put("nor", "挪威语");
        put("hun", "匈牙利语");
        put("fin", "芬兰语");
        put("cze", "捷克语");
        put("ces", "捷克语");
        put("hrv", "克罗地亚语");
        put("ukr", "乌克兰语");
        put("heb", "希伯来语");
        put("por", "葡萄牙语");
    }};


    /**
     * Some keys, such as "china", "chs", "cht", "zh-hans" and "traditional", are also in the
     * primary map with the same or a similar value. Which map wins depends on the order the caller
     * checks them.
     */
    public Map<String, String> isoCodeMapSecondary = new HashMap<String, String>() {{
        put("chinese", "中文");
        put("china", "中文");
        put("chinese-simplified", "中文-简体");
        put("chinese-traditional", "中文-繁体");
        put("english [sdh]", "英语 - 听障者友好字幕");
        put("sdh", "听障者友好字幕");
        put("spanish", "西班牙语");
        put("portuguese", "葡萄牙语");
        put("simplified", "简体");
        put("zh-hans", "简体");
        put("chs", "简体");
        put("traditional", "繁体");
        put("cht", "繁体");
        put("brazilian", "巴西语");
        put("brazilian sdh", "巴西语 - 听障者友好字幕");
        put("latin american", "拉丁美洲");
        put("latin american [sdh]", "拉丁美洲 - 听障者友好字幕");
        put("canadian", "加拿大语");
        put("arabic", "阿拉伯语");
        put("croatian", "克罗地亚语");
        put("czech", "捷克语");
        put("danish", "丹麦语");
        put("dutch", "荷兰语");
        put("filipino", "菲律宾语");
        put("finnish", "芬兰语");
        put("french", "法语");
        put("german", "德语");
        put("greek", "希腊语");
        put("hebrew", "希伯来语");
        put("hungarian", "匈牙利语");
        put("indonesian", "印度尼西亚语");
        put("italian", "意大利语");
        put("japanese", "日语");
        put("korean", "韩语");
        put("malay", "马来语");
        put("norwegian", "挪威语");
        put("polish", "波兰语");
        put("portuguese-br", "葡萄牙语");
        put("romanian", "罗马尼亚语");
        put("spanish-basque", "西班牙-巴斯克语");
        put("spanish-catalan", "西班牙-加泰罗尼亚语");
        put("spanish-eu", "西班牙-欧盟");
        put("spanish-galician", "西班牙-加利西亚语");
        put("swedish", "瑞典语");
        put("thai", "泰语");
        put("turkish", "土耳其语");
        put("ukrainian", "乌克兰语");
        put("vietnamese", "越南语");
        put("russian", "俄语");
        put("bulgarian", "保加利亚语");
        put("european", "欧洲");
        put("icelandic", "冰岛语");
        put("latin america spanish", "拉丁美洲西班牙语");
        put("latin america spanish [sdh]", "拉丁美洲西班牙语 - 听障者友好字幕");
        put("latvian", "拉脱维亚语");
        put("lithuanian", "立陶宛语");
        put("macedonian", "马其顿语");
        put("portuguese brazilian", "葡萄牙语(巴西)");
        put("serbian", "塞尔维亚语");
        put("slovak", "斯洛伐克语");
        put("estonian", "爱沙尼亚语");
        put("slovenian", "斯洛文尼亚语");
        put("latin", "拉丁语");
    }};

    /**
     * "latin,serbia" is a single key containing a comma, so it matches only that exact joined
     * text.
     */
    public Map<String, String> countryToChinese = new HashMap<String, String>() {{
        put("traditional", "繁体");
        put("spain", "西班牙");
        put("brazil", "巴西");
        put("portugal", "葡萄牙");
        put("hong kong sar china", "香港");
        put("latin america", "拉丁美洲");
        put("bulgaria", "保加利亚");
        put("croatia", "克罗地亚");
        put("czechia", "捷克共和国");
        put("estonia", "爱沙尼亚");
        put("modern", "现代");
        put("iceland", "冰岛");
        put("latvia", "拉脱维亚");
        put("lithuania", "立陶宛");
        put("north macedonia", "北马其顿");
        put("romania", "罗马尼亚");
        put("latin,serbia", "拉丁语 塞尔维亚");
        put("slovakia", "斯洛伐克");
        put("slovenia", "斯洛文尼亚");
        put("latin", "拉丁");
    }};

    private AudioManager audioManager;
    private float currentVolume;
    private int maxVolume;
    private int currentBrightness;
    private SeekBar seekbar;
    private SeekBar screenBar;

    private TextView tv_position;
    private TextView tv_duration;

    private ListView dlna_list;

    private LinearLayout noneCcCloudList;

    private boolean onShowingLoading = false;

    private boolean enabled;

    private String downloadPath;
    private int nowHistoryState = 0;

    private int realWidth = 0;
    private int realHeight = 0;

    private boolean videoOpenSuccess = false;

    private String urlMd5;

    private boolean isChangeTaskId = false;
    private LinearLayout dlnaContainer;

    private LinearLayout dlnaSuccess;

    private int nowPosition = 0;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    // 定时刷新播放进度
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The refresh loop keeps itself alive only while enabled is true. Clearing it stops
            // the loop at the next tick, because nothing is reposted.
            if (enabled) {
                try {
                    int pos = aPlayer.getPosition();
                    // Whole seconds are truncated, so 125400 ms shows and seeks as 125.
                    int sec = pos / 1000;
                    tv_position.setText(updateTextViewWithTimeFormat(sec));
                    // The duration is read on every tick until it is accepted once, then never
                    // again.
                    if (!initDuration) {
                        int duration = aPlayer.getDuration();
                        int second = duration / 1000;
                        // A duration of 1999 ms gives 1 second and is rejected, so the seek bars
                        // keep their old max until a later tick reports more than one second.
                        if (second > 1) {
                            initDuration = true;
                            seekbar.setMax(second);
                            bottomSeekBar.setMax(second);
                            tv_duration.setText(updateTextViewWithTimeFormat(second));
                        }
                    }

                    // While the user drags, the top seek bar is left alone so the drag is not
                    // overwritten. The bottom bar always follows playback.
                    if (!isInSeekBar) {
                        seekbar.setProgress(sec);
                    }

                    bottomSeekBar.setProgress(sec);
                    // The loading overlay is hidden only after the buffer reports exactly 100. The
                    // flag is cleared first, so this runs once per request.
                    if (needHideLoading && aPlayer.getBufferProgress() == 100) {
                        needHideLoading = false;
                        if (loadingContainer.getVisibility() == View.VISIBLE) {
                            loadingContainer.setVisibility(View.GONE);
                            // The play button reappears only if the header bar is showing, so it
                            // stays in step with the other controls.
                            playBtn.setVisibility(header_bar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The loop reposts in finally, so an exception from the player or a view still
                    // keeps it running every interval ms. With an interval of 0 it reposts
                    // immediately.
                    handler.postDelayed(this, interval);
                }
            }
        }
    };
    boolean hasPermission = false;

    private boolean hdrFirstPre = false;

    private dlnaPlayConfig dlnaPlayConfig;

    private ListView ccCloud_list;

    private notchInfo mNotchInfo = new notchInfo();

    private class notchInfo{
        public boolean isNotchScreen = false;
        public int ctrlBarPaddingLeft = 0;
        public int ctrlBarPaddingRight = 0;
        public int lockBtnMarginStart = 0;

        public int NotchScreenHeight = 0;
    }

    private class urlIdInfo{
        String gcid;
        String cid;
        String urlTitle;
    }


    private boolean barEnabled = false;

    Runnable barRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing happens unless barEnabled is set. If the header is visible the bars are
            // hidden; otherwise the work is handed to barTimmer(0).
            if (barEnabled) {
                if (header_bar.getVisibility() == View.VISIBLE) {
                    hideBars();
                } else {
                    barTimmer(0);
                }
            }
        }
    };

    /**
     * This field is static, so its value is shared by every instance of the activity, not held per
     * screen.
     */
    private static boolean isHiding = false;

    // 轮询下载任务的速度与状态
    Runnable xlRunnable = new Runnable() {
        @Override
        public void run() {
           // The loop only runs while xlEnabled is set. It reposts itself every xlTime ms, which
           // is 2000.
           if (xlEnabled) {
                final XLTaskInfo taskInfo = ClientHelper.OOOOOO00.OO00OOOO().O000OOOO(taskId);
                long speed = taskInfo.mDownloadSpeed;
                int taskStatus = taskInfo.mTaskStatus;
                // The token check runs on every poll, but only while the timer flag is on, the
                // task is online and the status is 1.
                if (olTaskTimer && isOnline && taskStatus == 1) {
                    // The timestamp is in whole seconds: 1500000000999 ms becomes 1500000000.
                    long timestamp = System.currentTimeMillis() / 1000L;
                    JsInterface.checkTaskToken(taskId, timestamp);
                }
                if (speed > 0) {
                    // onShowSpeed makes the view visible only on the first poll with speed. Later
                    // polls only update the text.
                    if (!onShowSpeed) {
                        onShowSpeed = true;
                        xlSpeed.setVisibility(View.VISIBLE);
                    }
                    xlSpeed.setText(bytesToHuman(speed));
                    xlHandler.postDelayed(this, xlTime);
                } else {
                    onShowSpeed = false;
                    xlSpeed.setVisibility(View.GONE);
                    // With no speed and a status other than 1, this runnable stops reposting and
                    // calls xlTimmer(0). With status 1 it keeps polling even at zero speed.
                    if (taskStatus != 1) {
                        xlTimmer(0);
                    } else {
                        xlHandler.postDelayed(this, xlTime);
                    }
                }
            }
        }
    };

}
