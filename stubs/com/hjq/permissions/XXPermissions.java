// Stand-in for the runtime-permission library XXPermissions, which is not served here. There is no
// system permission dialog in this host: a request reads the real grant state and reports it.
package com.hjq.permissions;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checks and a request builder.
 */
public final class XXPermissions {

    private final Context context;
    private final List<IPermission> permissions = new ArrayList<>();
    private OnPermissionInterceptor interceptor;
    private OnPermissionDescription description;

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(IPermission permission) {
        permissions.add(permission);
        return this;
    }

    public XXPermissions permissions(List<IPermission> list) {
        permissions.addAll(list);
        return this;
    }

    public XXPermissions interceptor(OnPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public XXPermissions description(OnPermissionDescription description) {
        this.description = description;
        return this;
    }

    /**
     * Shows the description, then on the main looper splits the permissions into granted and
     * denied, ends the description and passes the split through the interceptor to the callback.
     */
    public void request(OnPermissionCallback callback) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        List<IPermission> asked = new ArrayList<>(permissions);
        OnPermissionDescription desc = activity != null ? description : null;
        OnPermissionInterceptor icp = interceptor;
        Handler main = new Handler(Looper.getMainLooper());
        Runnable start = () -> {
            if (desc != null) desc.onRequestPermissionStart(activity, asked);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) start.run();
        else main.post(start);
        // Unlike the library, this stub shows no system dialog or settings page. The split only
        // reflects the grant state when this posted task runs, so a permission that is not yet
        // granted is reported denied without the user being asked.
        main.post(() -> {
            List<IPermission> granted = new ArrayList<>();
            List<IPermission> denied = new ArrayList<>();
            for (IPermission p : asked) {
                (isGrantedPermission(context, p) ? granted : denied).add(p);
            }
            if (desc != null) desc.onRequestPermissionEnd();
            if (icp != null) icp.onRequestPermissionEnd(context, granted, denied, callback);
            else callback.onResult(granted, denied);
        });
    }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        String name = permission.getPermissionName();
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(name)) {
            // The app-op behind Environment.isExternalStorageManager(), asked for this package.
            if (Build.VERSION.SDK_INT >= 30) return ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                    .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(name)) {
            return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
        }
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGrantedPermissions(Context context, List<IPermission> permissions) {
        for (IPermission p : permissions) {
            if (!isGrantedPermission(context, p)) return false;
        }
        return true;
    }

    /** True when an ordinary denied permission may no longer be asked for (no rationale). */
    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission p : permissions) {
            String name = p.getPermissionName();
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(name)
                    || Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(name)) continue;
            if (!isGrantedPermission(activity, p)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) return true;
        }
        return false;
    }
}
