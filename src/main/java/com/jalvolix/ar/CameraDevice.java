/*
 * Keeps one shared instance, built when the class loads, and passes the size and the four int
 * values to the native engine unchanged.
 */
package com.jalvolix.ar;

/**
 * The tracker's camera: takes its calibration.
 */
public class CameraDevice {

    private static final CameraDevice instance = new CameraDevice();

    public static CameraDevice getInstance() {
        return instance;
    }

    public void setCalibrationData(int width, int height, int fx, int fy, int cx, int cy) {
        MaxstARJNI.CameraDevice_setCalibrationData(width, height, fx, fy, cx, cy);
    }
}
