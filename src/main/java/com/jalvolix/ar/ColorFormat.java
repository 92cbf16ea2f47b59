package com.jalvolix.ar;

/**
 * The engine's frame format codes.
 */
enum ColorFormat {
    /** Y plane, then interleaved V and U (NV21). */
    YUV420sp(1),
    /** Y plane, then V plane, then U plane. */
    YUV420(2),
    /** Y plane, then U plane, then V plane, as an Image's planes give them. */
    YUV420_888(3),
    /** Y plane only. */
    GRAY8(4);

    private final int value;

    ColorFormat(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
