/*
 * Keeps one lazily created helper that registers and unregisters listeners for the device's
 * default light sensor at normal rate, through the application's SensorManager. Null is a listener
 * that ignores every event.
 */
package com.calretec.action.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.calretec.action.application.EJYApplication;

public class SensorUtil {

    /** 光线传感器 */
    public static class TYPE_LIGHT {

        private SensorManager sensorManager;

        private TYPE_LIGHT() {}

        public static TYPE_LIGHT getInstance() { return Holder.INSTANCE; }

        private static final class Holder {
            /**
             * Built on the first getInstance call; class initialization makes that creation happen
             * once even across threads.
             */
            protected static final TYPE_LIGHT INSTANCE = new TYPE_LIGHT();
        }

        public void register(SensorEventListener l) {
            // The manager is fetched on each register, so unregister has an effect only after at
            // least one register call.
            sensorManager = (SensorManager) EJYApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            sensorManager.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void unregister(SensorEventListener l) {
            if(sensorManager != null) {
                // This overload removes l from every sensor it is registered to, not only the
                // light sensor.
                sensorManager.unregisterListener(l);
            }
        }

        public static class Null implements SensorEventListener {

            @Override
            public void onSensorChanged(SensorEvent event) {
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        }
    }
}
