/*
 * Turns accelerometer readings into refocus requests. A reading that differs from the previous one
 * by more than a threshold marks the device as moved. The first calm reading that comes more than
 * half a second after the last movement, while focus is unlocked, calls the focus listener once.
 * One shared instance is registered in onStart and unregistered in onStop. lockFocus and
 * unlockFocus bracket capture or tap focus so no request fires in between, and restFocus clears
 * the state for a fresh camera.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.example.pdfmaker.PdfApplication;

/**
 * Watches the accelerometer and asks the camera to refocus once the device settles after a
 * movement. Nothing is reported while focus is locked (capture or tap focus running).
 */
public class SensorEvent implements SensorEventListener {
    private static final double MOVE_THRESHOLD = 1.4;  // m/s² change between readings
    private static final long SETTLE_MS = 500;

    private static SensorEvent instance;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private CameraFocusListener cameraFocusListener;
    private boolean locked;
    private boolean moved;
    private boolean hasLast;
    private long lastMoveTime;
    private float lastX, lastY, lastZ;

    public interface CameraFocusListener {
        void onFocus();
    }

    public static SensorEvent getInstance() {
        if (instance == null) {
            instance = new SensorEvent();
        }
        return instance;
    }

    private SensorEvent() {
        sensorManager = (SensorManager) PdfApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        cameraFocusListener = listener;
    }

    public void onStart() {
        restFocus();
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onStop() {
        sensorManager.unregisterListener(this);
    }

    /** Fresh state for a newly opened camera. */
    public void restFocus() {
        locked = false;
        moved = false;
        hasLast = false;
    }

    public void lockFocus() {
        locked = true;
    }

    public void unlockFocus() {
        locked = false;
    }

    public boolean isFocusLocked() {
        return locked;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long now = SystemClock.elapsedRealtime();
        if (hasLast) {
            // This is the length of the change between two readings. For example, (0,0,9.8) then
            // (1,1,9.8) gives about 1.41, just over the 1.4 threshold, so it counts as a move.
            double delta = Math.sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ));
            if (delta > MOVE_THRESHOLD) {
                moved = true;
                lastMoveTime = now;
            } else if (moved && now - lastMoveTime > SETTLE_MS && !locked) {
                moved = false;
                if (cameraFocusListener != null) {
                    cameraFocusListener.onFocus();
                }
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
