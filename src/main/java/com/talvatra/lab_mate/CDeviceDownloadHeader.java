/*
 * Holds the header of a device download: a timestamp, actual and theoretical per-channel sample
 * counts, a sampling rate (a unit byte plus a per-unit amount) and the list of connected sensors.
 * Code in this package fills the fields and the sensor list, and the public getters hand them out
 * unchanged.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * The constructor and fillers are package-private, so only code in com.talvatra.lab_mate creates
 * and fills a header. Other packages only read it.
 */
public class CDeviceDownloadHeader {
	
	CDeviceDownloadHeader(){
		
	}
	
	
    int mTimeStampInMs;
    int mActualTotalNumOfSamplesPerChannel;
    int mTheoreticalTotalNumOfSamplesPerChannel;
	/**
	 * Inner, non-static class, so each instance belongs to a header; both values start at zero
	 * until package code sets them.
	 */
	class SamplingRate{
		byte unit;
		int AmountOfSamplesPerUnit;
		SamplingRate(){
			unit = 0;
			AmountOfSamplesPerUnit = 0;
		}
	};
	SamplingRate mSamplingRate = new SamplingRate();
    ArrayList <CDeviceStatus.ConnectedSensorInfo> mConnectedSensorsList = new ArrayList<CDeviceStatus.ConnectedSensorInfo>(); ;	
    
    void removeAllConnectedSensorsFromList(){
    	mConnectedSensorsList.clear();
    }
    
    /**
     * Returns a new empty sensor info that is not added to the list; only addConnectedSensor
     * appends.
     */
    public CDeviceStatus.ConnectedSensorInfo newConnectedSensorInfo(){
	    return (new CDeviceStatus.ConnectedSensorInfo());
    }
    /**
     * Appends without checking for an entry on the same channel, so repeated calls give duplicate
     * entries; call removeAllConnectedSensorsFromList first when refilling.
     */
    void addConnectedSensor(int channelNumber, int sensorId,int sensorType, float sensorCalibrationGain ,int sensorCalibrationOffset){
    	
    	CDeviceStatus.ConnectedSensorInfo mConnectedSensorInfo = new  CDeviceStatus.ConnectedSensorInfo();
    	mConnectedSensorInfo.channelNumber = channelNumber;
    	mConnectedSensorInfo.sensorId = sensorId;
    	mConnectedSensorInfo.sensorType = sensorType;
    	mConnectedSensorInfo.sensorCalibrationGain = sensorCalibrationGain;
    	mConnectedSensorInfo.sensorCalibrationOffset = sensorCalibrationOffset;
    	mConnectedSensorsList.add(mConnectedSensorInfo);
    }
    
    /**
     * Returns the list itself, so callers see later changes, and any edits they make alter the
     * header.
     */
    public ArrayList <CDeviceStatus.ConnectedSensorInfo> getConnectedSensorList(){
    	return mConnectedSensorsList;	
    }

	public int getActualAmountOfSamplesPerChannel(){
		return mActualTotalNumOfSamplesPerChannel;
	}
	
	public byte getSamplingRateUnit(){
		return mSamplingRate.unit;
	}
	
	public int getSamplingRateAmount(){
		return mSamplingRate.AmountOfSamplesPerUnit;
	}
	
	public int getTheoreticalAmountOfSamplesPerChannel(){
		return mTheoreticalTotalNumOfSamplesPerChannel;
	}
	
	public int getTimeStampInMs(){
		return mTimeStampInMs;
	}
	    
}
