/*
 * Wraps a handle to a native converter that turns an m3u8 playlist into an mp4 file. The
 * constructor gets the handle, and the conversion, progress, stop and release calls each pass it
 * back to native code. ReleaseTransformat frees the handle and zeroes the field. CompleteInfo
 * hands a status code to the registered listener, and a listener answer of 1 also zeroes the
 * handle.
 */
package com.veltato;

public class APlayerTransformat {
    private OnTransformatCompleteListener mOnTransformatCompleteListener;

    public interface OnTransformatCompleteListener {
        /**
         * 任务结束数据通知
         * @param status 错误码
         */
        int onTransformatComplete(int status);
    }
    /**
     * Native handle; 0 means no handle, as after ReleaseTransformat or a listener answer of 1.
     */
    private long mTransformatClass = 0;

    private native long native_get_transformat_class();
    private native void native_release_transformat(long aTransformat);

    private native int native_transformat_progress(long aTransformat);
    private native boolean native_transformat_stop(long aTransformat);
    private native boolean native_m3u8_to_mp4(String m3u8_path, String mp4_path, long aTransformat);
    public APlayerTransformat() {
        mTransformatClass = native_get_transformat_class();
    }

    public int GetTransformatProgress () {
        return native_transformat_progress(mTransformatClass);
    }

    public boolean M3u8ToMp4 (String m3u8_path, String mp4_path) {
        return native_m3u8_to_mp4(m3u8_path, mp4_path, mTransformatClass);
    }

    public void ReleaseTransformat() {
        native_release_transformat(mTransformatClass);
        // Zeroed so that later calls pass 0 instead of the released handle.
        mTransformatClass = 0;
    }

    //停止转换
    public boolean StopTransformat () {
        return native_transformat_stop(mTransformatClass);
    }
    
    public void setOnTransformatCompleteListener(OnTransformatCompleteListener mOnTransformatCompleteListener) {
        this.mOnTransformatCompleteListener = mOnTransformatCompleteListener;
    }


    /**
     * 任务结束数据通知
     */
    public int CompleteInfo(int errorcode){
        int ret = 0;
        if (mOnTransformatCompleteListener != null) {
            ret = mOnTransformatCompleteListener.onTransformatComplete(errorcode);
        }
        // With no listener, ret stays 0 and the handle is kept; only a listener answer of 1 drops
        // it here.
        if (ret == 1) {
            mTransformatClass = 0;
        }
        return ret;
    }
}
