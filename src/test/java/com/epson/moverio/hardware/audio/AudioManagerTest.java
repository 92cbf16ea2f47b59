/*
 * Robolectric tests of AudioManager against a test headset of a chosen model. Each test resets the
 * library's static state, builds an activity, attaches a headset and checks support flags, value
 * ranges, the commands the headset received and the permission flow. tearDown closes and releases
 * the manager, so every test must assign audio before anything can fail.
 */
package com.epson.moverio.hardware.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.epson.moverio.LibraryState;
import com.epson.moverio.hardware.sensor.SensorManager;
import com.epson.moverio.hardware.usb.UsbHidControl;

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
public class AudioManagerTest {

    private Activity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Reset runs before the activity is built, so the manager under test starts with none of
        // the clients of earlier tests.
        LibraryState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        audio.close();
        audio.release();
        LibraryState.reset();
    }

    @Test
    public void supportFollowsTheModelAndAReleasedManagerThrows() throws IOException {
        // On BT40 the manager reports no support, and open throws an IOException instead of
        // returning.
        Headset.attach(Headset.Model.BT40, true);
        audio = new AudioManager(activity);
        assertFalse(audio.isAudioManagerSupported());
        assertThrows(IOException.class, audio::open);

        // The same manager answers differently once another model is attached, so support is read
        // from the headset attached now, not fixed at construction.
        Headset.attach(Headset.Model.BT45C, true);
        assertTrue(audio.isAudioManagerSupported());
        audio.open();
        assertFalse(audio.isVolumeControlSupported());
        assertTrue(audio.isGainStepControlSupported());
        audio.release();
        // Release wins over support: even on a supported model, open afterwards throws with this
        // exact message.
        IOException released = assertThrows(IOException.class, audio::open);
        assertEquals("Already released. Must create new instance.", released.getMessage());
    }

    @Test
    public void releasingTheLastOwnerDropsEveryHeadsetCallback() {
        Headset.attach(Headset.Model.BT45C, true);
        audio = new AudioManager(activity);
        SensorManager first = new SensorManager(activity);
        SensorManager second = new SensorManager(activity);
        // Releasing both sensor managers still leaves two entries while the audio manager lives;
        // only its release empties the shared list.
        first.release();
        second.release();
        assertEquals(2, UsbHidControl.deviceStateCallbacks.size());
        audio.release();
        assertTrue(UsbHidControl.deviceStateCallbacks.isEmpty());
    }

    @Test
    public void theVolumeIsReadAndSetWithinItsRange() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT35E, true);
        audio = new AudioManager(activity);
        audio.open();
        assertTrue(audio.isVolumeControlSupported());
        // BT35E reports a range of 0 to 15, with 5 as the starting volume.
        assertEquals(0, audio.getVolumeMin());
        assertEquals(15, audio.getVolumeMax());
        assertEquals(5, audio.getVolume());
        assertEquals(0, audio.setVolume(15));
        assertEquals(15, audio.getVolume());

        // The command count taken here shows that the rejected values 16 and -1 return -1 without
        // sending anything, so the range is checked before any command.
        int sent = headset.commands.size();
        assertEquals(-1, audio.setVolume(16));
        assertEquals(-1, audio.setVolume(-1));
        assertEquals(sent, headset.commands.size());
    }

    @Test
    public void theVolumeLimitModeIsSentAndKept() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT30C, true);
        audio = new AudioManager(activity);
        audio.open();
        assertTrue(audio.isVolumeLimitModeControlSupported());
        // On BT30C, turning the limit mode off raises the maximum to 33 and sends "enableLoud Go"
        // as the last command.
        assertEquals(0, audio.setVolumeLimitMode(AudioManager.VOLUME_LIMIT_MODE_OFF));
        assertEquals(AudioManager.VOLUME_LIMIT_MODE_OFF, audio.getVolumeLimitMode());
        assertEquals(33, audio.getVolumeMax());
        assertEquals("enableLoud Go", headset.commands.get(headset.commands.size() - 1));
    }

    @Test
    public void theGainStepIsReadAndSetWithinItsRange() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        audio = new AudioManager(activity);
        audio.open();
        assertEquals(0, audio.getGainStepMin());
        assertEquals(4, audio.getGainStepMax());
        assertEquals(2, audio.getGainStep());
        // Step 4 reaches the headset as gainCode 0x10; the rejected step 5 leaves that code
        // unchanged.
        assertEquals(0, audio.setGainStep(4));
        assertEquals(0x10, headset.gainCode);
        assertEquals(4, audio.getGainStep());
        assertEquals(-1, audio.setGainStep(5));
        assertEquals(0x10, headset.gainCode);
    }

    @Test
    public void theDeviceModeSwitchesTheAudioDevices() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        audio = new AudioManager(activity);
        audio.open();
        // Two modes are offered, 0 and 1, and the built-in device is the starting mode.
        assertEquals(List.of(0, 1), audio.getSupportedDeviceMode());
        assertEquals(AudioManager.DEVICE_MODE_BUILTIN_AUDIO, audio.getDeviceMode());

        // Switching to the jack changes the product id of the audio device; open is called again
        // before the mode is read back.
        assertEquals(0, audio.setDeviceMode(AudioManager.DEVICE_MODE_AUDIO_JACK));
        assertEquals(0x0c13, headset.audioDevice().getProductId());
        audio.open();
        assertEquals(AudioManager.DEVICE_MODE_AUDIO_JACK, audio.getDeviceMode());

        assertEquals(0, audio.setDeviceMode(AudioManager.DEVICE_MODE_BUILTIN_AUDIO));
        assertEquals(0x1202, headset.audioDevice().getProductId());
    }

    @Test
    public void aModeSetBeforeTheGainDeviceIsPermittedIsSetOnceItIs() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, true);
        // The gain device's permission is withdrawn and left waiting, so the mode switch cannot be
        // carried out yet.
        headset.withdrawPermission(headset.audioGain);
        headset.permission = Headset.Permission.WAIT;
        List<Integer> results = new ArrayList<>();
        audio = new AudioManager(activity, (permission, result) -> results.add(result));
        audio.open();

        // While the request waits, setDeviceMode returns -1 and the audio device keeps its
        // built-in product id.
        assertEquals(-1, audio.setDeviceMode(AudioManager.DEVICE_MODE_AUDIO_JACK));
        assertEquals(0x1202, headset.audioDevice().getProductId());
        // Granting sends exactly one GRANTED result to the callback and applies the earlier jack
        // request with no second setDeviceMode call.
        headset.answerPermission(true);

        assertEquals(List.of(PackageManager.PERMISSION_GRANTED), results);
        assertNotNull(headset.audioDevice());
        assertEquals(0x0c13, headset.audioDevice().getProductId());
    }
}
