/*
 * Plain holder for one serial sub-channel's number, sensor id, view index and display flag, filled
 * through its setters.
 */
package com.talvatra.lab_mate;

/**
 * One sub-channel of a serial sensor, as sensorsinfo.json describes it.
 */
public class SensorSubChannelParameters
{
	private int mSubChannelNumber;
	/**
	 * Holds the EMPTY sensor's id until setSensorId is called; the sub-channel is displayed by
	 * default.
	 */
	private int mSensorId = EnumSensors.EMPTY.getVal();
	private int mSensorViewIndex;
	private boolean mIsSensorDisplayed = true;

	public int getSubChannelNumber() { return mSubChannelNumber; }
	public void setSubChannelNumber(int subChannelNumber) { mSubChannelNumber = subChannelNumber; }
	public int getSensorId() { return mSensorId; }
	public void setSensorId(int sensorId) { mSensorId = sensorId; }
	public void setSensorViewIndex(int sensorViewIndex) { mSensorViewIndex = sensorViewIndex; }
	public boolean getIsSensorDisplayed() { return mIsSensorDisplayed; }
	public void setIsSensorDisplayed(boolean isSensorDisplayed) { mIsSensorDisplayed = isSensorDisplayed; }
}
