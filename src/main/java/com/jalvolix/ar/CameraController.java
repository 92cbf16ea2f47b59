/*
 * Passes each frame straight to the native engine, with no copy or check on the Java side. The
 * three methods differ only in what comes with the frame: nothing; a pose, intrinsics and a
 * timestamp; or a pose and a timestamp on the fusion path. The length travels apart from the
 * array, and colorFormat is a plain int.
 */
package com.jalvolix.ar;

/**
 * Hands camera frames, with pose and intrinsics where there are any, to the tracker.
 */
class CameraController {

    static void setNewCameraFrame(byte[] data, int length, int width, int height, int colorFormat) {
        MaxstARJNI.CameraController_setNewCameraFrame(data, length, width, height, colorFormat);
    }

    static void setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(byte[] data, int length, int width, int height, int colorFormat,
            float[] pose, float[] intrinsic, long timestamp) {
        MaxstARJNI.CameraController_setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(data, length, width, height, colorFormat,
                pose, intrinsic, timestamp);
    }

    static void setNewFusionCameraFrameAndPoseAndTimestamp(byte[] data, int length, int width, int height, int colorFormat,
            float[] pose, long timestamp) {
        MaxstARJNI.CameraController_setNewFusionCameraFrameAndPoseAndTimestamp(data, length, width, height, colorFormat, pose, timestamp);
    }
}
