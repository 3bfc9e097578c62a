/*
 * Plays one media url from the launching intent through APlayerAndroid, and adds touch gestures,
 * side panels, subtitle loading and search, recording, casting and external players around it.
 * onCreate reads the extras, lets initAplayer bind the views and register the player listeners,
 * applies the request headers, and opens the url last. From then on the open-complete,
 * first-frame, buffer, state, seek and play-complete listeners drive the UI. Three handler loops
 * refresh progress, auto-hide the bars and poll the download task, each switched on or off by a
 * flag that timmer, barTimmer or xlTimmer sets. Playback position is saved per urlMd5 in
 * player_speed and restored on the first frame; a decoder switch closes the player and moves
 * playerDecoder through 1 or 2, then 3 and 4, while it reopens, restores tracks and seeks back.
 */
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
import android.content.Intent;
import android.net.Uri;
import com.cyvobex.download.configapi.fileutil;
import com.king.camera.scan.CameraScan;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.provider.DocumentsContract;
import androidx.core.content.ContextCompat;
import com.cyvobex.download.configapi.CustomAdapter;
import com.cyvobex.download.configapi.ThrottleUtil;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.InputDialog;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.graphics.Bitmap;
import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.os.Bundle;
import androidx.lifecycle.ViewModelProvider;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Surface;
import androidx.annotation.NonNull;
import com.cyvobex.download.configapi.CustomVAdapter;
import com.cyvobex.download.configapi.MoveFrameLayout;
import com.cyvobex.download.configapi.ZxingQRCodeActivity;
import com.cyvobex.download.configapi.vTipInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.provider.Settings;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import com.hjq.permissions.permission.PermissionLists;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.umeng.analytics.MobclickAgent;
import android.graphics.PixelFormat;
import android.view.Display;
import com.google.gson.JsonObject;
import android.util.Base64;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.hjq.permissions.permission.base.IPermission;

/**
 * Player screen around APlayerAndroid. Seek, decoder switching, subtitle, info and recording
 * actions check videoOpenSuccess or read the player's live config, so they only make sense while
 * media is open.
 *
 * Full-screen video player screen. It turns single-finger drags into seek, brightness and volume
 * gestures, shows and hides the control bars, and configures and opens aPlayer from the intent
 * extras.
 *
 * Player screen built on APlayerAndroid, with panels for cloud subtitle search, playback speed and
 * audio presets.
 *
 * This full-screen player activity wires its controls to APlayerAndroid in initAplayer and tracks
 * decoder switching, buffering and seek state.
 */
public class AplayerActivity extends ComponentActivity implements View.OnClickListener {

    /**
     * Holds the external subtitle path, embedded subtitle index and audio track index that setYJJM
     * reads from the player before closing it, so HwChangeAudioState can put them back after the
     * reopen; empty strings mean there is nothing to restore.
     */
    public class SUBTITLECONFIG {
        public String SUBTITLE_FILE_NAME = "";

        public String SUBTITLE_CURLANG = "";

        public String AUDIO_TRACK_CURRENT = "";
    }

    /**
     * Poll interval in milliseconds for xlRunnable, used both for its own reposts and for every
     * xlTimmer start.
     */
    private static final int xlTime = 2000;

    private final boolean useLebo = true;

    /**
     * Bounds, as scale factors, for mCurrentScale during a pinch; onScale clamps the product into
     * 1.0..3.0 before converting it to screenBar progress.
     */
    private static final float SCALE_MAX = 3.0f;

    private static final float SCALE_MIN = 1.0f;

    /**
     * Full cookie from the intent, kept only when it contains FTN5K; parseWyUrl strips that name
     * from it and sendUrlCode sends it with its status probe.
     */
    private String ftnCookie = "";
    /**
     * Intent referer, kept here instead of being passed to the player when the cookie contains
     * FTN5K; a non-empty value is what lets sendUrlCode take its /ftn_handler/ branch.
     */
    private String ftnbt = "";
    /**
     * Whether double taps in the outer quarters of the screen seek; loaded in initAplayer and
     * changed only through setDoubleKjState.
     */
    private boolean double_kj_state = true;
    /**
     * Set by the hardware-decode-failed listener and not cleared anywhere in this class; while
     * true, set_jm_open is refused and setPlayerHWConfig skips the HDR output configs.
     */
    private boolean YJJMFAIL = false;

    /**
     * Chosen playback speed in percent as sent to config 104, where 100 is normal; long press
     * changes the live speed temporarily, and scaleWhite and ACTION_UP send this value back
     * afterwards.
     */
    private int nowPlaySpeed = 100;

    /**
     * Touch-down coordinates; the move handler measures drag distance from them, and pressedX
     * decides which screen quarter selects brightness or volume.
     */
    private float pressedX;
    private float pressedY;
    /**
     * Volume baseline in percent for a vertical drag on the right edge: 0..100 maps to the system
     * stream volume, and values above 100, up to 1000, become a player-side boost.
     */
    private int pressedVolume;
    /**
     * Brightness baseline in percent (1..100) for left-edge drags; it is read from system settings
     * at start, then updated and persisted when such a drag ends.
     */
    private int pressedBrightness;
    /**
     * Display size in pixels without system decorations, from getMetrics; realWidth and realHeight
     * hold the full size from getRealMetrics, and the layout code picks between the two by
     * orientation.
     */
    private int width;
    private int height;
    /**
     * Milliseconds after which barRunnable hides the control bars, once barTimmer(barTime) has
     * started it.
     */
    private final int barTime = 5000;
    private int currentPosition = 0;
    /**
     * Long-press speed in percent sent to config 104; only 200, 300 and 400 are used, and
     * setLongPressState and onLongPress turn any other value into 200.
     */
    private int long_press_speed = 200;

    private LinearLayout loadingContainer; // 加载控件容器
    private TextView loadingText;

    private LinearLayout setContainer; // 设置控件容器

    private LinearLayout recordContaner;
    private LinearLayout recordingBtn;
    private ImageView recordState;
    /**
     * True from startRecord until endRecord; while it is set, onTouchEvent consumes every touch,
     * showBars does nothing and back is refused.
     */
    private boolean isRecord;
    /**
     * Guards the record-position listener so it asks the player to end recording only once; a
     * manual stop sets it before ending.
     */
    private boolean isEndRecord = false;


    private TextView player_screen_v;
    private RelativeLayout player_screen_openbtn;
    private LinearLayout speedContainer; // 变速容器

    private ListView cc_list;

    /**
     * Seek step in seconds for back15press and go15press; setKjState accepts 5 and 10 and turns
     * anything else into 15.
     */
    private int nowKjState = 15;
    /**
     * Target second computed during a horizontal drag and applied in the delayed ACTION_UP work,
     * multiplied by 1000 for setPosition.
     */
    private int currentMovePosition;

    private FrameLayout main_player; // 主容器


    private SurfaceView holderView;
    private SurfaceView holderSubtitleView;
    private SurfaceView holderHdrBackView;

    /**
     * Window attributes captured in onCreate and reused by setBrightness, so brightness changes go
     * through the same object from which onCreate cleared the full-screen flag.
     */
    private WindowManager.LayoutParams laoutPrams; // 布局参数

    private boolean menuShowing; // 是否现在显示着菜单条

    private ImageView image15A;
    private ImageView image15B;


    private TextView v_title;


    private boolean mLock = false; // 是否锁定
    private ImageView v_player_lock_img; // 锁定按钮图标
    private LinearLayout lockBtn; // 锁定按钮
    /**
     * Set once a drag becomes a seek, brightness or volume action, and again on ACTION_UP;
     * onLongPress checks it so a long press after a drag leaves the speed alone. ACTION_DOWN
     * clears it.
     */
    private boolean stoped = false;

    private ConstraintLayout left_fast;
    private ConstraintLayout right_fast;
    private TextView left_fast_second;
    private TextView right_fast_second;
    /**
     * True while a long press holds the speed at long_press_speed; ACTION_UP or a second finger
     * (through scaleWhite) sends nowPlaySpeed again and clears it.
     */
    private boolean isLongClick = false;

    private TextView xlSpeed;
    /**
     * Switch for xlRunnable, set by xlTimmer; when it is false, a pending run returns without
     * reposting.
     */
    private boolean xlEnabled;
    /**
     * Set when the intent carries a positive taskId, so onResume restarts the download-speed
     * polling.
     */
    private boolean showXlSpeed;

    private View menuView; // 菜单容器
    private TextView hdrbackground_hdr_text;
    private LinearLayout hdrbackground_hdr;

    private LinearLayout hdrbackground;
    private ValueAnimator recordAnimator;
    private TextView recordMsg;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Pinch scale factor, kept in 1.0..3.0; scaleToProgress converts it to screenBar progress, and
     * it starts at progressToScale(50).
     */
    private float mCurrentScale;
    private float mScaleStartValue;
    private boolean isScaling = false;
    /**
     * Time at which the latest pinch started; for 200 ms afterwards onTouchEvent skips
     * single-finger handling, and onScaleEnd uses it to detect quick pinches.
     */
    private long scaleStartTime = 0L;
    /**
     * Blocks a second double-tap seek until the overlay fade started by the first one has
     * finished.
     */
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

    /**
     * Copy of the app config flag; when true, xlRunnable calls JsInterface.checkTaskToken on each
     * poll while an online task reports status 1.
     */
    private boolean olTaskTimer = false;
    /**
     * Media url being played. Local paths start with / and go through the download SDK proxy for
     * external players and casting; playErrorChangeTaskId replaces the url with a new proxy url.
     */
    private String url = "";
    private APlayerAndroid aPlayer = null;
    /**
     * Set when the intent's playState is online; it enables token checks, task pausing in
     * onDestroy and the task-based recovery after open errors.
     */
    private boolean isOnline;

    private ccSearchState searchState;

    private ImageView playerVH;
    private ImageView playerVolume;
    /**
     * Values are 0 none, 1 pressed, 2 horizontal seek, 3 brightness and 4 volume; ACTION_MOVE
     * chooses one per touch, and the delayed ACTION_UP work reads it again.
     */
    private int action; // 动作标记

    /**
     * Persisted decoder preference; setPlayerHWConfig turns it into config 209, and the
     * hardware-decode-failed listener switches it off.
     */
    private boolean useYJJM = true;
    private final boolean is318 = false;

    /**
     * Whether the seekbar maximum has been set from a duration over one second; until it has, the
     * progress runnable keeps reading the duration.
     */
    private boolean initDuration;
    /**
     * Delay in milliseconds between runs of the progress runnable, as last passed to timmer.
     */
    private int interval;
    private boolean isInSeekBar; // 是否正在拖动进度条
    /**
     * Cleared by the progress runnable once getBufferProgress reaches 100, and by the buffer
     * listener when it reports 100.
     */
    private boolean needHideLoading = false; // 是否需要隐藏加载界面


    private TextView ccSpeed;
    private SeekBar ccSekBar;
    private SeekBar ccSekBar2;

    /**
     * Title, plus the gcid and cid that initSpeedSql finds in the download tables; showCaption
     * sends all three to the subtitle search.
     */
    private urlIdInfo urlInfo = new urlIdInfo();

    /**
     * Decoder rebuild stage. 0 is the first open; 1 or 2 means setYJJM closed the player
     * (switching off or on); 3 means tracks were restored and a seek back issued on the first
     * frame; 4 means that seek completed. Only stage 0 runs autoChineseCc and the history resume,
     * and the 0x1 reopen runs only in stages 1 and 2.
     */
    private int playerDecoder = 0;

    /**
     * Track choices that setYJJM captures and HwChangeAudioState replays after the reopen.
     */
    private SUBTITLECONFIG subtitleConfig = new SUBTITLECONFIG();
    private LinearLayout ccloadingContainer;

    private LinearLayout videoInfoContainer;

    private LinearLayout playBtn;
    private LinearLayout audioContainer;
    private ListView audio_list;

    /**
     * True when the screen starts in portrait; onCreate then calls setvh_state to apply the
     * portrait layout before opening the media.
     */
    private boolean ifUserSetVh = false;
    /**
     * Set when the first frame after a seek renders, or when setHistoryState inserts a new row;
     * changeSpeedSql reads it together with urlMd5.
     */
    private boolean sqlUse;

    private SeekBar bottomSeekBar;
    private ImageView playBtn_img;

    /**
     * Whether the thin bottom progress bar is hidden; persisted under hideBottomProgress.
     */
    private boolean hideBottomProgress;
    /**
     * Set by setPlayerHWConfig when the display reports an HDR type while hardware decoding is on;
     * the video info panel shows it.
     */
    private boolean is_display_support_hdr = false;
    /**
     * True when the opened media reports config 234 as 1; picture mode and aspect changes then
     * resize holderView through hdrChangeWidth instead of setting player configs.
     */
    private boolean isNowHDRPlay = false;

    /**
     * Three separate handlers, so timmer, barTimmer and xlTimmer can each remove only their own
     * runnable before reposting it.
     */
    private final Handler handler = new Handler();
    private final Handler barHandler = new Handler();
    private final Handler xlHandler = new Handler();

    /**
     * Display mode: 0 fits the video inside the screen, 1 stretches it to the screen, 2 covers the
     * screen with cropping, as playerPmSet and hdrChangeWidth apply them.
     */
    private int playerPm = 0;

    /**
     * Aspect choice: 0 keeps the source ratio, 1 forces 4:3, 2 forces 16:9; playerHmSet applies it
     * and hdrChangeWidth reads it during HDR playback.
     */
    private int hmSet = 0;

    /**
     * Tracks whether xlSpeed is already shown, so the view is made visible once rather than on
     * every poll.
     */
    private boolean onShowSpeed;

    /**
     * Y position at touch-down; brightness and volume offsets are measured from it, so the whole
     * drag counts and not just the last step.
     */
    private float movedY;


    /**
     * Download SDK task id from the intent, or -1; jumpUrlFile replaces it with a new id when it
     * recreates the task.
     */
    private long taskId = -1;
    private LinearLayout ccContainer;
    private ImageView powerImage;

    private SwitchButton sbtn;
    private LinearLayout ccSetContainer;

    /**
     * Shared database from AppContext; initSpeedSql reads the download tables, and changeSpeedSql
     * and setHistoryState read and write player_speed.
     */
    private SqlBase speedSQL = null;
    /**
     * Duration in seconds captured at ACTION_DOWN, or -1 when the player reports no duration,
     * which disables drag seeking for that touch.
     */
    private int totalPosition;

    private LinearLayout voiceContainer;


    /**
     * Short language codes mapped to display names; LanguageCodeISO639 checks this map first with
     * a lowercased key, so keys that also appear in later maps, such as china and chs, resolve
     * here.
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
     * Full English language names and subtitle tags, checked after isoCodeMapPrimary.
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
     * Region and variant names; this is the last table LanguageCodeISO639 tries before returning
     * the lowercased input.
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
    /**
     * Last volume percent shown during a drag, possibly above 100 while boosting; it becomes
     * pressedVolume when the drag ends.
     */
    private float currentVolume;
    /**
     * Maximum STREAM_MUSIC index, the divisor when percent is converted to system volume and back.
     */
    private int maxVolume;
    private int currentBrightness;
    private SeekBar seekbar;
    private SeekBar screenBar;

    private TextView tv_position;
    private TextView tv_duration;

    private ListView dlna_list;

    private LinearLayout noneCcCloudList;

    /**
     * Whether the loading view was visible at touch-down; autoHideMsg shows it again after a drag
     * tip, because showPlayerTip hides it outside full screen.
     */
    private boolean onShowingLoading = false;

    /**
     * Switch for the progress runnable, set by timmer.
     */
    private boolean enabled;

    private String downloadPath;
    /**
     * History mode from the settings panel: setHistoryState() resumes from saved progress only in
     * modes 0 and 1, and changeSpeedSql saves only while the mode is at most 2.
     */
    private int nowHistoryState = 0;

    /**
     * Full physical display size from getRealMetrics, including system bars; HDR layout in
     * landscape and panel widths in portrait use it.
     */
    private int realWidth = 0;
    private int realHeight = 0;

    /**
     * Set by the open-complete listener on success and cleared in setYJJM and onDestroy; seek,
     * info, record, decoder-switch and gesture actions check it.
     */
    private boolean videoOpenSuccess = false;

    /**
     * Key of this media's row in player_speed: an MD5 of the url with local hosts normalized, or
     * the intent's playerKey when one is given.
     */
    private String urlMd5;

    /**
     * Set once jumpUrlFile has recreated the task; a later open error then shows the error tip
     * instead of trying again.
     */
    private boolean isChangeTaskId = false;
    private LinearLayout dlnaContainer;

    private LinearLayout dlnaSuccess;

    /**
     * Position in milliseconds that setYJJM saves and that the reopened player seeks to after
     * rendering its first frame.
     */
    private int nowPosition = 0;

    /**
     * Main-looper handler for delayExecute; the three handlers above use the looper of the thread
     * that creates the activity.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    // 定时刷新播放进度
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes the position text and both seekbars every interval ms while enabled;
            // timmer(0) stops the loop by clearing enabled, so the next run returns without
            // reposting.
            if (enabled) {
                try {
                    int pos = aPlayer.getPosition();
                    int sec = pos / 1000;
                    tv_position.setText(updateTextViewWithTimeFormat(sec));
                    if (!initDuration) {
                        int duration = aPlayer.getDuration();
                        int second = duration / 1000;
                        // Durations of one second or less are treated as unknown; the maximum is
                        // set from the first larger value and then not read again.
                        if (second > 1) {
                            initDuration = true;
                            seekbar.setMax(second);
                            bottomSeekBar.setMax(second);
                            tv_duration.setText(updateTextViewWithTimeFormat(second));
                        }
                    }

                    // The main seekbar is left alone while the user drags it, so the thumb does
                    // not jump back; the bottom bar follows in every case.
                    if (!isInSeekBar) {
                        seekbar.setProgress(sec);
                    }

                    bottomSeekBar.setProgress(sec);
                    // Fallback for hiding the loading view when the buffer listener has not done
                    // so; the play button reappears only if the top bar is showing.
                    if (needHideLoading && aPlayer.getBufferProgress() == 100) {
                        needHideLoading = false;
                        if (loadingContainer.getVisibility() == View.VISIBLE) {
                            loadingContainer.setVisibility(View.GONE);
                            playBtn.setVisibility(header_bar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Reposting in finally keeps the loop running even when a player call throws.
                    handler.postDelayed(this, interval);
                }
            }
        }
    };
    /**
     * Whether the save permissions were granted when the screen opened; without them no progress
     * is read or written.
     */
    boolean hasPermission = false;

    /**
     * Set by the first-frame listener; changeSpeedSql writes nothing before it is set, so
     * positions from before the first frame are not stored.
     */
    private boolean hdrFirstPre = false;

    private dlnaPlayConfig dlnaPlayConfig;

    private ListView ccCloud_list;

    /**
     * Notch height plus the original paddings and margin, captured in onCreate so notchScreenAuto
     * can add or remove the notch inset on rotation.
     */
    private notchInfo mNotchInfo = new notchInfo();

    /**
     * Plain value holder; isNotchScreen gates every use of the other fields in notchScreenAuto.
     */
    private class notchInfo{
        public boolean isNotchScreen = false;
        public int ctrlBarPaddingLeft = 0;
        public int ctrlBarPaddingRight = 0;
        public int lockBtnMarginStart = 0;

