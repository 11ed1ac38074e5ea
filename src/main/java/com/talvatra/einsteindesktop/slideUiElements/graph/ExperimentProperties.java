/*
 * Holds the settings for one data-acquisition run: sampling rate type, samples per rate, sample
 * count, trigger settings, and the sensor ids to read. The ids are kept in a private array. The
 * getter hands out a copy, and the setter copies its input and then remaps each id through
 * SensorIDConverter.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import com.talvatra.einsteindesktop.labmate.SensorIDConverter;

public class ExperimentProperties implements Cloneable 
{
	private int  samplingRateType  = 10;
	private int  samplingPerRate   = 10;	// number of sampling iterations per rate
	private int  numOfSamples      = 10;
	private int  triggerMode;
	private int  triggerChannel;
	private int  triggerLevel;
	private int sensorIds[];  // id number of the sensors to get data from
	
	/**
	 * Object.clone is shallow, so a clone shares the same sensorIds array as the original. A later
	 * swapIds on either object changes both.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	//------------------------------------------------
	// property setters & getters. 
	//------------------------------------------------
	
	public int getSamplingPerRate() {
		return(samplingPerRate);
	}
	public void setSamplingPerRate(int samplingPerRate) {
		this.samplingPerRate = samplingPerRate;
	}
	
	public int getNumOfSamples() {
		return numOfSamples;
	}
	public void setNumOfSamples(int numOfSamples) {
		this.numOfSamples = numOfSamples;
	}
	
	public int getSamplingRateType() {
		return samplingRateType;
	}
	public void setSamplingRateType(int samplingRateType) {
		this.samplingRateType = samplingRateType;
	}
	
	public int getTriggerMode() {
		return triggerMode;
	}
	public void setTriggerMode(int triggerMode) {
		this.triggerMode = triggerMode;
	}
	
	public int getTriggerChannel() {
		return triggerChannel;
	}
	public void setTriggerChannel(int triggerChannel) {
		this.triggerChannel = triggerChannel;
	}
	
	public int getTriggerLevel() {
		return triggerLevel;
	}
	public void setTriggerLevel(int triggerLevel) {
		this.triggerLevel = triggerLevel;
	}
	
	/**
	 * A copy is returned so callers cannot change the stored ids.
	 */
	public int[] getSensorIds() {
		if( sensorIds == null )
			return(null);
		else
			return((int[])sensorIds.clone());
	}
	
	public void setSensorIds(int[] sensorIds) 
	{
		if( sensorIds == null )
			this.sensorIds = null;
		else {
			this.sensorIds = sensorIds.clone();
	
			for( int i=0; i<this.sensorIds.length; i++) 
			{
				// map each sensor id to its configured output id, if one exists
				int outputId = SensorIDConverter.getInstance().getOutputId(this.sensorIds[i]);
				
				// A converter result of 0 or -1 leaves the original id in place.
				if( (outputId !=0) && (outputId != -1)) {
					this.sensorIds[i] = outputId;
				}
			}
		}
	}
	
	/**
	 * Every matching entry is replaced in place. This needs setSensorIds to have stored a non-null
	 * array first, otherwise reading sensorIds.length throws NullPointerException.
	 */
	public void swapIds(int newId, int oldId)
	{
		for( int i=0; i<sensorIds.length; i++) 
		{
			if( sensorIds[i] == oldId ) {
				sensorIds[i] = newId;
			}
		}
	}
}
