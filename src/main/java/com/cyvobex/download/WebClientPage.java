/*
 * Shows a URL taken from the intent in an X5 web view, blocks ad requests, collects the video
 * streams and torrent files the page requests, and injects the bridge's helper scripts when each
 * page finishes loading. PageClient resets the per-page state on page start. EventBus messages
 * from the bridge open download confirmations, reload pages, inject the scripts again and hand
 * links to the main page. The static show methods reach the live activity through AppContext, and
 * the static nowClickUrl and nowClickUrls let only one resource lookup run at a time until a sheet
 * is dismissed and clears both.
 */
package com.cyvobex.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.servertransaction.ClientService;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvobex.download.configapi.AdBlocker;
import com.cyvobex.download.configapi.AdBlockerJump;
import com.cyvobex.download.configapi.CustomAdapterUrlInfoList;
import com.cyvobex.download.configapi.CustomAdapterUrlsInfoList;
import com.cyvobex.download.configapi.MessageEventBus;
import com.cyvobex.download.configapi.UrlFastListAdapter;
import com.cyvobex.download.configapi.url_Info_item;
import com.cyvobex.download.configapi.url_fast_list;
import com.cyvobex.download.configapi.urls_Info_item;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The in-app browser: an X5 page with ad blocking, the page bridge and its helper scripts.
 */
public class WebClientPage extends AppCompatActivity {
    // Throttle, in ms, of the id/class scan on DOM changes (js/idsClasses.js)
    public static final long ADBASETIME = 3000;
    // The url (or JSON array of urls) whose resource info is being fetched or shown
    private static String nowClickUrl, nowClickUrls;

