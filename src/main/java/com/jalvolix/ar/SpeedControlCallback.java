package com.jalvolix.ar;

/**
 * Paces the release of decoded frames. With a fixed playback rate each frame is released one frame
 * time after the one before; without it, after the gap between the two presentation times.
 */
class SpeedControlCallback {

    private static final long MAX_FRAME_GAP_US = 5_000_000L;

    private long fixedFrameDurationUs;
    private long previousPresentationUs = -1;
    private long previousReleaseNs;

    void setFixedPlaybackRate(int fps) {
        fixedFrameDurationUs = 1_000_000L / fps;
    }

    /**
     * Waits until the frame with this presentation time is due.
     */
    void preRender(long presentationTimeUs) {
        if (previousPresentationUs >= 0) {
            long gapUs = fixedFrameDurationUs != 0 ? fixedFrameDurationUs : presentationTimeUs - previousPresentationUs;
            gapUs = Math.max(0, Math.min(gapUs, MAX_FRAME_GAP_US));
            long dueNs = previousReleaseNs + gapUs * 1000L;
            long waitNs;
            while ((waitNs = dueNs - System.nanoTime()) > 0) {
                try {
                    Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        previousPresentationUs = presentationTimeUs;
    }

    /**
     * Marks the frame as released; the next one is paced from here.
     */
    void postRender() {
        previousReleaseNs = System.nanoTime();
    }
}
