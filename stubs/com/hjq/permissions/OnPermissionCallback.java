// Stand-in for the result callback of the runtime-permission library, which is not served here.
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/**
 * Receives the outcome of a request: the granted and the denied permissions.
 */
public interface OnPermissionCallback {

    void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
