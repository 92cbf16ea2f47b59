/*
 * Stand-in for the AR tracking engine, the native library behind com.jalvolix.ar.MaxstARJNI: a
 * Robolectric shadow of its natives. A plain engine that keeps what it is given (tracker data,
 * calibration, frames) and reports guide info from the state it holds. Its token is the payload
 * encoded with no signature: no key is made.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.jalvolix.ar.MaxstARJNI")
public class ShadowMaxstARJNI {

    /** One frame as the engine got it. */
    public static class Frame {
        public final byte[] data;
        public final int length, width, height, colorFormat;
        public final float[] pose, intrinsic;

        Frame(byte[] data, int length, int width, int height, int colorFormat, float[] pose, float[] intrinsic) {
            this.data = data.clone();
            this.length = length;
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
            this.pose = pose == null ? null : pose.clone();
            this.intrinsic = intrinsic == null ? null : intrinsic.clone();
        }
    }

    public static final String VERSION = "6.0.0";

    public static int licenseType = 1;
    public static final List<String> trackerData = Collections.synchronizedList(new ArrayList<>());
    public static final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    public static final List<Frame> fusionFrames = Collections.synchronizedList(new ArrayList<>());
    public static int[] calibration;
    public static int calibrationCount;

    /** The guide info the engine holds: none until a map is being built. */
    public static long guideInfoHandle;
    public static float progress;
    public static int keyframeCount;
    public static float[] guideFeatures = new float[0];
    public static float[] boundingBox = new float[0];
    public static byte[] tagAnchors = new byte[0];
    public static int tagAnchorsId;
    public static int tagAnchorsReads;

    /** The engine starts building a map: it holds guide info from now on. */
    public static void setGuideInfo(float progress, int keyframeCount, float[] features, float[] boundingBox) {
        guideInfoHandle = 1;
        ShadowMaxstARJNI.progress = progress;
        ShadowMaxstARJNI.keyframeCount = keyframeCount;
        guideFeatures = features.clone();
        ShadowMaxstARJNI.boundingBox = boundingBox.clone();
    }

    /** The engine's tag anchors change: a new id with the new JSON. */
    public static void setTagAnchors(String json) {
        tagAnchors = json.getBytes(StandardCharsets.UTF_8);
        tagAnchorsId++;
    }

    public static void reset() {
        licenseType = 1;
        trackerData.clear();
        frames.clear();
        fusionFrames.clear();
        calibration = null;
        calibrationCount = 0;
        guideInfoHandle = 0;
        progress = 0;
        keyframeCount = 0;
        guideFeatures = new float[0];
        boundingBox = new float[0];
        tagAnchors = new byte[0];
        tagAnchorsId = 0;
        tagAnchorsReads = 0;
    }

    @Implementation
    protected static String getVersion() {
        return VERSION;
    }

    @Implementation
    protected static String JWT_encode_Index(String payload) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        return base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Implementation
    protected static int getOriginalLicenseType() {
        return licenseType;
    }

    @Implementation
    protected static void TrackerManager_addTrackerData(String data, boolean isSynchronous) {
        trackerData.add(data);
    }

    @Implementation
    protected static long TrackerManager_getGuideInfo() {
        return guideInfoHandle;
    }

    @Implementation
    protected static float GuideInfo_getInitializingProgress(long guideInfo) {
        return progress;
    }

    @Implementation
    protected static int GuideInfo_getGuideFeatureCount(long guideInfo) {
        return guideFeatures.length / 3;
    }

    @Implementation
    protected static int GuideInfo_getKeyframeCount(long guideInfo) {
        return keyframeCount;
    }

    @Implementation
    protected static int GuideInfo_getTagAnchorsLength(long guideInfo) {
        return tagAnchors.length;
    }

    @Implementation
    protected static int GuideInfo_getTagAnchorsId(long guideInfo) {
        return tagAnchorsId;
    }

    @Implementation
    protected static void GuideInfo_getTagAnchors(long guideInfo, byte[] buffer, int length) {
        tagAnchorsReads++;
        System.arraycopy(tagAnchors, 0, buffer, 0, Math.min(length, tagAnchors.length));
    }

    @Implementation
    protected static void GuideInfo_getGuideFeatureBuffer(long guideInfo, float[] buffer, int count) {
        System.arraycopy(guideFeatures, 0, buffer, 0, Math.min(Math.min(count * 3, guideFeatures.length), buffer.length));
    }

    @Implementation
    protected static void GuideInfo_getBoundingBox(long guideInfo, float[] box) {
        System.arraycopy(boundingBox, 0, box, 0, Math.min(boundingBox.length, box.length));
    }

    @Implementation
    protected static void CameraDevice_setCalibrationData(int width, int height, int fx, int fy, int cx, int cy) {
        calibration = new int[] {width, height, fx, fy, cx, cy};
        calibrationCount++;
    }

    @Implementation
    protected static void CameraController_setNewCameraFrame(byte[] data, int length, int width, int height, int colorFormat) {
        frames.add(new Frame(data, length, width, height, colorFormat, null, null));
    }

    @Implementation
    protected static void CameraController_setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length, int width,
            int height, int colorFormat, float[] pose, float[] intrinsic, long timestamp) {
        frames.add(new Frame(data, length, width, height, colorFormat, pose, intrinsic));
    }

    @Implementation
    protected static void CameraController_setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width,
            int height, int colorFormat, float[] pose, long timestamp) {
        fusionFrames.add(new Frame(data, length, width, height, colorFormat, pose, null));
    }
}
