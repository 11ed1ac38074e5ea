package com.talvatra.lab_mate;

/**
 * The result of checking a run's parameters before the RUN command is sent.
 */
public enum EnumRunParamsState {
	ok,
	sentSetRange,
	invalidSensorId,
	invalidTriggerIdOrChannel,
	invalidViewNumber,
	noDeviceStatusAvailable,
	unknownSensorId
}
