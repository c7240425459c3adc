/*
 * Registers with the system sensor service for accelerometer readings and maps each reading to one
 * of four orientations. It calls the callback only when that orientation differs from the last one
 * reported.
 */
package com.syrovik.androidsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Reports the device's orientation (0, 90, 180 or 270 degrees), read from the accelerometer,
 * each time it changes.
 */
public class SensorManager implements SensorEventListener {

    public interface Callback {
        void orientationChanged(int degrees);
    }

    private final Callback callback;
    /**
     * -1 matches none of the four angles, so the first reading is always reported.
     */
    private int orientation = -1;

    public SensorManager(Context context, Callback callback) {
        this.callback = callback;
        android.hardware.SensorManager manager =
                (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, nothing is registered and the callback is
        // never called.
        Sensor accelerometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            manager.registerListener(this, accelerometer, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        // Gravity pulls along the axis that points down: +y upright, +x turned left.
        int degrees = Math.abs(x) > Math.abs(y) ? (x > 0 ? 90 : 270) : (y > 0 ? 0 : 180);
        // For example, x = 9.0 and y = 2.0: |x| is larger and positive, which gives 90. Equal
        // magnitudes fall through to the y test.
        if (degrees != orientation) {
            orientation = degrees;
            if (callback != null) callback.orientationChanged(degrees);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
