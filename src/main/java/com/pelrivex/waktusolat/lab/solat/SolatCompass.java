/*
 * Turns accelerometer and magnetometer readings from Android's SensorManager into a compass
 * heading in degrees and uses it to rotate up to two image views. arrowView follows the plain
 * heading, and arrowKiblatView follows the heading plus offsetKiblatAzimuth. The kiblat update
 * also writes the whole-degree heading into the text view and gives a short vibration on a match.
 * Callers construct the object, assign the views, call start() to register for both sensors and
 * stop() to unregister. Each sensor event smooths its vector, recomputes the shared azimuth field,
 * then calls adjustArrow before adjustArrowKiblat.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SolatCompass implements SensorEventListener {

	private static final String TAG = "Compass";
	
	private SensorManager sensorManager;
	private Sensor gsensor;
	private Sensor msensor;
	private boolean mDoVibrate;
	private Vibrator mVibrator;
	private Context ctx;
	private TextView tv;
    /**
     * Both vectors start at zero and are low-pass filtered in place, so getRotationMatrix can
     * report failure and no arrow moves until they have built up over several events.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * Last angle drawn for arrowView; after the whole-turn shift it can lie outside 0..360.
     */
    private float currectAzimuth = 0;
    
    /**
     * The constructor value is the start angle of the first kiblat animation; afterwards it holds
     * the last drawn angle, unwrapped.
     */
    public float currentKiblatAzimuth = 0;
    public float offsetKiblatAzimuth = 0;

    // Tells us if the sensor is working
    private boolean isSensorWorking = false;
    private boolean mQiblahFocused = false;
    
    public ImageView arrowView = null;
    public ImageView arrowKiblatView = null;
    
    DecimalFormat df = new DecimalFormat("###.#");

	public SolatCompass(Context context, float currentQiblahDegree, float offsetQiblahAzimuth, TextView txt) {
		sensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
		gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		currentKiblatAzimuth = currentQiblahDegree; 
		offsetKiblatAzimuth = offsetQiblahAzimuth;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		tv = txt;
		ctx = context;
	}
	
	public void start() {
		sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

    private void adjustArrow() {

        if (arrowView != null) {
	    	// Rotates from the last drawn angle to the new one. Angles are negated so the arrow
	    	// turns against the device heading. The start moves by whole turns to within half a
	    	// turn of the end, so crossing north turns the short way.
	    	currectAzimuth += Math.round((azimuth - currectAzimuth) / 360) * 360;
	    	Animation an = new RotateAnimation(-currectAzimuth, -azimuth, 
	    			Animation.RELATIVE_TO_SELF, 0.5f, 
	    			Animation.RELATIVE_TO_SELF,
	    			0.5f);
	    	currectAzimuth = azimuth;
	
	    	an.setDuration(500);
	    	an.setRepeatCount(0);
	    	// Keeps the rotated pose once the 500 ms animation ends; without it the view would
	    	// snap back. A newer event replaces a running animation, starting from the stored last
	    	// angle.
	    	an.setFillAfter(true);
	    	arrowView.startAnimation(an);
        }
    	
    }
    
	private void adjustArrowKiblat() {
		
		
		if (arrowKiblatView != null) {
	    	// The end angle adds the kiblat offset to the heading, and that sum becomes the start
	    	// angle of the next call, moved by whole turns as in adjustArrow.
	    	currentKiblatAzimuth += Math.round((azimuth + offsetKiblatAzimuth
	    			- currentKiblatAzimuth) / 360) * 360;
	    	Animation an = new RotateAnimation(-currentKiblatAzimuth, -azimuth - offsetKiblatAzimuth, 
	    			Animation.RELATIVE_TO_SELF, 0.5f, 
	    			Animation.RELATIVE_TO_SELF,
	    			0.5f);
	    	currentKiblatAzimuth = azimuth + offsetKiblatAzimuth;

	    	an.setDuration(500);
	    	an.setRepeatCount(0);
	    	an.setFillAfter(true);
	    	arrowKiblatView.startAnimation(an);
	    	
		    // Both sides are truncated to whole degrees: an offset of 68 gives g = 292, and an
		    // azimuth of 292.7 gives h = 292, which counts as a match.
		    int g = 360 - (int) offsetKiblatAzimuth;
		    int h = (int) azimuth;
	        tv.setText(h + "\u00b0");
    	    if (g == h) {
    	        // Focus state and vibration fire once per entry into a match. mDoVibrate starts
    	        // false, so a match before any mismatch has been seen sets focus without
    	        // vibrating.
    	        if (! mQiblahFocused) {

    	        	arrowKiblatView.setImageState(new int[] { android.R.attr.state_focused }, true);
    	            mQiblahFocused = true;

    	            if (mDoVibrate) {
    	                mVibrator.vibrate(30);
    	                mDoVibrate = false;
    	            }
    	        }
    	    } else {
    	        mDoVibrate = true;
    	        mQiblahFocused = false;
    	        arrowKiblatView.setImageState(new int[] { }, true);
    	    }
    	    
		}
	    
	}

    /**
     * Checks only that at least one sensor of each type is listed, and records the answer in
     * isSensorWorking.
     */
    public boolean isSensorAvailable() {

        // Check if compass sensor is available
        if ((sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) 
        		&& (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0)) {

            isSensorWorking = true;
            
        } else {
        	
            isSensorWorking = false;
            
        }

        return isSensorWorking;
    }


    /**
     * Exponential smoothing: each event keeps 97% of the old value and takes 3% of the new one.
     * With a steady 9.8 the first event gives 0.294, and later events climb toward 9.8.
     */
    private static final float DAMPING = 0.97f;
    private static final float FILTERING = 1 - DAMPING;
    
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Serialises event handling on this instance, so the filtered arrays, azimuth and the
		// stored angles are updated together.
		synchronized (this) {
            
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){   
                mGravity[0] = mGravity[0] * DAMPING + event.values[0] * FILTERING;
                mGravity[1] = mGravity[1] * DAMPING + event.values[1] * FILTERING;
                mGravity[2] = mGravity[2] * DAMPING + event.values[2] * FILTERING;
            }
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                
                mGeomagnetic[0] = mGeomagnetic[0] * DAMPING + event.values[0] * FILTERING;
                mGeomagnetic[1] = mGeomagnetic[1] * DAMPING + event.values[1] * FILTERING;
                mGeomagnetic[2] = mGeomagnetic[2] * DAMPING + event.values[2] * FILTERING;
            }

            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
            	float[] orientation = new float[3];
            	SensorManager.getOrientation(R, orientation);
                // getOrientation gives azimuth in radians in -pi..pi. After conversion, adding 360
                // and taking the remainder maps it into 0..360; for example -90 becomes 270.
                azimuth = (float) Math.toDegrees(orientation[0]);
                azimuth = (azimuth + 360) % 360;
                adjustArrow();
                adjustArrowKiblat();
            }

		}
	}

	/**
	 * Accuracy changes are ignored; readings are used whatever their accuracy.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
}
