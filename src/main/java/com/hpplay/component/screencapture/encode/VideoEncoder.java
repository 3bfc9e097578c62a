/*
 * Runs as its own thread that polls the encoder for output and forwards it to the capture
 * listener. startEncode loops while isRunning, sending the codec setup packet when the output
 * format changes and, for each output buffer, packing it with CodecUtils, reporting a frame rate
 * about once a second, delivering it unless paused and releasing it. release() clears isRunning,
 * releases the codec, interrupts the thread and reports completion right away without waiting for
 * the loop to end. When the loop ends or throws, stopCallback posts MSG_ON_STOP_CALLBACK and
 * releases the codec unless the encoder is in reset mode.
 */
package com.hpplay.component.screencapture.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;
import com.hpplay.component.screencapture.ScreenController;

import java.nio.ByteBuffer;

public class VideoEncoder extends Thread implements MediaEncoder {
    private static final String TAG = "VideoEncoder";
    private CodecUtils mCodecUtils;
    private IScreenCaptureCallbackListener mCallbackListener;
    private boolean isPause;
    /**
     * Volatile so a release() from another thread is seen at the next loop check.
     */
    private volatile boolean isRunning = true;
    private Handler mHandler;
    private boolean isResetEncoder;

    public VideoEncoder(IScreenCaptureCallbackListener callbackListener, CodecUtils codecUtils, Handler handler) {
        setName("VideoEncoder");
        mHandler = handler;
        CLog.i(TAG, "+++++++++++VideoEncoder++++++++++++++");
        mCodecUtils = codecUtils;
        mCallbackListener = callbackListener;
    }

    @Override
    public void run() {
        try {
            CLog.i(TAG, "start  run");
            startEncode();
        } catch (Exception e) {
            stopCallback();
            CLog.i(TAG, CLog.getExceptionStr(e));
        }
    }

    public void startEncode() throws Exception {
        long frameTime = System.currentTimeMillis();
        int count = 0;
        while (isRunning) {
            int outputBufferIndex = mCodecUtils.dequeueOutputBuffer();

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                CLog.i(TAG, "------------> INFO_OUTPUT_FORMAT_CHANGED");
                MediaFormat mediaFormat = mCodecUtils.mediaCodec.getOutputFormat();
                if (mCallbackListener != null) {// 第一次发送
                    ByteBuffer packet = mCodecUtils.packedframeInfoData(mediaFormat);
                    mCallbackListener.onVideoDataCallback(packet, mCodecUtils.mWidth, mCodecUtils.mHeight, mCodecUtils.getFlag(), 0);
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Other negative indices, such as try-again-later, fall through and the loop polls
                // again.
                mCodecUtils.getOutputBuffers();
            } else if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = mCodecUtils.getOutputBuffer(outputBufferIndex);
                int result = mCodecUtils.packedFrameData(outputBuffer, outputBufferIndex, mCodecUtils.mBufferInfo);
                // These results skip counting and delivery for this index.
                if (result == -10001 || result == -10000) {
                    continue;
                }
                if(result == 10000){
                    outputBuffer = mCodecUtils.getIFrameData();
                }
                count++;
                if (System.currentTimeMillis() - frameTime >= 1 * 1000) {
                    CLog.i(TAG, "fps ======> " + count);
                    frameTime = System.currentTimeMillis();
                    if (mCallbackListener != null) {
                        mCallbackListener.onInfo(ScreenController.INFO_CODE_FRAME_CALLBACK, count + "");
                    }
                    count = 0;
                    if (isPause) {
                        CLog.d(TAG, "... mirror pause ...");
                    }
                }
                if (!isPause && mCallbackListener != null) {
                    // Timestamps are wall-clock microseconds, not the codec's presentation time.
                    mCallbackListener.onVideoDataCallback(outputBuffer, mCodecUtils.mWidth, mCodecUtils.mHeight, mCodecUtils.getFlag(), System.currentTimeMillis() * 1000);
                }
                mCodecUtils.releaseOutputBuffer(outputBuffer, outputBufferIndex);
            }
        }
        // Reached after release(); stopCallback runs before the fields are cleared so it can still
        // release mCodecUtils.
        stopCallback();
        mCodecUtils = null;
        mCallbackListener = null;
        CLog.d(TAG, " record over ---> ");
    }

    private void stopCallback() {
        try {
            if (mHandler != null) {
                // In reset mode nothing is posted and the codec is not released here.
                if (isResetEncoder) {
                    return;
                }
                CLog.i(TAG, "  ++++++++++--->stopCallback ");
                mHandler.sendEmptyMessage(ScreenController.MSG_ON_STOP_CALLBACK);
                if (mCodecUtils != null) {
                    mCodecUtils.release();
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    @Override
    public void release(OnReleaseCompletionListener onReleaseCompletionListener) {
        // Clearing the flag first ends the loop at its next check.
        isRunning = false;
        if (mCodecUtils != null) {
            mCodecUtils.release();
        }
        try {
            interrupt();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        // Called at once, not after the encoding thread has finished.
        if (onReleaseCompletionListener != null) {
            onReleaseCompletionListener.onCompletion();
        }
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
        isPause = true;
    }

    @Override
    public void resetEncoder() {
        isResetEncoder = true;
    }

}
