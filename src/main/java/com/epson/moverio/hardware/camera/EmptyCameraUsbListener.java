/*
 * Same as EmptyCameraUsbCallback: the attach and detach handlers are empty, and the
 * CameraController argument is ignored and not stored.
 */
package com.epson.moverio.hardware.camera;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

/**
 * 何もしないUsbDeviceStateCallbackの実装
 */
public class EmptyCameraUsbListener implements UsbDeviceStateCallback {
    public EmptyCameraUsbListener(CameraController camera) {
    }

    @Override
    public void onDeviceAttached() {
        // Empty
    }

    @Override
    public void onDeviceDetached() {
        // Empty
    }
}
