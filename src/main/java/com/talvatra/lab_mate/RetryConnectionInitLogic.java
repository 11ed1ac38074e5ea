package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

/**
 * Once we managed to catch a USB connection it can fail anywhere, so this class
 * tries to be smart enough to recover from such failures.
 */
public class RetryConnectionInitLogic extends SimpleConnectionInitLogic
{
	/**
	 * If we can't catch at least one handshake or a successful response back after this many
	 * milliseconds, then give up definitely.
	 */
	private static final int DETECTION_TIMEOUT_MILLIS = 5 * 1000 * 2;
	
	/**
	 * Limit the reconnection tries, otherwise if the logger randomly resets itself
	 * we will never exit...
	 */
	private static final int MAX_RECONNECTION_TRIES = 1; 
	private static final String TAG = RetryConnectionInitLogic.class.getName();

	private long connectionStartTimeMillis;
	private Handler msgHandler;
	private int currentReconnectionTry;
	
	/**
	 * Call reset before the first failure can arrive. Otherwise connectionStartTimeMillis is 0,
	 * the timeout test is already true, and the first failure gives up at once.
	 */
	RetryConnectionInitLogic(I_ConnectionEvents realEventsHandler, Handler msgHandler)
	{
		super(realEventsHandler);
		this.msgHandler = msgHandler;
	}
	
	void updateConnectionListener(I_ConnectionEvents newLis)
	{
		setEventsListener(newLis);
	}
	
	@Override
	public void onStatusArrived(CDeviceStatus status)
	{
		super.onStatusArrived(status);
	}

	@Override
	public void onComFailed(EnumCommFailedReason reason)
	{
		long now= System.currentTimeMillis();
		// After reset, failure 1 raises the counter (0 to 1) and retries.
		// Failure 2 finds 1 >= 1 and gives up. Any failure arriving more than 10000 ms after the
		// start time also gives up.
		if( now - connectionStartTimeMillis > DETECTION_TIMEOUT_MILLIS || currentReconnectionTry >= MAX_RECONNECTION_TRIES )
		{
			giveUp(reason);
			// After the give-up is reported, the Bluetooth and BLE connections are closed.
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);

		}else
		{
			currentReconnectionTry++;
			sendReconnectMsg(true, false, 0);
		}
	}

	@Override
	public void OnFirmwareUpdateFinished(boolean bSuccess)
	{
		// if the firmware was updated, try to reconnect now
		super.OnFirmwareUpdateFinished(bSuccess);
		// On success, a disconnect and reconnect is scheduled 2500 ms later. On failure, the
		// failure goes straight to the base class, skipping the retry count and timeout.
		if( bSuccess) {
			sendReconnectMsg(false, true, 2500);
		} else{
			super.onComFailed(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
		}
		
	}

	/**
	 * This uses the same delayed disconnect and reconnect as a successful firmware update.
	 */
	@Override
	public void onEnterDfuModeAcked() {
		// entering dfu mode acked, disconnect now
		sendReconnectMsg(false, true, 2500);
	}

	@Override
	public void onExternalAccessoryUsbConnected() {
		// External accessory events go to the LabmatesHandler singleton, not to the events
		// listener.
		LabmatesHandler.getInstance().onExternalAccessoryUsbConnected();
	}

	@Override
	public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice usbDeviceCopy) {
		LabmatesHandler.getInstance().onExternalAccessoryUsbSetDeviceFailed(usbDeviceCopy);
	}

	@Override
	public void onExternalAccessoryCommError() {
		LabmatesHandler.getInstance().onExternalAccessoryCommError();
	}

	@Override
	public void onExternalAccessoryDfuProgramStarted(int  status) {
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramStarted(status);
	}

	@Override
	public void onExternalAccessoryDfuProgramEnded(int  status) {
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramEnded(status);
	}

	@Override
	public void onExternalAccessoryDfuProgramProgress(int  status) {
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramProgress(status);
	}

	@Override
	public void onExternalAccessoryMessage(String msgHeader, int msgLength) {
		LabmatesHandler.getInstance().onExternalAccessoryMessage(msgHeader, msgLength);
	}

	@Override
	public void onExternalAccessoryNeedUpdate() {
		LabmatesHandler.getInstance().onExternalAccessoryNeedUpdate();
	}

	/**
	 * This restarts both the retry count and the timeout window.
	 */
	void reset(long startTimeMillis)
	{
		currentReconnectionTry = 0;
		connectionStartTimeMillis = startTimeMillis;
	}

	private void sendReconnectMsg(boolean bRetry, boolean bDisconnect, long millisFromNow )
	{
		// While getTryBleUpdate is true, no message is posted, so neither retries nor post-update
		// reconnects happen. arg1 carries bRetry and arg2 carries bDisconnect, each as 1 or 0.
		if( ! LabmatesHandler.getInstance().getTryBleUpdate() ){
			// 1002 is the "try connect" message id
			Message msg = Message.obtain(msgHandler, 1002, bRetry ? 1: 0, bDisconnect? 1: 0);
			msgHandler.sendMessageDelayed(msg, millisFromNow);
		}
	}
	
	/**
	 * This reports the failure to the base class directly and never retries.
	 */
	void giveUp(EnumCommFailedReason reason)
	{
		super.onComFailed(reason);
	}
}
