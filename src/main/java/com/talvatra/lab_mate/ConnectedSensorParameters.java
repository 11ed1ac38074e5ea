/*
 * Holds what is known about one sensor connected at a channel and sub-channel. That covers its
 * ids, type, calibration gain and offset, optional calibration data, zero offset and selected
 * views, plus a SensorParameters description set after construction. The fixed hardware values are
 * final, while the user sensor id, calibration data, zero offset, views and description can
 * change. Methods that consult the description return false, null or -1 while it is unset.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

public class ConnectedSensorParameters implements Serializable {

	private static final long serialVersionUID = 1L;
	private final int m_channelNumber;
	private final int m_subChannel;
	private final int m_sensorType;
	private int m_UserSensorLabmateId;
	private final int m_GenericSensorLabmateId;
	private final float m_sensorCalibrationGain;
	private final int m_sensorCalibrationOffset;
	
	// calibration data
	private CalibrationData mCalibrationData = null;
	private float mZeroOffsetVal = 0f;
	
	private SensorParameters m_SensorInfo; // This field is set in a set method
	private ArrayList< Short > m_selectedViews = new ArrayList<Short>();
	
	
	ConnectedSensorParameters(int channel, int subChannel, int sensorId, int sensorType, float calibrationGain
			, int calibrationOffset, CalibrationData claibrationData, float zeroOffsetValue){
		m_channelNumber = channel;
		m_subChannel = subChannel;
		
		// Both ids start from the same value, but only the user id can be changed later, so the
		// generic id keeps the constructor value.
		m_UserSensorLabmateId = sensorId;
		m_GenericSensorLabmateId = sensorId;
		m_sensorType = sensorType;
		m_sensorCalibrationGain = calibrationGain;
		m_sensorCalibrationOffset = calibrationOffset;
		mCalibrationData = claibrationData;
		mZeroOffsetVal = zeroOffsetValue;
	}


	public int getChannelNumber() {
		return m_channelNumber;
	}


	public int getSubChannelNumber() {
		return m_subChannel;
	}


	public EnumSensors getUserSensorId() {
		return EnumSensors.toEnum(m_UserSensorLabmateId);
	}


	public void setUserSensorId(EnumSensors userSensorId) {
		m_UserSensorLabmateId = userSensorId.getVal();
	}


	public EnumSensors getGenericSensorId() {
		return EnumSensors.toEnum(m_GenericSensorLabmateId);
	}


	public EnumSensorType getSensorType() {
		return EnumSensorType.toEnum(m_sensorType);
	}


	public float getCalibrationGain() {
		return m_sensorCalibrationGain;
	}


	public int getCalibrationOffset() {
		return m_sensorCalibrationOffset;
	}


	/**
	 * Both this method and getSensorInfo return a clone, so callers cannot change the stored
	 * description. setSensorInfo must have run first.
	 */
	public SensorParameters getSensorInfoClone() {
		return m_SensorInfo.createClone();
	}

	// package protected:
	SensorParameters getSensorInfo() {
		return m_SensorInfo.createClone();
	}

	void setSensorInfo(SensorParameters sensorInfo) {
		this.m_SensorInfo = sensorInfo;
	}

	ArrayList<Integer> getSensorRangeIds() {
		return m_SensorInfo != null ? m_SensorInfo.getRangeIds() : null;
	}


	boolean isUsingISEAdapter() {
		// True when either of the two ISE adapter kinds reported by the description is in use.
		return m_SensorInfo != null ? (m_SensorInfo.isUsingISEAdapter() || m_SensorInfo.isUsingDtISEAdapter()) : false;
	}
	
	boolean isUsingDtForceAdapter(){
		return m_SensorInfo != null ? m_SensorInfo.isUsingDtForceAdapter() : false;
	}
	
	boolean isUsingDtMagneticAdapter(){
		return m_SensorInfo != null ? m_SensorInfo.isUsingDtMagneticAdapter() : false;
	}

	boolean isInternalSensor() {
		return getSensorType() == EnumSensorType.internal;
	}

	/**
	 * Returns the position of sensorId's value in the description's range id list, for example 1
	 * for the list 10, 20 when the value is 20. Returns -1 when the value is absent or no
	 * description is set.
	 */
	int getSensorRangeIndex(EnumSensors sensorId) {
		if (m_SensorInfo != null) {
			ArrayList< Integer > rangesIds = m_SensorInfo.getRangeIds();
			for (int i = 0; i < rangesIds.size(); i++) {
				int rangeSensorId = rangesIds.get(i);
				if (rangeSensorId == sensorId.getVal()) {
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * The list is shared, not copied, both here and in setSelectedViews.
	 */
	public ArrayList<Short> getSelectedViews() {
		return m_selectedViews;
	}


	public void setSelectedViews(ArrayList<Short> selectedViews) {
		m_selectedViews = selectedViews;
	}
	
	/**
	 * Non-negative values pass through unchanged; a negative value becomes 128 minus it, so -5
	 * gives 133.
	 */
	static int getOffsetAsUnsigned(int offsetVal){
		int offset = offsetVal;
		if(offsetVal < 0){
			offset = 128 - offsetVal;
		}
		
		return offset;
	}
	
	public void setZeroOffset(float offsetVal){
		mZeroOffsetVal = offsetVal;
	}
	
	public float getZeroOffset(){
		return mZeroOffsetVal;
	}
	
	public CalibrationData getCalibrationData(){
		return mCalibrationData;
	}
	
	public void setCalibrationData(CalibrationData calData){
		mCalibrationData = calData;
	}
}
