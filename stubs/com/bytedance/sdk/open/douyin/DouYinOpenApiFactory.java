// Stand-in for DouYinOpenApiFactory of the sign-in SDK (com.bytedance.sdk.open), which is not
// served here. The client app that signs in is not installed here: a response reaches the handler
// only when the intent hands one in through the extras below.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public final class DouYinOpenApiFactory {
    /** Response type (int); 2 is a sign-in. */
    public static final String EXTRA_TYPE = "_douyin_type";
    /** Response error code (int); 0 is success, and a missing one is -1 (unknown error). */
    public static final String EXTRA_ERROR_CODE = "_douyin_error_code";
    public static final String EXTRA_AUTH_CODE = "_douyin_auth_code";
    public static final String EXTRA_STATE = "_douyin_state";

    private DouYinOpenApiFactory() {
    }

    public static DouYinOpenApi create(Activity activity) {
        return DouYinOpenApiFactory::handleIntent;
    }

    private static boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Authorization.Response resp = new Authorization.Response();
        // Only sign-in responses are known; anything else is an intent that cannot be read.
        if (intent.getIntExtra(EXTRA_TYPE, -1) != resp.getType()) {
            handler.onErrorIntent(intent);
            return false;
        }
        resp.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        resp.authCode = intent.getStringExtra(EXTRA_AUTH_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(resp);
        return true;
    }
}
