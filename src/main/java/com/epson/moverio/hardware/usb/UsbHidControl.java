/*
 * Manages one supported USB HID sensor device. It picks the device by matching vendor and product
 * IDs against the UsbHidProperty table, opens and claims its HID interfaces, and starts sensors
 * with HID GET_REPORT and SET_REPORT control requests. Clients join through registerClient, which
 * records a flag pair in a static map and registers a broadcast receiver once; unregisterClient
 * closes and removes the client, and tears down the receiver and device state callbacks when the
 * last client leaves. initDevice opens the connection lazily, and closeDevice closes it only when
 * no client's first flag is set. The client state, permission callback and device state callback
 * collections are static, so every instance shares them.
 */
package com.epson.moverio.hardware.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * USB-HID Device Control Class.
 *
 * @hide
 */
public class UsbHidControl {
// ===========================================================
// Constants
// ===========================================================

    public final String logTag = "g";

// ===========================================================
// Fields
// ===========================================================
    public Context context = null;

    /**
     * Obtained from the context in the constructor; initDevice refuses to run while it is null.
     */
    public UsbManager usbManager = null;
    /**
     * The device chosen by findDevice, or null when none matches. closeDevice also clears it, so
     * findDevice must run again before initDevice can reopen.
     */
    public UsbDevice usbDevice = null;
    /**
     * Opened lazily by initDevice and reused until closeDevice closes it. While it is null,
     * controlTransfer returns -1 and readEndpoint returns null.
     */
    public UsbDeviceConnection connection = null;
    /**
     * The first and second interrupt endpoints found on HID-class interfaces by initDevice, in
     * that order. Both stay set across initDevice calls and are cleared only by closeDevice.
     */
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    /**
     * Registered by registerClient when no live receiver exists, and unregistered when the last
     * client leaves.
     */
    public BroadcastReceiver usbReceiver = null;
    /**
     * Weak reference to usbReceiver; registerClient checks it together with the field before
     * registering again.
     */
    public WeakReference receiverRef = null;

    public HashMap<Integer,Boolean> sensorMap = new HashMap<Integer,Boolean>();

    /**
     * Static, but every constructor replaces it with an empty list, so creating another instance
     * drops callbacks added before it.
     */
    public static ArrayList<UsbDeviceStateCallback> deviceStateCallbacks;

    /**
     * Flag pair per client, created as {false, false}; closeDevice keeps the connection open while
     * any client's first flag is true.
     */
    public static HashMap<Object, Boolean[]> clientStates = new HashMap<Object, Boolean[]>();
    /**
     * Holds at most one callback per client key.
     */
    public static HashMap<Object, PermissionGrantResultCallback> permissionCallbacks = null;
    static {
        permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();
    }

// ===========================================================
// Constructors
// ===========================================================

    /**
     * Constructors
     * @param context
     */
    public UsbHidControl(Context context) {
        // Stores the context, gets the USB service, resets the shared device state callback list
        // and searches at once, so usbDevice is already set when a supported device is attached.
        this.context = context;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        deviceStateCallbacks = new ArrayList<UsbDeviceStateCallback>();
        findDevice();
    }

// ===========================================================
// Getter & Setter
// ===========================================================

    public static String getTag(UsbHidControl control) {
        return control.logTag;
    }

    /**
     * Passes through initDevice's IOException and any IllegalArgumentException it throws.
     */
    public static boolean initDevice(UsbHidControl control, int sensorType) throws IOException {
        return control.initDevice(sensorType);
    }

    public static boolean isSupportedDevice(UsbHidControl control, UsbDevice device) {
        return control.isSupportedDevice(device);
    }

    public static void findDevice(UsbHidControl control) {
        control.findDevice();
    }

    /**
     * Returns the live map rather than a copy, so the caller's changes show here.
     */
    public static HashMap<Integer, Boolean> getSensorMap(UsbHidControl control) {
        return control.sensorMap;
    }

// ===========================================================
// Methods for/from SuperClass/Interfaces
// ===========================================================

    @Override
    public void finalize() throws Throwable {

        // clientStates is static, so this releases clients registered through any instance, and
        // this instance's receiver is unregistered once the map is empty.
        try {
            super.finalize();
        } finally {
            // Runs even if super.finalize throws, so registered clients are always released.
            // The keys are copied first because unregisterClient removes them from the map.
            for (Object client : new ArrayList<>(clientStates.keySet())) {
                unregisterClient(client);
            }
        }
    }

// ===========================================================
// Methods
// ===========================================================

