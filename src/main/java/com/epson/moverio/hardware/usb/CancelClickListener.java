/*
 * Dialog button handler that treats cancelling as a refusal. On click it logs a warning, then
 * reports each of the controller's permission names as denied to every callback in the shared
 * permission callback map.
 */
package com.epson.moverio.hardware.usb;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.Map;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public final UsbAudioGainControl controller;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.w(UsbAudioGainControl.getTag(controller), "Cancel audio gain control...");
        // Names are the outer loop and callbacks the inner one, so two names and three callbacks
        // give six denial calls, grouped by name.
        for (String permission : UsbAudioGainControl.getPermissionNames(controller)) {
            for (Map.Entry<Object, PermissionGrantResultCallback> permissionEntry
                    : UsbAudioGainControl.permissionCallbacks.entrySet()) {
                permissionEntry.getValue().onPermissionGrantResult(
                        permission,
                        PackageManager.PERMISSION_DENIED);
            }
        }
    }

    public CancelClickListener(UsbAudioGainControl controller) {
        this.controller = controller;
    }
}
