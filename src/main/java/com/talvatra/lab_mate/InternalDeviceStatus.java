package com.talvatra.lab_mate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * The tablet's own sensors that runs can sample (CInternalSensors): the accelerometer when the
 * tablet has one, and the microphone (raw signal and sound level) when it has a microphone.
 * Each is listed as an internal-type sensor on channel -1.
 */
class InternalDeviceStatus
{
	private static InternalDeviceStatus sInstance;
	private final ArrayList<ConnectedSensorParameters> mInternalSensors = new ArrayList<ConnectedSensorParameters>();

	private InternalDeviceStatus(Context context)
	{
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
			addSensor(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE))
		{
			addSensor(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
			addSensor(EnumSensors.DEVICE_INTERNAL_SOUND);
		}
	}

	private void addSensor(EnumSensors sensor)
	{
		ConnectedSensorParameters parameters = new ConnectedSensorParameters(-1, 0, sensor.getVal(),
				EnumSensorType.internal.getVal(), 1f, 0, null, 0f);
		parameters.setSensorInfo(CSensorsInfo.getSensorInfo(sensor.getVal()));
		mInternalSensors.add(parameters);
	}

	static synchronized void createInstance(Context context)
	{
		sInstance = new InternalDeviceStatus(context);
	}

	static InternalDeviceStatus getInstance()
	{
		return sInstance;
	}

	ArrayList<ConnectedSensorParameters> getInternalSensorList()
	{
		return new ArrayList<ConnectedSensorParameters>(mInternalSensors);
	}
}
