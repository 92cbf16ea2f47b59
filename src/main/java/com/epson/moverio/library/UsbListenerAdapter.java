/*
 * DeviceSelector passed to UsbDeviceManager.openDevice by CameraManager.openSession; it declares
 * no members of its own.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbDeviceManager;

public class UsbListenerAdapter implements UsbDeviceManager.DeviceSelector {

    public UsbListenerAdapter(CameraManager manager) {
    }

}
