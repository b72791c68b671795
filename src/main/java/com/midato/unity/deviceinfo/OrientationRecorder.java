/*
 * Registers for the deprecated orientation sensor on construction and unregisters after its first
 * event, so it handles one reading.
 */
package com.midato.unity.deviceinfo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationRecorder implements SensorEventListener {

    private SensorManager sensorManager;

    /**
     * Suppresses the warning for Sensor.TYPE_ORIENTATION, which is deprecated.
     */
    @SuppressWarnings("deprecation")
    public OrientationRecorder(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The framework may reuse the event object, so its values are copied.
        float[] orientation = event.values.clone();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
