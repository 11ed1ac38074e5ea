/*
 * Supplies an abstract adapter for the logger callback interface in which each shown callback has
 * an empty body, so a subclass overrides only the events it cares about and every other
 * notification is silently dropped. No state is kept and no call order is imposed; the code
 * delivering a callback runs the subclass override directly. Because the class is abstract it must
 * be subclassed, even if the subclass overrides nothing.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Well, if some class (like, maybe UI or Android-bounded related code) needs an I_LabMateLogger object
 * but only cares about a couple of the multiple callback functions, this
 * is the pill for you.
 * 
 * @see I_LabMateLogger
 */
public abstract class MinimalLabmateLoggerEvents implements I_LabMateLogger
{
	/**
	 * Device-firmware-update notifications, both for the logger and for external accessories, are
	 * ignored by default; override them to show progress or results.
	 */
	@Override
	public void onEnterDfuModeAcked() {
		
	}
	@Override
	public void onExternalAccessoryDfuProgramEnded(int  status) {
		
	}
	@Override
	public void onExternalAccessoryDfuProgramProgress(int  status) {
		
	}
	@Override
	public void onExternalAccessoryDfuProgramStarted(int  status) {
		
	}
	
	@Override
	public void onExternalAccessoryCommError() {
		
	}
	
	@Override
	public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice usbDevice) {
		
	}
	
	@Override
	public void onExternalAccessoryUsbConnected() {
		
	}
	
	@Override
	public void  onExternalAccessoryMessage(String msgHeader, int msgLength) {
		
	}
	
	@Override
	public void  onExternalAccessoryNeedUpdate() {
		
	}
	
	@Override
	public void onDfuModeConnected(UsbDeviceConnection usbDeviceConnection) {
		
	}
	@Override
	public void debugNotificationSignal(Object object) {
		
	}

	/**
	 * A failure reason reaching this default is discarded, so a subclass that must stop or retry
	 * on communication loss has to override it.
	 */
	@Override
	public void onComFailed(EnumCommFailedReason reason) {
	
	}

	@Override
	public void onHandShakeArrived(CDeviceHandShake hs) {
		
	}

	@Override
	public void onSensorDataReady(EnumSensors sensor, int channelIdx, boolean isDemoSensor) {
		
	}

	@Override
	public void onStatusArrived(CDeviceStatus status) {
		
	}

	@Override
	public void onTimingRunAcked() {
		
	}

	@Override
	public void onTimingPacketArrived(CTimingInfo timingInfo) {
		
	}

	/**
	 * By default the received data blocks are dropped without being read or kept.
	 */
	@Override
	public void onDataPacketArrived(ArrayList<float[]> dataPack, int nFullBlockMessages) {
		
	}

	@Override
	public void onMateButtonPressed() {
		
	}

	@Override
	public void onMateButtonReleased() {
		
	}

	@Override
	public void onTestLoggerIIEnded(TestLoggerIIResult result) {
		
	}

	@Override
	public void onRunStarted() {
		
	}

	@Override
	public void onRunEnded() {
		
	}

	@Override
	public void onStopAck(){
		
	}

	@Override
	public void onDownloadHeaderArrived(ExperimentDownloadHeader header) {
		
	}

	@Override
	public void onDownloadEnded() {
		
	}

	@Override
	public void onExperimentTransferEnded() {
		
	}

	@Override
	public void onShuttingDown() {
		
	}

	@Override
	public void onGoodByeSent() {
		
	}

	@Override
	public void onJumpFromBootToAppAck() {
		
	}
	
	@Override
	public void onSetSensorRangeArrived() {
	}

	@Override
	public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> sensors) {
	}

	public void onPlugDeviceChargerForFwUpdateRequested() {
	}

	/**
	 * The firmware and boot update callbacks below ignore their start time, progress percent and
	 * status flag unless overridden.
	 */
	@Override
	public void OnFirmwareUpdateStarted(int startMillis) {
	}

	@Override
	public void OnFirmwareUpdateFinished(boolean bStatus) {
	}

	@Override
	public void OnFirmwareUpdateProgress(int percent) {
	}
	@Override
	public void OnBootUpdateStarted(int startMillis) {
	}

	@Override
	public void OnBootUpdateFinished(boolean bStatus) {
	}

	@Override
	public void OnBootUpdateProgress(int percent) {
	}
}
