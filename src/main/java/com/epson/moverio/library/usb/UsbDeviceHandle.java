/*
 * Wraps one attached Android USB device and the stream interfaces found on it. The constructor
 * sorts the device's interfaces into audio and video stream objects. open then opens the
 * connection and creates the native device handle from its file descriptor. It opens and starts
 * each stream in list order and registers the handle with the manager, rolling everything back if
 * any step fails. close stops the streams and releases the connection and the native handle;
 * equality is by device name.
 */
package com.epson.moverio.library.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Iterator;

/** Handle of an USB device. */
public final class UsbDeviceHandle {

  private static final boolean ASSERTIONS_OFF = true;

  public UsbDeviceConnection connection;
  public UsbDeviceManager manager;
  public UsbDevice device;
  /** List of StreamInterface */
  public UsbStreamInterface.UsbStreamInterfaceList interfaces =
      new UsbStreamInterface.UsbStreamInterfaceList(2);

  /**
   * Zero until open succeeds and again after close; getVendorId and getProductId choose their
   * source by it.
   */
  public long nativeHandle = 0;

  public UsbDeviceHandle(UsbDeviceManager manager, UsbDevice device) {

    this.manager = manager;
    this.device = device;
    int last = -1;
    // A device with no interfaces whose class is not per-interface becomes a single video stream;
    // -1 marks that open reads its number later.
    if ((device.getInterfaceCount() == 0) && (device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE))
    {
      /*
       * This device is not Composite.
       * Video interface
       */

      this.interfaces.add(new UvcVideoStream(this, -1));
      return;
    }

    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface itf = device.getInterface(i);
      int number = itf.getId();
      // Only the previous entry is compared, so interface ids 0, 1, 1, 2 create streams for 0, 1
      // and 2.
      if (number != last) {
        /* Skip entries that repeat the previous interface number */
        switch (itf.getInterfaceClass()) {
          case UsbConstants.USB_CLASS_AUDIO:
            if (manager.supportedTypes.contains(StreamType.AUDIO) == false
                && itf.getInterfaceSubclass() == 1) {
              this.interfaces.add(new StreamHandle(this, number));
            }
            break;
          case UsbConstants.USB_CLASS_VIDEO:
            {
              if (manager.supportedTypes.contains(StreamType.VIDEO) == false
                  && itf.getInterfaceSubclass() == 1) {
                this.interfaces.add(new UvcVideoStream(this, number));
              }
              break;
            }
        }
        last = number;
      }
    }
  }

  public static class UsbDeviceList extends ArrayList<UsbDeviceHandle> {
    public UsbDeviceList(int i) {
      super(i);
    }

    public UsbDeviceList filterByType(StreamType streamType) {
      UsbDeviceList uds = new UsbDeviceList(this.size());
      // The break adds each device at most once even when several interfaces match, and list order
      // is kept.
      for (UsbDeviceHandle udh : this) {
        for (UsbStreamInterface i : udh.interfaces) {
          if (i.getType() == streamType) {
            uds.add(udh);
            break;
          }
        }
      }
      return uds;
    }
  }

  public void open() throws UsbException {
    connection = manager.usbManager.openDevice(device);
    if (connection == null) {
      throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
    }
    try {
      long handle[] = new long[1];
      UsbJNI.checkError(UsbJNI.n100(handle, connection.getFileDescriptor()));
      this.nativeHandle = handle[0];

      /*
       * A single interface without a number gets its number from the native handle
       */
      if ((interfaces.size() == 1) && (interfaces.get(0).interfaceNumber == -1)) {
        int b[] = new int[1];
        UsbJNI.readInts(nativeHandle, b);
        interfaces.get(0).interfaceNumber = b[0];
      }

      // Each stream is opened and then started before the next one; the device's nativeHandle must
      // already be set, because open passes it on.
      for (UsbStreamInterface usbif : interfaces) {
        usbif.open();

        usbif.start();
      }

      // Registered only after every stream has started; nativeOpened makes releaseAll shut down
      // the native layer.
      manager.openDevices.add(this);
      manager.nativeOpened = true;
    } catch (Throwable e) {
      try {
        connection.close();
        connection = null;
        for (UsbStreamInterface usbif : interfaces) {
          usbif.closeHandle();
        }
        if (this.nativeHandle != 0) {
          UsbJNI.releaseDevice(this.nativeHandle);
        }
        this.nativeHandle = 0;
      } catch (Exception e2) {
        if (!ASSERTIONS_OFF) {
          CodecUtil.logError("error", e2);
        }
      }
      throw e;
    }
  }

  public void close() {
    // A device that was never opened, or is already closed, needs nothing, so a second close does
    // nothing.
    if (connection == null) {
      return;
    }
    for (UsbStreamInterface usbif : interfaces) {
      usbif.stop();
    }
    // Removal goes through equals, that is, through the device name.
    manager.openDevices.remove(this);
    connection.close();
    connection = null;
    if (nativeHandle != 0) {
      UsbJNI.releaseDevice(nativeHandle);
      nativeHandle = 0;
    }
  }

  public boolean hasPermission() {
    return manager.usbManager.hasPermission(device);
  }

  @Override
  public boolean equals(Object obj) {
    // Handles with the same device name are equal, and hashCode uses the same name, so the two
    // agree.
    return device.getDeviceName().equals(((UsbDeviceHandle) obj).device.getDeviceName());
  }

  @Override
  public int hashCode() {
    return device.getDeviceName().hashCode();
  }

  /** @return Vendor ID */
  public int getVendorId() {

    // Before open the id comes from the Android UsbDevice; afterwards it comes from
    // UsbJNI.getStatus on the native handle.
    if (nativeHandle == 0) return device.getVendorId();
    else return UsbJNI.getStatus(nativeHandle);
  }

  /** @return Product ID */
  public int getProductId() {
    if (nativeHandle == 0) return device.getProductId();
    else return UsbJNI.getMode(nativeHandle);
  }
}
