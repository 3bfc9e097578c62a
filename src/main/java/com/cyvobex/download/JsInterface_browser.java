/*
 * Connects page JavaScript to the app: the @JavascriptInterface methods are called from page
 * scripts and either post a MessageEventBus event, call BaseTool helpers, start downloads or
 * server calls, or run JavaScript back in one of the app's WebViews on that view's UI thread.
 * Script bodies are read from assets on first use, cached in fields and evaluated again on later
 * calls, some after placeholder tokens in them are replaced. Server calls go through
 * clientRequest, which encrypts a JSON payload and builds a POST to the configured bridge URL; the
 * async callbacks then dismiss the wait dialog and show toasts or pass data to WebClientPage. Page
 * values that end up inside evaluated code are first turned into JS literals with Gson.
 */
package com.cyvobex.download;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.cyvobex.download.configapi.AdBlockerJump;
import com.cyvobex.download.configapi.MessageEventBus;
import com.cyvobex.download.configapi.findTorrentInfo;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hjq.permissions.XXPermissions;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBackPressedListener;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.downloadlib.XLDownloadManager;
import com.cyvolio.downloadlib.parameter.GetFileName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one WebView and its activity, but many bridge methods instead reach the app-wide views
 * through AppContext (getWebView or getX5WebView), so a call can act on a different view than the
 * one this instance was built for.
 */
public class JsInterface_browser {

    /**
     * Activity that owns x5; used for runOnUiThread and as the source of the clipboard service.
     */
    private Activity X5AC;
    /**
     * View that receives the asset scripts and style rules. The non-annotated init methods call
     * evaluateJavascript on it directly; the bridge methods first post to the UI thread.
     */
    private WebView x5;

    public JsInterface_browser(Activity x5ac, WebView x5) {
        this.x5 = x5;
        this.X5AC = x5ac;
        // Read timeout of 8 seconds, shared by every server call made through clientRequest;
        // GM_xmlhttpRequest builds its own client instead.
        jsBridgeClient = new OkHttpClient.Builder()
                .readTimeout(8, TimeUnit.SECONDS)//设置读取超时时间
                .build();
    }

    private OkHttpClient jsBridgeClient;
    // Quotes page-supplied values in the server requests; ordinary text is written as is
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Asset script caches: null means the file has not been read yet. Once set, a field is never
     * cleared, so later calls reuse the first text read for the life of this instance.
     */
    private String GMJS;
    private String ADJS;
    private String ADBASEJS;
    private String mukakuJS = null;
    private String hanxiucaoJS = null;
    private String pornJs = null;
    private String share115 = null;

    /**
     * Returns true when AdBlockerJump does not classify the URL as an ad request, telling the page
     * script it may go ahead and load it.
     */
    @JavascriptInterface
    public boolean checkScriptUrlInject(String url) {
        return !AdBlockerJump.isAdXhr(url);
    }

    /**
     * XHR URLs are checked with the same rule as script URLs, so both checks stay in step.
     */
    @JavascriptInterface
    public boolean checkXhrUrlInject(String url) {
        return checkScriptUrlInject(url);
    }

    /**
     * Carries no payload; the event name alone tells listeners the page URL changed.
     */
    @JavascriptInterface
    public void notifyUrlChanged() {
        EventBus.getDefault().post(new MessageEventBus("notifyUrlChanged", "", ""));
    }

    /**
     * A null or empty string is dropped; otherwise the raw text is forwarded unparsed, and any
     * listener of "add115" has to parse it.
     */
    @JavascriptInterface
    public void add115(String json) {
        if (json != null && !json.isEmpty()) {
            EventBus.getDefault().post(new MessageEventBus("add115", json, ""));
        }
    }

    /**
     * Asks the adblock engine for element-hiding selectors that match the id and class names the
     * page reports, with an empty third argument. Only when the engine returns a non-empty list is
     * it turned into array elements and passed to the page's sy_change_style_ids.
     */
    @JavascriptInterface
    public void getIdsClasses(String ids, String classes) {
        List<String> styles;
        String nodeRule;
        styles = MainActivity.rustAdblockEngine.getElementHidingSelectorsWithIdsClasses(ids, classes, "");
        if (styles != null && !styles.isEmpty()) {
            nodeRule = WebClientPage.changeArrayToHideEle(styles);
            // The converted rule text is wrapped in square brackets right here, so
            // changeArrayToHideEle has to return comma-separated JS values, not a full array.
            x5.post(() -> x5.evaluateJavascript("javascript:sy_change_style_ids(" + "[" + nodeRule + "]" + ");", null)
            );
        }
    }

