/*
 * Switches the audio route of a head-mounted display attached over USB and reports its audio
 * limits, choosing behaviour from the platform string and product name that DeviceInfo reports.
 * The constructors fetch the CDC, audio gain, HID and monitor objects from a DeviceInfo, register
 * this instance with each, and attach permission and device-state callbacks. setDeviceMode runs a
 * switch as an ordered chain of CDC text commands, gain-control state writes and blocking waits.
 * Each wait submits the shared UsbPollTask to a single-thread executor that polls the monitor's
 * product id. close releases the CDC and HID devices and drops the executor, which the next wait
 * recreates. Most queries answer only on "Interface" with the CDC device open; the volume limits
 * also answer on "Standalone", and isSupported needs no open device.
 */
package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbAudioGainControl;
import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbDeviceMonitor;
import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * State is held mostly in public fields, but audioModeSet and currentMode are static, so a value
 * written through one controller is seen by every instance in the process.
 */
public class AudioDeviceController {

    // Polls the connected USB product id until the expected attach/detach state is seen
    private class UsbPollTask implements Callable {
        /**
         * Ids accepted by an attach wait, which iterates them and so needs a non-null array; a
         * detach wait never reads them.
         */
        public int[] productIds = null;
        public String action = null;
        /**
         * Number of polls; 0 makes call return -1 at once without sleeping.
         */
        public int retryCount = 0;
        /**
         * Milliseconds passed straight to Thread.sleep after each failed poll.
         */
        public long retryInterval = 0L;

        /**
         * Being a private inner class, it can only be created by the enclosing controller, which
         * makes one per instance and reuses it for every wait.
         */
        private UsbPollTask() {
        }

        //region Override
        @Override
        public Object call() throws Exception {
            // Stays -1 until a poll matches and is never reset afterwards, so -1 after the loop
            // means every poll failed.
            int result = -1;

            // Each pass reads the action and the monitor's product id anew, so a change made
            // between polls is seen on the next pass.
            for(int i = 0; i < retryCount; ++i) {
                // configure must have set action first, because switching on a null string throws
                // NullPointerException; the Future wraps it and waitForUsbEvent then returns -1.
                String currentAction = action;
                switch(currentAction) {
                    case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                        // A detach counts once the monitor, reached through the enclosing
                        // instance, reports -1 for the product id.
                        if (-1 == AudioDeviceController.this.deviceMonitor.getProductId()) {
                            result = 0;
                        }
                        break;
                    case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                        int productId = AudioDeviceController.this.deviceMonitor.getProductId();
                        // Any listed id counts; the inner break leaves only the for loop, and the
                        // break below then ends this case.
                        for (int id : productIds) {
                            if (productId == id) {
                                result = 0;
                                break;
                            }
                        }
                        break;
                    // Any other action never matches, so the task polls retryCount times and
                    // returns -1.
                    default:
                        break;
                }

                // A match breaks before the sleep, so success on the first poll returns with no
                // delay.
                if (result == 0) {
                    break;
                }

                // Sleeps even after the last failed poll. With the 26 polls at 200 ms used by
                // waitForUsbEvent, a failed wait blocks about 26 × 200 = 5200 ms. An interrupt
                // throws InterruptedException out of call.
                Thread.sleep(retryInterval);
            }

            return result;
        }
        //endregion

        // region Config
        public void configure(int[] productIds, String action, int retryCount, long retryInterval) {
            // All four settings are overwritten on the one shared task, so one wait's settings
            // last only until the next configure.
            this.productIds = productIds;
            this.action = action;
            this.retryCount = retryCount;
            this.retryInterval = retryInterval;
        }
        //endregion
    }

    //region Variable
    public static boolean audioModeSet;
    /**
     * Starts at -1. setDeviceMode writes it, together with audioModeSet, when it has to open the
     * gain control before it can switch.
     */
    public static int currentMode = -1;

    public final String TAG = "d";

    public Context context = null;
    public DeviceInfo deviceInfo = null;

