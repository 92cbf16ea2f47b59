/*
 * Forwards USB attach and detach broadcasts to the device state callbacks held by
 * UsbDeviceMonitor. It first refreshes the owner's scan and forwards only when the broadcast's
 * device matches a supported product.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

public class UsbAttachReceiver extends BroadcastReceiver {
    public final UsbDeviceMonitor owner;

    public UsbAttachReceiver(UsbDeviceMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The rescan runs for every broadcast, before the support check, so the owner's
        // attachedDevice is refreshed even when the broadcast's device is not supported.
        UsbDeviceMonitor.rescanDevices(owner);
        UsbDevice attachedDevice = (UsbDevice)intent.getParcelableExtra("device");
        // A missing "device" extra gives null, which isSupportedDevice rejects, so nothing is
        // dispatched.
        if (UsbDeviceMonitor.checkSupportedDevice(owner, attachedDevice)) {
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                Log.d(UsbDeviceMonitor.getTag(owner), "Usb device attached.");
                // callbacks is the static list shared by all monitors, so every registered
                // callback is told, in registration order.
                for (int i = 0; i < UsbDeviceMonitor.callbacks.size(); i++) {
                    UsbDeviceMonitor.callbacks.get(i).onDeviceAttached();
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                Log.d(UsbDeviceMonitor.getTag(owner), "Usb device detached.");
                for (int i = 0; i < UsbDeviceMonitor.callbacks.size(); i++) {
                    UsbDeviceMonitor.callbacks.get(i).onDeviceDetached();
                }
            }
        }
    }
}
