package com.talvatra.lab_mate;

/**
 * Whether a logger is connected.
 */
public enum EnumLoggerMode {
	en_noLoggerConnected,
	en_blackBoxLogger
}
