package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * The header of an experiment downloaded from the logger's memory: sample counts, the sampling
 * rate, and the sensors on its channels.
 */
public class ExperimentDownloadHeader
{
	public static class SamplingRate
	{
		public EnumSamplingRateUnit unit;
		public int AmountOfSamplesPerUnit;
	}

	public int mTheoreticalTotalNumOfSamplesPerChannel;
	public int mActualTotalNumOfSamplesPerChannel;
	public final SamplingRate mSamplingRate = new SamplingRate();
	private final ArrayList<ConnectedSensorParameters> mConnectedSensors = new ArrayList<ConnectedSensorParameters>();

	void removeAllConnectedSensorsFromList()
	{
		mConnectedSensors.clear();
	}

	void addConnectedSensor(int channel, int sensorId, int sensorType, int calibrationGain, int calibrationOffset)
	{
		ConnectedSensorParameters sensor = new ConnectedSensorParameters(channel, 0, sensorId, sensorType, calibrationGain, calibrationOffset, null, 0f);
		sensor.setSensorInfo(CSensorsInfo.getSensorInfo(sensorId));
		mConnectedSensors.add(sensor);
	}
}
