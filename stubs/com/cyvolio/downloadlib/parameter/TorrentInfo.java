// Stand-in for the download engine's .torrent description; the native engine is not served here.
package com.cyvolio.downloadlib.parameter;

/**
 * An unreadable or invalid torrent keeps these empty defaults.
 */
public class TorrentInfo {
    public String mInfoHash = "";
    public String mMultiFileBaseFolder = "";
    public int mFileCount;
    public boolean mIsMultiFiles;
    public TorrentFileInfo[] mSubFileInfo = new TorrentFileInfo[0];
}
