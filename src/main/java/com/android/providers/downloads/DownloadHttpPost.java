/*
 * Sends a POST with a UTF-8 string body over HttpURLConnection and returns the status, body and
 * headers in a Response. postSync does the whole exchange on the calling thread and disconnects in
 * every case. postAsync runs postSync on a shared cached thread pool and reports the outcome
 * through Callback. RequestConfig is a fluent holder of timeouts, content type, extra headers and
 * redirect policy, and postSync reads it on every call.
 */
package com.android.providers.downloads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadHttpPost {
    /**
     * 线程池，用于执行异步请求
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 同步POST请求
     *
     * @param urlString     请求地址
     * @param jsonBody      POST请求体
     * @param requestConfig 请求配置会影响请求结果返回
     * @return 响应结果
     * @throws IOException 请求异常
     */
    public static Response postSync(String urlString, String jsonBody, RequestConfig requestConfig) throws IOException {
        // 转化url地址
        URL url = new URL(urlString);
        // 网络流接口
        HttpURLConnection conn = null;
        // A malformed address makes new URL throw before this try, so in that case there is no
        // connection to disconnect.
        try {
            // 打开连接
            conn = (HttpURLConnection) url.openConnection();
            // 请求方法，固定为 POST
            conn.setRequestMethod("POST");
            // 建立连接超时时长，此时长影响请求结果
            conn.setConnectTimeout(requestConfig.connectTimeout);
            // 获取响应超时时长，此时长影响请求结果
            conn.setReadTimeout(requestConfig.readTimeout);
            // 是否自动跟随重定向
            conn.setInstanceFollowRedirects(requestConfig.followRedirects);
            // 设置请求头
            conn.setRequestProperty("Content-Type", requestConfig.contentType);
            // These run after Content-Type is set, so an added header named Content-Type replaces
            // the contentType value, because setRequestProperty overwrites an existing key.
            for (Map.Entry<String, String> entry : requestConfig.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // 开启POST请求能力
            conn.setDoOutput(true);

            // 写入请求数据
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // 读取响应数据
            int statusCode = conn.getResponseCode();
            // For status codes of 400 and above, HttpURLConnection's getInputStream throws
            // IOException, so such replies reach the caller as an exception and never become a
            // Response.
            InputStream is = conn.getInputStream();
            String responseBody;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a body made of the lines a and b comes
                    // back as ab.
                    response.append(line);
                }
                responseBody = response.toString();
            }

            if (is != null) {
                is.close();
            }

            // 获取响应头
            Map<String, String> headers = new HashMap<>();
            // Index 0 of HttpURLConnection's header list usually has a null key with the status
            // line as its value, so the null-key check skips it; the loop stops only when both key
            // and value are null, past the last header.
            for (int i = 0; ; i++) {
                String headerKey = conn.getHeaderFieldKey(i);
                String headerValue = conn.getHeaderField(i);
                if (headerKey == null && headerValue == null) {
                    break;
                }
                if (headerKey != null) {
                    // For a repeated header name only the last value is kept, since HashMap put
                    // overwrites.
                    headers.put(headerKey, headerValue);
                }
            }

            // 返回请求结果
            return new Response(statusCode, responseBody, headers);

        } finally {
            // finally 处理关闭网络接口
            if (conn != null) {
                // Runs both on success and on any exception, including the one thrown by
                // getInputStream for error statuses.
                conn.disconnect();
            }
        }
    }

    /**
     * 异步POST请求
     *
     * @param url      请求地址
     * @param jsonBody 请求体
     * @param config   请求配置
     * @param callback 异步结果回调
     */
    public static void postAsync(final String url, final String jsonBody, final RequestConfig config, final Callback callback) {
        // The pool may create a thread or reuse one, so both callbacks run off the caller's
        // thread; only IOException goes to onFailure, and any other exception from postSync or the
        // callback escapes the task.
        executor.execute(() -> {
            try {
                Response response = postSync(url, jsonBody, config);
                // 成功回调
                callback.onSuccess(response);
            } catch (IOException e) {
                // 异常回调
                callback.onFailure(e);
            }
        });
    }

    /**
     * 请求配置类
     */
    public static class RequestConfig {
        /**
         * Both timeouts default to 8000 ms; for HttpURLConnection, a value of 0 means wait with no
         * limit.
         */
        private int connectTimeout = 8000;  //连接超时 ms
        private int readTimeout = 8000;  //读取超时 ms
        private String contentType = "application/json";
        private Map<String, String> headers = new HashMap<>();
        private boolean followRedirects = true;

        public RequestConfig setConnectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        public RequestConfig setReadTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        public RequestConfig setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public RequestConfig addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public RequestConfig setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }
    }

    /**
     * 响应封装类
     */
    public static class Response {
        private int statusCode;
        private String body;
        private Map<String, String> headers;

        public Response(int statusCode, String body, Map<String, String> headers) {
            this.statusCode = statusCode;
            this.body = body;
            this.headers = headers;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public boolean isSuccessful() {
            // Only 2xx counts, so 204 is successful and 304 is not.
            return statusCode >= 200 && statusCode < 300;
        }
    }

    /**
     * 异步回调接口
     */
    public interface Callback {
        void onSuccess(Response response);

        void onFailure(Exception e);
    }

}
