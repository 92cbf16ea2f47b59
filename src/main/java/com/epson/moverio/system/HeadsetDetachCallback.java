/*
 * Reacts only to headset detach, storing state 0 for its own monitor through the static
 * setLastHeadsetState, and ignores attach, displaying and temperature-error events.
 */
package com.epson.moverio.system;

public class HeadsetDetachCallback implements HeadsetStateCallback {
    public final HeadsetStateMonitor manager;

    public HeadsetDetachCallback(HeadsetStateMonitor monitor) {
        manager = monitor;
    }

    @Override
    public void onHeadsetAttached() {
    }

    @Override
    public void onHeadsetDetached() {
        HeadsetStateMonitor.setLastHeadsetState(manager, 0);
    }

    @Override
    public void onHeadsetDisplaying() {
    }

    @Override
    public void onHeadsetTemperatureError() {
    }
}
