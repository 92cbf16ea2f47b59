package com.epson.moverio.hardware.sensor;

/**
 * Receives the data of an opened sensor.
 */
public interface SensorDataListener {
    void onSensorDataChanged(SensorData data);
}
