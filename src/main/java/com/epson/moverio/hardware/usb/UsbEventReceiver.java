/*
 * Handles broadcasts for USB permission results and device attach and detach, and acts only when
 * the controller accepts the intent's device. A permission result tries to connect the device,
 * moves each owner's second flag into its first, and reports granted or denied to every permission
 * callback. Attach and detach are passed on to the listener list; detach first closes the device
 * for every owner. Every intent, matched or not, ends with a device refresh.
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

/**
 * Broadcast receiver by USB Host
 *
 * @hide
 */
public class UsbEventReceiver extends BroadcastReceiver {
// ===========================================================
// Constants
// ===========================================================

// ===========================================================
// Fields
// ===========================================================
	public final UsbAudioGainControl controller;

// ===========================================================
// Constructors
// ===========================================================

    /**
     * Constructor
     */
    public UsbEventReceiver(UsbAudioGainControl controller) {
    	// The controller whose static maps and listener list this receiver reads and updates.
    	this.controller = controller;
    }

// ===========================================================
// Getter & Setter
// ===========================================================

// ===========================================================
// Methods for/from SuperClass/Interfaces
// ===========================================================


	@Override
    public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
        String requestPermissionType = intent.getStringExtra("request_permission_type");
		UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// Intents whose device the controller rejects skip all handling except the refresh at the
		// end.
		if (UsbAudioGainControl.checkDevice(controller, device)) {
			if ("com.android.example.USB_PERMISSION".equals(action)) {
				// A mismatched request type is only logged; processing continues.
				if (!"usb_hid2".equals(requestPermissionType)) {
					Log.w(UsbAudioGainControl.getTag(controller), "This device is " +
								"usb_hid2" + ". But request permission type is " +
								requestPermissionType + ".");
				}

				try {
					// Flags change only when the connection succeeds. A false result or an
					// IOException leaves them as they were, but the callbacks below are still
					// notified.
					if (!UsbAudioGainControl.connectHidDevice(controller)) {
						Log.e(UsbAudioGainControl.getTag(controller), "Failure initUsbHidDevice.");
					} else {
						// For each owner whose second flag is set, that flag moves to the first:
						// {false, true} becomes {true, false}, and other owners are unchanged.
						for (Map.Entry<Object,Boolean[]> entry : UsbAudioGainControl.stateByOwner.entrySet()) {
							boolean f = entry.getValue()[1];
							if (f) {
								entry.getValue()[0] = true;
								entry.getValue()[1] = false;
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// notify permission result
				for (Map.Entry<Object, PermissionGrantResultCallback> permissionEntry
						: UsbAudioGainControl.permissionCallbacks.entrySet()) {
					// A missing extra counts as not granted. The action string itself is passed as
					// the permission name.
					boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					PermissionGrantResultCallback callback = permissionEntry.getValue();
					if (granted) {
						callback.onPermissionGrantResult(
								"com.android.example.USB_PERMISSION",
								PackageManager.PERMISSION_GRANTED);
					}
					else {
						callback.onPermissionGrantResult(
								"com.android.example.USB_PERMISSION",
								PackageManager.PERMISSION_DENIED);
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.d(UsbAudioGainControl.getTag(controller), "Usb device attached.");
				// Listeners are notified in list order.
				for (int indx=0; indx<UsbAudioGainControl.listeners.size(); indx++) {
					UsbAudioGainControl.listeners.get(indx).onDeviceAttached();
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.d(UsbAudioGainControl.getTag(controller), "Usb device detached.");
				// The device is closed for every owner key before any listener learns of the
				// detach.
				for (Map.Entry<Object,Boolean[]> entry : UsbAudioGainControl.stateByOwner.entrySet()) {
					controller.closeUsbHidDevice(entry.getKey());
				}
				for (int indx=0; indx<UsbAudioGainControl.listeners.size(); indx++) {
					UsbAudioGainControl.listeners.get(indx).onDeviceDetached();
				}
			}
		}

        // Runs for every intent, including ones for other devices or actions.
        UsbAudioGainControl.refreshDevice(controller);
    }

// ===========================================================
// Methods
// ===========================================================

// ===========================================================
// Inner and Anonymous Classes
// ===========================================================

}
