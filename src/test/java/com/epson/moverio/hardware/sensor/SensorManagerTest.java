/*
 * Checks SensorManager's sensor list for each model, the delivery and scaling of headset reports
 * to listeners, the start that waits for permission, and shutdown on the last close or on detach.
 * Sensor state lives in statics on SensorController (per-type counts and the listener registry),
 * so setUp clears them. tearDown stops the controller as well as releasing the manager. Listeners
 * are called off the test thread, so tests wait with LibraryState.await and read results through
 * Received's synchronized methods. rawOfFirstReport recovers the integers the headset sent, so
 * each test can compute its expected values from them.
 */
package com.epson.moverio.hardware.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.epson.moverio.LibraryState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
public class SensorManagerTest {

    private Activity activity;
    private SensorManager sensors;

    /** Keeps what a listener received. */
    static class Received implements SensorDataListener {
        final List<SensorData> data = new ArrayList<>();

        @Override
        public synchronized void onSensorDataChanged(SensorData sensorData) {
            data.add(sensorData);
        }

        synchronized int count() {
            return data.size();
        }

        synchronized SensorData first() {
            return data.get(0);
        }
    }

    @Before
    public void setUp() {
        LibraryState.reset();
        // count is a static per-type field that survives between tests, so each one is zeroed.
        for (SensorController.SensorType type : SensorController.SensorType.values()) {
            type.count = 0;
        }
        // The listener registry is static too; leftover entries would keep an earlier test's
        // listeners registered.
        SensorController.listeners.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        sensors.release();
        // Stopping the controller after release ensures no polling outlives the test.
        SensorController.stop(sensors.controller);
        LibraryState.reset();
    }

    @Test
    public void theSupportedSensorsFollowTheModel() {
        sensors = new SensorManager(activity);
        // With no headset attached, the manager reports no support and a null list rather than an
        // empty one.
        assertFalse(sensors.isSensorManagerSupported());
        assertNull(sensors.getSupportedSensorList());

        Headset.attach(Headset.Model.BT30C, true);
        // The same manager follows each newly attached model without being reopened.
        assertTrue(sensors.isSensorManagerSupported());
        assertEquals(List.of(1, 2, 4, 9, 10, 11), sensors.getSupportedSensorList());
        Headset.attach(Headset.Model.BT45C, true);
        assertEquals(14, sensors.getSupportedSensorList().size());
    }

    @Test
    public void anOpenSensorOfEachGroupDeliversWhatTheHeadsetSent() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        sensors = new SensorManager(activity);
        Received magnetic = new Received();
        Received game = new Received();
        sensors.open(SensorManager.TYPE_MAGNETIC_FIELD, magnetic);
        sensors.open(SensorManager.TYPE_GAME_ROTATION_VECTOR, game);
        // Waits until both listeners have had at least one report before inspecting them.
        LibraryState.await(() -> magnetic.count() > 0 && game.count() > 0);

