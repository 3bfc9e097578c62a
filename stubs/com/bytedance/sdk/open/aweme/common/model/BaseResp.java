// Stand-in for BaseResp of the sign-in SDK (com.bytedance.sdk.open), which is not served here.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
