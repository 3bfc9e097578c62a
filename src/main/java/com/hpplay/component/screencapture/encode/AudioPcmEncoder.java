/*
 * Encodes PCM handed in from outside into AAC at 44100 Hz and paces the output to wall-clock time.
 * updatePCMData queues each chunk. The thread's run loop takes one chunk at a time, and pushPcm
 * converts any other rate, channel mask or format to 44100 Hz stereo 16-bit before feeding the
 * native encoder. Every frame pulled back is copied and passed to the listener with type 1.
 * stopThread sets the stop flag and interrupts the blocking take, after which run frees the
 * encoder and resampler.
 */
package com.hpplay.component.screencapture.encode;

import android.media.AudioFormat;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 接口音频数据的pcm->aac编码器，输出采样率固定为44100hz
 * 该编码器不主动获取系统声音，需要通过updatePCMData方法手动传入音频数据
 */
public class AudioPcmEncoder extends Thread implements AudioEncoder {

    private static final String TAG = "AudioPcmEncoder";

    private IScreenCaptureCallbackListener mAudioCallbackListener;

    private volatile boolean isStop = false;
    private volatile boolean isPause = false;
    private int mChannelMode = AudioFormat.CHANNEL_IN_STEREO;
    private int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mInSampleRate = 44100;

    private AudioModule.Resampler mResampler;
    private AudioModule.AACEncoder mAACEncoder;
    private int mOutSampleRate = 44100;
    private static final int MAX_DATA_CUMULATION = 10;
    private BlockingQueue<PCMInfo> mPCMInfoQueue;
    private byte[] mPcmData = new byte[44100];
    /**
     * This array is reused for every pull, so the listener is given a fresh copy of exactly ret
     * bytes.
     */
    private byte[] mAACData = new byte[44100];

    private double audioTimestamp;
    private double samplesTimestamp;

    public AudioPcmEncoder() {
        super.setName(TAG);
        // The queue holds at most 20 chunks. offer leaves a chunk out when the queue is full
        // instead of blocking the producer.
        mPCMInfoQueue = new LinkedBlockingQueue<PCMInfo>(20);
        // The encoder is fixed at 44100 Hz, 16-bit, two channels and 192000 bit/s, which is why
        // pushPcm converts all other input to that shape.
        mAACEncoder = AudioModule.getInstance().createAACEncoder(mOutSampleRate, AudioFormat.ENCODING_PCM_16BIT, 2, 192000);
    }


    @Override
    public void releaseAudioEncoder() {
        // Only logs; the native objects are freed at the end of run, after the loop exits.
        CLog.i(TAG, "releaseAudioEncoder ...");
    }

