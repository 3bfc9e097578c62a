/*
 * Runs Android screen mirroring. It captures the screen into a VirtualDisplay, encodes the frames,
 * and sends video, audio and status events to an IScreenCaptureCallbackListener. init must run
 * first because it creates the main-looper handler, the display services and the expansion
 * listener. startCapture then sizes the encoder and builds the codec through CodecUtils. After
 * that, either MirrorEglController draws into the codec surface and its onStart callback creates
 * the display, or the display writes straight onto the codec surface. Rotation, resize and
 * projection-stop events all call resetEncoder. That posts MSG_RESET_ENCODER, which tears down and
 * rebuilds the encoder and display, guarded by isCaptureCreating and isReStartEncoder. In
 * external-video mode all of this is bypassed and supplied frames go to ExternalVideoDataEncoder.
 */
package com.hpplay.component.screencapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCapture;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.AudioEncoder;
import com.hpplay.component.screencapture.encode.AudioPcmEncoder;
import com.hpplay.component.screencapture.encode.AudioRecordEncoder;
import com.hpplay.component.screencapture.encode.CaptureUtils;
import com.hpplay.component.screencapture.encode.CodecUtils;
import com.hpplay.component.screencapture.encode.ExternalVideoDataEncoder;
import com.hpplay.component.screencapture.encode.MediaEncoder;
import com.hpplay.component.screencapture.encode.OnReleaseCompletionListener;
import com.hpplay.component.screencapture.encode.RGBDataListener;
import com.hpplay.component.screencapture.encode.VideoCallbackEncoder;
import com.hpplay.component.screencapture.encode.VideoEncoder;
import com.hpplay.component.screencapture.expansion.ScreenCastDisplayListener;
import com.hpplay.component.screencapture.glutils.MirrorEglController;
import com.hpplay.component.screencapture.view.SecondMirrorView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ScreenController extends IScreenCapture {

    private static final String TAG = "ScreenController";
    /**
     * Fallback VirtualDisplay name, used when the "displayName" init parameter is empty or absent.
     */
    private static final String DISPLAY_NAME = "ScreenCastThread-display";

    /**
     * 云镜像动态降码率时使用的码率上限
     */
    public final static int CLOUD_MIRROR_RESIZE_BITRATE = 1500000;

    /**
     * 降码率后，超过4秒，采用原码率进行推流
     */
    public final static int SET_BITRATE_DELAY_TIME = 4000;

    /**
     * onInfo code sent by notificationResolutionChanged, with the "width*height" string as its
     * payload.
     */
    public final static int INFO_CODE_RESOLUTION_CHANGED = 10;

    /**
     * Milliseconds between a finished display creation and the MSG_NOTIFICATION_RESOLUTION_CHANGED
     * report.
     */
    public final static int RESOLUTION_CHANGED_DELAY = 1000;


    /**
     * 屏幕投屏时，通知分辨率变化
     */
    public final static int MSG_NOTIFICATION_RESOLUTION_CHANGED = 103;
    /**
     * 屏幕镜像停止回调
     */
    public final static int MSG_ON_STOP_CALLBACK = 100;
    /**
     * 屏幕旋转时重置编码器
     */
    public final static int MSG_RESET_ENCODER = 101;
    /**
     * 动态降码率后恢复码率
     */
    public final static int MSG_SET_BITRATE = 102;
    /**
     * 帧数据回调
     */
    public final static int INFO_CODE_FRAME_CALLBACK = 11;
    /**
     * Filled from the default display in init; its densityDpi becomes the display dpi when
     * mDisplayDpi is still 0.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    /**
     * Created or reused in createDisplayCapture, and released and nulled in stopCapture.
     */
    private VirtualDisplay mVirtualDisplay;
    // 隐藏镜像画面时使用的bitmap
    private Bitmap mHorBitmap;// 横屏
    /**
     * Which of the two bitmaps is shown is chosen from the current encode size. Both are recycled
     * in stopCapture, so callers must not keep using them.
     */
    private Bitmap mVerBitmap;// 竖屏
    /**
     * Default size only; adapterEncodeSize overwrites both values before any codec or display is
     * created.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * 9 * 1024 * 1024 = 9437184 bits per second until setBitRate or resizeBrCtrl changes it.
     */
    private int mBitRate = 9 * 1024 * 1024;// 编码码率
    /**
     * initCodec replaces this with the rate returned by CodecUtils.initScreenCaptureCodec, so the
     * value read later may differ from the one requested.
     */
    private int mFrameRate = 60;// 编码帧率
    private int mFrameInterval = 5;// 编码IFrame帧间隔
    private String mDisplayName;
    //镜像投屏数据回调
    private IScreenCaptureCallbackListener mCallbackListener;
    /**
     * MyHandler on the main looper, created in init. Every posted or delayed step in this class
     * depends on init having run.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * Set only in init and only for non-external capture, so it stays null in external-video mode.
     */
    public DisplayManager mDisplayManager;
    private AudioEncoder mAudioEncoder;
    /**
     * A VideoCallbackEncoder or VideoEncoder. It stays null for the "RGB" type and is not created
     * for the YUV type.
     */
    private MediaEncoder mMediaEncoder;
    /**
     * Recreated on every initCodec. Its mSurface is the codec input that either the EGL controller
     * or the VirtualDisplay writes into.
     */
    private CodecUtils mCodecUtils;
    /**
     * Exists only on the GL path. startCheckCaptureType releases it and builds a fresh one on each
     * rebuild.
     */
    private MirrorEglController mMirrorEglController;
    // 第二路屏幕镜像
    private SecondMirrorView mMirrorSecondScreenView;
    /**
     * Created in init only for non-external capture. It is registered with DisplayManager while
     * expansion-screen mode is on.
     */
    private ScreenCastDisplayListener mScreenCastDisplayListener;
    // 横竖屏切换水印动效所用参数
    private Bitmap mBitmap;
    private Rect mRect;
    private float mXPositionRatio;
    private float mYPositionRatio;
    //是否进行码率优化
    private boolean mOptBitrate = false;

    /**
     * Read in resize: a locked screen prevents the automatic rebuild for normal screens.
     */
    public boolean mLockScreen = false;
    /**
     * Chooses between rendering through MirrorEglController and pointing the VirtualDisplay
     * directly at the codec surface.
     */
    private boolean isUseGlSurface = true;
    private int mRotation = 0;

    //音频采集类型
    private int mSwitchType;
    //扩展屏信息
    private int mSourceFlag = 1;// 捕获屏幕ID
    /**
     * Zero means "use mMetrics.densityDpi", which createDisplayCapture substitutes on first use.
     */
    private int mDisplayDpi = 0;//主屏幕创建扩展屏时使用，副屏幕应当为0

    /**
     * Besides MIME types, the value "RGB" selects image-listener output and any value ending in
     * "yuv_i420" selects raw YUV output without a video codec.
     */
    private String mEncodeType = "video/avc";// H.264 Advanced
    private boolean isSubmix;//是否有submix授权
    private boolean mRequestAudioFocus; // 是否聚焦音频
    // 是否由外部传入视频数据
    private boolean isExternalVideo = false;
    private boolean isExpansionScreen = false; // 用于是否手机发起扩展屏投屏
    private boolean isFullScreen = false;//是否是全屏投屏 适用不规则屏幕
    private String mMirrorMode = "game";//镜像模式
    /**
     * Set true only after createDisplayCapture succeeds. The EGL onStop, stopCapture and an
     * exhausted projection retry clear it.
     */
    private boolean isRunning = false;// 是否处于连接状态
    // 水印动效时长
    private int mWmTransDuration = 0;// 0,无动效；单位：ms
    /**
     * True after watermarkVisible and false after watermarkInvisible. createEglController replays
     * whichever was last called onto each new controller.
     */
    private boolean isInvisible = false;// 水印是否不可见，默认可见
    private int mAudioType;
    private boolean isReuseDisplay = true;//是否复用Display
    /**
     * Consecutive failure count for startAudioEncoder; a success resets it to 0.
     */
    private int mAudioRetry;
    /**
     * Set by stopCapture and cleared by startCapture. While it is set, startAudioEncoder does
     * nothing, so a rebuild still in flight cannot restart audio.
     */
    private boolean isStopCapture = false;//是否处于停止推流状态
    // 编码尺寸调整类型
    private int mResizeType = 1;

    private ExternalVideoDataEncoder mExternalDataEncoder;

    /**
     * Set while a rebuild is in progress; MSG_RESET_ENCODER drops new requests as long as it is
     * true.
     */
    private final AtomicBoolean isCaptureCreating = new AtomicBoolean(false);

    // 渲染模式
    private int mRenderMode = 0;
    /**
     * Orientation snapshot taken in pauseEncoder and hideMirrorScreen, compared on resume and show
     * to decide whether a rebuild is needed.
     */
    private boolean isVerticalScreen;// 是否是竖屏，基于手机物理屏幕，而不是逻辑屏幕
    //创建display参数
    private MediaProjection mMediaProjection;
    /**
     * Holds mRotation while expansion mode has zeroed it; pictureAdjustHandle restores it.
     */
    private int mTempRotation;// 扩展屏时暂存的旋转角度
    private boolean isAdjustPicture;
    /**
     * When true, or below API 23, initCodec uses the started VideoEncoder instead of the
     * MediaCodec.Callback based encoder.
     */
    private boolean mProactiveEncode = false;
    /**
     * Reset in startCapture. MediaProjectionCallback uses it to allow at most three automatic
     * rebuilds.
     */
    public int mRetryCount;


    private int mShowPictureInterval = 0;
    private MediaProjectionCallback mMediaProjectionCallback;

    /**
     * Exists only on the YUV path, as the target of the surface handed to the EGL controller.
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * In external-video mode this replaces any previous ExternalVideoDataEncoder with a fresh one
     * and forces full screen. Otherwise it computes the encode size, builds the codec and starts
     * the capture chain. It returns false only when initCodec fails, and the projection argument
     * may be null.
     */
    public boolean startCapture(MediaProjection mediaProjection) {
        mRetryCount = 0;
        isStopCapture = false;
        mMediaProjection = mediaProjection;
        if (isExternalVideo) {
            if (null != mExternalDataEncoder) {
                mExternalDataEncoder.release();
            }
            isFullScreen = true;
            mExternalDataEncoder = new ExternalVideoDataEncoder();
            mExternalDataEncoder.setCallbackListener(mCallbackListener);
            mExternalDataEncoder.start();
        } else {
            if (null == mediaProjection) {
                // A null projection only logs here; createDisplayCapture then falls back to
                // DisplayManager.createVirtualDisplay.
                CLog.w(TAG, "mMediaProjection is null");
            }
            // Must precede initCodec, because the codec and its surface are created at mWidth by
            // mHeight.
            adapterEncodeSize();
            if (!initCodec()) {
                CLog.w(TAG, "initCodec failed");
                return false;
            }
            startCheckCaptureType();
        }
        return true;
    }

    @Override
    public boolean startCapture(Intent resultData) {
        // Does nothing and reports success; capture starts only through the MediaProjection
        // overload.
        return true;
    }


    @Override
    public void resetCapture(final Intent data) {

    }

    @Override
    public void resize() {
        // The no-argument form acts only while the stored type is 1 and then reruns that same
        // type.
        CLog.i(TAG, "auto resize  " + mResizeType);
        if (mResizeType == 1) {
            resize(mResizeType);
        }
    }


    @Override
    public void resize(int type) {
        // Stored before any check, so adapterEncodeSize uses this type in the rebuild this call
        // may trigger.
        this.mResizeType = type;
        CLog.i(TAG, "resize  " + type + " mRotation  " + mRotation + "  " + isExpansionScreen
                + " isFullScreen " + isFullScreen + "  mLockScreen :  " + mLockScreen);
        // When any rotation is set outside expansion mode, rotation is restored and normalized and
        // a rebuild is always requested, ignoring the checks below.
        if ((mRotation > 0 || mTempRotation > 0) && !isExpansionScreen) {
            pictureAdjustHandle(false);
            resetEncoder();
            return;
        }
        // True only when the capture is neither full screen nor an expansion screen.
        boolean isNormalScreen = !isFullScreen && !isExpansionScreen;
        // Since && binds tighter than ||, a disabled GL surface alone makes this true. Otherwise
        // it needs a controller that is neither paused nor hidden, and an unlocked screen.
        boolean isHasValidEglContext = mMirrorEglController != null && !mMirrorEglController.isPauseEncoder()
                && !mLockScreen && !mMirrorEglController.isHideScreen() || !isUseGlSurface;
        if (isNormalScreen && isHasValidEglContext) {
            CLog.i(TAG, "resize  w and h " + mWidth + " " + mHeight);
            resetEncoder();
        } else if (type != 1) {
            CLog.i(TAG, " custom control resize ");
            resetEncoder();
        }
    }

    /**
     * Runs only when picture adjustment is on. With true, the rotation is stashed in mTempRotation
     * and zeroed, as on entering expansion mode. With false, a stashed rotation is restored and
     * cleared.
     * Either way the result is then normalized so the picture is not upside down.
     */
    private void pictureAdjustHandle(boolean requestUpdate) {
        if (!isAdjustPicture) {
            return;
        }
        if (requestUpdate) {
            mTempRotation = mRotation;
            mRotation = 0;
        } else if (mTempRotation > 0) {
            mRotation = mTempRotation;
            mTempRotation = 0;
        }
        CLog.i(TAG, "++++++++++++pictureAdjustHandle++++++++++++++++");
        // Worked cases: a portrait phone with rotation 180 ends at 90, a landscape phone with 90
        // or 270 ends at 180, and other combinations are left unchanged.
        if (CaptureUtils.screenIsVertical() && mRotation == 180) {
            mRotation = 90;//屏幕是竖屏，且旋转角度为180，此时设置mRotation=90，则画面不颠倒
            CLog.i(TAG, "++++++++++++ mRotation = 90;++++++++++++++++");
        } else if (!CaptureUtils.screenIsVertical() && (mRotation == 90 || mRotation == 270)) {
            CLog.i(TAG, "++++++++++++   mRotation = 180;++++++++++++++++");
            mRotation = 180;//屏幕是横屏，且旋转角度为90或270，此时设置mRotation=180，则画面不颠倒
        }
    }


    /**
     * Posted rather than called from the EGL callback, so that it runs on the handler's main
     * looper.
     */
    private Runnable mSetSecondScreenViewRunnable = new Runnable() {
        @Override
        public void run() {
            setSecondScreenView();
        }
    };
    /**
     * The controller reports its input surface through onStart, and the VirtualDisplay is created
     * or re-pointed onto that surface. onStop marks the capture as no longer running.
     */
    private final MirrorEglController.IEglPrepareListener mEglPrepareListener = new MirrorEglController.IEglPrepareListener() {
        @Override
        public void onStart(Surface inputSurface) {
            CLog.i(TAG, "FrameDrawTask onStart");
            //Display 与编码类似 是会重置的
            // 需要再次创建Display 以便第一次投屏后断开再投屏 OpenGl创建了surface 但是VD并没有获取到surface
            createDisplayCapture(inputSurface);
            mHandler.post(mSetSecondScreenViewRunnable);
        }

        @Override
        public void onStop() {
            CLog.i(TAG, "=== encoder exit === isRunning = false");
            isRunning = false;
        }


    };
    /**
     * 当使用SurfaceTexture作为编码器的Surface时，需要再此创建SurfaceTexture纹理，否则编码器的Surface为无效的Surface
     * 仅当使能YUV透出功能时创建此类SurfaceTexture
     */
    private Surface createCodecSurface() {
        // Any earlier YUV texture is released first, so repeated rebuilds do not leave old
        // textures alive. The buffer size matches the current encode size.
        releaseYuvSurfaceTexture();
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        Surface surface = new Surface(mSurfaceTexture);
        CLog.i(TAG, "++++++++++++++++++++++++++++++++" + surface.isValid());
        return surface;
    }

    /**
     * Synchronized with stopEglDrawer so that a release and a creation cannot interleave. Every
     * setting is applied before startGlDraw, which later leads to onStart and display creation.
     */
    private synchronized void createEglController() {
        Surface surface;
        if (isEnableTransYuv()) {
            surface = createCodecSurface();
        } else {
            // The codec surface exists only after initCodec, so this path requires initCodec to
            // have run first.
            surface = mCodecUtils.mSurface;
        }
        mMirrorEglController = new MirrorEglController(mWidth, mHeight, mRotation,
                mRenderMode, isAdjustPicture, surface, mEglPrepareListener);
        // 设置投屏编码类型
        mMirrorEglController.setEncodeType(mEncodeType);
        // 设置投屏帧率
        mMirrorEglController.setFrameRate(mFrameRate);
        // 设置投屏bitRate
        mMirrorEglController.setBitrate(mBitRate);
        mMirrorEglController.setShowPictureInterval(mShowPictureInterval);
        // 设置水印
        if (null != mBitmap && null != mRect) {
            mMirrorEglController.setWatermarkInfo(mBitmap, mRect, mXPositionRatio, mYPositionRatio, mWmTransDuration);
        }
        // 投屏中水印是否可见，默认可见
        if (isInvisible) {
            mMirrorEglController.watermarkVisible();
        } else {
            mMirrorEglController.watermarkInvisible();
        }

        if (isEnableTransYuv()) {
            mMirrorEglController.enableTransYuv(mCallbackListener);
        }

        // Called last so the frame rate, bitrate, watermark and YUV settings are in place before
        // drawing starts.
        mMirrorEglController.startGlDraw();
    }

    /**
     * 初始化视频编码器
     *
     * @return 是否初始化成功
     */
    private boolean initCodec() {
        CLog.i(TAG, "initCodec start");
        try {
            if (isEnableTransYuv()) { //透出YUV不需要视频编码器
                return true;
            }
            mCodecUtils = new CodecUtils();
            mCodecUtils.optBitrate(mOptBitrate);
            if (!TextUtils.equals(mEncodeType, "RGB")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mProactiveEncode) {
                    mMediaEncoder = new VideoCallbackEncoder(mCallbackListener, mCodecUtils, mHandler);
                    ((VideoCallbackEncoder) mMediaEncoder).setShowPictureInterval(mShowPictureInterval);
                    // The callback encoder must exist before the codec is configured, because it
                    // is passed in as the MediaCodec.Callback.
                    mFrameRate = mCodecUtils.initScreenCaptureCodec(mWidth, mHeight, mBitRate, mFrameRate,
                            mFrameInterval, mEncodeType, isUseGlSurface, (MediaCodec.Callback) mMediaEncoder);
                } else {
                    mFrameRate = mCodecUtils.initScreenCaptureCodec(mWidth, mHeight, mBitRate, mFrameRate,
                            mFrameInterval, mEncodeType, isUseGlSurface, null);
                    CLog.i(TAG, "++++++++++++++++++ " + (mHandler == null));
                    // This encoder is created after the codec, because it is built around the
                    // already configured CodecUtils.
                    mMediaEncoder = new VideoEncoder(mCallbackListener, mCodecUtils, mHandler);
                    mMediaEncoder.start();
                }
            }
            CLog.i(TAG, "encode w and h " + mWidth + " " + mHeight);
            if (TextUtils.equals(mEncodeType, "RGB")) {
                RGBDataListener listener = new RGBDataListener(mWidth, mHeight, mCallbackListener);
                mCodecUtils.setImageAvailableListener(listener);
            }
            CLog.i(TAG, "initCodec end");
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            errorCallback(120105113, CLog.getExceptionStr(e));
            return false;
        }
    }

    /**
     * Suffix match, so "video/avc" gives false and any type string ending in "yuv_i420" gives
     * true.
     */
    private boolean isEnableTransYuv() {
        return mEncodeType.endsWith("yuv_i420");
    }


    /**
     * Example with mirror type 2 and 9437184 bps: the rate becomes 1500000 before the rebuild's
     * codec is created. A message carrying 9437184 in arg1 is then sent 4000 ms later, and its
     * handling restores the rate through setBitRate. Other mirror types, or rates of 1500000 or
     * less, are left unchanged.
     */
    private void resizeBrCtrl() {
        // 仅限云镜像，且码率大于1.5Mbps时
        boolean needReduceBitrate = (CaptureUtils.getMirrorType() == 2
                && mBitRate > CLOUD_MIRROR_RESIZE_BITRATE);
        if (!needReduceBitrate) {
            return;
        }
        int tmpBitRate = mBitRate;
        mBitRate = CLOUD_MIRROR_RESIZE_BITRATE;// 修改编码码率
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(MSG_SET_BITRATE);
            Message msg = Message.obtain(null, MSG_SET_BITRATE, tmpBitRate, 0);
            mHandler.sendMessageDelayed(msg, SET_BITRATE_DELAY_TIME);
        }
    }


    /**
     * 处理rotation变化 调用该方法 横竖屏切换停止eglContext
     */
    @Override
    public void resetEncoder() {
        CLog.i(TAG, "---- resetEncoder----");
        // 在停止编码前，重置投屏码率
        resizeBrCtrl();
        // In expansion mode the display listener's resources are released before the rebuild
        // recreates the display.
        if (isExpansionScreen && mScreenCastDisplayListener != null) {
            CLog.i(TAG, "---- screenCastDisplayListener release ----");
            mScreenCastDisplayListener.release();
        }
        if (null != mHandler) {
            mHandler.sendEmptyMessage(MSG_RESET_ENCODER);
        }
    }

    /**
     * 停止编码器
     */
    private void stopEncoder(OnReleaseCompletionListener listener) {
        CLog.i(TAG, "stopEncoder");
        if (isReStartEncoder.get() && null != mMediaEncoder) {
            mMediaEncoder.resetEncoder();
        }
        if (null != mMediaEncoder) {
            mMediaEncoder.release(listener);
        } else if (null != listener) {
            // RGB output has no media encoder to release, so the rebuild goes on at once.
            listener.onCompletion();
        }
        CLog.i(TAG, " Surface stopTask ");
    }


    /**
     * Acts only when a projection callback was registered, that is, when the display came from the
     * projection. It unregisters, stops, clears the projection's context field and drops the
     * reference.
     */
    private void stopProjection() {
        CLog.i(TAG, " ----->> stopProjection ");
        if (null != mMediaProjection && null != mMediaProjectionCallback) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            clearMediaProjection(mMediaProjection);
            mMediaProjection = null;
        }
    }

    @Override
    public void pauseEncoder(boolean needStopEgl) {
        isVerticalScreen = CaptureUtils.screenIsVertical();
        if (null != mAudioEncoder && needStopEgl) {
            mAudioEncoder.audioPause();
        }
        CLog.i(TAG, "---- pauseEncoder----");
        if (null != mMirrorEglController) {
            mMirrorEglController.pauseEncoder(true);
        } else if (null != mMediaEncoder) {
            mMediaEncoder.mirrorPause();
        }
    }

    @Override
    public void resumeEncoder() {
        CLog.i(TAG, "---- resumeEncoder----");
        if (null != mAudioEncoder) {
            mAudioEncoder.audioResume();
        }
        adapterEncodeSize();
        boolean isSameScreen = CaptureUtils.screenIsVertical() == isVerticalScreen;
        if (!isSameScreen) {
            resetEncoder();
        } else if (null != mMirrorEglController) {
            mMirrorEglController.pauseEncoder(false);
        } else {
            resetEncoder();
        }
    }

    @Override
    public void showMirrorScreen() {
        if (null != mMirrorEglController) {
            adapterEncodeSize();
            boolean isSameScreen = CaptureUtils.screenIsVertical() == isVerticalScreen;
            if (!isSameScreen) {
                resetEncoder();
            } else {
                mMirrorEglController.showMirrorScreen();
            }
        }
    }

    @Override
    public void hideMirrorScreen(Bitmap horBitmap, Bitmap verBitmap) {
        mHorBitmap = horBitmap;
        mVerBitmap = verBitmap;
        isVerticalScreen = CaptureUtils.screenIsVertical();
        if (null != mMirrorEglController) {
            mMirrorEglController.hideMirrorScreen(mWidth > mHeight ? mHorBitmap : mVerBitmap);
        }
    }
    //------------------------ Control Api --------------------//

    @Override
    public void updatePCMData(int sampleRate, int channelCount, int bitWidth, byte[] pcm, int offset, int len) {
        // PCM arriving before an audio encoder exists, or after stop, is dropped.
        if (null != mAudioEncoder) {
            mAudioEncoder.updatePCMData(sampleRate, channelCount, bitWidth, pcm, offset, len);
        }
    }

    @Override
    public void updateVideoData(byte[] data, int imgPinch, int sessionId) {
        if (mExternalDataEncoder != null) {
            mExternalDataEncoder.updateVideoData(data, imgPinch, sessionId);
        }
    }

    // 横竖屏切换,adapter新的编码尺寸
    private void adapterEncodeSize() {
        int[] encoderSize;
        if (mResizeType == 1) {
            if (isExpansionScreen) {
                encoderSize = CaptureUtils.calculationRotationSize(false, mEncodeType);
            } else {
                encoderSize = CaptureUtils.calculationSize(isFullScreen, false, mEncodeType);
            }
        } else if (mResizeType == 2) {
            encoderSize = CaptureUtils.calculationRotationSize(true, mEncodeType);
        } else {
            encoderSize = CaptureUtils.calculationRotationSize(false, mEncodeType);
        }
        mWidth = encoderSize[0];
        mHeight = encoderSize[1];
    }

    //  * 设置第二路屏幕界面，用于锁屏时更新bitmap
    @Override
    public void setSecondMirrorView(View secondScreenView) {
        // Any View that is not a SecondMirrorView throws ClassCastException here. A live
        // controller receives the view at once.
        mMirrorSecondScreenView = (SecondMirrorView) secondScreenView;
        if (null != mMirrorSecondScreenView && null != mMirrorEglController) {
            mMirrorEglController.setSecondScreenView(mMirrorSecondScreenView);
        }
    }

    @Override
    public void setCaptureSource(int sourceFlag) {
        // Takes effect only when a display is next created. Expansion switching overwrites it with
        // 1 or 2.
        mSourceFlag = sourceFlag;
    }

    @Override
    public void setDisplayDpi(int dpi) {
        // 0 restores the default of taking the dpi from the device's display metrics.
        mDisplayDpi = dpi;
    }

    @Override
    public void setFrameCallbackListener(IScreenCaptureCallbackListener listener) {
        this.mCallbackListener = listener;
        if (null != mExternalDataEncoder) {
            mExternalDataEncoder.setCallbackListener(mCallbackListener);
        }
    }

    @Override
    public void setEncodeFormat(int format) {
        // Not stored: without a current audio encoder the format is lost, and a later encoder does
        // not receive it.
        if (mAudioEncoder != null) {
            mAudioEncoder.setEncodeFormat(format);
        }
    }

    @Override
    public void setSampleRate(int sampleRate) {
        // Like setEncodeFormat, this is forwarded only to an existing audio encoder and not
        // stored.
        if (null != mAudioEncoder) {
            mAudioEncoder.setSampleRate(sampleRate);
        }
    }

    @Override
    public void setVideoEncodeType(String type) {
        // Read by initCodec and isEnableTransYuv, so it takes effect at the next start or rebuild.
        mEncodeType = type;
    }

    @Override
    public void setFrameInterval(int interval) {
        this.mFrameInterval = interval;
    }

    @Override
    public void setFrameRate(int fps) {
        // A live EGL controller gets the rate immediately. The codec receives it only at the next
        // initCodec.
        this.mFrameRate = fps;
        if (null != mMirrorEglController) {
            mMirrorEglController.setFrameRate(fps);
        }
    }

    @Override
    public void setRenderMode(int mode) {
        this.mRenderMode = mode;
    }

    @Override
    public void setRotation(int degree, boolean isAdjustPicture) {
        // Example with picture adjustment on a landscape phone: setRotation(90, true) ends with
        // mRotation 180. Full screen is forced, and a rebuild happens only when capture is already
        // running.
        this.mRotation = degree;
        this.isAdjustPicture = isAdjustPicture;
        pictureAdjustHandle(false);
        isFullScreen = true;//设置了角度之后 默认全屏
        //当主动设置角度时 如果是直接调用会报错 在CaptureUtils 解析所需参数为空
        if (isRunning) {
            resetEncoder();
        }
    }

    @Override
    public void disPlayReuse(boolean isReuseDisplay) {
        this.isReuseDisplay = isReuseDisplay;
    }

    @Override
    public void setWatermarkInfo(Bitmap bmp, Rect rect, float xPositionRatio, float yPositionRatio, int transDuration) {
        mBitmap = bmp;
        mRect = rect;
        mXPositionRatio = xPositionRatio;
        mYPositionRatio = yPositionRatio;
        mWmTransDuration = transDuration;
    }

    @Override
    public void isUseGlSurface(boolean isUseGlSurface) {
        CLog.i(TAG, "isUseGlSurface,useGlSurface: " + isUseGlSurface);
        // Read by initCodec and startCheckCaptureType, so it should be set before startCapture or
        // before a rebuild.
        this.isUseGlSurface = isUseGlSurface;
    }

    @Override
    public void watermarkInvisible() {
        // Stored for future controllers and forwarded to a live one.
        isInvisible = false;
        if (null != mMirrorEglController) {
            mMirrorEglController.watermarkInvisible();
        }
    }

    @Override
    public void watermarkVisible() {
        isInvisible = true;
        if (null != mMirrorEglController) {
            mMirrorEglController.watermarkVisible();
        }
    }

    @Override
    public void setExpansionScreenInfo(Activity activity, View view) {
        CLog.i(TAG, "setExpansionScreenInfo " + (activity == null));
        try {
            if (null != mScreenCastDisplayListener) {
                mScreenCastDisplayListener.quit(false);
            }
            if (null != mScreenCastDisplayListener) {
                mScreenCastDisplayListener.setExpansionScreen(activity, view);
            }
            if (activity == null || view == null) {
                try {
                    isExpansionScreen = false;
                    if (null != mDisplayManager) {
                        mDisplayManager.unregisterDisplayListener(mScreenCastDisplayListener);
                    }
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
                return;
            }
            mSourceFlag = 2;// 扩展屏
            isExpansionScreen = true;// 扩展屏
            if (null != mDisplayManager && null != mScreenCastDisplayListener) {
                mDisplayManager.registerDisplayListener(mScreenCastDisplayListener, null);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void switchExpansionScreen(boolean isExpansionScreen) {
        CLog.i(TAG, "switchExpansionScreen " + isExpansionScreen + " hash code " + hashCode());
        pictureAdjustHandle(isExpansionScreen);
        if (this.isExpansionScreen && !isExpansionScreen) {
            mSourceFlag = 1;
            // 手动触发扩展屏捕获停止
            mCallbackListener.onStop(1);
        } else if (isExpansionScreen) {
            mSourceFlag = 2;
        }
        this.isExpansionScreen = isExpansionScreen;
        if (!isExpansionScreen && null != mScreenCastDisplayListener) {
            mScreenCastDisplayListener.quit(true);
            mScreenCastDisplayListener.dissmiss();
            mScreenCastDisplayListener.release();
        }
        if (isRunning()) {
            CLog.i(TAG, "switchExpansionScreen resetEncoder " + hashCode());
            resetEncoder();
        }
    }

    @Override
    public void setAudioSwitch(int switchType, int audioType, boolean isRequestAudioFocus, boolean startEncoder) {
        CLog.w(TAG, "setAudioSwitch: " + switchType + "type : " + audioType + startEncoder);
        mAudioType = audioType;
        if (startEncoder) {
            startAudioEncoder(switchType);
        }
        this.mSwitchType = switchType;
        this.mRequestAudioFocus = isRequestAudioFocus;
    }

    @Override
    public void setChannelMode(int channelMode) {
        if (null != mAudioEncoder) {
            mAudioEncoder.setChannelMode(channelMode);
        }
    }

    @Override
    public void setFullScreenMode(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    @Override
    public void init(Context context, ParamsMap params) {
        mHandler = new MyHandler(this);
        isExternalVideo = Boolean.parseBoolean(params.getParam("is_external_video", Boolean.FALSE).toString());
        mRotation = params.getIntParam("rotation");
        mDisplayName = params.getStringParam("displayName");
        mOptBitrate = params.getBooleanParam("optBitrate");
        isAdjustPicture = params.getBooleanParam("picture_adjust");
        mShowPictureInterval = params.getIntParam("ShowPictureInterval");
        mContext = context;
        if (!isExternalVideo) {
            isSubmix = Boolean.parseBoolean(params.getParam("is_submix_auth", Boolean.FALSE).toString());
            mScreenCastDisplayListener = new ScreenCastDisplayListener(this);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            wm.getDefaultDisplay().getMetrics(mMetrics);
            CaptureUtils.initRatio();
        }

    }

    @Override
    public void setMirrorType(int mirrorType) {
        CaptureUtils.setMirrorType(mirrorType);
    }

    @Override
    public void setBitRate(int bitRate) {
        CLog.i(TAG, "setBitRate " + bitRate);
        if (null != mHandler && null != mCodecUtils) {
            if (mBitRate != bitRate) {
                mCodecUtils.setBitrateValue(bitRate);
            }
        }
        if (null != mMirrorEglController) {
            if (mBitRate != bitRate) {
                mMirrorEglController.setBitrate(bitRate);
            }
        }
        this.mBitRate = bitRate;
    }

    @Override
    public void setMirrorMode(String mirrorMode) {
        this.mMirrorMode = mirrorMode;
        if (null != mMirrorEglController) {
            mMirrorEglController.setMirrorType(mMirrorMode);
        }
    }

    @Override
    public void setResolution(int width, int height, boolean force) {
        if (CaptureUtils.getSinkSize()[0] == width && CaptureUtils.getSinkSize()[1] == height) {
            return;
        }
        CaptureUtils.setSinkSize(width, height, force);
        CLog.i(TAG, "setResolution width : " + width + "   height ： " + height);
    }

    @Override
    public void screenShot(String path, int scaleFactor, int quality) {
        if (null != mMirrorEglController) {
            mMirrorEglController.screenshot(path, scaleFactor, quality, mCallbackListener);
        }
    }

    @Override
    public void screenRecord(String recordPath) {
    }

    @Override
    public int getFps() {
        if (null != mMirrorEglController) {
            return mMirrorEglController.getFrameRate();
        } else {
            return mFrameRate;
        }
    }

    @Override
    public String getResolution() {
        return mWidth + "*" + mHeight;
    }

    @Override
    public int getBitrate() {
        return mBitRate;
    }

    @Override
    public String getMirrorMode() {
        return mMirrorMode;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }


    @Override
    public boolean isSupportEncodeType(String encoderType) {
        return CodecUtils.isSupportEncodeType(encoderType);
    }


    public boolean isExternalVideo() {
        return isExternalVideo;
    }


    @Override
    public void requestKeyFrame() {
        try {
            if (null != mCodecUtils) {
                mCodecUtils.requestKeyFrame();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public VirtualDisplay getVirtualDisplay() {
        return mVirtualDisplay;
    }

    @Override
    public boolean stopCapture() {
        try {
            isCaptureCreating.set(false);
            CLog.w(TAG, "stopCapture");
            if (null != mAudioEncoder) {
                mAudioEncoder.stopTask();
                mAudioEncoder = null;
            }
            if (isExternalVideo) {
                if (null != mExternalDataEncoder) {
                    mExternalDataEncoder.release();
                }
                return true;
            }
            // Set before teardown, so a startAudioEncoder call from a rebuild in progress is
            // ignored.
            isStopCapture = true;
            isRunning = false;
            if (null != mCallbackListener) {
                mCallbackListener.onStop(isExpansionScreen ? 1 : 0);
            }
            if (null != mVirtualDisplay) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            // No completion listener is passed, so no rebuild step follows this release.
            stopEncoder(null);
            if (null != mMediaEncoder) {
                mMediaEncoder = null;
            }
            stopEglDrawer(null);
            stopProjection();
            releaseYuvSurfaceTexture();
            mScreenCastDisplayListener.quit(true);
            mDisplayManager.unregisterDisplayListener(mScreenCastDisplayListener);
            if (null != mScreenCastDisplayListener) {
                mScreenCastDisplayListener.release();
            }
            mMirrorSecondScreenView = null;
            // Caller-supplied bitmaps are recycled here and cannot be drawn afterwards.
            if (null != mHorBitmap) {
                mHorBitmap.recycle();
                mHorBitmap = null;
            }
            if (null != mVerBitmap) {
                mVerBitmap.recycle();
                mVerBitmap = null;
            }
            if (null != mBitmap) {
                mBitmap.recycle();
                mBitmap = null;
            }
            return true;
        } catch (Exception e) {
            CLog.w(TAG, e);
            return false;
        }
    }

    /**
     * Sends the code as the onInfo code, with a JSON text holding errCode and errMsg. Nothing
     * happens without a listener.
     */
    private void errorCallback(int errorCode, String errorMsg) {
        if (null != mCallbackListener) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("errCode", errorCode);
                obj.put("errMsg", errorMsg);
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            mCallbackListener.onInfo(errorCode, obj.toString());
        }
    }

    /**
     * Skips when an encoder with the same data type and switch type already exists, or when
     * capture is stopped. Otherwise it stops the old encoder and builds one: type 1 uses PCM
     * input, 2 and 3 use AudioRecordEncoder, and 4 uses it with an extra argument 4. Any other
     * type leaves no encoder at all.
     */
    public synchronized void startAudioEncoder(int switchType) {
        try {
            if (null != mAudioEncoder && mAudioEncoder.getAudioDataType() == mAudioType && switchType == mSwitchType
                    || isStopCapture) {
                CLog.w(TAG, "startAudioEncoder ignore");
                return;
            }
            stopAudioTask();
            switch (switchType) {
                case 1: //不使用AudioRecord捕获声音，采用AudioPcmEncoder
                    mAudioEncoder = new AudioPcmEncoder();
                    break;
                case 2:
                case 3: //类型3时使用MediaProjection采集播放声音
                    mAudioEncoder = new AudioRecordEncoder(mContext, isSubmix, mRequestAudioFocus);
                    break;
                case 4:
                    mAudioEncoder = new AudioRecordEncoder(mContext, isSubmix, mRequestAudioFocus, 4);
                    break;
                default:
                    return;
            }
            mAudioEncoder.setAudioCallbackListener(mCallbackListener);
            mAudioEncoder.setAudioDataType(mAudioType);
            if (mAudioEncoder instanceof AudioRecordEncoder) {
                ((AudioRecordEncoder) mAudioEncoder).init(switchType == 3 ?
                        mMediaProjection : null);
            }
            if (!isStopCapture) {
                mAudioEncoder.start();
            } else {
                mAudioEncoder.releaseAudioEncoder();
                CLog.w(TAG, "startAudioEncoder ignore and release");
            }
            mAudioRetry = 0;
        } catch (Exception e) {
            mAudioRetry++;
            mAudioEncoder = null;
            if (mAudioRetry < 2) {
                startAudioEncoder(switchType);
            }
        }
    }

    /**
     * Package-private so that code in this package can stop audio without a full stopCapture.
     */
    void stopAudioTask() {
        if (null != mAudioEncoder) {
            mAudioEncoder.stopTask();
            mAudioEncoder = null;
        }
    }


    /**
     * True only during a handler rebuild. It makes stopEncoder reset before releasing, lets
     * createDisplayCapture reuse the display, and suppresses the onStart callback.
     */
    private final AtomicBoolean isReStartEncoder = new AtomicBoolean();

    // 释放EGL绘制控制器
    public synchronized void stopEglDrawer(OnReleaseCompletionListener listener) {
        if (null != mMirrorEglController) {
            mMirrorEglController.release(listener);
            mMirrorEglController = null;
        }
    }


    /**
     * Bound to the main looper and holding the controller weakly, so messages that arrive after
     * the controller is collected are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<ScreenController> weakReference;

        public MyHandler(ScreenController controller) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() == null) {
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_ON_STOP_CALLBACK:
                        // arg1 equal to -1 turns the message's obj text into an error callback;
                        // any other value reports a normal onStop(0).
                        if (msg.arg1 == -1) {
                            weakReference.get().errorCallback(120105112, msg.obj.toString());
                        } else if (null != weakReference.get().mCallbackListener) {
                            weakReference.get().mCallbackListener.onStop(0);
                        }
                        break;
                    case MSG_NOTIFICATION_RESOLUTION_CHANGED: {
                        weakReference.get().notificationResolutionChanged();
                        break;
                    }
                    // Only one rebuild may run at a time. isCaptureCreating stays set until
                    // createDisplayCapture ends or initCodec fails, so reset requests that
                    // arrive meanwhile are dropped, not queued.
                    case MSG_RESET_ENCODER:
                        if (weakReference.get().isCaptureCreating.get()) {
                            CLog.i(TAG, " ----->> capture is creating ");
                            return;
                        }
                        weakReference.get().isCaptureCreating.set(true);
                        // Set before the encoder is stopped, so stopEncoder resets it and
                        // createDisplayCapture reuses the display and skips onStart.
                        weakReference.get().isReStartEncoder.set(true);
                        // The size is recomputed now, so a codec rebuilt after rotation uses the
                        // new orientation.
                        weakReference.get().adapterEncodeSize();

                        // The YUV path has no codec, so only the EGL controller and display are
                        // rebuilt.
                        if (weakReference.get().isEnableTransYuv()) { //启用透出YUV后，此时无需重新初始化编码器
                            weakReference.get().startCheckCaptureType();
                            return;
                        }
                        // The codec can be rebuilt only after the old encoder has finished
                        // releasing. On failure both flags are cleared so that later reset
                        // requests are accepted again.
                        weakReference.get().stopEncoder(new OnReleaseCompletionListener() {
                            @Override
                            public void onCompletion() {
                                boolean isHasInitCodec = weakReference.get().initCodec();
                                CLog.i(TAG, "encoder release onCompletion " + isHasInitCodec);
                                if (isHasInitCodec) {
                                    weakReference.get().startCheckCaptureType();
                                } else {
                                    weakReference.get().isReStartEncoder.set(false);
                                    weakReference.get().isCaptureCreating.set(false);
                                    CLog.i(TAG, "MSG_RESET_ENCODER error ");
                                }
                            }
                        });
                        break;
                    case MSG_SET_BITRATE: //动态降码率
                        weakReference.get().setBitRate(msg.arg1);
                        break;
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }
    }

    /**
     * Called 1000 ms after each display creation or re-point.
     */
    private void notificationResolutionChanged() {
        if (null != mCallbackListener) {
            mCallbackListener.onInfo(INFO_CODE_RESOLUTION_CHANGED, getResolution());
        }
    }

    /**
     * Tells CaptureUtils whether expansion mode is on. On the GL path it re-points the audio
     * listener and replaces the EGL controller, creating the new one only after the old one
     * reports release. Otherwise the display targets the codec surface directly.
     */
    public void startCheckCaptureType() {
        CLog.i(TAG, " ----->> start check capture type... ");
        CaptureUtils.setExpansionScreen(isExpansionScreen);
        if (isUseGlSurface) {
            if (null != mAudioEncoder) {
                mAudioEncoder.setAudioCallbackListener(mCallbackListener);
            }
            if (null != mMirrorEglController) {
                stopEglDrawer(new OnReleaseCompletionListener() {
                    @Override
                    public void onCompletion() {
                        CLog.i(TAG, " ----->> egl released ...  ");
                        createEglController();
                    }
                });
            } else {
                //创建重新初始化EglContext
                createEglController();
            }
        } else {
            // Requires initCodec to have created mCodecUtils; for YUV types the GL path is the one
            // used.
            createDisplayCapture(mCodecUtils.mSurface);
        }
    }

    // 创建Display采集时使用(首次创建或通过OpenGL创建)
    public void createDisplayCapture(Surface wallSurface) {
        try {
            CLog.i(TAG, "create Capture Display");
            VirtualDisplayCallback callback = new VirtualDisplayCallback(this);
            if (isExpansionScreen) {
                CLog.i(TAG, "++++++++++create expansion screen capture +++++++++++ ");
            }
            if (mDisplayDpi == 0) {
                mDisplayDpi = mMetrics.densityDpi;
            }
            // 重启编码时复用Display，扩展屏除外
            if (isReStartEncoder.get() && null != mVirtualDisplay && isReuseDisplay && mSourceFlag != 2) {
                CLog.i(TAG, " reuse display ...");
                mVirtualDisplay.setSurface(wallSurface);
                mVirtualDisplay.resize(mWidth, mHeight, mDisplayDpi);
            } else {
                // The old display is released before a replacement is made, so two displays never
                // capture at once.
                if (null != mVirtualDisplay) {
                    mVirtualDisplay.release();
                }
                CLog.i(TAG, "mWidth: " + mWidth + " mHeight: " + mHeight + " mDpi: "
                        + mMetrics.densityDpi + " mSourceFlag " + mSourceFlag);
                mDisplayName = TextUtils.isEmpty(mDisplayName) ? DISPLAY_NAME : mDisplayName;
                // Without a projection, creation goes through DisplayManager and no projection
                // callback is registered.
                if (mMediaProjection == null) {
                    mVirtualDisplay = mDisplayManager.createVirtualDisplay(mDisplayName, mWidth, mHeight, mDisplayDpi,
                            wallSurface, mSourceFlag, callback, mHandler);
                } else {
                    // Registered before the display is created, so a projection stop after
                    // creation triggers MediaProjectionCallback's retry logic.
                    mMediaProjectionCallback = new MediaProjectionCallback(this);
                    mMediaProjection.registerCallback(mMediaProjectionCallback, mHandler);
                    mVirtualDisplay = mMediaProjection.createVirtualDisplay(mDisplayName,
                            mWidth, mHeight, mDisplayDpi, mSourceFlag, wallSurface, callback, mHandler);
                }
                callback.setVirtualDisplay(mVirtualDisplay);
                // onStart fires only for a first creation, not when a rebuild recreates the
                // display.
                if (null != mCallbackListener && !isReStartEncoder.get()) {
                    CLog.i(TAG, " call on start ...");
                    mCallbackListener.onStart(isExpansionScreen ? 1 : 0);
                }
            }
            // Audio starts after the display; for switch type 3 the projection has already been
            // used by then.
            startAudioEncoder(mSwitchType);
            // These flags are cleared once the display is ready, or below when creating it fails,
            // and that unblocks the next MSG_RESET_ENCODER.
            isReStartEncoder.set(false);
            isCaptureCreating.set(false);
            isRunning = true;
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFICATION_RESOLUTION_CHANGED, RESOLUTION_CHANGED_DELAY);
        } catch (Exception e) {
            CLog.w(TAG, e);
            isReStartEncoder.set(false);
            isCaptureCreating.set(false);
            errorCallback(120105113, CLog.getExceptionStr(e));
        }
    }


    /**
     * Holds the controller weakly. onStop rebuilds while capture is running and mRetryCount is
     * below 3, so counts 0, 1 and 2 each rebuild. A fourth stop within the same capture only marks
     * it not running.
     */
    private static class MediaProjectionCallback extends MediaProjection.Callback {
        private final WeakReference<ScreenController> mReference;

        public MediaProjectionCallback(ScreenController controller) {
            mReference = new WeakReference<>(controller);
        }

        @Override
        public void onStop() {
            try {
                CLog.i(TAG, " MediaProjectionCallback onStop");
                if (mReference.get() != null && mReference.get().isRunning() && mReference.get().mRetryCount < 3) {
                    CLog.i(TAG, "MediaProjectionCallback onStop restart encoder");
                    mReference.get().mRetryCount++;
                    mReference.get().resetEncoder();
                } else {
                    CLog.i(TAG, "isRunning = false");
                    mReference.get().isRunning = false;
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }
    }

    // 通过反射清空mContext字段
    public void clearMediaProjection(Object mediaProjection) {
        try {
            Field[] field = mediaProjection.getClass().getDeclaredFields();
            Field contextField = null;
            for (Field f : field) {
                CLog.i(TAG, "name==" + f.getName());
                if (f.getName().equals("mContext")) {
                    contextField = f;
                    break;
                }
            }
            if (contextField != null) {
                CLog.i(TAG, "set contextField to null");
                contextField.setAccessible(true);
                contextField.set(mediaProjection, null);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }

    /**
     * Detach and release share one try block, so an exception from detachFromGLContext skips
     * release. The field keeps its reference afterwards.
     */
    private void releaseYuvSurfaceTexture() {
        try {
            if (null != mSurfaceTexture) {
                mSurfaceTexture.detachFromGLContext();
                mSurfaceTexture.release();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

    }


}
