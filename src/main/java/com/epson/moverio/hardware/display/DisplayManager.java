package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Provides methods of controlling the screen of Display devices (HMD).<br>
 */
public class DisplayManager {
    /**
     * Specify manual brightness adjustment to brightness mode.<br>
     */
    public static final int BRIGHTNESS_MODE_MANUAL = 0;
    /**
     * Specify automatic brightness adjustment to brightness mode.<br>
     */
    public static final int BRIGHTNESS_MODE_AUTOMATIC = 1;

    /**
     * Specify does not go into sleep automatically on display setting value.<br>
     */
    public static final int DISPLAY_AUTO_SLEEP_DISABLE = 0;
    /**
     * Specify goes into sleep automatically on display setting value.<br>
     */
    public static final int DISPLAY_AUTO_SLEEP_ENABLE = 1;

    /**
     * Specify display mode 2D.<br>
     */
    public static final int DISPLAY_MODE_2D = 0;
    /**
     * Specify display mode 3D.<br>
     */
    public static final int DISPLAY_MODE_3D = 1;

    /**
     * Specify ON to display state.<br>
     * The display is a condition that is outputting an image.<br>
     */
    public static final int DISPLAY_STATE_ON = 0;
    /**
     * Specify OFF to display state.<br>
     * The display is a condition that does not output an image.<br>
     */
    public static final int DISPLAY_STATE_OFF = 1;

    /**
     * Specify not going to sleep when you press the Power button.<br>
     */
    public static final int DISPLAY_USER_SLEEP_DISABLE = 0;
    /**
     * Specify going to sleep when you press the Power button.<br>
     */
    public static final int DISPLAY_USER_SLEEP_ENABLE = 1;

    /**
     * Both constructors build the DisplayDevice from the same context. This one passes no
     * PermissionGrantResultCallback.
     */
    public DisplayManager(Context context) {
        this.context = context;
        device = new DisplayDevice(this.context);
    }

    /**
     * The callback is handed to DisplayDevice together with the context.
     */
    public DisplayManager(Context context, PermissionGrantResultCallback callback) {
        this.context = context;
        device = new DisplayDevice(this.context, callback);
    }

    /**
     * Release the controlling function.<br>
     */
    public void close() {
        // Only the "Interface" type holds a connection, so only that type disconnects. The
        // instance is not marked as released here.
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                device.controller.closeDevice(device);
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
    }

    /**
     * Returns the current brightness value as set by the user.<br>
     * @return The current brightness value, or -1 on failure.<br>
     */
    public int getBrightness() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface": {
                // The command takes no arguments; String.format leaves it unchanged.
                String command = "getbright";
                String resp;

