/*
 * Runs when a permission request finishes. If anything was denied, it shows one toast naming the
 * denied permissions, then forwards the unchanged granted and denied lists to the callback. The
 * toast text depends on whether the denied set is marked do-not-ask-again, which can only be
 * checked when the context is an Activity.
 */
package com.cyvobex.download.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.cyvobex.download.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionInterceptor;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.base.IPermission;
import com.hjq.toast.Toaster;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells the user which permissions were denied, then passes the result on.
 */
public class PermissionInterceptor implements OnPermissionInterceptor {

    @Override
    public void onRequestPermissionEnd(Context context, List<IPermission> grantedList,
                                       List<IPermission> deniedList, OnPermissionCallback callback) {
        if (!deniedList.isEmpty()) {
            // The set removes repeated names: denied READ and WRITE storage both map to the
            // storage name and appear once.
            Set<String> names = new LinkedHashSet<>();
            for (IPermission permission : deniedList) {
                names.add(context.getString(getNameRes(permission.getPermissionName())));
            }
            // Names are joined with the localized comma resource, e.g. "Camera" and "Storage"
            // become one list string.
            String joined = String.join(context.getString(R.string.common_permission_comma), names);
            // The do-not-ask-again check needs an Activity. For any other context, never stays
            // false and hint_1 is used.
            boolean never = context instanceof Activity
                    && XXPermissions.isDoNotAskAgainPermissions((Activity) context, deniedList);
            Toaster.show(context.getString(never ? R.string.common_permission_fail_hint_2
                    : R.string.common_permission_fail_hint_1, joined));
        }
        // Called whether or not anything was denied, and after the toast, so the caller always
        // gets the result.
        callback.onResult(grantedList, deniedList);
    }

    /**
     * Unlike the description mapping, unmapped permissions still get a name: the unknown string.
     */
    private static int getNameRes(String name) {
        switch (name) {
            case Manifest.permission.CAMERA:
                return R.string.common_permission_camera;
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return R.string.common_permission_all_file_access;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.common_permission_storage;
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                return R.string.common_permission_install_unknown_apps;
            default:
                return R.string.common_permission_unknown;
        }
    }
}
