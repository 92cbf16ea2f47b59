/*
 * Drives DisplayManager against an attached Headset, checking what each getter returns before
 * open, after open and after close, and which values the setters accept. Each test attaches a
 * model, builds the manager on a Robolectric activity, opens it and compares the return codes (0
 * accepted, -1 refused) with the values the headset ends up holding. LibraryState is reset before
 * and after every test, so attachments and connections from one test do not reach the next.
 * tearDown releases whichever manager the test left in the display field.
 */
package com.epson.moverio.hardware.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.epson.moverio.LibraryState;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.system.DeviceManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Headset;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {

    private Activity activity;
    private DisplayManager display;

    @Before
    public void setUp() {
        LibraryState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        display.release();
        LibraryState.reset();
    }

    @Test
    public void anOpenDisplayReadsAndSetsTheHeadsetsValues() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        display = new DisplayManager(activity);
        assertTrue(display.isDisplayManagerSupported());
        // Before open there is no connection, so the getter reports -1 rather than a headset
        // value.
        assertEquals(-1, display.getBrightness());

        display.open();
        // Open reads the headset's stored brightness, which is 10 for this model.
        assertEquals(10, display.getBrightness());
        // A second client of the headset's command device shares the open connection.
        android.hardware.usb.UsbDeviceConnection connection = new DeviceInfo(activity).getCdcDevice().connection;
        // The DeviceManager opens the same command device. Closing and releasing it afterwards
        // still leaves the display usable, as the calls below show.
        DeviceManager device = new DeviceManager(activity);
        device.open();
        // assertSame shows that the same connection object is reused, not a new one.
        assertSame(connection, new DeviceInfo(activity).getCdcDevice().connection);
        device.close();
        device.release();
        // Brightness mode starts as manual, which is why setBrightness is accepted on the next
        // line.
        assertEquals(DisplayManager.BRIGHTNESS_MODE_MANUAL, display.getBrightnessMode());
        assertEquals(0, display.setBrightness(20));
        assertEquals(20, display.getBrightness());

        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC));
        assertEquals(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC, display.getBrightnessMode());
        // In automatic mode a manual brightness is refused with -1. The headset keeps "20" from
        // the earlier accepted call, so nothing was written.
        assertEquals(-1, display.setBrightness(5));
        assertEquals("20", headset.values.get("bright"));

        assertEquals(0, display.setDisplayMode(DisplayManager.DISPLAY_MODE_3D));
        assertEquals(DisplayManager.DISPLAY_MODE_3D, display.getDisplayMode());
        assertEquals(0, display.setDisplayState(DisplayManager.DISPLAY_STATE_OFF));
        assertEquals(DisplayManager.DISPLAY_STATE_OFF, display.getDisplayState());
        assertEquals(0, display.setDisplayAutoSleepEnabled(DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE));
        assertEquals(DisplayManager.DISPLAY_AUTO_SLEEP_DISABLE, display.getDisplayAutoSleepEnabled());
        assertEquals(0, display.setDisplayUserSleepEnabled(DisplayManager.DISPLAY_USER_SLEEP_DISABLE));
        assertEquals(DisplayManager.DISPLAY_USER_SLEEP_DISABLE, display.getDisplayUserSleepEnabled());

        // On this model the shift step runs from 0 to 8 and starts at 4.
        assertEquals(0, display.getScreenHorizontalShiftStepMin());
        assertEquals(8, display.getScreenHorizontalShiftStepMax());
        assertEquals(4, display.getScreenHorizontalShiftStep());
        assertEquals(0, display.setScreenHorizontalShiftStep(7));
        assertEquals(7, display.getScreenHorizontalShiftStep());
        // The headset holds "15" for step 7, so the step is translated before it is sent rather
        // than written as it is.
        assertEquals("15", headset.values.get("displaydistance"));

        display.close();
        // After close the connection is gone and the getter falls back to -1.
        assertEquals(-1, display.getBrightness());
    }

    @Test
    public void outOfRangeValuesAreRefusedBeforeAnythingIsSent() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT40, true);
        display = new DisplayManager(activity);
        display.open();
        // This is the command count after open; none of the refused calls below may add to it.
        int sent = headset.commands.size();

        // 26 and -1 both fall outside the accepted brightness range.
        assertEquals(-1, display.setBrightness(26));
        assertEquals(-1, display.setBrightness(-1));
        // A value of 2 is refused for each of these settings.
        assertEquals(-1, display.setDisplayMode(2));
        assertEquals(-1, display.setDisplayState(2));
        assertEquals(-1, display.setBrightnessMode(2));
        assertEquals(-1, display.setDisplayAutoSleepEnabled(2));
        // Step 7, accepted on the first test's model, is refused on this one.
        assertEquals(-1, display.setScreenHorizontalShiftStep(7));
        // Equal counts prove that every refusal happened before any command reached the headset.
        assertEquals(sent, headset.commands.size());
    }

    @Test
    public void modelsWithoutTheOptionsAndReleasedManagersRefuse() throws IOException {
        Headset.attach(Headset.Model.BT35E, true);
        display = new DisplayManager(activity);
        display.open();
        assertEquals(0, display.setBrightness(12));
        assertEquals(12, display.getBrightness());
        assertEquals(0, display.setBrightnessMode(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC));
        assertEquals(DisplayManager.BRIGHTNESS_MODE_AUTOMATIC, display.getBrightnessMode());
        // This model lacks the auto-sleep and shift-step options, so those getters give -1 even
        // while the manager is open.
        assertEquals(-1, display.getDisplayAutoSleepEnabled());
        assertEquals(-1, display.getScreenHorizontalShiftStep());
        assertFalse(display.isScreenHorizontalShiftStepControlSupported());

        display.release();
        // After release, open throws IOException instead of reconnecting.
        assertThrows(IOException.class, display::open);
    }
}
