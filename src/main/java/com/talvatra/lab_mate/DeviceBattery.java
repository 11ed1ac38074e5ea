package com.talvatra.lab_mate;

import java.io.Serializable;

/**
 * The battery byte of a logger status: bit 7 is set while the charger is connected, and the low
 * two bits give the level as an EnumBatteryLevel code.
 */
class DeviceBattery implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final byte mBatteryStatus;

	DeviceBattery(byte batteryStatus)
	{
		mBatteryStatus = batteryStatus;
	}

	boolean isCharging()
	{
		return (mBatteryStatus & 0x80) != 0;
	}

	EnumBatteryLevel getBatteryLevel()
	{
		return EnumBatteryLevel.toEnum(mBatteryStatus & 0x03);
	}
}
