/*
 * Gives every I_ConnectionEvents callback an empty body, so a subclass reacts only to the events
 * it overrides and ignores the rest. The class is abstract, so it is used only through a subclass.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * For a class that needs an I_ConnectionEvents but cares about a few of its events only: every
 * event here is empty, and a subclass overrides the ones it needs.
 */
public abstract class MinimalConnectionEvents implements I_ConnectionEvents
{
	@Override
	public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
	}

	@Override
	public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) {
	}

	@Override
	public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection usbConnection) {
	}

	@Override
	public void ConnectionEvents_firmwareUpgradeStarted(int estimatedFwUpdateTimeMs) {
	}

	@Override
	public void ConnectionEvents_firmwareUpgradeProgress(int percentCompleted) {
	}

	@Override
	public void ConnectionEvents_firmwareUpgradeEnded(boolean successful) {
	}

	@Override
	public void ConnectionEvents_bootloaderUpgradeStarted(int estimatedFwUpdateTimeMs) {
	}

	@Override
	public void ConnectionEvents_bootloaderUpgradeProgress(int percentCompleted) {
	}

	@Override
	public void ConnectionEvents_bootloaderUpgradeEnded(boolean successful) {
	}

	@Override
	public void ConnectionEvents_plugChargerForFwUpdate() {
	}

	@Override
	public void onBleDeviceConnected(String deviceName) {
	}

	/**
	 * Unlike the BLE transport's own onBleDeviceDisconnected callback, which takes no arguments,
	 * this one carries the device name.
	 */
	@Override
	public void onBleDeviceDisconnected(String deviceName) {
	}

	@Override
	public void onBleDeviceFailedToConnect(int errorCode) {
	}

	@Override
	public void onBleDevicesDiscovered(ArrayList<String> devices, boolean isScanFinished) {
	}

	/**
	 * LabmateConnectionManager.connectToBluetoothDevice reports the same pair to LabmatesHandler.
	 * isConnected is true there only when BT_connect_to_device succeeds and startCom then returns
	 * COMM_OK.
	 */
	@Override
	public void onBluetoothDeviceConnectionFinished(String deviceName, boolean isConnected) {
	}
}