    private WebView x5;
    private JsInterface_browser jsBrowser;
    private TextView adNum, foundText;
    /**
     * Volatile because request interception reads it off the main thread while onPageStarted
     * writes it on the main thread.
     */
    private volatile String pageUrl = "";
    /**
     * A synchronized list; loops over it must also hold its lock, as sniff and showFoundList do.
     */
    private final List<url_fast_list> found = Collections.synchronizedList(new ArrayList<>());

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_client_page);
        x5 = findViewById(R.id.webx5);
        adNum = findViewById(R.id.web_ad_num);
        foundText = findViewById(R.id.web_url_text);
        foundText.setOnClickListener(v -> showFoundList());
        findViewById(R.id.web_monkey_menu).setOnClickListener(v -> showMonkeyMenu());
        // Lets the static show methods and the bridge find this page; onDestroy undoes it.
        AppContext.getInstance().setX5Activity(this, x5);
        WebSettings settings = x5.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        jsBrowser = new JsInterface_browser(this, x5);
        x5.addJavascriptInterface(jsBrowser, getString(R.string.clientFace));
        x5.setWebViewClient(new PageClient());
        // Subscribes onMessageEvent; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        x5.loadUrl(getIntent().getStringExtra("url"));
    }

    private class PageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // AdBlockerJump is tried first and AdBlocker only when it lets the URL pass. A match
            // answers with an empty resource, so the real request is never made.
            if (AdBlockerJump.isAdUrl(pageUrl, url, adNum) || AdBlocker.isAdUrl(pageUrl, url, adNum)) {
                return AdBlocker.createEmptyResource();
            }
            // Only requests that were not blocked are sniffed; returning null lets the web view
            // load them normally.
            sniff(url);
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageUrl = url;
            // Clears the rule of the previous page; injectScripts falls back to this value when
            // canAdCss finds no rule for the URL.
            AdBlockerJump.RUNNING_AD_RULE = "";
            // This runs on the main thread while sniff may add items from the request thread; the
            // synchronized list keeps the two apart.
            found.clear();
            foundText.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectScripts(url);
        }
    }

    // Keeps video streams and torrent files the page requests, for the found-resources sheet
    private void sniff(String url) {
        String path = String.valueOf(Uri.parse(url).getPath()).toLowerCase(Locale.ROOT);
        String type = path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".flv") ? "网页视频"
                : path.endsWith(".torrent") ? "种子" : null;
        if (type == null) return;
        // Check and add under one lock, so the same URL requested twice at once is still listed
        // once.
        synchronized (found) {
            for (url_fast_list item : found) {
                if (item.m_url.equals(url)) return;
            }
            url_fast_list item = new url_fast_list();
            item.m_type = type;
            item.m_name = ClientService.getUrlFileName(url);
            item.m_url = url;
            found.add(item);
        }
        // The label is a view, so it is changed on the main thread.
        runOnUiThread(() -> {
            foundText.setText("资源 " + found.size());
            foundText.setVisibility(View.VISIBLE);
        });
    }

    private void injectScripts(String url) {
        if (url == null) return;
        // Injection order: userscript API, ad base, then the ad rules.
        jsBrowser.initGMApi();
        jsBrowser.initAdBase();
        String rule = AdBlockerJump.canAdCss(url);
        // A rule for this URL wins; with none, the rule kept by AdBlockerJump for the running page
        // is used, which onPageStarted has reset to empty.
        jsBrowser.initAdApi(rule.isEmpty() ? AdBlockerJump.RUNNING_AD_RULE : rule);
        String host = Uri.parse(url).getHost();
        // A URL without a host, such as about:blank, gives an empty host that matches none of the
        // checks below.
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        // Substring tests, so subdomains match too, and more than one site script can be injected
        // for the same host.
        if (host.contains("mukaku")) jsBrowser.initMukaku();
        if (host.contains("hanxiucao")) jsBrowser.initHanXiuCao();
        if (host.contains("porn")) jsBrowser.initPorn();
        if (host.contains("115.com")) jsBrowser.init115share();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEventBus e) {
        if (e.mType.equals("setX5AddDownload")) {
            showDownloadConfirm(e.mMessage, e.mMessage2);
        } else if (e.mType.equals("errorPageClick")) {
            x5.loadUrl(e.mMessage);
        } else if (e.mType.equals("notifyUrlChanged")) {
            // Injects the scripts again for the web view's current URL.
            injectScripts(x5.getUrl());
        } else if (e.mType.equals("add115")) {
            // Hands the link to the main page's web view as a JSON-quoted JS string argument.
            AppContext.getInstance().getWebView().evaluateJavascript("javascript:add115FromX5(" + new Gson().toJson(e.mMessage) + ")", null);
        }
    }

    private void showDownloadConfirm(String url, String name) {
        // The dialog shows the name as its title and the URL on the size line; OK closes it before
        // the download starts.
        CustomDialog.show(new OnBindView<CustomDialog>(R.layout.layout_download_webview) {
            @Override
            public void onBind(CustomDialog dialog, View v) {
                ((TextView) v.findViewById(R.id.webview_dialog_title)).setText(name);
                ((TextView) v.findViewById(R.id.webview_dialog_size)).setText(url);
                v.findViewById(R.id.webview_dialog_cancel).setOnClickListener(b -> dialog.dismiss());
                v.findViewById(R.id.webview_dialog_ok).setOnClickListener(b -> {
                    dialog.dismiss();
                    AppContext.getInstance().xlInterface.startDownElseWithName(url, name);
                });
            }
        });
    }

    // The sheet of sniffed resources: play or download a stream, look up a torrent's contents
    private void showFoundList() {
        // A copy taken under the lock, so the adapter's list doesn't change while sniff keeps
        // adding.
        List<url_fast_list> items;
        synchronized (found) {
            items = new ArrayList<>(found);
        }
        BottomDialog.show(new OnBindView<BottomDialog>(R.layout.layout_url_info_fast) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                ((TextView) v.findViewById(R.id.urlfastinfo_title)).setText("发现" + items.size() + "个资源");
                RecyclerView list = v.findViewById(R.id.urlfastinfo_list);
                list.setLayoutManager(new LinearLayoutManager(v.getContext()));
                UrlFastListAdapter adapter = new UrlFastListAdapter(v.getContext(), items);
                adapter.setOnItemPlayClickListener((position, item) -> {
                    dialog.dismiss();
                    jsBrowser.playUrl(item.m_url, pageUrl);
                });
                adapter.setOnItemClickListener((position, item) -> {
                    if (item.m_type.equals("网页视频")) {
                        dialog.dismiss();
                        AppContext.getInstance().xlInterface.startDownElseWithName(item.m_url, item.m_name);
                    } else if (nowClickUrls == null) {
                        JsonArray urls = new JsonArray();
                        urls.add(item.m_url);
                        nowClickUrls = urls.toString();
                        WaitDialog.show("查询中");
                        jsBrowser.seeFindTorrentInfos(dialog, nowClickUrls);
                    }
                });
                list.setAdapter(adapter);
            }
        }).setDialogLifecycleCallback(clearOnDismiss());
    }

    // The commands the page's userscripts registered (GM_registerMenuCommand); a pick runs its function
    private void showMonkeyMenu() {
        // Ids are copied once, so the row index picked maps to the same id whose caption was
        // shown.
        List<String> ids = new ArrayList<>(AppContext.getInstance().monkeyMenu.keySet());
        String[] captions = new String[ids.size()];
        for (int i = 0; i < captions.length; i++) captions[i] = AppContext.getInstance().monkeyMenu.get(ids.get(i));
        new AlertDialog.Builder(this).setItems(captions, (dialog, which) ->
                x5.evaluateJavascript("javascript:_GM_.menu[" + new Gson().toJson(ids.get(which)) + "]()", null)).show();
    }

    /**
     * Wraps each selector in backticks and joins them with commas: ["#ad", ".bar"] gives
     * `#ad`,`.bar`; an empty list gives "".
     */
    public static String changeArrayToHideEle(List<String> selectors) {
        StringBuilder sb = new StringBuilder();
        for (String selector : selectors) {
            if (sb.length() > 0) sb.append(",");
            sb.append("`").append(selector).append("`");
        }
        return sb.toString();
    }

    // Closing a resource sheet ends the lookup it was showing
    private static DialogLifecycleCallback<BottomDialog> clearOnDismiss() {
        return new DialogLifecycleCallback<BottomDialog>() {
            @Override
            public void onDismiss(BottomDialog dialog) {
                // Both are cleared whichever sheet closed, including a lookup started from another
                // sheet.
                setnullnowclickurl();
                setnullnowclickurls();
            }
        };
    }

    public static void setnullnowclickurl() {
        nowClickUrl = null;
    }

    public static void setnullnowclickurls() {
        nowClickUrls = null;
    }

    // One resource: {"url","title","size","files":[{"title","size"}]}; OK downloads it
    public static void showBottomUrlInfo(String jsonObject) {
        // Parsing runs on the caller's thread and the sheet is shown on the activity's thread. Any
        // missing key makes get(...) return null, and the call that follows it throws.
        Activity activity = AppContext.getInstance().getX5Activity();
        JsonObject info = JsonParser.parseString(jsonObject).getAsJsonObject();
        String url = info.get("url").getAsString();
        String title = info.get("title").getAsString();
        long size = info.get("size").getAsLong();
        List<url_Info_item> files = new ArrayList<>();
        for (JsonElement f : info.getAsJsonArray("files")) {
            JsonObject file = f.getAsJsonObject();
            files.add(new url_Info_item(file.get("title").getAsString(), file.get("size").getAsLong()));
        }
        // Set before the sheet shows, so list taps in the several-resources sheet are ignored
        // until a dismiss clears it.
        nowClickUrl = url;
        activity.runOnUiThread(() -> BottomDialog.show(new OnBindView<BottomDialog>(R.layout.layout_url_info) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                ((TextView) v.findViewById(R.id.urlinfo_title)).setText(title);
                ((TextView) v.findViewById(R.id.urlinfo_info)).setText("包含" + files.size() + "个文件," + bytesFormat(size));
                ((ListView) v.findViewById(R.id.urlinfo_list)).setAdapter(new CustomAdapterUrlInfoList(activity, R.layout.item_url_list, files));
                v.findViewById(R.id.urlinfo_cancel_btn).setOnClickListener(b -> dialog.dismiss());
                v.findViewById(R.id.urlinfo_ok_btn).setOnClickListener(b -> {
                    dialog.dismiss();
                    AppContext.getInstance().xlInterface.startDownElseWithName(url, title);
                });
            }
        }).setDialogLifecycleCallback(clearOnDismiss()));
    }

    // Several resources: [{"url","title","size","count"}]; a tap shows one's files, OK downloads all
    public static void showBottomUrlsInfo(String jsonArray) {
        // The registered X5 activity must be a WebClientPage, because the tap handler uses its
        // jsBrowser.
        WebClientPage activity = (WebClientPage) AppContext.getInstance().getX5Activity();
        JsonArray array = JsonParser.parseString(jsonArray).getAsJsonArray();
        List<urls_Info_item> items = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // Sum of the resources' sizes for the header; for example 700 MB and 1.5 GB make "2.2 GB".
        long total = 0;
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            items.add(new urls_Info_item(o.get("title").getAsString(), o.get("size").getAsLong(), o.get("count").getAsInt()));
            urls.add(o.get("url").getAsString());
            total += o.get("size").getAsLong();
        }
        long totalSize = total;
        activity.runOnUiThread(() -> BottomDialog.show(new OnBindView<BottomDialog>(R.layout.layout_urls_info) {
            @Override
            public void onBind(BottomDialog dialog, View v) {
                ((TextView) v.findViewById(R.id.urlsinfo_title)).setText("发现" + items.size() + "个资源");
                ((TextView) v.findViewById(R.id.urlsinfo_info)).setText(bytesFormat(totalSize));
                ListView list = v.findViewById(R.id.urlsinfo_list);
                list.setAdapter(new CustomAdapterUrlsInfoList(activity, R.layout.item_urls_list, items));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    // Only one lookup at a time: taps are ignored until a dismiss resets
                    // nowClickUrl.
                    if (nowClickUrl != null) return;
                    nowClickUrl = urls.get(position);
                    WaitDialog.show("查询中");
                    activity.jsBrowser.seeFindTorrentInfo(nowClickUrl);
                });
                v.findViewById(R.id.urlsinfo_cancel_btn).setOnClickListener(b -> dialog.dismiss());
                v.findViewById(R.id.urlsinfo_ok_btn).setOnClickListener(b -> {
                    dialog.dismiss();
                    // urls and items are filled in the same loop, so index i pairs each URL with
                    // its own title.
                    for (int i = 0; i < urls.size(); i++) {
                        AppContext.getInstance().xlInterface.startDownElseWithName(urls.get(i), items.get(i).m_title);
                    }
                });
            }
        }).setDialogLifecycleCallback(clearOnDismiss()));
    }

    public static String bytesFormat(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int i = 0;
        // Divides by 1024 until the value is under 1024 or GB is reached: 1536 gives "1.5 KB",
        // 1023 stays "1023 B", and 5 TB shows as "5120.0 GB".
        for (; value >= 1024 && i < units.length - 1; i++) value /= 1024;
        return i == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[i]);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is none.
        if (x5.canGoBack()) {
            x5.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Cleared only if this is still the registered page, so a newer WebClientPage that
        // registered itself keeps its entry.
        if (AppContext.getInstance().getX5Activity() == this) {
            AppContext.getInstance().setX5Activity(null, null);
        }
        // Destroyed after the bus and AppContext entries are removed, so no event or static call
        // reaches a destroyed view.
        x5.destroy();
        super.onDestroy();
    }
}
