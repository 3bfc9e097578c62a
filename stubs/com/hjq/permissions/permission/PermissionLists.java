// Stand-in for the PermissionLists factory of the runtime-permission library, which is not served here.
package com.hjq.permissions.permission;

import android.Manifest;

import com.hjq.permissions.permission.base.IPermission;

/**
 * The permissions the app asks for.
 */
public final class PermissionLists {

    private PermissionLists() {
    }

    public static IPermission getCameraPermission() {
        return new NamedPermission(Manifest.permission.CAMERA);
    }

    public static IPermission getManageExternalStoragePermission() {
        return new NamedPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    public static IPermission getReadExternalStoragePermission() {
        return new NamedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static IPermission getWriteExternalStoragePermission() {
        return new NamedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static IPermission getRequestInstallPackagesPermission() {
        return new NamedPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES);
    }

    /**
     * These objects carry only the manifest name. The library's permission objects also know their
     * Android version range and special handling.
     */
    private static final class NamedPermission implements IPermission {
        private final String name;

        NamedPermission(String name) {
            this.name = name;
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
