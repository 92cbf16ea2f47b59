/*
 * Drives a USB video-class camera on Android. It picks a connected device that matches a built-in
 * profile table, opens a session through the camera library, and streams frames at a chosen size,
 * frame rate and pixel format. Each frame becomes a preview bitmap that is drawn to a
 * SurfaceHolder or Surface, handed to data callbacks, queued to a recording encoder and optionally
 * saved as a picture. Frames arrive in FrameCallback.onFrame, are copied, and are posted to a
 * dedicated capture HandlerThread; deliverFrame turns one frame into all of these outputs. The
 * expected order is registerUsbReceiver, openDevice, startCapture, then startRecord or
 * takePicture, with stopRecord, stopCapture, closeUvcDevice and releaseCamera to tear down. Owner
 * keys in the static openStates map are shared by all instances, and a ReentrantLock keeps
 * openDevice and closeUvcDevice from running at the same time.
 */
package com.epson.moverio.hardware.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureDataCallback2;
import com.epson.moverio.hardware.camera.CaptureStateCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback2;
import com.epson.moverio.library.CameraConnection;
import com.epson.moverio.library.CameraController;
import com.epson.moverio.library.CameraManager;
import com.epson.moverio.library.CameraSession;
import com.epson.moverio.library.ErrorCode;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcCameraControl;
import com.epson.moverio.library.moveriorecordlib.Encoder;
import com.epson.moverio.library.moveriorecordlib.FrameEncoder;
import com.epson.moverio.library.moveriorecordlib.RecordSession;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;
import com.epson.moverio.library.usb.UvcVideoStream;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  Class to operate UvcCamera.
 */
public class UvcCamera {
    /**
     * The format constants are the enum names of the stream library's compression types and pixel
     * format; DeviceProfile passes them to each FormatEntry.
     */
    public static final String formatUncompressed = UvcVideoStream.CompressionType.UNCOMPRESSED.name();
    public static final String formatMjpeg = UvcVideoStream.CompressionType.MJPEG.name();
    public static final String formatH264 = UvcVideoStream.CompressionType.H264.name();
    public static final String formatYuy2 = UvcVideoStream.PixelFormat.YUY2.name();

    /**
     * Maps each owner key to a two-flag array and is shared by all instances. registerUsbReceiver
     * and closeUvcDevice store {false, false}; closeUvcDevice refuses to tear down while any
     * entry's first flag is true, and releaseCamera frees the receiver and the thread only once
     * the map is empty.
     */
    public static HashMap<Object, Boolean[]> openStates = new HashMap<Object, Boolean[]>();
    /**
     * Static map from owner key to callback; onRequestPermissionsResult reports every permission
     * result to every entry, in map order.
     */
    public static HashMap<Object, PermissionGrantResultCallback> permissionCallbacks = new HashMap<Object, PermissionGrantResultCallback>();
    /**
     * Static, yet each constructor call replaces it with a new empty list, so callbacks registered
     * through an earlier instance are dropped.
     */
    public static ArrayList<UsbDeviceStateCallback> deviceStateCallbacks = null;

