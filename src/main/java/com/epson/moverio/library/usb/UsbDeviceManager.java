/*
 * Tracks attached USB devices and opens one of them for streaming. The constructor settles once
 * per process whether native code is available, and refreshDevices reconciles cached handles with
 * the system's device list. openDevice polls for devices, picks one by fixed vendor and product
 * ids, obtains permission through a broadcast handled by PermissionReceiver, and opens the device
 * under lock. releaseAll takes the same lock to close every open device and shut down the native
 * layer. permissionLock and permissionGranted are shared with the receiver.
 */
package com.epson.moverio.library.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.epson.moverio.library.UsbListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Manager class of USB devices
 */
public final class UsbDeviceManager {
  /**
   * Static field that releaseAll clears; nothing here sets it.
   */
  public static UsbDeviceManager instance;
  public HashSet<StreamType> supportedTypes = new HashSet<StreamType>();
  public UsbManager usbManager;
  public Context context;
  public Object lock = new Object();
  static final String ACTION_USB_PERMISSION = "infinitegra.usb.USB_PERMISSION";
  /**
   * Handles from the last openDevice call; openDevices holds those whose open succeeded.
   */
  public UsbDeviceHandle.UsbDeviceList devices = new UsbDeviceHandle.UsbDeviceList(2);
  public UsbDeviceHandle.UsbDeviceList openDevices = new UsbDeviceHandle.UsbDeviceList(2);

  public Object permissionLock = new Object();
  /**
   * The receiver sets this for any answer to the permission request, so it means only that an
   * answer came.
   */
  public boolean permissionGranted = false;
  /**
   * True once a device has opened natively; releaseAll clears it and shuts native code down once.
   */
  public boolean nativeOpened = false;

  /** Selects the device to open. */
  public interface DeviceSelector {}

  public UsbDeviceManager(Context context, UsbManager usbManager, boolean disableLoadingDll) {
    this.context = context;
    this.usbManager = usbManager;
    if (disableLoadingDll == false) {
      // The result of n204 is cached in a static field that later managers reuse. With
      // disableLoadingDll set, the check is not run and AUDIO is not added.
      if (CodecUtil.nativeAvailable == null) {
        CodecUtil.nativeAvailable = Boolean.valueOf(UsbJNI.n204());
      }
      if (CodecUtil.nativeAvailable.booleanValue()) {
        supportedTypes.add(StreamType.AUDIO);
      }
    }
    this.refreshDevices();
  }

  public void releaseAll() {
    synchronized (lock) {
      if (this.openDevices.isEmpty() == false) {
        // Works on a copy because close removes each handle from openDevices during the loop.
        ArrayList<UsbDeviceHandle> tmp = new ArrayList<UsbDeviceHandle>(this.openDevices.size());
        tmp.addAll(this.openDevices);
        for (UsbDeviceHandle uh : tmp) {
          uh.close();
        }
      }
      if (this.nativeOpened) {
        this.nativeOpened = false;
        UsbJNI.n000();
      }
    }
    instance = null;
  }

  public UsbDeviceHandle.UsbDeviceList refreshDevices() {
    // Builds a fresh list without storing it in this.devices; openDevice stores it.
    UsbDeviceHandle.UsbDeviceList deviceDetectedList = new UsbDeviceHandle.UsbDeviceList(3);
    ArrayList<UsbDeviceHandle> remainDevices = new ArrayList<UsbDeviceHandle>(3);

    HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

    // Keep the handles of devices that are still attached
    for (Iterator<String> iterator = devices.keySet().iterator(); iterator.hasNext(); ) {
      String deviceName = (String) iterator.next();
      for (UsbDeviceHandle uh : this.devices) {
        if (uh.device.getDeviceName().equals(deviceName)) {
          iterator.remove();
          remainDevices.add(uh);
          break;
        }
      }
    }

    for (UsbDeviceHandle uh : this.devices) {
      if (remainDevices.contains(uh)) {
        deviceDetectedList.add(uh);
      } else {
        uh.close(); // RELEASE a disconnected Usb device
      }
    }
    for (UsbDevice device : devices.values()) {
      deviceDetectedList.add(new UsbDeviceHandle(this, device));
    }

    return deviceDetectedList;
  }

  public UsbDeviceHandle openDevice(ContextWrapper contextWrapper, long timeoutMsec, DeviceSelector selector)
      throws UsbException {
    if (selector == null) {
      throw new IllegalArgumentException();
    }

    UsbDeviceHandle.UsbDeviceList result = refreshDevices();
    // With a positive timeout the list is read again every 100 ms until a device appears, the time
    // runs out or the thread is interrupted; zero or less tries once.
    if (timeoutMsec > 0) {
      long startTime = System.currentTimeMillis();
      while (result.isEmpty()) {
        if ((System.currentTimeMillis() - startTime) < timeoutMsec) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            break;
          }
        } else {
          break;
        }
        result = refreshDevices();
      }
    }
    this.devices = result;
    if (result.isEmpty()) {
      throw new UsbException(UsbError.NO_DEVICE_FOUND);
    }
    UsbDeviceHandle selected = null;
    UsbListenerAdapter userSelector = (UsbListenerAdapter) selector;

    // Only when some device has a video stream is a device chosen: the first one in list order
    // that matches either fixed vendor/product pair. These handles are not open yet, so the ids
    // come from UsbDevice.
    if (result.filterByType(StreamType.VIDEO).isEmpty() == false) {
      for (UsbDeviceHandle uh : result) {
        if ((uh.getVendorId() == 0x1BCF) && (uh.getProductId() == 0x2CAC)) {
          selected = uh;
          break;
        } else if ((uh.getVendorId() == 0x4B8) && (uh.getProductId() == 0x0F04)) {
          selected = uh;
          break;
        }
      }
    }
    if (selected == null) {
      // A native flag chooses between the native replug message and NO_DEVICE_SELECTED.
      if (UsbJNI.n014()) {
        throw new UsbException(UsbJNI.replugMessage);
      }
      throw new UsbException(UsbError.NO_DEVICE_SELECTED);
    }

    if (!selected.hasPermission()) {
      // Cleared before the request so that an earlier answer cannot end this wait.
      permissionGranted = false;
      PermissionReceiver receiver = new PermissionReceiver(this);
      // From Android 14 on, a receiver of the app's own broadcast must say it is not exported.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        contextWrapper.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
      } else {
        contextWrapper.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));
      }
      // The system fills the device and the grant into the intent, so it is mutable from Android
      // 12 on, and it names this package to stay inside the app.
      PendingIntent intent =
          PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
              context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      selected.manager.usbManager.requestPermission(selected.device, intent);
      synchronized (permissionLock) {
        // The loop guards against waking without the flag set; an interrupt unregisters the
        // receiver and fails.
        while (!permissionGranted) {
          try {
            permissionLock.wait();
          } catch (InterruptedException e) {
            contextWrapper.unregisterReceiver(receiver);
            throw new UsbException(UsbError.INTERRUPTED);
          }
        }
      }

      try {
        // A denial also wakes the wait, so permission itself is polled up to 20 times at 100 ms,
        // about 2 seconds.
        for (int i = 0; (i < 20) && (selected.hasPermission() == false); i++) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            throw new UsbException(UsbError.INTERRUPTED);
          }
        }
      } finally {
        contextWrapper.unregisterReceiver(receiver);
      }
      if (!selected.hasPermission()) {
        throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
      }
    }

    // Holding lock keeps releaseAll from closing devices while this one opens.
    synchronized (this.lock) {
      selected.open();
    }
    return selected;
  }

  @Override
  public void finalize() {
    releaseAll();
  }
}
