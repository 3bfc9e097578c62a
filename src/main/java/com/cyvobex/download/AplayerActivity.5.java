package com.cyvobex.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.servertransaction.ClientHelper;
import android.app.servertransaction.ClientService;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.veltato.APlayerAndroid;

public class AplayerActivity extends ComponentActivity implements View.OnClickListener{
    private View menuView;
    private boolean menuShowing = false;
    private LinearLayout header_bar, hdrbackground,loadingContainer,playBtn,lockBtn;
    private TextView set_pm_normal,set_pm_ls,set_pm_pm,playerMsg;
    private TextView set_ca_2,set_ca_3,set_ca_4;
    private TextView set_hz_close,set_hz_open;
    private SurfaceView holderView;
    private ImageView v_player_lock_img;
    private ConstraintLayout left_fast,right_fast;
    private APlayerAndroid aPlayer;
    private int height,width;
    private boolean isLongClick = false,mLock=false,videoOpenSuccess=false,isOnline=false,needHideLoading=false,onShowingLoading=false;
    private long taskId=0;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mCurrentScale;
    private float mScaleStartValue;
    private boolean isScaling = false;
    private long scaleStartTime = 0;
    private SeekBar screenBar;
    private int action= 0,realWidth,realHeight;
    private boolean showXlSpeed = false;
    private boolean double_kj_state = false;
    private boolean isFastDoubleClick = false;
    private int nowPlaySpeed;
    private int long_press_speed;
    private void setLongPressState(int cas,boolean showtip) {
        long_press_speed = cas;
        String color = AppContext.getInstance().userAplayerState.m_player_long_speed_v?"#FCD781":"#6bdddd";
        set_ca_4.setTextColor(Color.parseColor("#ccffffff"));
        set_ca_3.setTextColor(Color.parseColor("#ccffffff"));
        set_ca_2.setTextColor(Color.parseColor("#ccffffff"));
        // Only 400 and 300 are kept, and any other value becomes 200 (2.0x). The 3.0x and 4.0x
        // highlight colour depends on m_player_long_speed_v.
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
        // The value is saved only when showtip is true, so silent calls change the current choice
        // without saving it.
        if(showtip){
            BaseTool.setConfigInt("long_press_speed",cas);
        }
    }
    private int playerPm;
    private void playerPmSet(int pm){
        playerPm = pm;
        set_pm_normal.setTextColor(Color.parseColor("#ccffffff"));
        set_pm_ls.setTextColor(Color.parseColor("#ccffffff"));
        set_pm_pm.setTextColor(Color.parseColor("#ccffffff"));
        // The config value is not the pm index: pm 1 sends "2" and pm 2 sends "1". During HDR
        // playback config 202 is not sent, and hdrChangeWidth() runs instead. A pm outside 0..2 is
        // stored but leaves no option highlighted.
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


    private void close305() {
        set_hz_close.setTextColor(Color.parseColor("#6bdddd"));
        set_hz_open.setTextColor(Color.parseColor("#ccffffff"));
    }
    private void tipMargin(boolean bottom){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerMsg.getLayoutParams();
        if(bottom){
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Converts 26 dp to pixels for the current display density.
            int margin = (int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getResources().getDisplayMetrics());
            layoutParams.setMargins(0,margin, 0, 0);
        }else{
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(0, 0, 0, 0);
        }
        playerMsg.setLayoutParams(layoutParams);
    }
    private void startSlideInAnimation2(final View view) {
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
    private void startSlideInAnimation(final View view) {
        menuShowing = true;
        // In landscape the panel width is 45% of the longer side, so 2400 x 1080 gives 1080 px. In
        // portrait it is 70% of the shorter real dimension, so 1080 wide gives 756 px. Integer
        // division truncates.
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

    private void startSlideOutAnimation(final View view, final boolean showbar) {
        // Menu state is cleared before the animation, even when view is null. Only startAnimation
        // is guarded.
        menuView = null;
        menuShowing = false;
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Bars reappear as soon as the slide-out begins, not after it ends.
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
        if(view !=null){
            view.startAnimation(slideOut);
        }
    }
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Also clears FLAG_LAYOUT_NO_LIMITS, which setFullScreen never sets.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
    private boolean isNowHDRPlay = false,stoped=false;
    @Override
    protected void onPause() {
        // Timers stop and the position is saved before activityPause. The HDR cover stays visible
        // while paused.
        timmer(0);
        changeSpeedSql(aPlayer.getPosition());
        if(videoOpenSuccess && isNowHDRPlay) {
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
        // The cover is removed 1 s after resume, once hdrChangeWidth has run again. isFinishing
        // skips this when the activity is closing.
        if(videoOpenSuccess && isNowHDRPlay) {
            delayExecute(() -> {
                if(!isFinishing()){
                    hdrChangeWidth();
                    hdrbackground.setVisibility(View.GONE);
                }
            }, 1000);
        }
        // Lock is always released on resume, and the bars are shown again.
        if(mLock){
            mLock = false;
            v_player_lock_img.setImageResource(R.drawable.lock_open_right);
            lockBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.player_lock_play_circular_bg_black));
            showBars();
        }
        if(showXlSpeed){
            xlTimmer(2000);
        }
        barTimmer(5000);
    }

    @Override
    protected void onDestroy() {
        // Timers are cancelled before the player is destroyed. A failing destroy is caught so the
        // remaining cleanup and super.onDestroy still run.
        barTimmer(0);
        timmer(0);
        xlTimmer(0);
        videoOpenSuccess =false;
        try{
            aPlayer.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Task and player cache cleanup runs only for online playback.
        if(isOnline){
            ClientHelper.OOOOOO00.OO00OOOO().O0OOOOOO(taskId);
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
        // While loading is showing, the loading view is forced visible and needHideLoading is set.
        if(onShowingLoading){
            needHideLoading = true;
            loadingContainer.setVisibility(View.VISIBLE);
        }
        // With bars visible, the play button and the loading view are never shown together.
        if(header_bar.getVisibility() == View.VISIBLE){
            if(loadingContainer.getVisibility() == View.VISIBLE){
                playBtn.setVisibility(View.GONE);
            }else{
                playBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void autuShowLock() {
        // Toggles the lock button: it fades in if gone, otherwise it fades out.
        if(lockBtn.getVisibility() == View.GONE){
            lockBtn.startAnimation(fadeInAnimation(lockBtn));
        }else{
            lockBtn.startAnimation(fadeOutAnimation(lockBtn));
        }
    }
    private void initScaleGestureDetector(){
        // 初始化当前缩放值
        mCurrentScale = progressToScale(50);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                isScaling = true;
                mScaleStartValue = mCurrentScale;
                scaleStartTime = System.currentTimeMillis();
                return true;
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // 计算缩放范围：最小1.0（原始大小），最大3.0
                float scaleFactor = mCurrentScale * detector.getScaleFactor();
                // The factor multiplies onto the running mCurrentScale, so each event builds on
                // the last clamped value, not on the value at gesture start.
                scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 3.0f));
                mCurrentScale = scaleFactor;
                // 更新视频缩放
                updateScaleView(scaleToProgress(scaleFactor), false);
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
                action = 0;
                long duration = System.currentTimeMillis() - scaleStartTime;
                // A pinch shorter than 100 ms snaps to progress 50 only when it moved toward 50.
                // That means growing from below 50 or shrinking from above it. Changes within
                // ±0.01 are ignored.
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
    private void performFeed(){
        // Haptic feedback is sent only on API 30 (R) and above. Older devices get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            holderView.performHapticFeedback(13);
        }
    }
    /**
     * Progress maps linearly to scale as (progress + 50) / 100, so 50 gives 1.0, 0 gives 0.5 and
     * 250 gives 3.0. Passing updateSeekBar as false writes progress back to screenBar, and true
     * leaves screenBar alone.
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
        mCurrentScale = progressToScale(50);
        updateScaleView(50, false);
    }
    //重置缩放
    private void resetScale(int pro) {
        // Unlike resetScale(), this variant also gives haptic feedback.
        mCurrentScale = progressToScale(pro);
        updateScaleView(pro,false);
        performFeed();
    }
    private void initGestureDetector(){
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // A long press does nothing while stopped, during a pinch, or before the video has
                // opened.
                if(stoped || isScaling || !videoOpenSuccess){
                    return;
                }
                isLongClick = true;
                if(header_bar.getVisibility() == View.VISIBLE){
                    hideBars();
                }
                // Normalizes again in case long_press_speed was never set through
                // setLongPressState, so the default 0 becomes 200. Speed is sent in hundredths,
                // and 200 matches the "2.0" tip.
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
                // Seek zones are the outer quarters of width and apply only when double_kj_state
                // is set. For width 1080 the left zone is x < 270 and the right is x > 810. Every
                // other double tap toggles play and pause.
                if(e.getX() < width/4f && double_kj_state){
                    // isFastDoubleClick blocks further seeks until the 200 ms fade that follows
                    // the 500 ms delay has ended.
                    if(!isFastDoubleClick){
                        isFastDoubleClick = true;
                        left_fast.setVisibility(View.VISIBLE);
                        left_fast.setAlpha(1f);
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
                    // State 4 is treated as playing here, and any other state resumes playback.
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
    private void scaleWhite(){
        playerMsg.setVisibility(View.GONE);
        if(isLongClick){
            isLongClick = false;
            // Undoes the long-press speed by sending nowPlaySpeed through the same 104 key, and
            // only if a long press set it.
            aPlayer.setConfig(104, "" + nowPlaySpeed);
        }
    }
}
