package com.talvatra.lab_mate;

/**
 * How the logger is connected.
 */
public enum EnumConnectionType {
	eConnectedWithNone,
	eConnectedWithUsb,
	eConnectedWithBlueTooth,
	eConnectedWithBle
}
