/*
 * Exposes audio mode, volume, gain-step and limiter control for a device, delegating limits and
 * supported-mode queries to an AudioDeviceController and driving the device itself through the
 * controller's CDC command channel and USB gain-control objects. Each stateful method branches on
 * the controller's device-type string: "Standalone" does nothing, "Interface" requires an opened
 * device and then dispatches by product name, and any other type logs an error. Callers construct
 * an instance, call open(), use the getters and setters, and finish with release(). release()
 * tears down static registries shared by every owner in UsbAudioGainControl and UsbHidControl.
 * Failures are reported as -1 or false, except in open(), which throws.
 */
package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbAudioGainControl;
import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Each instance owns one AudioDeviceController, built in the constructor; device type and product
 * name are re-read from its deviceInfo on every call, so no model state is cached here.
 */
public class AudioManager {

    //---------------------------------------------------------------------
    //  Constant definition
    //---------------------------------------------------------------------
    /** Audio Mode : Built-in audio is enabled */
    public static final int    DEVICE_MODE_BUILTIN_AUDIO = 0;
    
    /** Audio Mode : Audio jack is enabled */
    public static final int    DEVICE_MODE_AUDIO_JACK    = 1;
    
    /** Limiter flag : The limiter is ON (BT-30C only). */
    public static final int    VOLUME_LIMIT_MODE_ON      = 0;
    
    /** Limiter flag : The limiter is OFF (BT-30C only). */
    public static final int    VOLUME_LIMIT_MODE_OFF     = 1;
    
    /**
     * Same value, -1, as the failure result returned by getGainStep, getVolume and
     * getVolumeLimitMode.
     */
    public static final int    DEVICE_MODE_UNKNOWN       = -1;

    /**
     * Same value, -1, that getVolumeLimitMode returns when the state cannot be reported.
     */
    public static final int    VOLUME_LIMIT_MODE_UNKNOWN = -1;

    //---------------------------------------------------------------------
    //  Class definition
    //---------------------------------------------------------------------
    public AudioDeviceController controller = null;

    /**
     * Handed to the controller at construction; reassigning this field afterwards does not change
     * the context the controller already holds.
     */
    public Context context;

    /** AudioManager's constructor */
    public AudioManager(Context context) {
        this.context = context;
        controller = new AudioDeviceController(this.context);
    }

    /** AudioManager's constructor */
    public AudioManager(Context context, PermissionGrantResultCallback callback) {
        this.context = context;
        // The callback is given to the controller; release() later drops permission callbacks both
        // by controller and by controller.callbackKey.
        controller = new AudioDeviceController(this.context, callback);
    }


    /**
     * Releases AudioManager.
     */
    public void close() {
        this.controller.close();
    }

    /**
     * Returns current audio mode.
     * @return the current audio mode.
     */
    public int getDeviceMode() {
        return this.controller.getDeviceMode();
    }

    /**
     * Returns the maximum audio gain step of the device.
     * @return the maximum audio gain step.
     */
    public int getGainStepMax() {
        return this.controller.getGainStepMax();
    }

    /**
     * Returns the minimum audio gain step of the device.
     * @return the minimum audio gain step.
     */
    public int getGainStepMin() {
        return this.controller.getGainStepMin();
    }

    /**
     * Returns a list of audio modes supported by the device.
     * @return list of audio modes supported by the device.
     */
    public List<Integer> getSupportedDeviceMode() {
        return this.controller.getSupportedModes();
    }

    /** Returns the maximum volume value of the device.
     * @return the maximum volume value of the device.
     */
    public int getVolumeMax() {
        return this.controller.getVolumeMax();
    }

    /**
     * Returns the minimum volume value of the device.
     * @return the minimum volume value of the device.
     */
    public int getVolumeMin() {
        return this.controller.getVolumeMin();
    }

    /**
     * Returns whether the model is supported audio manager class
     * @return true:supported or false:not supported.
     */
    public boolean isAudioManagerSupported() {
        return this.controller.isSupported();
    }

    /**
     * Returns -1 unless the device type is "Interface", the CDC device is open, and both
     * deviceInfo and the gain-control object report "BT-45C". In that case it queries each of two
     * channels, then maps the reported value onto an index into the gain table.
     */
    public int getGainStep() {
        int selectedStep = -1;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }
                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-30C":
                    case "BT-40":
                    case "BT-35E":
                    case "Debug device":
                        break;

