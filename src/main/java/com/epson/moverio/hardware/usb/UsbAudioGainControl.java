/*
 * Finds a USB HID device by vendor and product id, opens it through UsbManager, and sends it HID
 * output reports by control transfer to turn audio on or off and to set the gain. Whether each
 * owner object has the device open, or is waiting for the USB permission, is kept in a static map
 * shared by all instances, and the connection is closed only once no owner in that map is still
 * open. register sets up the receiver for the permission broadcast before open is called. open
 * then either connects at once or asks for the permission. setAudioState and enableAudioGain need
 * that connection and otherwise return -1.
 */
package com.epson.moverio.hardware.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB-HID audio gain device control class: the BT-45C's audio control device, which stays attached
 * whichever audio device (built-in audio or audio jack) is on, with its HID function on interface 3.
 *
 * @hide
 */
public class UsbAudioGainControl {
// ===========================================================
// Constants
// ===========================================================

    public final String logTag = "h";

    /**
     * checkDevice needs both this and PRODUCT_ID to match before refreshDevice picks a device.
     */
    private static final int VENDOR_ID = 0x04b8;
    private static final int PRODUCT_ID = 0x0c14;
    private static final String PRODUCT_NAME = "BT-45C";
    /**
     * connect claims only the interface with this id and the HID class, and sendReport passes the
     * id as the index of every control transfer.
     */
    private static final int INTERFACE_ID = 3;

