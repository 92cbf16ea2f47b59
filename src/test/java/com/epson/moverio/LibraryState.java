package com.epson.moverio;

import com.epson.moverio.hardware.audio.AudioDeviceController;
import com.epson.moverio.hardware.usb.UsbAudioGainControl;
import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbDeviceMonitor;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.system.HeadsetStateMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import standin.Headset;

/**
 * The library keeps its managers and clients in static fields, which outlive a test under
 * Robolectric; each test starts from none, as a new app process would.
 */
public final class LibraryState {

    private LibraryState() {
    }

    /**
     * The managers of earlier tests. They stay referenced: their finalizers would otherwise unregister
     * every client of the shared static maps, those of later tests too.
     */
    private static final List<Object> retired = new ArrayList<>();

    public static void reset() {
        if (Headset.attached() != null) {
            Headset.attached().detach();
        }
        retired.addAll(Arrays.asList(DeviceInfo.cdcDevice, DeviceInfo.hidControl, DeviceInfo.uvcDevice,
                DeviceInfo.deviceMonitor, DeviceInfo.audioGainControl));
        DeviceInfo.cdcDevice = null;
        DeviceInfo.hidControl = null;
        DeviceInfo.uvcDevice = null;
        DeviceInfo.deviceMonitor = null;
        DeviceInfo.audioGainControl = null;
        HeadsetStateMonitor.callbacksByOwner.clear();
        ReflectionHelpers.setStaticField(HeadsetStateMonitor.class, "currentState",
                ReflectionHelpers.getStaticField(HeadsetStateMonitor.class, "currentState").getClass().getEnumConstants()[0]);
        UsbHidControl.clientStates.clear();
        UsbHidControl.permissionCallbacks.clear();
        UsbAudioGainControl.stateByOwner.clear();
        UsbAudioGainControl.permissionCallbacks.clear();
        UsbAudioGainControl.listeners.clear();
        UsbDeviceMonitor.userStates.clear();
        UvcCamera.openStates.clear();
        UvcCamera.permissionCallbacks.clear();
        AudioDeviceController.audioModeSet = false;
        AudioDeviceController.currentMode = -1;
        if (UsbCdcDevice.openedStates != null) {
            UsbCdcDevice.openedStates.clear();
            UsbCdcDevice.permissionCallbacks.clear();
        }
    }

    /** Waits for what other threads do, up to ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Headset.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
