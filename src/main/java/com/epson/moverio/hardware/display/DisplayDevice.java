package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The display side of the headset's shared command device (controller), keyed by this object.
 */
public class DisplayDevice {
    public final String tag = "e";

    public DeviceInfo deviceInfo;
    public UsbCdcDevice controller;
    /** Set by DisplayManager#release; a released device is not opened again. */
    public boolean released = false;

    /**
     * The horizontal shift values a product takes, one per step.
     */
    public enum ScreenShiftStep {
        BT45C("BT-45C", new Integer[]{-20, -15, -10, -5, 0, 5, 10, 15, 20}),
        BT40("BT-40", new Integer[]{-12, -8, -4, 0, 4, 8, 12}),
        DEBUG("Debug device", new Integer[]{-20, -15, -10, -5, 0, 5, 10, 15, 20});

        private final String productName;
        private final Integer[] stepValues;

        ScreenShiftStep(String productName, Integer[] stepValues) {
            this.productName = productName;
            this.stepValues = stepValues;
        }

        public String getProductName() {
            return productName;
        }

        public Integer[] getStepValues() {
            return stepValues;
        }
    }

    public DisplayDevice(Context context) {
        this.deviceInfo = new DeviceInfo(context);
        this.controller = this.deviceInfo.getCdcDevice();
        this.controller.register(this);
    }

    public DisplayDevice(Context context, PermissionGrantResultCallback callback) {
        this(context);
        this.controller.addPermissionCallback(this, callback);
    }

    /**
     * True only for device type "Interface" together with one of the five products.
     */
    public boolean isSupported() {
        if (!"Interface".equals(DeviceInfo.getDeviceType())) {
            return false;
        }
        switch (DeviceInfo.getProductName()) {
            case "BT-30C":
            case "BT-35E":
            case "BT-40":
            case "BT-45C":
            case "Debug device":
                return true;
            default:
                Log.w(tag, "Unknown product name.");
                return false;
        }
    }

    public int getMinBrightness() {
        return 0;
    }

    /** BT-30C and BT-35E take 0 to 20, the others 0 to 25; -1 for any other product. */
    public int getMaxBrightness() {
        switch (DeviceInfo.getProductName()) {
            case "BT-30C":
            case "BT-35E":
                return 20;
            case "BT-40":
            case "BT-45C":
            case "Debug device":
                return 25;
            default:
                return -1;
        }
    }

    /**
     * BT-35E keeps automatic mode as brightness 50 (see DisplayManager#setBrightnessMode); the
     * products with the option read it back. BT-30C has no brightness mode.
     */
    public int getBrightnessMode() {
        switch (DeviceInfo.getProductName()) {
            case "BT-45C":
            case "BT-40":
            case "Debug device":
                return sendOption(new Integer[]{DisplayManager.BRIGHTNESS_MODE_MANUAL,
                        DisplayManager.BRIGHTNESS_MODE_AUTOMATIC}, "getautobright");
            case "BT-35E": {
                Integer brightness = query("getbright");
                if (brightness == null) {
                    return -1;
                }
                return 50 == brightness
                        ? DisplayManager.BRIGHTNESS_MODE_AUTOMATIC : DisplayManager.BRIGHTNESS_MODE_MANUAL;
            }
            default:
                return -1;
        }
    }

    public int getScreenShiftMin() {
        return getShiftStep() == null ? -1 : 0;
    }

    public int getScreenShiftMax() {
        ScreenShiftStep shift = getShiftStep();
        return shift == null ? -1 : shift.getStepValues().length - 1;
    }

    private ScreenShiftStep getShiftStep() {
        for (ScreenShiftStep shift : ScreenShiftStep.values()) {
            if (shift.getProductName().equals(DeviceInfo.getProductName())) {
                return shift;
            }
        }
        return null;
    }

    public int getDisplayAutoSleepEnabled() {
        return hasSleepSettings() ? sendOption(new Integer[]{DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE,
                DisplayManager.DISPLAY_AUTO_SLEEP_ENABLE}, "getautosleep") : -1;
    }

    public int setDisplayAutoSleepEnabled(int enable) {
        return hasSleepSettings() ? sendOption(enable, new Integer[]{DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE,
                DisplayManager.DISPLAY_AUTO_SLEEP_ENABLE}, "enableautosleep %d") : -1;
    }

    public int getDisplayUserSleepEnabled() {
        return hasSleepSettings() ? sendOption(new Integer[]{DisplayManager.DISPLAY_USER_SLEEP_DISABLE,
                DisplayManager.DISPLAY_USER_SLEEP_ENABLE}, "getusersleep") : -1;
    }

    public int setDisplayUserSleepEnabled(int enable) {
        return hasSleepSettings() ? sendOption(enable, new Integer[]{DisplayManager.DISPLAY_USER_SLEEP_DISABLE,
                DisplayManager.DISPLAY_USER_SLEEP_ENABLE}, "enableusersleep %d") : -1;
    }

    private boolean hasSleepSettings() {
        switch (DeviceInfo.getProductName()) {
            case "BT-45C":
            case "BT-40":
            case "Debug device":
                return true;
            default:
                Log.w(tag, DeviceInfo.getProductName() + " has no sleep settings.");
                return false;
        }
    }

    /**
     * Sends the query and returns its integer reply when it is one of values; -1 for a reply that
     * is missing, an NG, not an integer or not allowed.
     */
    public int sendOption(Integer[] values, String command) {
        Integer value = query(command);
        if (value == null) {
            return -1;
        }
        if (!Arrays.asList(values).contains(value)) {
            Log.w(tag, "Unknown value.(" + value + ")");
            return -1;
        }
        return value;
    }

    /**
     * Sends the command formatted with value, when value is one of values; 0 when the reply
     * contains OK, -1 otherwise.
     */
    public int sendOption(int value, Integer[] values, String format) {
        if (!Arrays.asList(values).contains(value)) {
            Log.e(tag, "Argument error.(" + value + ")");
            return -1;
        }
        if (!isOpen()) {
            return -1;
        }
        String command = String.format(format, value);
        String resp = controller.sendCommand(command);
        if (resp != null && resp.contains("OK")) {
            return 0;
        }
        Log.w(tag, "\"" + command + "\" is failed. [" + resp + "]");
        return -1;
    }

    /** Commands go only to the "Interface" device once DisplayManager#open has opened it. */
    private boolean isOpen() {
        if ("Interface".equals(DeviceInfo.getDeviceType()) && controller.isOpened(this)) {
            return true;
        }
        Log.e(tag, "Not execute DisplayManager#open yet.");
        return false;
    }

    /** Sends the query; its integer reply, or null when not open or the reply is not an integer. */
    private Integer query(String command) {
        if (!isOpen()) {
            return null;
        }
        String resp = controller.sendCommand(command);
        if (!isNumber(resp)) {
            Log.w(tag, "\"" + command + "\"is failed. [" + resp + "]");
            return null;
        }
        return Integer.parseInt(resp);
    }

    private static boolean isNumber(String resp) {
        return resp != null && !resp.contains("NG 0") && !resp.contains("NG 1") && !resp.contains("NG 2")
                && !resp.contains("NG 3") && !resp.contains("NG 4") && Pattern.compile("^-?[0-9]+$").matcher(resp).find();
    }
}
