/*
 * A DeviceModule whose constructor ignores its stream and whose release does nothing.
 */
package com.epson.moverio.library.usb;

public class UsbTransfer extends DeviceModule {
    public UsbTransfer(UvcVideoStream uvcVideoStream) {
    }

    @Override
    public void release() {
    }
}
