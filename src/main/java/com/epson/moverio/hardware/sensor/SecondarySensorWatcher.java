package com.epson.moverio.hardware.sensor;

import android.util.Log;

import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;

/**
 * On detach, stops every sensor of its controller, but only while one of its poll tasks is still
 * running.
 */
public class SecondarySensorWatcher implements UsbDeviceStateCallback {

    public final SensorManager2 controller;

    public SecondarySensorWatcher(SensorManager2 controller) {
        this.controller = controller;
    }

    @Override
    public void onDeviceAttached() {
    }

    @Override
    public void onDeviceDetached() {
        // Null or cancelled tasks mean close already ran, so a detach after close does nothing.
        if ((null != SensorManager2.getPollTask(controller) && !SensorManager2.getPollTask(controller).isCancelled())
                || (null != SensorManager2.getPollTask2(controller) && !SensorManager2.getPollTask2(controller).isCancelled())) {
            Log.w(SensorManager2.getTag(controller), "Detached usb device. Force close all SensorDataListener.");

            // Close all sensor.
            SensorManager2.stop(controller);
        }
    }
}
