package com.talvatra.lab_mate;

/**
 * The message a complex sensor's result sends through the callback thread.
 */
class SensorDataReady
{
	private final EnumSensors mSensorId;
	private final int mSensorChannel;
	private final boolean mIsOkay;

	SensorDataReady(EnumSensors sensorId, int sensorChannel, boolean isOkay)
	{
		mSensorId = sensorId;
		mSensorChannel = sensorChannel;
		mIsOkay = isOkay;
	}

	EnumSensors getSensorId() { return mSensorId; }
	int getSensorChannel() { return mSensorChannel; }
	boolean isOkay() { return mIsOkay; }
}
