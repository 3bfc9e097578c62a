/*
 * Runs a QQ login through the Tencent SDK and hands the result to the app. doLogin marks QQ UI as
 * showing, stores this instance and the callback name on the app context, then starts login with
 * the shared listener. The hosting activity must pass its activity results to onResult so the SDK
 * can reach that listener. On completion the token, expiry and openid are set on the Tencent
 * instance and sent with the stored name to BaseTool.onQQLoginSuccess. Errors and cancel show
 * toasts.
 */
package com.cyvobex.download.qqapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvobex.download.AppContext;
import com.cyvobex.download.BaseTool;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqApiUtils {
    private Tencent mTencent = null;
    private Activity mActivity;
    /**
     * mFuncName starts empty, so a completion with no prior doLogin shows a toast instead of
     * calling back.
     */
    private String mAppid, mFuncName = "";

    public QqApiUtils(String appId, Activity activity) {
        this.mAppid = appId;
        this.mActivity = activity;
        mTencent = Tencent.createInstance(appId, activity);
    }

    IUiListener iUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            initOpenidAndToken((JSONObject) o);
        }

        @Override
        public void onError(UiError uiError) {
            BaseTool.showNormalToast(uiError.errorMessage + " " + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            BaseTool.showNormalToast("操作已取消");
        }

        @Override
        public void onWarning(int i) {

        }
    };


    private void initOpenidAndToken(JSONObject jsonObject) {
        // Only the completion path clears qqShowing; onError and onCancel leave it as doLogin set
        // it.
        AppContext.getInstance().qqShowing = false;
        try {
            // getString throws when a key is absent, which falls to the catch and its toast.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // If any value is empty, nothing is stored and no toast is shown.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
                if (!TextUtils.isEmpty(mFuncName)) {
                    BaseTool.onQQLoginSuccess(token, openId, mFuncName);
                } else {
                    BaseTool.showNormalToast("FUNCNAME未填写");
                }
            }
        } catch (Exception e) {
            BaseTool.showNormalToast("必要信息获取失败");
        }

    }


    public void doLogin(String funcName) {
        AppContext.getInstance().qqShowing = true;
        AppContext.getInstance().qqApiUtils = this;
        mFuncName = funcName;
        // Requests the "all" scope. Results arrive on iUiListener only once onResult forwards
        // them.
        mTencent.login(mActivity, "all", iUiListener, true);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // Call this from the activity's onActivityResult so the SDK can deliver the login result
        // to the same listener that doLogin used.
        Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener);
    }

    public Tencent getTencent() {
        return mTencent;
    }

}
