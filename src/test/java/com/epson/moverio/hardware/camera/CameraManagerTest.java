/*
 * Robolectric tests of CameraManager and the CameraDevice it opens, run with native graphics so
 * that bitmaps hold real pixels. Each test resets the library's static state, grants the camera,
 * storage and audio permissions, attaches a headset of a chosen model and opens a camera whose
 * state and frame callbacks all land in one Events recorder. Frames arrive on capture threads, so
 * the recorder's lists are thread-safe, and tests wait with LibraryState.await instead of
 * asserting at once. tearDown releases whatever manager a test left in cameras.
 */
package com.epson.moverio.hardware.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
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
    /**
     * One recorder serves as both the state callback and the data callback, so the order of states
     * and the frames can be checked in one place.
     */
    private final Events events = new Events();

    /** Records the state callbacks and the frames handed on. */
    static class Events implements CaptureStateCallback2, CaptureDataCallback {
        /**
         * Copy-on-write lets the test thread stream over and search the states while capture
         * threads add to them.
         */
        final List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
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
        /**
         * The array is kept as handed over; the tests read only its length and bytes.
         */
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
        // cameras stays null when a test fails before it builds a manager.
        if (cameras != null) {
            cameras.release();
        }
        LibraryState.reset();
    }

    /**
     * Attaches the model, builds a manager, opens with events as both callbacks and no surface
     * holder, then idles so that queued open work has run before the caller checks the states.
     */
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
        // Support follows whatever headset is attached right now: none gives false, BT45C true,
        // and then BT40 false, all on one manager.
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
        // A second open on the same manager throws while its camera is open.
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
        // 640 * 480 * 2 = 614,400 bytes, two bytes for each pixel of a 640x480 frame in the
        // default format.
        assertEquals(640 * 480 * 2, frame.length);
    }

    @Test
    public void aCameraWaitingForThePermissionOpensOnceItIsGranted() throws IOException {
        Headset headset = Headset.attach(Headset.Model.BT45C, false);
        headset.permission = Headset.Permission.WAIT;
        List<Integer> results = new ArrayList<>();
        cameras = new CameraManager(activity, (permission, result) -> results.add(result));
        cameras.open(events, events, null);
        Headset.idle();
        // No state is announced while the permission request is still waiting.
        assertTrue(events.states.isEmpty());
        // The request names this package, so no other app can take or fill it in.
        Intent ownPackage = new Intent("com.android.example.USB_PERMISSION").setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // shows that the manager made one with this action for this package.
        assertNotNull(PendingIntent.getBroadcast(activity, 0, ownPackage, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        // A denial reaches the result callback as DENIED, and the camera never reports being
        // opened.
        headset.answerPermission(false);
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), results);
        assertTrue(events.states.isEmpty());

        // A released manager cannot open again, so the retry builds a new one; granting then ends
        // in GRANTED and a single "opened".
        cameras.release();
        cameras = new CameraManager(activity, (permission, result) -> results.add(result));
        headset.permission = Headset.Permission.WAIT;
        cameras.open(events, events, null);
        headset.answerPermission(true);
        assertEquals(PackageManager.PERMISSION_GRANTED, (int) results.get(results.size() - 1));
        assertEquals(List.of("opened"), events.states);
    }

    @Test
    public void eachFormatDeliversItsKindOfFrame() throws IOException {
        Headset.attach(Headset.Model.BT45C, true);
        cameras = new CameraManager(activity);
        CameraDevice camera = cameras.open(events, null, null);
        List<ByteBuffer> buffers = Collections.synchronizedList(new ArrayList<>());
        // The camera is opened with no data callback, and the ByteBuffer variant is set
        // afterwards; it returns 0 when accepted.
        assertEquals(0, camera.setCaptureDataCallback((CaptureDataCallback2) (timestamp, data) -> buffers.add(data)));
        CameraProperty property = camera.getProperty();
        property.setCaptureDataFormat("argb8888");
        assertEquals(0, camera.setProperty(property));
        capture(camera, () -> buffers.size() >= 2);
        byte[] pixels = buffers.get(1).array();
        // 640 * 480 * 4 = 1,228,800 bytes, four bytes for each pixel.
        assertEquals(640 * 480 * 4, pixels.length);
        int red = pixels[0] & 0xff, green = pixels[1] & 0xff, blue = pixels[2] & 0xff;
        assertEquals(96, green, 6);
        // Green must be within 6 of 96 and red plus blue within 8 of 255; using the sum keeps the
        // check the same whichever of bytes 0 and 2 holds red.
        assertEquals(255, red + blue, 8);

        buffers.clear();
        property.setCaptureDataFormat("yuy2");
        assertEquals(0, camera.setProperty(property));
        // Buffers left over from the earlier format can still arrive, so the YUY2 frame is picked
        // out by its size rather than its position.
        capture(camera, () -> frameOf(buffers, f -> f.length == 640 * 480 * 2) != null);
        byte[] yuyv = frameOf(buffers, f -> f.length == 640 * 480 * 2);
        assertEquals(640 * 480 * 2, yuyv.length);
        // In YUY2 the bytes run Y0 U Y1 V, so these compare the two luma bytes of the first pair
        // and the U bytes of the first two pairs, which match over an area of one colour.
        assertEquals(yuyv[0], yuyv[2]);
        assertEquals(yuyv[1], yuyv[5]);

        buffers.clear();
        property.setCaptureDataFormat("h264");
        assertEquals(0, camera.setProperty(property));
        // An H.264 frame is recognised by the four-byte start code 00 00 00 01; the next byte is
        // checked against 0x67, and the encoded frame must be smaller than a raw 640x480 YUY2
        // frame.
        capture(camera, () -> frameOf(buffers, f -> f[0] == 0 && f[1] == 0 && f[2] == 0 && f[3] == 1) != null);
        byte[] h264 = frameOf(buffers, f -> f[0] == 0 && f[1] == 0 && f[2] == 0 && f[3] == 1);
        assertEquals(0x67, h264[4]);
        assertTrue(h264.length < 640 * 480 * 2);
    }

    @Test
    public void thePreviewDrawsEachFrameOnTheSurface() throws IOException {
        // A 320x240 bitmap serves as the screen the preview draws on through TestHolder.
        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Headset.attach(Headset.Model.BT45C, true);
        cameras = new CameraManager(activity);
        CameraDevice camera = cameras.open(events, events, new TestHolder(screen));
        Headset.idle();
        assertEquals(0, camera.startCapture());
        assertEquals(0, camera.startPreview());
        // A green value above zero at pixel (10, 10) shows that a frame has been drawn at all.
        LibraryState.await(() -> Color.green(screen.getPixel(10, 10)) > 0);
        camera.stopPreview();
        camera.stopCapture();
        LibraryState.await(() -> events.states.contains("captureStopped"));

        // The centre pixel carries the frame's colour too, so the frame covers more than a corner
        // of the surface.
        assertEquals(96, Color.green(screen.getPixel(160, 120)), 6);
        assertTrue(events.states.containsAll(List.of("previewStarted", "previewStopped")));

        // YUY2 frames are turned into RGBA for the preview.
        screen.eraseColor(Color.BLACK);
        CameraProperty property = camera.getProperty();
        property.setCaptureDataFormat("yuy2");
        property.setCaptureSize(1280, 720);
        property.setCaptureFps(10);
        assertEquals(0, camera.setProperty(property));
        assertEquals(0, camera.startCapture());
        // ShadowUsbJNI.calls records native calls as strings; this one shows that capture started
        // with the newly chosen 1280x720 size.
        assertTrue(ShadowUsbJNI.calls.contains("n502 1 1280x720 1000000"));
        assertEquals(0, camera.startPreview());
        LibraryState.await(() -> Color.green(screen.getPixel(10, 10)) > 0);
        assertEquals(96, Color.green(screen.getPixel(160, 120)), 6);
    }

    @Test
    public void aPictureHoldsTheNextFrame() throws IOException {
        CameraDevice camera = open(Headset.Model.BT45C);
        File existing = folder.newFile("old.jpg");
        // Before any capture, takePicture returns -1 for a file that already exists, a .png name
        // and a directory that does not exist.
        assertEquals(-1, camera.takePicture(existing));
        assertEquals(-1, camera.takePicture(new File(folder.getRoot(), "shot.png")));
        assertEquals(-1, camera.takePicture(new File(folder.getRoot(), "missing/shot.jpg")));

        assertEquals(0, camera.startCapture());
        File picture = new File(folder.getRoot(), "shot.jpg");
        assertEquals(0, camera.takePicture(picture));
        // With capture running, the picture is written from a following frame and announced as
        // "pictureCompleted".
        LibraryState.await(() -> events.states.contains("pictureCompleted"));
        camera.stopCapture();

        byte[] png = Files.readAllBytes(picture.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, saved.getWidth());
        assertEquals(96, Color.green(saved.getPixel(5, 5)), 6);

        // The first capture must have stopped before the format is changed for the second picture.
        LibraryState.await(() -> events.states.contains("captureStopped"));
        CameraProperty property = camera.getProperty();
        property.setCaptureDataFormat("yuy2");
        assertEquals(0, camera.setProperty(property));
        assertEquals(0, camera.startCapture());
        File yuy2 = new File(folder.getRoot(), "yuy2.jpg");
        assertEquals(0, camera.takePicture(yuy2));
        // Counting to two, since the list still holds the first picture's entry.
        LibraryState.await(() -> events.states.stream().filter("pictureCompleted"::equals).count() == 2);
        camera.stopCapture();
        png = Files.readAllBytes(yuy2.toPath());
        assertEquals(640, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void aRecordingGetsTheEncodedFrames() throws IOException {
        // 640 * 480 * 3 / 2 = 460,800 bytes, one 4:2:0 frame; the registered encoder copies its
        // input to its output unchanged.
        int frameSize = 640 * 480 * 3 / 2;
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        CameraDevice camera = open(Headset.Model.BT45C);
        assertEquals(0, camera.startCapture());
        File movie = new File(folder.getRoot(), "walk.mp4");
        assertEquals(0, camera.startRecord(movie));
        LibraryState.await(() -> events.frames.size() >= 4);
        camera.stopRecord();
        camera.stopCapture();

        assertTrue(events.states.containsAll(List.of("recordStarted", "recordStopped")));
        // The file must hold at least one frame's worth of encoded bytes.
        assertTrue(movie.length() >= frameSize);
    }

    @Test
    public void propertiesAreReadFromAndWrittenToTheCameraControls() throws IOException {
        CameraDevice camera = open(Headset.Model.BT45C);
        CameraProperty property = camera.getProperty();
        // The supported formats are listed in this exact order.
        assertEquals(List.of("rgb565", "argb8888", "yuy2", "h264"), property.getSupportedCaptureDataFormat());
        assertEquals(0, property.getBrightness());
        assertEquals(-64, property.getBrightnessMin());
        assertEquals(64, property.getBrightnessMax());
        assertEquals(0, property.getGainMin());
        assertEquals(100, property.getGainMax());

        property.setBrightness(-10);
        property.setSharpness(5);
        property.setGain(50);
        property.setWhiteBalanceMode("manual");
        property.setWhiteBalanceTemperature(5000);
        property.setExposureMode("manual");
        // Three steps above the minimum stays in range whatever the model's minimum is.
        property.setExposureStep(property.getExposureStepMin() + 3);
        assertEquals(0, camera.setProperty(property));
        CameraProperty set = camera.getProperty();
        assertEquals(-10, set.getBrightness());
        assertEquals(5, set.getSharpness());
        assertEquals(50, set.getGain());
        assertEquals(5000, set.getWhiteBalanceTemperature());
        assertEquals(property.getExposureStep(), set.getExposureStep());

        // Brightness 65 is one above the maximum of 64: setProperty returns -1, no native call is
        // recorded and the earlier -10 stays, so the whole property is checked before anything is
        // written.
        int writes = ShadowUsbJNI.calls.size();
        property.setBrightness(65);
        assertEquals(-1, camera.setProperty(property));
        assertEquals(writes, ShadowUsbJNI.calls.size());
        assertEquals(-10, camera.getProperty().getBrightness());

        // The BT35E is opened through a new manager after the old one is released, and reports its
        // own defaults and exposure range.
        cameras.release();
        camera = open(Headset.Model.BT35E);
        property = camera.getProperty();
        assertEquals("off", property.getFocusMode());
        assertEquals("auto", property.getIndicatorMode());
        assertEquals(-5, property.getExposureStepMin());
        assertEquals(5, property.getExposureStepMax());
        assertEquals("60Hz", property.getPowerLineFrequencyControlMode());
        assertEquals(0, property.getBrightness());
        assertEquals(0, property.getGain());
        assertEquals(3, property.getSharpness());

        property.setPowerLineFrequencyControlMode("50Hz");
        property.setBrightness(20);
        assertEquals(0, camera.setProperty(property));
        // Both changed controls reach the native layer as recorded calls, and reading the property
        // back returns the new values.
        assertTrue(ShadowUsbJNI.calls.containsAll(List.of("n507 24 2", "n507 21 20")));
        assertEquals("50Hz", camera.getProperty().getPowerLineFrequencyControlMode());
        assertEquals(20, camera.getProperty().getBrightness());
    }

    @Test
    public void aClosedCameraIsAnnouncedAndANewManagerStreamsAfterARelease() throws IOException {
        CameraDevice camera = open(Headset.Model.BT45C);
        // Closing through the manager announces "closed"; after release, open throws with the
        // exact message that AudioManager uses.
        cameras.close(camera);
        assertTrue(events.states.contains("closed"));
        cameras.release();
        IOException released = assertThrows(IOException.class, () -> cameras.open(events, events, null));
        assertEquals("Already released. Must create new instance.", released.getMessage());

        events.states.clear();
        cameras = new CameraManager(activity);
        // A new manager built after a release can open the same headset again and stream frames.
        camera = cameras.open(events, events, null);
        Headset.idle();
        capture(camera, () -> events.frames.size() >= 1);
        assertTrue(events.states.contains("opened"));
    }

    /** The first frame handed on of the kind, passing over the last frames of the format before. */
    private static byte[] frameOf(List<ByteBuffer> buffers, java.util.function.Predicate<byte[]> kind) {
        // Iterating a synchronizedList needs its own lock, or a capture thread could add during
        // the loop.
        synchronized (buffers) {
            for (ByteBuffer buffer : buffers) {
                if (kind.test(buffer.array())) {
                    return buffer.array();
                }
            }
        }
        // Null while no frame of the kind has arrived, which the await conditions treat as keep
        // waiting.
        return null;
    }

    private void capture(CameraDevice camera, java.util.function.BooleanSupplier until) {
        // The count of stops taken before starting keeps a "captureStopped" from an earlier run
        // from ending the wait too soon.
        long stops = events.states.stream().filter("captureStopped"::equals).count();
        assertEquals(0, camera.startCapture());
        LibraryState.await(until);
        camera.stopCapture();
        LibraryState.await(() -> events.states.stream().filter("captureStopped"::equals).count() > stops);
        // Frames read before the stop are still handed on from the capture thread.
        java.util.concurrent.CountDownLatch handedOn = new java.util.concurrent.CountDownLatch(1);
        // The capture handler runs posted tasks in order, so once the latch counts down, every
        // frame posted before the stop has been handed on.
        com.epson.moverio.hardware.usb.UvcCamera.getCaptureHandler(camera.controller.uvcDevice).post(handedOn::countDown);
        LibraryState.await(() -> handedOn.getCount() == 0);
    }

    /** A surface holder whose canvas draws into a bitmap. */
    static class TestHolder implements SurfaceHolder {
        final Bitmap screen;

        TestHolder(Bitmap screen) {
            this.screen = screen;
        }

        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * Reports the bitmap's own size as the surface size, 320x240 in the preview test.
         */
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
