// Stand-in for the IPermission API of the runtime-permission library, which is not served here.
package com.hjq.permissions.permission.base;

/**
 * One permission that can be checked and requested.
 */
public interface IPermission {

    /** The android.Manifest.permission name. */
    String getPermissionName();
}
