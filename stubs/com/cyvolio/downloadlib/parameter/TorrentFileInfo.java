// Stand-in for the download engine's entry of one file in a .torrent; the native engine is not
// served here.
package com.cyvolio.downloadlib.parameter;

public class TorrentFileInfo {
    /** 0-based position in the torrent's file list. */
    public int mFileIndex;
    /** Bare file name: the last path component. */
    public String mFileName = "";
    public long mFileSize;
}
