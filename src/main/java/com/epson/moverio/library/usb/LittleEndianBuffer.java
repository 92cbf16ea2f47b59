/*
 * Wraps a fixed-size little-endian ByteBuffer so that readLong and readBytes decode bytes
 * least-significant first, each read advancing the shared buffer position.
 */
package com.epson.moverio.library.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianBuffer {
    /**
     * Exposed directly; callers fill it and then flip or reset it before reading, because the
     * wrapper itself never changes the position.
     */
    public ByteBuffer buffer;

    public LittleEndianBuffer(int len) {
        buffer = ByteBuffer.allocate(len);
        buffer.mark();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public long readLong() {
        return buffer.getLong();
    }

    public void readBytes(byte[] bytes) {
        buffer.get(bytes);
    }
}
