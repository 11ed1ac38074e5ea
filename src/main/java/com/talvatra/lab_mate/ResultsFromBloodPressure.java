/*
 * Holds what a blood pressure computation produced, through plain getters and setters; nothing
 * here computes or checks the values.
 */
package com.talvatra.lab_mate;

/**
 * What the blood pressure sensor computed: pressures in mmHg, mean arterial pressure and pulse.
 */
public class ResultsFromBloodPressure extends SensorValues
{
	/**
	 * Starts as notEnoughSamples, so reading the result before any setResult call reports too few
	 * samples rather than ok.
	 */
	private EnumSensorResult mResult = EnumSensorResult.notEnoughSamples;
	private float mSystolic;
	private float mDiastolic;
	private double mMAP;
	private double mBPM;

	public EnumSensorResult getResult() { return mResult; }
	public void setResult(EnumSensorResult result) { mResult = result; }
	public float getSystolic() { return mSystolic; }
	public void setSystolic(float systolic) { mSystolic = systolic; }
	public float getDiastolic() { return mDiastolic; }
	public void setDiastolic(float diastolic) { mDiastolic = diastolic; }
	public double getMAP() { return mMAP; }
	public void setMAP(double map) { mMAP = map; }
	public double getBPM() { return mBPM; }
	public void setBPM(double bpm) { mBPM = bpm; }
}
