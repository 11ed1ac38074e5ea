package com.talvatra.lab_mate;

/**
 * Whether a complex sensor (e.g. blood pressure) could compute its result.
 */
public enum EnumSensorResult {
	ok,
	valueIsNotReachedTheMinRequirment,
	notEnoughSamples,
	checkSize,
	notEnoughPeaks
}
