package com.talvatra.lab_mate;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device found by a scan, with the signal strength it was seen at.
 */
public class BleDeviceWithRssi
{
	public final BluetoothDevice device;
	public int rssi;

	public BleDeviceWithRssi(BluetoothDevice device, int rssi)
	{
		this.device = device;
		this.rssi = rssi;
	}
}