    @Override
    public void run() {
        super.run();
        CLog.i(TAG, "start external  audio encode thread");
        audioTimestamp = 0;
        samplesTimestamp = 0;
        long realFrames = 0l;
        long startTime = 0l;

        try {
            while (true) {
                if (isStop) {
                    break;
                }
                if (isPause) {
                    Thread.sleep(10);
                    continue;
                }
                // Blocks until a chunk arrives. An interrupt from stopThread throws here, the
                // catch ends the loop, and the release steps below run.
                PCMInfo pcm = mPCMInfoQueue.take();

                pushPcm(pcm.sampleRate, pcm.channelMode, pcm.audioFormat, pcm.data, pcm.offset, pcm.len);

                int ret = mAACEncoder.pullAAC(mAACData);
                while (ret > 0) {

                    // startTime is taken at the first encoded frame, so pacing starts with output.
                    // Example: the first frame is 480/44100 ≈ 0.0109 s of audio against 0 s
                    // elapsed, so the thread sleeps 10 ms. After 100 frames (≈1.088 s) with 1.0 s
                    // elapsed, it sleeps 88 ms. When encoding lags behind, the difference is
                    // negative and the thread does not sleep.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }

                    // 每取出一帧AAC数据，计为480个采样
                    realFrames += 480;
                    //从开始到现在经过的秒数
                    audioTimestamp = (System.currentTimeMillis() - startTime) / 1000.0;
                    //已编码的采样对应的秒数
                    samplesTimestamp = realFrames / (mOutSampleRate * 1.0f);
                    //已编码的音频时长超出实际经过时间的部分
                    double temp = samplesTimestamp - audioTimestamp;
                    //超前时睡眠等待，控制输出速度
                    long sleepTime = (long) (temp * 1000);
                    if (sleepTime > 0) {
                        sleep(sleepTime);
                    }
                    CLog.d(TAG, "audio: " + audioTimestamp + ";sample: " + samplesTimestamp + ";diff: " + sleepTime);

                    if (mAudioCallbackListener != null) {
                        byte[] outputBuffer = new byte[ret];
                        System.arraycopy(mAACData, 0, outputBuffer, 0, ret);
                        mAudioCallbackListener.onAudioDataCallback(outputBuffer, 0, ret, 1);
                    }
                    ret = mAACEncoder.pullAAC(mAACData);
                }
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }

        try {
            if (mAACEncoder != null) {
                mAACEncoder.release();
                mAACEncoder = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        try {
            if (mResampler != null) {
                mResampler.release();
                mResampler = null;
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }


    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void stopTask() {
        stopThread();
    }

    public void stopThread() {
        CLog.i(TAG, " set audio thread stop status");
        isStop = true;
        interrupt();

    }

    @Override
    public void setSampleRate(int sampleRate) {
        this.mInSampleRate = sampleRate;
    }

    @Override
    public void setChannelMode(int channelMode) {
        this.mChannelMode = channelMode;
    }

    @Override
    public void setEncodeFormat(int encodeFormat) {
        this.mEncodeFormat = encodeFormat;
    }

    @Override
    public void setAudioCallbackListener(IScreenCaptureCallbackListener listener) {
        this.mAudioCallbackListener = listener;
    }

    @Override
    public void setAudioDataType(int sourceType) {

    }

    @Override
    public int getAudioDataType() {
        return 0;
    }

    @Override
    public void updatePCMData(int sampleRate, int channelMode, int encodeFormat, byte[] data, int offset, int len) {
        try {
            PCMInfo pcminfo = new PCMInfo();
            pcminfo.sampleRate = sampleRate;
            pcminfo.audioFormat = encodeFormat;
            pcminfo.channelMode = channelMode;
            pcminfo.data = data;
            pcminfo.offset = offset;
            pcminfo.len = len;
            mPCMInfoQueue.offer(pcminfo);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Returns without doing anything on a null buffer, a non-positive length, or after stop.
     * Example: a first 48000 Hz stereo chunk differs from the stored rate of 44100, so a
     * 48000-to-44100 resampler is built; later chunks with the same settings reuse it.
     */
    public void pushPcm(int inSampleRate, int inChannelMode, int inFormat, byte[] buffer, int offset, int len) {
        if (buffer == null) {
            return;
        }
        if (len <= 0) {
            return;
        }
        if (isStop) {
            return;
        }

        // Any change of rate, channel mask or format rebuilds the resampler, and so does input
        // other than 44100, stereo, 16-bit while there is none (the setters may already hold its
        // values). Input matching those on first use goes to the encoder without a resampler.
        if (mInSampleRate != inSampleRate || mChannelMode != inChannelMode || mEncodeFormat != inFormat
                || (mResampler == null && (inSampleRate != mOutSampleRate || inChannelMode != AudioFormat.CHANNEL_IN_STEREO
                || inFormat != AudioFormat.ENCODING_PCM_16BIT))) {
            mInSampleRate = inSampleRate;
            mChannelMode = inChannelMode;
            mEncodeFormat = inFormat;
            if (mResampler != null) {
                mResampler.release();
                mResampler = null;
            }
            // Only the mono mask gives one input channel; every other mask is treated as two.
            int mChannels = mChannelMode == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            mResampler = AudioModule.getInstance().createResampler(mInSampleRate, mOutSampleRate, mChannels, 2, mEncodeFormat, AudioFormat.ENCODING_PCM_16BIT);
        }
        // The native calls read from the start of the array, so data at an offset is copied out.
        if (offset != 0) {
            buffer = Arrays.copyOfRange(buffer, offset, offset + len);
        }
        byte[] src = buffer;
        int src_len = len;
        if (mResampler != null) {
            // The converted bytes go into mPcmData, which is overwritten on every call, and only
            // src_len of them reach the encoder.
            src_len = mResampler.resample(buffer, len, mPcmData, mPcmData.length);
            src = mPcmData;
        }

        if (mAACEncoder != null) {
            mAACEncoder.pushPCM(src, src_len);
        }

    }

    @Override
    public void audioPause() {
        isPause = true;
    }

    @Override
    public void audioResume() {
        isPause = false;
    }

}
