/*
 * Handles USB permission results and attach and detach broadcasts for a UsbCdcDevice. For a
 * supported device, a permission broadcast initializes the device when the USB manager reports
 * permission and moves pending entries in openedStates to opened. It reports the grant to the
 * permission callbacks only when the request was for usb_cdc. Attach is passed to the device state
 * callbacks, and detach closes every opened entry before telling them. When the broadcast's device
 * is unsupported and the owner has found no device, it is handled as a detach.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.Map;

public class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbCdcDevice owner;

    public UsbPermissionReceiver(UsbCdcDevice owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean deviceAttached = false;
        String action = intent.getAction();
        String requestPermissionType = intent.getStringExtra("request_permission_type");
        // Refreshes the owner's device before getUsbDevice is read below.
        UsbCdcDevice.findDeviceForUsbControl(this.owner);
        UsbDevice attachedDevice = (UsbDevice)intent.getParcelableExtra("device");

        if (UsbCdcDevice.isSupportedDeviceForUsbControl(this.owner, attachedDevice)) {
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                Log.d(UsbCdcDevice.getTag(this.owner), "Usb permission check.");
                // A mismatched permission type is logged. The device is still initialized, but the
                // permission callbacks below are not told.
                if (!"usb_cdc".equals(requestPermissionType)) {
                    Log.w(UsbCdcDevice.getTag(this.owner), "This device is usb_cdc. But request permission type is " + requestPermissionType + ".");
                }
                // Initialization depends on the manager's hasPermission for the owner's device,
                // not on the intent's "permission" extra, which only decides the callback result.
                if ((null != UsbCdcDevice.getUsbDevice(this.owner))
                        && (UsbCdcDevice.getUsbManager(this.owner).hasPermission(UsbCdcDevice.getUsbDevice(this.owner)))) {
                    if (!UsbCdcDevice.initDeviceForUsbControl(this.owner)) {
                        Log.e(UsbCdcDevice.getTag(this.owner), "Failure initUsbCdcDevice.");
                    } else {
                        // Entries whose second flag is set are promoted: {false, true} becomes
                        // {true, false}, while {true, false} is left as is.
                        for (Map.Entry entry : UsbCdcDevice.openedStates.entrySet()) {
                            if (((Boolean[])entry.getValue())[1]) {
                                ((Boolean[])entry.getValue())[0] = true;
                                ((Boolean[])entry.getValue())[1] = false;
                            }
                        }
                    }
                }
                // Every permission callback is told the result of a usb_cdc request, even when
                // initialize failed: 0 if the intent's "permission" extra is true, -1 otherwise.
                // The other drivers' requests for this device are answered by their receivers.
                for (Map.Entry entry : UsbCdcDevice.permissionCallbacks.entrySet()) {
                    if (!"usb_cdc".equals(requestPermissionType)) {
                        break;
                    }
                    // A missing extra counts as false and gives -1.
                    deviceAttached = intent.getBooleanExtra("permission", false);
                    PermissionGrantResultCallback grantResultCallback = (PermissionGrantResultCallback)entry.getValue();
                    if (deviceAttached)
                        grantResultCallback.onPermissionGrantResult("com.android.example.USB_PERMISSION", 0);
                    else
                        grantResultCallback.onPermissionGrantResult("com.android.example.USB_PERMISSION", -1);
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                Log.d(UsbCdcDevice.getTag(this.owner), "Usb device attached.");
                for (int i = 0; i < UsbCdcDevice.deviceStateCallbacks.size(); i++)
                    ((UsbDeviceStateCallback)UsbCdcDevice.deviceStateCallbacks.get(i)).onDeviceAttached();
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                Log.d(UsbCdcDevice.getTag(this.owner), "Usb device detached.");
                // Every key in openedStates is passed to closeDevice before the detach callbacks
                // run.
                for (Map.Entry entry : UsbCdcDevice.openedStates.entrySet()) {
                    this.owner.closeDevice(entry.getKey());
                }
                for (int i = 0; i < UsbCdcDevice.deviceStateCallbacks.size(); i++)
                    ((UsbDeviceStateCallback)UsbCdcDevice.deviceStateCallbacks.get(i)).onDeviceDetached();
            }
        } else if (null == UsbCdcDevice.getUsbDevice(this.owner)) {
            for (Map.Entry entry : UsbCdcDevice.openedStates.entrySet()) {
                this.owner.closeDevice(entry.getKey());
            }
            for (int i = 0; i < UsbCdcDevice.deviceStateCallbacks.size(); i++) {
                ((UsbDeviceStateCallback)UsbCdcDevice.deviceStateCallbacks.get(i)).onDeviceDetached();
            }
        }
    }
}
