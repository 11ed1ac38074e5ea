package com.talvatra.lab_mate;

/**
 * A sensor whose values need more than a formula: it keeps state over the samples of a run and
 * may signal when a result is ready.
 */
public abstract class Sensor_ComplexFamily
{
	public interface I_SensorSignals
	{
		void onComplexSensorDataReady(EnumSensors sensor, int subChannel, boolean bFinalCall);
	}

	protected I_SensorSignals sensorSignalsListener;

	public void setSensorSignalsListener(I_SensorSignals listener)
	{
		sensorSignalsListener = listener;
	}

	public abstract SensorValues getResults();
}
