/*
 * Finds the attached USB device whose vendor and product IDs appear in a fixed table, and manages
 * who listens for attach and detach broadcasts. addUser records a user and registers one
 * UsbAttachReceiver if none is live. removeUser drops the user and, once no users remain,
 * unregisters the receiver and empties the callback list. Users and callbacks are static and so
 * shared by every monitor, while the receiver and the scanned device belong to one instance.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceMonitor {
    public final String tag = "b";

    /**
     * Keyed by user, with a two-flag array set to false, false on add; this class reads only the
     * keys and whether the map is empty.
     */
    public static HashMap<Object, Boolean[]> userStates = new HashMap<>();
    /**
     * Each constructor replaces this static list with a new empty one, so callbacks added through
     * an earlier monitor are dropped when another monitor is built.
     */
    public static ArrayList<UsbDeviceStateCallback> callbacks = null;
    public UsbManager usbManager = null;
    public UsbDevice attachedDevice = null;

    public Context context;
    public BroadcastReceiver receiver = null;
    public WeakReference receiverRef = null;

    /**
     * Each row pairs a vendor ID, stored in productId and compared with getVendorId, with the
     * product IDs accepted for it; the name string is not stored.
     */
    protected static enum UsbProductType
    {
        USB_CDC_PROPERTY_BT35E(7119, new int[] { 11436 }, "BT-35E"),
        USB_CDC_PROPERTY_BT30C(1208, new int[] { 4609 }, "BT-30C"),
        USB_CDC_PROPERTY_BT40(1208, new int[] { 3088, 3089, 821 }, "BT-40"),
        USB_CDC_PROPERTY_BT45C(1208, new int[] { 4610, 3091, 3090, 822 }, "BT-45C"),
        USB_CDC_PROPERTY_DEBUG(1065, new int[] { 294, 296, 298 }, "Debug device");

        public int productId;
        public int[] productIds;

        private UsbProductType(int productId, int[] productIds, String name)
        {
            this.productId = productId;
            this.productIds = productIds;
        }
    }

    public UsbDeviceMonitor(Context context)
    {
        this.context = context;
        this.usbManager = ((UsbManager)context.getSystemService("usb"));
        callbacks = new ArrayList();
        scanDevices();
    }

    public static void rescanDevices(UsbDeviceMonitor monitor)
    {
        monitor.scanDevices();
    }

    public static boolean checkSupportedDevice(UsbDeviceMonitor monitor, UsbDevice device)
    {
        return monitor.isSupportedDevice(device);
    }

    public static String getTag(UsbDeviceMonitor monitor)
    {
        return monitor.tag;
    }

    /**
     * True as soon as a row's vendor ID and one of its product IDs both match; null gives false.
     * Vendor 1208 with product 3089 matches the BT-40 row, while vendor 1208 with product 11436
     * matches nothing because 11436 is listed only under vendor 7119.
     */
    public final boolean isSupportedDevice(UsbDevice device)
    {
        boolean flag = false;
        if (device != null) {
            UsbProductType[] types = UsbProductType.values();
            int i = types.length;
            for (int j = 0; j < i; j++)
            {
                UsbProductType type = types[j];
                if (type.productId == device.getVendorId()) {
                    int[] productIds = type.productIds;
                    int n = productIds.length;
                    for (int m = 0; m < n; m++)
                    {
                        int k = productIds[m];
                        if (k == device.getProductId()) {
                            return true;
                        }
                    }
                }
            }
        }

        return flag;
    }

    public final void scanDevices() {
        UsbProductType type;
        UsbDevice usbDevice = null;
        HashMap usbDevices = usbManager.getDeviceList();
        Iterator iterator = usbDevices.values().iterator();
        // Take the first attached device that matches a known product type.
        scanLoop0:
        for (UsbProductType ut : UsbProductType.values()) {
            type = ut;
            while (iterator.hasNext()) {
                UsbDevice device = (UsbDevice) iterator.next();
                if (type.productId == device.getVendorId()) {
                    int[] productIds = type.productIds;
                    for (int productId : productIds) {
                        if (productId == device.getProductId()) {
                            usbDevice = device;
                            break scanLoop0;
                        }
                    }
                }
            }
            // The iterator is rebuilt for each row; otherwise every row after the first would find
            // it exhausted and see no devices.
            iterator = usbDevices.values().iterator();
        }
        this.attachedDevice = usbDevice;
    }

    public void addUser(Object user)
    {
        // put replaces the flags if the same user is added twice, leaving one entry for it.
        userStates.put(user, new Boolean[] { false, false });

        // && short-circuits, so receiverRef is read only when receiver is set, and receiver is
        // only ever set right before receiverRef.
        if ((null != this.receiver) && (null != this.receiverRef.get())) {
            Log.w(this.tag, "Already register usb receiver.");
        } else {
            IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            this.receiver = new UsbAttachReceiver(this);
            context.registerReceiver(this.receiver, (IntentFilter)filter);
            this.receiverRef = new WeakReference(this.receiver);
        }
    }

    /**
     * Returns true only when the callback was added; null and callbacks already present by equals
     * are logged and refused.
     */
    public boolean addCallback(UsbDeviceStateCallback callback)
    {
        boolean flag = false;
        if ( null == callback) {
            Log.w(this.tag, "Cannot register UsbDeviceStateCallback. This is null.");
        } else if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            flag = true;
        } else {
            Log.w(this.tag, "Already register UsbDeviceStateCallback.");
        }

        return flag;
    }

    /**
     * Rescans first, then returns the matched product ID of the chosen device, for example 296 for
     * a device with vendor 1065 and product 296. With no supported device it returns -1.
     */
    public int getProductId()
    {
        scanDevices();
        if (attachedDevice == null) {
            Log.e(this.tag, "Not found USB Device.");
            return -1;
        }

        UsbProductType[] types = UsbProductType.values();
        int i = types.length;
        for (int j = 0; j < i; j++)
        {
            UsbProductType type = types[j];
            if (type.productId == this.attachedDevice.getVendorId()) {
                int[] productIds = type.productIds;
                int n = productIds.length;
                for (int m = 0; m < n; m++)
                {
                    int k = productIds[m];
                    if (k == attachedDevice.getProductId()) {
                        return k;
                    }
                }
            }
        }

        return -1;
    }

    public void removeUser(Object user)
    {
        userStates.remove(user);

        // While other users remain, the receiver and the callbacks stay in place; only removing
        // the last user tears both down.
        if (!userStates.isEmpty()) {
            Log.d(this.tag, "It ended normally. However UsbCdcControl is still in use.");
        } else {
            if (receiver != null) {
                context.unregisterReceiver((BroadcastReceiver)receiver);
                // receiverRef is left as is; the next addUser still registers a new receiver
                // because receiver is now null.
                receiver = null;
            }

            // Each pass removes the first callback equal to the one at i and steps i back, so the
            // list ends empty. For [A, B], A is removed at index 0, i returns to 0, and then B is
            // removed.
            UsbDeviceStateCallback callback = null;
            for (int i = 0; i < callbacks.size(); i++) {
                callback = (UsbDeviceStateCallback)callbacks.get(i);
                for (int j = 0; j < callbacks.size(); j++) {
                    if (((UsbDeviceStateCallback)callbacks.get(j)).equals(callback)) {
                        callbacks.remove(j);
                        // The next callback moved into this index.
                        i--;
                        break;
                    }
                }
            }
        }
    }
}
