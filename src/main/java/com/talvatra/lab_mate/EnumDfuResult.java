package com.talvatra.lab_mate;

/**
 * How a firmware update over DFU ended.
 */
public enum EnumDfuResult {
	eCompletedOk,
	eDfuProgramFailed,
	eNotConnectedUsbLogger
}
