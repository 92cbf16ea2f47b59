/*
 * Handles USB broadcasts for the owner camera, acting only when the intent's device passes
 * UvcCamera.checkSupportedDevice. A permission result is reported to every registered permission
 * callback. The device open steps run only when some camera-package entry in the shared openStates
 * map has exactly one of its two flags set; they then open the device if UsbManager already grants
 * access, and on success move every entry with flag [1] to flag [0]. An attach broadcast notifies
 * every device state callback. A detach broadcast closes the device for each openStates key before
 * notifying them.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.Map;

public class UvcCameraReceiver extends BroadcastReceiver {
    public final UvcCamera owner;

    public UvcCameraReceiver(UvcCamera owner) {
        this.owner = owner;
    }

    /**
     * USBの権限確認結果とデバイスの接続・切断を受け取る。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only read for the warning below; a type other than "uvc" is logged but does not stop
        // initialization.
        String permissionType = intent.getStringExtra("request_permission_type");

        // Refreshed on every broadcast, before the supported-device check and the getUsbDevice
        // calls below read the owner's state.
        UvcCamera.refreshDevice(owner);
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (UvcCamera.checkSupportedDevice(owner, device)){
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                Log.d(UvcCamera.getLogTag(owner), "Usb permission check.");
                // Stays true unless some openStates key whose class is in the
                // com.epson.moverio.hardware.camera package has differing flags; keys from other
                // packages are skipped. Example: {true,false} or {false,true} clears it,
                // {false,false} or {true,true} leaves it set, and an empty map leaves it set.
                boolean closeFlag = true;
                for(Map.Entry<Object, Boolean[]> entry : UvcCamera.openStates.entrySet()){
                    if(entry.getKey().getClass().getPackage().getName().equals("com.epson.moverio.hardware.camera")) {
                        if (entry.getValue()[0] && !entry.getValue()[1]) {
                            closeFlag = false;
                        }
                        if (!entry.getValue()[0] && entry.getValue()[1]) {
                            closeFlag = false;
                        }
                    }
                }
                // With nothing to initialize, the callbacks still receive the grant result and the
                // open steps are skipped.
                if(closeFlag){
                    Log.w(UvcCamera.getLogTag(owner), "Already closed. Therefore, do not execute the initialization process.");
                    for (Map.Entry<Object, PermissionGrantResultCallback> permissionCallback : UvcCamera.permissionCallbacks.entrySet()) {
                        // EXTRA_PERMISSION_GRANTED defaults to false, so an intent without that
                        // extra is reported as PERMISSION_DENIED.
                        boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        PermissionGrantResultCallback p = permissionCallback.getValue();
                        if (result) {
                            p.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_GRANTED);
                        } else {
                            p.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_DENIED);
                        }
                    }
                    return;
                }
                UvcCamera.checkSdkCompatible(owner);
                if (!"uvc".equals(permissionType)) {
                    Log.w(UvcCamera.getLogTag(owner), "This device is uvc. But request permission type is " + permissionType + ".");
                }
                // Opens only when a device is held and permission is already granted; otherwise
                // opening is skipped but the callbacks below still run.
                if (UvcCamera.getUsbDevice(owner) != null && UvcCamera.getUsbManager(owner).hasPermission(UvcCamera.getUsbDevice(owner))) {
                    if(!owner.openDevice()) {
                        Log.e(UvcCamera.getLogTag(owner), "Failure initUvcDevice.");
                    }
                    else{
                        // After a successful open, each entry with flag [1] set becomes
                        // {true,false}, for keys of any package, unlike the check above, which
                        // looks only at camera-package keys.
                        for(Map.Entry<Object, Boolean[]> entry : UvcCamera.openStates.entrySet()){
                            if(entry.getValue()[1]) {
                                entry.getValue()[0] = true;
                                entry.getValue()[1] = false;
                            }
                        }
                    }
                }

                // Runs whether or not the device opened, so callbacks get the broadcast's grant
                // result even when openDevice fails.
                for (Map.Entry<Object, PermissionGrantResultCallback> permissionCallback : UvcCamera.permissionCallbacks.entrySet()) {
                    boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    PermissionGrantResultCallback p = permissionCallback.getValue();
                    if (result) {
                        p.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_GRANTED);
                    } else {
                        p.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_DENIED);
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(UvcCamera.getLogTag(owner), "Usb device attached.");
                // Callbacks are called one at a time in list order.
                for (int i = 0; i < UvcCamera.deviceStateCallbacks.size(); i++) {
                    UvcCamera.deviceStateCallbacks.get(i).onDeviceAttached();
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(UvcCamera.getLogTag(owner), "Usb device detached.");
                // closeUvcDevice is called with true for every openStates key, whatever its flags,
                // before any callback hears of the detach.
                for(Map.Entry<Object, Boolean[]> entry : UvcCamera.openStates.entrySet()){
                    owner.closeUvcDevice(entry.getKey(), true);
                }
                for (int i = 0; i < UvcCamera.deviceStateCallbacks.size(); i++) {
                    UvcCamera.deviceStateCallbacks.get(i).onDeviceDetached();
                }
            }
        }
    }

}
