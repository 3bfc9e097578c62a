package com.cyvobex.download;

import android.app.Activity;
import android.app.servertransaction.ClientHelper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvobex.download.configapi.fileutil;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.base.IPermission;
import com.cyvolio.downloadlib.XLDownloadManager;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

/**
 * Has no layout; all of its work happens in onCreate.
 */
public class intentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getData is null when the activity is launched without data. Then send2MainData becomes
        // "", falls through to the final else, and MainActivity receives "none" for every value
        // except refapk.
        Uri uri = getIntent().getData();
        String send2MainData = uri != null ? uri.toString() : "";
        if (send2MainData.startsWith("bclsclient://")) {
            String extractUrl = uri.getQueryParameter("client");
            if (extractUrl == null) extractUrl = "";
            send2MainData =extractUrl.length() > 0 ? url_decode(extractUrl) : extractUrl;
        }

        // Stays "none" unless a branch below assigns it. The catch block resets only openName and
        // openUrl, so openType keeps whatever value it had reached before the exception.
        String openType = "none"; //web or none or download or aplayer or addUrl2Folder
        String openName = getUrlName(send2MainData);
        String openUrl = "none";
        // Empty when the reflective read fails.
        String refapk = reflectGetReferrer();//映射获取调用者的包名
        // Used only by the local-file branch.
        List<IPermission> savePermission = BaseTool.setSavePermission();

        try {
            if (send2MainData.startsWith("http://") || send2MainData.startsWith("https://")) {
                openUrl = send2MainData;
                String send2MainFileType = BaseTool.checkStringType(openName);

                // Anything that is not an .apk and has type "other" opens as a web page.
                // Everything else, including any non-"other" type, is downloaded.
                if (!openName.endsWith(".apk") && send2MainFileType.equals("other")) {
                    openType = "web";
                } else {
                    openType = "download";
                }

                // Checked after the web/download choice, so a "video" type always ends as
                // "aplayer", and its name is URL-decoded once more.
                if (send2MainFileType.equals("video")) {
                    openType = "aplayer";
                    openName = url_decode(openName);
                }

            } else if (send2MainData.startsWith("magnet:?xt") || send2MainData.startsWith("ed2k://") || send2MainData.startsWith("ftp://") || send2MainData.startsWith("thunder://")) {
                // These schemes are forwarded unchanged for MainActivity to add as a task.
                openType = "addUrl2Folder";
                openUrl = send2MainData;
            } else if (send2MainData.length() >= 8) {//以上条件都不满足 说明是文件路径
                // The permission request is asynchronous. The callback builds and sends its own
                // intent, and the return below keeps the final startActivity from also firing.
                if (!XXPermissions.isGrantedPermissions(intentActivity.this, savePermission)) {
                    XXPermissions.with(intentActivity.this)
                            .permissions(savePermission)
                            .interceptor(new PermissionInterceptor())
                            .description(new PermissionDescription())
                            .request((permissions, denied) -> {
                                if (!denied.isEmpty()) {
                                    // Permanently denied: returns without starting MainActivity or
                                    // calling finish, so this activity stays open.
                                    if (XXPermissions.isDoNotAskAgainPermissions(intentActivity.this, denied)) {
                                        return;
                                    }
                                    //  返回到软件界面
                                    startActivity(new Intent()
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .addCategory(Intent.CATEGORY_LAUNCHER)
                                            .setClass(AppContext.getInstance().getApplicationContext(), MainActivity.class)
                                            .putExtra("refapk", refapk)
                                            .putExtra("openType", "none")
                                            .putExtra("openName", "none")
                                            .putExtra("openUrl", "none")
                                    );
                                    finish();
                                } else {
                                    // Repeats the synchronous branch below, but with new local
                                    // variables. Java lambdas cannot assign the outer non-final
                                    // locals openType, openName and openUrl.
                                    BaseTool.setPermission();
                                    String send2MainFilePath = fileutil.getPath(intentActivity.this, uri);
                                    String fileOpenType = "none";
                                    String fileOpenName = "none";
                                    String fileOpenUrl = "none";
                                    // getPath may return null or the literal string "null"; either
                                    // one leaves all three values as "none".
                                    if (send2MainFilePath != null && !send2MainFilePath.equals("null")) {
                                        String[] strSet = send2MainFilePath.split("/");
                                        // Last path segment, e.g. /sdcard/Download/film.torrent
                                        // gives film.torrent.
                                        String shortName = strSet[strSet.length - 1];
                                        if (shortName.toLowerCase().endsWith(".torrent")) {
                                            // A .torrent file (matched case-insensitively) is
                                            // turned into a magnet URI built from the info hash
                                            // the SDK reads from the file. Any other file goes to
                                            // the player.
                                            send2MainFilePath = "magnet:?xt=urn:btih:" + ClientHelper.getInstance().getSdk().getTorrentInfo(send2MainFilePath).mInfoHash;
                                            fileOpenType = "addUrl2Folder";
                                        } else {
                                            fileOpenType = "aplayer";
                                        }
                                        fileOpenUrl = send2MainFilePath;
                                        fileOpenName = shortName;
                                    }
                                    //  返回到软件界面
                                    startActivity(new Intent()
                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            .addCategory(Intent.CATEGORY_LAUNCHER)
                                            .setClass(AppContext.getInstance().getApplicationContext(), MainActivity.class)
                                            .putExtra("refapk", refapk)
                                            .putExtra("openType", fileOpenType)
                                            .putExtra("openName", fileOpenName)
                                            .putExtra("openUrl", fileOpenUrl)
                                    );
                                    finish();
                                }
                            });
                    return; //等待回调方法设置权限
                }
                // Permissions are already granted, so the same resolution runs inline.
                String send2MainFilePath = fileutil.getPath(intentActivity.this, uri);
                if (send2MainFilePath != null && !send2MainFilePath.equals("null")) {
                    String[] strSet = send2MainFilePath.split("/");
                    String shortName = strSet[strSet.length - 1];
                    if (shortName.toLowerCase().endsWith(".torrent")) {
                        send2MainFilePath = "magnet:?xt=urn:btih:" + ClientHelper.getInstance().getSdk().getTorrentInfo(send2MainFilePath).mInfoHash;
                        openType = "addUrl2Folder";
                    } else {
                        openType = "aplayer";
                    }
                    openUrl = send2MainFilePath;
                    openName = shortName;
                } else {
                    openUrl = "none";
                    openName = "none";
                }
            } else {
                // Data shorter than 8 characters with no recognised prefix.
                openName = "none";
                openUrl = "none";
            }
        } catch (Exception e) {
            e.printStackTrace();
            openName = "none";
            openUrl = "none";
        }

        //  返回到软件界面
        startActivity(new Intent()
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppContext.getInstance().getApplicationContext(), MainActivity.class)
                .putExtra("refapk", refapk)
                .putExtra("openType", openType)
                .putExtra("openName", openName)
                .putExtra("openUrl", openUrl)
        );
        // Finishing right after forwarding keeps this activity out of the back stack.
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the
        // task.
        finish();
    }

    /**
     * Reads Activity's non-public mReferrer field through reflection. Any failure, such as a
     * missing field or blocked access, prints the stack trace and returns "".
     */
    private String reflectGetReferrer() {
        try {
            Field field = Activity.class.getDeclaredField("mReferrer");
            field.setAccessible(true);
            return (String) field.get(this);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Returns "none" for empty input. Where no usable name can be found, it returns a placeholder
     * made from a fixed prefix plus the current time in milliseconds, so repeated failures get
     * distinct names.
     */
    public String getUrlName(String url) {
        String fakeName = "未知文件名" + "-" + System.currentTimeMillis();
        try {
            if (TextUtils.isEmpty(url)) return "none";
            String shortName = "";
            if (url.startsWith("thunder://")) {
                url = XLDownloadManager.getInstance().parserThunderUrl(url);
            }
            String decodedUrl = BaseTool.decode(url);
            if (decodedUrl.startsWith("magnet")) {
                shortName = BaseTool.getMagnetHash(decodedUrl) + ".torrent"; //种子名
            } else if (decodedUrl.startsWith("ed2k://")) {
                String[] arr = decodedUrl.split("\\|");
                if (arr.length >= 5) {
                    shortName = arr[2];
                } else {
                    return fakeName;
                }
            } else { //如果不是ed2k，普通文件直链形式，直接截取"?"前
                String[] oUrl = url.split("\\?");
                String fileFullName = new URL(oUrl[0]).getFile();
                int lastSplitIndex = fileFullName.lastIndexOf("/");
                if (lastSplitIndex != -1) {
                    shortName = fileFullName.substring(lastSplitIndex + 1); //短名称
                } else {
                    // 处理不包含/的情况
                    shortName = fileFullName;
                }
                shortName = JsInterface.toURLDecoder(shortName);
            }
            if (shortName.isEmpty()) {
                shortName = fakeName;
            }
            return shortName;
        } catch (MalformedURLException e) {
            return fakeName;
        }
    }

    /**
     * Decodes as UTF-8, where URLDecoder also turns '+' into a space. If decoding throws, the
     * input is returned unchanged, and null or empty input gives "".
     */
    private String url_decode(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
        }
        return url;
    }


}
