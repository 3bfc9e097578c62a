/*
 * Receives encoder output through MediaCodec's asynchronous callbacks and forwards it to the
 * capture listener. Each output buffer goes through available(), which packs it with CodecUtils,
 * reports a frame rate about once a second, applies the show-picture throttle and releases the
 * buffer; a format change sends the codec's setup packet. Shutdown runs through release(), which
 * stops further delivery and calls exitEncoder, and available() calls exitEncoder again after its
 * buffer work so teardown happens once no buffer is being read. Codec errors go to errorCallback,
 * which, outside reset mode, releases the codec on a background thread and posts
 * MSG_ON_STOP_CALLBACK to the handler.
 */
package com.hpplay.component.screencapture.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenController;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCallbackEncoder extends MediaCodec.Callback implements MediaEncoder {
    private static final String TAG = "VideoCallbackEncoder";
    private CodecUtils mCodecUtils;
    private IScreenCaptureCallbackListener mCallbackListener;
    private boolean isPause;
    private volatile boolean isRunning = true;
    private int count = 0;
    private long mFrameTime;
    private Handler mHandler;
    /**
     * Set by the first releaseEncoder path that gets through, so CodecUtils.release runs at most
     * once across both paths.
     */
    private AtomicBoolean isEncoderReleasing = new AtomicBoolean(false);
    /**
     * True while available() works on a codec buffer; exitEncoder does nothing until it clears.
     */
    private final AtomicBoolean isOutputBufferReading = new AtomicBoolean(false);
    private OnReleaseCompletionListener onReleaseCompletionListener;
    private boolean isExited;
    private boolean isRequestKeyFrame;
    boolean isResetEncoder;
    private volatile int mShowPictureInterval;
    /**
     * Start of the throttle window; it is only set here, so the window is measured from
     * construction.
     */
    private long mShowPictureTime  = System.currentTimeMillis();

    public VideoCallbackEncoder(IScreenCaptureCallbackListener callbackListener, CodecUtils codecUtils, Handler handler) {
        mCallbackListener = callbackListener;
        mHandler = handler;
        mCodecUtils = codecUtils;
    }

    private synchronized void available(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
            // Once release() has cleared isRunning, buffers are ignored and the code below goes
            // straight to exitEncoder.
            if (!isRunning) {
                return;
            }
            isOutputBufferReading.set(true);
            ByteBuffer outputBuffer = codec.getOutputBuffer(index);

            int result = mCodecUtils.packedFrameData(outputBuffer, index, info);
            // Results -10001 and -10000 leave the frame uncounted and undelivered.
            if (result != -10001 && result != -10000) {
                // For 10000 the buffer handed on, and later passed to releaseOutputBuffer, is the
                // one from getIFrameData.
                if(result == 10000){
                    outputBuffer = mCodecUtils.getIFrameData();
                }
                count++;
                if (index >= 0) {
                    if (System.currentTimeMillis() - mFrameTime >= 1 * 1000) {
                        CLog.i(TAG, "fps ==> " + count);
                        if(mCallbackListener != null){
                            mCallbackListener.onInfo(ScreenController.INFO_CODE_FRAME_CALLBACK, count + "");
                        }
                        mFrameTime = System.currentTimeMillis();
                        count = 0;
                        if (isPause) {
                            CLog.i(TAG, ".... mirror is pause ....");
                        }
                    }
                    if (isRunning && !isPause) {
                        if (mCallbackListener != null) {
                            // Throttle: with interval 3000, frames within 3000 ms of construction
                            // are skipped; the first after that sets the interval to 0 and
                            // requests a key frame instead of being sent, and later frames are
                            // delivered. A negative interval sends nothing.
                            if(System.currentTimeMillis() - mShowPictureTime < mShowPictureInterval){
                                CLog.i(TAG, " ignore show picture ...");
                            }else{
                                if(mShowPictureInterval > 0){
                                    mShowPictureInterval = 0;
                                    mCodecUtils.requestKeyFrame();
                                }else if(mShowPictureInterval == 0){
                                    // The timestamp is the wall clock in microseconds, not the
                                    // codec's presentation time.
                                    mCallbackListener.onVideoDataCallback(outputBuffer, mCodecUtils.mWidth, mCodecUtils.mHeight, mCodecUtils.getFlag(), System.currentTimeMillis() * 1000);
                                }
                            }
                        }
                    }
                    mCodecUtils.releaseOutputBuffer(outputBuffer, index);
                }
            }
        } catch (Exception e) {
            CLog.i(TAG, CLog.getExceptionStr(e));
            errorCallback(-1, CLog.getExceptionStr(e));
        }
        // Cleared after the catch so a failure cannot leave exitEncoder waiting; if release() ran
        // meanwhile, teardown finishes here.
        isOutputBufferReading.set(false);
        if (!isRunning) {
            exitEncoder();
        }
    }

    /**
     * In reset mode nothing is released or posted; the listener is dropped either way, so later
     * output is no longer delivered.
     */
    private void errorCallback(int code, String message) {
        CLog.i(TAG, " stopCallback ");
        if (mHandler != null) {
            if (!isResetEncoder) {
                releaseEncoder();
                mHandler.sendMessage(Message.obtain(null, ScreenController.MSG_ON_STOP_CALLBACK, code, 0, message));
            }
        }
        mCallbackListener = null;
    }

    /**
     * Does nothing while a buffer is in use. available() calls it again once that buffer is done.
     * Only the first call that gets through releases and reports completion.
     */
    private synchronized void exitEncoder() {
        if (!isOutputBufferReading.get() && !isExited) {
            isExited = true;
            CLog.i(TAG, " video encoder release ");
            releaseEncoder();
            clear();
            if (onReleaseCompletionListener != null) {
                onReleaseCompletionListener.onCompletion();
            }
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        CLog.i(TAG, CLog.getExceptionStr(e));
        errorCallback(-1, CLog.getExceptionStr(e));
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        available(codec, index, info);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        try {
            CLog.i(TAG, "---------------  onOutputFormatChanged");
            if (mCallbackListener != null) {
                // The codec setup packet is sent with timestamp 0 and the current flag.
                ByteBuffer packet = mCodecUtils.packedframeInfoData(format);
                mCallbackListener.onVideoDataCallback(packet, mCodecUtils.mWidth, mCodecUtils.mHeight, mCodecUtils.getFlag(), 0);
            }
            // Before Android P a key frame is requested once, on the first format change.
            if (!isRequestKeyFrame && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                mCodecUtils.requestKeyFrame();
                isRequestKeyFrame = true;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void start() {
        CLog.i(TAG, " coder startCapture ... ");
    }

    /**
     * Outside reset mode the codec is released on a new thread; in reset mode it is released on
     * the calling thread.
     */
    private void releaseEncoder() {
        if (!isResetEncoder) {
            // Taken now, because exitEncoder clears mCodecUtils before this thread runs.
            final CodecUtils codecUtils = mCodecUtils;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the first release to set the flag proceeds; a second one, from either
                    // path, just logs.
                    if (isEncoderReleasing.getAndSet(true)) {
                        CLog.i(TAG, " isEncoderReleasing is ture ");
                        return;
                    }
                    CLog.i(TAG, "thread exit ecoder ");
                    if (codecUtils != null) {
                        codecUtils.release();
                        mCodecUtils = null;
                    }

                }
            });
            thread.setName("EncoderRelease");
            thread.start();
        } else {
            if (isEncoderReleasing.getAndSet(true)) {
                CLog.i(TAG, " isEncoderReleasing is ture ");
                return;
            }
            CLog.i(TAG, "reset release encoder.. ");
            if (mCodecUtils != null) {
                mCodecUtils.release();
                mCodecUtils = null;
            }
        }
    }

    @Override
    public void release(OnReleaseCompletionListener onReleaseCompletionListener) {
        this.onReleaseCompletionListener = onReleaseCompletionListener;
        // Cleared before exitEncoder so any buffer callback arriving later returns without
        // delivering.
        isRunning = false;
        exitEncoder();
    }

    private void clear() {
        mCodecUtils = null;
        mCallbackListener = null;
    }

    @Override
    public boolean isPause() {
        return isPause;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void mirrorPause() {
        // Nothing here clears it: frames keep being counted and released but are no longer sent.
        isPause = true;
    }

    @Override
    public void resetEncoder() {
        // Only sets the flag; it makes errorCallback skip release and the stop message, and makes
        // releaseEncoder release synchronously.
        isResetEncoder = true;
    }

    public void setOnReleaseCompletionListener(OnReleaseCompletionListener onReleaseCompletionListener) {
        this.onReleaseCompletionListener = onReleaseCompletionListener;
    }

    public void setShowPictureInterval(int interval) {
        mShowPictureInterval = interval;
    }
}
