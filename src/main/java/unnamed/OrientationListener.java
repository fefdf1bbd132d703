/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and passes it to
 * an AzimuthListener. start() registers this listener for both sensors and stop() removes it from
 * all of them. Each event smooths only the matching three-value array, then combines both arrays
 * into a rotation matrix and reads the azimuth from it. The smoothed arrays are shared state
 * across events, so their updates run inside a lock on this object.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

/**
 * Orientation sensor listener class
 */
public class OrientationListener implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    // azimuth callback interface
    public interface AzimuthListener {
        /**
         * <b>On Azimuth Changed</b>
         * Notify listeners about azimuth change
         * @param azimuth current azimuth value
         */
        void onAzimuthChanged(float azimuth);
    }

    // current accelerometer values
    private float[] mAccelerometer = new float[3];

    // current magnetometer values
    private float[] mMagnetometer = new float[3];

    private float azimuth = 0f;
    private float lastValue = 0f;
    private AzimuthListener listener;

    // the field for arrow direction image view
    public ImageView arrow = null;

    /**
     * getDefaultSensor results are kept as given; start() and stop() must be called around use so
     * events arrive and later cease.
     */
    public OrientationListener(SensorManager manager, AzimuthListener listener) {
        this.sensorManager = manager;
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.listener = listener;
    }

    /**
     * <b>Start</b>
     * Start listen for orientation changes
     */
    public void start() {
        // Both sensors are needed because the rotation matrix uses gravity and the magnetic field
        // together.
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * <b>Stop</b>
     * Stop listening to azimuth changes
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Holds the lock so that a read of both arrays never sees one that is half updated.
        synchronized (this) {
            final float alpha = 0.97f;

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // Low-pass filter keeping 97% of the old value: starting from 0, a steady reading
                // of 10 gives 0.3, then 0.591, so early values rise slowly from the zero start.
                mAccelerometer[0] = alpha * mAccelerometer[0] + (1 - alpha)
                        * sensorEvent.values[0];
                mAccelerometer[1] = alpha * mAccelerometer[1] + (1 - alpha)
                        * sensorEvent.values[1];
                mAccelerometer[2] = alpha * mAccelerometer[2] + (1 - alpha)
                        * sensorEvent.values[2];

            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMagnetometer[0] = alpha * mMagnetometer[0] + (1 - alpha)
                        * sensorEvent.values[0];
                mMagnetometer[1] = alpha * mMagnetometer[1] + (1 - alpha)
                        * sensorEvent.values[1];
                mMagnetometer[2] = alpha * mMagnetometer[2] + (1 - alpha)
                        * sensorEvent.values[2];

            }

            float R[] = new float[9];
            float I[] = new float[9];
            // Returns false when the input vectors cannot give a matrix, for instance in free fall
            // or while a vector is still near its zero start, and then no azimuth is sent.
            boolean success = SensorManager.getRotationMatrix(R, I, mAccelerometer,
                    mMagnetometer);

            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // at this point, orientation contains the azimuth (direction), pitch and roll values.
                azimuth = (float) Math.toDegrees(orientation[0]);
                // Maps the angle from the range -180..180 to 0..360: -90 becomes 270, while 45
                // stays 45.
                azimuth = (azimuth + 360) % 360;

                // Called for every successful sensor event, inside the lock, so the listener
                // should return quickly.
                listener.onAzimuthChanged(azimuth);
            }
        }
    }
}
