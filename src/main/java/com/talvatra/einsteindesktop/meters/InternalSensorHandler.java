/*
 * Reads the device's built-in accelerometer and microphone and presents them as meters, through a
 * single instance shared by the whole app. getInstance creates the instance once and swaps in the
 * caller's context on every call. resume registers this object for accelerometer events, records
 * whether each sensor exists and restarts the microphone recorder; pause undoes the registration
 * and recording. onSensorChanged keeps the latest rotation-corrected acceleration in acc_values,
 * which getSensorValue and getInternalSensorInfo divide by g to report in units of gravity.
 * release unregisters, stops recording and clears the instance, so the next getInstance builds a
 * new one.
 */
package com.talvatra.einsteindesktop.meters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talvatra.einsteindesktop.R;
import com.talvatra.lab_mate.EnumSensors;

public class InternalSensorHandler implements SensorEventListener {

	/**
	 * Standard gravity in m/s², used to turn raw readings into g; for example 19.62 becomes 2.0.
	 */
	private static final float	g				= 9.81f;
	private final Sensor		mAccelerometer;
	private static InternalSensorHandler m_instance;
	/**
	 * Static so that release can unregister without an instance reference; it is set by each
	 * constructor call.
	 */
	private static SensorManager mSensorManager;
	Context context;
	Display mDisplay;
	CAudioRecorder micRecorder = new CAudioRecorder();//local instance 
	
	/**
	 * Both flags stay false until resume sets them, so hasSensor reports nothing before the first
	 * resume.
	 */
	private boolean HAS_ACCELEROMETER = false;
	private boolean HAS_MICROPHONE = false;
	/**
	 * Holds x and y in screen axes and z as reported; all three read 0 until the first
	 * accelerometer event arrives.
	 */
	private float[] acc_values={0,0,0};
	