    /**
     * The four device objects come from deviceInfo in the constructors, and this controller is
     * registered with each.
     */
    public UsbCdcDevice cdcDevice = null;
    public UsbAudioGainControl audioGainControl = null;
    public UsbHidControl hidControl = null;
    public UsbDeviceMonitor deviceMonitor = null;

    /**
     * Read by getVolumeMax for the product at index 2, where it picks between the two maximums;
     * starts at 0.
     */
    public int volumeLimitMode = 0;
    public boolean opened = false;

    /**
     * Created lazily by waitForUsbEvent and set to null by close. Its single thread runs submitted
     * polls one after another.
     */
    public ExecutorService executor = null;
    /**
     * The last submitted poll; waitForUsbEvent blocks on it and close clears it.
     */
    public Future<Integer> pollFuture = null;
    public UsbPollTask pollTask = null;

    /**
     * Key for the two internal permission callbacks, distinct from the key this used for a
     * caller's callback.
     */
    public Object callbackKey = null;
    /**
     * Passed to isOpened and open in setDeviceMode, getDeviceMode and getSupportedModes. Both
     * constructors set it to this, so it matches the this passed in the other methods.
     */
    public Object owner = null;

    /**
     * Field initializers run before any constructor body, so these callback objects already exist
     * when the constructors register them.
     */
    public PermissionGrantResultCallback displayGrantCallback = new AudioStateCallback(this);
    public PermissionGrantResultCallback audioGrantCallback = new AudioGrantCallback(this);

    /**
     * Added to deviceMonitor by both constructors.
     */
    public final UsbDeviceStateCallback attachListener = new AudioDeviceListener(this);
    //endregion

