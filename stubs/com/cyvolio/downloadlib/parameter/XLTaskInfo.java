// Stand-in for the download engine's task status holder; the native engine is not served here.
package com.cyvolio.downloadlib.parameter;

/**
 * mTaskStatus: 0 pending, 1 running, 2 done, 3 failed, 4 stopped. Speeds are bytes per second.
 */
public class XLTaskInfo {
    public int mTaskStatus;
    public int mErrorCode;
    public long mDownloadSpeed;
    public long mP2PSpeed;
    public long mOriginSpeed;
    public long mP2SSpeed;
    public long mDownloadSize;
    public long mFileSize;
    public String mCid = "";
    public String mGcid = "";
}