    public final String logTag = "r";    // Tag for log disp.
    /**
     * Checked and requested by startCapture with request code 4145; onRequestPermissionsResult
     * starts capture once every one of them is granted.
     */
    public String[] capturePermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"
    };
    /**
     * Requested by requestCameraPermission with request code 4146; that result leads to a USB
     * permission request for the device.
     */
    public String[] cameraPermissions = {
            "android.permission.CAMERA"
    };
    /**
     * Width, height and fps restored by applyDefaultSettings. The array is final but its elements
     * can change, so captureInfo starts from a clone and never shares it.
     */
    public final int[] defaultCaptureInfo = { 640, 480, 30 };
    public Context context = null;

    public UsbManager usbManager = null;
    public UsbDevice  usbDevice = null;

    public BroadcastReceiver usbReceiver = null;
    public CaptureStateCallback stateCallback = null;
    public CaptureStateCallback2 stateCallback2 = null;
    public CaptureDataCallback captureDataCallback = null;
    public SurfaceHolder surfaceHolder = null;
    public CaptureDataCallback2 captureDataCallback2 = null;
    public Surface surface = null;

    /**
     * When true, rgb565 frames are copied raw into an RGB_565 bitmap instead of being decoded as
     * compressed data; the flag is also passed to startStreaming so the stream can deliver that
     * layout.
     */
    public boolean fastRgb565 = false;
    /**
     * Recognized values are "rgb565", "argb8888", "yuy2", "h264" and "Unknown". The value picks
     * the stream compression in startCapture, the conversion in deliverFrame and decodeFrame, and
     * whether recording and pictures are allowed.
     */
    public String pixelFormat = "rgb565";
    /**
     * Gates only the drawing step in deliverFrame; streaming, callbacks, recording and pictures go
     * on while it is false.
     */
    public boolean previewing = false;
    /**
     * When true, adjustCaptureSize may open the stream at a larger resolution, and deliverFrame
     * scales each decoded frame back down to the captureInfo size.
     */
    public boolean scaleCapture = false;

    /**
     * Audio controller of the recording path used when useNewRecorder is false;
     * startAudioRecording opens it and stopCapture closes it.
     */
    public CameraController audioRecorder = null;
    /**
     * Stream control taken from the open session. It is null whenever no device is open, and then
     * every control setter and getter throws IOException.
     */
    public UvcCameraControl uvcCamera = null;
    public CameraSession cameraSession = null;
    /**
     * Recorder of the path used when useNewRecorder is false; it ties the stream control to
     * audioRecorder.
     */
    public CameraConnection videoRecorder = null;

    /**
     * Frame processing runs on this handler's thread instead of the thread that delivers frames.
     * startCaptureThread creates both, and releaseCamera and finalize quit the thread and null
     * both.
     */
    public Handler captureHandler = null;
    public HandlerThread captureThread = null;
    /**
     * Filter flag for scaling the preview. Together with the two flags below it forms the quality
     * ladder that lowerQuality steps down and startCapture restores.
     */
    public boolean previewHighQuality = true;
    /**
     * Filter flag for the scaled capture bitmap when scaleCapture is on.
     */
    public boolean captureDataHighQuality = true;
    /**
     * When false, onFrame drops any frame that arrives while the previous one is still pending.
     */
    public boolean frameRateHigh = true;
    /**
     * False from the moment onFrame posts a frame until setFrameReady stores true again;
     * startCapture also sets it to true.
     */
    public boolean frameReady = true;

    /**
     * Non-null only between a successful openDevice and closeUvcDevice; startCapture and
     * closeUvcDevice use it as the opened marker.
     */
    public CameraManager uvcLibrary = null;
    public Bitmap previewBitmap = null; // Last Preview Bitmap.
    public int[] captureInfo = defaultCaptureInfo.clone(); // Last Preview Info. 0:width, 1:height, 2:fps

    // White balance mode last set by setWhiteBalanceMode.
    public String whiteBalanceMode = "Unknown";

    /**
     * Taken only by openDevice and closeUvcDevice; capture, record and the setters do not lock.
     */
    public Lock lock = new ReentrantLock();

    /**
     * Weak reference to the registered receiver; registerUsbReceiver registers again once the
     * reference has been cleared.
     */
    public WeakReference receiverRef = null;

    /**
     * Set by takePicture; the next frame that yields a bitmap is saved to this file, after which
     * the field is cleared.
     */
    public File pictureFile = null;

    /**
     * Chooses RecordSession encoders when true, and the CameraConnection and CameraController
     * recorders when false, in startCapture, startRecord, stopRecord and deliverFrame.
     */
    public boolean useNewRecorder = true;
    public RecordSession recordSession = null;
    /**
     * Period in milliseconds of the CheckTimerTask that startRecord schedules: 10000 ms, so the
     * task runs every 10 s after an immediate first run.
     */
    public long timerPeriod = 10000L;
    public Timer recordTimer = null;
    /**
     * Wall-clock milliseconds, set only when startRecord creates a new timer.
     */
    public long recordStartTime = 0L;

    /**
     * The context is cast to ContextWrapper in openDevice and to Activity by the permission
     * requests, so it has to be an Activity for those paths. The constructor picks the first
     * matching device right away, so usbDevice may already be set when it returns.
     */
    public UvcCamera(final Context context) {
        String[] recordPermissions = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO",
                "android.permission.MODIFY_AUDIO_SETTINGS"
        };
        this.context = context;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        deviceStateCallbacks = new ArrayList<>();

        startCaptureThread();
        refreshDevice();
    }

    /**
     * The thread is started here and again for a client registered after releaseCamera or
     * finalize quit it.
     */
    private void startCaptureThread() {
        // Each part is created only when missing, so repeated calls from the constructor and
        // registerUsbReceiver keep one live thread.
        if (captureThread == null) {
            captureThread = new HandlerThread("CaptureThread");
        }
        // A HandlerThread can be started only once; the liveness check keeps a second call from
        // starting it again.
        if (!captureThread.isAlive()) {
            captureThread.start();
        }
        if (captureHandler == null) {
            // getLooper waits until the started thread has created its looper, so the handler is
            // bound to the capture thread.
            captureHandler = new Handler(captureThread.getLooper());
        }
    }

    /**
     * Static entry point that processes one copied frame on the capture thread. The steps run in a
     * fixed order: decode or convert into previewBitmap, feed both data callbacks, draw the
     * preview, queue the bitmap to the encoder, and save a pending picture. length is the count of
     * valid bytes and is used only for h264; the other formats use the whole array.
     */
    public static void deliverFrame(final UvcCamera self, byte[] cdata, long timestamp, final int length) {
        // Maps the format string to a small code. Unrecognized strings stay at -1 and, like
        // "Unknown", set previewBitmap to null.
        int type = -1;
        switch (self.pixelFormat) {
            case "rgb565":
                type =0;
                break;
            case "argb8888":
                type =1;
                break;
            case "yuy2":
                type = 2;
                break;
            case "h264":
                type = 3;
                break;
            case "Unknown":
                type = 4;
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
            case 1:
                // With scaling on, the stream was opened at adjustCaptureSize's size, so the frame
                // is decoded at that size and scaled to captureInfo. For example, a 640x480
                // request at 15 fps on the first profile's model streams at 2592x1944 and is
                // scaled back to 640x480.
                if (self.scaleCapture) {
                    int[] cadjusted = self.adjustCaptureSize(self.captureInfo);
                    Bitmap bitmap = self.decodeFrame(cdata, cadjusted[0], cadjusted[1], self.pixelFormat);
                    self.previewBitmap = Bitmap.createScaledBitmap(bitmap, self.captureInfo[0], self.captureInfo[1], self.captureDataHighQuality);
                } else {
                    self.previewBitmap = self.decodeFrame(cdata, self.captureInfo[0], self.captureInfo[1], self.pixelFormat);
                }
                break;
            case 2:
                // Convert YUYV to RGBA8888.
                final byte[] rgba = new byte[self.captureInfo[0] * self.captureInfo[1] * 4];
                for (int i = 0, j = 0; i < cdata.length; i += 4, j += 8) {
                    int y0 = (int)(cdata[i] & 0xff);
                    int y1 = (int)(cdata[i + 2] & 0xff);
                    int u0 = (int)((cdata[i + 1] & 0xff) - 128);
                    int v0 = (int)((cdata[i + 3] & 0xff) - 128);

                    int r0 = y0 + (int)(1.402f * v0);
                    int g0 = y0 - (int)(0.344f * u0 + 0.714f * v0);
                    int b0 = y0 + (int)(1.772f * u0 + 0.0012 * v0);

                    int r1 = y1 + (int)(1.402f * v0);
                    int g1 = y1 - (int)(0.344f * u0 + 0.714f * v0);
                    int b1 = y1 + (int)(1.772f * u0 + 0.0012 * v0);

                    // Each channel is clamped to 0..255 before the byte cast, so an overshoot such
                    // as 300 becomes 255 instead of wrapping.
                    r0 = (0xff < r0) ? 0xff : ((r0 < 0) ? 0 : r0);
                    g0 = (0xff < g0) ? 0xff : ((g0 < 0) ? 0 : g0);
                    b0 = (0xff < b0) ? 0xff : ((b0 < 0) ? 0 : b0);
                    r1 = (0xff < r1) ? 0xff : ((r1 < 0) ? 0 : r1);
                    g1 = (0xff < g1) ? 0xff : ((g1 < 0) ? 0 : g1);
                    b1 = (0xff < b1) ? 0xff : ((b1 < 0) ? 0 : b1);

                    rgba[j] = (byte)r0;
                    rgba[j + 1] = (byte)g0;
                    rgba[j + 2] = (byte)b0;
                    rgba[j + 3] = (byte)0xFF;
                    rgba[j + 4] = (byte)r1;
                    rgba[j + 5] = (byte)g1;
                    rgba[j + 6] = (byte)b1;
                    rgba[j + 7] = (byte)0xFF;
                }

                // decodeFrame's yuy2 branch copies these bytes straight into an ARGB_8888 bitmap,
                // whose in-memory byte order is R, G, B, A.
                self.previewBitmap = self.decodeFrame(rgba, self.captureInfo[0], self.captureInfo[1], self.pixelFormat);
                break;
            case 3:
                // H264 keeps the last preview bitmap.
                break;
            default:
                self.previewBitmap = null;
                break;
        }

        // The first data callback gets the decoded bitmap's raw pixels for the bitmap formats, the
        // packed YUY2 bytes as received, the first length bytes for h264, and the raw array for
        // anything else.
        switch (self.pixelFormat) {
            case "rgb565":
            case "argb8888":
                // A frame that did not decode has no bitmap and no pixels to hand on.
                if (self.captureDataCallback != null && self.previewBitmap != null) {
                    byte[] encBuffer = self.bitmapToBytes(self.previewBitmap);
                    self.captureDataCallback.onCaptureData(timestamp, encBuffer);
                }
                break;
            case "yuy2":
                if (self.captureDataCallback != null) {
                    self.captureDataCallback.onCaptureData(timestamp, cdata);
                }
                break;
            case "h264":
                if (self.captureDataCallback != null) {
                    // The frame buffer can be longer than the encoded data, so only the first
                    // length bytes are passed on.
                    final byte[] encBuffer = Arrays.copyOfRange(cdata, 0, length);
                    self.captureDataCallback.onCaptureData(timestamp, encBuffer);
                }
                break;
            default:
                if (self.captureDataCallback != null) {
                    self.captureDataCallback.onCaptureData(timestamp, cdata);
                }
                break;
        }

        switch (self.pixelFormat) {
            case "rgb565":
            case "argb8888":
                // The second callback gets the same data in a fresh heap ByteBuffer. After put its
                // position sits at the end, so a receiver has to flip or rewind it before reading.
                if (self.captureDataCallback2 != null && self.previewBitmap != null) {
                    byte[] bytes = self.bitmapToBytes(self.previewBitmap);
                    ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
                    buffer.put(bytes);
                    self.captureDataCallback2.onCaptureData(timestamp, buffer);
                }
                break;
            case "h264":
                if (self.captureDataCallback2 != null) {
                    byte[] bytes = Arrays.copyOfRange(cdata, 0, length);
                    ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
                    buffer.put(bytes);
                    self.captureDataCallback2.onCaptureData(timestamp, buffer);
                }
                break;
            default:
                if (self.captureDataCallback2 != null) {
                    ByteBuffer buffer = ByteBuffer.allocate(cdata.length);
                    buffer.put(cdata);
                    self.captureDataCallback2.onCaptureData(timestamp, buffer);
                }
                break;
        }

        // Everything below needs a bitmap. h264 leaves previewBitmap unchanged, so an h264 frame
        // arrives here with whatever bitmap an earlier frame left, or with null.
        if (self.previewBitmap == null) {
            Log.w(self.logTag, "Unknown capture data format. Cannot preview.");
        } else {
            // The SurfaceHolder path takes priority; the Surface path below runs only when no
            // holder is set. The scaled copy fills the whole surface frame, so the aspect ratio
            // follows the surface.
            if (self.surfaceHolder != null && self.previewing) {
                // lockCanvas returns null when the surface is not valid; the frame is then skipped
                // for preview only.
                Canvas canvas = self.surfaceHolder.lockCanvas();
                if(canvas != null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            self.previewBitmap,
                            self.surfaceHolder.getSurfaceFrame().width(),
                            self.surfaceHolder.getSurfaceFrame().height(),
                            self.previewHighQuality
                    );
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    self.surfaceHolder.unlockCanvasAndPost(canvas);
                } else {
                    Log.w(self.logTag, "Can not lock canvas. Probably activity is paused.");
                }
            }
            if (self.surfaceHolder == null && self.surface != null && self.previewing) {
                // lockHardwareCanvas gives a canvas the size of the surface, which is used as the
                // scale target here.
                Canvas canvas = self.surface.lockHardwareCanvas();
                if(canvas != null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            self.previewBitmap,
                            canvas.getWidth(),
                            canvas.getHeight(),
                            self.previewHighQuality
                    );
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    self.surface.unlockCanvasAndPost(canvas);
                } else {
                    Log.w(self.logTag, "Can not lock canvas. Probably activity is paused.");
                }
            }

            // Only the RecordSession path is fed from here; the other recorder gets the stream
            // control directly in startRecord.
            if (self.useNewRecorder) {
                final RecordSession session = self.recordSession;
                if (session != null) {
                    // Queue the frame to the video encoder.
                    final Bitmap frame = self.previewBitmap;
                    final Encoder videoEncoder = session.videoEncoder;
                    if (videoEncoder != null) {
                        final FrameEncoder frameEncoder = (FrameEncoder) videoEncoder;
                        final Queue<Bitmap> queue = frameEncoder.encodeQueue;
                        if (queue == null) {
                            Log.w(frameEncoder.tag, "Encode queue is null..");
                        } else {
                            // The bitmap object itself is queued, not a copy, and previewBitmap
                            // keeps pointing at it until the next frame replaces the field.
                            queue.add(frame);
                        }
                    }
                }
            }

            // A pending picture is compressed as PNG (PNG ignores the quality 100) and appended to
            // the file. On an IOException the method returns with pictureFile still set, so the
            // next frame tries again. On success both state callbacks get onPictureCompleted and
            // the request is cleared.
            if (self.pictureFile != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                self.previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                try (FileOutputStream fos = new FileOutputStream(self.pictureFile, true)) {
                    fos.write(baos.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (self.stateCallback != null) {
                    self.stateCallback.onPictureCompleted();
                }
                if (self.stateCallback2 != null) {
                    self.stateCallback2.onPictureCompleted();
                }
                self.pictureFile = null;
            }
        }
    }

    /**
     * Stops and drops the recorder of the path used when useNewRecorder is false; CodecCallback
     * calls it when the codec cannot be used.
     */
    public static void releaseVideoRecorder(final UvcCamera me) {
        if (me.videoRecorder != null) {
            me.videoRecorder.recorder.stop();
            me.videoRecorder = null;
        }
    }

    /**
     * Lowers one quality level per call, and only while the previous frame is still pending.
     * Preview filtering goes first, then capture-data filtering, then frame rate. For example,
     * three frames that arrive while processing lags turn off previewHighQuality, then
     * captureDataHighQuality, then frameRateHigh; from then on onFrame drops frames while one is
     * pending, until startCapture restores all three.
     */
    public static void lowerQuality(final UvcCamera me) {
        if (!me.frameReady &&
                (me.previewHighQuality || me.captureDataHighQuality || me.frameRateHigh)) {
            if (me.previewHighQuality) {
                Log.w(me.logTag, "To lower quality of preview.");
                me.previewHighQuality = false;
            } else if (me.captureDataHighQuality) {
                Log.w(me.logTag, "To lower quality of capture data.");
                me.captureDataHighQuality = false;
            } else if (me.frameRateHigh) {
                Log.w(me.logTag, "To lower quality of frame rate.");
                me.frameRateHigh = false;
            }
        }
    }

    /**
     * Stop Preview.
     */
    public void stopPreview() {
        // Only the flag and the callbacks change; streaming goes on, so data callbacks, recording
        // and pictures keep working.
        if (previewing) {
            Log.d(logTag, "Stop preview.");
            previewing = false;

            if (stateCallback != null) {
                stateCallback.onPreviewStopped();
            }
            if (stateCallback2 != null) {
                stateCallback2.onPreviewStopped();
            }
        } else {
            Log.d(logTag, "Already stopped preview.");
        }
    }

    /**
     * Picks the first connected device whose vendor and product ids match a profile. Profiles are
     * tried in declaration order, so an earlier profile wins when both are connected; usbDevice
     * becomes null when nothing matches.
     */
    public final void refreshDevice() {
        HashMap<String, UsbDevice> devices;
        UsbDevice device = null;
        Iterator<UsbDevice> iterator;

        devices = usbManager.getDeviceList();
        iterator = devices.values().iterator();
        for (DeviceProfile deviceType : DeviceProfile.values()) {
            while (iterator.hasNext()) {
                device = iterator.next();
                if (deviceType.vendorId == device.getVendorId() &&
                    deviceType.productId == device.getProductId()) {
                    // Match found.
                    break;
                }
                // Reset on every miss, so an exhausted scan ends with null instead of the last
                // device seen.
                device = null;
            }
            if (device != null) {
                // Match found.
                break;
            }
            // The inner loop used up the iterator, so a fresh one is needed for the next profile.
            iterator = devices.values().iterator();
        }
        usbDevice = device;
    }

    /**
     * Register USB receiver.
     *
     * @param obj owner key
     */
    public void registerUsbReceiver(Object obj) {
        // Registering an owner resets its flags even when the key is already present.
        openStates.put(obj, new Boolean[]{false, false});
        // Brings back the capture thread after releaseCamera or finalize quit it.
        startCaptureThread();
        // The short-circuit skips the reference check while no receiver exists; once the weak
        // reference is cleared, a new receiver is registered.
        if (usbReceiver == null || receiverRef.get() == null) {
            // Listens for the app-local permission action that onRequestPermissionsResult sends
            // through its PendingIntent, and for device attach and detach.
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usbReceiver = new UvcCameraReceiver(this);
            // From Android 14 on, a receiver of the app's own permission broadcast must say it is
            // not exported; the flag exists from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
            receiverRef = new WeakReference<>(usbReceiver);
        } else {
            Log.w(logTag, "Already register usb receiver.");
        }
    }

    /**
     * This and the next three lookups need a non-null usbDevice and return the matching profile's
     * own list, or null when no profile matches the device ids.
     */
    public List<String> getFormatNames() {
        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                return deviceType.formatNames;
            }
        }
        return null;
    }


    public List<String> getFocusModes() {
        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                return deviceType.focusModes;
            }
        }
        return null;
    }

    public List<String> getIndicatorModes() {
        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                return deviceType.indicatorModes;
            }
        }
        return null;
    }

    public List<String> getPowerLineFrequencyModes() {
        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                return deviceType.powerLineFrequencyModes;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, a missing device gives null here instead of an exception. The loop
     * does not break, but the id pairs differ, so at most one profile matches.
     */
    public String getDeviceModel() {
        String deviceModel = null;
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
            return deviceModel;
        }

        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                deviceModel = deviceType.modelName;
            }
        }
        return deviceModel;
    }

    /**
     * Open UVC device.
     *
     * @return If true, will be successful.
     */
    public boolean openDevice() {
        // Serializes opening against closeUvcDevice; the finally block releases the lock on every
        // return path.
        lock.lock();
        try {
            // refreshDevice has to have found a matching device first.
            if (usbDevice == null || usbManager == null) {
                Log.e(logTag, "Not found USB Device or Manager.");
                return false;
            }
            // A second call while a session exists returns false instead of opening another
            // session.
            if (cameraSession != null || uvcCamera != null) {
                Log.w(logTag, "Already init.");
                return false;
            }

            try {
                uvcLibrary = CameraManager.getInstance(context);
                UsbJNI.n003(uvcLibrary.usbManager.context);

                // The context has to be a ContextWrapper for this cast.
                cameraSession = uvcLibrary.openSession((ContextWrapper) context, 0L);
                uvcCamera = cameraSession.stream;
                // On failure the library is released and uvcLibrary set back to null, so
                // startCapture keeps refusing to run.
                if (uvcCamera == null || cameraSession == null) {
                    Log.e(logTag, "Can not get UvcDevice.");
                    uvcCamera = null;
                    cameraSession = null;
                    uvcLibrary.release();
                    uvcLibrary = null;
                    return false;
                } else if (isProblematicDevice()) {
                    final CameraSession session = cameraSession;
                    String platform = getBoardPlatform();
                    UsbJNI.configure(session.device.nativeHandle, "ro.board.platform", platform);
                }
            } catch (LibraryException e) {
                e.printStackTrace();
                return false;
            }

            // Each open resets every control to the device default. An IOException is only printed
            // and the open still counts as a success.
            try {
                logSettings("## init uvc property start ##");
                applyDefaultSettings();
                logSettings("## init uvc property end ##");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The runnable is posted to the main looper, so it runs on the main thread and not
            // inside this locked block.
            if(stateCallback2 != null) {
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new CameraOpenedRunnable(this));
            }
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * The cast needs an Activity. The result reaches onRequestPermissionsResult with code 4146
     * only if the app forwards it there.
     */
    public final void requestCameraPermission() {
        if (!hasCameraPermission()) {
            ((Activity)context).requestPermissions(cameraPermissions, 4146);
        }
    }

    /**
     * Opens audio capture at 44100 Hz without auto restart. On a LibraryException it retries once
     * with autoRestart on; if that also fails, the controller is closed and audioRecorder left
     * null, so startRecord builds its recorder without audio.
     */
    public final void startAudioRecording() {
        CodecCallback callback = new CodecCallback();
        try {
            audioRecorder = new CameraController();
            audioRecorder.audioCapture.autoRestart = false;
            audioRecorder.audioCapture.recordAudio = true;
            audioRecorder.open(44100, 2, 2, callback);
        } catch (LibraryException e) {
            Log.w(logTag, "restart camcorder");
            audioRecorder.audioCapture.autoRestart = true;
            try {
                audioRecorder.open(44100, 2, 2, callback);
            } catch ( LibraryException e2 ) {
                e2.printStackTrace();
                audioRecorder.close();
                audioRecorder = null;
            }
        }
    }

    /**
     * Start Capture.
     *
     * @return 0 if started or permission was requested, -1 on failure.
     */
    public int startCapture() {
        int result = 0;

        // Without the permissions it asks for them and returns 0 rather than -1; capture then
        // starts later from onRequestPermissionsResult once all are granted.
        if (!hasPermissions(capturePermissions)) {
            requestPermissionsIfNeeded( capturePermissions, 4145 );
            Log.w(logTag, "Note:It has not been permitted capture yet. Be sure to permit it.");
            return 0;
        } else if (uvcLibrary == null) {
            Log.e(logTag, "Can not start capture.");
            return -1;
        } else if (isCapturing()) {
            Log.w(logTag, "Already capture started.");
            return -1;
        }

        // A new capture starts at full quality whatever lowerQuality did during the last one.
        previewHighQuality = true;
        captureDataHighQuality = true;
        frameRateHigh = true;
        frameReady = true;

        try {
            if (!useNewRecorder) {
                startAudioRecording();
            }

            // cinfo differs from captureInfo only when scaleCapture is on, and the stream is
            // opened at cinfo.
            final int[] cinfo = adjustCaptureSize(captureInfo);
            // Both bitmap formats stream MJPEG, yuy2 streams uncompressed, h264 streams H264, and
            // "Unknown" or any other string falls back to MJPEG. The interval comes from the fps,
            // for example 30 gives 333333.
            int type = -1;
            switch (pixelFormat) {
                case "rgb565":
                case "argb8888":
                    type = 0;
                    break;
                case "yuy2":
                    type = 1;
                    break;
                case "h264":
                    type = 2;
                    break;
                case "Unknown":
                    type = 3;
                    break;
                default:
                    break;
            }
            UvcVideoStream.StreamFormat format;
            switch (type) {
                case 0:
                    format = new UvcVideoStream.StreamFormat(UvcVideoStream.CompressionType.MJPEG,
                            cinfo[0], cinfo[1], getFrameInterval(cinfo[2]));
                    break;
                case 1:
                    format = new UvcVideoStream.StreamFormat(UvcVideoStream.CompressionType.UNCOMPRESSED,
                            cinfo[0], cinfo[1], getFrameInterval(cinfo[2]));
                    break;
                case 2:
                    format = new UvcVideoStream.StreamFormat(UvcVideoStream.CompressionType.H264,
                            cinfo[0], cinfo[1], getFrameInterval(cinfo[2]));
                    final UvcVideoStream h264Stream = uvcCamera.device;
                    if (h264Stream == null) {
                        throw new IllegalStateException();
                    }
                    // Only H264 streams have the library's fast path switched off before
                    // streaming.
                    h264Stream.fastPath = false;
                    break;
                default:
                    format = new UvcVideoStream.StreamFormat(UvcVideoStream.CompressionType.MJPEG,
                            cinfo[0], cinfo[1], getFrameInterval(cinfo[2]));
                    break;
            }
            final UvcCameraControl control = uvcCamera;
            final FrameCallback frameCallback = new FrameCallback();
            final UvcVideoStream stream = control.device;
            if (stream == null) {
                throw new IllegalStateException();
            }
            try {
                // The listener is set before streaming starts, so the first frame already reaches
                // FrameCallback.
                control.listener = frameCallback;
                stream.startStreaming(format, cinfo[0], cinfo[1], fastRgb565, control.new ErrorCallback());
            } catch (UsbException e) {
                // Wrapping the USB failure lets the single catch below turn every start failure
                // into -1.
                throw new LibraryException(e);
            }
            // Listeners hear onCaptureStarted only after startStreaming returned without an
            // exception.
            if (stateCallback != null) {
                stateCallback.onCaptureStarted();
            }
            if (stateCallback2 != null) {
                stateCallback2.onCaptureStarted();
            }
        } catch (LibraryException e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    /**
     * Bridges the stream control's frame and error events back to this camera.
     */
    public class FrameCallback implements UvcCameraControl.CameraListener {
        /** The camera whose frames these are. */
        public final UvcCamera camera = UvcCamera.this;

        @Override
        public void onFrame(UvcCameraControl.UsbHandle h) throws LibraryException {
            // lowerQuality runs before the skip test, so a frame that arrives while one is pending
            // first drops a quality level. Frames are skipped only after the frame rate level is
            // gone.
            lowerQuality(UvcCamera.this);
            if (!frameReady && !frameRateHigh) {
                Log.w(logTag, "The frame was skipped because the processing is heavy.");
                return;
            }
            // Marks a frame as pending until setFrameReady stores true again.
            frameReady = false;
            final UvcVideoStream.FrameBuffer buffer = h.frameBuffer;
            // The bytes are cloned so the posted runnable holds its own copy apart from the
            // library's buffer. A missing buffer gives null data, length 0 and timestamp -1; the
            // timestamp is also -1 while the control is not ready.
            final byte[] cdata = buffer == null ? null : buffer.getData().clone();
            final long timestamp = ((buffer != null && uvcCamera.ready) ? buffer.timestamp : -1L);
            final int length = buffer == null ? 0 : buffer.getLength();
            captureHandler.post(new FrameWriteRunnable(this, cdata, timestamp, length));
        }

        @Override
        public void onError(Throwable e) {
            // On a stream error the recording is stopped with a full close, then preview, then
            // capture, so the recorder stops before the stream.
            e.printStackTrace();
            stopRecord( false );
            stopPreview();
            stopCapture();
        }
    }

    /**
     * Result listener for the audio controller. Only a CANNOT_USE_CODEC LibraryException drops the
     * video recorder; other errors are just printed.
     */
    public class CodecCallback implements CameraController.ResultListener {
        @Override
        public void onResult(CameraController.RequestToken token) throws LibraryException {}

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            if (e instanceof LibraryException &&
                    ErrorCode.CANNOT_USE_CODEC == ((LibraryException)e).error ) {
                releaseVideoRecorder(UvcCamera.this);
            }
        }
    }

    /**
     * Stop Capture.
     */
    public void stopCapture() {
        // Does nothing unless the stream control reports open, so repeated calls are harmless.
        if (!isCapturing()) {
            Log.d(logTag, "Already stopped capture.");
            return;
        }

        // Both recorders are released before streaming stops.
        if (videoRecorder != null) {
            videoRecorder.recorder.stop();
            videoRecorder = null;
        }
        if (audioRecorder != null) {
            audioRecorder.close();
            audioRecorder = null;
        }

        // A control without a stream throws IllegalStateException, which is not caught here.
        final UvcVideoStream stream = uvcCamera.device;
        if (stream == null) {
            throw new IllegalStateException();
        }
        stream.stopStreaming();

        if (stateCallback != null) {
            stateCallback.onCaptureStopped();
        }
        if (stateCallback2 != null) {
            stateCallback2.onCaptureStopped();
        }
    }

    /**
     * Start Record.
     *
     * @param file Output MP4 file.
     * @return 0 on success, -1 on failure.
     */
    public int startRecord(File file) {
        // The file must be non-null, must not exist, must not be a directory, and its path must
        // end in ".mp4".
        if (file == null) {
            Log.e(logTag, "Argument error.(" + file + ")");
            return -1;
        } else if (file.exists()) {
            Log.e(logTag, "Argument error. Already file exists.");
            return -1;
        } else if (file.isDirectory()) {
            Log.e(logTag, new StringBuilder("Argument error. ").append(file.getPath()).append(" is directory.").toString());
            return -1;
        } else if (!file.getPath().endsWith(".mp4")) {
            Log.e(logTag, new StringBuilder("Argument error. ").append(file.getPath()).append(" is invalid extension.").toString() );
            return -1;
        }

        // Used only by the CameraConnection path to mark a failed start.
        boolean recording = true;
        final UvcCameraControl owner = uvcCamera;
        // Recording needs an open stream control, so openDevice must have succeeded.
        if (owner == null || !owner.isOpen()) {
            Log.e(logTag, "Can not start record.");
            return -1;
        }

        // Only formats whose frames become bitmaps can be recorded, because the encoder is fed
        // previewBitmap.
        switch (pixelFormat) {
            case "rgb565":
            case "argb8888":
            case "yuy2":
                break;
            default:
                Log.e(logTag, new StringBuilder("Unable to record format. ").append(pixelFormat).toString());
                return -1;
        }

        // Each recorder path checks its own active state, so a second start returns -1.
        if (useNewRecorder) {
            if (recordSession != null && recordSession.isActive()) {
                Log.e(logTag, "Already start record.");
                return -1;
            }
        } else {
            if (videoRecorder != null && videoRecorder.recorder.recording) {
                Log.e(logTag, "Already start record.");
                return -1;
            }
        }

        if (useNewRecorder) {
            // The encoder is sized from captureInfo, which is also the size of the bitmaps
            // deliverFrame queues, since scaled frames are brought back to captureInfo.
            adjustCaptureSize(captureInfo);
            try {
                // The session is stored in the field before it is configured, so the catch block
                // can stop its encoders.
                final RecordSession session = new RecordSession(file, 0, context);
                recordSession = session;
                final int width = captureInfo[0];
                final int height = captureInfo[1];
                final int fps = captureInfo[2];
                final Encoder videoEncoder = session.videoEncoder;
                if (videoEncoder == null) {
                    Log.e(session.tag, "Video Encoder is null.");
                } else if (videoEncoder instanceof FrameEncoder) {
                    final FrameEncoder frameEncoder = (FrameEncoder) videoEncoder;
                    frameEncoder.width = width;
                    frameEncoder.height = height;
                    frameEncoder.frameRate = fps;
                } else {
                    Log.w(session.tag, "Video Encoder is Unknown...");
                }
                // All encoders are prepared before any is started.
                if (recordSession.videoEncoder != null) {
                    recordSession.videoEncoder.prepare();
                }
                if (recordSession.audioEncoder != null) {
                    recordSession.audioEncoder.prepare();
                }
                if (recordSession.videoEncoder != null) {
                    recordSession.videoEncoder.start();
                }
                if (recordSession.audioEncoder != null) {
                    recordSession.audioEncoder.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (stateCallback != null) {
                    stateCallback.onRecordStarted();
                    stateCallback.onRecordStopped();
                }
                if (stateCallback2 != null) {
                    stateCallback2.onRecordStarted();
                    stateCallback2.onRecordStopped();
                }
                // recordSession stays null when the session itself could not be made.
                if (recordSession != null) {
                    if (recordSession.videoEncoder != null) {
                        recordSession.videoEncoder.stop();
                    }
                    if (recordSession.audioEncoder != null) {
                        recordSession.audioEncoder.stop();
                    }
                    recordSession.videoEncoder = null;
                    recordSession.audioEncoder = null;
                }
                recordSession = null;
                return -1;
            }
        } else {
            try {
                // The audio controller is handed over only when it exists and its capture has not
                // started yet.
                if (audioRecorder != null && !audioRecorder.audioCapture.started) {
                    videoRecorder = new CameraConnection(owner, audioRecorder);
                } else {
                    videoRecorder = new CameraConnection(owner, null);
                }
                final CameraConnection recorder = videoRecorder;
                recorder.openFile(file.getPath());
                recorder.setFrameRateLimit(captureInfo[2]);
                recorder.start();
            } catch (LibraryException e) {
                e.printStackTrace();
                recording = false;
            }

            // A failed start gets the same started and stopped pair, and the recorder is stopped
            // and dropped before -1.
            if (!recording) {
                if (stateCallback != null) {
                    stateCallback.onRecordStarted();
                    stateCallback.onRecordStopped();
                }
                if (stateCallback2 != null) {
                    stateCallback2.onRecordStarted();
                    stateCallback2.onRecordStopped();
                }
                videoRecorder.recorder.stop();
                videoRecorder = null;
                return -1;
            }
        }

        // Only one timer exists at a time, so recordStartTime is not reset while a timer runs. The
        // Timer is a daemon thread; its task runs at once and then every timerPeriod ms until
        // stopRecord cancels it.
        if (recordTimer == null) {
            recordTimer = new Timer(true);
            recordTimer.schedule(new CheckTimerTask(this, file), 0L, timerPeriod);

            recordStartTime = System.currentTimeMillis();
        }
        if (stateCallback != null) {
            stateCallback.onRecordStarted();
        }
        if (stateCallback2 != null) {
            stateCallback2.onRecordStarted();
        }

        return 0;
    }

    /**
     * Runs "getprop ro.board.platform" as a child process and returns the first line of its
     * output. For example, output "abc" becomes "abc\r\n" in ret and "abc" after the split. An
     * IOException or an interruption leaves the text read so far.
     */
    public final String getBoardPlatform() {
        String ret = "";
        Runtime runtime = Runtime.getRuntime();
        String cmd = "getprop ro.board.platform";
        Log.d("Utils", "execCommand:" + cmd);
        try {
            Process process = runtime.exec(cmd);

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String echo = in.readLine();
                if (echo == null) {
                    break;
                }
                Log.e("Utils", "result:" + ret);

                ret += echo + "\r\n";
            }
            in.close();

            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Falls back to an empty platform name.
        }

        // Splitting on "\r\n" and then on the line separator keeps only the first line. An empty
        // ret splits to a single empty string, so the result is "" and no exception is thrown.
        return ret.split("\r\n")[0].split(System.getProperty("line.separator"))[0];
    }

    /**
     * Compares only the platform string against the HostDevice table; manufacturer and hardware
     * are only logged. True only when a matching entry is marked unsupported, and both entries in
     * the table are marked supported.
     */
    public final boolean isProblematicDevice() {
        String manufacturer = Build.MANUFACTURER;
        String chipset_platform = getBoardPlatform();
        String chipset_hardware = Build.HARDWARE;
        Log.d(logTag, new StringBuilder("manufacturer:").append(manufacturer).append(", platform:").append(chipset_platform).append(", chipset:").append(chipset_hardware).toString());

        for (HostDevice hostDevice : HostDevice.values()) {
            if (hostDevice.chipsetPlatform.equals(chipset_platform)) {
                if (!hostDevice.supported) {
                    Log.w(logTag, "This is problematic host device and not supported by camera library.");
                    return true;
                }
                Log.d(logTag, "This is problematic host device. However, it is supported by camera library.");
                break;
            }
        }
        return false;
    }

    /**
     * A null device gives false; otherwise a device matches when its vendor and product ids equal
     * a profile's.
     */
    public final boolean isSupportedDevice(UsbDevice device) {
        if (device != null) {
            for (DeviceProfile deviceType : DeviceProfile.values()) {
                if (deviceType.vendorId == device.getVendorId() &&
                        deviceType.productId == device.getProductId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Close UVC device.
     *
     * @param obj owner key
     * @param exited if true, the legacy recorder device is not closed
     */
    public void closeUvcDevice(final Object obj, boolean exited) {
        Log.d(logTag, "closeUvcDevice2()");

        lock.lock();
        try {
            // This owner's flags are cleared before the others are checked, so the caller never
            // holds back its own close.
            openStates.put(obj, new Boolean[]{false, false});
            boolean isAllClosed = true;
            for (Map.Entry<Object, Boolean[]> entry : openStates.entrySet()) {
                Boolean[] booleans = entry.getValue();
                if (booleans[0]) {
                    Log.d(logTag, "It ended normally. However UsbHidControl is still in use.");
                    isAllClosed = false;
                    break;
                }
            }
            if (!isAllClosed) {
                return;
            }

            // Nothing is open, so a repeated close returns here.
            if (uvcLibrary == null) {
                return;
            }

            // Recording, preview and capture are stopped before the interface is closed and the
            // library released. exited becomes stopRecord's onlyFile flag.
            stopRecord(exited);
            stopPreview();
            stopCapture();

            if (cameraSession != null) {
                UsbJNI.closeInterface(cameraSession.device.nativeHandle);
            }
            uvcLibrary.release();
            UsbJNI.n006(uvcLibrary.usbManager.context);

            // Nulling these three makes openDevice accept a new open and makes startCapture refuse
            // until then.
            uvcLibrary = null;
            cameraSession = null;
            uvcCamera = null;

            // White balance memory, data callbacks and output targets are reset so a later open
            // starts fresh; the two state callbacks are kept.
            whiteBalanceMode = "Unknown";

            captureDataCallback = null;
            surfaceHolder = null;
            captureDataCallback2 = null;
            surface = null;
            if (stateCallback2 != null) {
                stateCallback2.onCameraClosed();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * With scaling off the input array itself is returned, so writes to the result change
     * captureInfo. With scaling on, a copy is made, and only the first profile's model is
     * special-cased; any other model gets an unchanged copy. The method then needs a connected
     * device with a profile model, because the switch reads that model.
     */
    public final int[] adjustCaptureSize (final int[] scaleSize) {
        // To ensure high quality capture.
        final int[] ratio = {0, 0, 0};
        final String model;

        if (scaleSize == null) {
            Log.e(logTag, "Invalid capture info.");
            return null;
        } else if (!scaleCapture) {
            return scaleSize;
        }
        // The input may have at most three elements, the size of ratio.
        System.arraycopy(scaleSize, 0, ratio, 0, scaleSize.length);

        model = getDeviceModel();
        switch (model) {
            case "BT-35E":
                HashMap<String, List<int[]>> supported = null;
                // The request's aspect ratio, for example 640/480 = 4/3.
                final float whRatio = (float)scaleSize[0] / scaleSize[1];

                for (DeviceProfile device : DeviceProfile.values()) {
                    if (device.vendorId == usbDevice.getVendorId() &&
                            device.productId == usbDevice.getProductId()) {
                        supported = device.getResolutionsByFormat();
                        break;
                    }
                }
                // Pick the widest resolution with the same aspect ratio and frame rate.
                for (int[] resolutions : supported.get(pixelFormat)) {
                    // A candidate needs the same aspect ratio and fps and a larger width than the
                    // best so far, so the result is never narrower than requested. For 640x480 at
                    // 15 fps in rgb565, 2592x1944 at 15 qualifies and is returned, while 1280x720
                    // fails the ratio test. Float equality holds for exact ratios such as 4:3,
                    // because both quotients round the same way.
                    if ((float)resolutions[0] / resolutions[1] == whRatio &&
                            ratio[0] < resolutions[0] && ratio[2] == resolutions[2]) {
                        System.arraycopy(resolutions, 0, ratio, 0, resolutions.length);
                    }
                }
                return ratio;
            default:
                break;
        }
        Log.d(logTag, "Not change capture quailty.");
        return ratio;
    }

    /**
     * Returns the profile's resolution list for a format name as {width, height, fps} triples, or
     * null when the profile lacks that format. A device that matches a profile is required.
     */
    public List<int[]> getResolutions(String format) {
        HashMap<String, List<int[]>> resolutions = null;

        for (DeviceProfile deviceType : DeviceProfile.values()) {
            if (deviceType.vendorId == usbDevice.getVendorId() &&
                    deviceType.productId == usbDevice.getProductId()) {
                resolutions = deviceType.resolutionsByFormat;
                break;
            }
        }
        return resolutions.get(format);
    }

    /**
     * Release UvcCamera.
     *
     * @param obj owner key
     */
    public void releaseCamera(Object obj) {
        // The device is closed for this owner before the owner is dropped. The receiver,
        // device-state callbacks and capture thread are released only when the last owner is gone.
        // registerUsbReceiver starts a new capture thread for the next client.
        closeUvcDevice(obj, false);

        // The owner is removed only after closeUvcDevice has run its check with this owner's flags
        // cleared.
        openStates.remove(obj);
        if (!openStates.isEmpty()) {
            Log.d(logTag, "It ended normally. However UsbCdcControl is still in use.");
        } else {
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }

            deviceStateCallbacks.clear();

            if (captureThread != null && captureThread.isAlive()) {
                // quitSafely lets messages already due, such as posted frames, finish before the
                // loop ends.
                captureThread.quitSafely();
            }
            // Nulling both lets startCaptureThread build a new thread, since a quit thread cannot
            // be started again.
            captureThread = null;
            captureHandler = null;
        }
    }

    /**
     * Stop Record.
     *
     * @param onlyFile if true, the legacy recorder device is not closed
     */
    public void stopRecord(boolean onlyFile) {
        // With the RecordSession path the encoders are stopped and the session dropped. With the
        // other path, onlyFile true skips recorder.stop and only drops the reference.
        if (useNewRecorder) {
            final RecordSession session = recordSession;
            if (session == null) {
                Log.w(logTag, "Already stop record.");
                return;
            }
            if (session.videoEncoder != null) {
                session.videoEncoder.stop();
            }
            if (session.audioEncoder != null) {
                session.audioEncoder.stop();
            }
            recordSession.videoEncoder = null;
            recordSession.audioEncoder = null;
            recordSession = null;
        } else {
            if (videoRecorder == null) {
                Log.w(logTag, "Already stop record.");
                return;
            }
            if (!onlyFile) {
                videoRecorder.recorder.stop();
            }
            videoRecorder = null;
        }

        // The timer is cancelled, and onRecordStopped fires, only when a recording was found; the
        // early returns above skip both.
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (stateCallback != null) {
            stateCallback.onRecordStopped();
        }
        if (stateCallback2 != null) {
            stateCallback2.onRecordStopped();
        }
    }

    /**
     * These static accessors give code that holds a UvcCamera access to its fields and helpers.
     */
    public static Handler getCaptureHandler(UvcCamera me) {
        return me.captureHandler;
    }

    public static boolean checkSupportedDevice(final UvcCamera me, final UsbDevice device) {
        return me.isSupportedDevice(device);
    }

    public static boolean checkStorageLow(final UvcCamera me, final File file) {
        return me.isStorageLow(file);
    }

    /**
     * Stores and returns the flag; true clears the pending mark that makes onFrame skip frames at
     * the lowest quality level.
     */
    public static boolean setFrameReady(final UvcCamera me, boolean flag) {
        return (me.frameReady = flag);
    }

    public static CaptureStateCallback2 getStateCallback2(UvcCamera me) {
        return me.stateCallback2;
    }

    public static void refreshDevice(UvcCamera me) {
        me.refreshDevice();
    }

    public static boolean checkSdkCompatible(UvcCamera me) {
        return me.isSdkCompatible();
    }

    public static UsbDevice getUsbDevice(UvcCamera me) {
        return me.usbDevice;
    }

    public static UsbManager getUsbManager(UvcCamera me) {
        return me.usbManager;
    }

    public static long getRecordStartTime(UvcCamera me) {
        return me.recordStartTime;
    }

    public static Context getContext(UvcCamera me) {
        return me.context;
    }

    public static boolean isFrameReady(UvcCamera me) {
        return me.frameReady;
    }

    public static boolean isFrameRateHigh(UvcCamera me) {
        return me.frameRateHigh;
    }

    public static String getLogTag(UvcCamera me) {
        return me.logTag;
    }

    // Frame interval in 100 ns units.
    public final int getFrameInterval(int fps) {
        // For example, 15 fps gives 666666, which is 66.7 ms. Rates not listed, such as 25, fall
        // back to the 30 fps value 333333.
        int frameInterval = 0;
        switch (fps) {
            case 60:
                frameInterval = 166666;
                break;
            case 30:
                frameInterval = 333333;
                break;
            case 20:
                frameInterval = 500000;
                break;
            case 15:
                frameInterval = 666666;
                break;
            case 10:
                frameInterval = 1000000;
                break;
            case 5:
                frameInterval = 2000000;
                break;
            case 2:
                frameInterval = 5000000;
                break;
            case 1:
                frameInterval = 10000000;
                break;
            default:
                frameInterval = 333333;
                break;
        }
        return frameInterval;
    }

    /**
     * Builds a bitmap from one frame. Both bitmap formats decode compressed data with
     * BitmapFactory, preferring RGB_565 or ARGB_8888, unless fastRgb565 copies raw pixels. yuy2
     * expects RGBA bytes already converted, and h264 and unknown formats return null.
     * BitmapFactory also returns null when the data cannot be decoded, and deliverFrame checks for
     * that.
     */
    public final Bitmap decodeFrame(final byte[] cdata, final int w, final int h, final String format){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        int type = -1;
        switch (format) {
            case "rgb565":
                type = 0;
                break;
            case "argb8888":
                type = 1;
                break;
            case "yuy2":
                type = 2;
                break;
            case "h264":
                type = 3;
                break;
            case "Unknown":
                type = 4;
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
                if(fastRgb565) {
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    // copyPixelsFromBuffer needs at least w*h*2 bytes for RGB_565, for example
                    // 614400 bytes at 640x480.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(cdata));
                } else {
                    ByteArrayInputStream stream = new ByteArrayInputStream(cdata);
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // The Rect argument is the decoder's padding output, so the decoded size comes
                    // from the data itself and not from w and h.
                    bitmap = BitmapFactory.decodeStream(stream, new Rect(0, 0, w, h), options);
                }
                break;
            case 1:
                ByteArrayInputStream stream = new ByteArrayInputStream(cdata);
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(stream, new Rect(0, 0, w, h), options);
                break;
            case 2:
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Needs w*h*4 bytes, for example 1228800 at 640x480.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(cdata));
                break;
            case 3:
                // H264 is not decoded.
                break;
            default:
                Log.e(logTag, "Unknown format." + format);
                break;
        }
        return bitmap;
    }

    public void setCaptureSize(int width, int height) {
        // While capturing, a call is accepted only when the size is unchanged. No check against
        // the profile's resolutions is made here.
        if (isCapturing() && (width != captureInfo[0] || height != captureInfo[1])) {
            Log.e(logTag, "Can not set property. Because capture started.");
            return;
        }
        captureInfo[0] = width;
        captureInfo[1] = height;
    }

    /**
     * On request permissions result.
     *
     * @param requestCode request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each permission result goes to every registered callback. For code 4145 capture then
        // starts only if every result is granted; for example {GRANTED, DENIED} breaks at index 1
        // and starts nothing. An empty result, which a cancelled request gives, also starts
        // nothing.
        switch (requestCode) {
            case 4145:
                for(int i = 0 ; i < grantResults.length ; i++) {
                    Iterator it = permissionCallbacks.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry)it.next();
                        PermissionGrantResultCallback callback = (PermissionGrantResultCallback)pairs.getValue();
                        callback.onPermissionGrantResult(permissions[i],grantResults[i]);
                    }
                }

                // The loop breaks on the first denial and calls startCapture only on reaching the
                // last index.
                for (int i = 0; i < grantResults.length; i++) {
                    if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                        break;
                    }
                    if (grantResults.length - 1 == i) {
                        startCapture();
                    }
                }

                break;
            case 4146:
                for(int i = 0 ; i < grantResults.length ; i++) {
                    Iterator it = permissionCallbacks.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry)it.next();
                        PermissionGrantResultCallback callback = (PermissionGrantResultCallback)pairs.getValue();
                        callback.onPermissionGrantResult(permissions[i],grantResults[i]);
                    }
                }
                // Apps targeting Android 12 or later must state the mutability of a PendingIntent,
                // so FLAG_MUTABLE is used then and 0 otherwise.
                int targetVersion = context.getApplicationInfo().targetSdkVersion;
                int flag = 0;
                if (Build.VERSION_CODES.S <= targetVersion) {
                    flag = PendingIntent.FLAG_MUTABLE;
                }
                // The broadcast is limited to this package and carries the action that the
                // receiver from registerUsbReceiver listens for. The USB permission request
                // follows whatever the camera permission result was, and usbDevice must be set.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()), flag);
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                break;
        }

    }

    /**
     * Registers a permission callback by which
     * the results of permission requests are reported.
     *
     * @param obj owner key
     * @param callback target callback
     */
    public void registerPermissionCallback(Object obj, PermissionGrantResultCallback callback) {
        // One callback per owner key; a second registration for the same key is ignored with a
        // warning.
        if (callback == null) {
            Log.w(logTag, "Cannot register PermissionGrantResultCallback. This is null.");
        } else if (!permissionCallbacks.containsKey(obj)) {
            permissionCallbacks.put(obj, callback);
        } else {
            Log.w(logTag, "Already register PermissionGrantResultCallback.");
        }
    }

    /**
     * The cast needs the context to be an Activity.
     */
    public final void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        if (!hasPermissions(permissions)) {
            ((Activity)context).requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Returns true only when the callback was newly added; a duplicate, judged by equals, or null
     * gives false.
     */
    public boolean registerDeviceStateCallback(UsbDeviceStateCallback callback) {
        if (callback == null) {
            Log.w(logTag, "Cannot register UsbDeviceStateCallback. This is null.");
        } else if (!deviceStateCallbacks.contains(callback)) {
            deviceStateCallbacks.add(callback);
            return true;
        } else {
            Log.w(logTag, "Already register UsbDeviceStateCallback.");
        }
        return false;
    }

    /**
     * Free space is available bytes over total bytes as a percentage, and below 10 counts as low.
     * For example, 3 GB free of 64 GB is about 4.7 percent, so true. The file needs a parent
     * directory in its path.
     */
    public final boolean isStorageLow(final File file) {
        final StatFs statFs = new StatFs(file.getParentFile().getAbsolutePath());
        final float freeSpacePercent = (float)statFs.getAvailableBytes() / statFs.getTotalBytes() * 100.0f;

        if (freeSpacePercent < 10.0f) {
            Log.e(logTag, "Storage is low space. (less than " + freeSpacePercent + "[%])");
            return true;
        }
        Log.d(logTag, "Storage space is " + freeSpacePercent + "[%])");
        return false;
    }

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public final boolean hasPermissions(String[] permissions) {
        final Queue<String> granted = new LinkedList<String>();
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED ==
                    context.checkSelfPermission(permission)) {
                granted.add(permission);
            }
        }
        if (granted.size() != permissions.length) {
            Log.d(logTag, new StringBuilder("Not permitted.").append(granted.size()).append(",").append(permissions.length).toString());
            return false;
        }
        Log.d(logTag, "Permitted.");
        return true;
    }

    /**
     * Returns the raw pixels in the bitmap's own layout, 2 bytes per pixel for RGB_565 and 4 for
     * ARGB_8888, so 640x480 RGB_565 gives 614400 bytes. ByteBuffer.allocate gives a backing array,
     * so array() holds exactly these bytes.
     */
    public final byte[] bitmapToBytes(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Set brightness.
     *
     * @param brightness brightness you want.
     */
    public void setBrightness(int brightness) throws IOException {
        // The range-checked setters share one pattern: the current value and step are read but not
        // used, the request must lie within the device's inclusive minimum and maximum, an
        // out-of-range value is only logged, and a LibraryException becomes an IOException.
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            uvcCamera.getBrightness();
            final int min = (int)uvcCamera.getBrightnessMinimum();
            final int max = (int)uvcCamera.getBrightnessMaximum();
            uvcCamera.getBrightnessStep();
            if (min <= brightness && brightness <= max) {
                uvcCamera.setBrightness(brightness);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(brightness).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * The marker message is logged at error level, then each control's current value; a
     * LibraryException is only printed.
     */
    public final void logSettings(String message) {
        try {
            Log.e(logTag, message);
            Log.d(logTag, new StringBuilder("brightness:").append(uvcCamera.getBrightness())
                    .append(",contrast:").append(uvcCamera.getContrast())
                    .append(",saturation:").append(uvcCamera.getSaturation()).toString());
            Log.d(logTag, new StringBuilder("hue:").append(uvcCamera.getHue())
                    .append(",gain:").append(uvcCamera.getGain())
                    .append(",gamma:").append(uvcCamera.getGamma()).toString());
            Log.d(logTag, new StringBuilder("sharpness:").append(uvcCamera.getSharpness())
                    .append(",exposure:").append(uvcCamera.getExposureTimeAbsolute())
                    .append(",exposure mode:").append(uvcCamera.getAutoExposureMode()).toString());
            Log.d(logTag, new StringBuilder("wb:").append(uvcCamera.getWhiteBalanceTemperature())
                    .append(",wb mode:").append(uvcCamera.getWhiteBalanceTemperatureAuto())
                    .append(",power line freq:").append(uvcCamera.getPowerLineFrequency()).toString());
        } catch (LibraryException e) {
            e.printStackTrace();
        }
    }

    /**
     * True below API 29, or on API 29 when the target SDK is below 28. API 29 with a higher
     * target, and any API above 29, give false with a warning; for example API 30 returns false.
     */
    public final boolean isSdkCompatible() {
        final int sdk = Build.VERSION.SDK_INT;
        final int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        Log.i(logTag, "android-version:" + sdk + ", target-sdk:" + targetSdkVersion);

        if (29 == sdk) {
            if (28 > targetSdkVersion) {
                return true;
            } else {
                Log.w(logTag, "May not be able to use camera. If you cannot use camera, target-sdk should be 27 or less.");
            }
        } else if (29 < sdk) {
            Log.w(logTag, "Unknown if this devicecan use uvc.");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Take Picture.
     *
     * @param file Output file (.jpg).
     * @return 0 if accepted, -1 on failure.
     */
    public int takePicture(File file) {
        // -1 is returned on every rejection, and 0 once the request is accepted.
        int result = -1;    // False
        if (file == null) {
            Log.e(logTag, "Argument error.(" + file + ")");
            return result;
        } else if (file.exists()) {
            Log.e(logTag, "Argument error. Already file exists.");
            return result;
        } else if (file.isDirectory()) {
            Log.e(logTag, new StringBuilder("Argument error. ").append(file.getPath()).append(" is directory.").toString());
            return result;
        } else if (!file.getPath().endsWith(".jpg")) {
            Log.e(logTag, new StringBuilder("Argument error. ").append(file.getPath()).append(" is invalid extension.").toString());
            return result;
        } else if (!file.getParentFile().exists()) {
            Log.e(logTag, new StringBuilder("Argument error. ").append(file.getParentFile()).append(" is not exists.").toString());
            return result;
        }


        final UvcCameraControl owner = uvcCamera;
        if (owner == null || (owner != null && !owner.isOpen())) {
            Log.e(logTag, "Can not take picture.");
            return result;
        }

        switch (pixelFormat) {
            case "rgb565":
            case "argb8888":
            case "yuy2":
                break;
            default:
                Log.e(logTag, new StringBuilder("Unable to take a picture format. ").append(pixelFormat).toString());
                return result;
        }

        // A low disk, below 10 percent free, rejects the picture.
        if (isStorageLow(file)) {
            return result;
        }

        // A pending request is only warned about; the new file replaces it below.
        if (pictureFile != null) {
            Log.w(logTag, "Already execute taking picture.");
        }

        // The code chosen here decides only whether pictureFile is set, and h264, code 2, is the
        // case that leaves it unset.
        switch (pixelFormat) {
            case "argb8888":
                result = 3;
                break;
            case "rgb565":
                result = 0;
                break;
            case "h264":
                result = 2;
                break;
            case "yuy2":
                result = 1;
                break;
            case "Unknown":
                result = 4;
                break;
            default:
                break;
        }

        // H264 frames are not saved.
        if (result != 2) {
            pictureFile = file;
        }
        // The picture is written later, by deliverFrame on the next frame that yields a bitmap,
        // and completion is reported through onPictureCompleted.
        return 0;
    }

    public String getPixelFormat() {
        return pixelFormat;
    }

    public void setFps(int fps) {
        // While capturing, only the current fps is accepted.
        if (isCapturing() && (fps != captureInfo[2])) {
            Log.e(logTag, "Can not set property. Because capture started.");
            return;
        }
        captureInfo[2] = fps;
    }

    /**
     * Releases a permission callback.
     *
     * @param obj owner key
     */
    public void unregisterPermissionCallback(Object obj) {
        // Removing an unknown key does nothing.
        permissionCallbacks.remove(obj);
    }

    /**
     * Set exposure mode.
     *
     * @param exposureMode exposure mode you want.
     */
    public void setExposureMode(String exposureMode) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            long parameter = 0;
            // "auto" maps to 8 and "manual" to 1, the same values getExposureMode maps back; any
            // other string returns without writing.
            switch (exposureMode) {
                case "auto":
                    parameter = 8L;
                    break;
                case "manual":
                    parameter = 1L;
                    break;
                case "Unknown":
                default:
                    return;
            }
            uvcCamera.setAutoExposureMode(parameter);
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Gets frame rate of capture.
     *
     * @return frame rate
     */
    public int getFps() {
        return captureInfo[2];
    }

    /**
     * Set exposure.
     *
     * @param exposure exposure you want.
     */
    public void setExposure(int exposure) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            uvcCamera.getExposureTimeAbsolute();
            final int min = (int)uvcCamera.getExposureTimeAbsoluteMinimum();
            final int max = (int)uvcCamera.getExposureTimeAbsoluteMaximum();
            uvcCamera.getExposureTimeAbsoluteStep();
            // Exposure time is refused while the device reports auto exposure, value 8.
            if (8 == (int)uvcCamera.getAutoExposureMode()) {
                Log.e(logTag, "Can not set exposure. Because exposure mode is auto.");
                return;
            }
            if (min <= exposure && exposure <= max) {
                uvcCamera.setExposureTimeAbsolute(exposure);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(exposure).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Set focus mode.
     *
     * @param focusMode focus mode you want.
     */
    public void setFocusMode(String focusMode) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        // The mode must be in the profile's focus list, so the first profile's model, which lists
        // only "off", accepts no mode here.
        List<String> modes = getFocusModes();
        if (modes == null || !modes.contains(focusMode)) {
            Log.w(logTag, "Cannot set focus mode. " + focusMode);
            return;
        }

        try {
            // Each mode is written only when the device has autofocus and is currently in the
            // other state, so asking for the current mode is a no-op.
            switch (focusMode) {
                case "auto":
                    if (!uvcCamera.hasAutoFocus() ||
                            0L != uvcCamera.getFocusAuto()) {
                        return;
                    }
                    uvcCamera.setFocusAuto(1L);
                    break;
                case "manual":
                    if (!uvcCamera.hasAutoFocus() ||
                            1L != uvcCamera.getFocusAuto()) {
                        return;
                    }
                    uvcCamera.setFocusAuto(0L);
                    break;
                default:
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Set focus distance.
     *
     * @param distance focus distance you want.
     */
    public void setFocusDistance(int distance) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            uvcCamera.getFocusAbsolute();
            final int min = (int)uvcCamera.getFocusAbsoluteMinimum();
            final int max = (int)uvcCamera.getFocusAbsoluteMaximum();
            uvcCamera.getFocusAbsoluteStep();
            // The distance is written only while getFocusMode reports "manual".
            if (!getFocusMode().equals("manual")) {
                Log.e(logTag, "Can not set focus distance. Because focus mode is not manual.");
                return;
            }
            if (min <= distance && distance <= max) {
                uvcCamera.setFocusAbsolute(distance);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(distance).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    public void setIndicatorMode(String mode) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        // The mode must be in the profile's indicator list, then it is written through extension
        // control 10 as 2 for auto, 1 for on, 0 for off.
        List<String> indicatorModes = getIndicatorModes();
        if (indicatorModes == null || !indicatorModes.contains(mode)) {
            Log.w(logTag, "Cannot set indicator mode. " + mode);
            return;
        }

        try {
            long parameter = 0;
            switch (mode) {
                case "auto":
                    parameter = 2L;
                    break;
                case "on":
                    parameter = 1L;
                    break;
                case "off":
                    parameter = 0L;
                    break;
                case "Unknown":
                default:
                    return;
            }
            uvcCamera.setExtensionControl(10, parameter);
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Gets capture size.
     *
     * @return int[int] 0:Width, 1:Height
     */
    public int[] getCaptureSize() {
        // Returns a new array, so callers cannot change captureInfo through it.
        return new int[] {captureInfo[0], captureInfo[1]};
    }

    public String getExposureMode() throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }
        String value;
        try {
            // 8 reads as "auto" and 1 as "manual"; any other value gives "Unknown".
            long parameter = uvcCamera.getAutoExposureMode();
            switch ((int)parameter) {
                case 8:
                    value = "auto";
                    break;
                case 1:
                    value = "manual";
                    break;
                default:
                    value = "Unknown";
                    break;
            }
            return value;
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Set gain.
     *
     * @param gain gain you want.
     */
    public void setGain(int gain) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }
        // Devices without gain are skipped with a warning before any range read.
        if (!uvcCamera.hasGain()) {
            Log.w(logTag, "Cannot set gain...");
            return;
        }

        try {
            uvcCamera.getGain();
            final int min = (int)uvcCamera.getGainMinimum();
            final int max = (int)uvcCamera.getGainMaximum();
            uvcCamera.getGainStep();
            if (min <= gain && gain <= max) {
                uvcCamera.setGain(gain);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(gain).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Set power line frequency.
     *
     * @param frequency power line frequency you want.
     */
    public void setPowerLineFrequency(String frequency) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }
        String model;

        try {
            long parameter = 0;
            model = getDeviceModel();

            // The numeric values differ by model: the first profile's model writes 2 for 50Hz and
            // 1 for 60Hz, the second writes 1 for 50Hz, 2 for 60Hz and 0 for disable. Other models
            // and strings write nothing, and unlike the other setters a LibraryException is only
            // printed.
            switch (model) {
                case "BT-35E":
                    switch (frequency) {
                        case "50Hz":
                            parameter = 2L;
                            break;
                        case "60Hz":
                            parameter = 1L;
                            break;
                        case "Unknown":
                        default:
                            return;
                    }
                    uvcCamera.setPowerLineFrequency(parameter);
                    break;
                case "BT-45C":
                    switch (frequency) {
                        case "50Hz":
                            parameter = 1L;
                            break;
                        case "60Hz":
                            parameter = 2L;
                            break;
                        case "disable":
                            parameter = 0L;
                            break;
                        case "Unknown":
                        default:
                            return;
                    }
                    uvcCamera.setPowerLineFrequency(parameter);
                    break;
                default:
                    break;
            }
        } catch (LibraryException e) {
            e.printStackTrace();
        }

    }

    @Override public void finalize()  throws Throwable{
        try {
            super.finalize();
        } finally {
            // Iterate over a copy because releaseCamera removes entries.
            for (Object key : new ArrayList<>(openStates.keySet())) {
                releaseCamera(key);
            }

            // Quits the thread again in case releaseCamera left it running because no owner was
            // registered.
            if (captureThread != null && captureThread.isAlive()) {
                captureThread.quitSafely();
            }
            captureThread = null;
            captureHandler = null;
        }
    }

    public int getMaxFocusDistance() throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        List<String> modes = getFocusModes();
        // -1 means the profile lists no manual focus; otherwise the device's maximum is returned.
        if (modes != null && modes.contains("manual")) {
            return (int) uvcCamera.getFocusAbsoluteMaximum();
        } else {
            return -1;
        }
    }

    /**
     * Set sharpness.
     *
     * @param sharpness sharpness you want.
     */
    public void setSharpness(int sharpness) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            uvcCamera.getSharpness();
            final int min = (int)uvcCamera.getSharpnessMinimum();
            final int max = (int)uvcCamera.getSharpnessMaximum();
            uvcCamera.getSharpnessStep();
            if (min <= sharpness && sharpness <= max) {
                uvcCamera.setSharpness(sharpness);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(sharpness).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Set white balance mode.
     *
     * @param mode white balance mode you want.
     */
    public void setWhiteBalanceMode(String mode) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            // The mode is stored before the device is written, even for unrecognized strings, so
            // getWhiteBalanceMode can tell "manual" apart from a preset. Each preset turns auto
            // off and then sets a fixed temperature, for example "daylight" gives 5500.
            whiteBalanceMode = mode;
            switch (mode) {
                case "auto":
                    uvcCamera.setWhiteBalanceTemperatureAuto(1L);
                    break;
                case "manual":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    break;
                case "cloudy-daylight":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    uvcCamera.setWhiteBalanceTemperature(6000L);
                    break;
                case "daylight":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    uvcCamera.setWhiteBalanceTemperature(5500L);
                    break;
                case "fluorescent":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    uvcCamera.setWhiteBalanceTemperature(4200L);
                    break;
                case "incandescent":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    uvcCamera.setWhiteBalanceTemperature(3200L);
                    break;
                case "twilight":
                    uvcCamera.setWhiteBalanceTemperatureAuto(0L);
                    uvcCamera.setWhiteBalanceTemperature(3500L);
                    break;
                case "Unknown":
                    break;
                default:
                    break;
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    public int getMinFocusDistance() throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        List<String> modes = getFocusModes();
        // -1 means the profile lists no manual focus; otherwise the device's minimum is returned.
        if (modes != null && modes.contains("manual")) {
            return (int) uvcCamera.getFocusAbsoluteMinimum();
        } else {
            return -1;
        }
    }

    /**
     * Set white balance.
     *
     * @param whiteBalance white balance you want.
     */
    public void setWhiteBalance(int whiteBalance) throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            uvcCamera.getWhiteBalanceTemperature();
            final int min = (int)uvcCamera.getWhiteBalanceTemperatureMinimum();
            final int max = (int)uvcCamera.getWhiteBalanceTemperatureMaximum();
            uvcCamera.getWhiteBalanceTemperatureStep();
            // A temperature is refused, and logged as an argument error, while the device reports
            // auto white balance.
            if (min <= whiteBalance && whiteBalance <= max &&
                    !getWhiteBalanceMode().equals("auto")) {
                uvcCamera.setWhiteBalanceTemperature(whiteBalance);
            } else {
                Log.e(logTag, new StringBuilder("Argument error.(").append(whiteBalance).append(")").toString());
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Get focus mode.
     *
     * @return focus mode
     */
    public String getFocusMode() throws IOException {
        String value;
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            // "off" when the device has no autofocus, "auto" for value 1, and "manual" for any
            // other value.
            if (uvcCamera.hasAutoFocus()) {
                int mode = (int)uvcCamera.getFocusAuto();
                switch (mode) {
                    case 1:
                        value = "auto";
                        break;
                    default:
                        value = "manual";
                        break;
                }
            } else {
                value = "off";
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
        return value;
    }

    /**
     * Get power line frequency.
     *
     * @return power line frequency
     */
    public String getPowerLineFrequency() throws IOException {
        String value;
        if (uvcCamera == null) {
            throw new IOException();
        }

        String model;
        try {
            model = getDeviceModel();
            // Inverts the per-model mapping of setPowerLineFrequency: for the first profile's
            // model 1 is 60Hz and 2 is 50Hz, for the second 0 is disable, 1 is 50Hz and 2 is 60Hz.
            // Any other model or value gives "Unknown".
            switch (model) {
                case "BT-35E":
                    int mode = (int)uvcCamera.getPowerLineFrequency();
                    switch (mode) {
                        case 1:
                            value = "60Hz";
                            break;
                        case 2:
                            value = "50Hz";
                            break;
                        default:
                            value = "Unknown";
                            break;
                    }
                    break;
                case "BT-45C":
                    mode = (int)uvcCamera.getPowerLineFrequency();
                    switch (mode) {
                        case 0:
                            value = "disable";
                            break;
                        case 1:
                            value = "50Hz";
                            break;
                        case 2:
                            value = "60Hz";
                            break;
                        default:
                            value = "Unknown";
                            break;
                    }
                    break;
                default:
                    value = "Unknown";
                    break;
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
        return value;
    }

    /**
     * Get white balance mode.
     *
     * @return white balance mode
     */
    public String getWhiteBalanceMode() throws IOException {
        String value;
        if (uvcCamera == null) {
            throw new IOException();
        }

        try {
            final int mode = (int)uvcCamera.getWhiteBalanceTemperatureAuto();
            switch (mode) {
                case 1:
                    value = "auto";
                    break;
                case 0:
                    // With auto off, a stored "manual" wins. Otherwise the temperature is matched
                    // to the presets of setWhiteBalanceMode, for example 4200 gives "fluorescent",
                    // and any other temperature gives "Unknown".
                    if (whiteBalanceMode.equals("manual")) {
                        value = "manual";
                        break;
                    }
                    final int temp = (int)uvcCamera.getWhiteBalanceTemperature();
                    if (3200 == temp) {
                        value = "incandescent";
                    } else if (3500 == temp) {
                        value = "twilight";
                    } else if (4200 == temp) {
                        value = "fluorescent";
                    } else if (5500 == temp) {
                        value = "daylight";
                    } else if (6000 == temp) {
                        value = "cloudy-daylight";
                    } else {
                        value = "Unknown";
                    }
                    break;
                default:
                    value = "Unknown";
                    break;
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
        return value;
    }

    public final boolean hasCameraPermission() {
        return hasPermissions(cameraPermissions);
    }

    /**
     * Returns is capturing.
     *
     * @return If true, capture is running.
     */
    public boolean isCapturing() {
        // Reads the control's open state, so it is false whenever no device is open.
        return uvcCamera != null && uvcCamera.isOpen();
    }

    /**
     * Returns whether a supported camera is connected.
     *
     * @return If true, will be supported.
     */
    public boolean isCameraAvailable() {
        // Scans the USB devices again on each call, so usbDevice may change.
        refreshDevice();
        return (usbDevice != null);
    }

    /**
     * Each control is set to the default the camera reports. Exposure mode goes to manual before
     * the absolute time is written and is then set to its default, and white balance follows the
     * same pattern. Size and fps are reset to 640x480 at 30 only when not capturing, since the
     * setters refuse changes then.
     */
    public void applyDefaultSettings() throws IOException {
        if (uvcCamera == null) {
            throw new IOException();
        }
        try {
            uvcCamera.setBrightness(uvcCamera.getBrightnessDefault());
            uvcCamera.setContrast(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.CONTRAST));
            uvcCamera.setSaturation(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.SATURATION));
            uvcCamera.setHue(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.HUE));
            uvcCamera.setGain(uvcCamera.getGainDefault());
            uvcCamera.setGamma(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.GAMMA));
            uvcCamera.setSharpness(uvcCamera.getSharpnessDefault());
            // Besides switching the device, this setter call goes through the same IOException
            // checks as a public call.
            setExposureMode("manual");
            uvcCamera.setExposureTimeAbsolute(uvcCamera.getExposureTimeAbsoluteDefault());
            uvcCamera.setAutoExposureMode(uvcCamera.getControlDefault(UvcCameraControl.CameraControl.AUTO_EXPOSURE_MODE));

            // This also stores "manual" in whiteBalanceMode, where it stays after the auto flag is
            // restored on the next line.
            setWhiteBalanceMode("manual");
            uvcCamera.setWhiteBalanceTemperature(uvcCamera.getWhiteBalanceTemperatureDefault());
            uvcCamera.setWhiteBalanceTemperatureAuto(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO));
            uvcCamera.setPowerLineFrequency(uvcCamera.getControlDefault(UvcCameraControl.ProcessingControl.POWER_LINE_FREQUENCY));

            if (!isCapturing()) {
                setCaptureSize(defaultCaptureInfo[0], defaultCaptureInfo[1]);
                setFps(defaultCaptureInfo[2]);
            }
        } catch (LibraryException e) {
            throw new IOException(e);
        }
    }

    /**
     * Host profiles matched by board platform name in isProblematicDevice; the supported flag
     * decides whether a match counts as problematic.
     */
    protected enum HostDevice {
        HOST_DEVICE_GALAXY_S9_EXYNOS9810("Galaxy S9", "samsung", "exynos5", "exynos9810", true),
        HOST_DEVICE_GALAXY_S10_EXYNOS9820("Galaxy S10", "samsung", "exynos5", "exynos9820", true);

        public String chipsetPlatform;
        public boolean supported;

        HostDevice(final String modelName,
                   final String manufacturer,
                   final String chipsetPlatform,
                   final String chipset,
                   boolean supported) {
            // Only the platform name and the supported flag are kept; the other constructor
            // arguments are not stored.
            this.chipsetPlatform = chipsetPlatform;
            this.supported = supported;
        }
    }

    /**
     * Each profile ties a vendor and product id pair to a model string, to per-format resolution
     * lists as {width, height, fps} triples, and to the option lists for focus, indicator and
     * power-line modes. Declaration order sets refreshDevice's priority.
     */
    protected enum DeviceProfile {
        UVC_PROPERTY_BT35E(0, 7119, 11436, "BT-35E",
                new ArrayList<>(Arrays.asList(new FormatEntry[]{
                        new FormatEntry("rgb565", UvcCamera.formatMjpeg, "UNKNOWN",
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 60}, {640, 480, 30}, {640, 480, 15},
                                        {1280, 720, 60}, {1280, 720, 30}, {1280, 720, 15}, {1920, 1080, 30}, {1920, 1080, 15}, {2592, 1944, 15}}))),
                        new FormatEntry("argb8888", UvcCamera.formatMjpeg, "UNKNOWN",
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 60}, {640, 480, 30}, {640, 480, 15},
                                        {1280, 720, 60}, {1280, 720, 30}, {1280, 720, 15}, {1920, 1080, 30}, {1920, 1080, 15}, {2592, 1944, 15}})))})),
                new ArrayList<>(Arrays.asList(new String[]{"off"})),
                new ArrayList<>(Arrays.asList(new String[]{"auto"})),
                new ArrayList<>(Arrays.asList(new String[]{"50Hz", "60Hz"}))),
        UVC_PROPERTY_BT45C(1, 1208, 3844, "BT-45C",
                new ArrayList<>(Arrays.asList(new FormatEntry[]{
                        new FormatEntry("rgb565", UvcCamera.formatMjpeg, "UNKNOWN",
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 60}, {640, 480, 30}, {1280, 720, 60},
                                        {1280, 720, 30}, {1600, 1200, 30}, {1920, 1080, 30}, {2560, 1440, 20}, {3264, 2448, 10}}))),
                        new FormatEntry("argb8888", UvcCamera.formatMjpeg, "UNKNOWN",
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 60}, {640, 480, 30}, {1280, 720, 60},
                                        {1280, 720, 30}, {1600, 1200, 30}, {1920, 1080, 30}, {2560, 1440, 20}, {3264, 2448, 10}}))),
                        new FormatEntry("yuy2", UvcCamera.formatUncompressed, UvcCamera.formatYuy2,
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 30}, {1280, 720, 10}, {1600, 1200, 5},
                                        {1920, 1080, 5}, {2560, 1440, 2}, {3264, 2448, 1}}))),
                        new FormatEntry("h264", UvcCamera.formatH264, "UNKNOWN",
                                new ArrayList<>(Arrays.asList(new int[][]{{640, 480, 60}, {640, 480, 30}, {1280, 720, 60},
                                        {1280, 720, 30}, {1600, 1200, 30}, {1920, 1080, 30}, {2560, 1440, 30}, {3264, 2448, 30}})))})),
                new ArrayList<>(Arrays.asList(new String[]{"auto", "manual"})),
                new ArrayList<>(Arrays.asList(new String[]{"auto", "off", "on"})),
                new ArrayList<>(Arrays.asList(new String[]{"50Hz", "60Hz", "disable"})));

        public int vendorId;
        public int productId;
        public String modelName;
        public HashMap<String, List<int[]>> resolutionsByFormat;
        public List<String> formatNames;
        public List<String> focusModes;
        public List<String> indicatorModes;
        public List<String> powerLineFrequencyModes;

        DeviceProfile(int index, int vendorId, int productId, String modelName, List<FormatEntry> formats,
                      List<String> focusModes, List<String> indicatorModes, List<String> powerLineFrequencyModes) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.modelName = modelName;
            // The constructor builds a map from format name to resolution list, plus the names in
            // declaration order. A duplicate format name would keep only its last list in the map
            // but appear twice in the names.
            resolutionsByFormat = new HashMap<>();
            formatNames = new ArrayList<>();
            for (FormatEntry entry : formats) {
                resolutionsByFormat.put(entry.name, entry.resolutions);
                formatNames.add(entry.name);
            }
            this.focusModes = focusModes;
            this.indicatorModes = indicatorModes;
            this.powerLineFrequencyModes = powerLineFrequencyModes;
        }

        public HashMap<String, List<int[]>> getResolutionsByFormat() {
            return resolutionsByFormat;
        }
    }

    /**
     * Carries one format's name and resolution list into a DeviceProfile; the compression and
     * pixel-format arguments are not stored.
     */
    private static class FormatEntry {
        public String name;
        public List<int[]> resolutions;

        public FormatEntry(String name, String compression, String pixelFormat, List<int[]> resolutions) {
            this.name = name;
            this.resolutions = resolutions;
        }
    }
}
