/*
 * Builds three lookup tables that turn constants of UvcVideoStream.UnitType,
 * UvcVideoStream.CompressionType and CodecUtil.PixelFormat into small case numbers starting at 1.
 * Each table is indexed by a constant's ordinal. The static initializer fills all three once, when
 * the class loads. Callers read an entry as table[constant.ordinal()] and switch on the number
 * they get.
 */
package com.epson.moverio.library.usb;

/**
 * Ordinal lookup tables used by switch statements over the USB camera enums.
 */
public class UsbEnumSwitchMaps {
    /**
     * The table is sized from values().length, so every ordinal is a valid index. Any constant not
     * assigned below keeps Java's default of 0, so a switch on it falls to its default branch.
     */
    public static final int[] $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$UnitType = new int[UvcVideoStream.UnitType.values().length];
    public static final int[] $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$FormatType;
    public static final int[] $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat;

    static {
        // Each assignment has its own try block. If a constant is missing from the loaded enum,
        // the NoSuchFieldError skips only that entry and the rest of the table is still filled.
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$UnitType[UvcVideoStream.UnitType.ProcessingUnit.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$UnitType[UvcVideoStream.UnitType.InputTerminal.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$UnitType[UvcVideoStream.UnitType.ExtensionUnit.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$FormatType = new int[UvcVideoStream.CompressionType.values().length];
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$FormatType[UvcVideoStream.CompressionType.UNCOMPRESSED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$FormatType[UvcVideoStream.CompressionType.MJPEG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcDescriptor$FormatType[UvcVideoStream.CompressionType.H264.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Pixel formats map BMP24 to 1, YUV420SP to 2, YVU420SP to 3 and JPEG to 4. Any other
        // PixelFormat constant reads as 0.
        $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat = new int[CodecUtil.PixelFormat.values().length];
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat[CodecUtil.PixelFormat.BMP24.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat[CodecUtil.PixelFormat.YUV420SP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat[CodecUtil.PixelFormat.YVU420SP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$epson$moverio$library$usb$UvcCamera$FrameFormat[CodecUtil.PixelFormat.JPEG.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
