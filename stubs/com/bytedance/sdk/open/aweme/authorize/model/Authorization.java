// Stand-in for Authorization of the sign-in SDK (com.bytedance.sdk.open), which is not served
// here.
package com.bytedance.sdk.open.aweme.authorize.model;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {

    /** A sign-in response. */
    public static class Response extends BaseResp {
        public String authCode;
        public String state;

        @Override
        public int getType() {
            return 2;
        }
    }
}
