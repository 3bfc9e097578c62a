/*
 * Captures device audio with an AudioRecord on its own high-priority thread and delivers it either
 * as raw PCM (type 0) or as AAC frames (type 1, the default). init builds the recorder. With a
 * MediaProjection it uses playback capture on Android 10 and later; otherwise initRecordSource
 * tries the remote submix source and falls back to the microphone. run then creates the native AAC
 * encoder and, when the rate is not 44100 Hz, a resampler. It starts recording and reads 2048-byte
 * blocks until stopThread sets the stop flag. The rate, channel mask, format and data type are
 * read when init builds the recorder, so set them first.
 */
package com.hpplay.component.screencapture.encode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;

import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.common.utils.CLog;

/**
 * 提取系统音频的aac编码编码器，编码码率为44100hz
 */
public class AudioRecordEncoder extends Thread implements AudioEncoder {
    private static final String TAG = "AudioRecordEncoder";
    /**
     * Compared against the lower-cased build fingerprint in initRecordSource to decide whether to
     * make the extra permission grant call.
     */
    public static final String XIAOMI_TAG = "mi";


    private Context mContext;
    private AudioManager mAudioManager;
    //收到通知分享录屏权限
    private boolean isSubmixAuth = false;
    //是否请求音频焦点
    private boolean requestAudioFocus = false;
    private IScreenCaptureCallbackListener mAudioCallbackListener;
    private int mChannelMode = AudioFormat.CHANNEL_IN_STEREO;
    private int mEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mSampleRate = 44100;
    //每次读取的PCM数据大小
    private int mBufferSize = 2048;
    private AudioRecord mAudioRecord;
    private int minBufferSize = 0;
    private boolean useSubmix = false;
    private volatile boolean isStop = false;
    private boolean isPause = false;

    private AudioModule.Resampler mResampler;
    private AudioModule.AACEncoder mAACEncoder;

    /**
     * Field initializers run in order, so mBufferSize is already 2048 here. Reads use this
     * 2048-byte array, and the resampler output and AAC frame arrays get 4096 bytes each.
     */
    private byte[] mPcmData = new byte[mBufferSize];
    private byte[] mResData = new byte[2 * mPcmData.length];
    private byte[] mAACData = new byte[2 * mPcmData.length];


    //默认使用aac通道
    private int mType = 1;
    private static final int AUDIO_SOURCE_ASUS_ALL = 11;
    /**
     * Stays 0 unless the four-argument constructor sets it.
     */
    private int audioOutDevice;

    public AudioRecordEncoder(Context context, boolean submixAuth, boolean isAudioFocus) {
        super.setName(TAG);

        this.mContext = context;
        this.isSubmixAuth = submixAuth;
        this.requestAudioFocus = isAudioFocus;
    }

    public AudioRecordEncoder(Context context, boolean submixAuth, boolean isAudioFocus, int outDevice) {
        super.setName(TAG);

        this.mContext = context;
        this.isSubmixAuth = submixAuth;
        this.requestAudioFocus = isAudioFocus;
        this.audioOutDevice = outDevice;
    }

