// Stand-in for IUiListener of the sign-in SDK (com.tencent.tauth), which is not served here.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
