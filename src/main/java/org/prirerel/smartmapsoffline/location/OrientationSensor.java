package org.prirerel.smartmapsoffline.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Derives device azimuth from accelerometer and magnetometer readings, and a gyroscope-based
 * orientation once both have arrived.
 */
public class OrientationSensor implements SensorEventListener {

    private float[] gyroValues = new float[3];
    float[] orientationDegrees = new float[3];

    private float[] gyroOrientation = new float[3];

    private double lastGyroTimestamp = 0.0;

    private float[] gyroCopy = new float[3];

    boolean orientationReady = false;

    /**
     * Only the first three elements of gravity and geomagnetic are written.
     */
    float[] gravity = new float[9];
    float[] geomagnetic = new float[9];
    float[] inclinationMatrix = new float[9];
    private float[] gravityRotationMatrix = new float[9];
    private float[] orientationFromGravity = new float[3];
    float[] deviceRotationMatrix = new float[9];
    private float[] geomagneticCopy = new float[3];
    private float[] gravityCopy = new float[3];
    float[] remappedMatrix = new float[9];
    float[] rotationMatrix = new float[9];
    float[] orientation = new float[3];
    public static double magneticMagnitude = 0.0;
    public static boolean smoothingEnabled = true;
    private float azimuth;
    private float rawAzimuth;

    /**
     * Converts the angular speeds reported by the gyroscope into a rotation quaternion.
     *
     * @param gyroValues Angular speeds of the device around the the three device axes. In
     *                   radians per second.
     * @param deltaQuaternion An empty float array to store the rotation quaternion. Assumed to be
     *                        of size 4 (x, y, z, w).
     * @param halfTimeStepSeconds Half the time difference in seconds since the last gyroscope event.
     */
    private void gyroDeltaToQuaternion(float[] gyroValues,
                                       float[] deltaQuaternion,
                                       double halfTimeStepSeconds) {

        // we treat the gyroscope as going round and round at a constant velocity - i.e. not
        // changing during this timestep. This is clearly an approximation.

        float[] rotationVector = new float[3];

        // Normalize the gyro vector to get the rotation axis.
        double gyroValuesMagnitude = Math.sqrt(gyroValues[0] * gyroValues[0] + gyroValues[1] * gyroValues[1] +
                gyroValues[2] * gyroValues[2]);
        // Below this threshold the axis stays all zero, so the result is (0, 0, 0, cos θ/2), about
        // the identity, meaning no rotation.
        if (gyroValuesMagnitude > 0.000000001f) {  // value for 'zero movement';
            rotationVector[0] = (float) (gyroValues[0] / gyroValuesMagnitude);
            rotationVector[1] = (float) (gyroValues[1] / gyroValuesMagnitude);
            rotationVector[2] = (float) (gyroValues[2] / gyroValuesMagnitude);
        }

        // The length of this vector multiplied by the time step is the amount we rotate by
        double thetaOverTwo = gyroValuesMagnitude * halfTimeStepSeconds;

        // sin and cos of half the angle describe the components of our quaternion
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);

