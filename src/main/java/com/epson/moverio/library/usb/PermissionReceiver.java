/*
 * Wakes the thread waiting in UsbDeviceManager.openDevice when the permission broadcast arrives.
 * It sets permissionGranted and notifies permissionLock while holding that lock, and ignores any
 * other action. It does not check whether access was actually granted.
 */
package com.epson.moverio.library.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PermissionReceiver extends BroadcastReceiver {
  public final UsbDeviceManager manager;

  public PermissionReceiver(UsbDeviceManager manager) {
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (UsbDeviceManager.ACTION_USB_PERMISSION.equals(intent.getAction()) == false) {
      return;
    }
    synchronized (manager.permissionLock) {
      manager.permissionGranted = true;
      manager.permissionLock.notify();
    }
  }
}