	/**
	 * Sensor manager, accelerometer and display come from the first context given; later
	 * getInstance calls change only the context field.
	 */
	private InternalSensorHandler(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	
	/**
	 * The context is replaced even on an existing instance, so resources and the package manager
	 * come from the latest caller.
	 */
	public static InternalSensorHandler getInstance(Context newContext) // used for initialization as well
	{
		if (m_instance == null)
		{
			m_instance = new InternalSensorHandler(newContext);
		}
		// allow context to be changed
		m_instance.context = newContext;
		return m_instance;
	}
	
	// must call this before destructing this obj
	public static void release()
	{
		// Unregistering and stopping happen before the instance is dropped, so events stop
		// reaching an object no longer referenced here.
		mSensorManager.unregisterListener(m_instance);
		m_instance.micRecorder.stop();
		
		m_instance = null;
	}

	enum ESensorType
	{
		e_none,
		e_mic_amplitude,
		e_acceleration_x,
		e_acceleration_y,
		e_acceleration_z
	}
	
	public void resume()
	{
		// just in case there is some previous not unregistered listener
		mSensorManager.unregisterListener(this,mAccelerometer);
		// registerListener returns false when registration fails, which then marks the
		// accelerometer as absent for hasSensor.
		HAS_ACCELEROMETER = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
		HAS_MICROPHONE = context.getPackageManager()
								  .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	
		// just in case it was not stopped before
		micRecorder.stop();
		micRecorder.start();
	}

	public void pause()
	{
		mSensorManager.unregisterListener(this);
		micRecorder.stop();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// map device axes to screen axes according to the display rotation
			switch (mDisplay.getRotation())
			{
				case Surface.ROTATION_0:
					acc_values[0] = event.values[0];
					acc_values[1] = event.values[1];
					break;
				case Surface.ROTATION_90:
					acc_values[0] = -event.values[1];
					acc_values[1] = event.values[0];
					break;
				case Surface.ROTATION_180:
					acc_values[0] = -event.values[0];
					acc_values[1] = -event.values[1];
					break;
				case Surface.ROTATION_270:
					acc_values[0] = event.values[1];
					acc_values[1] = -event.values[0];
					break;
			}

			// The z axis is perpendicular to the screen, so display rotation leaves it unchanged.
			acc_values[2] = event.values[2];
			
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	boolean hasSensor(ESensorType eSensorId)
	{
		switch(eSensorId)
		{
			case e_none:
				return false;
			case e_mic_amplitude: 
				return HAS_MICROPHONE;
				
			case e_acceleration_x:
			case e_acceleration_y:
			case e_acceleration_z:
			
				return HAS_ACCELEROMETER;	
			
				
			default:
				return false;
		}
	}

	/**
	 * e_none and any unlisted type fall to the default and return 0.
	 */
	float getSensorValue(ESensorType eSensorId)
	{
		switch (eSensorId)
		{
			case e_acceleration_x: // normalized to be per g
				return acc_values[0] / g;
			
			case e_acceleration_y: // normalized to be per g
				return acc_values[1] / g;
			
			case e_acceleration_z: // normalized to be per g
				return acc_values[2] / g;
			
			case e_mic_amplitude:
				return micRecorder.getLastAmplitude();
			default:
				return 0;
		}
	}
	
	/**
	 * Returns null when no context is set, when the type is e_none, or when the needed sensor
	 * object is missing. Otherwise it fills a fresh MeterInfo with the current value and range.
	 */
	MeterInfo getInternalSensorInfo(ESensorType eSensorId)
	{
		
		if (context == null)
			return null;

		MeterInfo sensorInfo = new MeterInfo();

		sensorInfo.isLoggerSensor = false;
		sensorInfo.mInternalSensorType = eSensorId;

		switch (eSensorId)
		{
			
			case e_mic_amplitude:
				{
					if (micRecorder == null)
						return null;

					sensorInfo.Id = getSensorIdFromType(eSensorId);
					// The microphone is reported on a fixed range of -1 to 1, whatever the device.
					sensorInfo.currentVal = micRecorder.getLastAmplitude_AndMarkAsFirst();
					sensorInfo.MinPossibleVal = -1;
					sensorInfo.MaxPossibleVal = 1;
					sensorInfo.sensorName = context.getResources().getString(R.string.device_internal_sensor_name_microphone);
					sensorInfo.sensorUnit = context.getResources().getString(R.string.Volt_unit);
					sensorInfo.iconResId_small = R.drawable.small_sensor_microphone;
					sensorInfo.iconResId_large = R.drawable.sensor_microphone;
				}
				break;
			case e_acceleration_x:
				{
					if (acc_values==null || acc_values.length<=0)
						return null;

					if (mAccelerometer == null)
						return null;

					sensorInfo.Id = getSensorIdFromType(eSensorId);
					sensorInfo.currentVal = acc_values[0] / g;
					// The range is symmetric around zero and given in g; a maximum range of 19.62
					// m/s² gives -2.0 to 2.0.
					sensorInfo.MinPossibleVal = -mAccelerometer.getMaximumRange()/g;
					sensorInfo.MaxPossibleVal = mAccelerometer.getMaximumRange()/g;
					sensorInfo.sensorName = context.getResources().getString(R.string.AccelerometerX_measurment);
					sensorInfo.sensorUnit = context.getResources().getString(R.string.gravity_unit);
					sensorInfo.iconResId_small = R.drawable.small_sensor_acceleration;
					sensorInfo.iconResId_large = R.drawable.sensor_acceleration;
				}
				break;
			case e_acceleration_y:
				{
					if (acc_values==null || acc_values.length<=1)
						return null;

					if (mAccelerometer == null)
						return null;

					sensorInfo.Id = getSensorIdFromType(eSensorId);
					sensorInfo.currentVal = acc_values[1] / g;
					sensorInfo.MinPossibleVal = -mAccelerometer.getMaximumRange()/g;
					sensorInfo.MaxPossibleVal = mAccelerometer.getMaximumRange()/g;
					sensorInfo.sensorName = context.getResources().getString(R.string.AccelerometerY_measurment);
					sensorInfo.sensorUnit = context.getResources().getString(R.string.gravity_unit);
					sensorInfo.iconResId_small = R.drawable.small_sensor_acceleration;
					sensorInfo.iconResId_large = R.drawable.sensor_acceleration;
				}
				break;
			
			case e_acceleration_z:
				{
					if (acc_values==null || acc_values.length<=2)
						return null;

					if (mAccelerometer == null)
						return null;

					sensorInfo.Id = getSensorIdFromType(eSensorId);
					sensorInfo.currentVal = acc_values[2] / g;
					sensorInfo.MinPossibleVal = -mAccelerometer.getMaximumRange()/g;
					sensorInfo.MaxPossibleVal = mAccelerometer.getMaximumRange()/g;
					sensorInfo.sensorName = context.getResources().getString(R.string.AccelerometerZ_measurment);
					sensorInfo.sensorUnit = context.getResources().getString(R.string.gravity_unit);
					sensorInfo.iconResId_small = R.drawable.small_sensor_acceleration;
					sensorInfo.iconResId_large = R.drawable.sensor_acceleration;
				}
				break;
			default:
			{
				return null;
			}
		}

		return sensorInfo;
	}
	/**
	 * All three accelerometer axes share one sensor id; the axis is told apart by
	 * mInternalSensorType in MeterInfo.
	 */
	public static EnumSensors getSensorIdFromType(ESensorType eSensorType)
	{
		// Maps internal sensor types to sensor ids
		switch (eSensorType)
		{
			case e_mic_amplitude:
				return EnumSensors.DEVICE_INTERNAL_MICROPHONE;
			case e_acceleration_x:
			case e_acceleration_y:
			case e_acceleration_z:
				return EnumSensors.DEVICE_INTERNAL_ACCELEROMETER;
			 default:
			{
				return EnumSensors.EMPTY;
			}
		}
	}

}
