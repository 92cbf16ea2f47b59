/*
 * Callbacks invoked on USB device attach and detach broadcasts.
 */
package com.epson.moverio.hardware.usb;

public interface UsbDeviceStateCallback {
    void onDeviceAttached();
    void onDeviceDetached();
}
