/*
 * Wraps a native audio library, loaded when the class is first used, behind a lazily created
 * singleton that hands out AAC encoder and resampler objects. Each object owns one native context
 * handle obtained in its constructor. Callers push PCM and pull AAC, or resample, and finally call
 * release. Every call checks the handle first, so after a failed creation (handle 0) or a release,
 * pushes do nothing and pulls or resamples return 0.
 */
package com.hpplay.component.screencapture.encode;

/**
 * 用于包装各类音频编解码器
 */
public class AudioModule {

    static {
        System.loadLibrary("hpplayam");
    }

    /**
     * Set on the first getInstance call and then reused for every later call.
     */
    private static AudioModule instance;

    private AudioModule() {
    }

    /**
     * AAC编码器类
     */
    public class AACEncoder {
        /**
         * nativeInited records that creation once succeeded and stays true after release, so it is
         * the zeroed nativeContext that blocks later calls.
         */
        private boolean nativeInited = false;
        private long nativeContext = 0;

        /**
         * Private, so instances come only from createAACEncoder; as a non-static inner class, each
         * one keeps a reference to the AudioModule that made it.
         */
        private AACEncoder(int sampleRate, int encodeFormat, int channels, int bitrate) {
            nativeContext = _native_aac_create(sampleRate, encodeFormat, channels, bitrate);
            if (nativeContext != 0) {
                nativeInited = true;
            }
        }

        public void pushPCM(byte[] buffer, int len) {
            if (!nativeInited) {
                return;
            }
            if (nativeContext == 0) {
                return;
            }
            _native_aac_push(nativeContext, buffer, len);
        }

        public int pullAAC(byte[] buffer) {
            if (!nativeInited) {
                return 0;
            }
            if (nativeContext == 0) {
                return 0;
            }
            // Returns the number of bytes written into buffer. The encoders in this package call
            // it repeatedly after each push until it returns 0 or less, to drain all pending
            // output.
            return _native_aac_pull(nativeContext, buffer);
        }

        public void release() {
            if (!nativeInited) {
                return;
            }
            if (nativeContext == 0) {
                return;
            }
            // The handle is cleared after freeing, so a second release or any later call returns
            // early instead of passing a freed context to native code.
            _native_aac_release(nativeContext);
            nativeContext = 0;
        }

        private native long _native_aac_create(int sampleRate, int encodeFormat, int channels, int bitrate);

        private native void _native_aac_push(long ctx, byte[] buffer, int len);

        private native int _native_aac_pull(long ctx, byte[] buffer);

        private native void _native_aac_release(long ctx);

    }

    /**
     * 重采样/PCM格式转换器类
     */
    public class Resampler {
        private boolean nativeInited = false;
        private long nativeContext = 0;

        private Resampler(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inFormat, int outFormat) {
            nativeContext = _native_resampler_create(inSampleRate, outSampleRate, inChannels, outChannels, inFormat, outFormat);
            if (nativeContext != 0) {
                nativeInited = true;
            }
        }

        public void release() {
            if (!nativeInited) {
                return;
            }
            if (nativeContext == 0) {
                return;
            }
            _native_resampler_release(nativeContext);
            nativeContext = 0;
        }


        public int resample(byte[] inBuffer, int len, byte[] outBuffer, int maxLen) {
            if (!nativeInited) {
                return 0;
            }
            if (nativeContext == 0) {
                return 0;
            }
            // Returns the number of bytes written to outBuffer, bounded by maxLen. Callers feed
            // that count to the AAC encoder as its input length.
            return _native_resampler_resample(nativeContext, inBuffer, len, outBuffer, maxLen);
        }

        private native long _native_resampler_create(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inFormat, int outFormat);

        private native void _native_resampler_release(long ctx);

        private native int _native_resampler_resample(long ctx, byte[] inBuffer, int len, byte[] outBuffer, int maxLen);
    }

    public static AudioModule getInstance() {
        if (instance == null) {
            instance = new AudioModule();
        }
        return instance;
    }

    public AACEncoder createAACEncoder(int sampleRate, int encodeFormat, int channels, int bitrate) {
        return new AACEncoder(sampleRate, encodeFormat, channels, bitrate);
    }

    public Resampler createResampler(int inSampleRate, int outSampleRate, int inChannels, int outChannels, int inFormat, int outFormat) {
        return new Resampler(inSampleRate, outSampleRate, inChannels, outChannels, inFormat, outFormat);
    }

}
