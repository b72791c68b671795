/*
 * Takes a single ambient light reading. It registers for the default light sensor on construction,
 * keeps and logs the first value, then unregisters.
 */
package com.midato.unity.deviceinfo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class LightSensorRecorder implements SensorEventListener {
    private float luminosity;
    private SensorManager sensorManager;

    public LightSensorRecorder(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor, values[0] is the illuminance in lux.
        luminosity = event.values[0];
        Log.i(getClass().getCanonicalName(), "New luminosity event: " + luminosity);
        // Unregistering here keeps later events from overwriting the first reading.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //NOOP
    }
}
