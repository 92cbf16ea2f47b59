package com.epson.moverio.hardware.audio;

import android.content.pm.PackageManager;

import com.epson.moverio.util.PermissionGrantResultCallback;

/**
 * The audio controller's own callback for the USB permission of the audio gain device. A device
 * mode that setDeviceMode could not set before the device was open is set once it is granted.
 */
public class AudioGrantCallback implements PermissionGrantResultCallback {
    public final AudioDeviceController controller;

    public AudioGrantCallback(AudioDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onPermissionGrantResult(String permission, int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED && AudioDeviceController.audioModeSet) {
            AudioDeviceController.audioModeSet = false;
            controller.setDeviceMode(AudioDeviceController.currentMode);
        }
    }
}
