package com.cyvobex.download;

import android.app.servertransaction.ClientService;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.ViewModelProvider;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.configapi.ccSearchState;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.XXPermissions;

/**
 * Full-screen video player screen. It turns single-finger drags into seek, brightness and volume
 * gestures, shows and hides the control bars, and configures and opens aPlayer from the intent
 * extras.
 */
public class AplayerActivity extends ComponentActivity implements View.OnClickListener{
    private APlayerAndroid aPlayer;
    private boolean stoped;
    private LinearLayout header_bar,ctrl_bar,dlnaSuccess,playBtn,lockBtn,loadingContainer;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private ClientService xl;
    private long taskId;
    private SqlBase speedSQL;
    private ImageView playerVH,powerImage;
    private TextView v_title,playerMsg;
    private int pressedBrightness,currentBrightness,pressedVolume,maxVolume,currentMovePosition,totalPosition,currentPosition,nowPlaySpeed;
    private AudioManager audioManager;
    private boolean mLock,onShowingLoading,showXlSpeed,isLongClick,isOnline,isRecord;
    private String downloadPath;
    private WindowManager.LayoutParams laoutPrams;
    private View menuView;
    private float currentVolume,pressedX, pressedY,movedY;
    private boolean isScaling,menuShowing,videoOpenSuccess;
    private long scaleStartTime;
    private ccSearchState searchState;
    private int action,width,height;
    private notchInfo mNotchInfo;
    private String ftnCookie,ftnbt,url,urlMd5;
    private urlIdInfo goList;
    private boolean olTaskTimer,useYJJM,ifUserSetVh;
    boolean hasPermission;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While recording, every touch is consumed and nothing reaches the gesture detectors or
        // the drag logic.
        if(isRecord) return true;
        if (!mLock) {
            // The detectors are fed only when unlocked, so a locked screen cannot start a pinch or
            // a long press.
            mScaleGestureDetector.onTouchEvent(event);
            this.mGestureDetector.onTouchEvent(event);
        }
        // A pinch in progress, or any second finger, ends handling here, so a two-finger gesture
        // is never read as a seek, brightness or volume drag.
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
                barTimmer(0);
                if (mLock || isScaling) return true;
                stoped = false;
                this.pressedX = x;
                this.pressedY = y;
                // Action 1 means the drag direction is still undecided. ACTION_MOVE picks 2, 3 or
                // 4 from it only once, so a drag keeps one meaning until the finger lifts.
                this.action = 1;
                this.movedY = y;
                onShowingLoading = loadingContainer.getVisibility() == View.VISIBLE;
                // Positions are kept in seconds, divided by 1000 here and multiplied back on seek.
                // An unknown duration gives -1, which makes the seek branch return early.
                if (aPlayer.getDuration() > 0){
                    totalPosition = aPlayer.getDuration() / 1000;
                    currentPosition = aPlayer.getPosition() / 1000;
                } else {
                    totalPosition = -1;
                }
                int _volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // This re-syncs the drag base from the system stream only while the base is in
                // boost range (over 100) and the system is below max. For example, 7 of maxVolume
                // 15 gives 7 * 100 / 15 = 46.
                if (_volume < maxVolume && pressedVolume > 100){
                    pressedVolume = _volume * 100 / maxVolume;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //锁屏没关闭 不响应
                if (mLock) return true;;
                if (isLongClick) return true;
                if (isScaling) return true;
                float mOffsetX = Math.abs(x - this.pressedX);
                float mOffsetY = Math.abs(y - this.pressedY);
                if (action == 1){
                    //判断此时的坐标是否在指定阈内，这样有一个值稍大就认为是上下移动或左右移动
                    if (mOffsetX > 50 && mOffsetY < 50) {
                        this.action = 2;
                    }

                    // A vertical move picks brightness only in the left quarter and volume only in
                    // the right quarter. In the middle half the action stays 1 and nothing is
                    // adjusted.
                    if (mOffsetX < 50 && mOffsetY > 50) {
                        if (pressedX < width * 0.25) this.action = 3;
                    }
                     if (mOffsetX < 50 && mOffsetY > 50) {
                         if (pressedX > width * 0.75) this.action = 4;
                     }
                }
                if (this.action > 1) stoped = true;
                //判断触发调节动作
                switch (this.action) {
                    case 2: //快进
                        if (totalPosition <= 0) return true;
                        if(isScaling) return true;
                        float offset1 = x - pressedX;
                        // A swipe across the full width moves 20% of the duration. For example, a
                        // 500 px swipe on a 2000 px screen with 3600 s total gives 500 / 2000 *
                        // 3600 * 0.2 = 180 s forward, clamped to 0..totalPosition.
                        float targetPosition = (float) (((float)offset1 / (float) width * totalPosition * 0.2) + currentPosition);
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
                        // movedY is the press point. Dragging up gives a negative offset, which
                        // raises brightness. On a 1000 px tall screen, 200 px up adds 20. The
                        // result is clamped to 1..100.
                        float offset2 = (y - movedY) * 100 / height;
                        int target2 = pressedBrightness - (int)offset2;
                        currentBrightness = target2;
                        if (target2 > 100) currentBrightness = 100;
                        if (target2 < 2) currentBrightness = 1;
                        showPlayerTip("亮度：" + currentBrightness + "%");
                        setBrightness(currentBrightness);
                        break;
                    //调音量
                    case 4:
                        if (isScaling) return true;
                        float offset3 = (y - movedY) * 100 / height;
                        float target3 = (float) pressedVolume - (int)offset3;
                        String tip_3 = "音量";
                        // 1..100 maps onto the system stream with player volume at 100. For
                        // example, 60% of maxVolume 15 rounds to 9. Above 100 the system stays at
                        // max and up to 1000 is passed to the player as boost.
                        if (target3 > 0 && target3 <= 100) {
                            aPlayer.setVolume(100);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float)maxVolume * (target3 / 100)), 0);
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
                barTimmer(5000);
                if (isScaling) return true;
                stoped = true;
                //长按倍速中，抬起时恢复原速度
                if (isLongClick) {
                    isLongClick = false;
                    playerMsg.setVisibility(View.GONE);
                    // Lifting a long press restores the speed held in nowPlaySpeed and skips the
                    // drag commit below.
                    aPlayer.setConfig(104, nowPlaySpeed + "");
                    return true;
                }
                //当前已锁住的情况
                if (mLock) {
                    autuShowLock();
                    return true;
                }
                if (this.action > 0) {
                    // The commit runs 100 ms later and reads the action field at that time. A new
                    // ACTION_DOWN in between resets it to 1, which no case handles, so the earlier
                    // drag is then not committed.
                    new Handler().postDelayed(() -> {
                                switch (action) {
                                    case 2://快进
                                        playerMsg.setVisibility(View.GONE);
                                        autoHideMsg();
                                        if (totalPosition <= 0 || !videoOpenSuccess) return;
                                        boolean onActivityAdInfoPlaying = AppContext.getInstance().userAplayerState.m_player_position_v;
                                        // While this flag is set, the seek is applied only if the
                                        // page script's reply contains the UvSuccess string.
                                        // Otherwise the configured error tip is shown and the
                                        // position is unchanged.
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
                                        // The committed brightness becomes the base for the next
                                        // drag and is stored under "brightNess".
                                        pressedBrightness = currentBrightness;
                                        BaseTool.setConfigInt("brightNess",pressedBrightness);
                                        break;
                                    case 4: //音量
                                        playerMsg.setVisibility(View.GONE);
                                        autoHideMsg();
                                        // The next volume drag starts from the last target, which
                                        // may be above 100 (boost).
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
        if (brightness < 1) brightness = 1;
        if (brightness > 100) brightness = 100;
        // The integer step rounds the level down to one of 256 window values. For example, 50
        // gives 127 / 255 = 0.498.
        laoutPrams.screenBrightness = ((brightness * 255 / 100) / 255.0f);
        getWindow().setAttributes(laoutPrams);
        currentBrightness = brightness;
    }
    /**
     * 切换控制条的显示与隐藏
     */
    private void hideBarAuto(){
        // The header bar's visibility stands for all bars when deciding whether to show or hide
        // them.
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
        if (isRecord) return;
        header_bar.startAnimation(fadeInAnimation(header_bar));
        ctrl_bar.startAnimation(fadeInAnimation(ctrl_bar));
        // The lock button is shown only in full screen. The play button is shown only when neither
        // the loading view nor a message is on screen.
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
        aPlayer.pause();
        BaseTool.openFullScreenWebDialog(AppContext.getInstance().mAppConfig.dlna_help,"鲨鱼下载 - 投屏帮助");
    }
    /**
     * 隐藏控制条
     */
    private void hideBars() {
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
        // Back is checked in priority order: close the menu, then the lock, then casting, then
        // recording. Only if none applies is the position saved before leaving.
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
        // Orientation and the full-screen flag must be set before the layout is inflated. Portrait
        // mode marks the orientation as user-chosen.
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

        if (url.contains("127.0.0.1") || url.contains("192.168")){
            String[] s = url.split("/");
            String base = s[0] + "//" + s[2] + "/";
            urlMd5 = BaseTool.getStrMD5(url.replace(base,"http://localhost/"));;
        } else {
            urlMd5 = BaseTool.getStrMD5(url);
        }
        //初始化urlMd5
        String playerKey = getIntent().getStringExtra("playerKey");
        // A non-empty playerKey replaces the url-derived key.
        if (playerKey != null && !playerKey.isEmpty()) {
            urlMd5 = playerKey;
        }
        //初始化hasPermission
        hasPermission = XXPermissions.isGrantedPermissions(AppContext.getInstance().getWebActivity(), AppContext.getInstance().SAVEPERMISSIONS);
        useYJJM = BaseTool.getConfigBooleanNormalTrue("useYJJM");
        initAplayer();
        //获取标题
        String title_name = getIntent().getStringExtra("title");
        searchState = new ccSearchState(BaseTool.getFileNameWithoutExtension(title_name.trim()),false);
        v_title.setText(title_name);
        goList.urlTitle = title_name;
        String playState = getIntent().getStringExtra("playState");
        if (playState != null && playState.equals("online")) {
            isOnline = true;
            downloadPath = getIntent().getStringExtra("downloadPath");
        }
        speedSQL = AppContext.getInstance().getdSql();
        initSpeedSql();

        //初始化迅雷任务相关
        String ettaskidStr = getIntent().getStringExtra("taskId");
        // taskId must be numeric, since a non-numeric value throws. Only a positive id enables the
        // speed display and starts its timer.
        if (ettaskidStr != null && Long.parseLong(ettaskidStr) > 0) {
            this.taskId = Long.parseLong(ettaskidStr);
            xl = AppContext.getInstance().getXl();
            showXlSpeed = true;
            xlTimmer(2000);
        }
        setNormalConfig();
        if (ImmersionBar.hasNotchScreen(AppContext.getInstance().getWebActivity())) {
            mNotchInfo.isNotchScreen = true;
            mNotchInfo.NotchScreenHeight = ImmersionBar.getNotchHeight(AppContext.getInstance().getWebActivity());
            // The original paddings and margin are saved before the notch height is added on both
            // sides, so they can be restored later.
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
            if (cookie.contains("FTN5K")){
                ftnCookie = cookie;
            }
            // The cookie is always passed to the player. When it contains "FTN5K", the referer is
            // kept in ftnbt instead of being sent.
            aPlayer.setConfig(1105,cookie);
        }
        String referer = getIntent().getStringExtra("referer");
        if (referer != null && !referer.isEmpty()){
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
        AppContext.getInstance().onPlayer = true;
        ((TextView)findViewById(R.id.changeDlna)).setText("暂停播放");
        initBattery();
        initGestureDetector();
        initScaleGestureDetector();
        olTaskTimer = AppContext.getInstance().mAppConfig.xl_taskTimer;
        if (ifUserSetVh) setvh_state();
        // Opening comes last, so the cookie, referer, headers and agent settings are already
        // applied to the first request.
        aPlayer.open(url);
    }
    /**
     * 设置垂直
     */
    private void setvh_vertical() {
        ifUserSetVh = true;
        AppContext.isFullScreen = false;
        quitFullScreen();
        ImmersionBar.with(this).fullScreen(false).hideBar(BarHide.FLAG_SHOW_BAR).fitsSystemWindows(true).init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    private void setvh_state() {
        lockBtn.setVisibility(View.GONE);findViewById(R.id.v_time_lock).setVisibility(View.GONE);playerVH.setImageResource(R.drawable.fullscreen);notchScreenAuto(0);
        tipMargin(false);
    }
    private void initBattery(){
        // Both observers are bound to this activity's lifecycle. Each level update replaces the
        // icon, including the charging icon.
        BatteryViewModel batteryViewModel = new ViewModelProvider(this).get(BatteryViewModel.class);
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
        batteryViewModel.getChargingState().observe(this, charging -> {
            // 在UI中更新充电状态
            powerImage.setImageResource(R.drawable.powerbattery);
        });
    }
}
