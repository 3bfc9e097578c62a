/*
 * Runs an OpenGL ES render loop on its own thread and draws each frame into an encoder's input
 * Surface. Callers set the codec Surface, a shared EGLContext, a render listener, the frame rate
 * and the render mode, then call startEglThread. The thread builds its EGL state and asks the
 * listener to set up and draw. Each frame goes to the codec surface with a timestamp. In
 * continuous mode the thread paces itself to the frame rate; in when-dirty mode it waits for
 * requestRender and drops frames that come too soon. release asks the thread to stop, and the
 * thread frees EGL before it calls the release-completion listener.
 */
package com.hpplay.component.screencapture.glutils;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.encode.CaptureUtils;
import com.hpplay.component.screencapture.encode.OnReleaseCompletionListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class MirrorEglCore {
    private static final String TAG = "MirrorEglCore";
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;
    protected EGLThread mEGLThread;
    protected EGLContext mEglContext;
    private  Surface mCodecSurface;
    protected OnEglRenderListener mTextureRender;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * Target frames per second; the thread turns it into a whole-millisecond interval plus a
     * nanosecond remainder.
     */
    private int mFps = 30;
    /**
     * Only the continuous loop reads this flag; when it is set, that loop skips drawing but still
     * sleeps for its pacing.
     */
    private boolean isPauseEncoder;
    protected MirrorEglController.IEglPrepareListener mEglPrepareListener;
    /**
     * Milliseconds, counted from thread construction, during which the render loop does no work; 0
     * turns the delay off.
     */
    public int mShowPictureInterval = 0;
    protected OnReleaseCompletionListener onReleaseCompletionListener;

    /**
     * Returns the render thread's EGL context, which stays null until run has built its EglHelper.
     */
    public EGLContext getEglContext() {
        return mEGLThread.getEGLContext();
    }

    /**
     * With no thread the value is only stored, and the thread constructor later turns it into an
     * interval. With a thread, a different value also recomputes the interval at once, and an
     * equal value changes nothing.
     */
    public void setFps(int fps) {
        CLog.i(TAG, "======setFps==" + mFps + " isPauseEncoder :" + isPauseEncoder);
        if (mEGLThread != null && mFps != fps) {
            mFps = fps;
            mEGLThread.updateFps();
        } else if (mEGLThread == null) {
            mFps = fps;
        }
    }


    /**
     * Allowed only after setRender. The thread reads the mode on every loop pass, so a change
     * takes effect from the next pass.
     */
    public void setRenderMode(int renderMode) {
        CLog.i(TAG, "++++++++++++++++renderMode+++++++++++++++++" + renderMode);
        if (mTextureRender == null) {
            throw new RuntimeException("must set render before");
        }
        mRenderMode = renderMode;
    }

    public void setShowPictureInterval(int showPictureInterval) {
        CLog.i(TAG, "======setShowPictureInterval==" + showPictureInterval);
        this.mShowPictureInterval = showPictureInterval;
    }

    /**
     * Each call builds a new thread that keeps the prepare listener set so far. run reads the
     * shared context once at its start, and it reads the codec surface when it first sees a render
     * listener.
     */
    public void startEglThread() {
        mEGLThread = new EGLThread(new WeakReference<>(this));
        mEGLThread.setEglPrepareListener(mEglPrepareListener);
        // isCreate makes the first pass that has a render call onRenderStart and create the codec
        // window surface.
        mEGLThread.isCreate = true;
        mEGLThread.start();
    }

    /**
     * 将上下文和surface绑定
     */
    public void makeCurrent() {
        if (mEGLThread != null) {
            mEGLThread.makeCurrent();
        }
    }

    /**
     * This only signals the thread to stop and then returns; EGL is freed later on that thread.
     * onReleaseCompletionListener is kept so the thread can report when it is done, and the
     * cleared render makes any further draw pass do nothing.
     */
    public void release() {
        if (mEGLThread != null) {
            mEGLThread.onDestroy();
        }
        mEglContext = null;
        mEGLThread = null;
        mTextureRender = null;
        mEglPrepareListener = null;
    }

    public void requestRender() {
        if (mEGLThread != null) {
            mEGLThread.requestRender();
        }
    }

    /**
     * Recomputes the frame interval from mFps and wakes the thread, so a when-dirty loop that is
     * waiting draws again.
     */
    public void updateTextureOfFps() {
        if (mEGLThread != null) {
            CLog.i(TAG, "=======updateFps requestRender====");
            mEGLThread.updateFps();
            if (mEGLThread != null) {
                mEGLThread.requestRender();
            }
        }
    }

    public boolean isWhenDirty() {
        return mRenderMode == RENDERMODE_WHEN_DIRTY;
    }

    public void pauseEncoder(boolean isPause) {
        this.isPauseEncoder = isPause;
    }

    /**
     * Owns every EGL object it creates: they are created, made current, drawn and released on this
     * thread. It holds the core weakly and reads the core's render, mode, fps and pause flag on
     * each pass.
     */
    private static class EGLThread extends Thread {
        private WeakReference<MirrorEglCore> eglCoreReference;
        private EglHelper eglHelper;
        /**
         * requestRender sets this before it notifies, and run checks it under mLock before
         * waiting, so a request made before the wait still wakes the loop.
         */
        private final AtomicBoolean isRequestRender = new AtomicBoolean();
        private final Object mLock = new Object();
        private final Object mFpsHoldLock = new Object();
        /**
         * volatile because onDestroy writes it from another thread while run reads it.
         */
        private volatile boolean isExit = false;
        private boolean isReleased = false;
        private boolean isCreate = false;
        private boolean isChange = false;
        private boolean isStart = false;
        /**
         * A 1x1 offscreen surface is made current first, so GL calls work before the codec window
         * surface exists.
         */
        private EGLSurface readEglSurface;
        private MirrorEglController.IEglPrepareListener eglPrepareListener;
        private int mIntervalMs = 33;
        private int mIntervalNs = 0;
        private int width;
        private int height;
        private EGLSurface codecEglSurface;
        /**
         * Time of the last drawn frame; isAbandonFrame and the continuous loop measure elapsed
         * time from it.
         */
        private long mPreFrameDrawTimeNode = 0;
        private long mLastFrameTimeNode = 0;
        private long mLastPrintTime;
        private int mPrintFps;
        private long mShowPictureTime = 0;


        public EGLThread(WeakReference<MirrorEglCore> weakReference) {
            eglHelper = null;
            codecEglSurface = EGL14.EGL_NO_SURFACE;
            setName(TAG);
            mShowPictureTime = System.currentTimeMillis();
            eglCoreReference = weakReference;
            calcFrameInterval();
        }

        private void calcFrameInterval() {
            try {
                if (eglCoreReference != null && eglCoreReference.get() != null) {
                    // For 30 fps, 1000/30 gives 33 ms, and the float 33.333332 splits to 0.333332,
                    // which gives about 333332 ns. For 25 fps the remainder is 0. An fps of 0
                    // throws, the error is logged, and the previous interval stays.
                    mIntervalMs = 1000 / eglCoreReference.get().mFps;
                    // fractional part of the frame interval in ms, expressed in ns
                    mIntervalNs = (int) (Float.parseFloat("0." + String.valueOf((float) 1000 / eglCoreReference.get().mFps).split("\\.")[1]) * 1000000);
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }

        /**
         * Throttle for when-dirty mode. If less than one interval has passed since the last drawn
         * frame, it blocks for the rest of the interval and returns true, and the caller then
         * skips drawing this frame. If the clock reads earlier than on the previous call, the
         * reference resets to now and diff becomes 0. Example: with a 33 ms interval and 20 ms
         * elapsed, it waits 13 ms plus mIntervalNs and drops the frame.
         */
        private boolean isAbandonFrame() throws Exception {
            synchronized (mFpsHoldLock) {
                long now = System.currentTimeMillis();
                long diff = now - mPreFrameDrawTimeNode;
                if (now < mLastFrameTimeNode) {
                    now = System.currentTimeMillis();
                    mPreFrameDrawTimeNode = now;
                    diff = now - mPreFrameDrawTimeNode;
                }

                mLastFrameTimeNode = now;

                long holdTime = mIntervalMs;

                if (diff < holdTime) {
                    // Nothing notifies mFpsHoldLock, so this works as a timed sleep.
                    mFpsHoldLock.wait(holdTime - diff, mIntervalNs);
                    return true;
                }
                return false;
            }
        }

        /**
         * onCreate runs first on the same pass, so width and height already hold the codec surface
         * size here. The call runs once after run sets isChange, and if no render is set yet it
         * tries again on later passes.
         */
        private void onChange(int width, int height) {
            if (isChange && eglCoreReference.get().mTextureRender != null) {
                CLog.i(TAG, "  start draw onChange    " + width + "   " + height);
                isChange = false;
                eglCoreReference.get().mTextureRender.onRenderChange(width, height);
            }
        }

        /**
         * onRenderStart runs while the offscreen surface is current. The codec surface is then
         * created and made current with a matching viewport, so all later drawing goes to the
         * encoder.
         */
        private void onCreate() {
            if (isCreate && eglCoreReference.get().mTextureRender != null) {
                CLog.i(TAG, "  start draw onCreate ");
                isCreate = false;
                eglCoreReference.get().mTextureRender.onRenderStart();//可以创建文理
                createWindowSurface(eglCoreReference.get().mCodecSurface);
                makeCurrent();
            }
        }

        /**
         * Every 3 s it logs the average rate over that window and recomputes the interval from
         * mFps. The presentation time comes from System.nanoTime unless
         * CaptureUtils.getMirrorType() returns 2. swapBuffers then submits the frame to the codec
         * surface.
         */
        private void onDraw() throws Exception {
            if (eglCoreReference.get().mTextureRender != null && eglHelper != null) {
                mPrintFps++;
                if (System.currentTimeMillis() - mLastPrintTime >= 3000) {
                    mLastPrintTime = System.currentTimeMillis();
                    CLog.i(TAG, "  " + "---------- frame fps : " + (mPrintFps / 3) + "  " + eglCoreReference.get().mFps + "  mIntervalMs " + mIntervalMs + "   " + mIntervalNs);
                    mPrintFps = 0;
                    calcFrameInterval();
                }
                if (mIntervalMs >= 500) {
                    CLog.i(TAG, "  " + "---------- frame fps : " + mPrintFps + "  " + eglCoreReference.get().mFps + "  mIntervalMs " + mIntervalMs + "   " + mIntervalNs);
                }
                eglCoreReference.get().mTextureRender.onDrawFrame();
                if (!isStart) {// the first frame is drawn twice
                    eglCoreReference.get().mTextureRender.onDrawFrame();
                }

                if (codecEglSurface == null) {
                    throw new Exception("  mEglSurface is null !!!");
                }
                if (CaptureUtils.getMirrorType() != 2) {
                    eglHelper.setPresentationTime(codecEglSurface, System.nanoTime());
                }
                eglHelper.swapBuffers(codecEglSurface);
            }
        }

        private void updateTexture() {
            if (eglCoreReference.get().mTextureRender != null) {
                eglCoreReference.get().mTextureRender.onTextureUpdate();
            }
        }

        /**
         * Only one codec surface is allowed per thread. Its size is read back from EGL and stored
         * for onChange and the viewport.
         */
        public void createWindowSurface(Object surface) {
            if (codecEglSurface != EGL14.EGL_NO_SURFACE) {
                throw new IllegalStateException("surface already created");
            }
            codecEglSurface = eglHelper.createWindowSurface(surface);
            width = eglHelper.querySurface(codecEglSurface, EGL14.EGL_WIDTH);
            height = eglHelper.querySurface(codecEglSurface, EGL14.EGL_HEIGHT);
            CLog.d(TAG, String.format("createWindowSurface:size(%d,%d)", width, height));
        }

        /**
         * isReleased lets the loop exit and the end of run both call this while EGL is freed only
         * once.
         */
        public void release() {
            CLog.i(TAG, "egl core release");
            if (eglHelper != null && !isReleased) {
                isReleased = true;
                eglHelper.release(codecEglSurface, readEglSurface);
            }
        }

        public void requestRender() {
            try {
                isRequestRender.set(true);
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
        }

        /**
         * The start-up order is fixed: first a helper built with the shared context, then the
         * offscreen surface made current, then the loop. A pass that finds isExit set releases EGL
         * and stops the loop; an unknown mode or an exception also ends it. After the loop, onStop
         * is sent, EGL is released, and the completion listener is called and then cleared.
         */
        @Override
        public void run() {
            super.run();
            try {
                isExit = false;
                isStart = false;
                isChange = true;
                eglHelper = new EglHelper(eglCoreReference.get().mEglContext, 2);
                readEglSurface = eglHelper.createOffscreenSurface(1, 1);
                eglHelper.makeCurrent(readEglSurface);
                CLog.i(TAG, "egl core start running");
                try {
                    while (true) {
                        if (isExit) {
                            release();
                            break;
                        }
                        // Until the start-up delay has passed, the loop repeats at once without
                        // waiting.
                        if ((System.currentTimeMillis() - mShowPictureTime) < eglCoreReference.get().mShowPictureInterval) {
                            CLog.i(TAG, " ignore show picture ...");
                            continue;
                        }
                        onCreate();
                        onChange(width, height);
                        // The first pass draws in every mode without waiting, so the encoder gets
                        // a frame straight away.
                        if (!isStart) {
                            updateTexture();
                            onDraw();
                            isStart = true;
                        } else if (eglCoreReference.get().mRenderMode == RENDERMODE_WHEN_DIRTY) {
                            synchronized (mLock) {
                                if (!isRequestRender.get()) {
                                    mLock.wait();
                                }
                            }
                            // The flag is cleared after waking, so several requests made while the
                            // thread was busy lead to a single pass.
                            isRequestRender.set(false);
                            updateTexture();
                            if (!isAbandonFrame()) {
                                mPreFrameDrawTimeNode = System.currentTimeMillis();
                                onDraw();
                            }
                        } else if (eglCoreReference.get().mRenderMode == RENDERMODE_CONTINUOUSLY) {
                            mPreFrameDrawTimeNode = System.currentTimeMillis();
                            if (!eglCoreReference.get().isPauseEncoder) {
                                updateTexture();
                                onDraw();
                            }
                            // The sleep covers what is left of the interval after drawing. A draw
                            // longer than the interval sleeps only the nanosecond part. Example:
                            // with a 33 ms interval and a 10 ms draw, it sleeps 23 ms plus
                            // mIntervalNs.
                            mLastFrameTimeNode = System.currentTimeMillis();
                            long diff = mLastFrameTimeNode - mPreFrameDrawTimeNode;
                            if (diff > mIntervalMs) {
                                Thread.sleep(0, mIntervalNs);
                            } else {
                                Thread.sleep(mIntervalMs - diff, mIntervalNs);
                            }
                        } else {
                            CLog.i(TAG, "mRenderMode is wrong value");
                            break;
                        }
                    }
                } catch (Exception e) {
                    CLog.w(TAG, e);
                }
                if (eglPrepareListener != null) {
                    eglPrepareListener.onStop();
                    eglPrepareListener = null;
                }
                // An unknown mode or an exception ends the loop without its release, so EGL is
                // released here; after the loop's own release this does nothing.
                release();

            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            // The core may already be collected, so it is checked before the completion callback
            // runs.
            if (eglCoreReference.get() != null && eglCoreReference.get().onReleaseCompletionListener != null) {
                eglCoreReference.get().onReleaseCompletionListener.onCompletion();
                eglCoreReference.get().onReleaseCompletionListener = null;
            }
            eglHelper = null;
            eglCoreReference = null;
        }

        public void updateFps() {
            calcFrameInterval();
        }

        public EGLContext getEGLContext() {
            if (eglHelper != null) {
                return eglHelper.getEGLContext();
            }
            return null;
        }

        public void makeCurrent() {
            if (codecEglSurface != null) {
                eglHelper.makeCurrent(codecEglSurface);
                GLES20.glViewport(0, 0, width, height);
            }
        }

        /**
         * The notify wakes a when-dirty loop that is waiting on mLock, so it sees isExit.
         */
        public void onDestroy() {
            isExit = true;
            requestRender();
        }

        public void setEglPrepareListener(MirrorEglController.IEglPrepareListener eglPrepareListener) {
            this.eglPrepareListener = eglPrepareListener;
        }
    }

    public void setCodecSurface(Surface surface) {
        mCodecSurface = surface;
    }

    public void setEglPrepareListener(MirrorEglController.IEglPrepareListener eglPrepareListener) {
        mEglPrepareListener = eglPrepareListener;
    }

    public void setReleaseCompletionListener(OnReleaseCompletionListener listener) {
        this.onReleaseCompletionListener = listener;
    }

    public void setRender(OnEglRenderListener render) {
        this.mTextureRender = render;
    }

    /**
     * Must be called before startEglThread for the context to be shared, because run reads
     * mEglContext once.
     */
    public void setSurfaceAndEglContext(Surface surface, EGLContext eglContext) {
        this.mCodecSurface = surface;
        this.mEglContext = eglContext;
    }

}