    /**
     * 使用麦克风源音频采集
     */
    @SuppressLint("MissingPermission")
    private void setAudioSourceMic() {
        try {
            minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelMode, mEncodeFormat);
            mAudioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,               // 麦克风输入
                    mSampleRate,                                // 音频采样率
                    mChannelMode,                               // 声道配置
                    mEncodeFormat,//采样精度，抽样精度越高，对CPU要求越高
                    minBufferSize * 10);
            CLog.d(TAG, "init setAudioSourceMic-----");
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
    }


    /**
     * Must be called before start, because run returns at once when no recorder was built.
     */
    public void init(MediaProjection mediaProjection) {
        if (mediaProjection != null) {
            createAudioRecord(mediaProjection);
        } else {
            initRecordSource();
        }
    }


    @Override
    public synchronized void releaseAudioEncoder() {
        try {
            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.stop();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        try {
            mAudioRecord.release();
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        try {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(mFocusListener);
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
        CLog.i(TAG, "releaseAudioEncoder ...");
    }


    @Override
    public void run() {
        CLog.i(TAG, " AudioRecorder run");
        if (null == mAudioRecord) {
            return;
        }
        //提高线程优先级
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        int mChannels = mChannelMode == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        // Created before the state check below so that the failure path's releaseAudioEncoder
        // finds both native objects to free. It is set for 44100 Hz because the resampler, when
        // present, converts to that rate.
        mAACEncoder = AudioModule.getInstance().createAACEncoder(44100, mEncodeFormat, mChannels, 192000);
        //音频重采样成为44100
        if (mSampleRate != 44100 && mType == 1) {
            // Only the AAC path resamples. For example, the submix path's 48000 Hz gives a
            // 48000-to-44100 resampler, while a 44100 Hz recorder feeds the encoder directly.
            mResampler = AudioModule.getInstance().createResampler(mSampleRate, 44100, mChannels, 2, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_16BIT);
        }
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            CLog.w(TAG, "use mic Audio Record Failed");
            releaseAudioEncoder();
            return;
        }
        try {
            //开始录制时临时切换为普通模式
            if (mAudioManager != null) {
                int mode = mAudioManager.getMode();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioRecord.startRecording();
                // The earlier mode is restored right after starting, so the switch lasts only for
                // the startRecording call.
                mAudioManager.setMode(mode);
            } else {
                mAudioRecord.startRecording();
            }
        } catch (Exception e) {
            CLog.w(TAG, e);
        }
        CLog.i(TAG, " start record");
        // Both loops run until stop; release follows once either returns.
        if (mType == 0) {
            pcmRecorder();
        } else {
            aacRecorder();
        }
        releaseAudioEncoder();
        CLog.i(TAG, "audio thread exit...");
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
        // The interrupt cuts short a pause or retry sleep, so the loop reaches its isStop check
        // sooner.
        interrupt();

    }

    @Override
    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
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
    public void setAudioDataType(int sourceSystem) {
        // Must come before init: createAudioRecord reads mType to choose the rate, and run reads
        // it to choose the loop.
        this.mType = sourceSystem;
    }

    @Override
    public int getAudioDataType() {
        return mType;
    }

    @Override
    public void updatePCMData(int sampleRate, int channelMode, int encodeFormat, byte[] data, int offset, int len) {
    }


    @TargetApi(Build.VERSION_CODES.Q)
    private void createAudioRecord(MediaProjection mediaProjection) {
        // Below Android 10 nothing is built, so mAudioRecord stays null and run returns at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            //PCM通道固定使用48000
            mSampleRate = mType == 0 ? 48000 : mSampleRate;
            audioFormatBuilder.setSampleRate(mSampleRate);
            audioFormatBuilder.setChannelMask(mChannelMode);
            AudioRecord.Builder audioRecorderBuilder = new AudioRecord.Builder();
            audioRecorderBuilder.setAudioFormat(audioFormatBuilder.build());
            minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelMode, mEncodeFormat);
            // The recorder buffer is mBufferSize, the size each read requests, unless the platform
            // minimum is larger.
            audioRecorderBuilder.setBufferSizeInBytes(Math.max(mBufferSize, minBufferSize));
            AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
            // Only playback with media, game or unknown usage is captured; other usages are not
            // matched.
            builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
            builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
            builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);


            audioRecorderBuilder.setAudioPlaybackCaptureConfig(builder.build());

            //创建时临时切换为普通模式
            int mode = mAudioManager.getMode();
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioRecord = audioRecorderBuilder.build();
            mAudioManager.setMode(mode);
        }
    }

    public void initRecordSource() {
        if (null != mContext) {
            // useSubmix becomes true whenever a context exists, whatever the permission check
            // returns. So the submix attempt is skipped only when mContext is null and
            // isSubmixAuth is false.
            int result = mContext.checkCallingOrSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT);
            useSubmix = true;
            CLog.i(TAG, "checkPermission result : " + result);

            if (PackageManager.PERMISSION_GRANTED != result) {
                //小米手机默认关闭录屏权限，尝试申请授予
                if (Build.FINGERPRINT.toLowerCase().contains(XIAOMI_TAG)) {
                    try {
                        // A failed grant call is only logged, and the submix attempt goes ahead
                        // either way.
                        mContext.getContentResolver().call(Uri.parse("content://com.miui.security.permission"),
                                "grant_permission", "lecast", null);
                    } catch (Exception e) {
                        CLog.w(TAG, e);
                    }
                }
            }
        }

        if (useSubmix || isSubmixAuth) {
            // The submix source is opened at 48000 Hz, overriding any rate set earlier. Its buffer
            // is ten times the platform minimum for that rate.
            mSampleRate = 48000;
            minBufferSize = AudioRecord.getMinBufferSize(
                    mSampleRate,
                    mChannelMode,
                    mEncodeFormat
            );
            CLog.i(TAG, "minBufferSize= " + minBufferSize + ", audioOutDevice:" + audioOutDevice);
            try {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (requestAudioFocus) {
                    mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                //REMOTE_SUBMIX音源
                int audioSource = MediaRecorder.AudioSource.REMOTE_SUBMIX;

                //输出设备为4时改用ASUS全局音源
                if (audioOutDevice == 4) {
                    audioSource = AUDIO_SOURCE_ASUS_ALL;
                }
                mAudioRecord = new AudioRecord(audioSource, mSampleRate, mChannelMode, mEncodeFormat, minBufferSize * 10);
            } catch (Exception e) {
                CLog.w(TAG, e);
            }
            // A null recorder here means construction threw, and the microphone is used instead.
            if (mAudioRecord != null) {
                int state = mAudioRecord.getState();

                CLog.i(TAG, "getAudioSessionId=" + mAudioRecord.getAudioSessionId() + ",size=" + minBufferSize + " state: " + state + ",sample: " + mAudioRecord.getSampleRate());
                // A recorder that failed to initialize is stopped and released, each in its own
                // try since either can throw, before the microphone replaces it.
                if (state == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        mAudioRecord.stop();
                    } catch (Exception e) {
                        CLog.i(TAG, "init remote submix channel failed");
                    }
                    try {
                        mAudioRecord.release();
                    } catch (Exception e) {
                    }
                    setAudioSourceMic();
                }
                CLog.d(TAG, " use submix channel ... ");
            } else {
                setAudioSourceMic();
            }
        } else {
            setAudioSourceMic();
        }
    }


    /**
     * Each 2048-byte read is resampled when a resampler exists, pushed to the encoder, and the
     * encoder is drained. Every AAC frame goes to the listener as a fresh copy with type 1. An
     * interrupt during a pause sleep ends the loop through the outer catch. One during the
     * empty-read sleep is only logged, and the loop then rechecks isStop.
     */
    private void aacRecorder() {
        try {
            while (true) {
                if (isStop) {
                    break;
                }
                if (isPause) {
                    Thread.sleep(10);
                    continue;
                }
                byte[] buffer = mPcmData;
                int len = mAudioRecord.read(buffer, 0, mBufferSize);
                // read returns 0 or a negative error code when it yields no data, so the loop
                // waits 10 ms and tries again.
                if (len <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        CLog.w(TAG, e);
                    }
                    continue;
                }

                byte[] src = buffer;
                int src_len = len;
                if (mResampler != null) {
                    src_len = mResampler.resample(buffer, len, mResData, mResData.length);
                    src = mResData;
                }

                mAACEncoder.pushPCM(src, src_len);

                int ret = mAACEncoder.pullAAC(mAACData);
                while (ret > 0) {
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
    }

    /**
     * Passes the listener the shared mPcmData array with type 0. The next read overwrites it, so a
     * listener that keeps the data must copy it before returning. No resampling is done, so the
     * data stays at the recorder's rate, which createAudioRecord forces to 48000 Hz in this mode.
     */
    private void pcmRecorder() {
        try {
            while (true) {
                if (isStop) {
                    break;
                }
                if (isPause) {
                    Thread.sleep(10);
                    continue;
                }
                byte[] buffer = mPcmData;
                int len = mAudioRecord.read(buffer, 0, mBufferSize);
                if (len <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        CLog.w(TAG, e);
                    }
                    continue;
                }
                if (mAudioCallbackListener != null) {
                    mAudioCallbackListener.onAudioDataCallback(buffer, 0, len, 0);
                }
            }
        } catch (InterruptedException e) {
            CLog.w(TAG, e);
        }
    }

    /**
     * Registered when requestAudioFocus is set and abandoned in releaseAudioEncoder; focus changes
     * are only logged.
     */
    AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            CLog.w(TAG, "onAudioFocusChange:" + focusChange);
        }
    };

    @Override
    public void audioPause() {
        isPause = true;
    }

    @Override
    public void audioResume() {
        isPause = false;
    }
}
