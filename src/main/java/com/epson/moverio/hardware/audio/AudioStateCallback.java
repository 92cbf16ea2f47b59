/*
 * Logs a warning naming the permission when the USB permission for the headset's command device is
 * refused. The controller passed in supplies only the log tag.
 */
package com.epson.moverio.hardware.audio;

import android.content.pm.PackageManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

/**
 * The audio controller's own callback for the USB permission of the headset's command device.
 */
public class AudioStateCallback implements PermissionGrantResultCallback {
    public final AudioDeviceController controller;

    public AudioStateCallback(AudioDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onPermissionGrantResult(String permission, int grantResult) {
        // Only a refusal is acted on; a granted result does nothing here.
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            Log.w(controller.TAG, "Audio settings need the USB permission. (" + permission + ")");
        }
    }
}
