// Stand-in for DouYinOpenApi of the sign-in SDK (com.bytedance.sdk.open), which is not served
// here.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

public interface DouYinOpenApi {
    /** Reports the response carried by intent to handler; false when it carries none. */
    boolean handleIntent(Intent intent, IApiEventHandler handler);
}
