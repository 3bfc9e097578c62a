/*
 * Carries a title, URL and optional task id, download path and HTTP header values from a Builder
 * into an Intent for AplayerActivity, in one of three launch modes. Builder.init must supply the
 * Context before build, because every start method launches the activity from it.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.content.Intent;

import com.cyvobex.download.AplayerActivity;

public class AplayerConfig {
    private final String title;
    private final String url;
    private String taskId;
    private Context context;
    //选填
    private String downloadPath;//选填
    /**
     * Cookie, referer, custom header and user-agent values are sent only by startExtra.
     */
    private String mHTTP_COOKIE;
    private String mHTTP_REFERER;
    private String mHTTP_CUSTOM_HEADERS;
    private String mHTTP_USER_AGENT;

    private AplayerConfig(Builder b) {
        title = b.title;
        url = b.url;
        context = b.context;
        taskId = b.id;

        downloadPath = b.downLoadPath;
        mHTTP_COOKIE = b.mHTTP_COOKIE;
        mHTTP_REFERER = b.mHTTP_REFERER;
        mHTTP_CUSTOM_HEADERS = b.mHTTP_CUSTOM_HEADERS;
        mHTTP_USER_AGENT = b.mHTTP_USER_AGENT;
    }

    public void start() {
        Intent intent = new Intent(context, AplayerActivity.class)
                .putExtra("taskId", taskId)
                .putExtra("title", title)
                .putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Adds playState "online" and the download path to the extras that start sends.
     */
    public void startOnline() {
        Intent intent = new Intent(context, AplayerActivity.class)
                .putExtra("playState", "online")
                .putExtra("downloadPath", downloadPath)
                .putExtra("taskId", taskId)
                .putExtra("title", title)
                .putExtra("url", url);
        context.startActivity(intent);
    }


    /**
     * Sends the header values and playerKey but not taskId; it pairs with the six-argument Builder
     * constructor, which sets no id.
     */
    public void startExtra(String playerKey) {
        Intent intent = new Intent(context, AplayerActivity.class)
                .putExtra("cookie", mHTTP_COOKIE)
                .putExtra("referer", mHTTP_REFERER)
                .putExtra("headers", mHTTP_CUSTOM_HEADERS)
                .putExtra("agent", mHTTP_USER_AGENT)

                .putExtra("title", title)
                .putExtra("url", url)
                .putExtra("playerKey", playerKey);
        context.startActivity(intent);
    }

    public static class Builder {

        private final String title;
        private final String url;
        private String id;

        private Boolean online = false;
        private Context context;
        private String downLoadPath;
        private String mHTTP_COOKIE;
        private String mHTTP_REFERER;
        private String mHTTP_CUSTOM_HEADERS;
        private String mHTTP_USER_AGENT;

        public Builder(String title, String url, String id) {
            this.title = title;
            this.url = url;
            this.id = id;
        }

        /**
         * Pairs with startOnline, which forwards downLoadPath.
         */
        public Builder(String title, String url, String id, Boolean online, String downLoadPath) {
            this.title = title;
            this.url = url;
            this.id = id;
            this.online = online;
            this.downLoadPath = downLoadPath;
        }

        /**
         * Takes url before title, the reverse of the other constructors, so swapped arguments put
         * the title into the url extra.
         */
        public Builder(String url, String title,
                       String mHTTP_COOKIE, String mHTTP_REFERER,
                       String mHTTP_CUSTOM_HEADERS,String mHTTP_USER_AGENT) {
            this.title = title;
            this.url = url;
            this.mHTTP_COOKIE = mHTTP_COOKIE;
            this.mHTTP_REFERER = mHTTP_REFERER;
            this.mHTTP_CUSTOM_HEADERS = mHTTP_CUSTOM_HEADERS;
            this.mHTTP_USER_AGENT = mHTTP_USER_AGENT;
        }

        public AplayerConfig build() {
            return new AplayerConfig(this);
        }

        /**
         * Returns this for chaining; it must be called before build, because the Context is copied
         * into the config at that point.
         */
        public Builder init(Context context) {
            this.context = context;
            return this;
        }


    }
}