        // Example: 1 rad/s over a 0.02 s step gives thetaOverTwo 0.01, because the caller already
        // passes half the step.
        deltaQuaternion[0] = sinThetaOverTwo * rotationVector[0];
        deltaQuaternion[1] = sinThetaOverTwo * rotationVector[1];
        deltaQuaternion[2] = sinThetaOverTwo * rotationVector[2];
        deltaQuaternion[3] = cosThetaOverTwo;
    }

    /**
     * Derives an orientation from the angular values reported by the gyroscope, once
     * accelerometer and magnetometer data have both arrived.
     *
     * @param event An event fired by the gyroscope sensor.
     */
    public void handleGyroscope(SensorEvent event) {
        // Gyro events are ignored until both accelerometer and magnetometer have reported once.
        if (!orientationReady) return;

        float[] deltaVector = new float[4];

        // On the first accepted event there is no previous timestamp, so no delta is computed and
        // deltaVector stays all zero.
        if (lastGyroTimestamp != 0.0) {
            // Sensor timestamps are in nanoseconds, so events 20,000,000 ns apart give a dT of
            // 0.02 s.
            double dT = (event.timestamp - lastGyroTimestamp) *  0.000000001f;

            // Copy data to avoid concurrent modification.
            System.arraycopy(event.values, 0, gyroCopy, 0, 3);

            gyroDeltaToQuaternion(gyroCopy, deltaVector, dT * 0.5);
        }
        // Memorize the timestamp for next calculation.
        lastGyroTimestamp = event.timestamp;
        // Convert the orientation delta into angles.
        float[] deltaRotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaVector);
        SensorManager.getOrientation(deltaRotationMatrix, gyroOrientation);
    }

    /**
     * Converts radians to degrees, e.g. -π/2 gives about -90.
     */
    public float toDegrees(float radians) {
        return radians*180/3.141592f;
    }

    /**
     * orientationDegrees must already hold at least three elements, since getOrientation writes
     * into it. The remap keeps azimuth, pitch and roll relative to the current screen rotation,
     * and the results are converted to degrees.
     */
    public void setDisplayRotation(int displayRotation) {
        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
        int axisXConstant = SensorManager.AXIS_X;
        int axisYConstant = SensorManager.AXIS_Y;

        switch (displayRotation) {
            case Surface.ROTATION_90:
                axisXConstant = SensorManager.AXIS_Y;
                axisYConstant = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisXConstant = SensorManager.AXIS_MINUS_X;
                axisYConstant = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisXConstant = SensorManager.AXIS_MINUS_Y;
                axisYConstant = SensorManager.AXIS_X;
                break;
            default:
                // do nothing
                break;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, axisXConstant,
                axisYConstant, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientationDegrees);
        orientationDegrees[0] = (float) Math.toDegrees(orientationDegrees[0]);
        orientationDegrees[1] = (float) Math.toDegrees(orientationDegrees[1]);
        orientationDegrees[2] = (float) Math.toDegrees(orientationDegrees[2]);
    }

    boolean gravityReceived, geomagneticReceived;

    public void updateOrientation() {
        if (SensorManager.getRotationMatrix(gravityRotationMatrix, null,
                gravityCopy, geomagneticCopy)) {
            SensorManager.getOrientation(gravityRotationMatrix, orientationFromGravity);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                for (int i = 0; i < 3; i++)
                    gravity[i] = event.values[i];
                gravityReceived = true;
                System.arraycopy(event.values, 0, gravityCopy, 0, 3);
                updateOrientation();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                for (int i = 0; i < 3; i++)
                    geomagnetic[i] = event.values[i];
                geomagneticReceived = true;
                System.arraycopy(event.values, 0, geomagneticCopy, 0, 3);
                // magneticMagnitude is static, so the last value from any instance is shared. It
                // updates only while magneticMagnitudeEnabled is set.
                if (magneticMagnitudeEnabled) {
                    magneticMagnitude = Math.sqrt(geomagneticCopy[0] * geomagneticCopy[0] + geomagneticCopy[1] * geomagneticCopy[1] +
                            geomagneticCopy[2] * geomagneticCopy[2]);
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                handleGyroscope(event);
                System.arraycopy(event.values, 0, gyroValues, 0, 3);
                break;
            default:
                return;
        }
        if (!orientationReady) {
            if (gravityReceived && geomagneticReceived) {
                orientationReady = true;
            }
        }

        if (gravityCopy != null && geomagneticCopy != null) {
            // getRotationMatrix returns false when the readings cannot give a matrix, such as in
            // free fall. In that case azimuth keeps its previous value.
            if (!SensorManager.getRotationMatrix(deviceRotationMatrix, inclinationMatrix, gravityCopy, geomagneticCopy)) return;
            SensorManager.getOrientation(deviceRotationMatrix, orientation);
            rawAzimuth = orientation[0];
            // Azimuth is negated and then wrapped: a rawAzimuth of π/2 gives -90, which wraps to
            // 270.
            azimuth = -toDegrees(rawAzimuth);
            azimuth = wrapValue(azimuth, 360);
        }
    }

    // Wraps a value into the range [0, range)
    public float wrapValue(float azimuthValue, float range) {
        // Example with range 360: -90 gives a base of -0.25 and a floor of -1, so the result is
        // 270; 450 gives a base of 1.25, so the result is 90.
        float baseValue = azimuthValue / range;
        float wrappedValue = baseValue - (baseValue >= 0 ? (int) baseValue : (int) baseValue - 1);
        return wrappedValue * range;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
    }

    public final float[] getOrientationDegrees() {
        return orientationDegrees;
    }

    public boolean magneticMagnitudeEnabled;
}
