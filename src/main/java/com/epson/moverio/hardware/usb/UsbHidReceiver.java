/*
 * Handles USB broadcasts for a device that UsbHidControl supports. On a permission result it
 * initializes the device for the sensor type carried in the intent, starts the other sensor types
 * left in the sensor map, marks clients with a pending request as opened, and passes the grant
 * result to every permission callback. Attach notifies the device state callbacks; detach first
 * passes each client to closeDevice, then notifies them. After every broadcast, for supported
 * devices or not, it rescans with findDevice.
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

import java.io.IOException;
import java.util.Map;

public class UsbHidReceiver extends BroadcastReceiver {
	public final UsbHidControl hidDevice;
	
	public UsbHidReceiver(UsbHidControl hidDevice){
		this.hidDevice = hidDevice;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing sensor_type extra reads as 0.
        int sensorType = intent.getIntExtra("sensor_type", 0);
        String requestPermissionType = intent.getStringExtra("request_permission_type");
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        // Broadcasts for unsupported or absent devices skip all handling and only reach the rescan
        // at the end.
        if(UsbHidControl.isSupportedDevice(hidDevice, device)){
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // パーミッション要求時に扱ってきた種類と一致するか確認
                if(!"usb_hid".equals(requestPermissionType)){
                    // A mismatch is logged. The device is still initialized, but the permission
                    // callbacks below are not told.
                    Log.w(UsbHidControl.getTag(hidDevice), "This device is usb_hid. But request permission type is " + requestPermissionType + ".");
                }

                try {
                    if (UsbHidControl.initDevice(hidDevice, sensorType)) {
                        // The type just initialized is dropped so it is not started twice; each
                        // other key left in the map is started, and then the map is emptied.
                        UsbHidControl.getSensorMap(hidDevice).remove(sensorType);
                        for (Map.Entry<Integer, Boolean> set : UsbHidControl.getSensorMap(hidDevice).entrySet()) {
                            if (hidDevice.startSensor(set.getKey()) < 0) {
                                Log.w(UsbHidControl.getTag(hidDevice), "Execution of initUsbHidDevice was successful. But execution of startSensorHid was failure.");
                            }
                        }
                        UsbHidControl.getSensorMap(hidDevice).clear();
                        // Clients waiting on a permission request become opened; their flag arrays
                        // are changed in place.
                        for (Map.Entry<Object, Boolean[]> set : UsbHidControl.clientStates.entrySet()) {
                            if (set.getValue()[1]) {
                                set.getValue()[0] = true; // now opened
                                set.getValue()[1] = false; // now not reqed
                            }
                        }
                    }else{
                        Log.e(UsbHidControl.getTag(hidDevice), "Failure initUsbHidDevice.");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Every registered permission callback gets the same result of a usb_hid request. A
                // missing grant extra counts as denied.
                for (Map.Entry<Object, PermissionGrantResultCallback> set : UsbHidControl.permissionCallbacks.entrySet()) {
                    if (!"usb_hid".equals(requestPermissionType)) {
                        break;
                    }
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    PermissionGrantResultCallback callback = set.getValue();
                    if(granted) {
                        callback.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_GRANTED);
                    }else{
                        callback.onPermissionGrantResult("com.android.example.USB_PERMISSION", PackageManager.PERMISSION_DENIED);
                    }
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(UsbHidControl.getTag(hidDevice), "Usb device attached.");
                for(int cnt_cb = 0; cnt_cb < UsbHidControl.deviceStateCallbacks.size(); cnt_cb++){
                    UsbHidControl.deviceStateCallbacks.get(cnt_cb).onDeviceAttached();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(UsbHidControl.getTag(hidDevice), "Usb device detached.");
                // Every client is passed to closeDevice before any detach callback runs.
                for(Map.Entry<Object, Boolean[]> e : UsbHidControl.clientStates.entrySet()) {
                    hidDevice.closeDevice(e.getKey());
                }

                for(int cnt_cb = 0; cnt_cb < UsbHidControl.deviceStateCallbacks.size(); cnt_cb++){
                    UsbHidControl.deviceStateCallbacks.get(cnt_cb).onDeviceDetached();
                }
            }
        }
        // Runs after every broadcast, so the held device is refreshed after attach, detach and
        // permission results alike.
        UsbHidControl.findDevice(hidDevice);
	}
}
