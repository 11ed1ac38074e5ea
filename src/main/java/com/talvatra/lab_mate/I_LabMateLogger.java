/*
 * Callbacks the SDK delivers to the app about one logger. CLabmateLogger takes an implementation
 * through LabmateConnectionManager.setLoggerEventsListener, but while a ConnectionInitLogic is
 * set, the logger's events go to that logic instead. ConnectionInitLogic itself extends
 * MinimalLabmateLoggerEvents, and its stopListening ends that diversion so that events reach this
 * listener again.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Everything the SDK reports to the app about the logger: connection, handshake, status, data,
 * runs, downloads and updates.
 *
 * @see MinimalLabmateLoggerEvents
 */
public interface I_LabMateLogger
{
	void onEnterDfuModeAcked();
	void onExternalAccessoryDfuProgramEnded(int status);
	void onExternalAccessoryDfuProgramProgress(int status);
	void onExternalAccessoryDfuProgramStarted(int status);
	void onExternalAccessoryCommError();
	void onExternalAccessoryUsbSetDeviceFailed(UsbDevice usbDevice);
	void onExternalAccessoryUsbConnected();
	void onExternalAccessoryMessage(String msgHeader, int msgLength);
	void onExternalAccessoryNeedUpdate();
	void onDfuModeConnected(UsbDeviceConnection usbDeviceConnection);
	void debugNotificationSignal(Object object);
	/**
	 * LabmateConnectionManager.notifyComFailed calls this on the logger. initLabMate uses it with
	 * COMM_FAILED_USB_OPEN_DEVICE when the USB open fails and no USB permission request is
	 * pending.
	 */
	void onComFailed(EnumCommFailedReason reason);
	void onHandShakeArrived(CDeviceHandShake hs);
	void onSensorDataReady(EnumSensors sensor, int channelIdx, boolean isDemoSensor);
	void onStatusArrived(CDeviceStatus status);
	void onTimingRunAcked();
	void onTimingPacketArrived(CTimingInfo timingInfo);
	void onDataPacketArrived(ArrayList<float[]> dataPack, int nFullBlockMessages);
	void onMateButtonPressed();
	void onMateButtonReleased();
	void onTestLoggerIIEnded(TestLoggerIIResult result);
	void onRunStarted();
	void onRunEnded();
	void onStopAck();
	void onDownloadHeaderArrived(ExperimentDownloadHeader header);
	void onDownloadEnded();
	void onExperimentTransferEnded();
	void onShuttingDown();
	void onGoodByeSent();
	void onJumpFromBootToAppAck();
	void onSetSensorRangeArrived();
	void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> sensors);
	void OnFirmwareUpdateStarted(int startMillis);
	void OnFirmwareUpdateFinished(boolean bStatus);
	void OnFirmwareUpdateProgress(int percent);
	void OnBootUpdateStarted(int startMillis);
	void OnBootUpdateFinished(boolean bStatus);
	void OnBootUpdateProgress(int percent);
}