    /**
     * Output report 0x19 that sets the gain of both channels; byte 3 is the gain code the device
     * reports back on the right (0xB1) and left (0xB2) reads. Index = gain step.
     */
    public final byte[][] gainOnData = {
            {0x19, (byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00},
            {0x19, (byte) 0xB0, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00},
            {0x19, (byte) 0xB0, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00},
            {0x19, (byte) 0xB0, 0x00, 0x0c, 0x00, 0x00, 0x00, 0x00},
            {0x19, (byte) 0xB0, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00},
    };

// ===========================================================
// Fields
// ===========================================================
    public Context context = null;

    public UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    /**
     * Once non-null, the connection is shared by all owners of this instance, and connect returns
     * true at once without opening again.
     */
    public UsbDeviceConnection connection = null;
    /**
     * connect sets this to the last interrupt-IN endpoint of the claimed interface, and
     * closeUsbHidDevice clears it together with the connection.
     */
    public UsbEndpoint endpoint = null;
    /**
     * Non-null after the first register, so a second register keeps the existing receiver and only
     * resets the owner's state.
     */
    public BroadcastReceiver receiver = null;

    /** Shared across instances: index 0 opened, index 1 waiting for the USB permission. */
    public static Map<Object, Boolean[]> stateByOwner = new HashMap<Object, Boolean[]>();
    /** Shared across instances and keyed by owner, so each owner has at most one callback. */
    public static Map<Object, PermissionGrantResultCallback> permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();
    public static List<UsbDeviceStateCallback> listeners = new ArrayList<UsbDeviceStateCallback>();

// ===========================================================
// Constructors
// ===========================================================

    public UsbAudioGainControl(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Looks up the device at once, so getDeviceName and connect see it before any open.
        refreshDevice();
    }

// ===========================================================
// Getter & Setter
// ===========================================================

    public static String getTag(UsbAudioGainControl control) {
        return control.logTag;
    }

    public static boolean checkDevice(UsbAudioGainControl control, UsbDevice device) {
        // The control argument is not used: a null device or any id mismatch gives false.
        return device != null && device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    public static boolean connectHidDevice(UsbAudioGainControl control) throws IOException {
        return control.connect();
    }

    public static void refreshDevice(UsbAudioGainControl control) {
        control.refreshDevice();
    }

    /** The runtime permissions that the audio device needs. */
    public static String[] getPermissionNames(UsbAudioGainControl control) {
        // open checks only the first entry of this array before it shows its dialog.
        return new String[] {"android.permission.RECORD_AUDIO"};
    }

    /** Asks the Activity for the permissions not yet granted. */
    public static void requestPermissionsIfNeeded(UsbAudioGainControl control, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Only permissions that are not yet granted are collected, so an empty result sends no
            // request.
            if (control.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // A context that is not an Activity cannot request runtime permissions, so the call
        // silently does nothing there; the requestCode comes back in the Activity's permission
        // result.
        if (!missing.isEmpty() && control.context instanceof Activity) {
            ((Activity) control.context).requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

// ===========================================================
// Methods
// ===========================================================

    public void register(Object owner) {
        // The owner's flags are reset to closed and not waiting before the receiver check, so this
        // happens on every call, even for an owner that had the device open.
        stateByOwner.put(owner, new Boolean[]{false, false});
        if (receiver != null) {
            Log.w(logTag, "Already register usb receiver.");
            return;
        }
        // The action must equal the one in the Intent built by open, so that the permission
        // PendingIntent reaches this receiver.
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        receiver = new UsbEventReceiver(this);
        // From API 33 the receiver is registered as not exported, so apps other than this one
        // cannot send it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void addPermissionCallback(Object owner, PermissionGrantResultCallback callback) {
        if (callback == null) {
            Log.w(logTag, "Cannot register PermissionGrantResultCallback. This is null.");
            return;
        }
        // Only the first callback per owner is kept; later ones for the same owner are ignored
        // with a warning.
        if (!permissionCallbacks.containsKey(owner)) {
            permissionCallbacks.put(owner, callback);
        } else {
            Log.w(logTag, "Already register PermissionGrantResultCallback.");
        }
    }

    public final void refreshDevice() {
        // Cleared first, so a device that is gone leaves usbDevice null even while a connection
        // object still exists.
        usbDevice = null;
        // Takes the first attached device that passes checkDevice; its order in getDeviceList
        // decides when several match.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (checkDevice(this, device)) {
                usbDevice = device;
                break;
            }
        }
    }

    public boolean isDeviceAttached() {
        refreshDevice();
        return usbDevice != null;
    }

    public String getDeviceName() {
        // Reflects the last refreshDevice, not a fresh scan.
        return usbDevice == null ? "Unknown" : PRODUCT_NAME;
    }

    public boolean isOpened(Object owner) {
        Boolean[] state = stateByOwner.get(owner);
        // An owner never registered or opened has no entry and counts as not opened.
        return state != null && state[0];
    }

    /**
     * Opens the device for the owner: at once when the USB permission is held, otherwise once the
     * permission broadcast grants it. Without the runtime permissions an Activity also shows why
     * they are needed.
     */
    public void open(Object owner) throws IOException {
        // Only an already opened owner is rejected; an owner still waiting for the permission can
        // call open again.
        if (isOpened(owner)) {
            throw new IOException("Already opened. " + owner);
        }
        refreshDevice();
        if (usbDevice == null) {
            throw new IOException("Audio gain device not found.");
        }
        // The dialog does not block: open goes on to the USB permission step whichever button is
        // pressed later.
        if (context instanceof Activity
                && context.checkSelfPermission(getPermissionNames(this)[0]) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(context)
                    .setMessage("Audio gain control needs the permission to record audio.")
                    .setPositiveButton(android.R.string.ok, new PermissionClickListener(this))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
                    .show();
        }
        if (usbManager.hasPermission(usbDevice)) {
            // If another owner already connected, connect returns true at once and this owner just
            // shares the connection.
            if (!connect()) {
                throw new IOException("Initialize failed.");
            }
            // Opened, not waiting; closeUsbHidDevice keeps the connection while any such entry
            // remains.
            stateByOwner.put(owner, new Boolean[]{true, false});
        } else if (stateByOwner.get(owner) == null || !stateByOwner.get(owner)[1]) {
            // Asked once per owner: a request that still waits is answered by its broadcast.
            Intent intent = new Intent("com.android.example.USB_PERMISSION");
            // Making the Intent explicit to this package keeps the permission broadcast inside the
            // app.
            intent.setPackage(context.getPackageName());
            // The receiver reads this extra back from the broadcast to tell which kind of request
            // it answers.
            intent.putExtra("request_permission_type", "usb_hid2");
            // Apps targeting API 31 and up must state mutability; it is mutable because the system
            // adds the device and the grant result to this Intent before broadcasting it.
            int flag = context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, flag));
            // Marks the owner as waiting, so a repeated open does not send a second request while
            // this one is pending.
            stateByOwner.put(owner, new Boolean[]{false, true});
        }
    }

    private boolean connect() throws IOException {
        if (connection != null) {
            return true;
        }
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
            return false;
        }
        // Walks every interface and skips all but the HID interface with INTERFACE_ID; if none
        // matches, the loop ends and false is returned.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (iface.getId() != INTERFACE_ID || iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) {
                continue;
            }
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                // The loop does not break, so with several interrupt-IN endpoints the last one is
                // kept.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpoint = ep;
                }
            }
            // A matching interface without such an endpoint raises an exception instead of
            // returning false, so open reports it as an error rather than as "Initialize failed."
            if (endpoint == null) {
                throw new IOException("Device has no INTERRUPT IN endpoint");
            }
            // openDevice returns null when the device cannot be opened, for example without the
            // USB permission.
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                Log.e(logTag, "Could not connect audio gain device.");
                return false;
            }
            // Passing true makes Android detach any kernel driver bound to the interface before
            // claiming it.
            if (!connection.claimInterface(iface, true)) {
                throw new IOException("Failed to claim HID interface");
            }
            return true;
        }
        Log.e(logTag, "Device has no audio gain interface.");
        return false;
    }

    /**
     * Closes the device once no owner holds it open.
     */
    public void closeUsbHidDevice(Object owner) {
        // The owner is marked closed first. Then the connection stays while any other owner is
        // open: with A and B open, closing A returns here, and closing B then closes the
        // connection.
        stateByOwner.put(owner, new Boolean[]{false, false});
        for (Map.Entry<Object, Boolean[]> entry : stateByOwner.entrySet()) {
            if (entry.getValue()[0]) {
                Log.d(logTag, "It ended normally. However UsbAudioGainControl is still in use.");
                return;
            }
        }
        // Cleared together with the connection, so the next connect searches the interfaces again.
        endpoint = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public final int controlTransfer(int requestType, int request, int value, int index, byte[] buf) {
        // Without a connection nothing is sent and -1 comes back, which sendReport passes on as
        // failure.
        if (connection == null) {
            Log.w(logTag, "Usb hid device connection is nothing.");
            return -1;
        }
        // Sends the whole buffer with a 500 ms timeout; the result is the number of bytes sent, or
        // negative on failure.
        int ret = connection.controlTransfer(requestType, request, value, index, buf, buf.length, 500);
        if (ret < 0) {
            Log.w(logTag, "controlTransfer is failure. (" + ret + ")");
        }
        return ret;
    }

    /**
     * Turns the built-in audio device on (1) or off (0).
     */
    public int setAudioState(int state) {
        // state is narrowed to one byte, so 1 sends 0x01 and 256 would send 0x00.
        byte[] report = {0x19, (byte) 0xA0, 0x00, (byte) state, 0x00, 0x00, 0x00, 0x00};
        return sendReport(report);
    }

    /**
     * Sets the gain of both channels to the step's entry of gainOnData.
     */
    public int enableAudioGain(int step) {
        // step must be 0 to 4, the rows of gainOnData, or the lookup throws
        // ArrayIndexOutOfBoundsException; a copy is sent, so the shared table row is never handed
        // to the connection.
        return sendReport(gainOnData[step].clone());
    }

    private int sendReport(byte[] report) {
        // USB_TYPE_CLASS plus 0x01 makes a host-to-interface class request. 0x09 is the HID
        // SET_REPORT request, and 0x0219 names an output report (high byte 0x02) with report id
        // 0x19, which is the first byte of every report here. Any negative result becomes -1 and
        // success becomes 0.
        return controlTransfer(UsbConstants.USB_TYPE_CLASS + 0x01, 0x09, 0x0219, INTERFACE_ID, report) < 0 ? -1 : 0;
    }
}
