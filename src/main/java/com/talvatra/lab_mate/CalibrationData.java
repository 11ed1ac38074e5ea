package com.talvatra.lab_mate;

/**
 * A user calibration of one sensor view: the calibrated value is A * v + B (for counter sensors A
 * is the pulses per unit). The pivots it was made from and its time are kept with it.
 */
public class CalibrationData
{
	private final float mUserCalibrationPointA;
	private final float mUserCalibrationPointB;
	private final float mRawValueLowPivot;
	private final float mRawValueHighPivot;
	private final float mSensorValueLowPivot;
	private final float mSensorValueHighPivot;
	private final int mViewNumber;
	private final long mTimeOfCalibration;

	public CalibrationData(float userCalibrationPointA, float userCalibrationPointB, float rawValueLowPivot, float rawValueHighPivot,
			float sensorValueLowPivot, float sensorValueHighPivot, int viewNumber, long timeOfCalibration)
	{
		mUserCalibrationPointA = userCalibrationPointA;
		mUserCalibrationPointB = userCalibrationPointB;
		mRawValueLowPivot = rawValueLowPivot;
		mRawValueHighPivot = rawValueHighPivot;
		mSensorValueLowPivot = sensorValueLowPivot;
		mSensorValueHighPivot = sensorValueHighPivot;
		mViewNumber = viewNumber;
		mTimeOfCalibration = timeOfCalibration;
	}

	public float getUserCalibrationPointA()
	{
		return mUserCalibrationPointA;
	}

	public float getUserCalibrationPointB()
	{
		return mUserCalibrationPointB;
	}
}
