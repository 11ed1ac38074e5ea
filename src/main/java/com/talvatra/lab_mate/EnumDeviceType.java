package com.talvatra.lab_mate;

/**
 * Declaration order sets the ordinals: eNotSet is 0 and eEinstein_T_2 is 4.
 */
public enum EnumDeviceType 
{
	eNotSet, // Device type not set
	eNonEinstein, // Einstein not recognized or general logger (catch all value) 
	eEinstein1, // Einstein 1 box
	eEinstein_2, // Einstein 2 box
	eEinstein_T_2, // Einstein 2 watarproof box
}
