/*
 * Base for one audio or video stream of a USB device. open passes the device's native handle and
 * the interface number to the subclass's openNative and keeps the native stream handle it returns.
 * closeHandle later releases that handle through closeNative.
 */
package com.epson.moverio.library.usb;

import java.util.ArrayList;

/** Stream interface of a USB device */
public abstract class UsbStreamInterface {
  public UsbDeviceHandle deviceHandle;
  public int interfaceNumber;
  public long nativeHandle;

  public abstract StreamType getType();

  public static class UsbStreamInterfaceList extends ArrayList<UsbStreamInterface> {
    public UsbStreamInterfaceList(int i) {
      super(i);
    }
  }

  public abstract void openNative(
      long pResponse[], long deviceHandle, int interfaceNumber) throws UsbException;

  public abstract void start() throws UsbException;

  public abstract void stop();

  public abstract void closeNative(long handle);

  public final void open() throws UsbException {
    long pResponse[] = new long[1];
    // The device must already be natively open, since its handle is passed on.
    openNative(pResponse, deviceHandle.nativeHandle, interfaceNumber);
    nativeHandle = pResponse[0];
  }

  public final void closeHandle() {
    // Zeroing the handle makes later calls do nothing.
    if (nativeHandle != 0) {
      closeNative(nativeHandle);
      nativeHandle = 0;
    }
  }

  public UsbStreamInterface(UsbDeviceHandle deviceHandle, int interfaceNumber) {
    this.deviceHandle = deviceHandle;
    this.interfaceNumber = interfaceNumber;
  }
}
