package com.cyvobex.download.configapi;

/**
 * One file of a torrent, serialised with Gson for the page's downLoadModule.parseTorrentInfo.
 */
public class tInfo {
    public String fileName;
    public long fileSize;
    public int fileIndex;

    public tInfo(String fileName, long fileSize, int fileIndex) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileIndex = fileIndex;
    }
}
