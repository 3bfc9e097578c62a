/*
 * Static helpers for a downloader whose interface is a web page in a WebView: they check
 * connectivity, request storage access and then build the storage folders and local database,
 * save, copy and delete files, classify extensions for icons and labels, open or install files,
 * keep preferences, and show toasts, dialogs and full-screen web pages. Most of them reach the
 * activity, the WebView and session fields through the AppContext singleton, which must be set up
 * first. Results go back to the page as JavaScript run on the UI thread. A progress dialog must be
 * shown before setProgress or closeDialog do anything.
 */
package com.cyvobex.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.servertransaction.ClientService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.cyvobex.download.configapi.AplayerConfig;
import com.cyvobex.download.configapi.MyMimeMap;
import com.cyvobex.download.configapi.SqlBase;
import com.cyvobex.download.permission.PermissionDescription;
import com.cyvobex.download.permission.PermissionInterceptor;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.hjq.toast.ToastParams;
import com.hjq.toast.Toaster;
import com.hjq.toast.style.BlackToastStyle;
import com.hjq.toast.style.CustomToastStyle;
import com.kongzue.dialogx.dialogs.FullScreenDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseTool {

    /**
     * Index of the portrait slot in mRealSizes; LANDSCAPE is the other slot, so the cache array
     * needs exactly two entries.
     */
    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;

    /**
     * 判断当前网络是否已连接
     *
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        //获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and in that case the device is reported as offline
        // instead of throwing.
        if (manager != null) {
            //获取NetworkInfo对象
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            //判断NetworkInfo对象是否为空 并且获取连接状态
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    /**
     * 设置检测权限列表
     */
    public static List<IPermission> setSavePermission() {
        // Builds a fresh list on each call, so every caller gets its own list to pass to a
        // permission request.
        List<IPermission> permissions = new ArrayList<>();
        // API 30 and above asks only for all-files access, API 29 asks for read and write, and
        // anything older asks only for write, so the list holds one or two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions.add(PermissionLists.getManageExternalStoragePermission());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(PermissionLists.getReadExternalStoragePermission());
            permissions.add(PermissionLists.getWriteExternalStoragePermission());
        } else {
            permissions.add(PermissionLists.getWriteExternalStoragePermission());
        }
        return permissions;
    }

    public static String ipToUrl(long ipAddress) {
        return "http://" + ((ipAddress >> 24) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + (ipAddress & 0xFF) + ":3695/";
    }

    /**
     * Sends one GET with a one-second read timeout and returns the HTTP status, or -1 when the
     * call fails in any way, including a timeout. The declared IOException never escapes because
     * every exception inside the try is caught, but a malformed URL fails in Request.Builder
     * before the try and is not turned into -1.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static int getResponseCode(String url) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.SECONDS)
                .build();
        Request request = new Request.
                Builder()
                .url(url)
                .get()
                .build();
        // try-with-resources closes the response once the status code is read; the body is never
        // consumed.
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Works like getResponseCode and also sends the given string as the Cookie header.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static int getResponseCodeWithCookie(String url, String cookie) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.SECONDS)
                .build();
        Request request = new Request.
                Builder()
                .url(url)
                .header("Cookie", cookie)
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.code();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Caches the real display size for each orientation slot. A slot is filled on its first
     * request and reused after that, so later queries for the same orientation never ask the
     * display again.
     */
    private static volatile Point[] mRealSizes = new Point[2];

    /**
     * 获得真实屏幕高度
     *
     * @param context
     * @return
     */
    public static int getScreenRealHeight(Context context) {
        // Picks the cache slot from the current orientation; any value other than portrait,
        // including undefined, uses the landscape slot. With no context, the system resources'
        // configuration decides.
        int realHeightMode = PORTRAIT;
        if (context != null) {
            int ori = context.getResources().getConfiguration().orientation;// 获取屏幕方向;
            realHeightMode = (ori == Configuration.ORIENTATION_PORTRAIT) ? PORTRAIT : LANDSCAPE;
        } else {
            int ori = Resources.getSystem().getConfiguration().orientation;// 获取屏幕方向;
            realHeightMode = (ori == Configuration.ORIENTATION_PORTRAIT) ? PORTRAIT : LANDSCAPE;
        }
        // On a cache miss with no WindowManager it falls back to getScreenHeight, which yields 0
        // for a null context. Nothing is cached in that case, so a later call with a context can
        // still fill the slot.
        if (mRealSizes[realHeightMode] == null) {
            final WindowManager mWindowManager = (context == null) ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mWindowManager == null) {
                return getScreenHeight(context);
            }
            Display mDisplay = mWindowManager.getDefaultDisplay();
            Point mRealSize = new Point();
            // getRealSize reports the full display, without subtracting system decorations, so it
            // can exceed the display-metrics height used by getScreenHeight.
            mDisplay.getRealSize(mRealSize);
            mRealSizes[realHeightMode] = mRealSize;
        }
        return mRealSizes[realHeightMode].y;
    }


    public static String getAndroidID(Context context) {
        // Returns an empty string for a null context, a missing ID, or one fixed ID value that the
        // code treats the same as a missing one, so callers only need to test for emptiness.
        if (context == null) {
            return "";
        }
        String dAid;
        dAid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (dAid == null || "9774d56d682e549c".equals(dAid)) {
            dAid = "";
        }
        return dAid;
    }

    /**
     * 获取屏幕的高度
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        // Uses the display metrics of the context's resources, which can be smaller than the real
        // size above; a null context gives 0.
        if (context != null) {
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            return mDisplayMetrics.heightPixels;
        } else
            return 0;
    }

    /**
     * Hashes the input's bytes in the platform default charset with the named digest and returns
     * lowercase hex, two digits per byte. For byte -1 the %02x format prints ff, because Java
     * formats negative bytes as unsigned values. Null or empty input, or an unknown algorithm
     * name, gives an empty string.
     */
    @SuppressWarnings("deprecation")
    public static String calculateHash(String input, String algorithm) {
        if (TextUtils.isEmpty(input)) return "";
        try {
            byte[] bytes = input.getBytes();
            MessageDigest md5 = MessageDigest.getInstance(algorithm);
            byte[] digest = md5.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 保存bitmap到相册
     * Save bitmap to gallery
     *
     * @param context 上下文对象 Context object
     * @param bitmap  库内存储的bitmap对象 bitmap object stored in the library
     * @return true：保存成功 true: save succeeded
     * false：保存失败 false: save failed
     */
    public static boolean saveBitmapToAlbum(Context context, Bitmap bitmap, String title) {
        // A null bitmap fails at once; otherwise the SDK level chooses the file-path route below
        // API 29 and the MediaStore route from API 29 on.
        if (bitmap == null) {
            return false;
        }
        boolean saveSuccess;
        //Android Q以下版本保存图片方法  Android Q or below version save image method
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveSuccess = saveBitmapToAlbumBeforeQ(context, bitmap, title);
        } else {
            //Android Q保存图片方法  Android Q or above version save image method
            saveSuccess = saveBitmapToAlbumAfterQ(context, bitmap, title);
        }
        return saveSuccess;
    }

    /**
     * Shared by every progress-dialog helper: each show call replaces it, and setProgress and
     * closeDialog act only on the most recent one. Both do nothing while it is still null.
     */
    public static ProgressDialog progressDialog;

    /// <summary>
    /// 显示进度条（有百分比）
    /// </summary>
    public static void showProDialog(String title, String msg) {
        // The dialog is attached to the web activity held by AppContext, so that activity must be
        // set first. It cannot be cancelled by the user, so only closeDialog removes it.
        progressDialog = new ProgressDialog(AppContext.getInstance().getWebActivity());
        progressDialog.setTitle(title);        //设置标题
        progressDialog.setMessage(msg);    //进度提示信息
        progressDialog.setIndeterminate(false);    //设置进度条是否为不确定模式，false 表示显示具体进度
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //设置进度条的风格，为水平显示进度，STYLE_HORIZONTAL 有数字显示进度  STYLE_SPINNER 旋转风格
        progressDialog.setProgress(0);                                        //进度条当前进度为 0
        progressDialog.show();
    }

    /**
     * Copies in 1024-byte chunks and overwrites any existing file at newPath. Any IOException,
     * such as a missing source, returns false.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            FileInputStream fis = new FileInputStream(oldPath);
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteread = 0;
            while ((byteread = fis.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            fis.close();
            fs.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static void showProDialogNormal(String title, String msg) {
        // Shows an indeterminate spinner dialog that the user cannot cancel and stores it in the
        // same field, so closeDialog dismisses it as well.
        progressDialog = ProgressDialog.show(AppContext.getInstance().getWebActivity(), title, msg, true, false);
    }

    /// <summary>
    /// 关闭进度条
    /// </summary>
    public static void closeDialog() {
        // Dismisses the dialog but keeps the reference, so a later setProgress still reaches the
        // dismissed dialog until a new one replaces it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static void setProgress(int progress) {
        if (progressDialog != null) {
            // Has a visible effect only on a dialog from showProDialog, because the normal variant
            // is indeterminate.
            progressDialog.setProgress(progress);
        }
    }

    public static void MsgBox(String title, String msg) {
        // A box the user cannot cancel, whose only button calls onExitApp, so acknowledging any
        // message shown here ends the process.
        AlertDialog.Builder ad = new AlertDialog.Builder(AppContext.getInstance().getWebActivity());  //AlertDialog.Builder继承与object
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setCancelable(false);
        ad.setPositiveButton("确定", (arg0, arg1) -> onExitApp());
        ad.show();// 显示提示框
    }

    public static void onExitApp() {
        // Closes the local database first; the handle may not exist yet, for example before
        // storage setup has run, hence the null check.
        if (AppContext.getInstance().getdSql() != null) {
            AppContext.getInstance().getdSql().关闭数据库();
        }
        // The main WebView, the bound service, the started service and the wifi receiver are torn
        // down only when the WebView exists. The WebView work is posted to the UI thread, while
        // the other steps run on the calling thread.
        if (AppContext.getInstance().getWebView() != null) {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> {
                AppContext.getInstance().getWebView().removeAllViews();
                AppContext.getInstance().getWebView().destroy();
            });
            AppContext.getInstance().getWebActivity().unbindService(AppContext.getInstance().xlInterface.getConnection());
            AppContext.getInstance().getWebActivity().stopService(new Intent(AppContext.getInstance().getWebActivity(), ClientService.class));
            AppContext.getInstance().getWebActivity().unregisterReceiver(AppContext.getInstance().wifiReceiver);
        }
        // Tells the analytics SDK that the process is about to be killed, then System.exit(0)
        // terminates it, so nothing after this line runs.
        MobclickAgent.onKillProcess(AppContext.getInstance().getWebActivity());
        System.exit(0);
    }

    /**
     * 保存bitmap到相册
     * Save bitmap to gallery
     *
     * @param context 上下文对象 Context object
     * @param bitmap  库内存储的bitmap对象 bitmap object stored in the library
     * @return true：保存成功 true: save succeeded
     * false：保存失败 false: save failed
     */
    private static boolean saveBitmapToAlbumAfterQ(Context context, Bitmap bitmap, String title) {
        // Starts true and turns false only when an exception is caught while writing.
        boolean saveSuccess = true;
        //获取图片存储路径  Android Q image storage path
        Uri imageUri;

        //外部存储已挂载时保存到外部存储，否则保存到内部存储
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            imageUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        ContentValues contentValues = getImageContentValues(title);
        ContentResolver resolver = context.getContentResolver();
        // Inserting first reserves a row marked pending by getImageContentValues. A null Uri means
        // the provider refused the row, so there is nothing to clean up.
        Uri insertUri = resolver.insert(imageUri, contentValues);
        if (insertUri == null) {
            return false;
        }
        OutputStream os = null;
        try {
            //保存图片到相册当中  Save pictures in the album
            os = resolver.openOutputStream(insertUri);
            // Writes the PNG straight into the provider's stream; PNG is lossless, so the quality
            // value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            //清空数据为保存成功做准备  Clear the data to prepare for successful saving
            contentValues.clear();
            //保存成功之后报is_pending改回去 If the is_pending is changed back after the saving is successful
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing the values and then setting IS_PENDING to 0 updates only that column, which
            // makes the finished image visible to other apps.
            resolver.update(insertUri, contentValues, null, null);
        } catch (Exception e) {
            //保存失败的时候，删除这条insert进去的数据 When saving fails, delete the insert data
            resolver.delete(insertUri, null, null);
            saveSuccess = false;
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saveSuccess;
    }

    /**
     * 构建保存图片所需的属性
     * Build the attributes for saving the picture
     *
     * @param imageName 图片的名字 picture name
     * @return 图片对应的ContentValues Returns the ContentValues of the picture
     */
    public static ContentValues getImageContentValues(String imageName) {
        // One current-time value goes into all three date columns, so they match. RELATIVE_PATH
        // and IS_PENDING exist from API 29, and within this class only the API 29 save path uses
        // these values.
        long current = System.currentTimeMillis();
        //保存图片属性  Save taken picture attributes
        ContentValues contentValues = new ContentValues();
        //图片的名字  The name of the picture
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
        //图片类型 Picture type
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        //图片相对路径  Picture relative path
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        //正在保存图片 The image is being saved
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
        //设置图片拍摄时间 Set the picture shooting time
        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, current);
        //设置图片的更改时间 Set the change time of the picture
        contentValues.put(MediaStore.Images.Media.DATE_MODIFIED, current);
        //设置图片的添加时间 Set the added time of the picture
        contentValues.put(MediaStore.Images.Media.DATE_ADDED, current);
        return contentValues;
    }

    /**
     * 保存bitmap到相册
     * Save bitmap to gallery
     *
     * @param context 上下文对象 Context object
     * @param bitmap  库内存储的bitmap对象 bitmap object stored in the library
     * @return true：保存成功 true: save succeeded
     * false：保存失败 false: save failed
     */
    private static boolean saveBitmapToAlbumBeforeQ(Context context, Bitmap bitmap, String title) {
        // Uses the title directly as the file name in the public Pictures folder, so an existing
        // file of that name is overwritten.
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(appDir, File.separator + title);
        boolean saveState = false;
        OutputStream fos = null;
        try {
            // Missing parent folders are created first; their results are ignored, because opening
            // the output stream below throws an IOException if the path still cannot be written.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            fos = new BufferedOutputStream(new FileOutputStream(file));
            // The result of compress becomes the method's result; an IOException leaves it false.
            saveState = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Recycles the bitmap after writing, so below API 29 the caller must not draw or reuse
            // it after this call; the API 29 path leaves the bitmap untouched.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //通知系统相册刷新  Notify the system album to refresh
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, (path, uri) -> {
                });
        // The result does not wait for the media scan requested above, which runs even when
        // writing failed and has an empty callback.
        return saveState;
    }

    /**
     * 成功
     */
    public static void showSuccessToast(String desc) {
        // Each toast helper builds fresh ToastParams with its own style, so no style carries over
        // from one call to the next; this one uses the success layout.
        ToastParams params = new ToastParams();
        params.text = desc;
        params.style = new CustomToastStyle(R.layout.toast_success);
        Toaster.show(params);
    }

    /**
     * 失败
     */
    public static void showErrorToast(String desc) {
        ToastParams params = new ToastParams();
        params.text = desc;
        params.style = new CustomToastStyle(R.layout.toast_error);
        Toaster.show(params);
    }

    /**
     * 通用
     */
    public static void showNormalToast(String desc) {
        // Callers must pass non-null text; an empty string is dropped without showing anything.
        if (desc.equals("")) return;
        ToastParams params = new ToastParams();
        params.text = desc;
        params.style = new BlackToastStyle();
        Toaster.show(params);
    }

    /**
     * 竖屏吐司
     */
    public static void showErrorVToast(String desc) {
        ToastParams params = new ToastParams();
        params.text = desc;
        params.style = new CustomToastStyle(R.layout.toast_error_nv);
        Toaster.show(params);
    }

    /**
     * 底吐
     */
    public static void showNormalToast(String desc, int height) {
        // Unlike the other toast helpers, this sets the view and gravity on Toaster before
        // showing, with height as the vertical offset from the bottom edge.
        Toaster.setView(R.layout.toast_bottom);
        Toaster.setGravity(Gravity.BOTTOM, 0, height);
        Toaster.show(desc);
    }

    public static String decode(String dl) {
        // Null or empty input gives an empty string; on a decoding error the original text is
        // returned unchanged. URLDecoder also turns '+' into a space, so "a%20b+c" becomes "a b
        // c".
        if (TextUtils.isEmpty(dl)) return "";
        try {
            dl = URLDecoder.decode(dl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dl;
    }

    /**
     * 获取磁力hash
     */
    public static String getMagnetHash(String str) {
        // Takes the first run of 40 word characters as a hex hash. If there is none, it looks for
        // 32 word characters, treats them as Base32 and converts them: 32 characters times 5 bits
        // is 160 bits, which is 40 hex digits. If both steps fail, the result is an empty string.
        Matcher matcher = Pattern.compile("\\w{40}").matcher(str);
        if (matcher.find()) {
            str = matcher.group();
        } else {
            matcher = Pattern.compile("\\w{32}").matcher(str);
            if (matcher.find()) {
                str = base32ToHex(matcher.group());
                if (str == null) str = "";
            } else str = "";
        }
        // Uppercases the result so both forms look alike, since base32ToHex emits lowercase
        // digits.
        return str.toUpperCase();
    }

    public static String base32ToHex(final String base32) {
        // Works in two passes over a string of '0' and '1' characters: first each Base32 symbol
        // becomes 5 bits, then the bits are read back four at a time as hex digits.
        String hex = "";
        String bs = "";
        int x = -1;
        int i;
        for (i = 0; i < base32.length(); i++) {
            // The lookup ignores case, and a symbol's index in the alphabet is its 5-bit value.
            // Any other character, including padding '=', makes the method return null.
            x = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(
                    Character.toUpperCase(base32.charAt(i)));
            if (x == -1) {
                return null;
            }
            bs += leftPad(Integer.toBinaryString(x), 5, '0');
        }
        // Leftover bits that do not fill a group of four are dropped. For example, "AB" gives the
        // bits 0000000001, read as "0" and "0" with "01" discarded, so the result is "00".
        for (i = 0; i + 4 <= bs.length(); i += 4) {
            x = Integer.parseInt(bs.substring(i, i + 4), 2);
            hex += Integer.toHexString(x);
        }
        return hex;
    }

    private static String leftPad(String str, int l, char c) {
        // Pads on the left only, and a string already at least l long is returned as is; "11"
        // padded to 5 with '0' gives "00011".
        if (str.length() >= l) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l - str.length(); i++) {
            sb.append(c);
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * 权限请求
     */
    public static void showDownPermission(Context context, WebView webView) {
        // Requests the storage permission list kept on AppContext, using the project's description
        // and interceptor classes.
        XXPermissions.with(context)
                .permissions(AppContext.getInstance().SAVEPERMISSIONS)
                .description(new PermissionDescription())
                .interceptor(new PermissionInterceptor())
                .request((granted, denied) -> {
                    // Any denied permission ends the callback silently. Only a full grant builds
                    // the folders and the database through setPermission and then tells the page,
                    // on the UI thread, to hide its permission prompt.
                    if (!denied.isEmpty()) return;
                    setPermission();
                    AppContext.getInstance().getWebActivity().runOnUiThread(() -> webView.evaluateJavascript("javascript:clientApp.hidePermission()", null));
                });
    }

    /**
     * 播放
     */
    public static void aplayer(String title, String url, String taskId) {
        // A missing title gets a fixed placeholder, and a null URL shows an error toast instead of
        // starting playback; an empty URL is passed on.
        if (title == null) title = "未知文件名";
        if (url == null) BaseTool.showErrorToast("链接错误");
        else {
            new AplayerConfig.Builder(title, url, taskId).init(AppContext.getInstance().getWebActivity()).build().start();
        }
    }

    /**
     * 播放
     */
    public static void aplayer(String title, String url, String taskId, Boolean online, String downloadPath) {
        // Same checks as above; the online flag and the download path also go to the builder, and
        // playback starts through startOnline.
        if (title == null) title = "未知文件名";
        if (url == null) BaseTool.showErrorToast("链接错误");
        else {
            new AplayerConfig.Builder(title, url, taskId, online, downloadPath).init(AppContext.getInstance().getWebActivity()).build().startOnline();
        }
    }

    /**
     * 播放（扩展参数）
     */
    public static void aplayer(String url, String title, String cookie, String referer, String headers, String userAgent, String videoPlayer) {
        // Here the URL comes first in the parameter list, and an empty URL is rejected as well as
        // a null one. Cookie, referer, headers and user agent go to the builder, and videoPlayer
        // goes to startExtra.
        if (title == null) title = "未知视频名";
        if (url == null || url.isEmpty()) {
            BaseTool.showErrorToast("链接错误");
        } else {
            new AplayerConfig.Builder(url, title, cookie, referer, headers, userAgent).init(AppContext.getInstance().getWebActivity()).build().startExtra(videoPlayer);
        }
    }

    /**
     * 删除文件或目录
     * 处理文件和目录的删除逻辑
     *
     * @param filePath 要删除的文件或目录路径
     * @return 删除是否成功
     */
    public static boolean deletePath(String filePath) {
        File file = new File(filePath);
        // A parent folder whose path ends with either of these names is never removed by the
        // cleanup below, even when it is empty.
        final String DOWNLOAD_FOLDER_NAME = "下载文件";
        final String PREVIEW_FOLDER_NAME = "预览文件";
        boolean deleteSuccess = false;
        // 记录删除前的父目录路径，因为删除后可能无法获取父目录信息
        String parentPathBeforeDeletion = file.getParent();
        // 如果文件或目录存在
        if (file.exists()) {
            // Deletes recursively and stops at the first failure; a path that does not exist
            // leaves the result false.
            deleteSuccess = deleteDir(file);
        }
        // 处理父目录逻辑：
        // 1. 父目录名不是"下载文件"或"预览文件"
        // 2. 父目录存在且是目录
        // 3. 父目录为空（没有子文件或子目录）
        if (!(parentPathBeforeDeletion == null ||
                parentPathBeforeDeletion.endsWith(DOWNLOAD_FOLDER_NAME) ||
                parentPathBeforeDeletion.endsWith(PREVIEW_FOLDER_NAME))) {
            // Only the immediate parent is checked, not higher folders, and a null listing counts
            // as empty. For example, removing the last file of a subfolder inside the downloads
            // folder also removes that subfolder, but a file directly inside the downloads folder
            // leaves that folder in place.
            File parentDir = new File(parentPathBeforeDeletion);
            if (parentDir.exists() && parentDir.isDirectory()) {
                File[] files = parentDir.listFiles();
                if (files == null || files.length == 0) {
                    deleteDir(parentDir);
                }
            }
        }

        // Reports only whether the target was deleted; the result of the parent cleanup is
        // ignored.
        return deleteSuccess;
    }

    /*
    删除单个文件
     */
    public static boolean deleteFile(String filePath) {
        // Returns false for directories and missing paths, so only an existing regular file is
        // ever removed.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }

        // 确保是文件而不是目录
        if (file.isDirectory()) {
            return false;
        }

        // 尝试删除文件
        return file.delete();
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * @param dir 要删除的目录
     * @return 删除是否成功
     */
    public static boolean deleteDirectory(File dir) {
        // 检查目录是否存在
        if (dir.exists()) {
            // 获取目录下所有文件和子目录
            File[] files = dir.listFiles();
            // 检查是否为空目录
            if (files != null) {
                // 遍历删除每个文件和子目录
                for (File file : files) {
                    // Recurses into subfolders and ignores each child's result. The return value
                    // comes only from deleting dir itself, which fails if anything inside could
                    // not be removed. A plain file passed in has no listing and is simply deleted.
                    if (file.isDirectory()) {
                        // 递归删除子目录
                        deleteDirectory(file);
                    } else {
                        // 删除文件
                        file.delete();
                    }
                }
            }
        }
        // 删除目录本身
        return dir.delete();
    }

    /**
     * 私有辅助方法：递归删除指定文件夹目录的内容
     * @param dir 要删除的文件夹
     * @return 删除成功返回true，失败返回false
     */
    private static boolean deleteDir(File dir) {
        // 如果是目录，先递归删除所有子文件和子目录
        if (dir.isDirectory()) {
            // Works for plain files too, since a non-directory goes straight to delete. Unlike
            // deleteDirectory, it stops at the first child that cannot be removed and returns
            // false, leaving the remaining children in place.
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // 删除当前目录或文件
        return dir.delete();
    }

    /**
     * Behaves like deleteDirectory: subfolders are cleared through deleteDirectory, child failures
     * are ignored, and the result says whether dir itself was deleted.
     */
    public static boolean deleteDirectoryAll(File dir) {
        // 检查目录是否存在
        if (dir.exists()) {
            // 获取目录下所有文件和子目录
            File[] files = dir.listFiles();
            // 检查是否为空目录
            if (files != null) {
                // 遍历删除每个文件和子目录
                for (File file : files) {
                    if (file.isDirectory()) {
                        // 递归删除子目录
                        deleteDirectory(file);
                    } else {
                        // 删除文件
                        file.delete();
                    }
                }
            }
        }
        // 删除目录本身
        return dir.delete();
    }

    /**
     * 初始化应用目录及本地数据库
     */
    public static void setPermission() {
        // Uses the root of shared external storage when it is mounted and writable; otherwise it
        // uses the app's own external files folder. Every folder below and the database file sit
        // under one named folder in that root.
        String savePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().canWrite()) { // 优先保存到SD卡中
            savePath = Environment.getExternalStorageDirectory().getPath();
        }
        if (savePath.length() < 1) savePath = AppContext.getInstance().getApplicationContext().getExternalFilesDir(null).getPath();//没有外部sd卡时
        String xl_dir0 = savePath + "/鲨鱼下载器/种子文件/";
        String xl_path = savePath + "/鲨鱼下载器/下载文件/";
        String xl_sub_path = savePath + "/鲨鱼下载器/字幕文件/";
        String xl_sql_dir = savePath + "/鲨鱼下载器/localData.db";
        String preViewPath = savePath + "/鲨鱼下载器/预览文件/";
        String recordPath = savePath + "/鲨鱼下载器/录制文件/";


        // Only the path of the .nomedia marker is built here and handed to AppContext; this method
        // does not create the file.
        String nomedia = savePath + "/鲨鱼下载器/.nomedia";

        // Each folder is created only if it is missing, and createPath also builds the shared
        // parent folder on the first run.
        if (!new File(xl_dir0).exists()) BaseTool.createPath(xl_dir0);
        if (!new File(xl_sub_path).exists()) BaseTool.createPath(xl_sub_path);
        if (!new File(xl_path).exists()) BaseTool.createPath(xl_path);
        if (!new File(preViewPath).exists()) BaseTool.createPath(preViewPath);
        if (!new File(recordPath).exists()) BaseTool.createPath(recordPath);

        // The database file is created when absent and then opened. The handle is stored in
        // AppContext below and closed by onExitApp.
        SqlBase dSql = new SqlBase(AppContext.getInstance().getApplicationContext());
        if (!new File(xl_sql_dir).exists()) dSql.创建数据库(xl_sql_dir);
        dSql.打开数据库(xl_sql_dir);
        // The three download tables are created together based on the download_ing check alone, so
        // an existing download_ing is taken to mean the other two exist as well. The key of
        // download_ing pairs md5 with down_state, so one md5 can appear once for each state.
        if (!dSql.数据表是否存在("download_ing")) {
            dSql.创建数据表("download_ing", "md5 varchar(255),d_url text,d_urlName text,d_type text,d_index text,d_fileName text,d_sFileSize text,d_torrentPath text,d_downloadPath text,d_time text,down_state varchar(8),down_fileSize text,down_downSize text,taskId text,gcid text,cid text,usecid varchar(20),tmpsql1 varchar(255),tmpsql2 varchar(255),tmpsql3 varchar(255),primary key(md5, down_state)");
            dSql.创建数据表("download_folder", "md5 varchar(255),d_url text,d_folderName text,d_type text,d_folderSize text,d_torrentPath text,d_downloadPath text,d_time text,d_torrentLength text,d_downLength text,is_folder text,primary key(md5)");
            dSql.创建数据表("download_end", "md5 varchar(255),urlmd5 varchar(255),d_url text,d_index text,d_urlName text,d_type text,d_fileName text,d_fileSize text,d_torrentPath text,d_downloadPath text,d_time text,is_folder text,file_type varchar(255),gcid text,cid text,primary key(md5,urlmd5,file_type)");
        }
        // player_speed is checked on its own, so it is created even where the three download
        // tables already exist.
        if (!dSql.数据表是否存在("player_speed"))
            dSql.创建数据表("player_speed", "md5 varchar(255),progress varchar(255),primary key(md5)");
        // Publishes every path and the open database to AppContext for the rest of the app, then
        // sends the downloads folder path to the page on the UI thread.
        AppContext.getInstance().setPath(xl_dir0, xl_path, dSql, preViewPath, xl_sub_path, recordPath, nomedia);
        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:clientApp.setDownloadPath('" + xl_path + "')", null));
    }


    /**
     * 根据指定的文件路径创建文件
     *
     * @param filePath 文件的完整路径
     * @return 文件已存在或创建成功返回true，失败返回false
     */
    public static boolean createFile(String filePath) {
        // Returns true when anything already exists at the path; otherwise createNewFile decides.
        // A missing parent folder or any exception gives false.
        try {
            File file = new File(filePath);

            // 1. 文件存在性检查：防止重复创建
            // 如果文件已存在，直接返回成功状态
            if (file.exists()) {
                return true;
            }

            // 2. 执行创建操作
            return file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * 验证字符串是否符合文件名命名规范
     * 检查以下内容：
     * 1. 是否包含非法字符
     * 2. 是否为 Windows 保留名称
     * 3. 是否超过长度限制
     * 4. 是否以点或空格结尾
     *
     * @param fileName 要验证的文件名字符串
     * @return 如果文件名合法返回true，否则返回false
     */
    public static boolean isFileNameValid(String fileName) {
        // 检查文件名是否为空或只包含空格
        if (fileName == null || fileName.trim().isEmpty()) {
            // Null, empty and whitespace-only names are rejected before any other check.
            return false;
        }

        // Windows 文件系统中不允许的字符
        char[] illegalChars = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};
        // Any occurrence of one of these characters anywhere in the name rejects it.
        for (char c : illegalChars) {
            if (fileName.indexOf(c) != -1) {
                return false;
            }
        }

        // Windows 保留名称列表
        String[] reservedNames = {
                "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5",
                "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4",
                "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        };

        // 获取文件名（不包含扩展名）
        int dotIndex = fileName.lastIndexOf('.');
        // Only the part before the last dot is compared, so "con.txt" is rejected because "con"
        // equals CON ignoring case. A leading dot at index 0 keeps the whole name, so ".con" is
        // compared as a whole and allowed.
        String nameWithoutExtension = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;

        // 检查是否为保留名称
        for (String reservedName : reservedNames) {
            if (nameWithoutExtension.equalsIgnoreCase(reservedName)) {
                return false;
            }
        }

        // 检查文件名长度
        if (fileName.length() > 255) {
            // The 255 limit counts UTF-16 characters, not bytes.
            return false;
        }

        // 检查文件名末尾是否有点或空格
        if (fileName.endsWith(".") || fileName.endsWith(" ")) {
            return false;
        }

        return true;
    }

    /**
     * 修改文件或文件夹名称
     * 重命名失败时返回 false
     *
     * @param oldFilePath     原文件的完整路径，包括后缀名（如 "C:/test/oldFile.txt"）
     * @param newFileFullName 新文件的完整路径，包括后缀（如 "C:/test/newFile.txt"）
     * @return 重命名成功返回 true，失败返回 false
     */
    public static boolean changeAndroidFileName(String oldFilePath, String newFileFullName) {
        // 创建原文件对象
        try {
            // renameTo reports failure by returning false rather than throwing, and the catch
            // turns errors such as a null path into false. A new path in another folder moves the
            // entry when the rename succeeds.
            File oldFile = new File(oldFilePath);
            // 创建新文件对象
            File newFile = new File(newFileFullName);
            // 执行重命名操作
            return oldFile.renameTo(newFile);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * These lists back checkStringType. "ts" appears here and in textArray, and because videos are
     * checked first, a .ts file counts as video.
     */
    private static final String[] videoArray = new String[]{"mp4", "mkv", "flv", "avi", "wmv", "mov", "rmvb", "rm", "m4v", "webm", "ts", "mts", "m2ts", "3gp", "3gpp", "3gpp2", "3g2", "asf", "f4v", "mpg", "mpeg", "wma", "vob", "xv", "ts"};
    private static final List<String> videoList = Arrays.asList(videoArray);
    private static final String[] imgArray = new String[]{"jpg", "jpeg", "png", "bmp", "gif", "webp", "ico", "svg"};
    private static final List<String> imgList = Arrays.asList(imgArray);
    private static final String[] musicArray = new String[]{"mp3", "wav", "ogg", "flac", "aac"};
    private static final List<String> musicList = Arrays.asList(musicArray);
    private static final String[] textArray = new String[]{"txt", "doc", "docx", "pdf", "excel", "ppt", "pptx", "csv", "xml", "json", "js", "css", "ts", "tsx", "vue", "md", "yml", "yaml", "ini", "conf", "config", "properties", "bat", "cmd", "sh", "ps1", "psm1", "py", "rb", "java", "go", "c", "cpp", "h", "hpp", "asm", "asmx"};
    private static final List<String> textList = Arrays.asList(textArray);
    private static final String[] zipArray = new String[]{"rar", "zip", "7z", "zipx", "tar", "gz", "bz2", "xz", "z", "tar.gz", "tar.bz2", "tar.xz", "tar.z"};
    private static final List<String> zipList = Arrays.asList(zipArray);

    /**
     * 检查文件扩展名的类型
     *
     * @param extension 文件扩展名
     * @return 文件类型 ("video", "img", "text", "music", "zip", "other")
     */
    public static String checkStringType(String extension) {
        // Despite the parameter name, a whole file name is expected: the text after the last dot
        // is taken and lowercased. So "Movie.MKV" gives "video", and a name without an extension
        // gives "other". A null argument is not accepted.
        String type = getFileExtension(extension).toLowerCase();
        if (videoList.contains(type)) {
            return "video";
        } else if (imgList.contains(type)) {
            return "img";
        } else if (textList.contains(type)) {
            return "text";
        } else if (musicList.contains(type)) {
            return "music";
        } else if (zipList.contains(type)) {
            return "zip";
        } else {
            return "other";
        }
    }

    /**
     * 获取文件的扩展名
     *
     * @param fileName 文件名
     * @return 文件扩展名，如果没有扩展名则返回空字符串
     */
    public static String getFileExtension(String fileName) {
        // Null passes through unchanged. Only the text after the last dot counts: "archive.tar.gz"
        // gives "gz", while "name." and "name" give an empty string.
        if (fileName == null) return fileName;
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1 || lastDotIndex == fileName.length() - 1) {
            return "";
        } else {
            return fileName.substring(lastDotIndex + 1);
        }
    }

    /**
     * 获取不带扩展名的文件名（工具方法）
     */
    public static String getFileNameWithoutExtension(String fileName) {
        // Cuts at the last dot, so "a.b.c" becomes "a.b" and ".hidden" becomes an empty string;
        // null and empty input are returned unchanged.
        if (fileName == null || fileName.isEmpty())
            return fileName;
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
    }

    /**
     * 字符转数值
     */
    public static int s2i(String value) {
        // Returns 0 when the text is not a valid int, including null and values outside the int
        // range, so a result of 0 cannot be told apart from a parse failure.
        int out = 0;
        try {
            out = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 字符转数值
     */
    public static long s2l(String value) {
        // Falls back to 0 in the same way for long values.
        long out = 0L;
        try {
            out = Long.parseLong(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 根据指定的文件路径创建文件夹
     * <p>
     * 使用Java标准库 File.mkdirs() 方法确保目录结构完整创建
     * 包括对输入路径的多重有效性验证和错误处理
     *
     * @param path 文件的完整路径，必须是有效的路径字符串
     * @return 文件夹创建成功或已存在返回true，参数非法或创建失败返回false
     */
    public static boolean createPath(String path) {
        // 1. 参数有效性检查：检查 null、空字符串或只有空白字符的情况
        if (path == null || path.trim().isEmpty()) {
            return false;
        }

        // 2. 清理路径末尾的斜杠（保留开头的斜杠，绝对路径不变）
        path = path.replaceAll("/+$", "");

        // 3. 空路径检查：处理只包含斜杠的情况
        if (path.isEmpty()) {
            // Stripping trailing slashes turns "/sdcard/x///" into "/sdcard/x" and turns a path of
            // only slashes, such as "/", into an empty string, which is rejected here.
            return false;
        }

        // 4. 创建文件对象并执行创建操作
        File folder = new File(path);

        // 5. 如果文件夹已存在，直接返回成功
        if (folder.isDirectory()) {
            return true;
        }

        // 6. 如果同名文件存在但不是文件夹，返回失败
        if (folder.exists()) {
            return false;
        }

        // 7. 使用 mkdirs() 创建所有必要的父目录和目标目录
        // mkdirs() 会递归创建不存在的父目录
        return folder.mkdirs();
    }

    //MD5加密，32位小写
    public static String getStrMD5(String message) {
        // Null or empty input returns null instead of a hash, and so does a missing MD5 provider.
        if (message == null || message.length() == 0) {
            return null;
        }
        String md5str = null;
        try {
            //1 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            //2 将消息变成byte数组并计算后获得字节数组
            md.update(message.getBytes());
            byte[] buff = md.digest();
            //3 把数组每一字节（一个字节占两位）换成16进制连成md5字符串
            char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            char[] chars = new char[buff.length * 2];
            int k = 0;
            for (byte b : buff) {
                // b is sign-extended to int before the shift, and the mask keeps only the high
                // nibble; for byte 0xAB (-85) this writes 'a' and then 'b'. The text's bytes use
                // the platform default charset.
                chars[k++] = hexDigits[b >>> 4 & 0xf];
                chars[k++] = hexDigits[b & 0xf];
            }
            md5str = new String(chars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5str;
    }

    /**
     * 二进制转十六进制（大写）
     *
     * @param bytes
     * @return
     */
    private static String bytesToHex(byte[] bytes) {
        // Same nibble loop as getStrMD5 but with uppercase digits, so getFileMD5 returns uppercase
        // hex while getStrMD5 returns lowercase.
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[bytes.length * 2];
        int k = 0;
        for (byte b : bytes) {
            chars[k++] = hexDigits[b >>> 4 & 0xf];
            chars[k++] = hexDigits[b & 0xf];
        }
        return new String(chars);
    }

    /**
     * 打开文件
     */
    public static void openFile(Context context, File file) {
        // Routes on the lowercased path suffix: package files go to the installer, torrent files
        // go to the download engine held by AppContext, and everything else goes to any app that
        // can view its MIME type.
        String s = file.getPath().toLowerCase();
        if (s.endsWith(".apk")) {
            installAPK(context, file);
        } else if (s.endsWith(".torrent")) {
            AppContext.getInstance().getXl().SDK_openTorrentOrigin(file.getPath());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Intent.FLAG_GRANT_READ_URI_PERMISSION 只能读不能编辑视频
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } else uri = Uri.fromFile(file);
            // addFlags keeps the read grant set above, and NEW_TASK lets the activity start from a
            // context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, getMimeTypeFromFile(file));
            context.startActivity(intent);
        }
    }

    /**
     * 手机安装APK
     *
     * @param activity activity
     */
    public static void installAPK(Context activity, File file) {
        // The first attempt starts the installer directly. Only if that throws is the
        // install-packages permission checked; the installer then starts again at once if the
        // permission is held, or after a request that must be fully granted.
        try {
            startInstallAPK(activity, file);
        } catch (Exception e) {
            if (XXPermissions.isGrantedPermission(activity, PermissionLists.getRequestInstallPackagesPermission())) {
                startInstallAPK(activity, file);
            } else {
                XXPermissions.with(activity)
                        .permission(PermissionLists.getRequestInstallPackagesPermission())
                        .description(new PermissionDescription())
                        .interceptor(new PermissionInterceptor())
                        .request((granted, denied) -> {
                            if (!denied.isEmpty()) return;
                            startInstallAPK(activity, file);
                        });
            }
        }
    }

    @SuppressWarnings("all")
    private static void startInstallAPK(Context activity, File file) {
        // Follows the same content-Uri rule as openFile and adds a write grant; the
        // package-archive MIME type makes the system route the file to the installer.
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        in.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(in);
    }

    /**
     * Set.of builds immutable sets that reject duplicate elements when the class loads and throw
     * on contains(null), which is why the lookup methods below test for null first. These sets
     * back checkImg, checkExt and checkImgFast.
     */
    private static final Set<String> IMG = Set.of("jpg", "jpeg", "png", "bmp", "gif", "webp", "ico", "svg");
    private static final Set<String> APK = Set.of("apk", "ipa");
    private static final Set<String> TORRENT = Set.of("torrent");
    private static final Set<String> M3U8 = Set.of("m3u8");
    private static final Set<String> BT = Set.of("bt");
    /**
     * Web-page extensions map to the magnet icon in checkImg and to the web-link label in
     * checkExt.
     */
    private static final Set<String> URL = Set.of("html", "jspx", "asp", "aspx", "jsp", "php", "htm", "url");
    private static final Set<String> MUSIC = Set.of("mp3", "wav", "ogg", "flac", "aac");
    private static final Set<String> TEXT = Set.of("txt", "doc", "docx", "pdf", "excel", "ppt", "pptx", "csv", "xml", "json", "js", "css", "ts", "tsx", "vue", "md", "yml", "yaml", "ini", "conf", "config", "properties", "bat", "cmd", "sh", "ps1", "psm1", "py", "rb", "java", "go", "c", "cpp", "h", "hpp", "asm", "asmx");
    private static final Set<String> RAR = Set.of("rar", "zip", "7z", "zipx", "tar", "gz", "bz2", "xz", "z", "tar.gz", "tar.bz2", "tar.xz", "tar.z");
    private static final Set<String> VIDEO = Set.of("mp4", "mkv", "flv", "avi", "wmv", "mov", "rmvb", "rm", "m4v", "webm", "ts", "mts", "m2ts", "3gp", "3gpp", "3gpp2", "3g2", "asf", "f4v", "mpg", "mpeg", "wma", "vob", "xv");

    /**
     * Takes a bare extension, not a file name, and compares it lowercased. The sets are tried in a
     * fixed order, so "ts", which is in both VIDEO and TEXT, gets the video icon. An unknown
     * extension gets the generic icon.
     */
    public static Integer checkImg(String ex) {
        if (ex == null) return R.drawable.ic_dl_other;
        String t = ex.toLowerCase();
        if (VIDEO.contains(t)) {
            return R.drawable.ic_dl_video;
        } else if (IMG.contains(t)) {
            return R.drawable.ic_dl_image;
        } else if (TEXT.contains(t)) {
            return R.drawable.ic_dl_text;
        } else if (RAR.contains(t)) {
            return R.drawable.ic_dl_rar;
        } else if (MUSIC.contains(t)) {
            return R.drawable.ic_dl_music;
        } else if (APK.contains(t)) {
            return R.drawable.ic_dl_apk;
        } else if (TORRENT.contains(t)) {
            return R.drawable.ic_dl_bt;
        } else if (M3U8.contains(t)) {
            return R.drawable.ic_dl_m3u8;
        } else if (BT.contains(t)) {
            return R.drawable.ic_dl_bt_folder;
        } else if (URL.contains(t)) {
            return R.drawable.ic_dl_magnet;
        } else {
            return R.drawable.ic_dl_other;
        }
    }

    /**
     * Uses the same lookup order as checkImg but returns a display label instead of an icon, with
     * the unknown-type label for null or unmatched input.
     */
    public static String checkExt(String ex) {
        if (ex == null) return "未知类型";
        String t = ex.toLowerCase();
        if (VIDEO.contains(t)) {
            return "视频文件";
        } else if (IMG.contains(t)) {
            return "图片文件";
        } else if (TEXT.contains(t)) {
            return "文本文档";
        } else if (RAR.contains(t)) {
            return "压缩文件";
        } else if (MUSIC.contains(t)) {
            return "音频文件";
        } else if (APK.contains(t)) {
            return "手机应用";
        } else if (TORRENT.contains(t)) {
            return "种子文件";
        } else if (M3U8.contains(t)) {
            return "视频流文件";
        } else if (BT.contains(t)) {
            return "多文件合集";
        } else if (URL.contains(t)) {
            return "网页链接";
        } else {
            return "未知类型";
        }
    }

    /**
     * Identical to checkImg, except that an unmatched extension falls back to the multi-file
     * folder icon instead of the generic one; null still gets the generic icon.
     */
    public static Integer checkImgFast(String ex) {
        if (ex == null) return R.drawable.ic_dl_other;
        String t = ex.toLowerCase();
        if (VIDEO.contains(t)) {
            return R.drawable.ic_dl_video;
        } else if (IMG.contains(t)) {
            return R.drawable.ic_dl_image;
        } else if (TEXT.contains(t)) {
            return R.drawable.ic_dl_text;
        } else if (RAR.contains(t)) {
            return R.drawable.ic_dl_rar;
        } else if (MUSIC.contains(t)) {
            return R.drawable.ic_dl_music;
        } else if (APK.contains(t)) {
            return R.drawable.ic_dl_apk;
        } else if (TORRENT.contains(t)) {
            return R.drawable.ic_dl_bt;
        } else if (M3U8.contains(t)) {
            return R.drawable.ic_dl_m3u8;
        } else if (BT.contains(t)) {
            return R.drawable.ic_dl_bt_folder;
        } else if (URL.contains(t)) {
            return R.drawable.ic_dl_magnet;
        } else {
            return R.drawable.ic_dl_bt_folder;
        }
    }


    /**
     * View渐显动画
     */
    public static void fadeIn(View mView) {
        // The view is made visible before the animation starts, so it fades in from fully
        // transparent over 400 ms.
        mView.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mView, "alpha", 0f, 1f);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * 渐隐动画
     */
    public static void fadeOut(final View mView) {
        // Visibility changes to GONE only in onAnimationEnd, so the view keeps its place in the
        // layout while fading and stops taking space afterwards.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mView, "alpha", 1f, 0f);
        animator.setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mView.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * 根据文件的后缀名获取文件类型
     */
    private static String getMimeTypeFromFile(File file) {
        String type = "*/*";
        String fName = file.getName();
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex <= 0) {
            return type;
        }
        String end = fName.substring(dotIndex, fName.length()).toLowerCase(Locale.getDefault());
        HashMap<String, String> type_map = MyMimeMap.getMimeMap();
        // 在MIME和文件类型的匹配表中找到对应的MIME类型
        if (TextUtils.isEmpty(end) || !type_map.keySet().contains(end)) {
            return type;
        }
        type = type_map.get(end);
        return type;
    }

    public static void setConfig(String keyName, Long keyVal) {
        // The setConfig and getConfig helpers use the web activity's private preferences through
        // getPreferences, so that activity must be available. apply writes to disk in the
        // background.
        SharedPreferences.Editor editor = AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putLong(keyName, keyVal);
        editor.apply();
    }

    public static void setConfigString(String keyName, String keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(keyName, keyVal);
        editor.apply();
    }

    public static void setConfigInt(String keyName, int keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(keyName, keyVal);
        editor.apply();
    }

    public static void setConfigBoolean(String keyName, boolean keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyName, keyVal);
        editor.apply();
    }

    public static void openFullScreenWebDialog(String url, String title) {
        // Shows a full-screen dialog holding a WebView. The view is stored in
        // AppContext.dialogWeb, so opening a second dialog replaces the reference to the first.
        FullScreenDialog myDialog = FullScreenDialog.show(new OnBindView<FullScreenDialog>(R.layout.layout_full_webview) {
            @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
            @Override
            public void onBind(FullScreenDialog dialog, View v) {
                TextView dialog_close = v.findViewById(R.id.web_close);
                TextView web_content_title = v.findViewById(R.id.web_help_title);
                web_content_title.setText(title);
                AppContext.getInstance().dialogWeb = v.findViewById(R.id.web_help);
                dialog_close.setOnClickListener(v1 -> dialog.dismiss());

                WebSettings webSettings = AppContext.getInstance().dialogWeb.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setGeolocationEnabled(false);
                webSettings.setDisplayZoomControls(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
                // Appends the app's version code and fixed client markers to the default user
                // agent, so the page can recognise this app.
                String userAgent = webSettings.getUserAgentString() + " versionCode" + MainActivity.getAppVersionCode(AppContext.getInstance().getApplicationContext()) + " mobilebclsclient alphaclient";
                webSettings.setUserAgentString(userAgent);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setSupportZoom(false);
                webSettings.setAllowFileAccess(true);
                webSettings.setMixedContentMode(0); // 允许混合内容
                webSettings.setTextZoom(100);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDefaultTextEncodingName("utf-8");


                // Any certificate error cancels the page load instead of proceeding.
                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        handler.cancel();
                    }
                };
                AppContext.getInstance().dialogWeb.setWebViewClient(webViewClient);
                // Returning true consumes long presses, so the WebView does not handle them.
                AppContext.getInstance().dialogWeb.setOnLongClickListener(v2 -> true);
                AppContext.getInstance().dialogWeb.loadUrl(url);
            }
        });
        myDialog.setBottomNonSafetyAreaBySelf(false);
    }

    public static void openFullScreenWebPayDialog(String url, String title) {
        // Same WebView setup as openFullScreenWebDialog, plus a JavaScript bridge for the page.
        FullScreenDialog myDialog = FullScreenDialog.show(new OnBindView<FullScreenDialog>(R.layout.layout_full_webview) {
            @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
            @Override
            public void onBind(FullScreenDialog dialog, View v) {
                TextView dialog_close = v.findViewById(R.id.web_close);
                TextView web_content_title = v.findViewById(R.id.web_help_title);
                web_content_title.setText(title);
                AppContext.getInstance().dialogWeb = v.findViewById(R.id.web_help);
                dialog_close.setOnClickListener(v1 -> dialog.dismiss());

                WebSettings webSettings = AppContext.getInstance().dialogWeb.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setGeolocationEnabled(false);
                webSettings.setDisplayZoomControls(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
                String userAgent = webSettings.getUserAgentString() + " versionCode" + MainActivity.getAppVersionCode(AppContext.getInstance().getApplicationContext()) + " mobilebclsclient alphaclient";
                webSettings.setUserAgentString(userAgent);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setSupportZoom(false);
                webSettings.setAllowFileAccess(true);
                webSettings.setMixedContentMode(0); // 允许混合内容
                webSettings.setTextZoom(100);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setDefaultTextEncodingName("utf-8");


                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        handler.cancel();
                    }
                };
                AppContext.getInstance().dialogWeb.setWebViewClient(webViewClient);
                // Exposes JsInterface_dialog to the page under the name clientApp_Dialog and hands
                // it the dialog instance.
                AppContext.getInstance().dialogWeb.addJavascriptInterface(new JsInterface_dialog(dialog), "clientApp_Dialog");
                AppContext.getInstance().dialogWeb.setOnLongClickListener(v2 -> true);
                AppContext.getInstance().dialogWeb.loadUrl(url);
            }
        });
        // The user cannot cancel this dialog. Its lifecycle callback publishes the showing flag
        // and the dialog to AppContext on show, and clears them, together with the pending query
        // URL, on dismiss; the payment-success handler below reads that dialog reference to close
        // it.
        myDialog.setBottomNonSafetyAreaBySelf(false).setCancelable(false).setDialogLifecycleCallback(new DialogLifecycleCallback<FullScreenDialog>() {
            @Override
            public void onShow(FullScreenDialog dialog) {
                super.onShow(dialog);
                AppContext.getInstance().alipayDialogShowing = true;
                AppContext.getInstance().alipayDialog = dialog;
            }

            @Override
            public void onDismiss(FullScreenDialog dialog) {
                AppContext.getInstance().alipayDialogShowing = false;
                AppContext.getInstance().alipayQueryUrl = "";
                AppContext.getInstance().alipayDialog = null;
                super.onDismiss(dialog);
            }
        });

    }


    public static void deleteConfigString(String keyName) {
        SharedPreferences.Editor editor = AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.remove(keyName);
        editor.apply();
    }

    public static String getAllConfigString() {
        // Serializes every entry of the activity preferences into one JSON object string with
        // fastjson.
        return JSONObject.toJSONString(AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getAll());
    }

    public static String getConfigString(String keyName) {
        // A missing key reads as an empty string here; getConfigInt gives 0, getConfigBoolean
        // gives false and getConfigBooleanNormalTrue gives true.
        return AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getString(keyName, "");
    }

    public static int getConfigInt(String keyName) {
        return AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getInt(keyName, 0);
    }

    public static boolean getConfigBoolean(String keyName) {
        return AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(keyName, false);
    }

    public static boolean getConfigBooleanNormalTrue(String keyName) {
        return AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(keyName, true);
    }


    public static Long getConfig(String keyName) {
        // Long values default to 0, so a stored 0 and a missing key look the same.
        return AppContext.getInstance().getWebActivity().getPreferences(Context.MODE_PRIVATE).getLong(keyName, 0);
    }

    public static int getMainConfigInt(String keyName) {
        // The getMainConfig and setMainConfig helpers use a separate preferences file named
        // "permission" on the application context. They work without the web activity and never
        // see keys written by setConfig.
        return AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).getInt(keyName, 0);
    }

    public static String getMainConfigString(String keyName) {
        return AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).getString(keyName, "");
    }

    public static void setMainConfigString(String keyName, String keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).edit();
        editor.putString(keyName, keyVal);
        editor.apply();
    }

    public static boolean getMainConfigBoolean(String keyName) {
        return AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).getBoolean(keyName, false);
    }

    public static void setMainConfigBoolean(String keyName, boolean keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).edit();
        editor.putBoolean(keyName, keyVal);
        editor.apply();
    }

    public static void setMainConfigInt(String keyName, int keyVal) {
        SharedPreferences.Editor editor = AppContext.getInstance().getApplicationContext().getSharedPreferences("permission", Context.MODE_PRIVATE).edit();
        editor.putInt(keyName, keyVal);
        editor.apply();
    }


    /**
     * 查询支付宝订单状态
     */
    public static void checkAliTradeNo(String url, boolean isLog) {
        // Queries the given URL in the background with 8-second connect, read and write timeouts;
        // the callbacks run on an OkHttp worker thread, not the UI thread.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(8, TimeUnit.SECONDS)//设置读取超时时间
                .connectTimeout(8, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(8, TimeUnit.SECONDS)//设置写入超时时间
                .build();

        Request request = new Request
                .Builder()
                .url(url)
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // isLog decides whether the user hears about a failure; when it is false, the
                // check stays silent.
                if (isLog) {
                    WaitDialog.dismiss();
                    BaseTool.showNormalToast("查询失败");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body. Only a body exactly equal to {"code":"2"}
                // counts as paid, so extra whitespace or extra fields count as unpaid. A paid
                // result runs the success handler whatever isLog is.
                String body = response.body().string();
                if (body.equals("{\"code\":\"2\"}")) {
                    WaitDialog.dismiss();
                    BaseTool.onAlipaySuccess();
                } else if (isLog) {
                    WaitDialog.dismiss();
                    BaseTool.showNormalToast("您还未完成支付");
                }
            }
        });
    }

    public static void onWxPaySuccess() {
        // Calls the page's appPaySuccess function on the UI thread, where WebView calls must run.
        AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:appPaySuccess()", null));
    }


    /**
     * 支付宝支付成功
     */
    public static void onAlipaySuccess() {
        // Clears the pending query URL first, then closes the payment dialog if one is open and
        // tells the page the payment succeeded.
        AppContext.getInstance().alipayQueryUrl = "";
        if (AppContext.getInstance().alipayDialog != null) {
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> {
                AppContext.getInstance().alipayDialog.dismiss();
                AppContext.getInstance().getWebView().evaluateJavascript("javascript:appPaySuccess()", null);
            });
        } else {
            AppContext.getInstance().getWebView().evaluateJavascript("javascript:appPaySuccess()", null);
        }
    }

    /**
     * 回调微信登录
     * authCode：授权码
     * callback：页面回调函数名
     */
    public static void onWxLoginSuccess(String authCode, String callback) {
        // Requires a code longer than five characters and a callback that passes isCallbackName;
        // otherwise nothing happens. Backslashes are escaped before quotes, because the reverse
        // order would double the backslash added in front of each quote. For example, a'b\c
        // becomes a\'b\\c inside the single-quoted argument.
        if (authCode != null && authCode.length() > 5 && isCallbackName(callback)) {
            // 转义后再拼入脚本字符串，防止注入
            String safeCode = authCode.replace("\\", "\\\\").replace("'", "\\'");
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:" + callback + "('" + safeCode + "')", null));
        }
    }

    /**
     * 回调QQ登录
     */
    public static void onQQLoginSuccess(String accessToken, String openId, String callback) {
        // Same checks and escaping as onWxLoginSuccess, applied to both the token and the open ID,
        // which are passed as two quoted arguments.
        if (accessToken != null && accessToken.length() > 5 && openId != null && openId.length() > 5 && isCallbackName(callback)) {
            // 转义后再拼入脚本字符串，防止注入
            String safeToken = accessToken.replace("\\", "\\\\").replace("'", "\\'");
            String safeOpenId = openId.replace("\\", "\\\\").replace("'", "\\'");
            AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript("javascript:" + callback + "('" + safeToken + "','" + safeOpenId + "')", null));
        }
    }

    /**
     * Accepts a dotted path of JavaScript identifiers such as app.onLogin. Anything with
     * parentheses, spaces or quotes, like a();b, fails, so only a function reference is spliced
     * into the script.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * 页面回调函数名须为JS标识符（可带点号的成员路径）
     */
    private static boolean isCallbackName(String callback) {
        return callback != null && CALLBACK_NAME.matcher(callback).matches();
    }

    public static InetAddress getLocalIpAddress(Context context) throws UnknownHostException {
        // WifiInfo holds the IPv4 address with the first octet in the lowest byte, so the octets
        // are read from the low end: 0x0501A8C0 becomes 192.168.1.5. A value of 0 means there is
        // no address and returns null. getByName on a numeric address needs no DNS lookup.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress == 0) return null;
        String ip = String.format(Locale.getDefault(), "%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        return InetAddress.getByName(ip);
    }

    public static void sendAppEmail() {
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The body carries the
        // current local time, and when no email app is installed an error toast is shown instead
        // of a crash.
        Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:"));
        data.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        data.putExtra(Intent.EXTRA_SUBJECT, "鲨鱼下载器连通失败反馈");
        data.putExtra(Intent.EXTRA_TEXT, "与服务器连接失败：" + new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis())));
        try {
            AppContext.getInstance().getWebActivity().startActivity(Intent.createChooser(data, "发送邮件"));
        } catch (Exception e) {
            BaseTool.showErrorToast("未安装可用邮件应用");
        }
    }

    public static void jumpSystemWebUrl(String url) {
        // Hands the URL to whichever app handles it; if none can, the exception becomes an error
        // toast.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            AppContext.getInstance().getWebActivity().startActivity(intent);
        } catch (Exception e) {
            BaseTool.showErrorToast("打开失败");
        }
    }


    public static String getFileMD5(File file) {
        // Returns null for a null argument, a missing file, a directory or any read error. The
        // file is hashed in 1024-byte chunks, so memory use stays the same whatever the file size.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is 32 uppercase hex characters, unlike the lowercase output of getStrMD5.
        return bytesToHex(digest.digest());
    }
}