    public final synchronized int setDeviceMode(int mode) {
        // An equal request logs and returns 0 without touching hardware. The method holds the
        // object lock for the whole switch, which can include two full waits, roughly 10.4 s in
        // the worst case.
        int deviceMode = getDeviceMode();
        int result = 0;
        if (mode == deviceMode) {
            Log.w(TAG, "Already set device mode. " + mode);
        } else if (!this.audioGainControl.isOpened(this.owner)) {
            try {
                // With the gain control closed for owner, this call only opens it, records the
                // wanted mode in the statics and returns -1, so no switch happens here. An
                // IOException returns -1 before the statics change.
                this.audioGainControl.open(this.owner);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            // Written before any switch takes place; this method never clears them.
            audioModeSet = true;
            currentMode = mode;
            // -1 on this path means the switch was deferred, not that opening failed.
            result = -1;
        } else {
            // The built-in path runs in this order: CDC command with 0, wait for the current
            // device to detach, gain-control state 1, then wait for id 4610. Each step runs only
            // if the previous one did not return -1, and 4610 is the id getDeviceMode maps to mode
            // 0.
            if (mode == AudioManager.DEVICE_MODE_BUILTIN_AUDIO) {
                result = executeCommand(0, new Integer[]{0, 1}, "setaudio %d");
                if (-1 == result) {
                    Log.e(TAG, "Failure to change audio-jack state from ON to OFF.");
                } else {
                    // The ids are not read for a detach; the wait succeeds once no product id is
                    // reported.
                    result = waitForUsbEvent(new int[]{3091, 3090, 822}, "android.hardware.usb.action.USB_DEVICE_DETACHED");
                    if (-1 == result) {
                        Log.w(TAG, "Not detect audio-jack detached.");
                    } else {
                        // Only -1 stops the chain here. Any other return from setAudioState moves
                        // on to the attach wait, whose 0 or -1 becomes the result.
                        result = this.audioGainControl.setAudioState(1);
                        if (-1 != result) {
                            result = waitForUsbEvent(new int[]{4610}, "android.hardware.usb.action.USB_DEVICE_ATTACHED");
                            if (-1 == result) {
                                Log.w(TAG, "Not detect built-in audio attached.");
                            }
                        }
                    }
                }
            } else if (mode == AudioManager.DEVICE_MODE_AUDIO_JACK) {
                // The audio-jack path runs in reverse order: gain-control state 0, wait for the
                // detach, CDC command with 1, then wait for any of the six ids that getDeviceMode
                // maps to mode 1.
                result = this.audioGainControl.setAudioState(0);
                if (-1 != result) {
                    result = waitForUsbEvent(new int[]{4610}, "android.hardware.usb.action.USB_DEVICE_DETACHED");
                    if (-1 == result) {
                        Log.w(TAG, "Not detect built-in audio detached.");
                    } else {
                        result = executeCommand(1, new Integer[]{0, 1}, "setaudio %d");
                        if (-1 == result) {
                            Log.e(TAG, "Failure to change audio-jack state from ON to OFF.");
                        } else {
                            // Succeeds on whichever of the six ids the monitor reports within the
                            // 26 polls.
                            result = waitForUsbEvent(new int[]{3091, 3090, 822, 294, 296, 298},
                                    "android.hardware.usb.action.USB_DEVICE_ATTACHED");
                            if (-1 == result) {
                                Log.w(TAG, "Not detect built-in audio attached.");
                            }
                        }
                    }
                }
            } else {
                // An unknown mode is rejected only on this branch, after the gain control was
                // found open; with it closed, the mode goes into the statics unchecked.
                Log.e(TAG, "Unknown device mode. " + mode);
                result = -1;
            }
            // Only a fully successful switch closes the devices.
            if (result == 0) {
                Log.d(TAG, "Automatically close.");
                // close also drops the executor, so a later wait creates a fresh one; on
                // "Standalone" close does nothing.
                close();
            }
        }
        return result;
    }

    //region Constructor
    public AudioDeviceController(Context context) {
        // Registers with each device object before adding callbacks, and creates pollTask up front
        // because every wait reuses it. No caller callback is taken here, so hidControl gets no
        // permission callback from this constructor.
        this.context = context;
        this.deviceInfo = new DeviceInfo(this.context);
        this.cdcDevice = this.deviceInfo.getCdcDevice();
        this.cdcDevice.register(this);
        this.audioGainControl = this.deviceInfo.getAudioGainControl();
        this.audioGainControl.register(this);
        this.hidControl = this.deviceInfo.getHidControl();
        this.hidControl.registerClient(this);
        this.deviceMonitor = this.deviceInfo.getDeviceMonitor();
        this.deviceMonitor.addUser(this);
        this.deviceMonitor.addCallback(this.attachListener);
        this.pollTask = new UsbPollTask();
        this.callbackKey = new Object();
        this.owner = this;
        // callbackKey is created above so that both internal callbacks share a non-null key.
        this.cdcDevice.addPermissionCallback(this.callbackKey, this.displayGrantCallback);
        this.audioGainControl.addPermissionCallback(this.callbackKey, this.audioGrantCallback);
    }

    /**
     * Same setup as the one-argument constructor, plus the caller's callback on the CDC, gain and
     * HID objects, keyed by this rather than by callbackKey.
     */
    public AudioDeviceController(Context context, PermissionGrantResultCallback callback) {
        this.context = context;
        this.deviceInfo = new DeviceInfo(this.context);
        this.cdcDevice = this.deviceInfo.getCdcDevice();
        this.cdcDevice.register(this);
        this.audioGainControl = this.deviceInfo.getAudioGainControl();
        this.audioGainControl.register(this);
        this.hidControl = this.deviceInfo.getHidControl();
        this.hidControl.registerClient(this);
        this.deviceMonitor = this.deviceInfo.getDeviceMonitor();
        this.deviceMonitor.addUser(this);
        this.deviceMonitor.addCallback(this.attachListener);
        this.pollTask = new UsbPollTask();
        // The caller's callback is registered on all three managers keyed by this. The internal
        // callbacks below are keyed by callbackKey, which must be assigned first or they would be
        // keyed by null.
        this.cdcDevice.addPermissionCallback(this, callback);
        this.audioGainControl.addPermissionCallback(this, callback);
        this.hidControl.addPermissionCallback(this, callback);
        this.callbackKey = new Object();
        this.owner = this;
        this.cdcDevice.addPermissionCallback(this.callbackKey, this.displayGrantCallback);
        this.audioGainControl.addPermissionCallback(this.callbackKey, this.audioGrantCallback);
    }
    //endregion

    public final int executeCommand(int value, Integer[] validValues, String format) {
        int result = -1;

        // contains compares with Integer.equals on the autoboxed value, so with validValues {0, 1}
        // a value of 2 logs an argument error and returns -1 without sending anything.
        List<Integer> validList = Arrays.asList(validValues);
        if (!validList.contains(value)) {
            Log.e(TAG, "Argument error.(" + value + ")");
        } else {
            String platform = DeviceInfo.getDeviceType();
            byte state = -1;
            // The hash case narrows the match and equals confirms it. A platform string matching
            // none leaves state at -1, which reaches the default branch like "Unknown" (2).
            switch(platform.hashCode()) {
                case -1788375783:
                    if (platform.equals("Interface")) {
                        state = 1;
                    }
                    break;
                case 708820069:
                    if (platform.equals("Standalone")) {
                        state = 0;
                    }
                    break;
                case 1379812394:
                    if (platform.equals("Unknown")) {
                        state = 2;
                    }
            }

            switch(state) {
                // "Standalone" sends nothing and returns -1.
                case 0:
                    break;
                case 1:
                    if (this.cdcDevice.isOpened(this)) {
                        // The value is the format's only argument, so "setaudio %d" with 1 gives
                        // "setaudio 1".
                        String command = String.format(format, new Object[]{value});
                        String ret = this.cdcDevice.sendCommand(command);
                        // A null reply counts as failure and appears as "null" in the log message.
                        if (ret != null && ret.contains("OK")) {
                            result = 0;
                        } else {
                            Log.w(TAG, "\"" + command + "\" is failed. [" + ret + "]");
                        }
                    } else {
                        Log.e(TAG, "Not execute DisplayManager#open yet.");
                    }
                    break;
                default:
                    Log.e(TAG, "Unknown model.");
            }
        }

        return result;
    }

    /**
     * Blocks the caller until the poll ends and returns its 0 or -1, or -1 if the wait itself
     * fails.
     */
    public final int waitForUsbEvent(int[] productIds, String action) {
        // close() drops the executor, so a wait after it (a callback that finishes setDeviceMode)
        // makes a new one.
        if (this.executor == null) {
            // A single thread, so polls submitted here run one after another.
            this.executor = Executors.newSingleThreadExecutor();
        }
        // 26 polls 200 ms apart bound a wait at about 5.2 s. The shared task is reconfigured on
        // every call, replacing its previous settings.
        this.pollTask.configure(productIds, action, 26, 200L);
        this.pollFuture = this.executor.submit(this.pollTask);

        try {
            // get blocks the calling thread until call returns.
            int result = this.pollFuture.get();
            return result;
        } catch (InterruptedException e) {
            // An interrupt of this thread and an exception thrown inside call, such as an
            // interrupted Thread.sleep, both fall through to -1.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Only the "Interface" platform releases anything: the CDC device and the gain control's HID
     * device for this, then the executor. "Standalone" is a no-op and any other string is logged.
     */
    public void close() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                break;
            case 1:
                this.cdcDevice.closeDevice(this);
                this.audioGainControl.closeUsbHidDevice(this);
                if (this.executor != null && !this.executor.isShutdown()) {
                    // shutdown lets a running poll finish but accepts no new tasks. Nulling the
                    // field afterwards makes the next waitForUsbEvent build a new executor.
                    this.executor.shutdown();
                }

                this.executor = null;
                // pollTask is kept, since it holds no resources and each wait reconfigures it.
                this.pollFuture = null;
                break;
            default:
                Log.e(TAG, "Unknown model.");
        }

    }

    /**
     * Returns 1 or 0 only on "Interface" with the CDC device open for owner. Every other case ends
     * at -1, logged except on "Standalone".
     */
    public int getDeviceMode() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                break;
            case 1:
                if (this.cdcDevice.isOpened(this.owner)) {
                    String productName = DeviceInfo.getProductName();
                    byte productIndex = -1;
                    // Same hash-then-equals match as the platform switch. An unlisted name keeps
                    // index -1 and reaches the "Unknown product name" branch.
                    switch(productName.hashCode()) {
                        case 63499735:
                            if (productName.equals("BT-40")) {
                                productIndex = 0;
                            }
                            break;

                        case 697962723:
                            if (productName.equals("Debug device")) {
                                productIndex = 1;
                            }
                            break;

                        case 1968490891:
                            if (productName.equals("BT-30C")) {
                                productIndex = 2;
                            }
                            break;

                        case 1968491048:
                            if (productName.equals("BT-35E")) {
                                productIndex = 3;
                            }
                            break;

                        case 1968492007:
                            if (productName.equals("BT-45C")) {
                                productIndex = 4;
                            }
                            break;

                        default:
                            break;
                    }
                    // Indices 0, 2 and 3 report mode 1 and index 1 reports -1; index 4 is the only
                    // one whose mode depends on the attached USB product id.
                    switch(productIndex) {
                        case 0://BT-40
                        case 2://BT-30C
                        case 3://BT-35E
                            return 1;
                        case 1://Debug
                            return -1;
                        case 4://BT-45C
                            // The attached id decides: 294, 296, 298, 822, 3090 or 3091 give 1 and
                            // 4610 gives 0, the same sets setDeviceMode waits for. No device (-1)
                            // or any other id logs and returns -1.
                            switch(this.deviceMonitor.getProductId()) {
                                case 294:
                                case 296:
                                case 298:
                                case 822:
                                    return 1;
                                case 3090:
                                case 3091:
                                    return 1;
                                case 4610:
                                    return 0;
                                default:
                                    Log.w(TAG, "Unknown audio device mode. " + this.deviceMonitor.getProductId());
                                    return -1;
                            }
                        default:
                            Log.w(TAG, "Unknown product name.");
                            return -1;
                    }

                } else {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                }
                break;
            default:
                Log.e(TAG, "Unknown model.");
        }

