package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * What the app hears about connecting to a logger: the result of the connection, DFU mode,
 * firmware and bootloader upgrades, and Bluetooth/BLE devices.
 *
 * @see MinimalConnectionEvents
 */
public interface I_ConnectionEvents
{
	void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus);
	void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason);
	void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection usbConnection);

	void ConnectionEvents_firmwareUpgradeStarted(int estimatedFwUpdateTimeMs);
	void ConnectionEvents_firmwareUpgradeProgress(int percentCompleted);
	void ConnectionEvents_firmwareUpgradeEnded(boolean successful);
	void ConnectionEvents_bootloaderUpgradeStarted(int estimatedFwUpdateTimeMs);
	void ConnectionEvents_bootloaderUpgradeProgress(int percentCompleted);
	void ConnectionEvents_bootloaderUpgradeEnded(boolean successful);
	void ConnectionEvents_plugChargerForFwUpdate();

	void onBleDeviceConnected(String deviceName);
	void onBleDeviceDisconnected(String deviceName);
	void onBleDeviceFailedToConnect(int errorCode);
	void onBleDevicesDiscovered(ArrayList<String> devices, boolean isScanFinished);
	void onBluetoothDeviceConnectionFinished(String deviceName, boolean isConnected);
}
