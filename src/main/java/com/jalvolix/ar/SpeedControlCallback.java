package com.jalvolix.ar;

/**
 * Paces the release of decoded frames: at the fixed playback rate, each frame is released one frame
 * time after the one before.
 */
class SpeedControlCallback {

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
            long dueNs = previousReleaseNs + fixedFrameDurationUs * 1000L;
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
