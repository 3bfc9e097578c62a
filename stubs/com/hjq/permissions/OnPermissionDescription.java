// Stand-in for the description hook of the runtime-permission library, which is not served here.
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/**
 * Explains the asked permissions to the user while a request runs.
 */
public interface OnPermissionDescription {

    void onRequestPermissionStart(Activity activity, List<IPermission> requestList);

    void onRequestPermissionEnd();
}
