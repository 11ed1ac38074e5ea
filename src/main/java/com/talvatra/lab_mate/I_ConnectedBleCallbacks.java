package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * What the BLE transport (BleSupportManager) reports to the logger manager.
 */
interface I_ConnectedBleCallbacks
{
	void onBleReceivedBytes(byte[] buffer);
	void onBleDeviceConnected(String deviceName);
	void onBleDeviceDisconnected();
	void onBleDeviceFailedToConnect(int errorCode);
	void onBleDevicesDiscovered(ArrayList<String> devices);
	void onBleSendBytesCompleted(boolean success);
}
