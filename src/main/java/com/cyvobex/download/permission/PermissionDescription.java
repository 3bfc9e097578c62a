/*
 * Shows a top-anchored popup with one line for each distinct permission being requested, and
 * removes it when the request finishes. onRequestPermissionStart builds the text from
 * getDescriptionRes and shows a title-less dialog with a transparent background.
 * onRequestPermissionEnd dismisses it. The dialog field links the two calls, so a second start
 * before an end replaces the reference to the first popup.
 */
package com.cyvobex.download.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyvobex.download.R;
import com.hjq.permissions.OnPermissionDescription;
import com.hjq.permissions.permission.base.IPermission;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a small popup at the top of the screen that explains why the asked permissions are needed,
 * for as long as the request runs.
 */
public class PermissionDescription implements OnPermissionDescription {

    /**
     * The popup shown between start and end; null when none is showing.
     */
    private Dialog dialog;

    @Override
    public void onRequestPermissionStart(Activity activity, List<IPermission> requestList) {
        // LinkedHashSet keeps request order and drops repeats. READ and WRITE storage map to the
        // same string, so asking for both gives one line.
        Set<String> lines = new LinkedHashSet<>();
        for (IPermission permission : requestList) {
            int resId = getDescriptionRes(permission.getPermissionName());
            // Permissions with no mapping (0) add no line. If none map, the dialog still shows
            // with empty text.
            if (resId != 0) lines.add(activity.getString(resId));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.permission_description_popup, null);
        TextView message = view.findViewById(R.id.tv_permission_description_message);
        message.setText(String.join("\n", lines));
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.TOP);
        dialog.show();
    }

    @Override
    public void onRequestPermissionEnd() {
        // The null check makes an end without a matching start harmless. Clearing the field
        // readies it for the next request.
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    /**
     * Returns 0 for any permission without a description, which the caller treats as "skip".
     */
    private static int getDescriptionRes(String name) {
        switch (name) {
            case Manifest.permission.CAMERA:
                return R.string.common_permission_camera_description;
            case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                return R.string.common_permission_all_file_access_description;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.common_permission_storage_description;
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                return R.string.common_permission_install_unknown_apps_description;
            default:
                return 0;
        }
    }
}
