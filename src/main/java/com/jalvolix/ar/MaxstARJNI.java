/*
 * Declares the native entry points that the other classes wrap one to one. The static block loads
 * the native library when this class is first initialised, so the first call to any method here
 * fails with an error if the library cannot be found. Every method is static, and no state is kept
 * on the Java side.
 */
package com.jalvolix.ar;

/**
 * Java side of the native tracking engine.
 */
class MaxstARJNI {

    static {
        System.loadLibrary("MaxstAR");
    }

    static native String getVersion();

    static native String JWT_encode_Index(String payload);

    static native int getOriginalLicenseType();

    static native int getLicenseType();

    static native void TrackerManager_addTrackerData(String data, boolean isSynchronous);

    /**
     * The GuideInfo_ methods each take a long as their first argument, of the kind this method
     * returns.
     */
    static native long TrackerManager_getGuideInfo();

    static native float GuideInfo_getInitializingProgress(long guideInfo);

    static native int GuideInfo_getGuideFeatureCount(long guideInfo);

    static native int GuideInfo_getKeyframeCount(long guideInfo);

    static native int GuideInfo_getTagAnchorsLength(long guideInfo);

    static native int GuideInfo_getTagAnchorsId(long guideInfo);

    /**
     * The array methods take a caller-allocated array together with a length or count, so the
     * caller sizes the array, for example from GuideInfo_getTagAnchorsLength.
     */
    static native void GuideInfo_getTagAnchors(long guideInfo, byte[] buffer, int length);

    static native void GuideInfo_getGuideFeatureBuffer(long guideInfo, float[] buffer, int count);

    static native void GuideInfo_getBoundingBox(long guideInfo, float[] boundingBox);

    static native void CameraDevice_setCalibrationData(int width, int height, int fx, int fy, int cx, int cy);

    static native void CameraController_setNewCameraFrame(byte[] data, int length, int width, int height, int colorFormat);

    static native void CameraController_setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length, int width, int height,
            int colorFormat, float[] pose, float[] intrinsic, long timestamp);

    static native void CameraController_setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width, int height,
            int colorFormat, float[] pose, long timestamp);
}
