/*
 * Maps H264Decoder.ColorFormat ordinals to switch keys: I420 to 1, NV21 to 2, NV12 to 3, and any
 * other constant to 0. NoSuchFieldError is caught for each entry, so a missing constant is
 * skipped.
 */
package com.epson.moverio.library.usb;

public class ColorFormatSwitchMap {
    public static final int[] colorFormatIndex = new int[H264Decoder.ColorFormat.values().length];

    static {
        try {
            colorFormatIndex[H264Decoder.ColorFormat.I420.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            colorFormatIndex[H264Decoder.ColorFormat.NV21.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            colorFormatIndex[H264Decoder.ColorFormat.NV12.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
