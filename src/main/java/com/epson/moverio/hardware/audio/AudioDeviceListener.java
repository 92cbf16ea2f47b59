package com.epson.moverio.hardware.audio;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

/**
 * Told when one of the headset's audio devices comes or goes, as a device mode switch makes them.
 */
public class AudioDeviceListener implements UsbDeviceStateCallback {
    public final AudioDeviceController controller;

    public AudioDeviceListener(AudioDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onDeviceAttached() {
        Log.d(controller.TAG, "Audio device attached.");
    }

    @Override
    public void onDeviceDetached() {
        Log.d(controller.TAG, "Audio device detached.");
    }
}
