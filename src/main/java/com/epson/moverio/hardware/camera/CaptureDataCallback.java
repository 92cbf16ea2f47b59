package com.epson.moverio.hardware.camera;

/**
 * Receives each captured frame as a byte array.
 */
public interface CaptureDataCallback {
    void onCaptureData(long timestamp, byte[] data);
}
