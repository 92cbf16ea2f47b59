package com.epson.moverio.hardware.camera;

import java.nio.ByteBuffer;

/**
 * Receives each captured frame as a buffer.
 */
public interface CaptureDataCallback2 {
    void onCaptureData(long timestamp, ByteBuffer data);
}
