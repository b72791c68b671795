package com.midato.unity.deviceinfo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationRecorder implements SensorEventListener {

    private SensorManager sensorManager;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] orientation = event.values.clone();
        // Unregisters after the first event, so each registration delivers only one reading.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
