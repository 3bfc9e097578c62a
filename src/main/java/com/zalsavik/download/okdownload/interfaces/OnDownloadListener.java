package com.zalsavik.download.okdownload.interfaces;

import java.io.File;

/**
 * Callbacks of one OkDownload download, posted on the main thread.
 */
public interface OnDownloadListener {
    void onStart(String url);

    /**
     * totalSize is -1 when the server does not send a length.
     */
    void onProgress(String url, long downloadedBytes, long totalSize, File file);

    void onSuccess(String url, File file);

    void onError(String url, Exception e);
}
