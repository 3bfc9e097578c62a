// Stand-in for the interceptor hook of the runtime-permission library, which is not served here.
package com.hjq.permissions;

import android.content.Context;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/**
 * Sees the end of a request before the callback; it hands the result on to the callback.
 */
public interface OnPermissionInterceptor {

    void onRequestPermissionEnd(Context context, List<IPermission> grantedList,
                                List<IPermission> deniedList, OnPermissionCallback callback);
}
