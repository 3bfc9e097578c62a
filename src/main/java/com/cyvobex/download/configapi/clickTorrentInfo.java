package com.cyvobex.download.configapi;

/**
 * The torrent or magnet item last opened for online play. ClientService fills it; the player
 * reads it back.
 */
public class clickTorrentInfo {
    public String url;
    public String type;
    public String urlName;
    public String torrentPath;
    public String olPlayPath;
    public String realOlPlayPath;
    public String realOlPlayName;
    public int index;
}
