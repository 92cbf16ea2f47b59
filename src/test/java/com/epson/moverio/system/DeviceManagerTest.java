/*
 * Exercises DeviceInfo and DeviceManager against an attached Headset. Covered are the static
 * identity queries, values that can be read only after open, live state reads, the
 * open-close-release lifecycle, state callbacks and the USB permission answer. Each test builds
 * its own manager, and tearDown closes and releases it unless the test has already released it and
 * cleared the field. The callback test runs StateCheckTask by hand and calls Headset.idle() after
 * each step, so events arrive in a known order.
 */
package com.epson.moverio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.epson.moverio.LibraryState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Headset;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private Activity activity;
    private DeviceManager manager;

    @Before
    public void setUp() {
        LibraryState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The second test releases its manager itself and sets the field to null, so it is skipped
        // here.
        if (manager != null) {
            manager.close();
            manager.release();
        }
        LibraryState.reset();
    }

    @Test
    public void deviceInfoTellsTheHeadsetAndItsIdentity() throws IOException {
        DeviceInfo info = new DeviceInfo(activity);
        // With no headset attached, the static queries answer "Unknown".
        assertEquals("Unknown", DeviceInfo.getDeviceType());
        assertEquals("Unknown", DeviceInfo.getProductName());

        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        assertEquals("Interface", DeviceInfo.getDeviceType());
        assertEquals("BT-45C", DeviceInfo.getProductName());
        manager = new DeviceManager(activity);
        manager.open();
        // info was created before the headset was attached or the manager existed, yet it returns
        // the serial once the manager is open.
        assertEquals(headset.values.get("hserial"), info.getSerialNumber());
        assertEquals("1.2.3", info.getFirmwareVersion());
    }

    @Test
    public void anOpenManagerReadsTheHeadsetAndARereleasedOneThrows() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT40, true);
        manager = new DeviceManager(activity);
        assertTrue(manager.isDeviceManagerSupported());
        // The manager is already supported, but state acquisition reads false and the product name
        // is null until open.
        assertFalse(manager.isHeadsetStateAcquisitionSupported());
        assertNull(manager.getHeadsetProductName());

        manager.open();
        assertTrue(manager.isHeadsetStateAcquisitionSupported());
        assertTrue(manager.isDeviceTemperatureAcquisitionSupported());
        assertEquals("BT-40", manager.getHeadsetProductName());
        assertEquals(headset.values.get("hserial"), manager.getHeadsetSerialNumber());
        assertEquals("1.2.3", manager.getHeadsetSystemVersion());
        // Each device id gives its own temperature; an id outside these three yields -1.
        assertEquals(35.5f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_L), 0);
        assertEquals(36.25f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_DISPLAY_R), 0);
        assertEquals(41.5f, manager.getDeviceTemperature(DeviceManager.DEVICE_ID_HEADSET_PROCESSOR), 0);
        assertEquals(-1f, manager.getDeviceTemperature(3), 0);
        assertEquals(3, manager.getHeadsetState());
        // The state is read from the headset on every call, so a change shows up without
        // reopening.
        headset.setSystemState(6);
        assertEquals(6, manager.getHeadsetState());

        manager.close();
        // After close the state getter falls back to -1.
        assertEquals(-1, manager.getHeadsetState());
        manager.release();
        // A released manager refuses to open again, with this fixed message.
        IOException released = assertThrows(IOException.class, manager::open);
        assertEquals("Already released. Must create new instance.", released.getMessage());
        // The field is cleared so tearDown does not close or release the manager a second time.
        manager = null;
    }

    @Test
    public void callbacksHearTheHeadsetComeGoDisplayAndOverheat() throws IOException {
        List<String> events = new ArrayList<>();
        manager = new DeviceManager(activity);
        // The callback is registered before attach, so the attach event itself reaches it.
        manager.registerHeadsetStateCallback(new HeadsetStateCallback() {
            @Override public void onHeadsetAttached() { events.add("attached"); }
            @Override public void onHeadsetDetached() { events.add("detached"); }
            @Override public void onHeadsetDisplaying() { events.add("displaying"); }
            @Override public void onHeadsetTemperatureError() { events.add("temperature"); }
        });

        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        assertTrue(manager.isHeadsetAttached());
        manager.open();
        // StateCheckTask is an inner class of core, so it is built from that instance and run
        // directly on the test thread.
        manager.core.new StateCheckTask().run();
        // idle() lets whatever the check posted be delivered before the state changes.
        Headset.idle();
        // In state 3 the check reported displaying; in state 6 the next check reports a
        // temperature error.
        headset.setSystemState(6);
        manager.core.new StateCheckTask().run();
        Headset.idle();
        headset.detach();
        assertFalse(manager.isHeadsetAttached());

        // Each event arrives exactly once and in this order.
        assertEquals(List.of("attached", "displaying", "temperature", "detached"), events);
    }

    @Test
    public void thePermissionAnswerReachesTheManagersCallback() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT40, false);
        headset.permission = Headset.Permission.WAIT;
        List<Integer> results = new ArrayList<>();
        // The two-argument constructor takes a permission callback that receives the
        // PackageManager result.
        manager = new DeviceManager(activity, (permission, result) -> results.add(result));

        manager.open();
        // The denial reaches the callback, and no serial can be read afterwards.
        headset.answerPermission(false);
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), results);
        assertNull(manager.getHeadsetSerialNumber());

        results.clear();
        // WAIT is set again so the second open asks anew instead of reusing the denial.
        headset.permission = Headset.Permission.WAIT;
        manager.open();
        headset.answerPermission(true);
        assertEquals(List.of(PackageManager.PERMISSION_GRANTED), results);
        assertEquals(headset.values.get("hserial"), manager.getHeadsetSerialNumber());
    }
}