        public int NotchScreenHeight = 0;
    }

    /**
     * Filled by initSpeedSql; gcid and cid stay null when no row with a gcid longer than 30
     * characters matches the title.
     */
    private class urlIdInfo{
        String gcid;
        String cid;
        String urlTitle;
    }


    /**
     * Switch for barRunnable, set by barTimmer.
     */
    private boolean barEnabled = false;

    /**
     * Runs barTime ms after barTimmer: it hides the bars if they are visible, otherwise it
     * switches the timer off.
     */
    Runnable barRunnable = new Runnable() {
        @Override
        public void run() {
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
     * Static flag that stops showPlayerTip from starting a second hide while the first fade-out
     * runs; fadeOutAnimation clears it when any fade-out ends.
     */
    private static boolean isHiding = false;

    // 轮询下载任务的速度与状态
    Runnable xlRunnable = new Runnable() {
        @Override
        public void run() {
           // Polls the task every xlTime ms. While bytes are flowing it shows the speed; when the
           // speed is not positive it hides the label, and keeps polling only while the status is
           // 1.
           if (xlEnabled) {
                final XLTaskInfo taskInfo = ClientHelper.getInstance().getSdk().getTaskInfo(taskId);
                long speed = taskInfo.mDownloadSpeed;
                int taskStatus = taskInfo.mTaskStatus;
                // The token check uses the current Unix time in seconds and runs on each poll that
                // meets all three conditions.
                if (olTaskTimer && isOnline && taskStatus == 1) {
                    long timestamp = System.currentTimeMillis() / 1000L;
                    JsInterface.checkTaskToken(taskId, timestamp);
                }
                if (speed > 0) {
                    if (!onShowSpeed) {
                        onShowSpeed = true;
                        xlSpeed.setVisibility(View.VISIBLE);
                    }
                    xlSpeed.setText(bytesToHuman(speed));
                    xlHandler.postDelayed(this, xlTime);
                } else {
                    onShowSpeed = false;
                    xlSpeed.setVisibility(View.GONE);
                    // Any status other than 1 ends the polling; onResume or playErrorChangeTaskId
                    // can start it again.
                    if (taskStatus != 1) {
                        xlTimmer(0);
                    } else {
                        xlHandler.postDelayed(this, xlTime);
                    }
                }
            }
        }
    };


    /**
     * Handles the two requests this screen starts: 300 from the subtitle file picker and 400 from
     * the QR scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300: 选择字幕文件
        if (requestCode == 300 && resultCode == RESULT_OK) {
            Uri uri = data.getData();

            try {
                String str = fileutil.getPath(AplayerActivity.this, uri);
                // The path must resolve and end with one of six subtitle suffixes, matched without
                // the dot; the file is then loaded and the subtitle list rebuilt with its last row
                // selected.
                if (str != null && (str.endsWith("ass") || str.endsWith("smi") || str.endsWith("srt") || str.endsWith("ssa") || str.endsWith("stl") || str.endsWith("psb"))) {
                    startSendAplayerSubtitle(str);
                    readCcList(true);
                } else {
                    BaseTool.showNormalToast("请选择正确的字幕文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 400: 扫码结果
        else if (requestCode == 400 && resultCode == RESULT_OK) {
            try {
                String re=data.getStringExtra(CameraScan.SCAN_RESULT);
                // An empty scan result is ignored; anything else goes to the casting manager as a
                // QR code.
                if(!Objects.equals(re, "")){
                    AppContext.getInstance().getLeboManager().searchQrCode(re);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    // 无字幕
    private void showCcCloudNone(){
        // Shared end state for cloud searches that fail, return an empty array or return a body
        // that is not an array.
        ccloadingContainer.setVisibility(View.GONE);
        ccCloud_list.setVisibility(View.GONE);
        noneCcCloudList.setVisibility(View.VISIBLE);
    }


    // 发送字幕给aplayer
    private void startSendAplayerSubtitle(String str) {
        // Config 503 takes the subtitle path, and a negative return means the player rejected it;
        // on success config 504 is set to 1 and the switch opened so the subtitle shows.
        int resSubtitle = aPlayer.setConfig(503, str);
        if (resSubtitle < 0) {
            BaseTool.showNormalToast("字幕加载失败");
        } else {
            aPlayer.setConfig(504, "1");
            sbtn.open();
            BaseTool.showNormalToast("字幕加载成功");
        }
    }



    // 读取字幕
    private void startReadSubTitle(String str){
        // Closes the open side panel, then loads a cloud subtitle url, reusing a cached copy in
        // the subtitle folder when one exists.
        startSlideOutAnimation(menuView,true);
        String[] split = str.split("\\.");
        // The cache name is the MD5 of the url plus the text after its last dot, so a url ending
        // in b.srt gives <md5>.srt, and the same url finds the same file again.
        String subtitleSaveName=BaseTool.getStrMD5(str)+"."+split[split.length-1];
        File file = new File(AppContext.getInstance().getSubtitlePath() + subtitleSaveName);
        if(file.exists()){
            startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
        }
        else {
            loadingContainer.setVisibility(View.VISIBLE);
            loadingText.setText("字幕读取");

            // A fresh client with 10-second timeouts for this one request; the loading view stays
            // up until one of the callbacks hides it.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().
                    readTimeout(10, TimeUnit.SECONDS).
                    connectTimeout(10, TimeUnit.SECONDS).
                    writeTimeout(10,TimeUnit.SECONDS).
                    build();

            // 创建请求
            Request request = new Request.Builder()
                    .url(str)
                    .get()
                    .build();

            // 发送异步请求
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 请求失败时的回调方法
                    runOnUiThread(()->{
                        BaseTool.showNormalToast("字幕文件读取失败");
                        loadingContainer.setVisibility(View.GONE);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // 请求成功时的回调方法
                    // The body is read here, off the main thread, and closed with the response. An
                    // error status (such as 404) is a failure, so it is never cached as the subtitle.
                    byte[] body;
                    try (ResponseBody responseBody = Objects.requireNonNull(response.body())) {
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        body = responseBody.bytes();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    // The downloaded bytes are wrapped in a stream so the UI-thread block below
                    // can copy them to the file in 1 MB chunks.
                    InputStream in = new ByteArrayInputStream(body);

                    // 在主线程中更新 UI
                    runOnUiThread(() -> {
                        loadingContainer.setVisibility(View.GONE);
                        File file = new File(AppContext.getInstance().getSubtitlePath() + subtitleSaveName);
                        // Checked again on the UI thread because another download of the same url
                        // may have written the file in the meantime; that copy is then used.
                        if(file.exists()){
                            startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
                        }
                        else {
                            file = new File(AppContext.getInstance().getSubtitlePath(), subtitleSaveName);
                            try (FileOutputStream fos = new FileOutputStream(file)) {

                                byte[] buffer = new byte[1024 * 1024]; // 定义一个缓冲区
                                int len;
                                while ((len = in.read(buffer)) != -1) {
                                    // 每次读取 1M 的数据到缓冲区
                                    fos.write(buffer, 0, len);
                                }

                                fos.flush(); // 清空缓冲区，确保写入完整

                                startSendAplayerSubtitle(AppContext.getInstance().getSubtitlePath()+subtitleSaveName);
                            } catch (IOException e) {
                                BaseTool.showNormalToast("字幕文件读取失败");
                            }
                        }
                    });
                }
            });
        }
    }




    /**
     * Single dispatcher, chosen by view id, for every button that initAplayer registers with this
     * listener.
     */
    @Override
    public void onClick(View view) {

        // Stops bar auto-hide for the duration of the click; the call at the end restarts it, but
        // branches that return early leave it stopped.
        barTimmer(0);
        int viewId = view.getId();


        // State 4 means playing, so the button toggles between pause and play; before the player
        // exists it does nothing.
        if (viewId == R.id.vplayBtn) {
            if (aPlayer != null) {
                // state 4: playing
                if (aPlayer.getState() == 4) {
                    aPlayer.pause();
                } else {
                    aPlayer.play();
                }
            }
        }else if(viewId == R.id.v_back){

            finish();

        }


        else if(viewId == R.id.double_kj_open){
            setDoubleKjState(true,true);
        }else if(viewId == R.id.double_kj_close){
            setDoubleKjState(false,true);
        }

        else if(viewId == R.id.ccsearchbtn){

            // Only one search runs at a time. Otherwise the video pauses and a dialog, prefilled
            // with the last search name, asks for a name of at least two characters after
            // trimming.
            if(searchState.isSearch()){
                BaseTool.showNormalToast("正在搜索中");
                return;
            }else{
                aPlayer.pause();
                InputDialog inputDialog= new InputDialog("搜索字幕", "请输入媒体文件名",
                        "确定", "取消",searchState.getSearchName()).setCancelable(false);
                inputDialog.setOkButton((baseDialog, v, inputStr) -> {
                    if(inputStr.trim().length()>1){
                        searchCcClick(inputStr);
                        return false;
                    }else{
                        BaseTool.showNormalToast("请输入正确的媒体文件名");
                        return true;

                    }
                }).show();
            }
        }
        else if(viewId == R.id.ccSetting){
            ccContainer.setVisibility(View.GONE);
            // Each subtitle control is disabled when the player reports 0 for its capability
            // config: 513 for ccSekBar and 512 for ccSekBar2.
            ccSekBar.setEnabled(!aPlayer.getConfig(513).equals("0"));
            ccSekBar2.setEnabled(!aPlayer.getConfig(512).equals("0"));
            // Config 516 is stored as 80 plus ccSekBar progress, so -1 shows the default 20 and a
            // stored 110 shows 30.
            int temp=Integer.parseInt(aPlayer.getConfig(516));
            if(temp==-1){
                ccSekBar.setProgress(20);
            }else{
                ccSekBar.setProgress(temp-80);
            }
            temp=Integer.parseInt(aPlayer.getConfig(515));
            if(temp==-1){
                ccSekBar2.setProgress(0);

            }else{
                ccSekBar2.setProgress(temp);

            }

            // When config 511 is 1 the sync controls are enabled, and config 509, a delay in
            // milliseconds, is shown in seconds, e.g. 1500 as 1.5s.
            if(aPlayer.getConfig(511).equals("1")){
                ccBack.setEnabled(true);
                ccGo.setEnabled(true);
                ccRefresh.setEnabled(true);
                ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", Double.parseDouble(aPlayer.getConfig(509))/1000));

            }else{
                ccSpeed.setText("0.0s");
            }
            startSlideInAnimation(ccSetContainer);
        }

        else if(viewId == R.id.cccloud){
            // When m_player_caption_v is set, the shared WebView's state script must answer with
            // UvSuccess before the cloud panel opens; otherwise the configured error tip is shown.
            if(AppContext.getInstance().userAplayerState.m_player_caption_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        showCaption();
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);

                    }
                }));

            }else{
                showCaption();
            }
        }
        else if(viewId == R.id.video_info_btn){
            if(!videoOpenSuccess){
                BaseTool.showNormalToast("媒体尚未准备就绪");
            }else{
                showVideoInfo();
            }
        }


        else if(viewId == R.id.ccBack){
         if(aPlayer.getConfig(511).equals("1")){
             // Each press moves the subtitle delay by 500 ms; starting from 0, two presses give
             // -1000, shown as -1.0s.
             int temp=Integer.parseInt(aPlayer.getConfig(509))-500;
             aPlayer.setConfig(509, temp +"");
             ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", temp/1000.0));
         }else{
             BaseTool.showNormalToast("字幕同步不可用");
         }
        }
        else if(viewId == R.id.ccGo){
            if(aPlayer.getConfig(511).equals("1")){
                int temp=Integer.parseInt(aPlayer.getConfig(509))+500;
                aPlayer.setConfig(509, temp +"");
                ccSpeed.setText(String.format(Locale.CHINA,"%.1fs", temp/1000.0));

            }else{
                BaseTool.showNormalToast("字幕同步不可用");
            }
        }
        else if(viewId == R.id.ccRefresh){
            if(aPlayer.getConfig(511).equals("1")){
                // Resets the subtitle delay to zero.
                aPlayer.setConfig(509, "0");
                ccSpeed.setText("0.0s");

            }else{
                BaseTool.showNormalToast("字幕同步不可用");
            }
        }
        else if(viewId == R.id.ccChoose){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Setting the picker's starting folder needs API 26; older systems open the picker's
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,  Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
            }
            try {
                startActivityForResult(Intent.createChooser(intent, "选择字幕文件"), 300);
            } catch (android.content.ActivityNotFoundException ex) {
                BaseTool.showErrorToast("没有文件管理器");
            }
        }

        else if(viewId == R.id.back15){
               back15press();
        }else if(viewId == R.id.go15){
           go15press();
        }

        else if(viewId == R.id.changeDlna){
           AppContext.getInstance().getLeboManager().pausePlay();
        }

        else if(viewId == R.id.exitDlna  ||viewId == R.id.exitDlnaImg){
            AppContext.getInstance().getLeboManager().stopPlay();
            dlnaSuccess.setVisibility(View.GONE);
        }







        else if (viewId == R.id.player_record_btn) {
            // Marks the end as requested so the position listener does not end the recording a
            // second time; if the player is no longer recording, only the UI is reset.
            isEndRecord=true;
            if(aPlayer.isRecording()){
                aPlayer.endRecord();
            }else{
                endRecord();
            }
        }

        else if (viewId == R.id.btn_record) {
                if(!videoOpenSuccess){
                    BaseTool.showErrorToast("资源尚未打开");
                    return;
                }else{
                    if(isNowHDRPlay){
                        BaseTool.showNormalToast("HDR原彩画质不支持录制");
                        return;
                    }else{
                        // Without save permission, the request dialog is shown and this tap ends;
                        // recording can start on a later tap once permission is granted.
                        List<IPermission> permission=BaseTool.setSavePermission();
                        if(!XXPermissions.isGrantedPermissions(this, permission)) {
                            XXPermissions.with(this)
                                    .permissions(permission)
                                    .interceptor(new PermissionInterceptor())
                                    .description(new PermissionDescription())
                                    .request((permissions, all) -> all.isEmpty());
                            return;
                        }else{
                            int pos=aPlayer.getPosition();
                            // Time left in ms, keeping 3 s clear of the end: duration 600000 at
                            // position 100000 leaves 497000. Anything at or below 3000 ms is
                            // refused.
                            int end=aPlayer.getDuration()-pos-3000;
                            if(end <=3000){
                                BaseTool.showErrorToast("播放时间较短无法录制");
                                return;
                            }else{
                                String recordName="SYXZrecorder"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis()))+".mp4";
                                if(AppContext.getInstance().getRecordPath()==null){
                                    BaseTool.setPermission();
                                }
                                String recordFullPath=AppContext.getInstance().getRecordPath()+recordName;
                                if(BaseTool.createFile(recordFullPath)){
                                    try {
                                        isEndRecord=false;
                                        // The length is capped at 60000 ms, so the example above
                                        // records one minute; the speed is reset to normal before
                                        // recording starts.
                                        end=Math.min(end, 1000 * 60);
                                        if(nowPlaySpeed !=100){
                                            nowPlaySpeed=100;
                                            aPlayer.setConfig(104,"100");
                                        }
                                        isRecord=true;
                                        if(header_bar.getVisibility()==View.VISIBLE){
                                            hideBars();
                                        }
                                        aPlayer.play();
                                        recordMsg.setText("录制准备中");
                                        recordContaner.setVisibility(View.VISIBLE);
                                        recordingBtn.setVisibility(View.VISIBLE);
                                        recordAnimator.start();
                                        int finalEnd = end;
                                        aPlayer.startRecord(recordFullPath);
                                        // Positions above finalEnd end the recording once; below
                                        // it the on-screen time updates at most every 500 ms
                                        // through ThrottleUtil.
                                        aPlayer.setOnRecordPositionListener(pos_ms -> {
                                            if(pos_ms> finalEnd){
                                                if(!isEndRecord){
                                                    isEndRecord=true;
                                                    aPlayer.endRecord();
                                                }
                                            }else{
                                                ThrottleUtil.throttle("APLAYER_RECORD_TIP", 500L, () -> recordMsg.setText(String.format("正在录制视频 %s", updateTextViewWithTimeFormat(pos_ms / 1000))),true);
                                            }
                                        });
                                        // When the player reports the end, the recording UI is
                                        // reset and the saved file is offered in recordSuccess.
                                        aPlayer.setOnRecordEndListener(() -> {
                                            endRecord();
                                            recordSuccess(AppContext.getInstance().getRecordPath()+recordName);

                                        });
                                    } catch (Exception e) {
                                        BaseTool.showErrorToast("录制失败");
                                        endRecord();
                                    }
                                }else{
                                    BaseTool.showErrorToast("录制失败，文件创建失败");
                                    return;
                                }
                            }



                        }
                    }
                }


        }


        else if (viewId == R.id.player_ex_playe) {
            if (videoOpenSuccess) {
                String url=this.url;
               // Local paths become the download SDK's proxy url, and /ftn_handler/ links are
               // rewritten by parseWyUrl unless they contain gzi-, which are refused; other urls
               // pass unchanged.
               if(url.startsWith("/")){
                   url=AppContext.getInstance().getXl().SDK_getProxyLocalUrl(this.url);
               }else if(url.contains("/ftn_handler/")){
                   if (url.contains("gzi-")){
                       BaseTool.showNormalToast("当前预览视频暂不支持调用外部播放器，可添加下载后再试");
                       return;
                   }else{
                       url=parseWyUrl(url);
                   }
               }
                aPlayer.pause();
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser =Intent.createChooser(intent,"选择外部播放器");
                    // Keep this app's own activities out of the chooser
                    if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                        List<ComponentName> excludeComponents = new ArrayList<>();
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
                        for (ResolveInfo info : resInfo) {
                            String packageName = info.activityInfo.packageName;
                            if (packageName.contains("cyvobex")) {
                                excludeComponents.add(new ComponentName(packageName, info.activityInfo.name));
                            }
                        }
                        if (!excludeComponents.isEmpty()) {
                            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toArray(new ComponentName[0]));
                        }
                    }
                    startActivity(chooser);


                }catch (Exception e){
                    try{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "video/*");
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            BaseTool.showErrorToast("没有找到可以播放的应用");
                        } catch (SecurityException se) {
                            BaseTool.showErrorToast("无法启动外部播放器");
                        }
                    }
                }
            } else {
                BaseTool.showNormalToast("等待打开媒体文件");
            }
        }


        else if (viewId == R.id.btn_airPlay) {
            String url=this.url;
            if(url.startsWith("/")){
                url=AppContext.getInstance().getXl().SDK_getProxyLocalUrl(this.url);
            }else if(url.contains("/ftn_handler/")){
                if (url.contains("gzi-")){
                    BaseTool.showNormalToast("当前预览视频暂不支持投屏，可添加下载后再试");
                    return;
                }else{
                    url=parseWyUrl(url);
                }
            }
            // Loopback addresses are unreachable for the receiver; use the device's LAN address
            if(url.contains("127.0.0.1")){
                try {
                    InetAddress inetAddress=BaseTool.getLocalIpAddress(this);
                    String lanAddress=null;
                    if(inetAddress!=null){
                        lanAddress=inetAddress.getHostAddress();
                    }
                    if(lanAddress!=null){
                        url = url.replace("127.0.0.1", lanAddress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
             // Built anew on each tap from the title, the rewritten url, the player and the two
             // status views that the casting manager updates.
             dlnaPlayConfig = new dlnaPlayConfig(v_title.getText().toString(), url, aPlayer, dlnaSuccess,findViewById(R.id.dlnaTitle));

            hideBars();
            startSlideInAnimation(dlnaContainer);
            // A device search starts here only when the list is empty; the refresh and state
            // buttons start a new search at any time.
            if (dlna_list.getCount()<=0){
                AppContext.getInstance().getLeboManager().startSearch(this, dlna_list, dlnaPlayConfig);
            }
        }

        else if (viewId == R.id.refreshLeboSearch ||viewId == R.id.leboSearchStateButton ) {
            AppContext.getInstance().getLeboManager().startSearch(this, dlna_list, dlnaPlayConfig);
        }

        else if (viewId == R.id.v_speed) {
            hideBars();
            startSlideInAnimation(speedContainer);
        }
        else if (viewId == R.id.btn_voice) {
            hideBars();
            startSlideInAnimation(voiceContainer);
        }

        else if (viewId == R.id.v_screen) {
             readCcList(false);
            hideBars();
            startSlideInAnimation(ccContainer);
        }


        else if (viewId == R.id.v_video_audio) {
            // Config 402 lists audio tracks separated by ; with two comma-separated fields each;
            // parentheses become brackets for display.
            String s=aPlayer.getConfig(402).replace("(", "[").replace(")", "]");
             if(!s.equals("")){
                 List<String> datas=new ArrayList<>();
                 String[] s1=s.split(";");
                 for(String j1:s1){
                     // Each entry needs two fields: for eng,English the first field maps through
                     // isoCodeMapPrimary, while the second, found in none of the maps, comes back
                     // as english.
                     String[] j2=j1.split(",");
                     String j3="["+LanguageCodeISO639(j2[0],1)+"] - "+LanguageCodeISO639(j2[1],1);
                     datas.add(j3);
                 }
                 // The adapter also receives the current index from config 403; a tap writes the
                 // tapped row's index back to 403.
                 CustomAdapter adapter = new CustomAdapter(this, R.layout.item_speed,datas,Integer.parseInt(aPlayer.getConfig(403)));
                 audio_list.setAdapter(adapter);
                 audio_list.setOnItemClickListener((parent, view1, position, id) -> {
                     adapter.setSelected(position);
                     adapter.notifyDataSetChanged();
                     aPlayer.setConfig(403,position+"");
                     BaseTool.showNormalToast("切换音轨");
                 });
                 hideBars();
                 startSlideInAnimation(audioContainer);
             }else{
                 BaseTool.showNormalToast("无音轨选择");
             }
        }


        else if (viewId == R.id.playerVolume) {
            // Config 420 flips between 0 and 1 together with the icon; the open-complete and
            // seek-complete listeners also set it during a decoder rebuild without updating this
            // icon.
            if (aPlayer.getConfig(420).equals("0")) {
                playerVolume.setImageResource(R.drawable.btn_volume_0);
                aPlayer.setConfig(420, "1");
            } else {
                playerVolume.setImageResource(R.drawable.btn_volume);
                aPlayer.setConfig(420, "0");
            }
        }else if (viewId == R.id.v_player_lock) {
            // Unlocking restores the plain lock background and shows the bars; locking hides them,
            // and onTouchEvent then skips the gesture detectors until unlock.
            if(mLock){
                mLock=false;
                v_player_lock_img.setImageResource(R.drawable.lock_open_right);
                lockBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.player_lock_play_circular_bg_black));
                showBars();
            }else{
                mLock=true;
                v_player_lock_img.setImageResource(R.drawable.lock);
                BaseTool.showNormalToast("屏幕已锁定");
                hideBars();
                lockBtn.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.player_lock_play_circular_bg_black_choose));
            }
        }

        else if (viewId == R.id.v_video_set) {
            hideBars();
            startSlideInAnimationKeepSize(setContainer);
        }

        else if (viewId == R.id.screenRefresh) {
            resetScale();
        }

        else if (viewId == R.id.v_mobile_vh) {
            // Toggles between portrait and sensor landscape, updating the full-screen flag, system
            // bars, notch padding and tip position for the new orientation.
            int currentOrientation =getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
                lockBtn.setVisibility(View.GONE);
                AppContext.isFullScreen=false;
                playerVH.setImageResource(R.drawable.fullscreen);
                findViewById(R.id.v_time_lock).setVisibility(View.GONE);
                quitFullScreen();
                ImmersionBar.with(this).fullScreen(false).hideBar(BarHide.FLAG_SHOW_BAR).fitsSystemWindows(true).init();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                notchScreenAuto(0);
                tipMargin(false);
            }else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lockBtn.setVisibility(View.VISIBLE);
                AppContext.isFullScreen=true;
                playerVH.setImageResource(R.drawable.fullscreen_exit);
                findViewById(R.id.v_time_lock).setVisibility(View.VISIBLE);
                setFullScreen();
                ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).fitsSystemWindows(false).init();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                notchScreenAuto(1);
                tipMargin(true);
            }
            // Any zoom, meaning screenBar progress other than 50, is reset after the rotation.
            if(screenBar.getProgress()!=50){
                resetScale();
            }

        }else if(viewId == R.id.set_jm_close){
            // The switch runs only when the state actually changes, because setYJJM closes and
            // reopens the media.
            if(useYJJM){
                setYJJM(false);
            }
        }
        else if(viewId == R.id.set_jm_open){
            // After a hardware decode failure, switching on is refused.
            if(YJJMFAIL){
                BaseTool.showErrorToast("设备不支持硬解该视频");
                return;
            }else{
                if(!useYJJM){
                    setYJJM(true);
                }
            }
        }

        else if(viewId == R.id.set_jy_1){
            setHistoryState(0,true);
        } else if(viewId == R.id.set_jy_2){
            setHistoryState(1,true);
        }else if(viewId == R.id.set_jy_3){
            setHistoryState(2,true);
        }



        else if(viewId == R.id.set_kj_15){
            setKjState(15,true);
        } else if(viewId == R.id.set_kj_10){
            setKjState(10,true);
        }else if(viewId == R.id.set_kj_5){
            setKjState(5,true);
        }

        else if(viewId == R.id.set_ca_4){
            // The 3x and 4x long-press speeds wait for the WebView state script when
            // m_player_long_speed_v is set; 2x is applied directly.
            if(AppContext.getInstance().userAplayerState.m_player_long_speed_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        setLongPressState(400,true);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            }else{
                setLongPressState(400,true);
            }
        } else if(viewId == R.id.set_ca_3){
            if(AppContext.getInstance().userAplayerState.m_player_long_speed_v){
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                    if (s.contains(getString(R.string.UvSuccess))) {
                        setLongPressState(300,true);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            }else{
                setLongPressState(300,true);
            }
        }else if(viewId == R.id.set_ca_2){
            setLongPressState(200,true);
        }

        else if(viewId == R.id.set_hz_open){
            // Enhancement (config 305) is ignored during HDR playback; when m_player_screen_v is
            // set it waits for the state script, and that path also uses a different highlight
            // colour.
            if(!isNowHDRPlay){
                if(AppContext.getInstance().userAplayerState.m_player_screen_v){
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), s -> {
                        if (s.contains(getString(R.string.UvSuccess))) {
                            set_hz_open.setTextColor(Color.parseColor("#FCD781"));
                            set_hz_close.setTextColor(Color.parseColor("#ccffffff"));
                            BaseTool.showNormalToast("画质增强已开启");
                            aPlayer.setConfig(305,"1");
                        } else {
                            BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                        }
                    }));
                }else{
                    set_hz_open.setTextColor(Color.parseColor("#6bdddd"));
                    set_hz_close.setTextColor(Color.parseColor("#ccffffff"));
                    BaseTool.showNormalToast("画质增强已开启");
                    aPlayer.setConfig(305,"1");
                }
            }
        } else if(viewId == R.id.set_hz_close){
            if(!isNowHDRPlay){
                close305();
                aPlayer.setConfig(305,"0");
                BaseTool.showNormalToast("画质增强已关闭");
            }
        }

        else if(viewId == R.id.set_db_close){
            setHideBottomProgress(true,true);
        } else if(viewId == R.id.set_db_open){
            setHideBottomProgress(false,true);
        }


        else if(viewId == R.id.set_pm_normal){
            // Each display mode and aspect choice is applied only when it differs from the current
            // one.
            if(playerPm !=0){
                playerPmSet(0);
            }
        } else if(viewId == R.id.set_pm_ls){
            if(playerPm !=1){
                playerPmSet(1);
            }
        }else if(viewId == R.id.set_pm_pm){
            if(playerPm !=2){
                playerPmSet(2);
            }
        }


        else if(viewId == R.id.set_hm_ys){
            if(hmSet!=0){
                playerHmSet(0);
            }
        } else if(viewId == R.id.set_hm_43){
            if(hmSet!=1){
                playerHmSet(1);
            }
        }else if(viewId == R.id.set_hm_169){
            if(hmSet!=2){
                playerHmSet(2);
            }
        }
        // Restarts bar auto-hide after every click that reaches this point.
        barTimmer(barTime);
    }

    // FTN url parser
    private String parseWyUrl(String filesUrl) {
        // Build the redirect download url from the cookie key and the ftn url
        String cookie = ftnCookie.replaceAll("(?i)FTN5K=", "").trim();

        // Every https in the url becomes http and one host fragment is replaced before the url is
        // appended.
        String prefix = filesUrl.replace("weiyun", "ftn.qq").replace("https", "http");
        // The result is the fixed prefix, then the stripped cookie value, then &url= followed by
        // the rewritten url.
        return new String(new byte[]{104, 116, 116, 112, 115, 58, 47, 47, 101, 120, 109, 97, 105, 108, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 102, 116, 110, 69, 120, 115, 95, 100, 111, 119, 110, 108, 111, 97, 100, 63, 97, 99, 116, 105, 111, 110, 61, 114, 101, 100, 105, 114, 101, 99, 116, 38, 107, 101, 121, 61}) + cookie + "&url=" + prefix;
    }

    /**
     * A decoder switch needs a full reopen: the choice is saved, the position and track state
     * captured, an overlay shown, and the player closed. The 0x1 branch of the play-complete
     * listener reopens while playerDecoder is 1 or 2.
     */
    private void setYJJM(boolean set) {
        if (videoOpenSuccess) {
            useYJJM = set;
            BaseTool.setConfigBoolean("useYJJM", set);

            // Remember nowPosition
            nowPosition = aPlayer.getPosition();

            subtitleConfig.SUBTITLE_FILE_NAME = aPlayer.getConfig(503);//获取名字
            subtitleConfig.SUBTITLE_CURLANG = aPlayer.getConfig(506);//获取先前的字
            subtitleConfig.AUDIO_TRACK_CURRENT = aPlayer.getConfig(403);//获取先前的音轨

            hdrbackground_hdr.setVisibility(View.VISIBLE);
            hdrbackground_hdr_text.setText(set ? "开启中..." : "关闭中...");
            hdrbackground.setVisibility(View.VISIBLE);
            //rebuild player
            videoOpenSuccess = false;
            isNowHDRPlay = false;
            hdrFirstPre = false;
            // 2 marks a switch to on and 1 a switch to off; for 1 the 0x1 branch also calls
            // YJJMStateClose.
            playerDecoder = set ? 2 : 1;
            aPlayer.close();

            startSlideOutAnimation(setContainer, false);
        } else {
            BaseTool.showNormalToast("媒体尚未准备就绪");
        }
    }

    /**
     * Nothing happens when the step would reach zero or below: at 10000 ms with a 15-second step
     * there is no seek. The position is captured now and applied after the optional WebView check.
     */
    private void back15press() {
        if (!videoOpenSuccess) return;
        int difference = nowKjState * 1000, nowDuration = aPlayer.getPosition();
        if (nowDuration - difference > 0) {
            if (AppContext.getInstance().userAplayerState.m_player_position_v) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), (value) -> {
                    if (value.contains(getString(R.string.UvSuccess))) {
                        aPlayer.setPosition(nowDuration - difference, false);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            } else {
                aPlayer.setPosition(nowDuration - difference, false);
            }

        }
    }

    /**
     * Forward counterpart: nothing happens when the position plus the step would reach the
     * duration.
     */
    private void go15press() {
        if (!videoOpenSuccess) return;
        int difference = nowKjState * 1000, nowDuration = aPlayer.getPosition(), allDuration = aPlayer.getDuration();
        if (nowDuration + difference < allDuration) {
            if (AppContext.getInstance().userAplayerState.m_player_position_v) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), (value) -> {
                    if (value.contains(getString(R.string.UvSuccess))) {
                        aPlayer.setPosition(nowDuration + difference, false);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            } else {
                aPlayer.setPosition(nowDuration + difference, false);
            }
        }
    }

    private void recordSuccess(final String recorderPath) {
        // The thumbnail keeps the video's aspect ratio with a height of at most 100 px, so
        // 1920x1080 gives 177x100; videos 100 px high or less keep their own size.
        int record_width = aPlayer.getVideoWidth(), record_height = aPlayer.getVideoHeight(), thumbnailWidth = record_width, thumbnailHeight = record_height;
        final int maxThumbnailHeight = 100;
        if (thumbnailHeight > maxThumbnailHeight) {
            thumbnailWidth = maxThumbnailHeight * record_width / record_height;
            thumbnailHeight = maxThumbnailHeight;
        }
        try {
            // Reads a thumbnail from the start of the saved file; the dialog then offers keep, GIF
            // conversion at the default size, delete, and a GIF size picker.
            APlayerAndroid.MediaInfo mediaInfo = APlayerAndroid.parseThumbnail(recorderPath, 0L, thumbnailWidth, thumbnailHeight);
            if (mediaInfo != null) {
                final Bitmap bitMap = mediaInfo.bitMap;
                if (bitMap != null) {
                    aPlayer.pause();
                    CustomDialog.show(new OnBindView<CustomDialog>(R.layout.item_record_success) {
                        @Override
                        public void onBind(CustomDialog dialog, View v) {
                            ImageView tumbnailimg = v.findViewById(R.id.tumbnail_record);
                            tumbnailimg.setImageBitmap(bitMap);

                            TextView txt = v.findViewById(R.id.txt_dialog_title);
                            txt.setText(recorderPath);

                            v.findViewById(R.id.btn_selectPositive).setOnClickListener(v1 -> {
                                dialog.dismiss();
                                endRecordShowBar();
                            });
                            v.findViewById(R.id.btn_selectNegative).setOnClickListener(v12 -> {
                                // GIF at the default size with a 100 ms delay; this dialog stays
                                // open until transToGif dismisses it.
                                transToGif(recorderPath, dialog, 0, 0, 100);
                            });
                            v.findViewById(R.id.btn_selectOther).setOnClickListener(v13 -> {
                                dialog.dismiss();
                                if (BaseTool.deleteFile(recorderPath)) {
                                    BaseTool.showNormalToast("录制文件已删除");
                                } else {
                                    BaseTool.showNormalToast("录制文件不存在");
                                }
                            });

                            v.findViewById(R.id.gifSet).setOnClickListener(v14 -> {
                                // Passes the parsed file's bitmapInfo and the recording size to
                                // the GIF size picker.
                                gifSet(mediaInfo.bitmapInfo, record_width, record_height, recorderPath, dialog);
                            });
                        }
                    });
                } else {
                    BaseTool.showNormalToast("位图获取失败");
                }
            } else {
                BaseTool.showNormalToast("录制信息获取失败");
            }
        } catch (Exception e) {
            BaseTool.showNormalToast("录制信息获取错误");
        }
    }

    private void showVideoInfo() {
        setContainer.setVisibility(View.GONE);
        // A statistics key missing from the map throws here, and the catch turns that into a
        // toast.
        try {
            //设备
            ((TextView) findViewById(R.id.videoInfoDeviceWith)).setText(AppContext.isFullScreen ? (realWidth + "*" + realHeight) : (width + "*" + height));//屏幕分辨率
            ((TextView) findViewById(R.id.videoInfoDeviceYJJM)).setText(useYJJM ? (aPlayer.getConfig(230).equals("1") ? "支持" : "不支持") : (YJJMFAIL ? "不支持" : "未开启"));//硬解码
            ((TextView) findViewById(R.id.videoInfoDeviceHDR)).setText(is_display_support_hdr ? "支持" : "不支持");//HDR
            ((TextView) findViewById(R.id.videoInfoDeviceDolby)).setText(aPlayer.getConfig(450).equals("1") ? "支持" : "不支持");//Dolby

            //视频
            APlayerAndroid.StatisticsInfo statisticsInfo = aPlayer.getStatisticsInfo();
            Map<String, String> map = statisticsInfo.map;//统计信息
            ((TextView) findViewById(R.id.videoInfoVideoWidth)).setText(map.get("APlayer_width") + "*" + map.get("APlayer_height"));//分辨率
            ((TextView) findViewById(R.id.videoInfoVideoHDR)).setText(map.get("APlayer_IsHdrVideo").equals("true") ? "是" : "否");//HDR
            ((TextView) findViewById(R.id.videoInfoVideoDolby)).setText(map.get("APlayer_is_dolby_vision").equals("1") ? "是" : "否");//Dolby
            ((TextView) findViewById(R.id.videoInfoVideoYJJM)).setText(map.get("APlayer_use_hardware").equals("1") ? "硬解" : "软解");//解码
            ((TextView) findViewById(R.id.videoInfoVideoBM)).setText(map.get("APlayer_videoCodecName").toUpperCase());//视频编码
            ((TextView) findViewById(R.id.videoInfoVideoLX)).setText(map.get("APlayer_containerName").toUpperCase());//容器
            ((TextView) findViewById(R.id.videoInfoVideoYPBM)).setText(map.get("APlayer_audioCodecName").toUpperCase());//音频
            ((TextView) findViewById(R.id.videoInfoVideoPJZL)).setText(statisticsInfo.videoFrameRate + " FPS");//帧率
            ((TextView) findViewById(R.id.videoInfoVideoZMBM)).setText(map.get("APlayer_subtitleCodecName").isEmpty() ? "无" : map.get("APlayer_subtitleCodecName").toUpperCase());

            //时长
            int total_duration = Integer.parseInt(map.get("APlayer_duration")) / 1000;
            ((TextView) findViewById(R.id.videoInfoVideoSC)).setText(updateTextViewWithTimeFormat(total_duration));

            startSlideInAnimation(videoInfoContainer);
        } catch (Exception e) {
            BaseTool.showNormalToast("视频信息获取失败");
        }
    }

    /**
     * Called when a recording dialog finishes; shows the bars and restarts the hide timer.
     */
    private void endRecordShowBar() {
        showBars();
        barTimmer(barTime);
    }

    private void gifSet(final APlayerAndroid.MediaInfo.BitMapInfo bitMapInfo, final int record_width, final int record_height, final String path, final CustomDialog setDialog) {
        //gif质量设置
        CustomDialog.show(new OnBindView<CustomDialog>(R.layout.item_record_set) {
            @Override
            public void onBind(CustomDialog dialog, View v) {
                // Sizes come from bitMapInfo. The small options work only when that size is below
                // the recording in both axes, and the 5x options only when five times it still is:
                // 177x100 against 1920x1080 enables both, but against 480x270 only the small ones.
                final int width = bitMapInfo.width, height = bitMapInfo.height;

                // lower
                if (!(width >= record_width) && !(height >= record_height)) {
                    TextView lower5 = v.findViewById(R.id.lower_5);
                    TextView lower10 = v.findViewById(R.id.lower_10);

                    lower5.setTextColor(Color.parseColor("#2196F3"));
                    lower10.setTextColor(Color.parseColor("#2196F3"));
                    lower5.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width, height, 200);
                    });

                    lower10.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width, height, 100);
                    });
                }

                // high
                if (!(width * 5 >= record_width) && !(height * 5 >= record_height)) {
                    TextView high5 = v.findViewById(R.id.high_5);
                    TextView high10 = v.findViewById(R.id.high_10);
                    high5.setTextColor(Color.parseColor("#2196F3"));
                    high10.setTextColor(Color.parseColor("#2196F3"));
                    high5.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width * 5, height * 5, 200);
                    });
                    high10.setOnClickListener(v2 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width * 5, height * 5, 100);
                    });
                }

                //cancel
                v.findViewById(R.id.record_set_return).setOnClickListener(view -> dialog.dismiss());

                //middle
                v.findViewById(R.id.middle_5).setOnClickListener(view -> {
                    // Middle passes 0x0, so transToGif leaves the recorder's size unset.
                    setDialog.dismiss();
                    transToGif(path, dialog, 0, 0, 200);
                });
                v.findViewById(R.id.middle_10).setOnClickListener(view -> {
                    setDialog.dismiss();
                    transToGif(path, dialog, 0, 0, 100);
                });

                //higher
                v.findViewById(R.id.higher_5).setOnClickListener(v1 -> {
                    // Highest uses the full recording size.
                    setDialog.dismiss();
                    transToGif(path, dialog, record_width, record_height, 200);
                });
                v.findViewById(R.id.higher_10).setOnClickListener(v12 -> {
                    setDialog.dismiss();
                    transToGif(path, dialog, record_width, record_height, 100);
                });
            }
        });
    }

    private void transToGif(final String path, final CustomDialog dialog, final int width, final int height, final int gifDelay) {
        // Sets up the conversion on a new thread: recorder type 2 with the chosen delay, writing a
        // timestamped .gif into the record folder.
        new Thread(() -> {
            try {
                APlayerAndroid.Recorder recorder = new APlayerAndroid.Recorder();
                final String gifname = AppContext.getInstance().getRecordPath() + "GIFrecorder" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())) + ".gif";
                recorder.setRecordType(2);
                recorder.setGifDelayTime(gifDelay);
                // A size is applied only when both sides are positive.
                if (width > 0 && height > 0) recorder.setVideoSize(width, height);
                recorder.record(path, gifname);
                // The options dialog is dismissed after record() returns, and a wait dialog stays
                // until the end listener reports; result 1 counts as success.
                dialog.dismiss();

                WaitDialog.show("转换中").setOnBackPressedListener(waitDialog -> {
                    WaitDialog.dismiss();
                    return false;
                });
                recorder.setOnRecordEndListener((result, extra) -> {
                    WaitDialog.dismiss();
                    if (result == 1) {
                        BaseTool.showNormalToast("保存至" + gifname);
                    } else {
                        BaseTool.showNormalToast("转换失败");
                    }
                    try {
                        endRecordShowBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                WaitDialog.dismiss();
                BaseTool.showNormalToast("转换失败");
            }
        }).start();
    }

    /**
     * Resets the recording UI and stops the pulsing dot; a repeated call finds the animator
     * stopped and only hides the views again.
     */
    private void endRecord() {
        isRecord = false;
        recordContaner.setVisibility(View.GONE);
        recordingBtn.setVisibility(View.GONE);
        if (recordAnimator != null && recordAnimator.isRunning()) {
            recordAnimator.cancel();
        }
    }

    private void autoChineseCc() {
        // Config 505 lists subtitles separated by ;. With at least two entries, the first one
        // whose lowercase text contains chi, chs, zh, cht or cantonese is selected through 506;
        // eng,English;chi,Chinese selects 1.
        String list = aPlayer.getConfig(505);//获取列表
        String[] subtileArr = list.split(";");//获取数组
        if (subtileArr.length > 1) {//至少两个
            int u = 0;
            for (String subtile : subtileArr) {
                String subLower = subtile.toLowerCase();
                if (subLower.contains("chi") || subLower.contains("chs") || subLower.contains("zh") || subLower.contains("cht") || subLower.contains("cantonese")) {
                    aPlayer.setConfig(506, "" + u);
                    break;
                }
                u++;
            }
        }
    }

    /**
     * Lowercases the code and tries the three maps in order; internal > 0 is used for audio tracks
     * and only changes the name given for unknown.
     */
    private String LanguageCodeISO639(String code, int internal) {
        String code_lower = code.toLowerCase();
        if (isoCodeMapPrimary.containsKey(code_lower)) {
            return isoCodeMapPrimary.get(code_lower);
        } else if (isoCodeMapSecondary.containsKey(code_lower)) {
            return isoCodeMapSecondary.get(code_lower);
        } else if (countryToChinese.containsKey(code_lower)) {
            return countryToChinese.get(code_lower);
        } else if (code_lower.equals("unknown")) {
            return internal > 0 ? "音轨" : "字幕";
        }
        // Unmatched codes come back lowercased, e.g. XYZ as xyz.
        return code_lower;
    }

    private boolean isDownloadApp(String url) {
        // False for any url containing the excluded keyword; otherwise true when one of the listed
        // fragments appears, with cloud matched in any case and the others only as written.
        return !url.contains("xunlei") && (url.contains("down") || url.contains("xiazai") || url.contains("xzai") || url.contains("shuofeng") || url.contains("slrrthi") || url.contains("yfoo") || url.toLowerCase().contains("cloud"));
    }

    private void readCcList(boolean setStart) {
        // Builds the subtitle list from config 505 with the current index from 506; an empty list
        // shows the none view instead.
        String list = aPlayer.getConfig(505);
        list = list.replace("(", "[").replace(")", "]");
        if (!list.equals("")) {
            cc_list.setVisibility(View.VISIBLE);
            findViewById(R.id.noneCcList).setVisibility(View.GONE);
            List<String> myDataList = new ArrayList<>();
            String[] subtileArr = list.split(";");
            for (String l : subtileArr) {
                // Entries starting with / are external files and show their file name; the others
                // are two comma fields run through LanguageCodeISO639.
                if (l.startsWith("/")) {
                    String[] templArr = l.split("/");
                    myDataList.add("[本地字幕] - " + templArr[templArr.length - 1]);
                } else {
                    String[] templArr = l.split(",");
                    myDataList.add("[ " + LanguageCodeISO639(templArr[0], 0) + " ] - " + LanguageCodeISO639(templArr[1], 0));
                }
            }
            CustomAdapter adapter = new CustomAdapter(this, R.layout.item_speed, myDataList, Integer.parseInt(aPlayer.getConfig(506)));
            cc_list.setAdapter(adapter);
            cc_list.setOnItemClickListener((av, v, pos, id) -> {
                adapter.setSelected(pos);
                adapter.notifyDataSetChanged();
                aPlayer.setConfig(506, "" + pos);
                BaseTool.showNormalToast("字幕切换成功");
            });
            // After a file has been added (setStart), the list scrolls to the last row when that
            // row is a local file.
            if (setStart && myDataList.get(adapter.getCount() - 1).startsWith("[本地")) {
                cc_list.setSelection(adapter.getCount() - 1);//如果有本地字幕,理论上是最后一行
            }
        } else {
            cc_list.setVisibility(View.GONE);
            findViewById(R.id.noneCcList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets all three colours, then highlights one; outside HDR it writes config 204, copying 203
     * for the source ratio.
     */
    private void playerHmSet(int set) {
        hmSet = set;
        set_hm_ys.setTextColor(Color.parseColor("#ccffffff"));
        set_hm_43.setTextColor(Color.parseColor("#ccffffff"));
        set_hm_169.setTextColor(Color.parseColor("#ccffffff"));
        if (set == 0) {
            set_hm_ys.setTextColor(Color.parseColor("#6bdddd"));
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                aPlayer.setConfig(204, aPlayer.getConfig(203));
            }
        } else if (set == 1) {
            set_hm_43.setTextColor(Color.parseColor("#6bdddd"));
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                aPlayer.setConfig(204, "4;3");
            }
        } else if (set == 2) {
            set_hm_169.setTextColor(Color.parseColor("#6bdddd"));
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                aPlayer.setConfig(204, "16;9");
            }
        }
    }
    /**
     * Only 400 and 300 keep their value; anything else becomes 200. The highlight colour depends
     * on m_player_long_speed_v, and the value is saved, as passed, only when showtip is true, so
     * loading from config does not write it back.
     */
    private void setLongPressState(int cas,boolean showtip) {
        long_press_speed = cas;
        String color = AppContext.getInstance().userAplayerState.m_player_long_speed_v?"#FCD781":"#6bdddd";
        set_ca_4.setTextColor(Color.parseColor("#ccffffff"));
        set_ca_3.setTextColor(Color.parseColor("#ccffffff"));
        set_ca_2.setTextColor(Color.parseColor("#ccffffff"));
        if(cas == 400){
            if(showtip){
                BaseTool.showNormalToast("长按4.0x倍速播放");
            }
            set_ca_4.setTextColor(Color.parseColor(color));
        }else if(cas == 300){
            if(showtip){
                BaseTool.showNormalToast("长按3.0x倍速播放");
            }
            set_ca_3.setTextColor(Color.parseColor(color));
        }else{
            long_press_speed = 200;
            if(showtip){
                BaseTool.showNormalToast("长按2.0x倍速播放");
            }
            set_ca_2.setTextColor(Color.parseColor("#6bdddd"));
        }
        if(showtip){
            BaseTool.setConfigInt("long_press_speed",cas);
        }
    }
    /**
     * Maps pm to config 202 as 0→0, 1→2 and 2→1; during HDR playback hdrChangeWidth recomputes the
     * layout instead.
     */
    private void playerPmSet(int pm){
        playerPm = pm;
        set_pm_normal.setTextColor(Color.parseColor("#ccffffff"));
        set_pm_ls.setTextColor(Color.parseColor("#ccffffff"));
        set_pm_pm.setTextColor(Color.parseColor("#ccffffff"));
        if(pm == 0){
            set_pm_normal.setTextColor(Color.parseColor("#6bdddd"));
            if(isNowHDRPlay){
                hdrChangeWidth();
            }else{
                aPlayer.setConfig(202,"0");
            }
        }else if(pm == 1){
            set_pm_ls.setTextColor(Color.parseColor("#6bdddd"));
            if(isNowHDRPlay){
                hdrChangeWidth();
            }else{
                aPlayer.setConfig(202,"2");
            }
        }else if(pm == 2){
            set_pm_pm.setTextColor(Color.parseColor("#6bdddd"));
            if(isNowHDRPlay){
                hdrChangeWidth();
            }else{
                aPlayer.setConfig(202,"1");
            }
        }
    }


    /**
     * Only recolours the two labels; callers set config 305 themselves.
     */
    private void close305() {
        set_hz_close.setTextColor(Color.parseColor("#6bdddd"));
        set_hz_open.setTextColor(Color.parseColor("#ccffffff"));
    }
    /**
     * bottom places the tip under the top edge with a 26 dp margin, as used in landscape;
     * otherwise the tip is centred.
     */
    private void tipMargin(boolean bottom){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerMsg.getLayoutParams();
        if(bottom){
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            int margin = (int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
            layoutParams.setMargins(0,margin, 0, 0);
        }else{
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(0, 0, 0, 0);
        }
        playerMsg.setLayoutParams(layoutParams);
    }
    /**
     * Opens a panel without resizing it; used for the settings panel, whose width comes from its
     * layout.
     */
    private void startSlideInAnimationKeepSize(final View view) {
        menuShowing = true;
        menuView = view;
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }
    /**
     * Records the panel as the open menu and sizes it: 45% of the longer side in landscape, 70% of
     * the shorter physical side in portrait. For 2400x1080 that is 1080 px in landscape and 756 px
     * in portrait.
     */
    private void startSlideInAnimation(final View view) {
        menuShowing = true;
        menuView = view;
        // 获取当前 view 的布局参数
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // 设置动态布局大小
        if(width > height){
            //横屏
            layoutParams.width = (Math.max(width, height)*45/100) ;
        }else{
            layoutParams.width = (Math.min(realWidth, realHeight)*70/100);
        }
        // 应用新的布局参数
        view.setLayoutParams(layoutParams);
        view.requestLayout(); // 确保布局重新计算
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(slideIn);
    }

    /**
     * Clears the menu state before animating, so taps during the slide-out already toggle the
     * bars; the view is hidden when the animation ends.
     */
    private void startSlideOutAnimation(final View view, final boolean showbar) {
        menuView = null;
        menuShowing = false;
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(showbar){
                    showBars();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // A null view, such as menuView after a close, only clears the state.
        if(view !=null){
            view.startAnimation(slideOut);
        }
    }
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void quitFullScreen() {
        // Clears FLAG_FULLSCREEN through the attributes and removes FLAG_LAYOUT_NO_LIMITS so the
        // portrait layout respects the system bars.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    @Override
    protected void onPause() {
        // Stops the progress loop and saves the position before the player is paused for the
        // activity.
        timmer(0);
        changeSpeedSql(aPlayer.getPosition());
        if(videoOpenSuccess && isNowHDRPlay) {
            // During HDR playback the background covers the surface while paused; onResume removes
            // it one second later, after recomputing the layout.
            hdrbackground.setVisibility(View.VISIBLE);
        }
        aPlayer.activityPause();
        barTimmer(0);
        xlTimmer(0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        timmer(1000);
        aPlayer.activityResume();
        if(videoOpenSuccess && isNowHDRPlay) {
            delayExecute(() -> {
                if(!isFinishing()){
                    hdrChangeWidth();
                    hdrbackground.setVisibility(View.GONE);
                }
            }, 1000);
        }
        // Each resume clears a lock and shows the bars again.
        if(mLock){
            mLock = false;
            v_player_lock_img.setImageResource(R.drawable.lock_open_right);
            lockBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.player_lock_play_circular_bg_black));
            showBars();
        }
        if(showXlSpeed){
            xlTimmer(xlTime);
        }
        barTimmer(barTime);
    }

    @Override
    protected void onDestroy() {
        // Timer flags are cleared before destroy, so any pending runs return without reposting.
        barTimmer(0);
        timmer(0);
        xlTimmer(0);
        videoOpenSuccess =false;
        try{
            aPlayer.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Online playback pauses its download task and clears the player cache through
        // ClientService.
        if(isOnline){
            ClientHelper.getInstance().getSdk().pauseTask(taskId);
            ClientService.deleteAllPlayerCache();
        }
        AppContext.getInstance().onPlayer = false;
        if(AppContext.getInstance().getLeboManager().onSearch()){
            AppContext.getInstance().getLeboManager().stopSearch();
        }
        AppContext.getInstance().getLeboManager().stopAp();
        super.onDestroy();
    }
    private void autoHideMsg() {
        // If loading was showing at touch-down, it is shown again and flagged so the progress
        // runnable hides it once buffering is complete.
        if(onShowingLoading){
            needHideLoading = true;
            loadingContainer.setVisibility(View.VISIBLE);
        }
        // With the bars visible, the large play button shows only while loading is hidden.
        if(header_bar.getVisibility() == View.VISIBLE){
            if(loadingContainer.getVisibility() == View.VISIBLE){
                playBtn.setVisibility(View.GONE);
            }else{
                playBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A tap while locked only fades the lock button in or out.
     */
    private void autuShowLock() {
        if(lockBtn.getVisibility() == View.GONE){
            lockBtn.startAnimation(fadeInAnimation(lockBtn));
        }else{
            lockBtn.startAnimation(fadeOutAnimation(lockBtn));
        }
    }
    private void initScaleGestureDetector(){
        // 初始化当前缩放值
        mCurrentScale = progressToScale(50);
        // Pinch handling: onScale multiplies the current factor by the gesture's factor and clamps
        // it. onScaleEnd snaps to progress 50 when a pinch under 100 ms spreads from below 50 or
        // squeezes from above 50.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isScaling = true;
                // The start values let onScaleEnd measure how far and how long this pinch went.
                mScaleStartValue = mCurrentScale;
                scaleStartTime = System.currentTimeMillis();
                return true;
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // 计算缩放范围：最小1.0（原始大小），最大3.0
                float scaleFactor = mCurrentScale * detector.getScaleFactor();
                scaleFactor = Math.max(SCALE_MIN, Math.min(scaleFactor, SCALE_MAX));
                mCurrentScale = scaleFactor;
                // 更新视频缩放
                updateScaleView(scaleToProgress(scaleFactor), false);
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
                action = 0;
                // Example: starting at progress 30 and spreading quickly by more than 0.01 resets
                // to 50 with haptic feedback.
                long duration = System.currentTimeMillis() - scaleStartTime;
                if (duration < 100) {
                    int startProgress = scaleToProgress(mScaleStartValue);
                    float scaleDiff = mCurrentScale - mScaleStartValue;
                    if (scaleDiff > 0.01f) { // 明显放大

                        if (startProgress < 50) {
                            resetScale(50);
                        }
                    } else if (scaleDiff < -0.01f) { // 明显缩小
                        if (startProgress > 50) {
                            resetScale(50);
                        }
                    }
                }
                super.onScaleEnd(detector);
            }
        });
    }
    /**
     * GESTURE_END feedback exists from API 30 on; older systems get none.
     */
    private void performFeed(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            holderView.performHapticFeedback(HapticFeedbackConstants.GESTURE_END);
        }
    }
    /**
     * Progress maps to view scale as (progress + 50) / 100, so 50 gives 1.0, 0 gives 0.5 and 250
     * gives 3.0. updateSeekBar true means the seekbar itself is the source, so it is not written
     * back.
     */
    private void updateScaleView(int progress, boolean updateSeekBar) {
        // 根据进度计算缩放比例
        float scale = (progress + 50) / 100f;
        // 更新视频视图的缩放
        holderView.setScaleX(scale);
        holderView.setScaleY(scale);
        // 更新SeekBar进度（如果是触摸ScaleGesture导致）
        if (!updateSeekBar) {
            screenBar.setProgress(progress);
        }
    }

    // 重置缩放
    private void resetScale() {
        // Returns to progress 50 and sets mCurrentScale to progressToScale(50), about 1.4.
        mCurrentScale = progressToScale(50);
        updateScaleView(50, false);
    }
    //重置缩放
    private void resetScale(int pro) {
        // Same reset to a given progress, followed by haptic feedback.
        mCurrentScale = progressToScale(pro);
        updateScaleView(pro,false);
        performFeed();
    }
    private void initGestureDetector(){
        // Long press raises the speed to long_press_speed unless a drag already happened, a pinch
        // is active or no media is open.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if(stoped || isScaling || !videoOpenSuccess){
                    return;
                }
                isLongClick = true;
                if(header_bar.getVisibility() == View.VISIBLE){
                    hideBars();
                }
                // Normalizes the stored speed: 300 shows 3.0 and sends 300, and any value other
                // than 300 or 400 becomes 200.
                long_press_speed = long_press_speed==400?400:(long_press_speed==300?300:200);
                String pval = long_press_speed==400?"4.0":(long_press_speed==300?"3.0":"2.0");
                showPlayerTip(pval+"倍速播放");
                aPlayer.setConfig(104, "" + long_press_speed);
            }
        };
        mGestureDetector = new GestureDetectorCompat(this, simpleOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap closes the open panel, showing the bars, or else toggles the bars.
                if(menuShowing){
                    startSlideOutAnimation(menuView,true);
                }else{
                    hideBarAuto();
                }
                return true;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(!videoOpenSuccess){
                    return true;
                }
                if(header_bar.getVisibility() == View.VISIBLE){
                    hideBars();
                }
                // With double-tap seeking on, the outer quarters seek: on a 2400 px view, taps
                // left of 600 go back and right of 1800 go forward. Other taps, and all taps while
                // it is off, toggle play.
                if(e.getX() < width/4f && double_kj_state){
                    if(!isFastDoubleClick){
                        isFastDoubleClick = true;
                        left_fast.setVisibility(View.VISIBLE);
                        left_fast.setAlpha(1f);
                        // The seek waits 500 ms while the overlay shows; the overlay then fades
                        // for 200 ms before the guard clears.
                        delayExecute(()->{
                            back15press();
                            left_fast.animate()
                                    .alpha(0f)
                                    .setDuration(200)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            isFastDoubleClick=false;
                                            left_fast.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                        },500);
                    }
                }else if(e.getX() > 3 * (width/4f) && double_kj_state){
                    if(!isFastDoubleClick){
                        isFastDoubleClick = true;
                        right_fast.setVisibility(View.VISIBLE);
                        right_fast.setAlpha(1f);
                        delayExecute(()->{
                            go15press();
                            right_fast.animate()
                                    .alpha(0f)
                                    .setDuration(200)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            isFastDoubleClick=false;
                                            right_fast.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                        },500);
                    }
                }else{
                    if(aPlayer.getState() == 4){
                        BaseTool.showNormalToast("视频暂停播放");
                        aPlayer.pause();
                    }else{
                        BaseTool.showNormalToast("视频继续播放");
                        aPlayer.play();
                    }
                }
                return true;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

        });
    }
    /**
     * Ends a long-press speed-up when a second finger or a pinch takes over, and hides the tip.
     */
    private void scaleWhite(){
        playerMsg.setVisibility(View.GONE);
        if(isLongClick){
            isLongClick = false;
            aPlayer.setConfig(104, "" + nowPlaySpeed);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While recording, every touch is consumed and has no effect.
        if(isRecord) return true;
        // Both detectors see the event before the manual handling below; a locked screen skips
        // them.
        if (!mLock) {
            mScaleGestureDetector.onTouchEvent(event);
            this.mGestureDetector.onTouchEvent(event);
        }
        // During a pinch, or with more than one finger, the single-finger actions are suspended.
        if (isScaling) {
            scaleWhite();
            return true;
        }
        if (event.getPointerCount() > 1) {
            scaleWhite();
            return true;
        }
        //缩放触发后200毫秒内不处理，直接返回
        if ((System.currentTimeMillis() - scaleStartTime) < 200) {
            scaleWhite();
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            //按下
            case MotionEvent.ACTION_DOWN:
                // Pauses bar auto-hide for the touch; ACTION_UP restarts it.
                barTimmer(0);
                if (mLock || isScaling) return true;
                stoped = false;
                this.pressedX = x;
                this.pressedY = y;
                this.action = 1;
                this.movedY = y;
                onShowingLoading = loadingContainer.getVisibility() == View.VISIBLE;
                // Duration and position are captured in seconds at press time; a zero duration
                // disables seeking for this touch.
                if (aPlayer.getDuration() > 0){
                    totalPosition = aPlayer.getDuration() / 1000;
                    currentPosition = aPlayer.getPosition() / 1000;
                } else {
                    totalPosition = -1;
                }
                int _volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // After a boost (pressedVolume above 100) the baseline is read again from the
                // stream only when the stream is below its maximum; otherwise the stored baseline
                // carries over.
                if (_volume < maxVolume && pressedVolume > 100){
                    pressedVolume = _volume * 100 / maxVolume;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //锁屏没关闭 不响应
                if (mLock) return true;
                if (isLongClick) return true;
                if (isScaling) return true;
                float mOffsetX = Math.abs(x - this.pressedX);
                float mOffsetY = Math.abs(y - this.pressedY);
                // The action is chosen once per touch: more than 50 px sideways with less than 50
                // px vertical is a seek, and the reverse in the left or right quarter is
                // brightness or volume. Vertical drags in the middle half stay at 1 and do
                // nothing.
                if (action == 1){
                    //判断此时的坐标是否在指定阈内，这样有一个值稍大就认为是上下移动或左右移动
                    if (mOffsetX > 50 && mOffsetY < 50) {
                        this.action = 2;
                    }

                    if (mOffsetX < 50 && mOffsetY > 50) {
                        if (pressedX < width * 0.25) this.action = 3;
                    }
                     if (mOffsetX < 50 && mOffsetY > 50) {
                         if (pressedX > width * 0.75) this.action = 4;
                     }
                }
                // Marks the touch as a drag so a later onLongPress ignores it.
                if (this.action > 1) stoped = true;
                //判断触发调节动作
                switch (this.action) {
                    case 2: //快进
                        if (totalPosition <= 0) return true;
                        if(isScaling) return true;
                        float offset1 = x - pressedX;
                        // A full-width drag moves 20% of the duration: with a 2000 px width and
                        // 3600 s, dragging 1000 px right from 600 s gives 600 + 360 = 960 s,
                        // clamped to 0..duration.
                        float targetPosition = (float) ((offset1 / width * totalPosition * 0.2) + currentPosition);
                        int mTargetPosition = (int) targetPosition;
                        if(mTargetPosition < 0) mTargetPosition = 0;
                        if(mTargetPosition > totalPosition) mTargetPosition = totalPosition;
                        currentMovePosition = mTargetPosition;
                        String CP1 = updateTextViewWithTimeFormat(mTargetPosition);
                        String TP1 = updateTextViewWithTimeFormat(totalPosition);
                        showPlayerTip(String.format("%s / %s",CP1,TP1));
                        break;
                    //调亮度
                    case 3:
                        if (isScaling) return true;
                        // Offset in percent of the view height, measured from the press point and
                        // subtracted, so upward drags raise the value: a 200 px rise on a 1000 px
                        // height adds 20.
                        float offset2 = (y - movedY) * 100 / height;
                        int target2 = pressedBrightness - (int)offset2;
                        currentBrightness = target2;
                        // Clamped to 1..100; any value below 2 becomes 1.
                        if (target2 > 100) currentBrightness = 100;
                        if (target2 < 2) currentBrightness = 1;
                        showPlayerTip("亮度：" + currentBrightness + "%");
                        setBrightness(currentBrightness);
                        break;
                    //调音量
                    case 4:
                        if (isScaling) return true;
                        float offset3 = (y - movedY) * 100 / height;
                        float target3 = pressedVolume - (int)offset3;
                        String tip_3 = "音量";
                        // Up to 100 percent sets the stream volume with the player at 100, so with
                        // maxVolume 15, 40 percent gives index 6. Above 100 the stream goes to its
                        // maximum and the percentage, capped at 1000, goes to aPlayer.setVolume.
                        if (target3 > 0 && target3 <= 100) {
                            aPlayer.setVolume(100);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(maxVolume * (target3 / 100)), 0);
                        } else if(target3 <= 0) {
                            target3 = 0;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        } else {
                            if (target3 > 1000) target3 = 1000;
                            tip_3 = "增幅" + tip_3;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                            aPlayer.setVolume((int)target3);
                        }
                        currentVolume = target3;
                        showPlayerTip(tip_3 + "：" + (int)target3 + "%");
                        break;
                }
                break;
            //抬起
            case MotionEvent.ACTION_UP:
                // Restarts the bar timer for every lift that reaches this switch, locked or not.
                barTimmer(barTime);
                if (isScaling) return true;
                stoped = true;
                //长按倍速中，抬起时恢复原速度
                if (isLongClick) {
                    isLongClick = false;
                    playerMsg.setVisibility(View.GONE);
                    aPlayer.setConfig(104, nowPlaySpeed + "");
                    return true;
                }
                //当前已锁住的情况
                if (mLock) {
                    autuShowLock();
                    return true;
                }
                // The closing work runs 100 ms later and reads action at that time: it applies the
                // seek, stores the brightness, or keeps the volume as the next baseline.
                if (this.action > 0) {
                    new Handler().postDelayed(() -> {
                                switch (action) {
                                    case 2://快进
                                        playerMsg.setVisibility(View.GONE);
                                        autoHideMsg();
                                        if (totalPosition <= 0 || !videoOpenSuccess) return;
                                        // With m_player_position_v set, the seek waits for the
                                        // WebView state script to report UvSuccess.
                                        boolean onActivityAdInfoPlaying = AppContext.getInstance().userAplayerState.m_player_position_v;
                                        if (onActivityAdInfoPlaying){
                                            AppContext.getInstance().getWebActivity().runOnUiThread(()->{
                                                AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), ustr ->{
                                                    if (ustr.contains(getString(R.string.UvSuccess))) {
                                                        aPlayer.setPosition(currentMovePosition * 1000, false);
                                                    } else {
                                                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                                                    }
                                                });
                                            });
                                        } else {
                                            aPlayer.setPosition(currentMovePosition * 1000,false);
                                        }
                                        break;
                                    case 3: //调节亮度
                                        playerMsg.setVisibility(View.GONE);
                                        autoHideMsg();
                                        pressedBrightness = currentBrightness;
                                        BaseTool.setConfigInt("brightNess",pressedBrightness);
                                        break;
                                    case 4: //音量
                                        playerMsg.setVisibility(View.GONE);
                                        autoHideMsg();
                                        pressedVolume = (int) currentVolume;
                                        break;
                                }
                            },
                            100);
                }
        }
        return true;
    }

    /**
     * 设置当前屏幕亮度，范围1-100
     */
    public void setBrightness(int brightness){
        // Clamped to 1..100, then converted through an integer step: 50 becomes 127 of 255, about
        // 0.498 window brightness.
        if (brightness < 1) brightness = 1;
        if (brightness > 100) brightness = 100;
        laoutPrams.screenBrightness = ((brightness * 255 / 100) / 255.0f);
        getWindow().setAttributes(laoutPrams);
        currentBrightness = brightness;
    }
    /**
     * 切换控制条的显示与隐藏
     */
    private void hideBarAuto(){
        if (header_bar.getVisibility() == View.GONE){
            showBars();
        } else {
            hideBars();
        }
    }
    /**
     * 显示控制条
     */
    private void showBars() {
        // No bars while recording. The lock button fades in only in full screen and only when
        // hidden, and the play button only when neither loading nor a tip is shown.
        if (isRecord) return;
        header_bar.startAnimation(fadeInAnimation(header_bar));
        ctrl_bar.startAnimation(fadeInAnimation(ctrl_bar));
        if (AppContext.isFullScreen && lockBtn.getVisibility() == View.GONE){
            lockBtn.startAnimation(fadeInAnimation(lockBtn));
        }
        if (loadingContainer.getVisibility() == View.GONE && playerMsg.getVisibility() == View.GONE){
            playBtn.startAnimation(playBtnInAnimation(playBtn));
        }
    }
    /**
     * 显示dlna帮助
     */
    private void showDlnaHelp(){
        // Pauses playback while the help page is open.
        aPlayer.pause();
        BaseTool.openFullScreenWebDialog(AppContext.getInstance().mAppConfig.dlna_help,"鲨鱼下载 - 投屏帮助");
    }
    /**
     * 隐藏控制条
     */
    private void hideBars() {
        // Hiding also stops the auto-hide timer; the lock button fades only in full screen, and
        // the play button only when nothing covers it.
        barTimmer(0);
        header_bar.startAnimation(fadeOutAnimation(header_bar));
        ctrl_bar.startAnimation(fadeOutAnimation(ctrl_bar));
        if (AppContext.isFullScreen){
            lockBtn.startAnimation(fadeOutAnimation(lockBtn));
        }
        if (loadingContainer.getVisibility() == View.GONE && playerMsg.getVisibility() == View.GONE){
            playBtn.startAnimation(fadeOutAnimation(playBtn));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel, then answers the lock, casting and recording states,
        // and otherwise saves progress and leaves.
        if (menuShowing) {
            startSlideOutAnimation(menuView, true);
            return;
        }
        if (mLock) {
            autuShowLock();
            return;
        }
        if (dlnaSuccess.getVisibility() == View.VISIBLE) {
            BaseTool.showNormalToast("投屏状态中");
            return;
        }
        if (isRecord){
            BaseTool.showNormalToast("录制中");
            return;
        }
        changeSpeedSql(aPlayer.getPosition());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // useHengping starts the screen in sensor landscape; the resulting full-screen flag then
        // decides the status bar handling and whether the portrait layout is applied.
        if (AppContext.useHengping) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            AppContext.isFullScreen = true;
        } else {
            AppContext.isFullScreen = false;
        }
        ifUserSetVh = !AppContext.isFullScreen;
        setContentView(R.layout.activity_aplayer);
        laoutPrams = getWindow().getAttributes();
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化状态栏
        if (!AppContext.isFullScreen){
            //取消全屏
            laoutPrams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(laoutPrams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            //沉浸式
            ImmersionBar.with(this).fullScreen(false).hideBar(BarHide.FLAG_SHOW_BAR).fitsSystemWindows(true).init();
        } else {
            //沉浸式
            ImmersionBar.with(this).fullScreen(true).hideBar(BarHide.FLAG_HIDE_BAR).init();
        }

        url = getIntent().getStringExtra("url");

        // Local and LAN urls are hashed with everything before the third slash replaced by a
        // localhost base, so the same file served on a different host or port keeps its key; the
        // url extra must be present.
        if (url.contains("127.0.0.1") || url.contains("192.168")){
            String[] s = url.split("/");
            String base = s[0] + "//" + s[2] + "/";
            urlMd5 = BaseTool.getStrMD5(url.replace(base,"http://localhost/"));
        } else {
            urlMd5 = BaseTool.getStrMD5(url);
        }
        //初始化urlMd5
        String playerKey = getIntent().getStringExtra("playerKey");
        if (playerKey != null && !playerKey.isEmpty()) {
            urlMd5 = playerKey;
        }
        //初始化hasPermission
        hasPermission = XXPermissions.isGrantedPermissions(AppContext.getInstance().getWebActivity(), AppContext.getInstance().SAVEPERMISSIONS);
        // Read before initAplayer, which passes it to setPlayerHWConfig.
        useYJJM = BaseTool.getConfigBooleanNormalTrue("useYJJM");
        // Binds the views and listeners; later lines use views it finds, such as v_title and
        // ctrl_bar.
        initAplayer();
        //获取标题
        String title_name = getIntent().getStringExtra("title");
        // The title extra must be present; the search name defaults to the title without its
        // extension.
        searchState = new ccSearchState(BaseTool.getFileNameWithoutExtension(title_name.trim()),false);
        v_title.setText(title_name);
        urlInfo.urlTitle = title_name;
        String playState = getIntent().getStringExtra("playState");
        if (playState != null && playState.equals("online")) {
            isOnline = true;
            downloadPath = getIntent().getStringExtra("downloadPath");
        }
        speedSQL = AppContext.getInstance().getdSql();
        // Looks up gcid and cid by title, which needs urlInfo.urlTitle and speedSQL to be set just
        // above.
        initSpeedSql();

        //初始化迅雷任务相关
        String ettaskidStr = getIntent().getStringExtra("taskId");
        // A positive taskId starts the download-speed polling right away.
        if (ettaskidStr != null && Long.parseLong(ettaskidStr) > 0) {
            this.taskId = Long.parseLong(ettaskidStr);
            xl = AppContext.getInstance().getXl();
            showXlSpeed = true;
            xlTimmer(xlTime);
        }
        // Applied after initAplayer, which creates the player.
        setNormalConfig();
        // On notch screens the header and control bars gain the notch height as side padding, and
        // the lock button as start margin; the original values are kept for portrait.
        if (ImmersionBar.hasNotchScreen(AppContext.getInstance().getWebActivity())) {
            mNotchInfo.isNotchScreen = true;
            mNotchInfo.NotchScreenHeight = ImmersionBar.getNotchHeight(AppContext.getInstance().getWebActivity());
            mNotchInfo.ctrlBarPaddingLeft = ctrl_bar.getPaddingLeft();
            mNotchInfo.ctrlBarPaddingRight = ctrl_bar.getPaddingRight();
            header_bar.setPadding(mNotchInfo.NotchScreenHeight, header_bar.getPaddingTop(), mNotchInfo.NotchScreenHeight, header_bar.getPaddingBottom());
            ctrl_bar.setPadding(mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingLeft, ctrl_bar.getPaddingTop(), mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingRight, ctrl_bar.getPaddingBottom());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lockBtn.getLayoutParams();
            mNotchInfo.lockBtnMarginStart = layoutParams.getMarginStart();
            layoutParams.setMarginStart(mNotchInfo.lockBtnMarginStart+mNotchInfo.NotchScreenHeight);
            lockBtn.setLayoutParams(layoutParams);
        }
        String cookie = getIntent().getStringExtra("cookie");
        if (cookie != null && !cookie.isEmpty()){
            // A cookie containing FTN5K is also kept for parseWyUrl and sendUrlCode; every
            // non-empty cookie goes to config 1105.
            if (cookie.contains("FTN5K")){
                ftnCookie = cookie;
            }
            aPlayer.setConfig(1105,cookie);
        }
        String referer = getIntent().getStringExtra("referer");
        if (referer != null && !referer.isEmpty()){
            // With an FTN5K cookie the referer is kept as ftnbt and not sent to the player;
            // otherwise it goes to config 1106.
            if (cookie != null && cookie.contains("FTN5K")){
                ftnbt = referer;
            } else {
                aPlayer.setConfig(1106,referer);
            }
        }
        String headers = getIntent().getStringExtra("headers");
        if (headers != null && !headers.isEmpty()){
            aPlayer.setConfig(1107,headers);
        }
        String agent = getIntent().getStringExtra("agent");
        if (agent != null && !agent.isEmpty()){
            aPlayer.setConfig(1108,agent);
        }
        // Marks the player as open in AppContext; onDestroy clears it.
        AppContext.getInstance().onPlayer = true;
        ((TextView)findViewById(R.id.changeDlna)).setText("暂停播放");
        initBattery();
        initGestureDetector();
        initScaleGestureDetector();
        olTaskTimer = AppContext.getInstance().mAppConfig.xl_taskTimer;
        // A portrait start adjusts the lock, clock, icon, notch padding and tip position before
        // opening.
        if (ifUserSetVh) setvh_state();
        // Opening comes last, so every config set above applies to this open.
        aPlayer.open(url);
    }
    /**
     * 设置垂直
     */
    private void setvh_vertical() {
        // Switches to portrait with the system bars shown and records that the user chose it.
        ifUserSetVh = true;
        AppContext.isFullScreen = false;
        quitFullScreen();
        ImmersionBar.with(this).fullScreen(false).hideBar(BarHide.FLAG_SHOW_BAR).fitsSystemWindows(true).init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    private void setvh_state() {
        // Portrait layout: hides the lock and clock, shows the enter-full-screen icon, removes the
        // notch padding and centres tips.
        lockBtn.setVisibility(View.GONE);findViewById(R.id.v_time_lock).setVisibility(View.GONE);playerVH.setImageResource(R.drawable.fullscreen);notchScreenAuto(0);
        tipMargin(false);
    }
    private void initBattery(){
        BatteryViewModel batteryViewModel = new ViewModelProvider(this).get(BatteryViewModel.class);
        // Icon thresholds in percent: 97 and up is full, then 90, 80, 60, 50, 40, 30 and 20, and
        // below 20 the lowest icon.
        batteryViewModel.getBatteryLevel().observe(this, batteryPct -> {
            // 在UI中处理电量更新
            if (batteryPct >= 97) {
                powerImage.setImageResource(R.drawable.power100);
            } else  if (batteryPct >= 90) {
                powerImage.setImageResource(R.drawable.power90);
            } else if (batteryPct >= 80) {
                powerImage.setImageResource(R.drawable.power80);
            } else if (batteryPct >= 60) {
                powerImage.setImageResource(R.drawable.power6070);
            } else if (batteryPct >= 50) {
                powerImage.setImageResource(R.drawable.power50);
            } else if (batteryPct >= 40) {
                powerImage.setImageResource(R.drawable.power40);
            } else if (batteryPct >= 30) {
                powerImage.setImageResource(R.drawable.power30);
            } else if (batteryPct >= 20) {
                powerImage.setImageResource(R.drawable.power20);
            } else {
                powerImage.setImageResource(R.drawable.power10);
            }
        });
        // Each emission sets the charging icon; the level observer sets its own icon on its
        // emissions, so whichever fired last decides what shows.
        batteryViewModel.getChargingState().observe(this, charging -> {
            // 在UI中更新充电状态
            powerImage.setImageResource(R.drawable.powerbattery);
        });
    }

    private void initSpeedSql(){
        // Nothing is looked up without a key or save permission, or with a closed database; a null
        // speedSQL ends in the catch.
        if(urlMd5==null||!hasPermission){
            return;
        }
        if(speedSQL!=null&&speedSQL.db!=null){
            if(!speedSQL.db.isOpen()){
                return;
            }
        }
        Cursor cursor=null,cursorEnd=null;
        try {
            //先查下载中的记录，未找到有效gcid再查已下载的记录
            cursor=speedSQL.db.rawQuery("SELECT * FROM download_ing WHERE d_fileName LIKE ?", new String[]{"%"+urlInfo.urlTitle+"%"});
            boolean isFound=false;
            // A row counts only when its gcid is longer than 30 characters; otherwise the
            // finished-downloads table is tried with the same title match.
            if(cursor.moveToFirst()){
                String gcid=cursor.getString(cursor.getColumnIndexOrThrow("gcid"));
                String cid=cursor.getString(cursor.getColumnIndexOrThrow("cid"));
                if(gcid.length()>30){
                    urlInfo.gcid=gcid;
                    urlInfo.cid=cid;
                    isFound=true;
                }
            }
            cursor.close();
            if(!isFound){
                cursorEnd=speedSQL.db.rawQuery("SELECT * FROM download_end WHERE d_fileName LIKE ?", new String[]{"%"+urlInfo.urlTitle+"%"});
                if(cursorEnd.moveToFirst()){
                    String gcid=cursorEnd.getString(cursorEnd.getColumnIndexOrThrow("gcid"));
                    String cid=cursorEnd.getString(cursorEnd.getColumnIndexOrThrow("cid"));
                    if(gcid.length()>30){
                        urlInfo.gcid=gcid;
                        urlInfo.cid=cid;
                    }
                }
                cursorEnd.close();
            }
        }catch (Exception e){

            // Any error clears both ids, so showCaption sends them empty.
            urlInfo.gcid=null;
            urlInfo.cid=null;
        }finally {
            // Cursors already closed on the normal path are skipped; this covers exits through the
            // catch.
            if(cursor!=null&&!cursor.isClosed()){
                cursor.close();
            }
            if(cursorEnd!=null&&!cursorEnd.isClosed()){
                cursorEnd.close();
            }
        }
    }
    private void notchScreenAuto(int or){
        if(mNotchInfo.isNotchScreen){
            // Compared with Surface rotation constants: callers pass 1 (ROTATION_90) for landscape
            // and 0 (ROTATION_0) for portrait.
            if(or== Surface.ROTATION_90){
                header_bar.setPadding(mNotchInfo.NotchScreenHeight,header_bar.getPaddingTop(),mNotchInfo.NotchScreenHeight,header_bar.getPaddingBottom());
                ctrl_bar.setPadding(mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingLeft,ctrl_bar.getPaddingTop(),mNotchInfo.NotchScreenHeight+mNotchInfo.ctrlBarPaddingRight,ctrl_bar.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lockBtn.getLayoutParams();
                params.setMarginStart(mNotchInfo.lockBtnMarginStart+mNotchInfo.NotchScreenHeight);
                lockBtn.setLayoutParams(params);
            }else if(or== Surface.ROTATION_0){
                header_bar.setPadding(0,header_bar.getPaddingTop(),0,header_bar.getPaddingBottom());
                ctrl_bar.setPadding(mNotchInfo.ctrlBarPaddingLeft,ctrl_bar.getPaddingTop(),mNotchInfo.ctrlBarPaddingRight,ctrl_bar.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lockBtn.getLayoutParams();
                params.setMarginStart(mNotchInfo.lockBtnMarginStart);
                lockBtn.setLayoutParams(params);
            }
        }
    }
    private void setNormalConfig(){
        aPlayer.setConfig(1003,"5000");//多长时间算作卡顿 ci.playTimeForStuck
        aPlayer.setConfig(1005,"50");//CfgPlayBitrate   视频播放的码率
        aPlayer.setConfig(421,"0");//手动优先软解
    }
    private void changeFastViewDoubleWidth(int width){
        // Double-tap overlays are a third of the given width but at least 640 px: 2400 gives 800,
        // and 1080 gives 640.
        int fastWidth=Math.max(width/3,640);
        ViewGroup.LayoutParams params = right_fast.getLayoutParams();
        params.width = fastWidth;
        right_fast.setLayoutParams(params);
        ViewGroup.LayoutParams paramsLeft = left_fast.getLayoutParams();
        paramsLeft.width = fastWidth;
        left_fast.setLayoutParams(paramsLeft);
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape sets full screen. The sizes are read again, then the overlays, the speed label
        // and the video pivot follow the new orientation.
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            AppContext.isFullScreen=true;
        }else {
            AppContext.isFullScreen=false;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        realWidth = displayMetrics.widthPixels;
        realHeight = displayMetrics.heightPixels;

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        changeBottomSpeedMaxWidth();
        int widthBig=Math.max(realWidth,realHeight);
        if(realWidth>realHeight){
            changeFastViewDoubleWidth(widthBig);
        }else {
            changeFastViewDoubleWidth(Math.min(width,height));
        }
        // During HDR playback holderView is sized by hand; otherwise the pivot moves to the new
        // centre so zooming stays centred.
        if(isNowHDRPlay){
            hdrChangeWidth();
        }else {
            if(realWidth>realHeight){
                holderView.setPivotX(Math.max(realWidth,realHeight)/2f);
                holderView.setPivotY(Math.min(realWidth,realHeight)/2f);
            }else{
                holderView.setPivotX(Math.min(width,height)/2f);
                holderView.setPivotY(Math.max(width,height)/2f);
            }
        }

    }

    private void startActivityScan(){
        // Pauses playback and opens the QR scanner; the result returns as request 400.
        aPlayer.pause();//暂停播放
        Intent intent = new Intent(this, ZxingQRCodeActivity.class);
        startActivityForResult(intent,400);
    }

    private void searchCcClick(String searchName){
        // Shows the loading state and marks the search as running; the none view is made visible
        // as well, which keeps showCaption from starting another request.
        ccloadingContainer.setVisibility(View.VISIBLE);
        noneCcCloudList.setVisibility(View.VISIBLE);
        ccCloud_list.setVisibility(View.GONE);
        searchState.searchName=searchName;
        searchState.isSearch=true;
        try {
            // The raw name stays in searchState; only this copy for the query is encoded.
            searchName = URLEncoder.encode(searchName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OkHttpClient client=new OkHttpClient.Builder().readTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS).build();
        // Manual searches send empty cid and gcid.
        Request.Builder requestBuilder = new Request.Builder().url(AppContext.getInstance().mAppConfig.subtitleUrl+searchName+"&cid=&gcid=").get();
        // step 3：创建 Call 对象
        Call call = client.newCall(requestBuilder.build());
        //step 4: 开始异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The flag is cleared on the OkHttp callback thread; the UI change is posted to
                // the main thread.
                searchState.isSearch=false;
                runOnUiThread(() -> {
                    showCcCloudNone();
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resString= Objects.requireNonNull(response.body()).string();
                // Only a body starting with [ and ending with ] is parsed, and each element needs
                // name and url strings.
                if(resString.startsWith("[")&&resString.endsWith("]")){
                    JsonArray array = JsonParser.parseString(resString).getAsJsonArray();
                    if(array.size()==0){
                        runOnUiThread(() -> {
                            showCcCloudNone();
                        });
                    }else {
                        runOnUiThread(() -> {
                            ccloadingContainer.setVisibility(View.GONE);
                            noneCcCloudList.setVisibility(View.GONE);
                            ccCloud_list.setVisibility(View.VISIBLE);
                            List<String> data = new ArrayList<>();
                            List<String> aPath = new ArrayList<>();
                            for (int i = 0; i < array.size(); i++) {
                                data.add(array.get(i).getAsJsonObject().get("name").getAsString());
                                aPath.add(array.get(i).getAsJsonObject().get("url").getAsString());
                            }
                            CustomAdapter adapter = new CustomAdapter(AplayerActivity.this, R.layout.item_speed,data,-1);
                            ccCloud_list.setAdapter(adapter);
                            ccCloud_list.setOnItemClickListener((parent, view, position, id) -> {
                                adapter.setSelected(position);
                                adapter.notifyDataSetChanged();
                                // A download needs a subtitle folder; without one a toast is shown
                                // instead.
                                if(AppContext.getInstance().getSubtitlePath()==null){
                                    BaseTool.showNormalToast("未获取文件操作权限");
                                }else {
                                    startReadSubTitle(aPath.get(position));
                                }
                            });
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        showCcCloudNone();
                    });
                }

                // Cleared after every response, whatever its content.
                searchState.isSearch=false;
            }

        });

    }

    private void showCaption(){

        ccContainer.setVisibility(View.GONE);
        startSlideInAnimation(ccCloudContainer);
        // A query starts only while neither the result list nor the none view is visible; once a
        // reply arrives one of them is, so later openings reuse it.
        if(ccCloud_list.getVisibility()==View.VISIBLE||noneCcCloudList.getVisibility()==View.VISIBLE){
            //防止多次打开
        }else {
            String urlTitle = urlInfo.urlTitle;
            try {
                // Only this copy is URL-encoded, so urlInfo.urlTitle keeps the plain title for the
                // LIKE match in initSpeedSql and for the panel's next opening.
                urlTitle = URLEncoder.encode(urlInfo.urlTitle, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            OkHttpClient client=new OkHttpClient.Builder().readTimeout(10L, TimeUnit.SECONDS)
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS).build();
            // An id containing ten zeros in a row is treated as empty.
            if(urlInfo.cid!=null&&urlInfo.cid.contains("0000000000")){
                urlInfo.cid=null;//全零的cid和gcid视为无效
            }
            if(urlInfo.gcid!=null&&urlInfo.gcid.contains("0000000000")){
                urlInfo.gcid=null;
            }
            Request.Builder requestBuilder = new Request.Builder().url(AppContext.getInstance().mAppConfig.subtitleUrl+(urlTitle!=null?urlTitle:"")+"&cid="+(urlInfo.cid!=null?urlInfo.cid:"")+"&gcid="+(urlInfo.gcid!=null?urlInfo.gcid:"")).get();
            // step 3：创建 Call 对象
            Call call = client.newCall(requestBuilder.build());
            //step 4: 开始异步请求
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        showCcCloudNone();
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resString= Objects.requireNonNull(response.body()).string();
                    // Same reply handling as in searchCcClick.
                    if(resString.startsWith("[")&&resString.endsWith("]")){
                        JsonArray array = JsonParser.parseString(resString).getAsJsonArray();
                        if(array.size()==0){
                            runOnUiThread(() -> {
                                showCcCloudNone();
                            });
                        }else {
                            runOnUiThread(() -> {
                                ccloadingContainer.setVisibility(View.GONE);
                                noneCcCloudList.setVisibility(View.GONE);
                                ccCloud_list.setVisibility(View.VISIBLE);
                                List<String> data = new ArrayList<>();
                                List<String> aPath = new ArrayList<>();
                                for (int i = 0; i < array.size(); i++) {
                                    data.add(array.get(i).getAsJsonObject().get("name").getAsString());
                                    aPath.add(array.get(i).getAsJsonObject().get("url").getAsString());
                                }
                                CustomAdapter adapter = new CustomAdapter(AplayerActivity.this, R.layout.item_speed,data,-1);
                                ccCloud_list.setAdapter(adapter);
                                ccCloud_list.setOnItemClickListener((parent, view, position, id) -> {
                                    adapter.setSelected(position);
                                    adapter.notifyDataSetChanged();
                                    if(AppContext.getInstance().getSubtitlePath()==null){
                                        BaseTool.showNormalToast("未获取文件操作权限");
                                    }else {
                                        startReadSubTitle(aPath.get(position));
                                    }
                                });

                            });
                        }
                    } else {
                        runOnUiThread(() -> {
                            showCcCloudNone();
                        });
                    }
                }
            });
        }



    }
    private void updateAdapterSpeed(int pos,CustomVAdapter adapter,List<vTipInfo> data,int[] speedArr){
        startSlideOutAnimation(speedContainer,false);
        BaseTool.showNormalToast("已切换"+data.get(pos).mTitle+"倍速");
        // The row position indexes speedArr: 0 is 50 and 6 is 300 percent.
        nowPlaySpeed=speedArr[pos];
        aPlayer.setConfig(104,nowPlaySpeed+"");
        adapter.setSelected(pos);
        adapter.notifyDataSetChanged();
    }
    private void updateAdapterVoice(int pos,CustomVAdapter adapter,List<vTipInfo> data){
        // Row 0 clears config 418 and sets 407 to 0; the other rows set a filter chain in 418, and
        // only row 2 sets 407 to 1.
        if(pos==0){
            BaseTool.showNormalToast(getString(R.string.closeVoice));
            aPlayer.setConfig(407,"0");
            aPlayer.setConfig(418,"");//关闭所有音频filter
        }else{
            BaseTool.showNormalToast(getString(R.string.openVoice)+data.get(pos).mTitle);
            if(pos==1){
                aPlayer.setConfig(407,"0");
                aPlayer.setConfig(418,"equalizer=f=80:width_type=h:w=300:g=6,equalizer=f=4000:width_type=h:w=2500:g=-2");
            } else if (pos==2) {
                aPlayer.setConfig(407,"1");
                aPlayer.setConfig(418,"aecho=in_gain=0.99:out_gain=0.9:delays=10:decays=0.4,equalizer=f=80:width_type=h:w=300:g=3");
            }else if(pos==3){
                aPlayer.setConfig(407,"0");
                aPlayer.setConfig(418,"aecho=in_gain=0.99:out_gain=0.9:delays=15:decays=0.6,equalizer=f=80:width_type=h:w=300:g=4,equalizer=f=800:width_type=h:w=300:g=1");
            }else if(pos==4){
                // 高保真音质处理
                aPlayer.setConfig(407,"0");
                aPlayer.setConfig(418, "equalizer=f=50:width_type=h:w=500:g=-2,equalizer=f=1000:width_type=h:w=600:g=5,equalizer=f=18000:width_type=h:w=2000:g=1");
            }
        }
        adapter.setSelected(pos);
        adapter.notifyDataSetChanged();
    }
    private void changeBottomSpeedMaxWidth(){
        // The speed label's width leaves 300 dp of the physical width for the other controls.
        int maxWidth=realWidth-MoveFrameLayout.dp2px(300);
        xlSpeed.setMaxWidth(maxWidth);
    }

    private void initAplayer() {
        // Runs once: the player, views and listeners are created only while aPlayer is still null.
        if (aPlayer == null) {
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
            // The pivot is set after layout to the screen centre for the current orientation, so
            // scaling zooms from the middle.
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
            // The switch only toggles whether the external subtitle is shown, through config 504.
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
            LinearLayout playPauseBtn = findViewById(R.id.vplayBtn);
            LinearLayout fb15Btn = findViewById(R.id.back15);
            LinearLayout f15Btn = findViewById(R.id.go15);
            playPauseBtn.setOnClickListener(this);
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
                    // Config 516 receives 80 plus the progress, so progress 20 sends 100.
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
                    // Only user drags scale here, and mCurrentScale is not updated, so the next
                    // pinch starts from its own stored factor.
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
                    // Codes longer than three characters after trimming start a search; shorter
                    // input is ignored.
                    if (inputStr.trim().length() > 3) {
                        AppContext.getInstance().getLeboManager().searchPinCode(inputStr.trim());
                    }
                    return false;
                }).show();
            });
            findViewById(R.id.dlnaqr).setOnClickListener(v -> {
                // The scanner opens at once with camera permission; otherwise only after the
                // request grants it.
                if (XXPermissions.isGrantedPermission(this, PermissionLists.getCameraPermission())) {
                    startActivityScan();
                } else {
                    XXPermissions.with(this).permission(PermissionLists.getCameraPermission()).interceptor(new PermissionInterceptor()).description(new PermissionDescription()).request((granted, denied) -> {
                        if (!denied.isEmpty()) return;
                        startActivityScan();
                    });
                }
            });
            // One rotation animation drives both loading spinners.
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
            // The last two voice presets carry show_v_tip and wait for the WebView state script
            // when m_player_voice_v is set.
            CustomVAdapter adapterVoice = new CustomVAdapter(this, R.layout.item_speed, items6, 0, 1);
            voice_list.setAdapter(adapterVoice);
            voice_list.setOnItemClickListener((parent, view, position, id) -> {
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
                // The chosen device is stored as name|ip under dlnaDevice and marked selected
                // before connecting.
                String choose = lelinkServiceInfo.getName() + "|" + lelinkServiceInfo.getIp();
                BaseTool.setConfigString("dlnaDevice", choose);
                AppContext.getInstance().getLeboManager().getAdapterDlna().setSelected(choose);
                AppContext.getInstance().getLeboManager().getAdapterDlna().notifyDataSetChanged();
                AppContext.getInstance().getLeboManager().connectDevice(lelinkServiceInfo);
            });
            playerMsg = findViewById(R.id.playerMsg);
            recordContaner = findViewById(R.id.recordContainer);
            recordState = findViewById(R.id.recordState);
            // Alpha pulse for the recording dot: from 0 to 1 over 800 ms and back, repeating until
            // endRecord cancels it.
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
            // Loads the saved seek step; any stored value other than 5 or 10 becomes 15 inside
            // setKjState.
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
            // Touches on the bottom bar are consumed, so it only displays progress.
            bottomSeekBar.setOnTouchListener((v, event) -> true);
            hideBottomProgress = BaseTool.getConfigBoolean("hideBottomProgress");
            setHideBottomProgress(hideBottomProgress, false);
            // The player is created here and attached to holderView before any listener or config
            // call.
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
            // Rows pair by position with the speed array below; 3.0X and 4.0X carry show_v_tip and
            // wait for the state script when m_player_speed_v is set.
            CustomVAdapter adapter = new CustomVAdapter(this, R.layout.item_speed, items, 2, 2);
            listView.setAdapter(adapter);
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
                // Starting volume in percent: index 9 of 15 gives 60.
                pressedVolume = (currentVolume * 100 / maxVolume);
            }
            setHistoryState(BaseTool.getConfigInt("historyState"), false);
            // Read raw here and normalized by setLongPressState below, where 0 becomes 200.
            long_press_speed = BaseTool.getConfigInt("long_press_speed");
            //这里获取按压播放倍速
            set_ca_4 = findViewById(R.id.set_ca_4);
            set_ca_4.setOnClickListener(this);
            set_ca_3 = findViewById(R.id.set_ca_3);
            set_ca_3.setOnClickListener(this);
            set_ca_2 = findViewById(R.id.set_ca_2);
            set_ca_2.setOnClickListener(this);
            setLongPressState(long_press_speed == 0 ? 200 : long_press_speed, false);
            try {
                int old = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // System brightness, 0..255, is converted to percent, so 128 gives 50; any failure
                // falls back to 50.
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
            // Config 205 is set to 1 for urls containing .m3u8, and for http urls containing .flv.
            if (url.contains(".m3u8") || (url.contains(".flv") && url.startsWith("http")))
                aPlayer.setConfig(205, "1");
            aPlayer.setConfig(207, "0");
            aPlayer.setConfig(8, "1");
            aPlayer.setOnFirstFrameRenderAfterSeekListener(() -> {
                // After the first frame of any seek, sqlUse becomes true.
                sqlUse = true;
            });
            aPlayer.setOnFirstFrameRenderListener(() -> {
                // From here on changeSpeedSql may save progress.
                hdrFirstPre = true;
                if (header_bar.getVisibility() == View.VISIBLE) {
                    barTimmer(barTime);
                }
                // The Chinese subtitle auto-select runs only on the first open, not after decoder
                // rebuilds.
                if (playerDecoder == 0) {
                    autoChineseCc();
                }
                // 234: 当前视频是否为HDR
                if (aPlayer.getConfig(234).equals("1")) {
                    // HDR media: on the first open, after 500 ms, the layout is resized and the
                    // start overlay removed; a rebuild waits 2000 ms, restores tracks, moves to
                    // stage 3 and seeks back to nowPosition.
                    if (playerDecoder == 0) {
                        delayExecute(() -> {
                            if (!isFinishing()) {
                                hdrChangeWidth();
                                showHDRBackStart(false);
                            }
                        }, 500);
                    } else {
                        delayExecute(() -> {
                            if (!isFinishing()) {
                                hdrChangeWidth();
                                HwChangeAudioState();
                                playerDecoder = 3;
                                aPlayer.setPosition(nowPosition, false);
                            }
                        }, 2000);

                    }
                } else {
                    // Non-HDR rebuilds restore the source aspect, the tracks and the position
                    // after 1500 ms.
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
                // Resumes from saved progress; it returns early during rebuilds.
                setHistoryState();
            });
            // On success the media is marked open; HDR media get the start overlay (first open
            // only), a subtitle surface and a black background behind the video. A failure only
            // hides loading.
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
                    // During a rebuild config 420 is set to 1 until the seek back completes.
                    if (playerDecoder > 0) {
                        aPlayer.setConfig(420, "1");
                    }
                    barTimmer(barTime);
                    // The duration in seconds sets both seekbar maximums; one second or less
                    // leaves this to the progress runnable.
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
            // Marks hardware decoding as failed, switches the decoder labels to off, and leaves
            // HDR mode if it was active.
            aPlayer.setOnHardwareDecodeFailedListener(() -> {
                showHDRBackStart(false);
                YJJMFAIL = true;
                // The video view is hidden and shown again around the state updates.
                holderView.setVisibility(View.GONE);
                if (useYJJM) {
                    useYJJM = false;
                    set_jm_close.setTextColor(Color.parseColor("#6bdddd"));
                    set_jm_open.setTextColor(Color.parseColor("#444444"));
                }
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
                    // 0x1 reopens only during a rebuild: the decoder configs are reapplied and the
                    // display options reset before the url opens again, and a switch to off also
                    // restores the full-size layout.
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
                        // Online failures first try, once, to recreate the task for the error
                        // codes that playErrorTip names; other codes pause the task with a generic
                        // tip.
                        if (isOnline) {
                            if (!isChangeTaskId) {
                                XLTaskInfo xlTaskInfo = ClientHelper.getInstance().getSdk().getTaskInfo(taskId);
                                switch (xlTaskInfo.mErrorCode) {
                                    case 111154:
                                    case 111151:
                                    case 111155:
                                    case 111156:
                                    case 111152:
                                    case 111153:
                                        long fileSize = xlTaskInfo.mFileSize;
                                        String cid = xlTaskInfo.mCid;
                                        String gcid = xlTaskInfo.mGcid;
                                        String url = AppContext.getInstance().getNowTorrentClickInfo().url;
                                        int index = AppContext.getInstance().getNowTorrentClickInfo().index;
                                        String olPath = AppContext.getInstance().getNowTorrentClickInfo().olPlayPath;
                                        int errorCode = xlTaskInfo.mErrorCode;
                                        // The task is paused before jumpUrlFile creates its
                                        // replacement.
                                        AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                                        jumpUrlFile(errorCode, gcid, cid, url, index, fileSize, olPath);
                                        break;
                                    default:
                                        showPlayerTip("资源打开失败");
                                        AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                                        break;
                                }
                            } else {
                                // Once a recreation has already happened, the task's error code
                                // picks the tip and the task is paused.
                                showPlayerTip("资源打开失败");
                                XLTaskInfo xlTaskInfo = ClientHelper.getInstance().getSdk().getTaskInfo(taskId);
                                playErrorTip(xlTaskInfo.mErrorCode);
                                AppContext.getInstance().getXl().SDK_pauseTask(taskId);
                            }
                        } else showPlayerTip("资源打开失败");
                        // Each open failure is also reported through sendUrlCode, which acts only
                        // when the url matches one of its two patterns.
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
                    // 0x0 disables the seekbar.
                    case "0x0":
                        seekbar.setEnabled(false);
                        break;
                }
            });
            aPlayer.setOnBufferListener(progress -> {
                // At 100, loading hides and the play button returns if the bars are showing;
                // anything lower shows loading with the percentage, and 0 shows the loading text.
                if (progress == 100) {
                    needHideLoading = false;
                    loadingContainer.setVisibility(View.GONE);
                    playBtn.setVisibility(header_bar.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                } else {
                    playBtn.setVisibility(View.GONE);
                    needHideLoading = true;
                    loadingContainer.setVisibility(View.VISIBLE);
                }
                if (progress == 0) {
                    loadingText.setText("视频加载中");
                } else {
                    loadingText.setText(String.format(Locale.CHINA, "缓冲: %d%%", progress));
                }
            });
            aPlayer.setOnPlayStateChangeListener((state, reason) -> {
                // State 1 shows loading, and 3 and 4 hide it; only state 4 shows the pause icon
                // and runs the progress timer at 1 s.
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
                int pos2 = position / 1000;
                //显示进度
                tv_position.setText(updateTextViewWithTimeFormat(pos2));
                seekbar.setProgress(pos2);
                bottomSeekBar.setProgress(pos2);
                // The stage 3 seek has finished: after 500 ms the overlay hides and config 420
                // returns to 0, leaving the rebuild at stage 4.
                if (playerDecoder == 3) {
                    playerDecoder = 4;
                    delayExecute(() -> {
                        if (!isFinishing()) {
                            showHDRBackStart(false);
                            aPlayer.setConfig(420, "0");
                        }
                    }, 500);
                }
                // Saves progress after every completed seek, subject to changeSpeedSql's
                // conditions.
                changeSpeedSql(position);
            });
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Formatted maximum captured when a drag starts, and whether the play button was
                // visible so it can be restored afterwards.
                private String duration;
                private boolean showingPlayerBtn;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 当拖动进度条时,metaplayer还为null,防止出现chrash
                    if (aPlayer != null) {
                        // Only user drags show the tip; setProgress calls from the timer do not.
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
                    showingPlayerBtn = playBtn.getVisibility() == View.VISIBLE;
                    duration = updateTextViewWithTimeFormat(sbr.getMax());
                }

                @Override
                public void onStopTrackingTouch(SeekBar sbr) {
                    isInSeekBar = false;
                    // In full screen the tip moves back under the top edge.
                    if (AppContext.isFullScreen) tipMargin(true);
                    // The seek waits for the state script when m_player_position_v is set, and
                    // happens only once the media is open.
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
                    // Loading shows again if the buffer is not full, so the progress runnable can
                    // hide it later.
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
                    barTimmer(barTime);
                }
            });
            // Decoder configs are applied last because they need both the player and the decoder
            // labels found above.
            setPlayerHWConfig();
        }
    }


    private void HwChangeAudioState() {
        // An external file takes priority over an embedded index; negative indexes are skipped,
        // and both indexes must parse as integers.
        if(!subtitleConfig.SUBTITLE_FILE_NAME.isEmpty()){
            //设置外挂字幕文件路径及文件名
            aPlayer.setConfig(503, subtitleConfig.SUBTITLE_FILE_NAME);
        }else if(!subtitleConfig.SUBTITLE_CURLANG.isEmpty()){
            if(Integer.parseInt(subtitleConfig.SUBTITLE_CURLANG)>=0){
                //切换内嵌字幕 data为当前需要切换的字幕轨道，如"2"
                aPlayer.setConfig(506, subtitleConfig.SUBTITLE_CURLANG);
            }
        }
        if(!subtitleConfig.AUDIO_TRACK_CURRENT.isEmpty()){
            if(Integer.parseInt(subtitleConfig.AUDIO_TRACK_CURRENT)>=0){
                aPlayer.setConfig(403, subtitleConfig.AUDIO_TRACK_CURRENT);
            }
        }
    }

    /**
     * Highlights the chosen option; resave persists it.
     */
    private void setDoubleKjState(boolean state,boolean resave){
        this.double_kj_state=state;
        double_kj_close.setTextColor(Color.parseColor("#CCFFFFFF"));
        double_kj_open.setTextColor(Color.parseColor("#CCFFFFFF"));
        if(state){
            double_kj_open.setTextColor(Color.parseColor("#6bdddd"));
        }else{
            double_kj_close.setTextColor(Color.parseColor("#6bdddd"));
        }
        if(resave){
            BaseTool.setConfigBoolean("double_kj_state",state);
        }
    }

    private void YJJMStateClose(){
        // Returns holderView to full size with a centred pivot after a switch to off, undoing any
        // HDR sizing.
        ViewGroup.LayoutParams layoutParams = holderView.getLayoutParams();
        layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
        holderView.setLayoutParams(layoutParams);
        holderView.requestLayout();
        if(realWidth>realHeight){
            holderView.setPivotX(Math.max(realWidth,realHeight)/2.0f);
            holderView.setPivotY(Math.min(realWidth,realHeight)/2.0f);
        }else{
            holderView.setPivotX(Math.min(width,height)/2.0f);
            holderView.setPivotY(Math.max(width,height)/2.0f);
        }
    }
    private void setPlayerHWConfig() {
        // useYJJM sets config 209; with it on and a display reporting HDR, configs 233 and 235 are
        // also set, unless a decode failure was seen.
        if(useYJJM){
            aPlayer.setConfig(209, "1");
            set_jm_open.setTextColor(Color.parseColor("#6bdddd"));
            set_jm_close.setTextColor(Color.parseColor("#ccffffff"));
            if(is_display_support_hdr() && !YJJMFAIL){//使能显示HDR输出
                hdrFirstPre=false;
                is_display_support_hdr=true;
                aPlayer.setConfig(233, "1");
                aPlayer.setConfig(235, "1");
            }
        }else{
            set_jm_open.setTextColor(Color.parseColor("#ccffffff"));
            set_jm_close.setTextColor(Color.parseColor("#6bdddd"));
            aPlayer.setConfig(209, "0");
        }
    }

    private void changeSpeedSql(int progress){
        // Saves the position in ms only with save permission, after the first frame, for positive
        // progress and an open database, and when either sqlUse is false or urlMd5 is set.
        if(!sqlUse || this.urlMd5!=null){
            if (hasPermission) {
                if(this.nowHistoryState<=2 && progress>0 && hdrFirstPre){
                    if(speedSQL!=null && speedSQL.db!=null && speedSQL.db.isOpen()){
                        // Updates an existing row only; setHistoryState creates the row.
                        speedSQL.db.execSQL("UPDATE player_speed SET progress = ? WHERE md5 = ?", new String[]{progress+"", urlMd5});
                    }
                }
            }
        }
    }

    private void setHistoryState(){
        if (hasPermission) {
            // Only the first open resumes; rebuilds return here.
            if(playerDecoder!=0){
                return;
            }
            Cursor cursor = null;
            try {
                String sql = "SELECT * FROM player_speed WHERE md5=?";
                cursor = speedSQL.db.rawQuery(sql, new String[] {urlMd5});
                if (cursor != null && cursor.moveToFirst()) {
                    int progressIndex = cursor.getColumnIndex("progress");
                    // 确保列索引有效
                    if (progressIndex != -1) {
                        String value = "0";
                        // 获取进度值
                        String progress = cursor.getString(progressIndex);
                        if (progress != null && !progress.isEmpty()) {
                            value = progress;
                        }
                        try {
                            int time=Integer.parseInt(value);
                            // Resumes in history modes 0 and 1 when the saved time is positive,
                            // except for http urls containing .flv; the delay is 600 ms with
                            // useYJJM and 100 ms otherwise.
                            if(time>0 && (nowHistoryState==0 || nowHistoryState==1)){
                                if(!url.contains(".flv") || !url.startsWith("http")){
                                    if(useYJJM){
                                        delayExecute(()->{
                                            if(!isFinishing()){
                                                aPlayer.setPosition(time,false);
                                            }
                                        },600);
                                    }else{
                                        delayExecute(()->{
                                            if(!isFinishing()){
                                                aPlayer.setPosition(time,false);
                                            }
                                        },100);
                                    }
                                }

                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }

                    }
                } else {
                    // No row yet: one is inserted with progress 0, and sqlUse is set.
                    sqlUse=true;
                    speedSQL.db.execSQL("INSERT INTO player_speed (md5, progress) VALUES (?, ?)", new String[]{urlMd5, "0"});
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        }
    }

    //HDR播放时按画面比例和显示模式调整布局尺寸
    private void hdrChangeWidth() {
        // HDR media only: holderView is sized by hand from the video size, the aspect choice and
        // the display mode.
        if(!videoOpenSuccess)return;
        if(isNowHDRPlay){
            ViewGroup.LayoutParams layoutParams2 = holderView.getLayoutParams();
            int videoWidth = aPlayer.getVideoWidth();
            int videoHeight = aPlayer.getVideoHeight();
            float videoAspectRatio;//视频宽/高的比率
            float displayWHScale;
            // Landscape uses the physical size. 4:3 and 16:9 cap the video height at the screen
            // height and derive the width, so 2160 high at 4:3 becomes 1440x1080 on a 1080 screen.
            if(width>height) {
                if(hmSet==1) {//4:3
                    if(videoHeight>realHeight){
                        videoHeight=realHeight;
                    }
                    videoWidth = videoHeight * 4 / 3;
                }else if(hmSet==2) {//16:9
                    if(videoHeight>realHeight){
                        videoHeight=realHeight;
                    }
                    videoWidth = videoHeight * 16 / 9;
                }
                videoAspectRatio = videoWidth/(float)videoHeight;
                displayWHScale=realWidth / (float)realHeight;
                // Fit example: 3840x2160 (ratio 1.78) on 2400x1080 (ratio 2.22) is limited by
                // height, giving 1920x1080.
                if (playerPm == 0) {//自适应
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制宽
                        layoutParams2.height=(int)(realWidth/videoAspectRatio);
                        layoutParams2.width=realWidth;
                    }else{
                        layoutParams2.height=realHeight;
                        layoutParams2.width=(int)(realHeight*videoAspectRatio);
                    }
                } else if (playerPm == 1) {//填充全屏
                    layoutParams2.height=realHeight;
                    layoutParams2.width=realWidth;
                } else if (playerPm == 2) {
                    // Cover example: the same case is limited by width instead, giving 2400x1350,
                    // with the excess cut off by the frame.
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制高
                        layoutParams2.width=(int)(realHeight*videoAspectRatio);
                        layoutParams2.height=realHeight;
                    }else{
                        layoutParams2.height=(int)(realWidth/videoAspectRatio);//限制宽
                        layoutParams2.width=realWidth;
                    }
                }
            }else{
                // Portrait uses the size without system bars; 4:3 and 16:9 cap the video width at
                // the screen width and derive the height.
                if(hmSet==1) {//4:3
                    if(videoWidth>width){
                        videoWidth=width;
                    }
                    videoHeight = videoWidth * 3 / 4;
                }else if(hmSet==2) {//16:9
                    if(videoWidth>width){
                        videoWidth=width;
                    }
                    videoHeight = videoWidth * 9 / 16;
                }
                videoAspectRatio = videoWidth/(float)videoHeight;
                displayWHScale=width / (float)height;
                if (playerPm == 0) {//自适应
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制宽
                        layoutParams2.height=(int)(width/videoAspectRatio);
                        layoutParams2.width=width;
                    }else{
                        layoutParams2.height=height;
                        layoutParams2.width=(int)(height*videoAspectRatio);
                    }
                } else if (playerPm == 1) {//填充全屏
                    layoutParams2.height=height;
                    layoutParams2.width=width;
                } else if (playerPm == 2) {
                    if(videoAspectRatio>displayWHScale){//宽大于高，限制高
                        layoutParams2.width=(int)(height*videoAspectRatio);
                        layoutParams2.height=height;
                    }else{
                        layoutParams2.height=(int)(width/videoAspectRatio);//限制宽
                        layoutParams2.width=width;
                    }
                }
            }
            holderView.setLayoutParams(layoutParams2);
            holderView.requestLayout();
            // The pivot moves to the new centre, so zooming stays centred.
            holderView.setPivotX(layoutParams2.width / 2.0f);
            holderView.setPivotY(layoutParams2.height/ 2.0f);
        }
    }
    private void createSubtitleView() {
        // Created once and inserted at the index of hdrbackground, so it sits just below that
        // overlay and above the video, with a transparent pixel format.
        if (holderSubtitleView == null) {//字幕图层
            holderSubtitleView = new SurfaceView(this);
            FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bgLp.gravity = Gravity.CENTER;
            holderSubtitleView.setBackgroundColor(Color.TRANSPARENT); //颜色透明
            holderSubtitleView.setKeepScreenOn(true);
            int targetIndex = main_player.indexOfChild(hdrbackground);
            main_player.addView(holderSubtitleView, targetIndex,bgLp);
            holderSubtitleView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        // The player draws subtitles on this surface.
        aPlayer.setSubtitleView(holderSubtitleView);
    }


    /**
     * Hides the switching text in every case; isShow decides only the overlay itself.
     */
    private void showHDRBackStart(boolean isShow) {
        hdrbackground_hdr.setVisibility(View.GONE);
        if(isShow){
            hdrbackground.setVisibility(View.VISIBLE);
        }else{
            hdrbackground.setVisibility(View.GONE);
        }

    }
    private void createBackgroundHDR() {
        if (holderHdrBackView == null) {//背景表面容器
            holderHdrBackView = new SurfaceView(this);
            FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bgLp.gravity = Gravity.CENTER;
            holderHdrBackView.setBackgroundColor(Color.BLACK); //黑色背景
            // Black surface inserted at holderView's index, so it lies behind the video surface
            // and fills the frame around the resized video.
            int targetIndex = main_player.indexOfChild(holderView);
            main_player.addView(holderHdrBackView, targetIndex,bgLp);
        }
    }

    /**
     * True when the default display lists at least one HDR type with a positive id; below API 24,
     * or on any error, false.
     */
    private boolean is_display_support_hdr() {
        try{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) {
                return false;
            }
            Display display = wm.getDefaultDisplay();
            if (display == null) {
                return false;
            }
            Display.HdrCapabilities hdrCapabilities = display.getHdrCapabilities();
            if (null == hdrCapabilities) {
                return false;
            }
            int[] supportHdrTypes = hdrCapabilities.getSupportedHdrTypes();
            if (null == supportHdrTypes) {
                return false;
            }
            int num=0;
            for (int t : supportHdrTypes) {
                if(t>0){
                    num++;
                }
            }
            if (num > 0) {
                return true;
            }
        }catch (Exception e){}
        return false;
    }

    /**
     * 5 and 10 select their icons and anything else becomes 15; the step is shown on both
     * overlays, and resave stores the value as passed.
     */
    private void setKjState(int state,boolean resave){
        this.nowKjState=state;
        set_kj_15.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_kj_10.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_kj_5.setTextColor(Color.parseColor("#CCFFFFFF"));
        if(state==5){
            set_kj_5.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__5);
            image15B.setImageResource(R.drawable.__5__1_);
        }else if(state==10){
            set_kj_10.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__10);
            image15B.setImageResource(R.drawable.__10__1_);
        }else {
            set_kj_15.setTextColor(Color.parseColor("#6bdddd"));
            image15A.setImageResource(R.drawable.__15);
            image15B.setImageResource(R.drawable.__15__1_);
            nowKjState=15;
        }
        //更新快进/快退秒数显示
        left_fast_second.setText(String.format(Locale.CHINA, "%d秒",nowKjState));
        right_fast_second.setText(String.format(Locale.CHINA, "%d秒",nowKjState));
        if(resave){
            BaseTool.setConfigInt("kjState",state);
        }
    }


    /**
     * Posts to the main looper; the tasks that need it check isFinishing themselves.
     */
    private void delayExecute(Runnable run,long time){
        if(uiHandler!=null){
            uiHandler.postDelayed(run,time);
        }
    }

    /**
     * Hides loading, and brings the play button back only when the bars are visible.
     */
    private void hideProgress() {
        if(loadingContainer.getVisibility()==View.VISIBLE){
            loadingContainer.setVisibility(View.GONE);
            if(header_bar.getVisibility()==View.VISIBLE){
                playBtn.startAnimation(playBtnInAnimation(playBtn));
            }
        }
    }

    private void jumpUrlFile(int errorCode,String sha1,String cid,String url_sy,int fileIndex,long file_size,String downloadPath){
        // Only magnet or ed2k urls can be recreated; others just show the error tip. The file name
        // comes from realOlPlayName, or from the title when that is null.
        if(url_sy!=null && (url_sy.toLowerCase().startsWith("magnet:?xt=") || url_sy.toLowerCase().startsWith("ed2k://"))){
            String realPath= AppContext.getInstance().getNowTorrentClickInfo().realOlPlayName;
            final  String finalFileName;
            if(realPath==null){
                finalFileName=v_title.getText().toString();
            }else{
                finalFileName=realPath;
            }
            // When the task's ids are unusable (size not positive, ids missing, starting with
            // eight zeros or not 40 characters long), they are fetched from the service first.
            if(file_size<=0 || sha1==null || cid==null || sha1.startsWith("00000000") || cid.startsWith("00000000") || sha1.length()!=40 || cid.length()!=40){
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
                        .build();
                // The request JSON carries the url, the index (-1 when negative) and the size (-1
                // when unknown).
                String cmd="{\"type\":\"bcls_getE4aUrlInfo\",\"msg\":{\"url\":\""+url_sy+"\",\"token\":\"downloadLibs\",\"index\":\""+(fileIndex<0?-1:fileIndex)+"\",\"path\":\"url\",\"name\":\"\",\"id\":\"0\",\"size\":\""+(file_size>0?file_size:-1)+"\"}}";
                Request request = JsInterface_browser.clientRequest(cmd);
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        playErrorTip(errorCode);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try{
                            String gvString = Objects.requireNonNull(response.body()).string();
                            if(gvString.length()>0){
                                String body = ClientHelper.getInstance().decodeIng(gvString);
                                JsonObject jo = JsonParser.parseString(body).getAsJsonObject();
                                String sha1="";
                                if(jo.get("sha1")!=null){
                                    sha1=jo.get("sha1").getAsString();
                                }
                                // A 40-character sha1 is required; fileSize and fileIndex default
                                // to 0 and must parse as numbers.
                                if(sha1.length()==40){
                                    String fileSize="0";
                                    if(jo.get("fileSize")!=null){
                                        fileSize=jo.get("fileSize").getAsString();
                                    }
                                    String fileIndex="0";
                                    if(jo.get("fileIndex")!=null){
                                        fileIndex=jo.get("fileIndex").getAsString();
                                    }
                                    if(url_sy.toLowerCase().startsWith("ed2k://")){
                                        // The same sha1 is passed for both id arguments here.
                                        taskId= ClientHelper.getInstance().getSdk().addEd2kCidTask(url_sy,sha1,sha1,Long.parseLong(fileSize),downloadPath,finalFileName);
                                        playErrorChangeTaskId(taskId,errorCode);
                                    }else if(url_sy.toLowerCase().startsWith("magnet:?xt=")){
                                        String torrentPath= AppContext.getInstance().getNowTorrentClickInfo().torrentPath;
                                        if(torrentPath==null)torrentPath="";
                                        taskId= ClientHelper.getInstance().getSdk().addTorrentCidTask(sha1,sha1,Long.parseLong(fileSize),downloadPath,finalFileName,torrentPath,Integer.parseInt(fileIndex));
                                        playErrorChangeTaskId(taskId,errorCode);
                                    }else{
                                        playErrorTip(errorCode);
                                    }
                                }else{
                                    playErrorTip(errorCode);
                                }
                            }else{
                                playErrorTip(errorCode);
                            }
                        }catch (Exception ex){
                            playErrorTip(errorCode);
                        }
                    }
                });

            }else{
                // The task's own ids are used directly, and a null torrent path becomes empty.
                if(url_sy.toLowerCase().startsWith("ed2k://")){
                    taskId= ClientHelper.getInstance().getSdk().addEd2kCidTask(url_sy,cid,sha1,file_size,downloadPath,finalFileName);
                    playErrorChangeTaskId(taskId,errorCode);
                }else{
                    String torrentPath= AppContext.getInstance().getNowTorrentClickInfo().torrentPath;
                    if(torrentPath==null)torrentPath="";
                    taskId= ClientHelper.getInstance().getSdk().addTorrentCidTask(cid,sha1,file_size,downloadPath,finalFileName,torrentPath,AppContext.getInstance().getNowTorrentClickInfo().index);
                    playErrorChangeTaskId(taskId,errorCode);
                }

            }
        }else{
            playErrorTip(errorCode);
        }
    }

    private void playErrorChangeTaskId(Long newTaskId,int errorCode){
        // A positive id marks the change, opens the proxy url for the play path and restarts
        // polling; otherwise the error tip is shown.
        if(newTaskId>0L){
            isChangeTaskId=true;
            String realOlPlayPath = AppContext.getInstance().getNowTorrentClickInfo().realOlPlayPath;
            url=ClientHelper.getInstance().getSdk().getProxyLocalUrl(realOlPlayPath);
            aPlayer.open(url);
            xlTimmer(xlTime);
        }else{
            playErrorTip(errorCode);
        }
    }

    /**
     * Posted to the UI thread because its callers include OkHttp callbacks.
     */
    private void playErrorTip(int errorCode){
        runOnUiThread(
                ()->{//按错误码显示提示
                    if(errorCode==111154){
                        showPlayerTip("版权文件不支持预览，请添加下载后重试");
                    }else if(errorCode==111151 || errorCode==111155 || errorCode==111156){
                        showPlayerTip("内容违规不支持预览，请添加下载后重试");
                    }else if(errorCode==111152){
                        showPlayerTip("资源异常不支持预览，请添加下载后重试");
                    }else if(errorCode==111153){
                        showPlayerTip("资源违反当地法律法规不支持预览，请添加下载后重试");
                    }else{
                        showPlayerTip("资源打开失败");
                    }
                }
        );
    }

    /**
     * Highlights the chosen mode, with any value other than 0 or 1 highlighting the third option;
     * save persists it.
     */
    private void setHistoryState(int istate, boolean save) {
        nowHistoryState = istate;
        set_jy_1.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_jy_2.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_jy_3.setTextColor(Color.parseColor("#CCFFFFFF"));
        if (istate == 0) {
            set_jy_1.setTextColor(Color.parseColor("#6bdddd"));
        } else if (istate == 1) {
            set_jy_2.setTextColor(Color.parseColor("#6bdddd"));
        } else {
            set_jy_3.setTextColor(Color.parseColor("#6bdddd"));
        }
        if (save) BaseTool.setConfigInt("historyState", istate);
    }

    /**
     * Shows or hides the bottom progress bar and highlights the choice.
     */
    private void setHideBottomProgress(boolean ishide, boolean save) {
        hideBottomProgress = ishide;
        if (!ishide) {
            set_db_open.setTextColor(Color.parseColor("#6bdddd"));
            set_db_close.setTextColor(Color.parseColor("#CCFFFFFF"));
            bottomSeekBar.setVisibility(View.VISIBLE);
        } else {
            set_db_open.setTextColor(Color.parseColor("#CCFFFFFF"));
            set_db_close.setTextColor(Color.parseColor("#6bdddd"));
            bottomSeekBar.setVisibility(View.GONE);
        }
        if (save) BaseTool.setConfigBoolean("hideBottomProgress", ishide);
    }

    private void sendUrlCode() {
        // Two kinds of url are probed: those with verno, g and f parameters report their status
        // code with the userid (or ui) parameter, and /ftn_handler/ urls with a referer report
        // theirs with the cookie; other urls send nothing.
        if (url.contains("&verno=") && url.contains("&g=") && url.contains("&f=")) {
            Uri tmpUri = Uri.parse(url);
            String userid = tmpUri.getQueryParameter("userid");
            if (userid == null || userid.length() < 2) {
                userid = tmpUri.getQueryParameter("ui");
            }
            String finalUserid = userid;
            new Thread(() -> {
                try {
                    // The network probe runs on a new thread, and failures are only logged.
                    int xlcode = BaseTool.getResponseCode(url);
                    String xlJson = "{\"url\":\"" + url + "\",\"userid\":\"" + finalUserid + "\",\"code\":\"" + xlcode + "\"}";
                    String msg = "{\"type\":\"bcls_sendUrlCode\",\"msg\":" + xlJson + "}";
                    requestUrlError(xlJson, msg);
                } catch (Exception e) {
                    Log.e("aplayer: ", "xlUrlStatusError");
                }
            }).start();
        } else if (url.contains("/ftn_handler/") && !ftnbt.isEmpty()) {
            new Thread(() -> {
                try {
                    int qqcode = BaseTool.getResponseCodeWithCookie(url, ftnCookie);
                    String qqJson = "{\"url\":\"" + url + "\",\"hash\":\"" + ftnbt + "\",\"code\":\"" + qqcode + "\"}";
                    String msg = "{\"type\":\"bcls_sendUrlCodeQq\",\"msg\":" + qqJson + "}";
                    requestUrlError(qqJson, msg);
                } catch (Exception e) {
                    Log.e("aplayer: ", "qqUrlStatusError");
                }
            }).start();
        }
    }

    private void requestUrlError(String xlJson, String msg) throws Exception {
        // Encrypts msg with DESede/CBC using material derived from the current Asia/Shanghai
        // calendar date and posts the Base64 text to the bridge url; the response is ignored.
        long timestamp = System.currentTimeMillis();
        Calendar beijingTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        beijingTime.setTimeInMillis(timestamp);
        int month_index = beijingTime.get(Calendar.MONTH) + 1;
        int dayOfMonth = beijingTime.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = beijingTime.get(Calendar.DAY_OF_WEEK);
        // The weekday index runs from Monday 1 to Sunday 7, converted from Calendar's Sunday-first
        // numbering.
        int xlw = (dayOfWeek != 1) ? (dayOfWeek - 1) : 7;
        int year = beijingTime.get(Calendar.YEAR);
        // The key source is the MD5 of (year + month + day) multiplied by that index.
        String str = BaseTool.getStrMD5(String.valueOf((year + month_index + dayOfMonth) * xlw));
        // The first 24 characters form the DESede key and characters 24 to 31 the 8-byte IV, so
        // the MD5 string must be at least 32 characters long.
        byte[] sm1 = str.substring(0, 24).getBytes(StandardCharsets.ISO_8859_1), sm2 = str.substring(24, 32).getBytes(StandardCharsets.ISO_8859_1);
        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        final SecretKeySpec secretKeySpec = new SecretKeySpec(sm1, "DESede");
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(sm2);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        byte[] bytes = cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        String postMsg = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String postMsg1 = "encrypt";
        // The query key k is the MD5 of the Base64 text followed by encrypt, or by decrypt when
        // the text's length is odd.
        if (postMsg.length() % 2 == 1) postMsg1 = "decrypt";
        postMsg1 = postMsg + postMsg1;
        String bridgeKey = AppContext.getInstance().mAppConfig.webBridge + "?k=" + BaseTool.getStrMD5(postMsg1);
        // The protect-timestamp header carries the same instant in seconds.
        Request request = new Request.Builder()
                .url(bridgeKey)
                .header("protect-timestamp", String.valueOf(timestamp / 1000))
                .post(RequestBody.create(postMsg, MediaType.parse("text/plain; charset=utf-8")))
                .build();
        OkHttpClient xlClient = new OkHttpClient.Builder().readTimeout(8, TimeUnit.SECONDS).build();
        Call xlCall = xlClient.newCall(request);
        xlCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException {
            }
        });
    }

    /**
     * The view becomes visible only when the 200 ms fade ends.
     */
    private static AlphaAnimation fadeInAnimation(View v) {
        //淡入动画持续200ms
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeInAnimation;
    }

    /**
     * Hides the view when the fade ends and clears isHiding for showPlayerTip.
     */
    private static AlphaAnimation fadeOutAnimation(View v) {
        //淡出动画持续200ms
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                isHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return fadeOutAnimation;
    }

    private AnimationSet playBtnInAnimation(View v) {
        //播放按钮动画持续200ms
        AnimationSet enlargeAndFadeIn = new AnimationSet(true);
        // The play button shrinks from twice its size while fading in; when it ends, it stays
        // visible only if loading is hidden.
        ScaleAnimation scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        enlargeAndFadeIn.addAnimation(scaleAnimation);
        enlargeAndFadeIn.addAnimation(alphaAnimation);
        enlargeAndFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(loadingContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return enlargeAndFadeIn;
    }

    /**
     * Shows a centred message. Outside full screen it hides loading; while the seekbar is being
     * dragged it hides the play button instead of the bars.
     */
    private void showPlayerTip(String msg) {
        if (!AppContext.isFullScreen) loadingContainer.setVisibility(View.GONE);
        if (isInSeekBar)
            playBtn.setVisibility(View.GONE);
        else if (header_bar.getVisibility() == View.VISIBLE && !isHiding) {
            isHiding = true;
            hideBars();
        }
        playerMsg.setVisibility(View.VISIBLE);
        playerMsg.setText(msg);
    }

    /**
     * Converts seconds to mm:ss, or to hh:mm:ss from one hour on: 125 gives 02:05 and 3725 gives
     * 01:02:05.
     */
    private static String updateTextViewWithTimeFormat(int second) {
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String strTemp;
        if (0 != hh) {
            strTemp = String.format(Locale.CHINA, "%02d:%02d:%02d", hh, mm, ss);
        } else {
            strTemp = String.format(Locale.CHINA, "%02d:%02d", mm, ss);
        }
        return strTemp;
    }

    /**
     * Maps a factor in 1.0..3.0 linearly onto 0..250 progress, truncating, so 2.0 gives 125.
     */
    private int scaleToProgress(float scale) {
        return (int) (((scale - 1.0f) / 2.0f) * 250);
    }

    /**
     * Inverse mapping: 50 gives 1.4 and 250 gives 3.0.
     */
    private float progressToScale(int progress) {
        return (float) progress / 250 * 2.0f + 1.0f;
    }

    /**
     * Stores the interval and the flag; zero stops the loop through the flag alone, while a
     * positive value cancels any pending run and starts again after that delay.
     */
    private void timmer(int time) {
        interval = time;
        enabled = time > 0;
        if (enabled) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * Same pattern for bar auto-hide: zero clears the flag, and a positive delay reschedules
     * barRunnable.
     */
    private void barTimmer(int time) {
        barEnabled = time > 0;
        if (barEnabled) {
            barHandler.removeCallbacks(barRunnable);
            barHandler.postDelayed(barRunnable, time);
        }
    }

    private void xlTimmer(int time) {
        xlEnabled = time > 0;
        if (xlEnabled) {
            xlHandler.removeCallbacks(xlRunnable);
            xlHandler.postDelayed(xlRunnable, time);
        }
    }

    /**
     * Bytes per second to text with base-1024 units: 0 gives an empty string, 500 gives 500 b/s
     * and 1536 gives 1.50 kb/s.
     */
    private static String bytesToHuman(long size) {
        if (size == 0) return "";
        if (size < 1024) return size + " b/s";
        // unit exponent in powers of 1024
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = "" + "kmgtpe".charAt(exp - 1);
        return String.format(Locale.CHINA, "%.2f %sb/s", size / Math.pow(1024, exp), unit);
    }

}
