/*
 * Stops all sensors of a SensorController when the USB device goes away and does nothing on
 * attachment, matching PrimarySensorWatcher's behaviour for the controller's other registration.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

public class SecondarySensorWatcher implements UsbDeviceStateCallback {

    public final SensorController controller;

    public SecondarySensorWatcher(SensorController controller) {
        this.controller = controller;
    }

    @Override
    public void onDeviceAttached() {
    }

    @Override
    public void onDeviceDetached() {
        // The check covers both poll tasks, so detaching forces a stop whenever either group is
        // still polling, whichever watcher gets the event.
        if ((null != SensorController.getPrimaryPollTask(controller) && !SensorController.getPrimaryPollTask(controller).isCancelled())
                || (null != SensorController.getSecondaryPollTask(controller) && !SensorController.getSecondaryPollTask(controller).isCancelled())) {
            Log.w(SensorController.getTag(controller), "Detached usb device. Force close all SensorDataListener.");

            // Close all sensor.
            SensorController.stop(controller);
        }
    }
}
