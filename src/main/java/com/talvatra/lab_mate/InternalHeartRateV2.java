package com.talvatra.lab_mate;

/**
 * Heart rate measured with the tablet's camera. The camera measurement is not part of this
 * build: an experiment on it does not start, and its values stay 0.
 */
class InternalHeartRateV2
{
	private final float mTimeInterval;

	InternalHeartRateV2(float timeInterval)
	{
		mTimeInterval = timeInterval;
	}

	boolean startInternalHeartRateExperiment()
	{
		return false;
	}

	void stopInternalHeartRateExperiment()
	{
	}

	float getLastBpmValue()
	{
		return 0f;
	}

	float getLastVoltageValue()
	{
		return 0f;
	}
}