                    case "BT-45C":
                        UsbAudioGainControl usbAudioGainControl = this.controller.audioGainControl;
                        String productName = usbAudioGainControl.getDeviceName();
                        switch (productName) {
                            case "BT-30C":
                            case "BT-40":
                            case "BT-35E":
                            case "Debug device":
                                break;

                            case "BT-45C":
                                // The two requests differ only in their second byte; each reply is
                                // read into its own zeroed 8-byte buffer, and only byte 3 of a
                                // reply is used below.
                                byte[] valRbyte = {0x19, (byte) 0xB1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                byte[] valLbyte = {0x19, (byte) 0xB2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                byte[] getValRbyte = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                byte[] getValLbyte = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                                int resultR;
                                int resultL;
                                // The bulk read, with an 8-byte length and a 100 ms timeout, runs
                                // only if the preceding control transfer returned a non-negative
                                // result. A failed write leaves the negative value in place, and
                                // the check after the second request catches it.
                                resultR = usbAudioGainControl.controlTransfer(
                                        UsbConstants.USB_TYPE_CLASS + 0x01, 0x09, 0x0219, 0x03, valRbyte);
                                if (resultR >= 0) {
                                    resultR = usbAudioGainControl.connection.bulkTransfer(
                                            usbAudioGainControl.endpoint, getValRbyte, 8, 100);
                                }
                                resultL = usbAudioGainControl.controlTransfer(
                                        UsbConstants.USB_TYPE_CLASS + 0x01, 0x09, 0x0219, 0x03, valLbyte);
                                if (resultL >= 0) {
                                    resultL = usbAudioGainControl.connection.bulkTransfer(
                                            usbAudioGainControl.endpoint, getValLbyte, 8, 100);
                                }
                                // Both channels must succeed; a failure on either side gives -1
                                // even if the other side returned data.
                                if (resultR < 0 || resultL < 0) {
                                    Log.e(usbAudioGainControl.logTag, "bulk transfer failed.");
                                    break;
                                }

                                // Unequal channel values have no single matching step, so -1 is
                                // returned rather than picking one side.
                                if (getValRbyte[3] != getValLbyte[3]) {
                                    Log.w(usbAudioGainControl.logTag, "The gain adjustment values are different for the left and right.");
                                    break;
                                }

                                // The index of the last matching gain table entry is the current step.
                                int gainStep = 0;
                                // For example, if table entries 0 and 2 both have byte 3 equal to
                                // the reply, selectedStep ends as 2; if no entry matches, it stays
                                // -1.
                                for (byte[] val : usbAudioGainControl.gainOnData) {
                                    if (val[3] == getValRbyte[3] && val[3] == getValLbyte[3]) {
                                        selectedStep = gainStep;
                                    }
                                    gainStep++;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;

        }

        return selectedStep;
    }

    /**
     * Only BT-35E and BT-30C report a volume here: "getvol" is sent over the CDC channel and the
     * text reply is parsed; every other product or state returns -1.
     */
    public int getVolume() {
        int volume = -1;
        String cmd;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                        cmd = "getvol";
                        String result = this.controller.cdcDevice.sendCommand(cmd);
                        // The reply is rejected if it is null or contains any of the "NG 0" to "NG
                        // 4" markers, and it must consist of an optional minus sign followed by
                        // digits. For example, "NG 2" or "abc" logs a warning and returns -1.
                        if (result != null && !result.contains("NG 0") && !result.contains("NG 1") &&
                                !result.contains("NG 2") && !result.contains("NG 3") &&
                                !result.contains("NG 4") &&
                                Pattern.compile("^-?[0-9]+$").matcher(result).find()) {
                            volume = Integer.parseInt(result);
                            // A well-formed reply outside the controller's volume range is also
                            // turned into -1. For example, with bounds 0..15, a reply of "20"
                            // gives -1, while "7" gives 7.
                            if (volume < this.controller.getVolumeMin() ||
                                    this.controller.getVolumeMax() < volume) {
                                Log.w(controller.TAG, "Unknown volume value.");
                                volume = -1;
                            }
                        } else {
                            Log.w(controller.TAG, "\"" + cmd + "\"" + "is failed. [" + result + "]");
                        }
                        break;

                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                    default:
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return volume;
    }

    /**
     * Returns the current limiter state (BT-30C only).
     * @return the limiter state, VOLUME_LIMIT_MODE_ON:limiter is ON or VOLUME_LIMIT_MODE_OFF:limiter is off 
     */
    @Deprecated
    public int getVolumeLimitMode() {
        // Does not query the device: it returns controller.volumeLimitMode, the value
        // setVolumeLimitMode stores before sending its command. Before any set, it is whatever the
        // controller holds initially.
        int volume = -1;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }
                Log.w(controller.TAG, "Returns the limit state managed in SDK. So, value may not be correct.");
                volume = controller.volumeLimitMode;
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return volume;
    }

    /** @return true:supported or false:not supported.
     */
    public boolean isGainStepControlSupported() {
        // Unlike the other capability checks, this one tests whether the gain-control object is
        // open, not the CDC device. open() opens that object only for an attached BT-45C, so in
        // every other case this logs an error and returns false.
        boolean control = false;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.audioGainControl.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }
                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-30C":
                    case "BT-40":
                    case "BT-35E":
                    case "Debug device":
                        control = false;
                        break;

                    case "BT-45C":
                        control = true;
                        break;

                    default:
                        Log.w(controller.TAG, "Unknown product name.");
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return control;
    }

