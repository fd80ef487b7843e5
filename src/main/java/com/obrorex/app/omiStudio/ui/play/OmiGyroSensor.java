/*
 * Turns rotation-vector readings into a rotation matrix and then into orientation angles. It also
 * sorts the device into flat or upright for the current portrait or landscape display. Every
 * sensor event, gravity included, notifies the listeners, which then read the stored orientation
 * and angles through the getters. start registers sensors only when not already running, and stop
 * unregisters all of them and zeroes the angles.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class OmiGyroSensor implements SensorEventListener {

    private static final String TAG = "OmiGyroSensor";
    /**
     * Notified in the order they were added. Duplicates are allowed, and remove drops only the
     * first matching entry.
     */
    ArrayList<OmiGyroListener> mListeners=new ArrayList<OmiGyroListener>();
    /**
     * Equals π/4 (45°) and serves as the flat-versus-up tilt threshold.
     */
    private final double PI_4 = 0.78539816339745;
    private SensorManager mSensorManager;
    private final float[] mRotationVectorReading = new float[4];
    /**
     * The 4x4 matrix is stored row by row, so indices 8, 9 and 10 form its third row.
     */
    private final float[] mRotationVectorMatrix = new float[16];
    private final float[] mOrientationAngles = new float[3];
    /**
     * Stays null until the first rotation event. It is left unchanged when the display is neither
     * portrait nor landscape.
     */
    private OMI_ORIENTATION omiOrientation;
    private Context mContext;
    private boolean isWorking;

    public OmiGyroSensor(Context context) {
        mContext=context;
        mSensorManager = (SensorManager) mContext.
                getSystemService(Context.SENSOR_SERVICE);
        isWorking=false;
    }

    public void registerListener(OmiGyroListener lis) {
        mListeners.add(lis);
    }
    public void unregisterListener(OmiGyroListener lis) {
        mListeners.remove(lis);
    }

    // Registers gravity and a rotation vector sensor, falling back to the game rotation vector.
    public void start() {
        // The isWorking guard stops a second start from registering the sensors again.
        if(!isWorking){
            isWorking=true;
            mSensorManager.registerListener(this, mSensorManager.
                            getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_UI);
            if(!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_UI))
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR),SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        isWorking=false;
        // One call removes this listener from every sensor. omiOrientation keeps its last value
        // while the angles read 0 until new events arrive.
        mSensorManager.unregisterListener(this);
        mOrientationAngles[0]=0.0f;
        mOrientationAngles[1]=0.0f;
        mOrientationAngles[2]=0.0f;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int type = sensorEvent.sensor.getType();
        // Gravity events change no stored state but still reach the listeners below.
        if (type == Sensor.TYPE_ROTATION_VECTOR || type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            // Only the first four components are copied.
            System.arraycopy(sensorEvent.values, 0, mRotationVectorReading,
                    0, mRotationVectorReading.length);
            updateOrientationAngles();
        }

        for(int i=0;i<mListeners.size();i++)
            mListeners.get(i).onGyroDataReceived();
    }

    private void updateOrientationAngles() {
        mSensorManager.getRotationMatrixFromVector(
                mRotationVectorMatrix, mRotationVectorReading);

        // "mRotationVectorMatrix" now has up-to-date information.
        int displayOrientation = mContext.getResources().getConfiguration().orientation;
        // In portrait, m[9] = 0 (device lying flat) gives asin(0) = 0 > -π/4, so the result is
        // FLAT. m[9] = 1 (standing upright) gives -π/2, so the result is UP.
        if(displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
            //conditions for flat here
            if(Math.asin(-mRotationVectorMatrix[9]) > -PI_4) // tilt threshold in radians
                omiOrientation = OMI_ORIENTATION.PORTRAIT_FLAT;
            else
                omiOrientation = OMI_ORIENTATION.PORTRAIT_UP;

            if (omiOrientation == OMI_ORIENTATION.PORTRAIT_FLAT)
                mSensorManager.getOrientation(mRotationVectorMatrix, mOrientationAngles);
            else {
                // Remapping X and Z measures the angles relative to the screen standing
                // vertically. A new array is allocated on each upright event.
                float[] adjustedRotationMatrix = new float[16];
                mSensorManager.remapCoordinateSystem(mRotationVectorMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Z,
                        adjustedRotationMatrix);
                mSensorManager.getOrientation(adjustedRotationMatrix, mOrientationAngles);
            }
        }
        else if(displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            //condition for flat here
            if(Math.atan2(-mRotationVectorMatrix[8], mRotationVectorMatrix[10]) > -PI_4) // tilt threshold in radians
                omiOrientation = OMI_ORIENTATION.LANDSCAPE_FLAT;
            else
                omiOrientation = OMI_ORIENTATION.LANDSCAPE_UP;

            // In landscape, the angles always come from the unremapped matrix, whichever case was
            // chosen.
            mSensorManager.getOrientation(mRotationVectorMatrix, mOrientationAngles);
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    public OMI_ORIENTATION getOmiOrientation() {
        return omiOrientation;
    }

    /**
     * Returns the live array, which each update overwrites in place and stop zeroes. A caller that
     * needs to keep a reading must copy it.
     */
    public float[] getOrientationAngles() {
        return mOrientationAngles;
    }

    public boolean isWorking() {
        return isWorking;
    }

    public enum OMI_ORIENTATION {
        PORTRAIT_FLAT,
        PORTRAIT_UP,
        LANDSCAPE_FLAT,
        LANDSCAPE_UP,
    }

    /**
     * Called once per sensor event, before or after any orientation update. Implementations pull
     * the data themselves through the getters.
     */
    public interface OmiGyroListener {
        public void onGyroDataReceived();
    }

}
