/*
 * Exposes a sensor API on top of one SensorController per instance. open checks the device, type
 * and permission, registers a listener, starts the sensor on some products and launches the poll
 * task for that sensor's group. The close methods unregister listeners, then cancel the poll tasks
 * and close the device once nothing is left. State is shared across instances through
 * SensorController.listeners, which every update here locks, through UsbHidControl.clientStates,
 * and through the count on each SensorType constant. open acts only for the "Interface" device
 * type, and after release an instance can no longer be opened.
 */
package com.epson.moverio.hardware.sensor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class preforms functionality for a sensor of this device.
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class SensorManager {

    // Accuracy levels; SensorData reports SENSOR_DATA_ACCURACY_HIGH when a report carries no
    // accuracy byte.
    public static final int SENSOR_DATA_ACCURACY_HIGH = 3;

    public static final int SENSOR_DATA_ACCURACY_MEDIUM = 2;

    public static final int SENSOR_DATA_ACCURACY_LOW = 1;

    public static final int SENSOR_DATA_UNRELIABLE = 0;

    public static final int SENSOR_DATA_NO_CONTACT = -1;

    // Sensor kinds accepted by open and close and stored as SensorData.type; apart from
    // TYPE_HEADSET_TAP_DETECT, the values equal android.hardware.Sensor's constants of the same
    // name.
    public static final int TYPE_ACCELEROMETER = 1;

    public static final int TYPE_HEADSET_TAP_DETECT = 8193;

    public static final int TYPE_MOTION_DETECT = 30;

    public static final int TYPE_STATIONARY_DETECT = 29;

    public static final int TYPE_MAGNETIC_FIELD = 2;

    public static final int TYPE_GYROSCOPE = 4;

    public static final int TYPE_LIGHT = 5;

    public static final int TYPE_ACCELEROMETER_UNCALIBRATED = 35;

    public static final int TYPE_GYROSCOPE_UNCALIBRATED = 16;

    public static final int TYPE_MAGNETIC_FIELD_UNCALIBRATED = 14;

    public static final int TYPE_ROTATION_VECTOR = 11;

    public static final int TYPE_GRAVITY = 9;

    public static final int TYPE_LINEAR_ACCELERATION = 10;

    public static final int TYPE_GAME_ROTATION_VECTOR = 15;

    // Holds the HID control, both poll tasks, the per-type listener lists and the started flag
    // that the methods below read and change.
    public SensorController controller = null;

    public Context context;

    /**
     * Initializes a new instance of SensorManager.
     *
     * @param context <code>{@link android.content.Context Context}</code> required to interact with the USB device.
     */
    public SensorManager(Context context) {
        this.context = context;
        this.controller = new SensorController(this.context);
    }

    /**
     * Initializes a new instance of SensorManager.
     *
     * @param context <code>{@link android.content.Context Context}</code> required to interact with the USB device.
     * @param pgrc    <code>{@link PermissionGrantResultCallback PermissionGrantResultCallback}</code> to receive the permission result information.
     */
    public SensorManager(
            Context context
            , PermissionGrantResultCallback pgrc
    ) {
        this.context = context;
        // The callback is handed to the controller; this class never calls it itself.
        this.controller = new SensorController(this.context, pgrc);
    }

    /**
     * @return <code>true</code> if enabled SensorManager.
     */
    public boolean isSensorManagerSupported() {
        return controller.isSupported();
    }

    /**
     * Open used sensor type.
     *
     * @param sensorType    Sensor type (TYPE_*) to use this sensor.
     * @param sensorDataLis <code>{@link SensorDataListener SensorDataListener}</code> for receiving notifications from the sensor when it has new data.
     * @throws IOException Unknown model, already released, SensorManager unsupported model, device not found,
     *                     sensor type not supported or initialization failed.
     */
    public void open(
            int sensorType
            , SensorDataListener sensorDataLis
    ) throws IOException {
        // Standalone needs no setup and registers nothing; any device type other than Standalone
        // or Interface throws an IOException with no message.
        String model = DeviceInfo.getDeviceType();
        switch (model) {
            case "Standalone":
                break;
            case "Interface":
                // started is set by release, so a released instance cannot be reopened.
                if (controller.started) {
                    throw new IOException("Already released. Must create new instance.");
                }
                if (!controller.isSupported()) {
                    throw new IOException("SensorManager unsupported model.");
                }
                UsbHidControl usbHidControl = controller.hidControl;
                Log.d(usbHidControl.logTag, "openUsbHidDevice2()");
                // The broadcast carries the sensor type and permission kind to whatever receives
                // the USB permission result. Using sensorType as the request code keeps one
                // PendingIntent per type, and FLAG_CANCEL_CURRENT replaces an earlier one for the
                // same type.
                Intent intent = new Intent("com.android.example.USB_PERMISSION");
                intent.setPackage(usbHidControl.context.getPackageName());
                intent.putExtra("sensor_type", sensorType);
                intent.putExtra("request_permission_type", "usb_hid");
                // Android 12 (API 31) and later require an explicit mutability flag.
                int flags = usbHidControl.context.getApplicationInfo().targetSdkVersion >= 31
                        ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_CANCEL_CURRENT;
                PendingIntent broadcast = PendingIntent.getBroadcast(usbHidControl.context, sensorType, intent, flags);
                // A null connection means no device session is open yet: find the device, check
                // the type, then either initialize at once if permission is held or request it and
                // defer.
                if (usbHidControl.connection == null) {
                    usbHidControl.findDevice();
                    if (usbHidControl.usbDevice == null) {
                        Log.w(usbHidControl.logTag, "Moverio not found.");
                        throw new IOException("Moverio not found.");
                    }
                    int[] supportedTypes = usbHidControl.getSupportedSensors();
                    // The match test comes before the last-index test, so a match in the last slot
                    // breaks out rather than throwing: for [1, 4, 2] and type 2 the loop breaks at
                    // i = 2.
                    for (int i = 0; i < supportedTypes.length; i++) {
                        if (supportedTypes[i] == sensorType) {
                            Log.d(usbHidControl.logTag, "This type (" + sensorType + ") is supported.");
                            break;
                        }
                        if (i == supportedTypes.length - 1) {
                            Log.w(usbHidControl.logTag, "This type (" + sensorType + ") is not supported.");
                            throw new IOException("This type (" + sensorType + ") is not supported.");
                        }
                    }
                    if (usbHidControl.usbManager.hasPermission(usbHidControl.usbDevice)) {
                        if (!usbHidControl.initDevice(sensorType)) {
                            throw new IOException("Initialize failed.");
                        }
                        // clientStates records this controller's path: {true, false} after
                        // initializing here or finding the device already open, and {false, true}
                        // while a permission request is pending.
                        UsbHidControl.clientStates.put(controller, new Boolean[]{true, false});
                    } else {
                        // Marks this type as awaiting permission before the request is sent.
                        usbHidControl.sensorMap.put(sensorType, true);
                        usbHidControl.usbManager.requestPermission(usbHidControl.usbDevice, broadcast);
                        UsbHidControl.clientStates.put(controller, new Boolean[]{false, true});
                    }
                } else {
                    // With a connection already open, the controller is recorded without
                    // initializing again, but the type is still checked against the supported
                    // list.
                    UsbHidControl.clientStates.put(controller, new Boolean[]{true, false});
                    Log.w(usbHidControl.logTag, "Already opened.");
                    int[] supportedTypes = usbHidControl.getSupportedSensors();
                    for (int i = 0; i < supportedTypes.length; i++) {
                        if (supportedTypes[i] == sensorType) {
                            Log.d(usbHidControl.logTag, "This type (" + sensorType + ") is supported.");
                            break;
                        }
                        if (i == supportedTypes.length - 1) {
                            Log.w(usbHidControl.logTag, "This type (" + sensorType + ") is not supported.");
                            throw new IOException("This type (" + sensorType + ") is not supported.");
                        }
                    }
                }

                // Registration takes the same shared lock as close. The count lives on the enum
                // constant and so is shared by every controller; it grows only for a listener not
                // yet in this controller's list for that type.
                synchronized (SensorController.listeners) {
                    // Register listener
                    for (SensorController.SensorType sensor : SensorController.SensorType.values()) {
                        if (sensor.type != sensorType) {
                            continue;
                        }
                        if (controller.listenersByType.get(sensor).contains(sensorDataLis)) {
                            Log.w(controller.tag, "Already register listener.");
                        } else {
                            sensor.count++;
                            controller.listenersByType.get(sensor).add(sensorDataLis);
                        }
                        break;
                    }
                    // Stores this controller's per-type map in the shared registry, re-adding it
                    // on every open.
                    SensorController.listeners.put(controller, controller.listenersByType);
                }

                // Start sensor and polling
                for (SensorController.SensorType sensor : SensorController.SensorType.values()) {
                    if (sensor.type == sensorType) {
                        String productName = DeviceInfo.getProductName();
                        // Only the first group of product names gets an explicit startSensor
                        // command; the second group gets none, and unknown names are logged
                        // without failing.
                        switch (productName) {
                            case "BT-40":
                            case "Debug device":
                            case "BT-45C":
                                controller.hidControl.startSensor(sensor.type);
                                break;
                            case "BT-30C":
                            case "BT-35E":
                                Log.d(controller.tag, "Do nothing...");
                                break;
                            default:
                                Log.w(controller.tag, "Unknown product name.");
                                break;
                        }
                        // Polling is grouped by enum order: constants 0–6 share primaryPollTask and
                        // 7–13 share secondaryPollTask, and each task starts once per controller.
                        // Reordering SensorType changes this grouping.
                        switch (sensor.ordinal()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                if (controller.primaryPollTask == null) {
                                    controller.primaryPollTask = controller.new PrimaryPollTask();
                                    controller.primaryPollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                if (controller.secondaryPollTask == null) {
                                    controller.secondaryPollTask = controller.new SecondaryPollTask();
                                    controller.secondaryPollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                                break;
                            default:
                                Log.e(controller.tag, "Unknown sensor type.");
                                break;
                        }
                    }
                }
                break;
            default:
                Log.w(controller.tag, "Unknown model.");
                throw new IOException();
        }
    }

    /**
     * This method facilitates closing the sensor. <br>
     * If you want to close a listener, it must be specified.
     *
     * @param sensorType    Sensor type (TYPE_*) to close this sensor.
     * @param sensorDataLis Closes the specified listener.
     */
    public void close(
            int sensorType,
            SensorDataListener sensorDataLis) {
        String model = DeviceInfo.getDeviceType();
        // Removes at most one matching listener for the given type under the shared lock. When
        // that type's shared count falls to zero or below, controller.enableSensor is called for
        // it; a listener not registered for the type changes nothing.
        synchronized (SensorController.listeners) {
            for (SensorController.SensorType sensor : SensorController.SensorType.values()) {
                if (sensor.type == sensorType) {
                    ArrayList<SensorDataListener> list = controller.listenersByType.get(sensor);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals(sensorDataLis)) {
                            sensor.decrementCount();
                            list.remove(i);
                            if (SensorController.SensorType.getCount(sensor) <= 0) {
                                controller.enableSensor(sensor);
                            }
                            break;
                        }
                    }
                }
            }
            SensorController.listeners.put(controller, controller.listenersByType);
        }
        // The device types handled here include "Unknown", which open rejects. A poll task is
        // cancelled with interruption once its group (0 for primary, 1 for secondary) has no
        // enabled sensors, and the device is closed for this controller once both tasks are null.
        switch (model) {
            case "Interface":
            case "Unknown":
                if (controller.countEnabledSensors(0) == 0) {
                    if (controller.primaryPollTask != null) {
                        controller.primaryPollTask.cancel(true);
                    }
                    controller.primaryPollTask = null;
                }
                if (controller.countEnabledSensors(1) == 0) {
                    if (controller.secondaryPollTask != null) {
                        controller.secondaryPollTask.cancel(true);
                    }
                    controller.secondaryPollTask = null;
                }
                if (controller.primaryPollTask == null && controller.secondaryPollTask == null) {
                    controller.hidControl.closeDevice(controller);
                }
                break;
            case "Standalone":
                break;
            default:
                Log.w(controller.tag, "Unknown model.");
                break;
        }
    }

    /**
     * This method removes the specified SensorDataListener from every sensor. <br>
     * A sensor left without listeners is closed.
     *
     * @param sensorDataLis Closes the specified listener.
     */
    public void close(SensorDataListener sensorDataLis) {
        // Works like the typed close but over every sensor type, removing at most one entry for
        // this listener from each list.
        String model = DeviceInfo.getDeviceType();
        synchronized (SensorController.listeners) {
            for (SensorController.SensorType sensor : SensorController.SensorType.values()) {
                ArrayList<SensorDataListener> list = controller.listenersByType.get(sensor);
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(sensorDataLis)) {
                        sensor.decrementCount();
                        list.remove(i);
                        if (SensorController.SensorType.getCount(sensor) <= 0) {
                            controller.enableSensor(sensor);
                        }
                        break;
                    }
                }
            }
            SensorController.listeners.put(controller, controller.listenersByType);
        }
        switch (model) {
            case "Interface":
            case "Unknown":
                if (controller.countEnabledSensors(0) == 0) {
                    if (controller.primaryPollTask != null) {
                        controller.primaryPollTask.cancel(true);
                    }
                    controller.primaryPollTask = null;
                }
                if (controller.countEnabledSensors(1) == 0) {
                    if (controller.secondaryPollTask != null) {
                        controller.secondaryPollTask.cancel(true);
                    }
                    controller.secondaryPollTask = null;
                }
                if (controller.primaryPollTask == null && controller.secondaryPollTask == null) {
                    controller.hidControl.closeDevice(controller);
                }
                break;
            case "Standalone":
                break;
            default:
                Log.w(controller.tag, "Unknown model.");
                break;
        }
    }

    /**
     * @return List of supported sensor list, or <code>null</code> if not found.
     */
    public List<Integer> getSupportedSensorList() {
        // Returns null rather than an empty list when the control has no supported-type array;
        // otherwise each int is boxed in order.
        int[] supportedTypes = controller.hidControl.getSupportedSensors();
        List<Integer> list;
        if (supportedTypes == null) {
            Log.w(controller.tag, "Not found supported sensor list.");
            list = null;
        } else {
            list = new ArrayList<>();
            for (int supportedType : supportedTypes) {
                list.add(Integer.valueOf(supportedType));
            }
        }
        return list;
    }

    /**
     * Release sensor opened instance.
     */
    public void release() {
        String model = DeviceInfo.getDeviceType();
        switch (model) {
            case "Interface":
            case "Unknown":
                // Unregisters this controller from the HID control and drops its listener map from
                // the shared registry.
                controller.hidControl.unregisterClient(controller);
                synchronized (SensorController.listeners) {
                    SensorController.listeners.remove(controller);
                }
                // started acts as a released flag: open checks it and throws once it is true.
                controller.started = true;
                break;
            case "Standalone":
                break;
            default:
                Log.w(controller.tag, "Unknown model.");
                break;
        }
    }
}
