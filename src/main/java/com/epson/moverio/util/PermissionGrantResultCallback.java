package com.epson.moverio.util;

/**
 * Receives the result of a permission request: the permission's name and
 * PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
 */
public interface PermissionGrantResultCallback {
    void onPermissionGrantResult(String permission, int grantResult);
}
