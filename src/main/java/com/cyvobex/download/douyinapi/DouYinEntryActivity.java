/*
 * Receives Douyin open-platform callbacks. onCreate builds the API client and passes it the
 * launching Intent, and the client answers through onReq, onResp or onErrorIntent on this
 * activity. onReq does nothing. Authorization results become a login-success call or a toast. An
 * authorization response or an unparsable Intent closes the activity.
 */
package com.cyvobex.download.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvobex.download.BaseTool;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {
    DouYinOpenApi douYinOpenApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client must exist before handleIntent runs, because handleIntent is what triggers
        // the callbacks below.
        douYinOpenApi = DouYinOpenApiFactory.create(this);

        //handleIntent方法处理结果回调，回调结果会在IApiEventHandler 接口中返回
        douYinOpenApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        //目前无需处理onReq回调
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type fall through untouched and leave the activity open.
        if (baseResp.getType() == 2) {
            //登录授权
            if(baseResp.errorCode == 0){
                // An errorCode of 0 with isSuccess false is shown as a refusal rather than a
                // login.
                if (baseResp.isSuccess()){
                    // The cast depends on type 2 responses being Authorization.Response. Its
                    // authCode and state are then forwarded unchanged.
                    Authorization.Response response = (Authorization.Response)baseResp;

                    BaseTool.onWxLoginSuccess(response.authCode,response.state);
                }else{
                    BaseTool.showNormalToast("操作已拒绝");
                }
            }else if(baseResp.errorCode == -2){
                BaseTool.showNormalToast("操作已取消");
            }else if(baseResp.errorCode == -1){
                BaseTool.showNormalToast("未知错误");
            }else if(baseResp.errorCode == -3){
                BaseTool.showNormalToast("网络错误");
            }
            // Runs for every type 2 response, including error codes other than 0, -1, -2 and -3,
            // which show no toast.
            finish();
        }
    }
    @Override
    public void onErrorIntent(Intent intent) {
        //解析intent失败回调，可在这里处理解析失败问题
        BaseTool.showErrorToast("抖音intent出错");
        finish();
    }
}
