/*
 * Receives WeChat SDK responses by intent, turns them into app callbacks and then closes. onCreate
 * and onNewIntent both pass the current intent to the IWXAPI, which calls onResp. Cancel and deny
 * show toasts. On success, the response type picks the pay or login callback.
 */
package com.cyvobex.download.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvobex.download.BaseTool;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent if the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // -2: user cancelled, -4: auth denied, 0: ok
        if (resp.errCode == -2) {
            BaseTool.showNormalToast("操作已取消");
        } else if (resp.errCode == -4) {
            BaseTool.showNormalToast("操作已拒绝");
        } else if (resp.errCode == 0) {
            // type 5: pay, type 1: auth
            if (resp.getType() == 5) {
                BaseTool.onWxPaySuccess();
            } else if (resp.getType() == 1) {
                // Only auth responses reach here, so the cast yields the auth code and the state
                // that was sent with the request.
                SendAuth.Resp resp2 = (SendAuth.Resp) resp;
                BaseTool.onWxLoginSuccess(resp2.code, resp2.state);
            }
        }
        // Runs for every response, including other error codes and types, so the activity never
        // stays open.
        finish();
    }

}
