/*
 * When run, stops recording, then preview, then capture on the controller's UVC device, which is
 * fetched anew through CameraController.getUvcDevice for each call.
 */
package com.epson.moverio.hardware.camera;

/**
 * 録画、プレビュー、撮影を停止する処理です。
 */
public class CameraReleaseRunnable implements Runnable {
    public final CameraController camera;

    public CameraReleaseRunnable(CameraController camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        CameraController.getUvcDevice(this.camera).stopRecord(false);
        CameraController.getUvcDevice(this.camera).stopPreview();
        CameraController.getUvcDevice(this.camera).stopCapture();
    }
}
