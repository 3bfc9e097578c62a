package com.cyvobex.download;

import android.webkit.JavascriptInterface;

import com.kongzue.dialogx.dialogs.FullScreenDialog;

/**
 * The pay page's bridge (JS name clientApp_Dialog): it closes its dialog and asks the billing
 * server whether an Alipay order is paid.
 */
public class JsInterface_dialog {
    private final FullScreenDialog dialog;

    public JsInterface_dialog(FullScreenDialog dialog) {
        this.dialog = dialog;
    }

    @JavascriptInterface
    public void closeDialog() {
        dialog.dismiss();
    }

    /**
     * Keeps the order's query URL (checked again when the app comes back to the front) and checks
     * it now.
     */
    @JavascriptInterface
    public void checkAliTradeNo(String queryUrl) {
        AppContext.getInstance().alipayQueryUrl = queryUrl;
        BaseTool.checkAliTradeNo(queryUrl, true);
    }
}
