// Stand-in for BaseReq of the sign-in SDK (com.bytedance.sdk.open), which is not served here.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
}
