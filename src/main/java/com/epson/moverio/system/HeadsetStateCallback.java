package com.epson.moverio.system;

/**
 * Receives the headset's state changes.
 */
public interface HeadsetStateCallback {
    void onHeadsetAttached();

    void onHeadsetDetached();

    void onHeadsetDisplaying();

    void onHeadsetTemperatureError();
}