    public void registerClient(Object client) {
        // Registering a known client again resets its flags to {false, false}; the state is
        // recorded even when the receiver already exists.
        clientStates.put(client, new Boolean[]{false, false});
        // Registration is skipped only when both the field and the weak referent are set.
        if (usbReceiver != null && receiverRef.get() != null) {
            Log.w(logTag, "Already register usb receiver.");
            return;
        }

        // Register broadcast receiver
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiver = new UsbHidReceiver(this);
        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED stops other apps from
        // sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        receiverRef = new WeakReference(usbReceiver);
    }

    /**
     * True only when both vendor and product ID match one table entry; a null device gives false.
     */
    public final boolean isSupportedDevice(UsbDevice device) {
        boolean ret = false;
        if (device != null) {
            for (UsbHidProperty prop : UsbHidProperty.values()) {
                if (prop.vendorId == device.getVendorId() &&
                        prop.productId == device.getProductId()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Table order, not device list order, decides which device wins: for each entry in turn it
     * scans every attached device and stops at the first entry with a match. For example, with a
     * BT-40 and a BT-35E both attached, the BT-35E is chosen because its entry comes first.
     * usbDevice becomes null when nothing matches, even if a device was held before.
     */
    public final void findDevice() {
        Map<String,UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = null;

        UsbDevice tmpDev = null;
        // Search for the first supported device.
        deviceIterator = deviceList.values().iterator();
        for (UsbHidProperty prop : UsbHidProperty.values()) {
            tmpDev = null;
            while (deviceIterator.hasNext()) {
                tmpDev = deviceIterator.next();
                if (prop.vendorId == tmpDev.getVendorId() &&
                        prop.productId == tmpDev.getProductId()) {
                    break;
                }
                // Reset after each mismatch, so tmpDev is null when a scan ends without a match.
                tmpDev = null;
            }
            if (tmpDev != null) break;

            // Next
            deviceIterator = deviceList.values().iterator();
        }

        // Initialize property
        usbDevice = tmpDev;
    }

    /**
     * Uses the held device without searching again and returns null when none is held. The vendor
     * and product pairs in the table are all distinct, so at most one name matches.
     */
    public String getProductName() {
        String ret = null;
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
            return ret;
        }

        for (UsbHidProperty prop : UsbHidProperty.values()) {
            if (prop.vendorId == usbDevice.getVendorId() &&
                    prop.productId == usbDevice.getProductId()) {
                ret = prop.productName;
            }
        }
        return ret;
    }

    /**
     * Searches again first, so the result follows the devices attached now and usbDevice may
     * change. It returns the table's own array, so changes to it would alter the table.
     */
    public int[] getSupportedSensors() {
        int[] ret = null;
        findDevice();
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
            return ret;
        }

        for (UsbHidProperty prop : UsbHidProperty.values()) {
            if (prop.vendorId == usbDevice.getVendorId() &&
                    prop.productId == usbDevice.getProductId()) {
                ret = prop.sensorTypes;
            }
        }

        return ret;
    }

    /**
     * closeDevice re-adds the client with cleared flags, so the removal must come after it.
     */
    public void unregisterClient(Object client) {
        closeDevice(client);
        clientStates.remove(client);
        // While other clients remain, the receiver and the device state callbacks stay in place.
        if (!clientStates.isEmpty()) {
            Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
            return;
        }

        // Unregister usb receiver
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }

        // Each pass removes one entry and steps the index back, so the loop ends with the list
        // empty; for example [A, B] loses A, then B.
        for (int parentIdx = 0; parentIdx < deviceStateCallbacks.size(); parentIdx++) {
            UsbDeviceStateCallback objParent = deviceStateCallbacks.get(parentIdx);
            for (int chldIdx = 0; chldIdx < deviceStateCallbacks.size(); chldIdx++) {
                if (deviceStateCallbacks.get(chldIdx).equals(objParent)) {
                    deviceStateCallbacks.remove(chldIdx);
                    // The next callback moved into this index.
                    parentIdx--;
                    break;
                }
            }
        }
    }

    /**
     * Returns -1 without a connection. Otherwise it returns the byte count or the negative error
     * from a transfer that waits up to 500 ms. buf must be non-null because its length is the
     * transfer length.
     */
    public final int controlTransfer(int requestType, int request, int value, int index, byte buf[]) {
        int ret = -1;
        if (connection == null) {
            Log.w(logTag, "Usb hid device connection is nothing.");
            return ret;
        }

        ret = connection.controlTransfer(requestType, request, value, index, buf, buf.length, 500);
        // Bit 0x80 of the request type is the device-to-host direction, so 0xa1 is logged as GET
        // and 0x21 as SET.
        Log.d(logTag, new StringBuilder("# CONTROL REQUEST:")
                                .append(((requestType & 0x80) > 0) ? "GET" : "SET")
                                .append(":ret=").append(ret).append(", ")
                                .append(String.format("0x%02x, 0x%02x, 0x%04x, 0x%04x",
                                        requestType, request, value, index))
                                .toString());
        // The buffer is dumped as hex only when the transfer succeeded.
        if (ret >= 0) {
            StringBuilder strBuf = new StringBuilder(buf.length * 2);
            for (byte b : buf) {
                strBuf.append(String.format("%02x ", b & 0xff));
            }
            Log.d(logTag, strBuf.toString());
        }
        else {
            Log.w(logTag, "controlTransfer is failure. (" + ret + ")");
        }

        return ret;
    }

    /**
     * Builds a new 15-byte command on each call. Byte 0 is chosen from the sensor type and byte 3
     * from isStart (0x02 when starting, 0x06 otherwise); the other bytes are fixed. For example,
     * type 4 with isStart true gives byte 0 = 0x03 and byte 3 = 0x02.
     */
    public final byte []getSensorCommand(int sensorType, boolean isStart) {
        byte[] ret = new byte[]{
                0x00, 0x02,
                0x00, 0x00,
                0x02, 0x0a,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00 };

        switch (sensorType) {
            case 1:
                ret[0] = 0x01;
                break;
            case 2:
                ret[0] = 0x05;
                break;
            case 4:
                ret[0] = 0x03;
                break;
            case 5:
                ret[0] = 0x09;
                break;
            case 9:
                ret[0] = 0x0d;
                break;
            case 10:
                ret[0] = 0x0b;
                break;
            case 11:
                ret[0] = 0x07;
                break;
            case 14:
                ret[0] = 0x15;
                break;
            case 15:
                ret[0] = 0x0f;
                break;
            case 16:
                ret[0] = 0x13;
                break;
            // Types 29 and 30 produce the same byte 0.
            case 29:
                // through...
            case 30:
                ret[0] = 0x17;
                break;
            case 35:
                ret[0] = 0x11;
                break;
            case 8193:
                ret[0] = 0x19;
                break;
            // An unknown type is only logged, leaving byte 0 at 0x00.
            default:
                Log.w(logTag, "Unknown sensor type.(#" + sensorType + ")");
                break;
        }

        if (isStart) {
            ret[3] = 0x02;
        }
        else {
            ret[3] = 0x06;
        }
        return ret;
    }

    /**
     * Searches every interface of usbDevice for an endpoint with the same address and returns the
     * first interface that has one, or null. usbDevice must be non-null.
     */
    public final UsbInterface findInterface(UsbEndpoint endpoint) {
        for (int ifc = 0; ifc < usbDevice.getInterfaceCount(); ifc++) {
            UsbInterface tmpIfc = usbDevice.getInterface(ifc);

            for (int ep = 0; ep < tmpIfc.getEndpointCount(); ep++) {
                if (tmpIfc.getEndpoint(ep).getAddress() == endpoint.getAddress()) {
                    return tmpIfc;
                }
            }
        }
        return null;
    }

    /**
     * Reads at most 64 bytes with a bulk transfer whose timeout is the endpoint's interval value,
     * and returns a copy trimmed to the received size; for example, 20 bytes read gives a 20-byte
     * array. Returns null without a connection or endpoint, or when nothing arrives.
     */
    public final byte[] readEndpoint(UsbEndpoint endpoint) {
        byte[] ret = null;
        byte[] buffer = new byte[64];

        if (connection != null && endpoint != null) {
            int recvSize = connection.bulkTransfer(endpoint, buffer, 64, endpoint.getInterval());
            if (recvSize > 0) {
                ret = new byte[recvSize];
                System.arraycopy(buffer, 0, ret, 0, recvSize);
            }
            else {
                Log.w(logTag, new StringBuilder("no data::EndPoint:#")
                                        .append(endpoint.getEndpointNumber())
                                        .toString());
            }
        }
        return ret;
    }

    /**
     * Searches again, so it replaces usbDevice as a side effect, even while a connection to the
     * old device is open.
     */
    public boolean isDeviceAttached() {
        findDevice();
        return usbDevice != null;
    }

    /**
     * Returns false without throwing when no device or manager is held or opening fails. It throws
     * IllegalArgumentException when no interrupt endpoint or owning interface is found, and
     * IOException when a claim fails. A failed sensor start is only logged, so true means the
     * device is open and claimed, not that the sensor started.
     */
    public final boolean initDevice(int sensorType) throws IOException {
        boolean ret = false;

        if ((usbDevice == null) || (usbManager == null)) {
        	Log.e(logTag, "Not found USB Device or Manager.");
        	return ret;
        }
        // Opening can fail, for example without USB permission. In that case the method returns
        // false without throwing.
        // An open connection is kept, so a later client or grant does not open a second one.
        if (connection == null) {
            connection = usbManager.openDevice(usbDevice);
        }
        if (connection == null) {
        	Log.e(logTag, "Could not connect UsbHidDevice.");
        	return ret;
        }

        // get endpoint infomation from device
        for (int ifcCount=0; ifcCount<usbDevice.getInterfaceCount(); ifcCount++) {
            // Only HID-class interfaces are scanned. Interrupt endpoints fill inEndpoint and then
            // outEndpoint in the order found, and any further ones are logged and ignored.
            // Endpoints left from an earlier call are kept, so new ones fill only empty slots.
            UsbInterface iface = usbDevice.getInterface(ifcCount);
            if (UsbConstants.USB_CLASS_HID != iface.getInterfaceClass()) {
                // skip
                continue;
            }

            for (int epCount=0; epCount<iface.getEndpointCount(); epCount++) {
                UsbEndpoint endpoint = iface.getEndpoint(epCount);

                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        // through...
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                        // through...
                    case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                        // through...
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        if (inEndpoint == null) {
                            inEndpoint = endpoint;
                        } else if (outEndpoint == null) {
                            outEndpoint = endpoint;
                        }
                        else {
                            Log.w(logTag, "Unknown usb hid endpoint. Manage up to 2 usb hid endpoint.");
                        }
                        break;
                    default:
                        Log.e(logTag, "Unknown.....");
                }
            }
        }

        if (inEndpoint == null) {
            throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint (type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
        }
        UsbInterface ifc = findInterface(inEndpoint);
        if (ifc == null) throw new IllegalArgumentException("Device has no HID interface");
        // Passing true asks Android to detach any kernel driver bound to the interface so it can
        // be claimed.
        if (!connection.claimInterface(ifc, true)) {
            throw new IOException("Failed to claim HID interface");
        }

        // The out endpoint's interface is claimed as well, but only when an out endpoint was
        // found.
        if (outEndpoint != null) {
            ifc = findInterface(outEndpoint);
            if (ifc == null) throw new IllegalArgumentException("Device has no HID interface");
            if (outEndpoint == null) {
                throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint (type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
            }
            if (!connection.claimInterface(ifc, true)) {
                throw new IOException("Failed to claim HID interface");
            }
        }

        if (0 > startSensor(sensorType)) {
            Log.w(logTag, "Execution of initUsbHidDevice was successful. But execution of startSensorHid was failure.");
        }
        ret = true;
        return ret;
    }

    /**
     * Only BT-40, BT-45C and the debug device get commands. BT-30C and BT-35E reach the break and
     * return -1, as do unknown names after a warning. When no device is held the product name is
     * null, and switching on a null String throws NullPointerException.
     */
    public int startSensor(int sensorType) {
        int ret = -1;
        // Receives the read-back reports; 15 bytes, the same length as a command.
        byte[] output = new byte[15];
        String productName = getProductName();
        switch (productName) {
            case "BT-30C":
                // through...
            case "BT-35E":
                // through...
                break;
            case "BT-40":
                // through...
            case "BT-45C":
                // through...
            case "Debug device":
                {
                    byte[] cmd = getSensorCommand(sensorType, true);

                    // Reads the report, writes the start command with SET_REPORT, then reads it
                    // back. Each step runs only if the previous one returned a non-negative value,
                    // and the last result is returned. The low byte of value is command byte 0, so
                    // type 4 gives 0x0303.
                    ret = controlTransfer(0xa1, 0x01, 0x0300 | cmd[0], 0x0000, output);
                    if (0 <= ret) {
                        ret = controlTransfer(0x21, 0x09, 0x300 | cmd[0], 0x0000, cmd);
                        if (0 <= ret) {
                            ret = controlTransfer(0xa1, 0x01, 0x0300 | cmd[0], 0x0000, output);
                        }
                    }
                }
                break;default:
                Log.w(logTag, "Unknown product name.");
                break;
        }

        return ret;
    }

    /**
     * Clears this client's flags, adding it if absent. The connection, endpoints and device stay
     * as they are while any client still has its first flag set; otherwise all are cleared and
     * closed. Because usbDevice is dropped, findDevice must run before the next initDevice.
     */
    public void closeDevice(Object client) {
        Log.d(logTag, new StringBuilder("closeUsbCdcDevice2(")
                                .append(client.getClass().getName())
                                .append(")")
                                .toString());

        // check all close
        clientStates.put(client, new Boolean[]{false, false});
        for (Map.Entry<Object,Boolean[]> entry : clientStates.entrySet()) {
            if (entry.getValue()[0]) {
                Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
                return;
            }
        }

        inEndpoint = null;
        outEndpoint = null;
        usbDevice = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Add PermissionRequestCallback
     * @param client Implementation classes of the Client. Use this as key.
     * @param callback The callback method executed when permission is granted.
     */
    public void addPermissionCallback(Object client,
                                      PermissionGrantResultCallback callback) {
        // A null callback is rejected. The first callback for a key is kept and later ones for the
        // same key are ignored, so removePermissionCallback must run before a callback can be
        // replaced.
        if (callback == null) {
            Log.w(logTag, "Cannot register PermissionGrantResultCallback. This is null.");
            return;
        }

        if (!permissionCallbacks.containsKey(client)) {
            permissionCallbacks.put(client, callback);
        }
        else {
            Log.w(logTag, "Already register PermissionGrantResultCallback.");
        }
    }

    /**
     * Remove PermissionRequestCallback
     * @param client Implementation classes of the Client. Use this as key.
     */
    public void removePermissionCallback(Object client) {
        // Removing a key that is not present does nothing.
        permissionCallbacks.remove(client);
    }

    /**
     * Returns false for null or for a callback already in the list by equals, and true when it was
     * added.
     */
    public boolean addDeviceStateCallback(UsbDeviceStateCallback callback) {
        boolean ret = true;

        if (callback == null) {
            Log.w(logTag, "Cannot register UsbDeviceStateCallback. This is null.");
            ret = false;
            return ret;
        }

        if (!deviceStateCallbacks.contains(callback)) {
            deviceStateCallbacks.add(callback);
        }
        else {
            ret = false;
            Log.w(logTag, "Already register UsbDeviceStateCallback.");
        }
        return ret;
    }

// ===========================================================
// Inner and Anonymous Classes
// ===========================================================
    protected enum UsbHidProperty {
        // ID : VendorId, ProductId, Name, Sensor types
        USB_HID_PROPERTY_BT35E(0, 0x0483, 0x5750, "BT-35E",
                new int[] {1, 2, 4, 5, 9, 10, 11}
        ),
        USB_HID_PROPERTY_BT30C(1, 0x04b8, 0x0C0C, "BT-30C",
                new int[] {1, 2, 4, 9, 10, 11}
        ),
        USB_HID_PROPERTY_BT40(2, 0x04b8, 0x0d12, "BT-40",
                new int[] {1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193}
        ),
        USB_HID_PROPERTY_BT45C(2, 0x04b8, 0x0c0e, "BT-45C",
                new int[] {1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193}
        ),
        USB_HID_PROPERTY_DEBUG(2, 0x04b8, 0x0c0f, "Debug device",
                new int[] {1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193}
        )
        ;

        /**
         * vendorId and productId together identify a table entry, and the declaration order of
         * entries sets findDevice's preference. Every sensor type listed in the tables has a case
         * in getSensorCommand.
         */
        public int vendorId;
        public int productId;
        public String productName;
        public int [] sensorTypes;

        UsbHidProperty(int propId, int vendorId, int productId, String productName,
                       int []sensorTypes) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.productName = productName;
            this.sensorTypes = sensorTypes;
        }
    }

}