        return -1;
    }

    /**
     * Returns 4 only for index 4 on an open "Interface" device, so with getGainStepMin its gain
     * steps run from 0 to 4; every other case returns -1.
     */
    public int getGainStepMax() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                break;
            case 1:
                // A closed CDC device breaks out to the final return of -1.
                if (!this.cdcDevice.isOpened(this)) {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 0;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 2;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 3;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 4;
                        }
                }

                // Gain steps exist only for index 4. Other recognised names and unknown names
                // return -1 here without a warning.
                switch(productIndex) {
                    case 4://BT-45C
                        return 4;
                    default:
                        return -1;
                }
            default:
                Log.e(TAG, "Unknown model.");
        }

        return -1;
    }

    /**
     * Mirrors getGainStepMax, answering 0 for index 4. "Standalone" and a closed CDC device fall
     * to the final -1, while an unknown platform returns -1 directly.
     */
    public int getGainStepMin() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                break;
            case 1:
                if (!this.cdcDevice.isOpened(this)) {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 0;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 2;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 3;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 4;
                        }
                }

                switch(productIndex) {
                    case 4://BT-45C
                        return 0;
                    default:
                        return -1;
                }

            default:
                Log.e(TAG, "Unknown model.");
                return -1;
        }

        return -1;
    }

    /**
     * Returns a new list of modes, or null when the platform is not "Interface", the CDC device is
     * not open for owner, or the name is "Debug device" or unknown.
     */
    public List<Integer> getSupportedModes() {
        ArrayList<Integer> modes = null;
        String platform = DeviceInfo.getDeviceType();
        byte modelIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    modelIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    modelIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    modelIndex = 2;
                }
        }

        switch(modelIndex) {
            case 0:
                break;
            case 1:
                if (!this.cdcDevice.isOpened(this.owner)) {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                // Indices here differ from the other methods: the name that is 4 elsewhere is 3
                // here, and the one that is 1 elsewhere is 4.
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 2;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 4;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 0;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 3;
                        }
                }

                switch(productIndex) {
                    case 0:
                    case 1:
                    case 2:
                        // Indices 0 to 2 support only mode 1; index 3 supports 0 and 1, the two
                        // values getDeviceMode can return for it. Copying into an ArrayList lets
                        // the caller modify the result.
                        List<Integer> usbOnlyModes = Arrays.asList(new Integer[]{1});
                        modes = new ArrayList<>(usbOnlyModes);
                        break;
                    case 3:
                        List<Integer> allModes = Arrays.asList(new Integer[]{0, 1});
                        modes = new ArrayList<>(allModes);
                        break;
                    default:
                        Log.w(TAG, "Unknown product name.");
                        break;
                }

                // modes is still null here for index 4 or an unknown name.
                return modes;
            default:
                Log.e(TAG, "Unknown model.");
                return null;
        }

        return null;
    }

    /**
     * "Standalone" answers 15 with no open check. On "Interface" the CDC device must be open for
     * this, and only indices 2 and 3 get a value; all others get -1.
     */
    public int getVolumeMax() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                return 15;
            case 1:
                // A closed CDC device breaks out to the final -1.
                if (!this.cdcDevice.isOpened(this)) {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                    break;
                }

                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 0;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 2;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 3;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 4;
                        }
                }

                // Only indices 2 and 3 have a volume range; index 4 returns -1 here even though it
                // has gain steps.
                switch(productIndex) {
                    case 2://BT-30C
                        // The BT-30C maximum is 33 with the volume limiter off and 20 with it on.
                        return AudioManager.VOLUME_LIMIT_MODE_OFF == this.volumeLimitMode ? 33 : 20;
                    case 3://BT-35E
                        return 15;
                    default:
                        return -1;
                }
            default:
                Log.e(TAG, "Unknown model.");
        }

        return -1;
    }

    /**
     * Returns 0 on "Standalone" and for indices 2 and 3 on an open "Interface" device; every other
     * case returns -1.
     */
    public int getVolumeMin() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                return 0;
            case 1:
                if (!this.cdcDevice.isOpened(this)) {
                    Log.e(TAG, "Not execute AudioManager#open yet.");
                    return -1;
                }

                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 0;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 2;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 3;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 4;
                        }
                }

                // Matches getVolumeMax, which gives a range only for these two indices.
                switch(productIndex) {
                    case 2://BT-30C
                    case 3://BT-35E
                        return 0;
                    default:
                        return -1;
                }
            default:
                Log.e(TAG, "Unknown model.");
                return -1;
        }
    }

    /**
     * Needs no open device: it reads only the platform and product name, returning true for
     * indices 2, 3 and 4 on "Interface" and false in every other case.
     */
    public boolean isSupported() {
        String platform = DeviceInfo.getDeviceType();
        byte platformIndex = -1;
        switch(platform.hashCode()) {
            case -1788375783:
                if (platform.equals("Interface")) {
                    platformIndex = 1;
                }
                break;

            case 708820069:
                if (platform.equals("Standalone")) {
                    platformIndex = 0;
                }
                break;

            case 1379812394:
                if (platform.equals("Unknown")) {
                    platformIndex = 2;
                }
        }

        switch(platformIndex) {
            case 0:
                return false;
            case 1:
                String productName = DeviceInfo.getProductName();
                byte productIndex = -1;
                switch(productName.hashCode()) {
                    case 63499735:
                        if (productName.equals("BT-40")) {
                            productIndex = 0;
                        }
                        break;

                    case 697962723:
                        if (productName.equals("Debug device")) {
                            productIndex = 1;
                        }
                        break;

                    case 1968490891:
                        if (productName.equals("BT-30C")) {
                            productIndex = 2;
                        }
                        break;

                    case 1968491048:
                        if (productName.equals("BT-35E")) {
                            productIndex = 3;
                        }
                        break;

                    case 1968492007:
                        if (productName.equals("BT-45C")) {
                            productIndex = 4;
                        }
                }

                // Indices 0 and 1 are recognised but unsupported, and an unrecognised name also
                // gives false, after a warning.
                switch(productIndex) {
                    case 0:
                    case 1:
                        return false;
                    case 2:
                    case 3:
                    case 4:
                        return true;
                    default:
                        Log.w(TAG, "Unknown product name.");
                        return false;
                }
            default:
                Log.e(TAG, "Unknown model.");
                return false;
        }
    }
}
