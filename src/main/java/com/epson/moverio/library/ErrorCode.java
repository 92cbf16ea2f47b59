/*
 * Library-side error codes, each with a message that toString returns. Conversion to and from
 * UsbError scans values() and matches constants by name, so a code maps across only when both
 * enums have a constant spelled the same way; otherwise it falls back to UNKNOWN_ERROR.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbError;

public enum ErrorCode {

    UNKNOWN_ERROR("Unknown error"),
    /**
     * Null message: toString returns null here, and LibraryException takes its text from the
     * UsbException itself when the code is USER_SPECIFIC.
     */
    USER_SPECIFIC(null),
    FATAL("Fatal (1)"),
    FATAL_11("Fatal (11)"),
    FATAL_12("Fatal (12)"),
    UNSUPPORTED_OPERATION("Unsupported operation"),
    USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),
    NO_DEVICE_FOUND("No device was found"),
    NO_DEVICE_SELECTED("No device was selected"),
    FAILED_OPEN_DEVICE("Failed to open device"),
    USB_TRANSFER_ERROR("USB transfer error"),
    INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),
    SHORT_PACKET("Short packet"),
    NO_MEMORY("No enough memory"),
    UNSUPPORTED_MACHINE("Unsupported machine"),
    STOPPED("Stopped"),
    INVALID_VALUE("Invalid value"),
    FILE_ALREADY_OPENED("File is already opened"),
    FILE_NOT_OPENED("File is not opened"),
    INVALID_FRAME_SIZE("Invalid frame size"),
    ERROR_IN_DRIVER("Error in driver"),
    INVALID_CALLING_SEQUENCE("Invalid calling sequence"),
    INVALID_XFER_TYPE("Invalid transfer type"),
    INVALID_VID_PID("Invalid device"),
    CANNOT_USE_CODEC("Cannot use Codec"),
    ERROR_DECODE("Failed to decode"),
    ERROR_FILEIO("Error at file I/O"),
    INVALID_DEVICE_CONFIG("Invalid device configuration"),
    INTERRUPTED("Interrupted"),
    UNSUPPORTED_DEVICE("Unsupported device"),
    TOO_SMALL_BUFFER_SIZE("Too small buffer size"),
    FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),
    STREAMING_STARTED("Streaming started"),
    STREAMING_NOT_STARTED("Streaming is not yet started"),
    DEVICE_DISCONNECTED("Device was disconnected"),
    CAPTURING_STARTED("Capturing started"),
    STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),
    ;

    /**
     * Example: a UsbError named NO_DEVICE_FOUND returns NO_DEVICE_FOUND here, while a UsbError
     * name with no constant here returns UNKNOWN_ERROR.
     */
    public static ErrorCode fromUsbError(UsbError e) {
        String name = e.name();
        for (ErrorCode code: ErrorCode.values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return ErrorCode.UNKNOWN_ERROR;
    }
    /**
     * Used by CameraController.Callback to turn a listener's LibraryException back into a USB
     * error code.
     */
    public static UsbError toUsbError(ErrorCode e) {
        String name = e.name();
        for (UsbError code: UsbError.values()) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        return UsbError.UNKNOWN_ERROR;
    }

    /**
     * Used by LibraryException as its detail message and returned by toString.
     */
    public String message;

    ErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }

}
