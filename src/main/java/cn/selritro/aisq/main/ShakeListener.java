/*
 * Turns accelerometer readings into shake callbacks. init obtains the sensor manager, start
 * registers this object for the accelerometer at game rate, and stop unregisters it. Each reading
 * is compared with gravity. A shake detected before setOnShakeListener is called is measured but
 * not reported.
 */
package cn.selritro.aisq.main;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听：加速度传感器的变化超过阈值时通知 OnShakeListener（两次通知至少间隔1秒）。
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD = 15f;
    private static final long MIN_INTERVAL = 1000;

    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private long lastShakeTime;

    public ShakeListener(Context context) {
        init(context);
    }

    public void init(Context context) {
        // Only the first non-null context is used, and later calls keep the existing manager.
        if (sensorManager == null && context != null)
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    public void start() {
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer gets no registration, so no shakes are ever reported.
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Subtracting standard gravity gives how far the acceleration magnitude is from rest. A
        // phone lying still gives about 0, and a jolt with a magnitude of 26 m/s² gives about
        // 16.2, which passes the threshold of 15.
        float g = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // The 1000 ms gap also holds when no listener is set, because lastShakeTime is updated
        // before the listener check.
        if (Math.abs(g) > SHAKE_THRESHOLD && now - lastShakeTime > MIN_INTERVAL) {
            lastShakeTime = now;
            if (onShakeListener != null) onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
