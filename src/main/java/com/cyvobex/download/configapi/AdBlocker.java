/*
 * Decides whether a web request is an ad and supplies an empty response to serve in its place.
 * init fills a static host set from newline-separated rules, and isAdHost matches a host or its
 * last two labels against it. isAdUrl first blocks any cross-host request on an explicit port
 * above 443, unless the page URL contains "cilido", and shows a running count in a TextView on the
 * UI thread.
 */
package com.cyvobex.download.configapi;

import android.view.View;
import android.widget.TextView;

import com.cyvobex.download.AppContext;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * 广告过滤器
 */
public class AdBlocker {
    /**
     * Shared by init and isAdHost, so rules must be loaded before checks.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>();

    /**
     * 根据广告规则写入 AD_HOSTS, 每行一条规则
     */
    public static void init(String ad) {
        // Each call only adds rules; blank lines become an empty entry.
        String[] ruleList = ad.split("\n");

        for (String rule : ruleList) {
            AD_HOSTS.add(rule);
        }
    }

    /**
     * 是否是广告
     */
    public static boolean isAdUrl(String focusUrl, String destUrl, TextView view)  {
        try {
            URL focusUrls = new URL(focusUrl);
            URL destUrls = new URL(destUrl);

            // 跨域广告屏蔽
            String host = destUrls.getHost();
            // getPort returns -1 without an explicit port, so default-port requests skip this
            // branch.
            if(!focusUrls.getHost().equals(destUrls.getHost()) && destUrls.getPort() > 443 && !focusUrl.contains("cilido")){
                AppContext.getInstance().adStep ++;
                // 主线程
                AppContext.getInstance().getX5Activity().runOnUiThread(() -> {
                    view.setVisibility(View.VISIBLE);
                    view.setText(String.valueOf(AppContext.getInstance().adStep));
                });
                return true;
            }

            // 普通广告屏蔽
            return isAdHost(host);
        }catch (MalformedURLException e){
            // A malformed URL on either side counts as not an ad.
            return false;
        }
    }

    /**
     * 主机是否在阻止列表里<br>
     * 匹配二级域名
     */
    public static boolean isAdHost(String host) {
        if (AD_HOSTS.contains(host)) {
            return true;
        }
        // 找到倒数第二个'.'的索引
        int indexOfSecondLevelPeriod = host.lastIndexOf('.', host.lastIndexOf('.') - 1);
        // 截取二级域名
        String secondLevelDomain = host.substring(indexOfSecondLevelPeriod + 1);
        if (AD_HOSTS.contains(secondLevelDomain)) {
            return true;
        }
        return false;
    }

    /**
     * 创建一个空的资源响应
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }
}
