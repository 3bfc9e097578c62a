/*
 * Downloads a URL to a file with OkHttp, either asynchronously or on the calling thread. A Builder
 * collects the URL, tag, path, headers, millisecond timeouts and optional TLS settings, and the
 * constructor turns them into one OkHttpClient and one GET Request.Builder that every download
 * call reuses. The body is streamed into "path.tmp" in 4 KB chunks, and the file is renamed to the
 * final path only when reading and writing finish without an error or cancellation. Listener
 * events are posted to the main looper, so they run on the UI thread in the order they were
 * posted.
 */
package com.zalsavik.download.okdownload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalsavik.download.okdownload.interfaces.OnDownloadListener;

import com.zalsavik.download.okdownload.utils.FileUtils;
import com.zalsavik.download.okdownload.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkDownload {
    public static final int DOWNLOAD_BUFFER_SIZE = 1024 * 4; // 每次写入 SDCard 的数据包大小（单位：字节）
    public static final String SUFFIX_TMP = ".tmp"; // 下载临时文件后缀
    public static final long DEFAULT_TIMEOUT = 10000L; // 请求超时时间

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread even when it is
     * posted from an OkHttp worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private String mUrl;

    private Object mTag;

    private String mPath;

    private boolean mIsAppend;

    /**
     * Timeouts are in milliseconds, because the constructor passes them with
     * TimeUnit.MILLISECONDS; the default of 10000 gives 10 seconds.
     */
    private long mConnectTimeout = DEFAULT_TIMEOUT;
    private long mReadTimeout = DEFAULT_TIMEOUT;
    private long mWriteTimeout = DEFAULT_TIMEOUT;

    private SSLSocketFactory mSslSocketFactory;
    private X509TrustManager mTrustManager;
    private HostnameVerifier mHostnameVerifier;

    private OkHttpClient.Builder mOkHttpClientBuilder;
    private OkHttpClient mOkHttpClient;

    private Request.Builder mRequestBuilder;


    public boolean isAppend() {
        return mIsAppend;
    }

    /**
     * Whether the request is cancelled.
     */
    private boolean mIsCanceled;

    /**
     * Copies the Builder state, then builds the client and request template once, so later
     * download calls share the same timeouts, TLS setup and headers.
     */
    private OkDownload(Builder builder) {
        this.mUrl = builder.url;
        this.mTag = builder.tag;
        this.mPath = builder.path;
        this.mIsAppend = builder.isAppend;
        this.mConnectTimeout = builder.connectTimeout;
        this.mReadTimeout = builder.readTimeout;
        this.mWriteTimeout = builder.writeTimeout;
        this.mSslSocketFactory = builder.sslSocketFactory;
        this.mTrustManager = builder.trustManager;
        this.mHostnameVerifier = builder.hostnameVerifier;

        mOkHttpClientBuilder = new OkHttpClient.Builder();
        // The socket factory is only applied when a trust manager was also given, because OkHttp's
        // sslSocketFactory overload takes both together.
        if (null != mSslSocketFactory && null != mTrustManager) {
            mOkHttpClientBuilder.sslSocketFactory(mSslSocketFactory, mTrustManager);
        }
        if (null != mHostnameVerifier) {
            mOkHttpClientBuilder.hostnameVerifier(mHostnameVerifier);
        }
        mOkHttpClientBuilder.connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS);
        mOkHttpClientBuilder.readTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
        mOkHttpClientBuilder.writeTimeout(mWriteTimeout, TimeUnit.MILLISECONDS);
        mOkHttpClient = mOkHttpClientBuilder.build();

        mRequestBuilder = new Request.Builder();
        // The tag defaults to a fixed string from the Builder, and the static helpers replace it
        // with the URL.
        mRequestBuilder.get().url(mUrl).tag(mTag);
        HashMap<String, String> header = builder.header;
        if (header != null) {
            for (String key : header.keySet()) {
                mRequestBuilder.header(key, header.get(key));
            }
        }
        // OkHttp's headers() replaces every header already on the builder, so a non-null Headers
        // object discards the key and value pairs added from the map above.
        if (null != builder.headers) {
            mRequestBuilder.headers(builder.headers);
        }
    }

    /**
     * Prints a stack trace for an empty URL, but the method still returns normally and the request
     * is still sent. The URL is logged in every case.
     */
    private void checkUrl() {
        if (TextUtils.isEmpty(mUrl)) {
            try {
                throw new Exception("Invalid download url!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.d("Download url:" + mUrl);
    }

    /**
     * Hands the raw OkHttp callback the response, with no temporary file, no rename and no
     * listener events.
     */
    public void download(final Callback callback) {
        checkUrl();
        final Request request = mRequestBuilder.build();
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    public void download(final OnDownloadListener listener) {
        // An empty or null save path is reported through onError on the main thread, and no
        // request is made.
        if (TextUtils.isEmpty(mPath)) {
            try {
                throw new Exception("Invalid save path!");
            } catch (Exception e) {
                e.printStackTrace();
                notifyDownloadError(mUrl, e, listener);
                return;
            }
        }
        download(mPath, listener);
    }

    public void download(final String path, final OnDownloadListener listener) {
        checkUrl();
        final Request request = mRequestBuilder.build();
        final String url = request.url().toString();

        // onStart is posted before the call is enqueued, so the listener sees start before any
        // progress, success or error event.
        notifyDownloadStart(url, listener);

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("download failed !!!");

                notifyDownloadError(url, e, listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    File file = new File(path + SUFFIX_TMP);
                    if (!file.exists()) {
                        FileUtils.createFile(file.getAbsolutePath());
                    }
                    if (response.isSuccessful() && writeStream2File(response, file, listener)) {
                        // Success reports the final path without ".tmp", which writeStream2File
                        // has already produced by renaming the temporary file.
                        notifyDownloadSuccess(url, new File(path), listener);
                    } else {
                        notifyDownloadError(url, new Exception("Download not completed !!!"), listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    notifyDownloadError(url, e, listener);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * A one-shot helper that tags the request with its own URL and downloads to the given path
     * asynchronously.
     */
    public static void download(String url, String path, OnDownloadListener listener) {
        Builder builder = new Builder();
        builder.url(url).tag(url);
        OkDownload okDownload = builder.build();
        okDownload.download(path, listener);
    }

    public static File downloadSync(String url, String path) {
        return downloadSync(url, path, null);
    }

    public static File downloadSync(String url, String path, OnDownloadListener listener) {
        Builder builder = new Builder();
        builder.url(url).tag(url);
        OkDownload okDownload = builder.build();
        return okDownload.downloadSync(path, listener);
    }

    /**
     * Blocks the calling thread on execute(), so it must not be called on the main thread. It
     * returns the final File only on success. Any other outcome, including an IOException from
     * execute or an unsuccessful status, ends at the null return below.
     */
    public File downloadSync(final String path, final OnDownloadListener listener) {
        checkUrl();
        final Request request = mRequestBuilder.build();
        final String url = request.url().toString();

        notifyDownloadStart(url, listener);

        Response response = null;
        try {
            response = mOkHttpClient.newCall(request).execute();
            if (null != response && null != response.body() && response.isSuccessful()) {
                try {
                    File file = new File(path + SUFFIX_TMP);
                    if (!file.exists()) {
                        FileUtils.createFile(file.getAbsolutePath());
                    }
                    if (response.isSuccessful() && writeStream2File(response, file, listener)) {
                        notifyDownloadSuccess(url, new File(path), listener);
                        return new File(path);
                    } else {
                        notifyDownloadError(url, new Exception("Download not completed !!!"), listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyDownloadError(url, e, listener);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != response) {
                response.close();
            }
        }

        return null;
    }

    /**
     * 写入文件
     */
    private boolean writeStream2File(Response response, File file, OnDownloadListener listener) {
        InputStream is = null;
        byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
        int length;
        long downloadedBytes = 0;
        FileOutputStream fos = null;
        // set when reading or writing fails; the temporary file is then kept
        boolean failed = false;

        is = response.body().byteStream();
        // OkHttp reports an unknown content length as -1, so totalSize passed to onProgress can be
        // -1.
        if (null == is) {
            return false;
        }
        final String url = response.request().url().toString();
        final long totalSize = response.body().contentLength();

        try {
            fos = new FileOutputStream(file);
            // The cancel flag is checked after each read, so a cancelled download stops within one
            // 4 KB chunk. The flag is never reset in this class, so a cancelled instance fails
            // every later download.
            while ((length = is.read(buf)) != -1 && !mIsCanceled) {
                downloadedBytes += length;
                fos.write(buf, 0, length);

                notifyDownloadProgress(url, downloadedBytes, totalSize, file, listener);
            }
        } catch (IOException e) {
            Logger.e(e.toString());
            failed = true;
        } finally {
            // lastIndexOf removes only the trailing suffix, for example "/sdcard/a.apk.tmp"
            // becomes "/sdcard/a.apk".
            if (!failed && !mIsCanceled) {
                notifyDownloadProgress(url, downloadedBytes, totalSize, file, listener);
                String absolutePath = file.getAbsolutePath();
                int end = absolutePath.lastIndexOf(SUFFIX_TMP);
                file.renameTo(new File(absolutePath.substring(0, end)));
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (null != fos) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                Logger.e(e.toString());
            }
        }
        // Reads the cancel flag again, because cancel() may run on another thread during the loop.
        return !mIsCanceled && !failed;
    }

    private void notifyDownloadStart(final String url, final OnDownloadListener listener) {
        if (null != listener) {
            mHandler.post(() -> listener.onStart(url));
        }
    }

    private void notifyDownloadError(final String url, final Exception e, final OnDownloadListener listener) {
        if (null != listener) {
            mHandler.post(() -> listener.onError(url, e));
        }
    }

    /**
     * Passes the temporary File object, whose path still ends in ".tmp" even after the final
     * rename.
     */
    private void notifyDownloadProgress(final String url, final long downloadedBytes, final long totalSize, final File file, final OnDownloadListener listener) {
        if (null != listener) {
            mHandler.post(() -> listener.onProgress(url, downloadedBytes, totalSize, file));
        }
    }


    private void notifyDownloadSuccess(final String url, final File file, final OnDownloadListener listener) {
        if (null != listener) {
            mHandler.post(() -> listener.onSuccess(url, file));
        }
    }

    /**
     * Only sets a flag that the write loop checks, and it does not cancel the OkHttp call.
     */
    public void cancel() {
        mIsCanceled = true;
    }


    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * The replacement client is used by later calls, and the Builder's timeouts and TLS settings
     * do not apply to it.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.mOkHttpClient = okHttpClient;
    }

    public static final class Builder {
        String url;
        Object tag;
        String path;
        boolean isAppend = false;
        Headers headers;
        HashMap<String, String> header;
        long connectTimeout = DEFAULT_TIMEOUT;
        long readTimeout = DEFAULT_TIMEOUT;
        long writeTimeout = DEFAULT_TIMEOUT;
        SSLSocketFactory sslSocketFactory;
        X509TrustManager trustManager;
        HostnameVerifier hostnameVerifier;

        /**
         * Starts with a non-null header map, so header() can be called straight away. A repeated
         * key overwrites the earlier value.
         */
        public Builder() {
            tag = "download-default-tag";
            isAppend = false;
            connectTimeout = DEFAULT_TIMEOUT;
            readTimeout = DEFAULT_TIMEOUT;
            writeTimeout = DEFAULT_TIMEOUT;
            header = new HashMap<>();
        }

        public Builder header(String key, String value) {
            header.put(key, value);
            return this;
        }

        public OkDownload build() {
            return new OkDownload(this);
        }

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder isAppend(boolean isAppend) {
            this.isAppend = isAppend;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder readTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * The factory and trust manager are stored together, because the constructor applies them
         * only when both are non-null.
         */
        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder writeTimeout(long writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }
    }
}