    /** Returns whether it is possible to control the volume of the device.
     * @return true:supported or false:not supported.
     */
    public boolean isVolumeControlSupported() {
        // Capability table: true only for BT-35E and BT-30C; the other listed products give false,
        // and unlisted names log a warning and also give false.
        boolean control = false;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }
                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                        control = true;
                        break;

                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                        control = false;
                        break;

                    default:
                        Log.w(controller.TAG, "Unknown product name.");
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return control;
    }

    /**
     * Get the device limiter state is controllable (BT-30C only).
     * @return true:supported or false:not supported.
     */
    public boolean isVolumeLimitModeControlSupported() {
        // True only for BT-30C, matching the only product that setVolumeLimitMode sends a command
        // to.
        boolean control = false;

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }
                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-30C":
                        control = true;
                        break;

                    case "BT-40":
                    case "BT-35E":
                    case "BT-45C":
                    case "Debug device":
                        control = false;
                        break;

                    default:
                        Log.w(controller.TAG, "Unknown product name.");
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return control;
    }

    /**
     * Open AudioManager.
     * @throws IOException If you can not open AudioManager, it throws a <code>IOException</code>.
     */
    public void open() throws IOException {
        // Only the "Interface" type performs any work; "Standalone" returns quietly, and every
        // other type throws.
        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                // release() sets controller.opened to true, so this check stops a released
                // instance from being opened again.
                if (this.controller.opened) {
                    throw new IOException("Already released. Must create new instance.");
                }

                if (!this.controller.isSupported()) {
                    throw new IOException("AudioManager unsupported model.");
                }

                this.controller.cdcDevice.openDevice(this.controller);

                // The gain-control object is opened only for a BT-45C whose gain device is
                // attached; otherwise getGainStep and setGainStep later find it unopened or
                // unusable.
                if (this.controller.deviceInfo.getProductName().equals("BT-45C") &&
                        this.controller.audioGainControl.isDeviceAttached()) {
                    this.controller.audioGainControl.open(this.controller);
                }

                // Assigned last, so the executor exists only when every earlier step finished
                // without throwing.
                this.controller.executor = Executors.newSingleThreadExecutor();
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                // Unknown types fail loudly here with a message-less IOException, whereas the
                // query and set methods only log and return a failure value.
                throw new IOException();
        }
    }

    /** Releases the resources held by this AudioManager.
     */
    public void release() {
        // Unlike the other methods, the "Unknown" type is torn down the same way as "Interface",
        // so resources are released even when the model could not be identified.
        String deviceType = this.controller.deviceInfo.getDeviceType();
        switch (deviceType) {

            case "Standalone":
                break;

            case "Interface":
            case "Unknown":
                // Permission callbacks are removed under both the controller itself and its
                // callbackKey, covering both ways a callback may have been registered.
                this.controller.cdcDevice.removePermissionCallback(controller);
                this.controller.cdcDevice.removePermissionCallback(controller.callbackKey);

                this.controller.cdcDevice.unregister(controller);

                // Marks the controller as released; open() checks this flag and refuses to run
                // again.
                this.controller.opened = true;

                this.controller.deviceMonitor.removeUser(controller);

                this.controller.audioGainControl.closeUsbHidDevice(controller);

                // stateByOwner is static and shared by every owner. Only when the last owner is
                // removed are the shared receiver and listener list torn down.
                UsbAudioGainControl.stateByOwner.remove(controller);

                if (!UsbAudioGainControl.stateByOwner.isEmpty()) {
                    Log.d(this.controller.audioGainControl.logTag, "It ended normally. However UsbHidControl is still in use.");
                } else {
                    if (this.controller.audioGainControl.receiver != null) {
                        this.controller.audioGainControl.context.unregisterReceiver(
                                this.controller.audioGainControl.receiver);
                        this.controller.audioGainControl.receiver = null;
                    }
                    // remove listener.
                    for (int i = 0; i < UsbAudioGainControl.listeners.size(); i++) {
                        UsbDeviceStateCallback listener = UsbAudioGainControl.listeners.get(i);
                        for (int j = 0; j < UsbAudioGainControl.listeners.size(); j++) {
                            if (UsbAudioGainControl.listeners.get(j).equals(listener)) {
                                UsbAudioGainControl.listeners.remove(j);
                                // The next listener moved into this index.
                                i--;
                                break;
                            }
                        }
                    }
                }

                // The HID side follows the same pattern. Here, though, a remaining client ends
                // release() immediately with break, whereas the gain-control side above uses
                // if/else so that this HID cleanup still runs.
                this.controller.hidControl.closeDevice(controller);

                UsbHidControl.clientStates.remove(controller);

                if (!UsbHidControl.clientStates.isEmpty()) {
                    Log.d(this.controller.hidControl.logTag, "It ended normally. However UsbHidControl is still in use.");
                    break;
                }
                if (this.controller.hidControl.usbReceiver != null) {
                    this.controller.hidControl.context.unregisterReceiver(
                            this.controller.hidControl.usbReceiver);
                    this.controller.hidControl.usbReceiver = null;
                }
                // remove listener.
                for (int i = 0; i < UsbHidControl.deviceStateCallbacks.size(); i++) {
                    UsbDeviceStateCallback listener = UsbHidControl.deviceStateCallbacks.get(i);
                    for (int j = 0; j < UsbHidControl.deviceStateCallbacks.size(); j++) {
                        if (UsbHidControl.deviceStateCallbacks.get(j).equals(listener)) {
                            UsbHidControl.deviceStateCallbacks.remove(j);
                            i--;
                            break;
                        }
                    }
                }
                break;

            default:
                // Reached only for device types other than "Standalone", "Interface" and
                // "Unknown"; nothing is released in that case.
                Log.w(controller.TAG, "Unknown model.");
                break;

        }
    }

    /** Sets audio settings specified by <code>mode</code>.
     * @param mode the audio mode
     * @return 0:success or -1:operation failed
     */
    public int setDeviceMode(int mode) {
        // The mode is checked against the two public constants before any device state is read, so
        // an invalid value returns -1 even when the device is not open.
        int ret = -1;

        if ((mode != DEVICE_MODE_BUILTIN_AUDIO) &&
            (mode != DEVICE_MODE_AUDIO_JACK)) {
            Log.e(controller.TAG, "Argument error.(" + mode + ")");
            return ret;
        }

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller.owner)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                // BT-35E, BT-30C and BT-40 send no command: success only means the requested mode
                // is in the controller's supported list. BT-45C delegates the actual switch to the
                // controller.
                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                    case "BT-40":
                        List<Integer> modes = this.controller.getSupportedModes();
                        // The int argument is boxed to Integer, and List.contains compares by
                        // equals, so the match is by value.
                        if (modes.contains(mode)) {
                            ret = 0;
                        }
                        break;

                    case "BT-45C":
                        ret = this.controller.setDeviceMode(mode);
                        break;

                    case "Debug device":
                    default:
                        Log.w(controller.TAG, "Unknown product name.");
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;

        }
            
        return ret;
    }

    /**
     * The step must lie within the controller's gain bounds, inclusive; for example, with bounds
     * 0..5, a step of 6 returns -1 before any device check.
     */
    public int setGainStep(int step) {
        int ret = -1;

        int gainMin = this.controller.getGainStepMin();
        int gainMax = this.controller.getGainStepMax();
        if (step < gainMin || gainMax < step) {
            Log.e(controller.TAG, "Argument error.(" + step + ")");
            return ret;
        }

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-30C":
                    case "BT-35E":
                    case "BT-40":
                    case "Debug device":
                        break;

                    case "BT-45C":
                        // Gain is applied only while built-in audio is the active mode; in
                        // audio-jack mode this returns -1 without touching the device.
                        if (this.controller.getDeviceMode() != DEVICE_MODE_BUILTIN_AUDIO) {
                            break;
                        }
                        // The result of enableAudioGain is returned unchanged, so its own success
                        // and failure codes reach the caller.
                        ret = this.controller.audioGainControl.enableAudioGain(step);
                        break;

                    default:
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;

        }

        return ret;
    }

    /**
     * The volume is range-checked against the controller's bounds before the open check. For
     * BT-35E and BT-30C it is then sent as a text command; for example, a volume of 5 becomes
     * "setvol 5".
     */
    public int setVolume(int volume) {
        int ret = -1;

        int volMin = this.controller.getVolumeMin();
        int volMax = this.controller.getVolumeMax();
        if (volume < volMin || volMax < volume) {
            Log.e(controller.TAG, "Argument error.(" + volume + ")");
            return ret;
        }

        String str = null;
        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                switch (this.controller.deviceInfo.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                        str = String.format("setvol %d", volume);
                        String result = this.controller.cdcDevice.sendCommand(str);
                        // Any reply containing "OK" counts as success; a null reply or one without
                        // it logs a warning and returns -1.
                        if (result != null && result.contains("OK")) {
                            ret = 0;
                        } else {
                            Log.w(controller.TAG, "\"" + str + "\"" + "is failed. [" + result + "]");
                        }
                        break;

                    case "BT-40":
                    case "BT-45C":
                    case "Debug device":
                    default:
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;
        }

        return ret;
    }

    /** Sets the limiter mode to <code>mode</code> (BT-30C only).
     * @param mode the limiter mode, VOLUME_LIMIT_MODE_ON:limiter is ON or VOLUME_LIMIT_MODE_OFF:limiter is off
     * @return <code>0</code>:success or <code>-1</code>:operation failed
     */
    public int setVolumeLimitMode(int mode) {
        // Only BT-30C receives a command: ON is sent as "enableLoud Stop" and OFF as "enableLoud
        // Go". All other products log that they are unsupported and return -1.
        int ret = -1;
        String state = null;

        if ((mode != VOLUME_LIMIT_MODE_ON) &&
            (mode != VOLUME_LIMIT_MODE_OFF)) {
            Log.e(controller.TAG, "Argument error.(" + mode + ")");
            return ret;
        }

        switch (this.controller.deviceInfo.getDeviceType()) {
            case "Standalone":
                break;

            case "Interface":
                if (!this.controller.cdcDevice.isOpened(this.controller)) {
                    Log.e(controller.TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                String productName = this.controller.deviceInfo.getProductName();
                switch (productName) {
                    case "BT-30C":
                        if (mode == VOLUME_LIMIT_MODE_ON) {
                            // The cached mode is stored before the command is sent, so
                            // getVolumeLimitMode reports the requested mode even if the device
                            // rejects the command.
                            this.controller.volumeLimitMode = mode;
                            state = "Stop";
                        } else if (VOLUME_LIMIT_MODE_OFF == mode) {
                            this.controller.volumeLimitMode = mode;
                            state = "Go";
                        } else {
                            break;
                        }

                        String cmd = String.format("enableLoud %s", state);
                        String result = this.controller.cdcDevice.sendCommand(cmd);
                        // As with setVolume, success means the reply is non-null and contains
                        // "OK"; anything else logs the command together with its reply.
                        if (result != null && result.contains("OK")) {
                            ret = 0;
                        } else {
                            Log.w(controller.TAG, "\"" + cmd + "\"" + "is failed. [" + result + "]");
                        }
                        break;

                    case "BT-40":
                    case "BT-35E":
                    case "BT-45C":
                    case "Debug device":
                    default:
                        Log.w(controller.TAG, "Not supported product (" + productName + ").");
                        break;
                }
                break;

            case "Unknown":
            default:
                Log.e(controller.TAG, "Unknown model.");
                break;

        }

        return ret;
    }
}
