package com.epson.moverio.library.usb;

/**
 * What a stream hands its data on to (the recorder).
 */
public interface DeviceController {
}