        SensorData data = magnetic.first();
        assertEquals(SensorManager.TYPE_MAGNETIC_FIELD, data.type);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_MEDIUM, data.accuracy);
        // Magnetic field data comes from report id 6 with three values. Each is divided by 10 and
        // scaled by 1e-4, so a raw 500 gives 500 / 10 * 1e-4 = 0.005.
        int[] raw = rawOfFirstReport(headset, 6, 3);
        assertArrayEquals(new float[] {raw[0] / 10f * 1e-4f, raw[1] / 10f * 1e-4f, raw[2] / 10f * 1e-4f}, data.values, 1e-6f);

        data = game.first();
        assertEquals(SensorManager.TYPE_GAME_ROTATION_VECTOR, data.type);
        assertEquals(SensorManager.SENSOR_DATA_ACCURACY_HIGH, data.accuracy);
        // Game rotation vector data comes from report id 16 with four values; the fourth is scaled
        // by 1e-8.
        raw = rawOfFirstReport(headset, 16, 4);
        assertEquals(raw[3] * 1e-8f, data.values[3], 1e-9f);

        // An unknown sensor type makes open throw instead of returning a code.
        assertThrows(IOException.class, () -> new SensorManager(activity).open(999, new Received()));
    }

    @Test
    public void aSensorOpenedBeforeThePermissionStartsOnceItIsGranted() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT40, false);
        // WAIT keeps the permission request pending until answerPermission is called.
        headset.permission = Headset.Permission.WAIT;
        sensors = new SensorManager(activity);
        Received accelerometer = new Received();
        sensors.open(SensorManager.TYPE_ACCELEROMETER, accelerometer);
        // Without permission the sensor is registered but not yet started on the headset.
        assertTrue(headset.startedSensors.isEmpty());
        Intent ownPackage = new Intent("com.android.example.USB_PERMISSION").setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns an existing PendingIntent or null. A non-null result therefore
        // proves that open already asked for permission, using the sensor type as the request code
        // and an intent limited to this package.
        assertNotNull(PendingIntent.getBroadcast(activity, SensorManager.TYPE_ACCELEROMETER, ownPackage,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        headset.answerPermission(true);
        LibraryState.await(() -> accelerometer.count() > 0);
        assertEquals(List.of(SensorManager.TYPE_ACCELEROMETER), headset.startedSensors);
        int[] raw = rawOfFirstReport(headset, 2, 3);
        // Accelerometer data comes from report id 2. The first axis is negated and scaled, so a
        // raw 100000000 gives -100000000 * 9.80665 * 1e-8 = -9.80665.
        assertEquals(-raw[0] * 9.80665f * 1e-8f, accelerometer.first().values[0], 1e-6f);
    }

    @Test
    public void closingTheLastListenerStopsTheSensorAndClosesTheDevice() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        sensors = new SensorManager(activity);
        Received one = new Received();
        Received two = new Received();
        sensors.open(SensorManager.TYPE_GYROSCOPE, one);
        sensors.open(SensorManager.TYPE_GYROSCOPE, two);
        sensors.open(SensorManager.TYPE_HEADSET_TAP_DETECT, two);
        // two is registered for both sensors, so the wait asks it for more than one report.
        LibraryState.await(() -> one.count() > 0 && two.count() > 1);

        // Closing one listener leaves the gyroscope running, because two still listens to it.
        sensors.close(SensorManager.TYPE_GYROSCOPE, one);
        assertTrue(headset.startedSensors.contains(SensorManager.TYPE_GYROSCOPE));
        assertTrue(sensors.controller.enableSensor(SensorController.SensorType.SENSOR_TYPE_HEADSET_TAP_DETECT));
        // The tap detector counts as enabled on the controller, yet the headset's started list
        // holds only the gyroscope.
        assertEquals(List.of(SensorManager.TYPE_GYROSCOPE), headset.startedSensors);
        // Closing by listener alone removes two from every sensor it had. It was the last listener
        // for each, so the headset stops all sensors and the HID connection is closed.
        sensors.close(two);
        assertTrue(headset.startedSensors.isEmpty());
        assertNull(sensors.controller.hidControl.connection);
        int received = one.count() + two.count();
        // With nothing left running, no report may arrive during this pause.
        sleep(100);
        assertEquals(received, one.count() + two.count());
    }

    @Test
    public void detachingTheHeadsetStopsEveryListener() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT40, true);
        sensors = new SensorManager(activity);
        Received one = new Received();
        Received two = new Received();
        sensors.open(SensorManager.TYPE_LIGHT, one);
        sensors.open(SensorManager.TYPE_LIGHT, two);
        LibraryState.await(() -> two.count() > 0);

        headset.detach();
        // Detach zeroes the light sensor's count even though two listeners were open. It also
        // clears the poll task and drops the HID connection.
        assertEquals(0, SensorController.SensorType.getCount(SensorController.SensorType.SENSOR_TYPE_LIGHT));
        assertNull(sensors.controller.primaryPollTask);
        assertNull(sensors.controller.hidControl.connection);
    }

    /** The values of the first input report with the id, as the headset sent them. */
    private static int[] rawOfFirstReport(Headset headset, int reportId, int count) {
        byte[] report;
        synchronized (headset.reports) {
            // Reports are appended while sensors run, so the list is read under its own lock.
            // get() throws if no report with that id was sent.
            report = headset.reports.stream().filter(r -> r[0] == reportId).findFirst().get();
        }
        // The values start at byte 3 as little-endian 4-byte integers; for three values the buffer
        // spans bytes 3 to 14.
        ByteBuffer buffer = ByteBuffer.wrap(report, 3, count * 4).order(ByteOrder.LITTLE_ENDIAN);
        int[] raw = new int[count];
        for (int i = 0; i < count; i++) {
            raw[i] = buffer.getInt();
        }
        return raw;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than silently cutting the pause short.
            throw new AssertionError(e);
        }
    }
}
