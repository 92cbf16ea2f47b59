/*
 * Empty marker interface; getHandleValue unwraps StreamHandle and UsbAudioCapture implementations.
 */
package com.epson.moverio.library.usb;

public interface NativeHandle
{
}