                // Every query on "Interface" needs open() to have connected first. Without a
                // connection it returns -1 and sends nothing.
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    return -1;
                }

                resp = device.controller.sendCommand(command);
                // A reply is a failure if it is null, if it contains any of the codes "NG 0" to
                // "NG 4", or if it is not entirely an optional minus sign followed by digits. The
                // anchored pattern accepts "7" or "-1" but rejects "OK 7". This check also keeps
                // non-numeric text away from Integer.parseInt below.
                if (resp == null || resp.contains("NG 0") ||
                        resp.contains("NG 1") || resp.contains("NG 2") ||
                        resp.contains("NG 3") || resp.contains("NG 4") ||
                        !Pattern.compile("^-?[0-9]+$").matcher(resp).find()) {
                    Log.w(device.tag, "\"" + command + "\"is failed. [" + resp + "]");
                    return -1;
                }
                int brightness = Integer.parseInt(resp);
                // On BT-35E, setBrightnessMode writes automatic mode as "setbright 50" and manual
                // mode as "setbright 12". A reply of 50 is therefore read as "automatic mode is
                // on", not as a brightness. This check runs before the range check, so 50 is never
                // returned as a brightness, even when it lies between the minimum and the maximum.
                if (50 == brightness) {
                    Log.w(device.tag, "Invalid failed. Brightness mode is auto.");
                    return -1;
                }
                if (device.getMinBrightness() <= brightness &&
                        brightness <= device.getMaxBrightness()) {
                    return brightness;
                }
                Log.w(device.tag, "Unknown brightness value.");
            } break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        // The Standalone path, unknown types, and values outside the brightness range all end here
        // with -1.
        return -1;
    }

    /**
     * Acquires the current brightness mode.<br>
     * @return The brightness mode.<br>
     * <ul>
     * <li> DisplayManager.BRIGHTNESS_MODE_AUTOMATIC </li>
     * <li> DisplayManager.BRIGHTNESS_MODE_MANUAL </li>
     * </ul>
     * @see #isBrightnessModeControlSupported
     */
    public int getBrightnessMode() {
        return device.getBrightnessMode();
    }

    /**
     * Returns current display mode (2D/3D).<br>
     *
     * @return The display mode, or -1 on failure.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_MODE_2D </li>
     * <li> DisplayManager.DISPLAY_MODE_3D </li>
     * </ul>
     * @see #setDisplayMode
     */
    public int getDisplayMode() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                return -1;
            case "Interface": {
                String command = "get2d3d";
                String resp;

                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    return -1;
                }

                resp = device.controller.sendCommand(command);
                if (resp == null || resp.contains("NG 0") || resp.contains("NG 1") ||
                        resp.contains("NG 2") || resp.contains("NG 3") ||
                        resp.contains("NG 4") || !Pattern.compile("^-?[0-9]+$").matcher(resp).find()) {
                    Log.w(device.tag, "\"" + command + "\"is failed. [" + resp + "]");
                    return -1;
                }
                // Any integer that passes the reply check is returned as it is. It is not limited
                // to DISPLAY_MODE_2D or DISPLAY_MODE_3D.
                return Integer.parseInt(resp);
            }
            default:
                Log.e(device.tag, "Unknown model.");
                return -1;
        }
    }

    /**
     * Displays current status.<br>
     * @return The display state, or -1 on failure.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_STATE_ON </li>
     * <li> DisplayManager.DISPLAY_STATE_OFF </li>
     * </ul>
     * @see #setDisplayState(int)
     */
    public int getDisplayState() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                // The display state is read with the "getmute" command. BT-35E and BT-30C have no
                // such path and return -1 without logging a warning.
                switch (DeviceInfo.getProductName()) {
                    case "BT-45C":
                    case "BT-40":
                    case "Debug device":
                        return device.sendOption(
                                new Integer[] {
                                        DISPLAY_STATE_OFF,
                                        DISPLAY_STATE_ON
                                }, "getmute");
                    case "BT-35E":
                    case "BT-30C":
                        break;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }

                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }

        // -1 here also covers a connected BT-35E or BT-30C, which has no state command.
        return -1;
    }

    /**
     * Get the number of &quot;screen horizontal shift step&quot; maximum.<br>
     * @return maximum level number
     * @see #isScreenHorizontalShiftStepControlSupported()
     */
    public int getScreenHorizontalShiftStepMax() {
        return device.getScreenShiftMax();
    }

    /**
     * Get the current &quot;screen horizontal shift step&quot;.<br>
     * @return current step, or -1 on failure
     * @see #isScreenHorizontalShiftStepControlSupported()
     */
    public int getScreenHorizontalShiftStep() {
        switch (device.deviceInfo.getProductName()) {
            case "BT-45C":
            case "BT-40":
            case "Debug device":
                // Step values are specific to each product. The ScreenShiftStep entry is looked up
                // by product name.
                for (DisplayDevice.ScreenShiftStep shift : DisplayDevice.ScreenShiftStep.values()) {
                    if (device.deviceInfo.getProductName().equals(shift.getProductName())) {
                        int resp = device.sendOption(shift.getStepValues(), "getdisplaydistance");
                        int step = -1;
                        // This maps the raw value the device reports back to its position in the
                        // step table. A reply that matches no entry, including a failed read,
                        // leaves step at -1. If the table holds the same value twice, the later
                        // index wins.
                        for (int j = 0; j < shift.getStepValues().length; j++) {
                            if (shift.getStepValues()[j] == resp) {
                                step = j;
                            }
                        }
                        return step;
                    }
                }
                break;
            case "BT-35E":
            case "BT-30C":
                Log.w(device.tag, device.deviceInfo.getProductName() + " is not suppported screen horizontal shift step.");
                break;
            default:
                Log.w(device.tag, "Unknown product name.");
                break;
        }
        return -1;
    }

    /**
     * Get the number of &quot;screen horizontal shift step&quot; minimum.<br>
     * @return minimum level number
     * @see #isScreenHorizontalShiftStepControlSupported()
     */
    public int getScreenHorizontalShiftStepMin() {
        return device.getScreenShiftMin();
    }

    /**
     * Returns whether controlling the brightness mode is supported.<br>
     *
     * @return true: supported; false: unsupported.
     * @see #setBrightnessMode
     */
    public boolean isBrightnessModeControlSupported() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                // The support checks also need an open connection. Before open() they report false
                // even for supported products.
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                // BT-35E counts as supported even though it has no mode command: setBrightnessMode
                // emulates the mode with fixed brightness values. BT-30C is not supported.
                switch (DeviceInfo.getProductName()) {
                    case "BT-40":
                    case "BT-45C":
                    case "BT-35E":
                    case "Debug device":
                        return true;
                    case "BT-30C":
                        return false;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Returns whether DisplayManager is supported for this device.<br>
     *
     * @return Returns false if this device does not support display; true otherwise.
     */
    public boolean isDisplayManagerSupported() {
        return device.isSupported();
    }

    /**
     * Returns whether controlling auto-sleep is supported.<br>
     *
     * @return true: supported; false: unsupported.
     * @see #setDisplayAutoSleepEnabled
     */
    public boolean isDisplayAutoSleepEnabledControlSupported() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                switch (DeviceInfo.getProductName()) {
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        return true;
                    case "BT-35E":
                    case "BT-30C":
                        return false;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Get the display state control supported.<br>
     *
     * @return true: supported; false: unsupported.
     * @see #setDisplayState
     */
    public boolean isDisplayStateControlSupported() {
        // Standalone always reports false here, as it does in every support check in this class.
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                switch (DeviceInfo.getProductName()) {
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        return true;
                    case "BT-35E":
                    case "BT-30C":
                        break;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }

                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }

        return false;
    }

    /**
     * Returns whether screen horizontal shift step control supported.<br>
     * @return true: supported; false: unsupported.
     * @see #setScreenHorizontalShiftStep
     */
    public boolean isScreenHorizontalShiftStepControlSupported() {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                switch (DeviceInfo.getProductName()) {
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        return true;
                    case "BT-35E":
                    case "BT-30C":
                        Log.w(device.tag, device.deviceInfo.getProductName() + " is not suppported screen horizontal shift step.");
                        break;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Returns whether controlling suspend via the power button is supported.<br>
     *
     * @return true: supported; false: unsupported.
     * @see DisplayManager#setDisplayUserSleepEnabled
     */
    public boolean isDisplayUserSleepEnabledControlSupported() {
        switch (this.device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                switch (DeviceInfo.getProductName()) {
                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        return true;
                    case "BT-35E":
                    case "BT-30C":
                        return false;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return false;
    }

    /**
     * Acquires the current state of auto-sleep settings.<br>
     * @return State of auto-sleep settings.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_AUTO_SLEEP_ENABLE </li>
     * <li> DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE </li>
     * </ul>
     * @see #isDisplayAutoSleepEnabledControlSupported
     */
    public int getDisplayAutoSleepEnabled() {
        return device.getDisplayAutoSleepEnabled();
    }

    /**
     * Acquires the current state of suspend via power button settings.<br>
     * @return State of suspend via power button settings.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_USER_SLEEP_ENABLE </li>
     * <li> DisplayManager.DISPLAY_USER_SLEEP_DISABLE </li>
     * </ul>
     * @see #isDisplayUserSleepEnabledControlSupported
     */
    public int getDisplayUserSleepEnabled() {
        return device.getDisplayUserSleepEnabled();
    }

    /**
     * Opens the connection to the device.<br>
     *
     * @throws java.io.IOException
     *         Already released, unsupported model or unknown model.<br>
     * @see #close
     * @see #isDisplayManagerSupported
     */
    public void open() throws IOException {
        // Standalone needs no connection and returns without doing anything. An unknown type
        // throws an IOException with no message.
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                // The released flag is checked first, so an instance that has been released
                // reports "Already released" even on an unsupported model. Once release() has run,
                // this instance can never be opened again.
                if (device.released) {
                    throw new IOException("Already released. Must create new instance.");
                }

                if (false == device.isSupported()) {
                    throw new IOException("DisplayManager unsupported model.");
                }

                device.controller.openDevice(device);
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                throw new IOException();
        }
    }

    /**
     * Releases access to the controlling function.<br>
     */
    public void release() {
        // Unlike open and close, this method also tears down the controller when the type is
        // "Unknown". It sets released, which makes any later open() throw. close() does not set
        // this flag, so after close() the same instance can be opened again.
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
            case "Unknown":
                device.controller.removePermissionCallback(device);
                device.controller.unregister(device);
                device.released = true;
                break;
            default:
                Log.w(device.tag, "Unknown model.");
                break;
        }
    }

    /**
     * Set backlight brightness.<br>
     *
     * @param brightness
     *            Set LCD backlight brightness to this value.<br>
     *			must be within the range of the minimum and maximum brightness.<br>
     * @return 0 on success; -1 otherwise.
     */
    public int setBrightness(int brightness) {
        // The range is checked before the device type, so an out-of-range value returns -1 on
        // every type, including Standalone.
        if (brightness < device.getMinBrightness() ||
                device.getMaxBrightness() < brightness) {
            Log.w(device.tag, "Argument error.(" + brightness + ")");
            return -1;
        }
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface": {
                String command = null;
                String resp = null;

                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    return -1;
                }

                switch (device.deviceInfo.getProductName()) {
                    case "BT-45C":
                    case "BT-40":
                    case "BT-35E":
                    case "Debug device":
                        // These products accept a brightness only in manual mode. In automatic
                        // mode the request is refused before any command is sent.
                        if (DisplayManager.BRIGHTNESS_MODE_MANUAL != device.getBrightnessMode()) {
                            Log.w(device.tag, "Can not get brightness value.");
                            return -1;
                        }
                        command = String.format("setbright %d", brightness);
                        // The reply is sent without first checking that it is inside any range.
                        // The argument was validated before the switch.
                        resp = device.controller.sendCommand(command);
                        // Success requires a non-null reply that contains "OK". Any other reply
                        // falls through to the failure log and returns -1.
                        if (resp != null && resp.contains("OK")) {
                            return 0;
                        }
                        break;
                    // BT-30C sends the value without checking the brightness mode.
                    case "BT-30C":
                        command = String.format("setbright %d", brightness);
                        resp = device.controller.sendCommand(command);
                        if (resp != null && resp.contains("OK")) {
                            return 0;
                        }
                        break;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        return -1;
                }
                // This point is reached only when a command was sent and its reply did not contain
                // "OK". An unknown product name has already returned.
                Log.w(device.tag, "\"" + command + "\"is failed. [" + resp + "]");
            } break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return -1;
    }

    /**
     * Set the current brightness mode.<br>
     * @param mode The brightness mode.<br>
     * <ul>
     * <li> DisplayManager.BRIGHTNESS_MODE_AUTOMATIC </li>
     * <li> DisplayManager.BRIGHTNESS_MODE_MANUAL </li>
     * </ul>
     * @see #isBrightnessModeControlSupported
     */
    public int setBrightnessMode(int mode) {
        // Products are chosen before the device type or the connection is checked. The BT-45C,
        // BT-40 and "Debug device" path has no connection check in this method.
        switch (device.deviceInfo.getProductName()) {
            case "BT-45C":
            case "BT-40":
            case "Debug device": {
                return device.sendOption(
                        mode,
                        new Integer[] {
                                BRIGHTNESS_MODE_MANUAL,
                                BRIGHTNESS_MODE_AUTOMATIC
                        }, "enableautobright %d");
            }
            case "BT-35E":
                // Only this branch checks mode before sending. For the products above, the allowed
                // values are passed to sendOption instead.
                if (DisplayManager.BRIGHTNESS_MODE_MANUAL != mode && DisplayManager.BRIGHTNESS_MODE_AUTOMATIC != mode) {
                    Log.w(device.tag, "Argument error.(" + mode + ")");
                    return -1;
                }
                switch (this.device.deviceInfo.getDeviceType()) {
                    case "Standalone":
                        break;
                    case "Interface":
                        // BT-35E has no separate mode command here, so the mode is written as a
                        // brightness value: BRIGHTNESS_MODE_AUTOMATIC sends "setbright 50" and
                        // BRIGHTNESS_MODE_MANUAL sends "setbright 12". getBrightness depends on
                        // this encoding when it treats a reply of 50 as automatic mode.
                        String command = String.format(
                                "setbright %d",
                                DisplayManager.BRIGHTNESS_MODE_AUTOMATIC == mode ? 50 : 12);
                        String resp;

                        if (false == this.device.controller.isOpened(this.device)) {
                            Log.e(this.device.tag, "Not execute DisplayManager#open yet.");
                            break;
                        }

                        // The connection check comes after the mode is encoded, so an unconnected
                        // device returns -1 without sending a command.
                        resp = this.device.controller.sendCommand(command);
                        if (resp != null && resp.contains("OK")) {
                            return 0;
                        }

                        Log.w(this.device.tag, "\"" + command + "\"is failed. [" + resp + "]");
                        break;
                    default:
                        Log.e(this.device.tag, "Unknown model.");
                        break;
                }
                break;
            case "BT-30C":
                Log.w(device.tag, "BT-30C is not supported setBrightnessMode.");
                break;
            default:
                Log.w(device.tag, "Unknown product name.");
                break;
        }

        return -1;
    }

    /**
     * Switch display mode.<br>
     * Switches to a different display mode.<br>
     *
     * @param mode Switch display mode.<br>
     * <dl>
     * <dt>DisplayManager.DISPLAY_MODE_2D</dt>
     * <dd>2-D mode</dd>
     * <dt>DisplayManager.DISPLAY_MODE_3D</dt>
     * <dd>3-D mode</dd>
     * </dl>
     * @see #getDisplayMode()
     */
    public int setDisplayMode(int mode) {
        // Only DISPLAY_MODE_2D (0) and DISPLAY_MODE_3D (1) are sent. Any other value returns -1
        // before the connection is checked.
        if (mode != DisplayManager.DISPLAY_MODE_2D && DisplayManager.DISPLAY_MODE_3D != mode) {
            Log.w(device.tag, "Argument error.(" + mode + ")");
            return -1;
        }
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface": {
                // The mode constant is sent as the command argument, so the values 0 and 1 are
                // part of the device protocol.
                String command = String.format("set2d3d %d", mode);
                String resp;

                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    return -1;
                }

                resp = device.controller.sendCommand(command);
                if (resp != null && resp.contains("OK")) {
                    return 0;
                }

                Log.w(device.tag, "\"" + command + "\"is failed. [" + resp + "]");
            } break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return -1;
    }

    /**
     * You can switch on-display or OFF-display by assigning arguments.<br>
     *
     * @param state Set display state.
     * <dl>
     * <dt>DisplayManager.DISPLAY_STATE_ON</dt>
     * <dd>Display states:ON</dd>
     * <dt>DisplayManager.DISPLAY_STATE_OFF</dt>
     * <dd>Display status:OFF</dd>
     * </dl>
     * @see #getDisplayState
     * @see #isDisplayStateControlSupported
     */
    public int setDisplayState(int state) {
        switch (device.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;
            case "Interface":
                if (false == device.controller.isOpened(device)) {
                    Log.e(device.tag, "Not execute DisplayManager#open yet.");
                    break;
                }
                switch (DeviceInfo.getProductName()) {
                    case "BT-45C":
                    case "BT-40":
                    case "Debug device":
                        // Setting the state uses "setmute" with the same pair of values that
                        // getDisplayState passes for "getmute".
                        return device.sendOption(
                                state,
                                new Integer[] {
                                        DISPLAY_STATE_OFF,
                                        DISPLAY_STATE_ON
                                }, "setmute %d");
                    case "BT-35E":
                    case "BT-30C":
                        break;
                    default:
                        Log.w(device.tag, "Unknown product name.");
                        break;
                }
                break;
            default:
                Log.e(device.tag, "Unknown model.");
                break;
        }
        return -1;
    }

    /**
     * Enable or disable setting of auto-sleep.<br>
     *
     * @param enable
     * Enable or disable the setting.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_AUTO_SLEEP_ENABLE </li>
     * <li> DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE </li>
     * </ul>
     * @return If set to the setting. <br>
     * @see #isDisplayAutoSleepEnabledControlSupported
     */
    public int setDisplayAutoSleepEnabled(int enable) {
        return device.setDisplayAutoSleepEnabled(enable);
    }

    /**
     * Enable or disable setting of suspend via the power button.<br>
     *
     * @param enable
     * Enable or disable the setting.<br>
     * <ul>
     * <li> DisplayManager.DISPLAY_USER_SLEEP_ENABLE </li>
     * <li> DisplayManager.DISPLAY_USER_SLEEP_DISABLE </li>
     * </ul>
     * @return If set to the setting.<br>
     * @see #isDisplayUserSleepEnabledControlSupported
     */
    public int setDisplayUserSleepEnabled(int enable) {
        return device.setDisplayUserSleepEnabled(enable);
    }

    /**
     * Set the number of &quot;screen horizontal shift step&quot;.<br>
     * @param step horizontal shift level.<br>
     *      must be within the range &gt;= getScreenHorizontalShiftStepMin() <br>
     *      and &lt;= getScreenHorizontalShiftStepMax().<br>
     * @return -1 on failure.
     * @see #getScreenHorizontalShiftStepMax()
     * @see #getScreenHorizontalShiftStepMin()
     * @see #isScreenHorizontalShiftStepControlSupported
     */
    public int setScreenHorizontalShiftStep(int step) {
        // This method and getScreenHorizontalShiftStep choose a path only by product name. They do
        // not look at the device type or the connection state themselves.
        switch (device.deviceInfo.getProductName()) {
            case "BT-45C":
            case "BT-40":
            case "Debug device":
                // The range check must come before the array access below, because step is used
                // directly as an index into the step table. The device is sent the table value,
                // not the index. For example, step 2 sends getStepValues()[2].
                if (step < device.getScreenShiftMin() || device.getScreenShiftMax() < step) {
                    Log.w(device.tag, "Argument error.(" + step + ")");
                    break;
                }
                // Only the ScreenShiftStep entry whose product name matches is used. If no entry
                // matches, the loop ends and -1 is returned.
                for (DisplayDevice.ScreenShiftStep shift : DisplayDevice.ScreenShiftStep.values()) {
                    if (device.deviceInfo.getProductName().equals(shift.getProductName())) {
                        return device.sendOption(shift.getStepValues()[step], shift.getStepValues(), "setdisplaydistance %d");
                    }
                }
                break;
            case "BT-35E":
            case "BT-30C":
                Log.w(device.tag, device.deviceInfo.getProductName() + " is not suppported screen horizontal shift step.");
                break;
            default:
                Log.w(device.tag, "Unknown product name.");
                break;
        }
        return -1;
    }

    /**
     * Both fields are public and can be changed from outside. close, open and release all act on
     * device.controller.
     */
    public Context context;
    public DisplayDevice device = null;
}
