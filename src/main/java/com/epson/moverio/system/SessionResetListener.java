/*
 * Handles USB attach and detach identically, each time calling the static
 * HeadsetStateMonitor.updateState to refresh headset state.
 */
package com.epson.moverio.system;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

public class SessionResetListener implements UsbDeviceStateCallback {

    @Override
    public void onDeviceAttached() {
        HeadsetStateMonitor.updateState();
    }

    @Override
    public void onDeviceDetached() {
        HeadsetStateMonitor.updateState();
    }

}