    /**
     * Called from the page, so the evaluation is posted to the activity's UI thread. The first
     * call reads the helper script from assets. If reading fails, nothing is evaluated and GMJS
     * stays null, so the next call tries again.
     */
    @JavascriptInterface
    public void initGMApi() {
        if (GMJS != null) {
            X5AC.runOnUiThread(() -> x5.evaluateJavascript("javascript:" + GMJS, null));
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/jquery.help.min.js");
                // No charset is given, so the reader decodes with the platform default charset.
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line endings; appending "\n" puts them back so a // comment
                    // in the script does not swallow the next line once the text is joined.
                    sb.append(line).append("\n");
                }
                GMJS = sb.toString();
                br.close();
                isr.close();
                is.close();
                X5AC.runOnUiThread(() -> x5.evaluateJavascript("javascript:" + GMJS, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not exposed to pages. Null or empty rule text is ignored before any asset is read. Otherwise
     * inject.js is loaded once and initInjectCss fills its placeholders for this call.
     */
    public void initAdApi(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return;
        }
        if (ADJS != null) {
            initInjectCss(jsonString);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/inject.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                ADJS = sb.toString();
                br.close();
                isr.close();
                is.close();
                initInjectCss(jsonString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cached template keeps its SYTIMESLIMIT token. Each call substitutes the current
     * WebClientPage.ADBASETIME into a copy, so a changed value takes effect on the next call
     * without reloading the asset.
     */
    public void initAdBase() {
        if (ADBASEJS != null) {
            // replaceFirst treats the replacement as a regex replacement. The decimal text of a
            // number contains no $ or \, so no quoting is needed here, unlike for the rules in
            // initInjectCss.
            String finalJs = ADBASEJS.replaceFirst("SYTIMESLIMIT", String.valueOf(WebClientPage.ADBASETIME));
            x5.evaluateJavascript("javascript:" + finalJs, null);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/idsClasses.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                ADBASEJS = sb.toString();
                br.close();
                isr.close();
                is.close();
                String finalJs = ADBASEJS.replaceFirst("SYTIMESLIMIT", String.valueOf(WebClientPage.ADBASETIME));
                x5.evaluateJavascript("javascript:" + finalJs, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same load-once, evaluate-every-call pattern with bturl.js, inserted with no substitution.
     * Like the other non-annotated loaders, it calls evaluateJavascript on the calling thread.
     */
    public void initMukaku() {
        if (mukakuJS != null) {
            x5.evaluateJavascript("javascript:" + mukakuJS, null);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/bturl.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                mukakuJS = sb.toString();
                br.close();
                isr.close();
                is.close();
                x5.evaluateJavascript("javascript:" + mukakuJS, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern with hxc.js; the text is evaluated as is.
     */
    public void initHanXiuCao() {
        if (hanxiucaoJS != null) {
            x5.evaluateJavascript("javascript:" + hanxiucaoJS, null);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/hxc.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                hanxiucaoJS = sb.toString();
                br.close();
                isr.close();
                is.close();
                x5.evaluateJavascript("javascript:" + hanxiucaoJS, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern with ph.js; the text is evaluated as is.
     */
    public void initPorn() {
        if (pornJs != null) {
            x5.evaluateJavascript("javascript:" + pornJs, null);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/ph.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                pornJs = sb.toString();
                br.close();
                isr.close();
                is.close();
                x5.evaluateJavascript("javascript:" + pornJs, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern with fet115.js; the text is evaluated as is.
     */
    public void init115share() {
        if (share115 != null) {
            x5.evaluateJavascript("javascript:" + share115, null);
        } else {
            try {
                InputStream is = x5.getContext().getAssets().open("js/fet115.js");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                share115 = sb.toString();
                br.close();
                isr.close();
                is.close();
                x5.evaluateJavascript("javascript:" + share115, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the two placeholders in inject.js for one call. For example, "SYXHR[...]" has its
     * prefix removed and sets SY_INTERCEPT_URL to true, while plain "[...]" sets it to false. Only
     * the first occurrence of each token is replaced, and the rule text is inserted as raw JS
     * source, so it has to be a valid expression where SY_AD_RULES sits.
     */
    private void initInjectCss(String jsonString) {
        String finalJs = "";
        // Only a prefix at the very start selects intercept mode; "SYXHR" elsewhere in the text is
        // left alone.
        if (jsonString.startsWith("SYXHR")) {
            jsonString = jsonString.replaceFirst("SYXHR", "");
            finalJs = ADJS.replaceFirst("SY_INTERCEPT_URL", "true");
        } else {
            finalJs = ADJS.replaceFirst("SY_INTERCEPT_URL", "false");
        }
        // quoteReplacement is needed because rule text can contain $ or \, which replaceFirst
        // would otherwise read as group references or escapes.
        finalJs = finalJs.replaceFirst("SY_AD_RULES", Matcher.quoteReplacement(jsonString));
        x5.evaluateJavascript("javascript:" + finalJs, null);
    }

    /**
     * Lifecycle hooks that pages may call; both bodies are empty, so the calls have no effect.
     */
    @JavascriptInterface
    public void onDOMStarted() {

    }

    @JavascriptInterface
    public void onDOMContentLoaded() {

    }

    /**
     * Returns an empty string whatever the page asks for.
     */
    @JavascriptInterface
    public String getScriptText() {
        return "";
    }

    /**
     * Returns BaseTool's whole config string store. GM_getValue, GM_setValue and GM_deleteValue
     * use the same store with the key passed through unchanged.
     */
    @JavascriptInterface
    public String GM_listValues() {
        return BaseTool.getAllConfigString();
    }

    /**
     * Returns an empty string for any code and URL.
     */
    @JavascriptInterface
    public String getResourceText(String code, String url) {
        return "";
    }

    /**
     * Only the URL and referer are passed to the player; the other arguments are null or empty.
     */
    @JavascriptInterface
    public void playUrl(String url, String referer) {
        BaseTool.aplayer(url, null, "", referer, "", "", "");
    }

    @JavascriptInterface
    public void GM_deleteValue(String key) {
        BaseTool.deleteConfigString(key);
    }

    /**
     * Replaces the system clipboard's primary clip with the text as plain text under a fixed
     * label.
     */
    @JavascriptInterface
    public void GM_setClipboard(String text) {
        ClipboardManager cmb = (ClipboardManager) X5AC.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("newPlainTextLabel", text));
    }

    /**
     * Logs at error level; the "" + text concatenation prints a null argument as "null".
     */
    @JavascriptInterface
    public void GM_log(String text) {
        Log.e("GM_log: ", "" + text);
    }

    /**
     * Forwards the clicked URL from the error page to event listeners.
     */
    @JavascriptInterface
    public void errorPageClick(String url) {
        EventBus.getDefault().post(new MessageEventBus("errorPageClick", url, ""));
    }

    /**
     * Shows the message as a normal toast rather than a system notification.
     */
    @JavascriptInterface
    public void GM_notification(String msg) {
        BaseTool.showNormalToast(msg);
    }

    /**
     * Loads the URL into the app-wide X5 view, replacing its current page, on that view's
     * activity's UI thread; no new tab or view is created.
     */
    @JavascriptInterface
    public void GM_openInTab(String url) {
        AppContext.getInstance().getX5Activity().runOnUiThread(
                () -> AppContext.getInstance().getX5WebView().loadUrl(url)
        );
    }

    /**
     * Accepts the call but does nothing with its arguments.
     */
    @JavascriptInterface
    public void download_(String url, String referer, String method) {
    }

    /**
     * Gets a file name for the URL from the download manager through the GetFileName holder. When
     * that name is empty, the URL itself becomes the title: an empty name for "u" posts
     * setX5AddDownload with url "u" and title "u".
     */
    @JavascriptInterface
    public void GM_download(String url) {
        GetFileName getFileName = new GetFileName();
        XLDownloadManager.getInstance().getFileNameFromUrl(url, getFileName);
        String title = getFileName.getFileName();
        title = (title.length() > 0) ? title : url;
        EventBus.getDefault().post(new MessageEventBus("setX5AddDownload", url, title));
    }

    /**
     * Overload for pages that pass their own title; an empty title still falls back to the URL.
     */
    @JavascriptInterface
    public void GM_download(String url, String title) {
        title = (title.length() > 0) ? title : url;
        EventBus.getDefault().post(new MessageEventBus("setX5AddDownload", url, title));
    }

    /**
     * Returns the stored value, or the default when the stored value is empty or the lookup
     * throws. The value + "" concatenation turns a null default into the text "null", so an unset
     * key with no default yields "null".
     */
    @JavascriptInterface
    public String GM_getValue(String key, String value) {

        try {
            String configStr = BaseTool.getConfigString(key);
            if (configStr.length() <= 0) {
                configStr = value + "";
            }
            return configStr;
        } catch (Exception e) {
            return value + "";
        }
    }

    /**
     * monkeyMenu is keyed by the command function, so registering the same function again replaces
     * its caption, and GM_unregisterMenuCommand removes it by that same key.
     */
    @JavascriptInterface
    public void GM_registerMenuCommand(String caption, String commandFunc) {
        AppContext.getInstance().monkeyMenu.put(commandFunc, caption);
    }

    @JavascriptInterface
    public void GM_unregisterMenuCommand(String commandFunc) {
        AppContext.getInstance().monkeyMenu.remove(commandFunc);
    }

    /**
     * Failures are only printed to the log; the page gets no signal that the value was not stored.
     */
    @JavascriptInterface
    public void GM_setValue(String key, String value) {
        try {
            BaseTool.setConfigString(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for any request.
     */
    @JavascriptInterface
    public String getGMInfo(String info) {
        return "";
    }

    /**
     * Each of the three toast methods passes the text straight to the matching BaseTool toast
     * style.
     */
    @JavascriptInterface
    public void errorToast(String text) {
        BaseTool.showErrorToast(text);
    }

    @JavascriptInterface
    public void successToast(String text) {
        BaseTool.showSuccessToast(text);
    }

    @JavascriptInterface
    public void normalToast(String text) {
        BaseTool.showNormalToast(text);
    }

    /**
     * Calls bcls_login in the app's main web view, not in x5, on the UI thread of that view's
     * activity. The arguments are the numeric type, the quoted account and a constant 1.
     */
    @JavascriptInterface
    public void bcls_login(int type, String account) {
        // Pass the page-supplied value as a JS string literal, never as code
        String accountLiteral = new Gson().toJson(account);
        AppContext.getInstance().getWebActivity().runOnUiThread(
                () -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:bcls_login(" + type + "," + accountLiteral + "," + 1 + ")", null)
        );
    }

    /**
     * Same route as bcls_login; the mail text is quoted with Gson so it reaches the page function
     * as a string.
     */
    @JavascriptInterface
    public void bcls_sendMailLoginCode(String mail) {
        String mailLiteral = new Gson().toJson(mail);
        AppContext.getInstance().getWebActivity().runOnUiThread(
                () -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:bcls_sendMailLoginCode(" + mailLiteral + "," + 1 + ")", null)
        );
    }

    /**
     * Both values are quoted separately before they are joined into the call to
     * bcls_loginMailCodeFromX5.
     */
    @JavascriptInterface
    public void bcls_loginMailCode(String mail, String code) {
        Gson gson = new Gson();
        String mailLiteral = gson.toJson(mail);
        String codeLiteral = gson.toJson(code);
        AppContext.getInstance().getWebActivity().runOnUiThread(
                () -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:bcls_loginMailCodeFromX5(" + mailLiteral + "," + codeLiteral + ")", null)
        );
    }

    /**
     * Does nothing while AppContext.aid is null. Otherwise it calls userModule.doLogin with aid
     * wrapped in single quotes and a constant 1.
     */
    @JavascriptInterface
    public void bcls_normalLogin() {
        if (AppContext.getInstance().aid != null) {
            AppContext.getInstance().getWebActivity().runOnUiThread(
                    () -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:userModule.doLogin(" + "'" + AppContext.getInstance().aid + "'," + 1 + ")", null)
            );
        }
    }

    /**
     * Expects a JSON array of strings. Each entry becomes a findTorrentInfo built from
     * SDK_getUrlFileName's result and the entry itself. The array is serialised and then quoted
     * again, so parse_bcls_findTorrent gets JSON text inside a JS string: for example ["u"]
     * becomes a one-element array written as one string literal. Input that is not an array of
     * strings throws before anything is evaluated.
     */
    @JavascriptInterface
    public void bcls_findTorrent(String data) {
        JsonArray torrents = JsonParser.parseString(data).getAsJsonArray();
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        findTorrentInfo[] retData = new findTorrentInfo[torrents.size()];
        for (int i = 0; i < torrents.size(); i++) {
            retData[i] = new findTorrentInfo(AppContext.getInstance().getXl().SDK_getUrlFileName(torrents.get(i).getAsString()), torrents.get(i).getAsString());
        }

        String json = gson.toJson(retData);
        // Quote the JSON text as a JS string literal so file names with quotes stay intact
        String jsonLiteral = gson.toJson(json);
        AppContext.getInstance().getX5Activity().runOnUiThread(
                () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:parse_bcls_findTorrent(" + jsonLiteral + ")", null)
        );
    }

    /**
     * When the save permissions are already granted, the named download is started on the main web
     * activity's UI thread. Otherwise this call only requests the permissions: the download is not
     * started in that branch, and a full grant leads only to BaseTool.setPermission.
     */
    @JavascriptInterface
    public void addX5Download(String url, String name) {
        if (XXPermissions.isGrantedPermissions(AppContext.getInstance().getX5Activity(), AppContext.getInstance().SAVEPERMISSIONS)) {
            AppContext.getInstance().getWebActivity().runOnUiThread(
                    () -> AppContext.getInstance().xlInterface.startDownElseWithName(url, name)
            );
        } else {
            XXPermissions.with(AppContext.getInstance().getX5Activity())
                    .permissions(AppContext.getInstance().SAVEPERMISSIONS)
                    .description(new PermissionDescription())
                    .interceptor(new PermissionInterceptor())
                    .request((granted, denied) -> {
                        // If even one permission is denied, BaseTool.setPermission is not called.
                        if (!denied.isEmpty()) {
                            return;
                        }
                        BaseTool.setPermission();
                    });
        }
    }

    /**
     * Reopens the main screen with openType "x5GoToFolder" and the folder path as openUrl, so the
     * receiving activity decides what to show from these extras.
     */
    @JavascriptInterface
    public void x5GoToFolder(String folderPath) {
        Intent sy = AppContext.getInstance().getMainIntent().putExtra("openType", "x5GoToFolder").putExtra("openUrl", folderPath);
        AppContext.getInstance().getX5Activity().runOnUiThread(
                () -> AppContext.getInstance().getX5Activity().startActivity(sy)
        );
    }

    /**
     * The urls text is put into the payload without quoting, so the caller has to pass valid JSON
     * (the "url" value of the request). A non-empty msg from the server is shown and ends handling
     * with the dialog still open. A non-empty data array closes the dialog and goes to
     * showBottomUrlsInfo. An empty or missing array, or any parse error, clears the clicked URLs
     * and shows a toast.
     */
    @JavascriptInterface
    public void seeFindTorrentInfos(BottomDialog dialog, String urls) {
        Request request = clientRequest("{\"type\":\"bcls_apkUrlsInfo\",\"msg\":{\"url\":" + urls + "}}");
        jsBridgeClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs this on its own thread; the wait dialog, shown elsewhere, is
                // dismissed on failure as well as on response.
                WaitDialog.dismiss();
                WebClientPage.setnullnowclickurls();
                BaseTool.showNormalToast("请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                WaitDialog.dismiss();
                // The body is read before the try, so a read error leaves onResponse and never
                // reaches the catch below.
                String responseText = response.body().string();
                try {
                    JsonObject responseJson = JsonParser.parseString(responseText).getAsJsonObject();
                    // Any non-empty msg is treated as the server's whole answer: it is shown and
                    // the data is not looked at.
                    String message = (responseJson.get("msg") != null) ? responseJson.get("msg").getAsString() : "";
                    if (message.length() > 0) {
                        BaseTool.showNormalToast(message);
                        return;
                    }
                    JsonArray torrents = (responseJson.get("data") != null) ? responseJson.get("data").getAsJsonArray() : null;
                    if (torrents != null && torrents.size() > 0) {
                        dialog.dismiss();
                        WebClientPage.showBottomUrlsInfo(torrents.toString());
                    } else {
                        WebClientPage.setnullnowclickurls();
                        BaseTool.showNormalToast("暂未发现资源");
                        return;
                    }
                } catch (Exception e) {
                    WebClientPage.setnullnowclickurls();
                    BaseTool.showNormalToast("请求失败");
                }
            }
        });
    }

    /**
     * Single-URL version of seeFindTorrentInfos, with the URL quoted through JSON. When data is
     * missing, content stays null, the toString call throws, and the catch clears the clicked URL
     * and reports failure.
     */
    @JavascriptInterface
    public void seeFindTorrentInfo(String url) {
        Request request = clientRequest("{\"type\":\"bcls_getUrlInfo\",\"msg\":{\"url\":" + JSON.toJson(url) + "}}");
        jsBridgeClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WaitDialog.dismiss();
                WebClientPage.setnullnowclickurl();
                BaseTool.showNormalToast("请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                WaitDialog.dismiss();
                String responseText = response.body().string();
                try {
                    JsonObject responseJson = JsonParser.parseString(responseText).getAsJsonObject();
                    String message = (responseJson.get("msg") != null) ? responseJson.get("msg").getAsString() : "";
                    if (message.length() > 0) {
                        BaseTool.showNormalToast(message);
                        return;
                    }
                    JsonObject content = (responseJson.get("data") != null) ? responseJson.get("data").getAsJsonObject() : null;
                    WebClientPage.showBottomUrlInfo(content.toString());
                } catch (Exception e) {
                    WebClientPage.setnullnowclickurl();
                    BaseTool.showNormalToast("请求失败");
                }
            }
        });
    }

    /**
     * Sends the title and URL, both quoted, with check set to 1. Success counts only when state
     * equals bcls_addColUrl_parse; then the data object's JSON text is appended to addCollectList.
     * Any other state ends with no toast at all.
     */
    @JavascriptInterface
    public void addColUrl(String title, String url) {
        Request request = clientRequest("{\"type\":\"bcls_addColUrl\",\"msg\":{\"title\":" + JSON.toJson(title) + ",\"url\":" + JSON.toJson(url) + ",\"check\":1}}");
        jsBridgeClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WaitDialog.dismiss();
                BaseTool.showNormalToast("收藏失败，请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                WaitDialog.dismiss();
                String responseText = response.body().string();
                try {
                    JsonObject responseJson = JsonParser.parseString(responseText).getAsJsonObject();
                    String message = (responseJson.get("msg") != null) ? responseJson.get("msg").getAsString() : "";
                    if (message.length() > 0) {
                        BaseTool.showNormalToast(message);
                        return;
                    }
                    JsonObject content = (responseJson.get("data") != null) ? responseJson.get("data").getAsJsonObject() : null;
                    String state = (responseJson.get("state") != null) ? responseJson.get("state").getAsString() : "";
                    if (state.equals("bcls_addColUrl_parse")) {
                        AppContext.getInstance().addCollectList.add(content.toString());
                        BaseTool.showNormalToast("添加成功");
                    }
                } catch (Exception e) {
                    BaseTool.showNormalToast("收藏失败，请求失败");
                }
            }
        });
    }

    /**
     * Sends the URL and the back value, both quoted. A "feedback succeeded" toast appears only
     * when state is bcls_requestAdUrl_parse; any other state is silent.
     */
    @JavascriptInterface
    public void requestAdUrl(String url, String back) {
        Request request = clientRequest("{\"type\":\"bcls_requestAdUrl\",\"msg\":{\"url\":" + JSON.toJson(url) + ",\"back\":" + JSON.toJson(back) + "}}");
        jsBridgeClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WaitDialog.dismiss();
                BaseTool.showNormalToast("反馈失败，请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                WaitDialog.dismiss();
                String responseText = response.body().string();
                try {
                    JsonObject responseJson = JsonParser.parseString(responseText).getAsJsonObject();
                    String message = (responseJson.get("msg") != null) ? responseJson.get("msg").getAsString() : "";
                    if (message.length() > 0) {
                        BaseTool.showNormalToast(message);
                        return;
                    }
                    String state = (responseJson.get("state") != null) ? responseJson.get("state").getAsString() : "";
                    if (state.equals("bcls_requestAdUrl_parse")) {
                        BaseTool.showNormalToast("反馈成功");
                    }
                } catch (Exception e) {
                    BaseTool.showNormalToast("反馈失败，请求失败");
                }
            }
        });
    }

    /**
     * Encrypts the payload with 3DES-CBC and returns a POST request to mAppConfig.webBridge, or
     * null if any step throws. The weekday is remapped so Monday is 1 and Sunday is 7. The digest
     * input is (year + month + day) * weekday: for example, parts that sum to 2050 on a Wednesday
     * (Calendar value 4, remapped to 3) give "6150".
     */
    public static Request clientRequest(String data) {
        long yytt = System.currentTimeMillis();
        try {
            // Key and IV are derived from the current date in Asia/Shanghai
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            calendar.setTimeInMillis(yytt);
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH) + 1;
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            int ww = calendar.get(Calendar.DAY_OF_WEEK);
            ww = (ww == 1) ? 7 : ww - 1;
            String yyd = BaseTool.getStrMD5(String.valueOf((yy + mm + dd) * ww));
            // The code needs a digest of at least 32 characters. The first 24 characters, read as
            // ISO-8859-1 bytes, form the 24-byte DESede key, and the next 8 form the 8-byte IV
            // that matches the cipher's block size.
            String key = yyd.substring(0, 24);
            String iv = yyd.substring(24, 32);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            SecretKeySpec desKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "DESede");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.ISO_8859_1));
            cipher.init(Cipher.ENCRYPT_MODE, desKeySpec, ivParameterSpec);
            byte[] result = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The body sent is Base64 ciphertext on one line, with no line breaks.
            data = Base64.encodeToString(result, Base64.NO_WRAP);

            // The k query value is an MD5 of the Base64 text followed by "decrypt" when its length
            // is odd and "encrypt" when it is even.
            String enc = (data.length() % 2 == 1) ? "decrypt" : "encrypt";
            String dd1 = data + enc;
            String ym = BaseTool.getStrMD5(dd1);
            // protect-timestamp carries the same clock reading used for the key, in seconds.
            // protect-anonymity carries the user key, or an empty string when there is none.
            return new Request.Builder()
                    .url(AppContext.getInstance().mAppConfig.webBridge + "?k=" + ym)
                    .header("protect-timestamp", String.valueOf(yytt / 1000))
                    .header("protect-anonymity", String.valueOf((AppContext.getInstance().AppUserKey != null) ? AppContext.getInstance().AppUserKey : ""))
                    .post(RequestBody.create(data, MediaType.parse("text/plain; charset=utf-8")))
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns page text into a JS literal. Text that parses as JSON is written back as re-serialised
     * JSON, so "123" becomes the number 123 and "[1,2]" an array. Text that fails to parse is
     * quoted as a string, and null becomes the literal null.
     */
    private static String toJsValue(String value) {
        Gson gson = new Gson();
        if (value == null) {
            return "null";
        }
        try {
            return gson.toJson(JsonParser.parseString(value));
        } catch (JsonParseException e) {
            return gson.toJson(value);
        }
    }

    /**
     * Checks login first by reading appConfig.userConfig.key from the main web view. If the user
     * is logged out, the X5 view shows its login sheet. If logged in, startX5AddUrl runs in the X5
     * view, and only in its callback is bcls_addFileUrl called in the main view and the
     * "webAddUrl" analytics event logged. Each hop runs on the UI thread of the activity that owns
     * that view.
     */
    @JavascriptInterface
    public void addUrlToFolder(String url) {
        String urlValue = toJsValue(url);
        AppContext.getInstance().getWebActivity().runOnUiThread(
                () -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:appConfig.userConfig.key", value -> {
                    // Results shorter than 32 characters, including a null result, count as logged
                    // out.
                    if (value == null || value.length() < 32) {//未登录，提示登录
                        AppContext.getInstance().getX5Activity().runOnUiThread(
                                () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:showLoginActionSheetFromAdd()", null)
                        );
                    } else {
                        AppContext.getInstance().getX5Activity().runOnUiThread(
                                () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:startX5AddUrl()", value1 -> {
                                    AppContext.getInstance().getWebActivity().runOnUiThread(
                                            () -> {
                                                AppContext.getInstance().getWebView().evaluateJavascript("javascript:bcls_addFileUrl(" + urlValue + "," + 1 + ")", null);
                                                MobclickAgent.onEvent(AppContext.getInstance().getX5Activity(), "webAddUrl");
                                            });
                                })
                        );
                    }
                })
        );
    }

    /**
     * Runs a userscript HTTP request natively. url is required; data defaults to empty. method
     * defaults to post when data is present and to get otherwise, so {"url":u,"data":"a=1"} is
     * posted. Any method other than GET, in any letter case, is sent as POST with data as
     * text/plain, so "PUT" also becomes POST. The onload, onerror and onloadstart flags say which
     * page callbacks to invoke.
     */
    @JavascriptInterface
    public void GM_xmlhttpRequest(String data) {
        JsonObject gmParams = JsonParser.parseString(data).getAsJsonObject();
        String url = (gmParams.get("url") != null) ? gmParams.get("url").getAsString() : null;
        if (url == null) {
            BaseTool.showNormalToast("脚本请求地址错误");
            return;
        }
        String gmData = (gmParams.get("data") != null) ? gmParams.get("data").getAsString() : "";
        String gmMethod = (gmParams.get("method") != null) ? gmParams.get("method").getAsString() : (gmData.length() > 0 ? "post" : "get");
        JsonObject gmHeaders = (gmParams.get("headers") != null) ? gmParams.get("headers").getAsJsonObject() : new JsonObject();
        // A missing flag means the page gets no callback of that kind.
        boolean gmOnload = (gmParams.get("onload") != null) ? gmParams.get("onload").getAsBoolean() : false;
        boolean gmOnerror = (gmParams.get("onerror") != null) ? gmParams.get("onerror").getAsBoolean() : false;
        boolean gmOnloadstart = (gmParams.get("onloadstart") != null) ? gmParams.get("onloadstart").getAsBoolean() : false;

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(8, TimeUnit.SECONDS)//设置读取超时时间
                // As in a browser, a page reaches no local or private host directly, nor by a redirect
                .addNetworkInterceptor(chain -> {
                    Route route = chain.connection().route();
                    InetAddress target = route.socketAddress().getAddress();
                    if (route.proxy().type() == Proxy.Type.DIRECT && (target.isLoopbackAddress() || target.isSiteLocalAddress() || target.isLinkLocalAddress()
                            || target.isAnyLocalAddress() || (target instanceof Inet6Address && (target.getAddress()[0] & 0xfe) == 0xfc))) {
                        throw new IOException("local address refused: " + target.getHostAddress());
                    }
                    return chain.proceed(chain.request());
                })
                .build();

        Headers.Builder headerBuild = new Headers.Builder();
        // Each header value must be a JSON primitive for getAsString. OkHttp's Headers.Builder
        // rejects names or values with characters it does not allow, and that exception escapes
        // this bridge call before any request is sent.
        for (String key : gmHeaders.keySet()) {
            headerBuild.add(key, gmHeaders.get(key).getAsString());
        }
        Headers headers = headerBuild.build();

        Request.Builder requestBuild = new Request.Builder();

        // The onloadstart callback is posted before the request is built or queued.
        if (gmOnloadstart) {
            AppContext.getInstance().getX5Activity().runOnUiThread(
                    () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:_GM_.callback." + "GM_xmlhttpRequest.onloadstart()", null)
            );
        }
        // A blocking wait dialog is shown for the request; both the failure and response callbacks
        // dismiss it.
        WaitDialog.show("脚本请求中").setOnBackPressedListener(new OnBackPressedListener<WaitDialog>() {
            @Override
            public boolean onBackPressed(WaitDialog dialog) {
                return true;
            }
        });
        Request request;
        if (gmMethod.toUpperCase().equals("GET")) {
            request = requestBuild
                    .url(url)
                    .headers(headers)
                    .get()
                    .build();
        } else {
            request = requestBuild
                    .url(url)
                    .headers(headers)
                    .post(RequestBody.create(gmData, MediaType.parse("text/plain; charset=utf-8")))
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WaitDialog.dismiss();
                // A failed connection, including a local address refused by the interceptor,
                // reaches the page only when it asked for onerror.
                if (gmOnerror) {
                    AppContext.getInstance().getX5Activity().runOnUiThread(
                            () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:_GM_.callback." + "GM_xmlhttpRequest.onerror()", null)
                    );
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whatever the status code, so an error page's text is still
                // passed to onload as a normal response.
                String responseText = response.body().string();
                WaitDialog.dismiss();
                // Only responseText is given to the page; status and response headers are not
                // passed on.
                if (gmOnload) {
                    // Hand the body over as an escaped JS string literal
                    String responseLiteral = new Gson().toJson(responseText);
                    AppContext.getInstance().getX5Activity().runOnUiThread(
                            () -> AppContext.getInstance().getX5WebView().evaluateJavascript("javascript:_GM_.callback." + "GM_xmlhttpRequest.onload({responseText:" + responseLiteral + "})", null)
                    );
                }
            }
        });
    }

}
