/*
 * Detects shakes from accelerometer readings and notifies an optional listener. The constructor
 * registers for events at game rate. A reading is sampled only when more than 50 ms have passed
 * since the previous sample, and a shake fires after two strong moves no more than 500 ms apart,
 * at most once per 2 s.
 */
package app.feedback;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Class to detect shake event.
 */
public class ShakeDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private float lastX = -1, lastY = -1, lastZ = -1;
    /**
     * Since lastSampleTime starts at 0, the first event's delta is the whole epoch time, so its
     * speed is near zero and the -1 baselines never count as a move.
     */
    private long lastSampleTime, lastStrongMoveTime, lastShakeTime;
    private int shakeCount = 0;
    private Context context;
    private ShakeListener listener;

    public ShakeDetector(Context context) {
        this.context = context;
        registerSensor();
    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void registerSensor() {
        if (sensorManager != null) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            Log.d("listingit", "Sensors not supported");
        }
        boolean supported = false;
        try {
            supported = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception ex) {
            Log.d("listingit", "Shaking not supported");
        }
        if (!supported) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        long now = System.currentTimeMillis();
        // Checked on every accelerometer event, before sampling, so a pause of over 500 ms since
        // the last strong move restarts the count.
        if ((now - lastStrongMoveTime) > 500) {
            shakeCount = 0;
        }
        if ((now - lastSampleTime) > 50) {
            long timeDelta = now - lastSampleTime;
            // Change in the summed three-axis reading per elapsed millisecond, times 10000; a
            // change of 8 over 50 ms gives 1600, above the 1400 strong-move threshold.
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) /
                timeDelta * 10000;
            if (speed > 500) {
                Log.i("listingit", "" + speed);
            }
            if (speed > 1400) {
                shakeCount++;
                if (shakeCount >= 2) {
                    // Inside the 2000 ms cooldown shakeCount is not reset, so an unbroken burst
                    // fires on its first strong move after the cooldown ends.
                    if ((now - lastShakeTime) > 2000) {
                        lastShakeTime = now;
                        shakeCount = 0;
                        if (listener != null) {
                            listener.onShake();
                        }
                    }
                }
                lastStrongMoveTime = now;
            }
            lastSampleTime = now;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    public interface ShakeListener {
        void onShake();
    }
}
