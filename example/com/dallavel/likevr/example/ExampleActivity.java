/*
 * Exercises the headset library from one Activity. onCreate reads and sets display values and
 * prints headset details, then starts two asynchronous paths: accelerometer readings and a camera
 * picture. Each path reports its end through done(). The shared waiting counter lets only the
 * second report close and release every manager and finish the activity. Both paths post that work
 * to the main thread, so the counter and the reading count are only changed there.
 */
package com.dallavel.likevr.example;

import android.app.Activity;
import android.os.Bundle;

import com.epson.moverio.hardware.camera.CameraDevice;
import com.epson.moverio.hardware.camera.CameraManager;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.hardware.display.DisplayManager;
import com.epson.moverio.hardware.sensor.SensorDataListener;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.system.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The library as an app uses it: the display, a sensor, the camera and the headset's state, each
 * opened, used, then closed and released. Every call's result is printed.
 */
public class ExampleActivity extends Activity {

    private DisplayManager display;
    private DeviceManager device;
    private SensorManager sensors;
    private CameraManager cameras;
    private CameraDevice camera;
    private int readings;
    /**
     * One count for the sensor path and one for the camera path; done() tears down only when it
     * reaches zero.
     */
    private int waiting = 2;

    /**
     * Readings can arrive off the main thread, so runOnUiThread keeps readings++ and done() on the
     * same thread as the camera path.
     */
    private final SensorDataListener accelerometer = data -> runOnUiThread(() -> {
        // Readings 0, 1 and 2 are printed; later ones still increment the count but print nothing.
        if (readings++ < 3) {
            print("accelerometer reading", Arrays.toString(data.values));
            // On the third reading the count goes from 2 to 3, so the sensor is closed exactly
            // once.
            if (readings == 3) {
                sensors.close(SensorManager.TYPE_ACCELEROMETER, this.accelerometer);
                print("sensor closed", "");
                done();
            }
        }
    });

    private final CaptureStateCallback2 cameraState = new CaptureStateCallback2() {
        @Override public void onCameraOpened() {
            print("camera opened", "");
            print("camera.startCapture()", camera.startCapture());
            File picture = new File(getCacheDir(), "picture.jpg");
            // The picture is requested right after capture starts; both results are printed as
            // returned.
            print("camera.takePicture(" + picture + ")", camera.takePicture(picture));
        }
        @Override public void onPictureCompleted() {
            // Must build the same cache path as onCameraOpened, or the printed length is that of
            // another file.
            File picture = new File(getCacheDir(), "picture.jpg");
            print("picture saved, bytes", picture.length());
            // Stopping and closing the camera runs on the main thread so done() never races the
            // sensor path.
            runOnUiThread(() -> {
                camera.stopCapture();
                cameras.close(camera);
                done();
            });
        }
        @Override public void onCameraClosed() { print("camera closed", ""); }
        @Override public void onPreviewStarted() { }
        @Override public void onPreviewStopped() { }
        @Override public void onRecordStarted() { }
        @Override public void onRecordStopped() { }
        @Override public void onCaptureStarted() { print("capture started", ""); }
        @Override public void onCaptureStopped() { print("capture stopped", ""); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            display = new DisplayManager(this);
            display.open();
            print("display.getBrightness()", display.getBrightness());
            print("display.setBrightness(15)", display.setBrightness(15));
            print("display.getBrightness()", display.getBrightness());
            print("display.getDisplayMode()", display.getDisplayMode());

            device = new DeviceManager(this);
            device.open();
            print("device.getHeadsetProductName()", device.getHeadsetProductName());
            print("device.getHeadsetSerialNumber()", device.getHeadsetSerialNumber());
            print("device.getHeadsetState()", device.getHeadsetState());
            print("device.getDeviceTemperature(processor)", device.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_PROCESSOR));

            sensors = new SensorManager(this);
            print("sensors.getSupportedSensorList()", sensors.getSupportedSensorList());
            sensors.open(SensorManager.TYPE_ACCELEROMETER, accelerometer);

            cameras = new CameraManager(this);
            camera = cameras.open(cameraState, null, null);
        } catch (IOException e) {
            // An IOException from any open call ends the activity at once, skipping done().
            print("failed", e);
            finish();
        }
    }

    /** Once the sensor and the camera are done, everything is closed and released. */
    private void done() {
        // With waiting at 2 the first call leaves 1 and returns; the second reaches 0 and tears
        // down.
        if (--waiting > 0) {
            return;
        }
        display.close();
        display.release();
        device.close();
        device.release();
        // Sensors and cameras are only released here, because their close calls already ran in
        // their own paths.
        sensors.release();
        cameras.release();
        print("all closed and released", "");
        finish();
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
