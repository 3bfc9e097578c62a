/*
 * Parses newline-separated ad rule text into Aho-Corasick tries and lookup maps, and passes plain
 * filter lines to the shared adblock engine. It then answers per-page and per-request questions
 * about ads. init must run first: it fills TRIE_CSS, TRIE_RESOURCE_KEY, the two selector maps and
 * CLOUD_RULE, all of them static and shared by every method. canAdCss picks hiding selectors for a
 * page, while isAdUrl and isAdXhr ask the engine whether a request is blocked. canAdCss and
 * isAdUrl both record the chosen selectors in RUNNING_AD_RULE, and answers that depend on the
 * engine stay negative or empty until it reports isInit.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.MainActivity;
import com.cyvobex.download.WebClientPage;
import com.cyvolio.android.adblock.RustAdblockEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

public class AdBlockerJump {
    private static Trie TRIE_CSS;
    private static Trie TRIE_RESOURCE_KEY;
    /**
     * Maps a host or an engine filter string to its formatted selector list; host-field and
     * cloud-field entries share this map, so a repeated key keeps the value from the last rule
     * line read, and init never clears it.
     */
    private static HashMap<String, String> adCssMap = new HashMap<>();
    private static HashMap<String, String> adResourceKeyMap = new HashMap<>();
    /**
     * Engine filter text, one rule per line, built from cloud hosts and from every line not
     * starting with @; it only grows across init calls.
     */
    private static String CLOUD_RULE = "";
    /**
     * Set once the engine has received CLOUD_RULE, so addCloudRule sends it at most once.
     */
    private static boolean adInitSuccess = false;
    /**
     * Selector list most recently chosen by canAdCss, or by isAdUrl while it was still empty;
     * nothing in this class resets it to empty.
     */
    public static String RUNNING_AD_RULE = "";

    public static synchronized void init(String adCss) {
        if (adCss==null||adCss.trim().isEmpty()){
            adCss = "\n@173647.com,//yqk,m.yqk,m.533851.com@v2/api/basic/init@@@" +
                    ".notice-module,.download.flex-r-b-c,.swiper-list,.module-list a:nth-child(n+6),.fotter-ctrl,.comment-bottom.flex-r-s-c,.receive-vip-btn," +
                    ".index-swiper .custom-image-box img,.tv-footer,.iconfont.icon-huazhonghua,.tab-view,.van-swipe .van-swipe__track > div:nth-child(2):nth-last-child(2)," +
                    ".top-bar-left .nav-list li a[href='/'],.type-playPower li:nth-child(n+2),.iconfont.icon-fenxiang,.van-floating-bubble" +
                    "\n@mukaku@@@@" +
                    ".logo,.user,.announcement-section.modern-section,.footercontainer,.ratings,#nprogress,.readable-mediainfo.modern-section,.torrent-file-list" +
                    "\n@seedhub.cc@@@@" +
                    ".warning.custom-block,.tip.custom-block,#thunder,#subtitle,div[style='margin-top: 2rem; padding-right: 1rem; font-size: 12px; text-align: right;'],#picture,.pictures,#recommend";

        }else{
            adCss = adCss+"\n";
        }

        String[] adResources = adCss.split("\n");
        Trie.TrieBuilder trieCssBuilder = Trie.builder();
        Trie.TrieBuilder trieResourceBuilder = Trie.builder();
        Trie.TrieBuilder trieXhrBuilder = Trie.builder();
        for (String adResource : adResources) {
            if (adResource == null || adResource.trim().isEmpty()) {
                continue;
            }
            if (adResource.startsWith("@")) {
                // An @-rule must split into exactly six parts with an empty first part; for
                // example @a.com,b.com@@@@.x,.y gives "", "a.com,b.com", "", "", "", ".x,.y". Any
                // other count drops the whole line silently, whether selectors contain @ or the
                // line ends in @ (split discards trailing empty parts).
                String[] adRules = adResource.split("@");
                if (adRules.length==6){
                    String hostList = adRules[1].trim();
                    String cloudStr = adRules[2].trim();

                    String keyword = adRules[3].trim();
                    String urlXhrStr = adRules[4].trim();



                    String hideEleRules = formatCssSelectors(adRules[5].trim());
                    if (!urlXhrStr.isEmpty()) {
                        // A nonempty XHR field marks the stored selector value with the SYXHR
                        // prefix, which then reaches adCssMap, adResourceKeyMap and
                        // RUNNING_AD_RULE unchanged.
                        hideEleRules = "SYXHR" + hideEleRules;
                    }
                    if (!hostList.isEmpty()) {
                        String[] hostListSpilt = hostList.split(",");
                        for (String host : hostListSpilt) {
                            if (host == null || host.trim().isEmpty()) {
                                continue;
                            }
                            // Host keywords enter the trie exactly as written, while canAdCss
                            // lowercases the URL it searches, so hosts must be given in lower case
                            // to match.
                            trieCssBuilder.addKeyword(host);
                            adCssMap.put(host, hideEleRules);
                        }
                    }
                    if (!cloudStr.isEmpty()) {
                        String[] hostListSpilt = cloudStr.split(",");
                        for (String host : hostListSpilt) {
                            if (host == null || host.trim().isEmpty()) {
                                continue;
                            }
                            // Cloud entries are not added to TRIE_CSS; they become engine filters,
                            // and their map entry lets isAdUrl recover selectors from the filter
                            // that the engine reports as matched.
                            CLOUD_RULE = CLOUD_RULE + host + "\n";
                            adCssMap.put(host, hideEleRules);
                        }
                    }
                   if (!keyword.isEmpty()) {
                       String[] keywordSplit = keyword.split(",");
                       for (String key : keywordSplit) {
                           if (key == null || key.trim().isEmpty()) {
                               continue;
                           }
                           trieResourceBuilder.addKeyword(key);
                           adResourceKeyMap.put(key, hideEleRules);
                       }
                   }
                    if (!urlXhrStr.isEmpty()) {
                        String[] xhrKeywordSplit = urlXhrStr.split(",");
                        for (String s : xhrKeywordSplit) {
                            if (s == null || s.trim().isEmpty()) {
                                continue;
                            }
                            trieXhrBuilder.addKeyword(s);
                        }
                    }
                }
            } else {
                // Lines without a leading @ reach the engine verbatim after trimming.
                CLOUD_RULE = CLOUD_RULE + adResource.trim() + "\n";
            }
        }
        TRIE_CSS = trieCssBuilder.build();
        TRIE_RESOURCE_KEY = trieResourceBuilder.build();
        addCloudRule();
    }

    private static void addCloudRule() {
        // Sends only when there is rule text, nothing has been sent before, and the engine object
        // exists; rules appended by a later init after the first send are not forwarded.
        if (!CLOUD_RULE.isEmpty() && !adInitSuccess && MainActivity.rustAdblockEngine != null) {
            adInitSuccess = true;
            MainActivity.rustAdblockEngine.add(CLOUD_RULE);
        }
    }

    public static synchronized boolean adInitSuccess() {
        if (MainActivity.rustAdblockEngine!=null && MainActivity.rustAdblockEngine.isInit()) {
            addCloudRule();
            return true;
        }
        return false;
    }


    /**
     * Reads the whole asset as UTF-8 in 8192-char chunks; a missing asset or any read error
     * returns the empty string, the same as an empty file.
     */
    public static String readTxtFromAssets(Context ctx, String fileName) {
        // 创建一个StringBuilder用于拼接文件内容
        StringBuilder content = new StringBuilder();

        // 使用try-with-resources来确保输入流能被自动关闭
        try (InputStream inputStream = ctx.getAssets().open(fileName);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            // 分块读取文本并拼接到StringBuilder中
            char[] buf = new char[8192];
            int len;
            while ((len = reader.read(buf)) != -1) {
                content.append(buf, 0, len);
            }

        } catch (IOException e) {
            return "";
        }

        // 返回文件内容的字符串形式
        return content.toString();
    }

    /**
     * Uses the same chunked UTF-8 read but from the file system; a missing path, a directory or
     * any IOException yields the empty string.
     */
    public static String readTxtFromPath(String path) {
        File file = new File(path);
        if (!file.exists()||!file.isFile()){
            return "";
        }
        // 创建一个StringBuilder用于拼接文件内容
        StringBuilder content = new StringBuilder();

        // 使用try-with-resources来确保输入流能被自动关闭
        try (InputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            // 分块读取文本并拼接到StringBuilder中
            char[] buf = new char[8192];
            int len;
            while ((len = reader.read(buf)) != -1) {
                content.append(buf, 0, len);
            }

        } catch (IOException e) {
            return "";
        }

        // 返回文件内容的字符串形式
        return content.toString();
    }

    /**
     * 处理规则
     * 1. 将逗号分隔的选择器转换为用反引号包裹、逗号分隔的格式
     * @param hideEleRules 原始选择器字符串
     * @return 处理后的选择器字符串
     */
    private static String formatCssSelectors(String hideEleRules) {
        if (hideEleRules == null || hideEleRules.trim().isEmpty()) {
            return "";
        }

        // 按逗号分割规则
        String[] selectors = hideEleRules.split(",");
        StringBuilder formattedRules = new StringBuilder();

        // Wraps each nonblank selector in backticks unless it already has one on that side; for
        // example " .a , `.b` " becomes `.a`,`.b`.
        for (int i = 0; i < selectors.length; i++) {
            String selector = selectors[i].trim();
            if (selector.isEmpty()) {
                continue;
            }

            // 确保选择器有正确的反单引号格式
            if (!selector.startsWith("`")) {
                formattedRules.append("`");
            }

            formattedRules.append(selector);

            if (!selector.endsWith("`")) {
                formattedRules.append("`");
            }

            // 如果不是最后一个元素，添加逗号分隔
            if (i < selectors.length - 1) {
                formattedRules.append(",");
            }
        }

        return formattedRules.toString();
    }

    /**
     * Returns "" if init has not run. A host match in the url takes priority; the engine's hiding
     * selectors are asked for only when no host matches and the engine is ready. Either result
     * also becomes RUNNING_AD_RULE. url must not be null.
     */
    public static synchronized String canAdCss(String url) {
        String hideEleRules = "";
        if (TRIE_CSS != null) {
            Collection<Emit> find = TRIE_CSS.parseText(url.toLowerCase());
            if (!find.isEmpty()) {
                // When several hosts occur in the URL, only the keyword of the first emit returned
                // decides the selectors.
                String val = adCssMap.get(find.iterator().next().getKeyword());
                if (val != null) {
                    RUNNING_AD_RULE = val;
                    hideEleRules = val;
                }
            } else if (MainActivity.rustAdblockEngine != null && MainActivity.rustAdblockEngine.isInit()) {
                List<String> eleRules = MainActivity.rustAdblockEngine.getElementHidingSelectors(url);
                if (eleRules != null && !eleRules.isEmpty()) {
                    RUNNING_AD_RULE = WebClientPage.changeArrayToHideEle(eleRules);
                    hideEleRules= RUNNING_AD_RULE;
                }
            }
        }
        // When nothing matches, the return is empty but RUNNING_AD_RULE keeps its earlier value.
        return hideEleRules;
    }

    public static synchronized boolean isAdXhr(String xhr) {
        if (xhr == null) {
            return false;
        }
        if (MainActivity.rustAdblockEngine==null||!MainActivity.rustAdblockEngine.isInit()){
            return false;
        }
        // The XHR URL is given as both the request URL and the source URL.
        return MainActivity.rustAdblockEngine.isBlocked(xhr, xhr).isBlock;
    }

    public static synchronized boolean isAdUrl(String pageUrl, String url, TextView view) {
        // These are substring checks, so a URL containing .ts, .key, .m3u8 or .flv anywhere, not
        // only as an extension, is never blocked or counted.
        if (url.contains(".ts")||url.contains(".key")||url.contains(".m3u8")||url.contains(".flv")){
            return false;
        }
        // 非 http 链接直接视为广告
        if (!url.startsWith("http")) {
            adSuccess(view);
            return true;
        }
        if (MainActivity.rustAdblockEngine==null||!MainActivity.rustAdblockEngine.isInit()){
            return false;
        }

        boolean isAd = false;
        RustAdblockEngine.BlockInfo blockInfo = MainActivity.rustAdblockEngine.isBlocked(url, pageUrl);
        if (blockInfo.isBlock) {
            // Selectors come from the matched filter only while RUNNING_AD_RULE is empty, so the
            // first recorded rule holds until canAdCss overwrites it.
            if(RUNNING_AD_RULE.isEmpty()&&adCssMap.containsKey(blockInfo.filter)){
                RUNNING_AD_RULE = adCssMap.get(blockInfo.filter);
            }
            isAd = true;
        }

        // This keyword lookup runs whether or not the engine blocked the URL, so it can set
        // RUNNING_AD_RULE without the request being counted as an ad.
        if (TRIE_RESOURCE_KEY != null&&RUNNING_AD_RULE.isEmpty()) {
            Emit res = TRIE_RESOURCE_KEY.firstMatch(url);
            if (res != null && adResourceKeyMap.containsKey(res.getKeyword())) {
                RUNNING_AD_RULE = adResourceKeyMap.get(res.getKeyword());
            }
        }
        if (isAd){
            adSuccess(view);
        }
        return isAd;
    }

    /**
     * Increments the counter on the calling thread and posts the label update to the web view's
     * thread; the posted task reads adStep when it runs, so it may show a later count. view must
     * not be null.
     */
    private static void adSuccess(TextView view){
        AppContext.adStep++;
        AppContext.getInstance().getX5WebView().post(() -> {
            if (view.getVisibility()==View.GONE){
                view.setVisibility(View.VISIBLE);
            }
            view.setText(String.valueOf(AppContext.adStep));
        });
    }



}
