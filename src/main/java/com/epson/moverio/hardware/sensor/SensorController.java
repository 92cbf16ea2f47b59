/*
 * Tracks sensor listeners for a USB-attached device, turns sensors on through HID feature reports,
 * and runs two background poll tasks that read sensor packets and deliver them to listeners.
 * Listener lists live in the static map listeners, keyed first by an owner object and then by
 * SensorType, and both poll tasks and stop() lock that map while they walk it. Active counts are
 * kept on the SensorType constants themselves, so every controller in the process shares them.
 * countEnabledSensors sums them per poll group, and stop() uses those sums to decide which task to
 * cancel and whether to close the device.
 */
package com.epson.moverio.hardware.sensor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SensorController {
    /**
     * Shared by every controller. Each value maps all sensor types of one owner to its listeners,
     * and a packet is delivered to every owner's list for its type.
     */
    public static HashMap<Object, HashMap<SensorType, ArrayList<SensorDataListener>>> listeners = new HashMap<>();
    public final String tag = "c";
    public Context context = null;
    /**
     * Per-instance map that the constructors fill with one empty list per SensorType, so a lookup
     * by any type finds a list.
     */
    public HashMap<SensorType, ArrayList<SensorDataListener>> listenersByType = null;
    public DeviceInfo deviceInfo = null;
    public UsbHidControl hidControl = null;
    public PrimaryPollTask primaryPollTask = null;
    public SecondaryPollTask secondaryPollTask = null;
    public boolean started = false;

    /**
     * Builds the listener lists first, then takes the HID control from a new DeviceInfo and
     * registers this controller with it. The control must be fetched before the callback and
     * client registration that use it.
     */
    public SensorController(Context context) {
        // Initialize.
        this.listenersByType = new HashMap();
        SensorType[] sensorTypeArray = SensorType.values();
        for (SensorType sensorType : sensorTypeArray) {
            this.listenersByType.put(sensorType, new ArrayList());
        }
        this.deviceInfo = null;
        this.hidControl = null;
        this.primaryPollTask = null;
        this.secondaryPollTask = null;
        this.started = false;

        this.context = context;
        this.deviceInfo = new DeviceInfo(this.context);
        this.hidControl = this.deviceInfo.getHidControl();
        // This constructor registers a SecondarySensorWatcher for device state; the
        // permission-aware constructor below registers a PrimarySensorWatcher instead.
        this.hidControl.addDeviceStateCallback(new SecondarySensorWatcher(this));
        this.hidControl.registerClient(this);
    }

    /**
     * Same setup as the constructor above, but it watches device state with a PrimarySensorWatcher
     * and also hands callback to the HID control, keyed by this controller.
     */
    public SensorController(Context context, PermissionGrantResultCallback callback) {
        // Initialize.
        this.listenersByType = new HashMap();
        SensorType[] sensorTypeArray = SensorType.values();
        for (SensorType sensorType : sensorTypeArray) {
            this.listenersByType.put(sensorType, new ArrayList());
        }
        this.deviceInfo = null;
        this.hidControl = null;
        this.primaryPollTask = null;
        this.secondaryPollTask = null;
        this.started = false;

        this.context = context;
        this.deviceInfo = new DeviceInfo(this.context);
        this.hidControl = this.deviceInfo.getHidControl();
        this.hidControl.addDeviceStateCallback(new PrimarySensorWatcher(this));
        this.hidControl.registerClient(this);
        this.hidControl.addPermissionCallback(this, callback);
    }

    /**
     * Drops every listener of every owner in the shared map, not only those of manager, and lowers
     * each type's count once per listener removed. Then, on interface devices, it cancels
     * whichever poll task no longer has counted sensors and closes the device once both tasks are
     * gone. On a standalone device no task is touched.
     */
    public static void stop(SensorController manager) {
        String _deviceType = DeviceInfo.getDeviceType();

        boolean isFinished;
        Iterator iterator;
        // The poll tasks read these lists on their own threads, so both sides hold the map.
        synchronized (listeners) {
            for (SensorType sensorType : SensorType.values()) {
                iterator = listeners.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    ArrayList sensorDataListeners = (ArrayList) ((HashMap)entry.getValue()).get(sensorType);
                    // One decrement per listener, then the list is emptied.
                    for (int i = 0; i < sensorDataListeners.size(); i++) {
                        // decrementCount floors at zero, so with two listeners and a count of 1
                        // the count ends at 0, not -1.
                        sensorType.decrementCount();
                    }
                    sensorDataListeners.clear();
                }
            }
        }

        switch (_deviceType) {
            case "Standalone":
                break;
            case "Interface": // FALL THROUGH!
            case "Unknown":
                // A poll task is stopped only when no sensor of its group is still counted. Group
                // 0 belongs to primaryPollTask and group 1 to secondaryPollTask.
                isFinished = (0 == manager.countEnabledSensors(0)) ? true : false;

                // cancel(false) does not interrupt the thread; the loop notices isCancelled on its
                // next pass. Nulling the field lets the check below see the task as gone.
                if ((isFinished) && (null != manager.primaryPollTask)) {
                    manager.primaryPollTask.cancel(false);
                    manager.primaryPollTask = null;
                }

                isFinished = (0 == manager.countEnabledSensors(1)) ? true : false;

                if ((isFinished) && (null != manager.secondaryPollTask)) {
                    manager.secondaryPollTask.cancel(false);
                    manager.secondaryPollTask = null;
                }

                // The device stays open while either task is still set, which happens when one
                // group still has a nonzero count.
                if ((null == manager.primaryPollTask) && (null == manager.secondaryPollTask)) {
                    manager.hidControl.closeDevice(manager);
                }
                break;
            default:
                // Any other device type leaves both tasks and the device as they are.
                Log.w(manager.tag, "Unknown model.");
        };
    }

    /**
     * Sends the enable command for sensorType and returns true once the first get and the set
     * transfer have succeeded. Both DeviceInfo's product name and the HID control's own product
     * name must be BT-40, Debug device or BT-45C. BT-30C and BT-35E give false without any
     * transfer, and unknown names log a warning and give false.
     */
    public final boolean enableSensor(SensorType sensorType) {
        String productName = DeviceInfo.getProductName();
        switch (productName) {
            case "BT-40": // FALL THROUGH!
            case "Debug device": // FALL THROUGH!
            case "BT-45C":
                UsbHidControl controller = this.hidControl;
                switch (controller.getProductName()) {
                    case "BT-40": // FALL THROUGH!
                    case "Debug device": // FALL THROUGH!
                    case "BT-45C":
                        byte[] response = new byte[15];
                        // 161 and 33 are the HID class GET_REPORT and SET_REPORT request types
                        // (requests 1 and 9). report[0] | 0x300 puts feature report type 3 in the
                        // high byte and the report ID from the command's first byte in the low
                        // byte, e.g. report[0] = 2 gives 0x302.
                        byte[] report = controller.getSensorCommand(sensorType.type, false);
                        // Get the feature report, set the sensor report, then get the feature report again.
                        if (controller.controlTransfer(161, 1, report[0] | 0x300, 0, response) < 0
                                || controller.controlTransfer(33, 9, report[0] | 0x300, 0, report) < 0) {
                            // || short-circuits, so a failed first get skips the set. A negative
                            // result from either transfer counts as failure.
                            return false;
                        }
                        // The result of this final read-back is ignored; success was already
                        // decided by the two transfers above.
                        controller.controlTransfer(161, 1, report[0] | 0x300, 0, response);
                        return true;
                    case "BT-30C": // FALL THROUGH!
                    case "BT-35E":
                        return false;
                    default:
                        Log.w(controller.logTag, "Unknown product name.");
                        return false;
                }
            case "BT-30C": // FALL THROUGH!
            case "BT-35E":
                Log.d(tag, "Do nothing...");
                break;
            default:
                Log.w(tag, "Unknown product name.");
        }
        return false;
    }

    /**
     * Sums the counts of the seven sensor types in pollGroup 0 or of the other seven in pollGroup
     * 1; any other group value gives 0. For example, an accelerometer count of 2 and a gyroscope
     * count of 1 give 3 for group 0 and add nothing to group 1. Every current constant has a case,
     * so the default branch is reached only if a type is added without one.
     */
    public final int countEnabledSensors(int pollGroup) {
        int i = 0;
        for (SensorType sensorType : SensorType.values()) {
            switch (sensorType) {
                case SENSOR_TYPE_ACCELEROMETER: // FALL THROUGH
                case SENSOR_TYPE_MAGNETIC_FIELD: // FALL THROUGH
                case SENSOR_TYPE_GYROSCOPE: // FALL THROUGH
                case SENSOR_TYPE_LIGHT: // FALL THROUGH
                case SENSOR_TYPE_GRAVITY: // FALL THROUGH
                case SENSOR_TYPE_LINEAR_ACCELERATION: // FALL THROUGH
                case SENSOR_TYPE_ROTATION_VECTOR:
                    if (0 == pollGroup) {
                        i += SensorType.getCount(sensorType);
                    }
                    break;
                case SENSOR_TYPE_GAME_ROTATION_VECTOR: // FALL THROUGH
                case SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED: // FALL THROUGH
                case SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED: // FALL THROUGH
                case SENSOR_TYPE_GYROSCOPE_UNCALIBRATED: // FALL THROUGH
                case SENSOR_TYPE_MOTION_DETECT: // FALL THROUGH
                case SENSOR_TYPE_STATIONARY_DETECT: // FALL THROUGH
                case SENSOR_TYPE_HEADSET_TAP_DETECT:
                    if (1 == pollGroup) {
                        i += SensorType.getCount(sensorType);
                    }
                    break;
                default:
                    Log.e(tag, "Unknown sensor type.");
                    break;
            }
        }
        return i;
    }

    /**
     * True only when DeviceInfo reports an Interface device whose product name is one of the five
     * listed. A standalone device gives false without logging, and an unknown device type logs an
     * error.
     */
    public boolean isSupported() {
        boolean flag = false;
        switch(DeviceInfo.getDeviceType()) {
            case "Standalone":
                flag = false;
                break;
            case "Interface":
                switch (DeviceInfo.getProductName()) {
                    case "Debug device": // FALL THROUGH
                    case "BT-30C": // FALL THROUGH
                    case "BT-35E": // FALL THROUGH
                    case "BT-40": // FALL THROUGH
                    case "BT-45C":
                        flag = true;
                        break;

                    default:
                        Log.w(this.tag, "Unknown product name.");
                        flag = false;
                        break;
                }
                break;
            default:
                Log.e(this.tag, "Unknown model.");
                flag = false;
        }
        return flag;
    }

    /**
     * These static accessors let the nested poll tasks reach a controller's fields. getListeners
     * returns the live shared map itself.
     */
    public static PrimaryPollTask getPrimaryPollTask(SensorController manager) {
        return manager.primaryPollTask;
    }

    public static HashMap getListeners() {
        return listeners;
    }

    public static SecondaryPollTask getSecondaryPollTask(SensorController manager) {
        return manager.secondaryPollTask;
    }

    public static String getTag(SensorController manager) {
        return manager.tag;
    }

    public static UsbHidControl getHidControl(SensorController manager) {
        return manager.hidControl;
    }

    /**
     * While the USB permission is pending there is no connection and a read returns at once, so
     * the poll tasks wait a little instead of spinning.
     */
    static void waitForConnection(UsbHidControl controller) {
        if (controller.connection == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the catch so code further up can still
                // see it. The poll loops themselves stop only on isCancelled.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * type is the numeric sensor ID compared with SensorData.type and passed to getSensorCommand;
     * the name argument is not stored. The type IDs are distinct, so a packet matches at most one
     * constant, and count is one process-wide counter per type.
     */
    protected static enum SensorType {
        SENSOR_TYPE_ACCELEROMETER(1, "accelerometer"),
        SENSOR_TYPE_MAGNETIC_FIELD(2, "magnetic_field"),
        SENSOR_TYPE_GYROSCOPE(4, "gyroscope"),
        SENSOR_TYPE_LIGHT(5, "light"),
        SENSOR_TYPE_GRAVITY(9, "gravity"),
        SENSOR_TYPE_LINEAR_ACCELERATION(10, "linear_acceleration"),
        SENSOR_TYPE_ROTATION_VECTOR(11, "rotaion_vector"),
        SENSOR_TYPE_GAME_ROTATION_VECTOR(15, "game_rotaion_vector"),
        SENSOR_TYPE_ACCELEROMETER_UNCALIBRATED(35, "accelerometer_uncalibrated"),
        SENSOR_TYPE_MAGNETIC_FIELD_UNCALIBRATED(14, "magnetic_field_uncalibrated"),
        SENSOR_TYPE_GYROSCOPE_UNCALIBRATED(16, "gyroscope_uncalibrated"),
        SENSOR_TYPE_MOTION_DETECT(30, "motion_detect"),
        SENSOR_TYPE_STATIONARY_DETECT(29, "stationary_detect"),
        SENSOR_TYPE_HEADSET_TAP_DETECT(8193, "headset_tap_detect");

        public int count;
        public int type;

        public static int getCount(SensorType sensorType) {
            return sensorType.count;
        }

        private SensorType(int type, String name) {
            this.type = type;
            this.count = 0;
        }

        /**
         * Lowers count by one but never below zero: 1 becomes 0, 0 stays 0, and a negative count
         * is reset to 0.
         */
        public void decrementCount() {
            if (this.count > 0) {
                this.count -= 1;
                return;
            }
            this.count = 0;
        }
    }

    /**
     * Loops until cancelled, reading the controller's inEndpoint. Each non-null packet becomes a
     * SensorData that is delivered to every owner's listeners for the matching type, and a null
     * read waits briefly through waitForConnection.
     */
    class PrimaryPollTask
            extends AsyncTask<Void, Object, Object> {
        PrimaryPollTask() {
        }

        @Override
        public Object doInBackground(Void... params) {
            while (!isCancelled()) {
                // The control is read from the controller again on each pass rather than cached in
                // the task.
                UsbHidControl controller = getHidControl(SensorController.this);
                byte[] data = controller.readEndpoint(controller.inEndpoint);
                if (null != data) {
                    SensorData sd = new SensorData(data);

                    synchronized (listeners) {
                        for (SensorType sensorType : SensorType.values()) {
                            Iterator it = listeners.entrySet().iterator();
                            while (it.hasNext()) {
                                ArrayList sensorDataListeners = (ArrayList) ((HashMap) ((Map.Entry)it.next()).getValue()).get(sensorType);
                                // The type test sits in the loop condition, so lists of other
                                // types are skipped without a call. Listeners run on this worker
                                // thread while the map lock is held, so a slow listener also holds
                                // up stop() on another thread.
                                for (int i = 0; (sensorType.type == sd.type) && (i < sensorDataListeners.size()); i++) {
                                    ((SensorDataListener)sensorDataListeners.get(i)).onSensorDataChanged(sd);
                                }
                            }
                        }
                    }
                } else {
                    waitForConnection(controller);
                }
            }
            Log.d(getTag(SensorController.this), "SensorPoll finished.");
            return null;
        }

        /**
         * The loop ends only once the task is cancelled, so AsyncTask calls this on the main
         * thread instead of onPostExecute.
         */
        @Override
        public void onCancelled()
        {
            Log.d(getTag(SensorController.this), "onCancelled()");
        }

        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            Log.d(getTag(SensorController.this), "onPostExecute()");
        }
    }

    /**
     * Runs the same loop as PrimaryPollTask but reads the controller's outEndpoint. Both tasks
     * deliver into the same shared map under the same lock, so a listener can be called from
     * either thread.
     */
    class SecondaryPollTask
            extends AsyncTask<Void, Object, Object> {
        SecondaryPollTask() {
        }

        @Override
        public Object doInBackground(Void... params) {
            while (!isCancelled()) {
                UsbHidControl controller = getHidControl(SensorController.this);
                byte[] data = controller.readEndpoint(controller.outEndpoint);
                if (null != data) {
                    SensorData sd = new SensorData(data);

                    synchronized (listeners) {
                        for (SensorType sensorType : SensorType.values()) {
                            Iterator it = listeners.entrySet().iterator();
                            while (it.hasNext()) {
                                ArrayList sensorDataListeners = (ArrayList) ((HashMap) ((Map.Entry)it.next()).getValue()).get(sensorType);
                                for (int i = 0; (sensorType.type == sd.type) && (i < sensorDataListeners.size()); i++) {
                                    ((SensorDataListener)sensorDataListeners.get(i)).onSensorDataChanged(sd);
                                }
                            }
                        }
                    }
                } else {
                    waitForConnection(controller);
                }
            }
            Log.d(getTag(SensorController.this), "SensorPoll2 finished.");
            return null;
        }

        @Override
        public void onCancelled()
        {
            Log.d(getTag(SensorController.this), "onCancelled()");
        }

        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            Log.d(getTag(SensorController.this), "onPostExecute()");
        }
    }
}
