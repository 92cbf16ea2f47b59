package com.epson.moverio.hardware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.LibraryState;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Headset;
import standin.ShadowUsbJNI;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private CameraManager cameras;
    private final Events events = new Events();

    /** Records the state callbacks and the frames handed on. */
    static class Events implements CaptureStateCallback2, CaptureDataCallback {
        final List<String> states = Collections.synchronizedList(new ArrayList<>());
        final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

        @Override public void onCameraOpened() { states.add("opened"); }
        @Override public void onCameraClosed() { states.add("closed"); }
        @Override public void onPreviewStarted() { states.add("previewStarted"); }
        @Override public void onPreviewStopped() { states.add("previewStopped"); }
        @Override public void onRecordStarted() { states.add("recordStarted"); }
        @Override public void onRecordStopped() { states.add("recordStopped"); }
        @Override public void onCaptureStarted() { states.add("captureStarted"); }
        @Override public void onPictureCompleted() { states.add("pictureCompleted"); }
        @Override public void onCaptureStopped() { states.add("captureStopped"); }
        @Override public void onCaptureData(long timestamp, byte[] data) { frames.add(data); }
    }

    @Before
    public void setUp() {
        LibraryState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (cameras != null) {
            cameras.release();
        }
        LibraryState.reset();
    }

    private CameraDevice open(Headset.Model model) throws IOException {
        Headset.attach(model, true);
        cameras = new CameraManager(activity);
        CameraDevice camera = cameras.open(events, events, null);
        Headset.idle();
        return camera;
    }

    @Test
    public void theCameraIsSupportedWithAHeadsetThatHasOne() {
        cameras = new CameraManager(activity);
        assertFalse(cameras.isCameraManagerSupported());
        Headset.attach(Headset.Model.BT45C, true);
        assertTrue(cameras.isCameraManagerSupported());
        Headset.attach(Headset.Model.BT40, true);
        assertFalse(cameras.isCameraManagerSupported());
    }

    @Test
    public void openingAnnouncesTheOpenCamera() throws IOException {
        CameraDevice camera = open(Headset.Model.BT45C);
        assertNotNull(camera);
        assertEquals(List.of("opened"), events.states);
        assertThrows(IOException.class, () -> cameras.open(events, events, null));
    }

    @Test
    public void capturedFramesReachTheDataCallback() throws IOException {
        CameraDevice camera = open(Headset.Model.BT45C);
        assertEquals(0, camera.startCapture());
        LibraryState.await(() -> events.frames.size() >= 2);
        camera.stopCapture();
        LibraryState.await(() -> events.states.contains("captureStopped"));

        assertTrue(events.states.contains("captureStarted"));
        byte[] frame = events.frames.get(0);
        assertEquals(640 * 480 * 2, frame.length);
    }
}
