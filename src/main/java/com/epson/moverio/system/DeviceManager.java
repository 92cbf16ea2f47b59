/*
 * Reports headset state, temperatures, serial number and firmware version by branching on the host
 * device type and product name from DeviceInfo, then delegating to a per-instance
 * HeadsetStateMonitor held in core. Queries run over the static cdcDevice shared through
 * HeadsetStateMonitor, either by sending text commands through core.sendCommand or by checking
 * whether that device is opened for this core. Call open before the support checks and the
 * product-name query, which log an error and fail otherwise. close stops the 15-second state-check
 * timer, and release detaches core from the shared devices and marks it so that a later open
 * throws.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.Timer;

public class DeviceManager {
    /**
     * Headset state codes; getHeadsetState returns codes from core, and HeadsetDetachCallback
     * stores 0 on detach, which none of these constants names.
     */
    public static final int HEADSET_STATE_DISPLAYING = 3;
    public static final int HEADSET_STATE_TEMPERATURE_ERROR = 6;
    public static final int HEADSET_STATE_UNKNOWN = -1;
    /**
     * Device ids accepted by getDeviceTemperature; any other value is rejected with an
     * argument-error log and -1.0f.
     */
    public static final int DEVICE_ID_HEADSET_DISPLAY_L = 0;
    public static final int DEVICE_ID_HEADSET_DISPLAY_R = 1;
    public static final int DEVICE_ID_HEADSET_PROCESSOR = 2;
    /**
     * One monitor per DeviceManager, created in the constructor; its timer, callbacks list and
     * ready flag are the per-instance state the methods here read and change.
     */
    public HeadsetStateMonitor core = null;

    /**
     * Opens the shared cdcDevice for this monitor on Interface hosts after two guards, then starts
     * the state-check timer on any host type whose branch did not throw. Throws IOException if
     * release already ran, if the headset is not supported, or if the device type is unrecognized.
     */
    public void open() throws IOException {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                // release sets ready to true, so this is the check that forbids reopening a
                // released instance.
                if (core.ready) {
                    throw new IOException("Already released. Must create new instance.");
                }
                // The same check that isDeviceManagerSupported reports.
                if (!core.isHeadsetSupported()) {
                    throw new IOException("DeviceManager unsupported model.");
                }
                HeadsetStateMonitor.cdcDevice.openDevice(core);
                break;
            }
            // Unrecognized types log and throw an IOException with no message, so the timer is
            // never started for them.
            default: {
                Log.e(core.tag, "Unknown model.");
                throw new IOException();
            }
        }

        // Check the headset state periodically every 15 seconds.
        if (null == core.timer) {
            // Timer(true) runs on a daemon thread, so it does not keep the process alive, and the
            // null check keeps a second open without close from scheduling a second task.
            core.timer = new Timer(true);
            // StateCheckTask is an inner class bound to this core, so each DeviceManager polls
            // only its own monitor.
            core.timer.schedule(core.new StateCheckTask(), 15000L, 15000L);
        }
    }

    /**
     * Closes the shared cdcDevice for this monitor on Interface hosts and cancels any running
     * timer; unlike open it never throws, and an unknown device type only logs.
     */
    public void close() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                HeadsetStateMonitor.cdcDevice.closeDevice(core);
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }

        // Nulling the field after cancel lets a later open create a fresh Timer, since a cancelled
        // Timer cannot schedule new tasks.
        if (null != core.timer) {
            core.timer.cancel();
            core.timer = null;
        }
    }

    /**
     * The monitor is created once here and kept for the instance's lifetime; release marks it
     * finished rather than replacing it.
     */
    public DeviceManager(Context context) {
        core = new HeadsetStateMonitor(context);
    }

    /**
     * Same as the single-argument constructor, but also passes the permission result callback to
     * the monitor.
     */
    public DeviceManager(Context context, PermissionGrantResultCallback permissionGrantResultCallback) {
        core = new HeadsetStateMonitor(context, permissionGrantResultCallback);
    }

    /**
     * Unlike most queries here, it does not branch on device type and calls core directly.
     */
    public int getHeadsetState() {
        return core.getHeadsetState();
    }

    /**
     * Returns a temperature for one of the three device ids, or -1.0f when the id, host type or
     * product is unsupported or no usable reply arrives. Negative readings are clamped to 0.0f, so
     * a negative return always means failure. Both display ids send the same command and differ
     * only in which comma-separated field they read.
     */
    public float getDeviceTemperature(int deviceId) {
        if ((deviceId == DEVICE_ID_HEADSET_DISPLAY_L) || (deviceId == DEVICE_ID_HEADSET_DISPLAY_R)
                || (deviceId == DEVICE_ID_HEADSET_PROCESSOR)) {
            switch (DeviceInfo.getDeviceType()) {
                case "Standalone": {
                    break;
                }
                case "Interface": {
                    // Only the first three product names in each product switch here support
                    // temperature queries, and they share one command set and parser.
                    switch (DeviceInfo.getProductName()) {
                        case "BT-45C": {
                            String deviceCommand;
                            switch (deviceId) {
                                case DEVICE_ID_HEADSET_DISPLAY_L:
                                case DEVICE_ID_HEADSET_DISPLAY_R: {
                                    deviceCommand = "getdisptemp";
                                    break;
                                }
                                case DEVICE_ID_HEADSET_PROCESSOR: {
                                    deviceCommand = "getsystemp";
                                    break;
                                }
                                default: {
                                    Log.w(core.tag, "Unknown device id.");
                                    deviceCommand = null;
                                    break;
                                }
                            }
                            // A null response skips parsing entirely and the method returns -1.0f.
                            String response = core.sendCommand(deviceCommand);

                            if (null != response) {
                                switch (deviceId) {
                                    case DEVICE_ID_HEADSET_DISPLAY_L: {
                                        // The limit -1 keeps trailing empty fields, so the reply
                                        // must have exactly two fields, one per display:
                                        // "41.5,42.0" gives 41.5 for the left id and 42.0 for the
                                        // right, while "41.5" or "1,2,3" break out to -1.0f.
                                        String[] responseNum = response.split(",", -1);

                                        if ((null == responseNum) || (2 != responseNum.length)) {
                                            break;
                                        } else {
                                            // A non-numeric field makes Float.valueOf throw
                                            // NumberFormatException, which is not caught and
                                            // propagates to the caller.
                                            float temperature = Float.valueOf(responseNum[0]);
                                            // A reply such as "-3.0,40.0" gives 0.0f for the left
                                            // display, which keeps negative returns reserved for
                                            // the -1.0f failure value.
                                            if (temperature < 0) {
                                                return 0.0f;
                                            } else {
                                                return temperature;
                                            }
                                        }
                                    }
                                    case DEVICE_ID_HEADSET_DISPLAY_R: {
                                        String[] responseNum = response.split(",", -1);

                                        if ((null == responseNum) || (2 != responseNum.length)) {
                                            break;
                                        } else {
                                            float temperature = Float.valueOf(responseNum[1]);
                                            if (temperature < 0) {
                                                return 0.0f;
                                            } else {
                                                return temperature;
                                            }
                                        }
                                    }
                                    case DEVICE_ID_HEADSET_PROCESSOR: {
                                        // The processor reply is parsed whole, with no splitting;
                                        // "55.0" gives 55.0f.
                                        float temperature = Float.valueOf(response);
                                        if (temperature < 0) {
                                            return 0.0f;
                                        } else {
                                            return temperature;
                                        }
                                    }
                                    default: {
                                        Log.w(core.tag, "Unknown device id.");
                                        break;
                                    }
                                }
                            }
                            // Reached when the response is null or the two-field check fails.
                            return -1.0f;
                        }
                        // Same commands and parsing as the previous product branch, repeated for
                        // these two product names.
                        case "BT-40":
                        case "Debug device": {
                            String deviceCommand;
                            switch (deviceId) {
                                case DEVICE_ID_HEADSET_DISPLAY_L:
                                case DEVICE_ID_HEADSET_DISPLAY_R: {
                                    deviceCommand = "getdisptemp";
                                    break;
                                }
                                case DEVICE_ID_HEADSET_PROCESSOR: {
                                    deviceCommand = "getsystemp";
                                    break;
                                }
                                default: {
                                    Log.w(core.tag, "Unknown device id.");
                                    deviceCommand = null;
                                    break;
                                }
                            }
                            String response = core.sendCommand(deviceCommand);

                            if (null != response) {
                                switch (deviceId) {
                                    case DEVICE_ID_HEADSET_DISPLAY_L: {
                                        String[] responseNum = response.split(",", -1);

                                        if ((null == responseNum) || (2 != responseNum.length)) {
                                            break;
                                        } else {
                                            float temperature = Float.valueOf(responseNum[0]);
                                            if (temperature < 0) {
                                                return 0.0f;
                                            } else {
                                                return temperature;
                                            }
                                        }
                                    }
                                    case DEVICE_ID_HEADSET_DISPLAY_R: {
                                        String[] responseNum = response.split(",", -1);

                                        if ((null == responseNum) || (2 != responseNum.length)) {
                                            break;
                                        } else {
                                            float temperature = Float.valueOf(responseNum[1]);
                                            if (temperature < 0) {
                                                return 0.0f;
                                            } else {
                                                return temperature;
                                            }
                                        }
                                    }
                                    case DEVICE_ID_HEADSET_PROCESSOR: {
                                        float temperature = Float.valueOf(response);
                                        if (temperature < 0) {
                                            return 0.0f;
                                        } else {
                                            return temperature;
                                        }
                                    }
                                    default: {
                                        Log.w(core.tag, "Unknown device id.");
                                        break;
                                    }
                                }
                            }
                            return -1.0f;
                        }
                        // These products have no temperature query, so break leads to the final
                        // -1.0f.
                        case "BT-30C":
                        case "BT-35E": {
                            break;
                        }
                        default: {
                            Log.w(core.tag, "Unknown product name.");
                            break;
                        }
                    }
                    break;
                }
                default: {
                    Log.e(core.tag, "Unknown model.");
                    break;
                }
            }
        } else {
            // Ids outside 0..2 are logged with the offending value, for example 5 logs "Argument
            // error.(5)", and the method returns -1.0f.
            Log.e(core.tag, "Argument error.(" + deviceId + ")");
        }
        return -1.0f;
    }

    /**
     * Returns the DeviceInfo product name only on Interface hosts whose cdcDevice is opened for
     * this core. Otherwise it logs and returns null, so open must be called first.
     */
    public String getHeadsetProductName() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                if (HeadsetStateMonitor.cdcDevice.isOpened(core)) {
                    return DeviceInfo.getProductName();
                } else {
                    Log.e(core.tag, "Not execute DeviceManager#open yet.");
                }
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return null;
    }

    /**
     * Sends "gethserial" to products that support it and returns the reply. Returns null on
     * Standalone hosts, for unsupported or unknown products, or when the reply is null. Unlike
     * getHeadsetProductName, it does not check that open was called.
     */
    public String getHeadsetSerialNumber() {
        String response;

        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                switch (DeviceInfo.getProductName()) {
                    case "BT-45C":
                    case "BT-40":
                    case "Debug device": {
                        response = core.sendCommand("gethserial");
                        if (null != response) {
                            return response;
                        }
                        break;
                    }
                    case "BT-35E":
                    case "BT-30C": {
                        break;
                    }
                    default: {
                        Log.w(core.tag, "Unknown product name.");
                        break;
                    }
                }
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return null;
    }

    public boolean isDeviceManagerSupported() {
        return core.isHeadsetSupported();
    }

    /**
     * On any Interface product, returns the raw reply to "getfirmver", null included, without
     * checking the product name or the open state.
     */
    public String getHeadsetSystemVersion() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                return core.sendCommand("getfirmver");
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return null;
    }

    /**
     * The three is...AcquisitionSupported methods share one decision table: true only on Interface
     * hosts with cdcDevice opened for this core and a product in the first group of three names.
     * Every other case returns false, with a log line unless the product is one of those known to
     * lack the feature.
     */
    public boolean isHeadsetSerialNumberAcquisitionSupported() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                if (HeadsetStateMonitor.cdcDevice.isOpened(core)) {
                    switch (DeviceInfo.getProductName()) {
                        case "BT-45C":
                        case "BT-40":
                        case "Debug device": {
                            return true;
                        }
                        case "BT-35E":
                        case "BT-30C": {
                            return false;
                        }
                        default: {
                            Log.w(core.tag, "Unknown product name.");
                            return false;
                        }
                    }
                } else {
                    Log.e(core.tag, "Not execute DeviceManager#open yet.");
                }
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return false;
    }

    /**
     * Same decision table as isHeadsetSerialNumberAcquisitionSupported, applied to headset state
     * queries.
     */
    public boolean isHeadsetStateAcquisitionSupported() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                if (HeadsetStateMonitor.cdcDevice.isOpened(core)) {
                    switch (DeviceInfo.getProductName()) {
                        case "BT-45C":
                        case "BT-40":
                        case "Debug device": {
                            return true;
                        }
                        case "BT-35E":
                        case "BT-30C": {
                            return false;
                        }
                        default: {
                            Log.w(core.tag, "Unknown product name.");
                            return false;
                        }
                    }
                } else {
                    Log.e(core.tag, "Not execute DeviceManager#open yet.");
                }
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return false;
    }

    /**
     * Same decision table again; its true cases match the products for which getDeviceTemperature
     * sends commands.
     */
    public boolean isDeviceTemperatureAcquisitionSupported() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface": {
                if (HeadsetStateMonitor.cdcDevice.isOpened(core)) {
                    switch (DeviceInfo.getProductName()) {
                        case "BT-45C":
                        case "BT-40":
                        case "Debug device": {
                            return true;
                        }
                        case "BT-35E":
                        case "BT-30C": {
                            return false;
                        }
                        default: {
                            Log.w(core.tag, "Unknown product name.");
                            return false;
                        }
                    }
                } else {
                    Log.e(core.tag, "Not execute DeviceManager#open yet.");
                }
                break;
            }
            default: {
                Log.e(core.tag, "Unknown model.");
                break;
            }
        }
        return false;
    }

    /**
     * Delegates to core with no device-type or open check.
     */
    public boolean isHeadsetAttached() {
        return core.isHeadsetAttached();
    }

    /**
     * Registration goes through core.addCallback, and removal below edits the same core.callbacks
     * list.
     */
    public void registerHeadsetStateCallback(HeadsetStateCallback headsetStateCallback) {
        core.addCallback(headsetStateCallback);
    }

    /**
     * Removes only the first callback equal to the argument, then writes the list back into the
     * static callbacksByOwner map under this core. A callback that was never registered is ignored
     * without a log. Removing inside the loop works only because the loop breaks right after.
     */
    public void unregisterHeadsetStateCallback(HeadsetStateCallback headsetStateCallback) {
        for (int i = 0; i < core.callbacks.size(); i++) {
            if (core.callbacks.get(i).equals(headsetStateCallback)) {
                core.callbacks.remove(i);
                HeadsetStateMonitor.callbacksByOwner.put(core, core.callbacks);
                break;
            }
        }
    }

    /**
     * Detaches this core from the static cdcDevice, hidControl and uvcDevice shared by all
     * monitors, drops its callback list from callbacksByOwner, and sets core.ready so that a later
     * open throws. It runs for Interface and "Unknown" hosts and leaves the timer running until
     * close cancels it.
     */
    public void release() {
        switch (DeviceInfo.getDeviceType()) {
            case "Standalone": {
                break;
            }
            case "Interface":
            case "Unknown": {
                HeadsetStateMonitor.cdcDevice.removePermissionCallback(core);
                HeadsetStateMonitor.hidControl.removePermissionCallback(core);
                HeadsetStateMonitor.uvcDevice.unregisterPermissionCallback(core);
                HeadsetStateMonitor.cdcDevice.unregister(core);
                HeadsetStateMonitor.hidControl.unregisterClient(core);
                HeadsetStateMonitor.uvcDevice.releaseCamera(core);
                HeadsetStateMonitor.callbacksByOwner.remove(core);
                core.ready = true;
                break;
            }
            default: {
                Log.w(core.tag, "Unknown model.");
                break;
            }
        }
    }
}
