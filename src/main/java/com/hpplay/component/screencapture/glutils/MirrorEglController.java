/*
 * Drives a texture renderer through an EGL core so that captured screen frames are drawn into an
 * encoder surface. The constructor wires the two together and registers this object as the core's
 * render callback, so onRenderStart, onDrawFrame, onRenderChange and onTextureUpdate forward into
 * the renderer. A new frame on the renderer's SurfaceTexture asks the core to render when it is in
 * when-dirty mode and not paused. When the bitrate is low, a main-looper handler also re-requests
 * renders on a timer. Screenshots and an optional second mirror view are served from each drawn
 * frame.
 */
package com.hpplay.component.screencapture.glutils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.OnReleaseCompletionListener;
import com.hpplay.component.screencapture.view.SecondMirrorView;

import java.io.File;
import java.lang.ref.WeakReference;

public class MirrorEglController implements OnEglRenderListener {
    private static final String TAG = "MirrorEglController";
    /**
     * Delay in milliseconds between forced re-renders while the bitrate stays below
     * BITRATE_THRESHOLD_VALUE.
     */
    public static final int MODIFY_FPS_UPDATE_FRAME_DELAY_TIME = 4000;
    private static final int MIN_FRAME_BITRATE = 500 * 1024;
    /**
     * 4 * 1024 * 1024 = 4,194,304; only a bitrate strictly below this turns on the periodic
     * refresh in lowBitrateUpdate.
     */
    public static final int BITRATE_THRESHOLD_VALUE = 4 * 1024 * 1024;
    public static final int MSG_MODIFY_FPS_UPDATE_FRAME = 0x1;

    private int mFrameRate = 60;
    /**
     * Starts at Integer.MAX_VALUE, so until setBitrate is called lowBitrateUpdate always takes its
     * cancel branch and no timed refresh runs.
     */
    private int mBitrate = Integer.MAX_VALUE;

    private int mWidth;
    private int mHeight;

    private final MirrorEglCore mMirrorEglCore;
    private final MirrorTextureRender mTextureRender;

    private IScreenCaptureCallbackListener mIScreenCaptureCallbackListener;
    private OnReleaseCompletionListener mReleaseCompletionListener;
    private IEglPrepareListener mEglPrepareListener;

    private boolean isPause = false;
    private String mScreenShotPath;
    private int mScreenShotQuality;
    /**
     * Volatile because screenshot() sets it on the caller's thread while onDrawFrame reads and
     * clears it during rendering.
     */
    private volatile boolean isScreenshot;
    private int mScaleFactor;
    private SecondMirrorView mSecondScreenView;
    private String mMirrorType;

    public MirrorEglController(int width, int height, int rotation, int renderMode, boolean rotate, Surface codecSurface, IEglPrepareListener listener) {
        mWidth = width;
        mHeight = height;
        mEglPrepareListener = listener;
        mTextureRender = new MirrorTextureRender(mWidth, mHeight, rotation);
        // Rotation setup is applied to the renderer before the core exists, so it is in place
        // before any frame is drawn.
        mTextureRender.rotationAndAdjustPicture(rotate);
        mMirrorEglCore = new MirrorEglCore();
        mMirrorEglCore.setCodecSurface(codecSurface);
        mMirrorEglCore.setRender(this);
        mMirrorEglCore.setEglPrepareListener(listener);
        // The core reports release through onMirrorCoreReleaseListener, which forwards to whatever
        // listener release() stored.
        mMirrorEglCore.setReleaseCompletionListener(onMirrorCoreReleaseListener);
        mMirrorEglCore.setRenderMode(renderMode);
    }

    public void enableTransYuv(IScreenCaptureCallbackListener callbackListener) {
        mTextureRender.enableTransYuv(callbackListener);
    }

    /**
     * If release() was never called, mReleaseCompletionListener is null and the core's completion
     * is silently dropped.
     */
    final OnReleaseCompletionListener onMirrorCoreReleaseListener = new OnReleaseCompletionListener() {
        @Override
        public void onCompletion() {
            if (mReleaseCompletionListener != null) {
                mReleaseCompletionListener.onCompletion();
            }
        }
    };

    @Override
    public void onRenderStart() {
        // The frame listener is attached to the renderer before the prepare listener receives the
        // codec surface from getCodecSurface().
        mTextureRender.setOnFrameAvailableListener(onFrameAvailableListener);
        mTextureRender.onRenderStart();
        if (mEglPrepareListener != null) {
            mEglPrepareListener.onStart(mTextureRender.getCodecSurface());
        }
    }

    SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Frames only trigger renders in when-dirty mode; while paused they are dropped, and
            // each accepted frame re-arms or cancels the low-bitrate timer.
            if (mMirrorEglCore != null && !isPause && mMirrorEglCore.isWhenDirty()) {
                mMirrorEglCore.requestRender();
                lowBitrateUpdate();
            }
        }
    };

    /**
     * On resume a render is requested at once, so the encoder gets a frame without waiting for new
     * screen content.
     */
    public synchronized void pauseEncoder(boolean isPause) {
        CLog.i(TAG, "pauseEncoder ---- > " + isPause);
        this.isPause = isPause;
        if (mMirrorEglCore != null) {
            mMirrorEglCore.pauseEncoder(isPause);
        }
        if (!isPause) {
            if (mMirrorEglCore != null) {
                mMirrorEglCore.requestRender();
                lowBitrateUpdate();
            }
        }
    }

    public void setFrameRate(int fps) {
        CLog.i(TAG, "setFrameRate " + fps);
        mFrameRate = fps;
        if (mMirrorEglCore != null) {
            mMirrorEglCore.setFps(fps);
        }
    }

    public void setShowPictureInterval(int seconds) {
        CLog.i(TAG, "setShowPictureInterval " + seconds);
        if (mMirrorEglCore != null) {
            mMirrorEglCore.setShowPictureInterval(seconds);
        }
    }

    /**
     * The handler runs on the main looper; the callback holds only a weak reference, so delayed
     * messages do not keep the controller reachable.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new MyHandlerCallback(this));

    static class MyHandlerCallback implements Handler.Callback {
        WeakReference<MirrorEglController> weakReference;

        public MyHandlerCallback(MirrorEglController mirrorEglController) {
            weakReference = new WeakReference<>(mirrorEglController);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Once the controller is collected, messages are ignored.
            if (weakReference.get() == null) {
                return false;
            }
            try {
                if (MSG_MODIFY_FPS_UPDATE_FRAME == msg.what) {
                    CLog.i(TAG, " MSG_MODIFY_FPS_UPDATE_FRAME " + weakReference.get().isPause);
                    // Each message renders and posts the next one 4000 ms later, so the loop
                    // repeats while unpaused; after a pause the next message skips rescheduling
                    // and the loop ends.
                    if (weakReference.get().mMirrorEglCore != null && !weakReference.get().isPause) {
                        weakReference.get().mMirrorEglCore.requestRender();
                        weakReference.get().mHandler.sendEmptyMessageDelayed(MSG_MODIFY_FPS_UPDATE_FRAME, MODIFY_FPS_UPDATE_FRAME_DELAY_TIME);
                    }
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            return false;
        }
    }

    /**
     * Removing before posting keeps at most one pending refresh. Example: at 2,000,000 bps each
     * frame pushes the refresh back, so it fires only after 4 seconds without frames; at 8,000,000
     * bps any pending refresh is cancelled.
     */
    private void lowBitrateUpdate() {
        try {
            if (mBitrate < BITRATE_THRESHOLD_VALUE) {
                mHandler.removeMessages(MSG_MODIFY_FPS_UPDATE_FRAME);
                mHandler.sendEmptyMessageDelayed(MSG_MODIFY_FPS_UPDATE_FRAME, MODIFY_FPS_UPDATE_FRAME_DELAY_TIME);
            } else {
                if (mHandler.hasMessages(MSG_MODIFY_FPS_UPDATE_FRAME)) {
                    mHandler.removeMessages(MSG_MODIFY_FPS_UPDATE_FRAME);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public void hideMirrorScreen(Bitmap coverBitmap) {
        if (mTextureRender != null) {
            mTextureRender.setScreenHideBitmap(coverBitmap);
        }
    }

    public boolean isHideScreen() {
        if (mTextureRender != null) {
            return mTextureRender.isHideScreen();
        }
        return false;
    }

    @Override
    public void onDrawFrame() {
        try {
            if (mTextureRender != null) {
                mTextureRender.onDrawFrame();
                // The flag is cleared before saving, so one request yields at most one capture;
                // with no listener the request is consumed without saving.
                if (isScreenshot) {
                    isScreenshot = false;
                    if (mIScreenCaptureCallbackListener != null) {
                        // The frame is saved after drawing, using the controller's current width
                        // and height with the stored scale factor and quality.
                        boolean screenshot = GlUtil.saveFrame(new File(mScreenShotPath), mScaleFactor, mScreenShotQuality, mWidth, mHeight);
                        mIScreenCaptureCallbackListener.onScreenshot(screenshot);
                    }
                }
                // The second view receives the texture id and matrix on every frame; once it
                // reports destroyed, the FBO path is turned off and the reference dropped so later
                // frames skip it.
                if (mSecondScreenView != null) {
                    mSecondScreenView.setTextureId(mTextureRender.getTextureId());
                    mSecondScreenView.setTexMatrix(mTextureRender.getTexMatrix());
                    mSecondScreenView.requestRender();
                    if (mSecondScreenView.isDestroy()) {
                        mTextureRender.disableFbo();
                        mSecondScreenView = null;
                    }
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void onRenderChange(int width, int height) {
        if (mTextureRender != null) {
            mTextureRender.onRenderChange(width, height);
        }
    }

    @Override
    public void onTextureUpdate() {
        if (mTextureRender != null) {
            mTextureRender.onTextureUpdate();
        }
    }

    /**
     * The completion listener is stored before the core is released so the forwarding callback can
     * reach it; pending handler messages are removed first so no timed refresh follows.
     */
    public void release(OnReleaseCompletionListener completionListener) {
        this.mReleaseCompletionListener = completionListener;
        mHandler.removeCallbacksAndMessages(null);
        if (mMirrorEglCore != null) {
            mMirrorEglCore.release();
        }
        if (mSecondScreenView != null) {
            mSecondScreenView.destroy();
        }
        if (mTextureRender != null) {
            mTextureRender.release();
        }
        mIScreenCaptureCallbackListener = null;
        mEglPrepareListener = null;
        // Zeroed size means a screenshot or second view set up after release would use a 0 by 0
        // size.
        mWidth = 0;
        mHeight = 0;
    }

    public void setBitrate(int bitrate) {
        // Only affects the next lowBitrateUpdate call; a refresh already pending is left as is.
        this.mBitrate = bitrate;
        CLog.i(TAG, "=====> mirror egl controller setBitrate " + this.mBitrate);
    }

    public void setEncodeType(String type) {
        if (mTextureRender != null) {
            mTextureRender.setEncodeType(type);
        }
    }

    public void setWatermarkInfo(Bitmap bitmap, Rect rect, float xRatio, float yRatio, int duration) {
        if (mTextureRender != null) {
            mTextureRender.enableWatermark(bitmap, rect, xRatio, yRatio, duration);
        }
    }

    public void showMirrorScreen() {
        if (mTextureRender != null) {
            mTextureRender.showMirrorScreen();
        }
    }

    public void startGlDraw() {
        if (mMirrorEglCore != null) {
            mMirrorEglCore.startEglThread();
        }
    }

    public void watermarkInvisible() {
        if (mTextureRender != null) {
            mTextureRender.watermarkInvisible();
        }
    }

    public void watermarkVisible() {
        if (mTextureRender != null) {
            mTextureRender.watermarkVisible();
        }
    }

    public void setSecondScreenView(SecondMirrorView secondScreenView) {
        try {
            mSecondScreenView = secondScreenView;
            if (mSecondScreenView != null) {
                // The core's EGL context is passed so the second view can draw from the renderer's
                // texture; failures are logged and the view reference is kept.
                mSecondScreenView.createMirrorRenderView(mMirrorEglCore.getEglContext(), mWidth, mHeight);
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    public void screenshot(String screenShotPath, int scaleFactor, int screenShotQuality, IScreenCaptureCallbackListener iScreenCaptureCallbackListener) {
        mScreenShotPath = screenShotPath;
        mScreenShotQuality = screenShotQuality;
        mScaleFactor=scaleFactor;
        mIScreenCaptureCallbackListener = iScreenCaptureCallbackListener;
        // The settings are written before the volatile flag, so a render that sees the flag also
        // sees them; the render request makes a frame draw even with no new content.
        isScreenshot = true;
        if (mMirrorEglCore != null) {
            mMirrorEglCore.requestRender();
        }
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public boolean isPauseEncoder() {
        return isPause;
    }

    public void setMirrorType(String mirrorType) {
        this.mMirrorType = mirrorType;
    }

    /**
     * onStart is called from onRenderStart with the renderer's codec surface.
     */
    public interface IEglPrepareListener {
        void onStart(Surface surface);

        void onStop();
    }
}
