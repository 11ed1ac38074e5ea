/*
 * Maps the logger's sampling-rate unit codes 0, 1 and 2 to seconds, minutes and hours, in both
 * directions.
 */
package com.talvatra.lab_mate;

public enum EnumSamplingRateUnit {
	samplesPerSecond(0),
	samplesPerMinute(1),
	samplesPerHour(2);
	
	private final int m_loggerRateVal;
	
	private EnumSamplingRateUnit(int loggerRateVal){
		this.m_loggerRateVal = loggerRateVal;
	}
	int getVal(){
		return m_loggerRateVal;
	}
	
	/**
	 * Any code other than 0, 1 or 2 falls to the default branch; for example, toEnum(7) returns
	 * samplesPerSecond.
	 */
	public static EnumSamplingRateUnit toEnum(int i){
		EnumSamplingRateUnit value = samplesPerHour;
		switch (i) {
		case 0:
			value = samplesPerSecond;
			break;
		case 1:
			value = samplesPerMinute;
			break;
		case 2:
			value = samplesPerHour;
			break;
		default:
			value = samplesPerSecond;
			break;
		}
		return value;
	}
}
