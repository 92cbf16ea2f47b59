/*
 * Runnable that, when run, fetches the camera's CaptureStateCallback2 through UvcCamera and calls
 * onCameraOpened on it, doing nothing when no callback is set.
 */
package com.epson.moverio.hardware.usb;

import com.epson.moverio.hardware.camera.CaptureStateCallback2;

/** カメラのオープン完了を通知するRunnable */
public class CameraOpenedRunnable implements Runnable {
    public final UvcCamera camera;

    public CameraOpenedRunnable(UvcCamera camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        CaptureStateCallback2 callback = UvcCamera.getStateCallback2(camera);
        if (callback != null) {
            callback.onCameraOpened();
        }
    }
}
