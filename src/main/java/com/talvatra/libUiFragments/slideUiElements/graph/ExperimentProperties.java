/*
 * Mutable settings for one experiment: sensor ids, sampling settings and trigger settings.
 * Sampling rate type, samples per rate and sample count start at 10, and the trigger fields start
 * at 0.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

public class ExperimentProperties implements Cloneable{
    private int[] sensorIds;
    private int samplingRateType = 10;
    private int samplingPerRate = 10;
    private int numOfSamples = 10;
    private int triggerMode;
    private int triggerChannel;
    private int triggerLevel;
	/**
	 * Shallow copy that shares the sensorIds array. Because the getter and setter copy arrays, no
	 * caller of either object can alter it through the other.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}    
	
	public int getSamplingPerRate() {
		return samplingPerRate;
	}
	public void setSamplingPerRate(int samperRate) {
		this.samplingPerRate = samperRate;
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
	public void setSamplingRateType(int samRate) {
		this.samplingRateType = samRate;
	}
	public int getTriggerMode() {
		return triggerMode;
	}
	public void setTriggerMode(int mode) {
		this.triggerMode = mode;
	}
	public int getTriggerChannel() {
		return triggerChannel;
	}
	public void setTriggerChannel(int channel) {
		this.triggerChannel = channel;
	}
	public int getTriggerLevel() {
		return triggerLevel;
	}
	public void setTriggerLevel(int level) {
		this.triggerLevel = level;
	}
	/**
	 * Returns a copy, or null when no ids are set, so callers cannot change the stored ids.
	 */
	public int[] getSensorIds() {
		if (sensorIds == null) {
			return null;
		}else{
			return sensorIds.clone();
		}
		
	}
	/**
	 * Stores a copy, so later edits to the caller's array have no effect; null clears the ids.
	 */
	public void setSensorIds(int[] ids) {
		if (ids == null) {
			sensorIds = null;
		}else{
			this.sensorIds = ids.clone();
		}
		
	}	
}//end of ExperimentProperties
