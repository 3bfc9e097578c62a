package com.cyvobex.download.configapi;

/**
 * A torrent link found on a page and its file name, serialised with Gson for the page.
 */
public class findTorrentInfo {
    public String name;
    public String url;

    public findTorrentInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
