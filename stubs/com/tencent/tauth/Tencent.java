// Stand-in for the Tencent entry of the sign-in SDK (com.tencent.tauth), which is not served here.
// The client app that signs in is not installed here, so a sign-in fails; a response handed in
// through an activity result still reaches the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Intent extra holding the sign-in response as a JSON string. */
    public static final String KEY_RESPONSE = "key_response";

    private static final int ERROR_NOT_INSTALLED = -1;
    private static final int ERROR_BAD_RESPONSE = -4;

    private final String appId;
    private String accessToken;
    private String expiresIn;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Starts nothing: reports on the main thread that the sign-in client is not installed. */
    public void login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        UiError error = new UiError(ERROR_NOT_INSTALLED, "未安装登录所需的客户端", "登录未发起");
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(error));
    }

    /** Hands a sign-in response carried by data to the listener; a cancelled result is a cancel. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        String response = data != null ? data.getStringExtra(KEY_RESPONSE) : null;
        if (response != null) {
            try {
                listener.onComplete(new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError(ERROR_BAD_RESPONSE, "登录结果无法解析", response));
            }
            return true;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        return false;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
