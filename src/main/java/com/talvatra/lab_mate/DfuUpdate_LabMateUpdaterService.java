/*
 * Runs a firmware update of a LabMate logger over USB DFU for a client that binds to it through a
 * Messenger. A flash request opens the logger connection, asks the logger to enter DFU mode, waits
 * 2500 ms and reconnects. Once the device reports DFU mode, the service flashes the bootloader and
 * reports success or failure to the client. Progress is relayed as it arrives. All steps run on
 * mHandler, and client, isFlashingInProgress and comFailedCounter are shared between the handler
 * and the connection callbacks.
 */
package com.talvatra.lab_mate;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

import java.util.ArrayList;

public class DfuUpdate_LabMateUpdaterService extends Service implements
		StaticHandlerFactory.IStaticHandler, DfuUpdate_Protocol.I_DfuProtocolEvents
		 {
	private static final int MAX_COM_FAILED_ATTEMPTS = 3;
	private static final String TAG = "DFU SRV";

	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
	/**
	 * Set when a flash request is accepted and cleared only in serviceMissonCompleted, so a second
	 * MSG_FLASH_WITH_DFU is ignored while an update runs.
	 */
	boolean isFlashingInProgress = false;

	// Message definitions to communicate with client
	static final int MSG_REGISTER_CLIENT = 100;
	/**
	 * The service handles 100, 101 and 104 and replies with 200, 102 and 103: 101 carries the boot
	 * flavour's ordinal in arg2, 103 has arg1 1 on success and 0 otherwise, and 102 has the
	 * progress value in arg1.
	 */
	static final int MSG_REGISTER_CLIENT_ACK = 200;
	static final int MSG_DFU_TRANSMISSION_MADE = 102;
	static final int MSG_FLASH_WITH_DFU = 101;
	static final int MSG_DFU_UPDATE_FINISHED = 103;
	static final int MSG_DFU_TERMINATE_SERVICE = 104;

	// messages of service
	private static final int MSG_RECONNECT_TO_LOGGER = 300;

	private Messenger client;
	private final Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate() {
		super.onCreate();

		// Notification id 42 keeps the service in the foreground for the whole update, and
		// terminateService removes it.
		Notification notification = new Notification(0, null,System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(42, notification);

		LabmatesHandler.createInstance(getApplicationContext());
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
        case MSG_REGISTER_CLIENT:
			// Replies always go to the client that registered last, because each registration
			// replaces this Messenger.
			client = msg.replyTo;
			send_register_ack();
			break;
        case MSG_FLASH_WITH_DFU:
			if (!isFlashingInProgress) {
				isFlashingInProgress = true;
				// arg2 is used as an index into values(), so a value outside the enum's range
				// throws ArrayIndexOutOfBoundsException.
				DfuUpdate_Protocol.bootFlavour = DfuUpdate_Enum_BootFlavours
						.values()[msg.arg2];
				comFailedCounter = 0;
				initLabmateConnection();
			}
			break;
		case MSG_RECONNECT_TO_LOGGER:
			// The handler is released and created again, so each reconnect, including the one
			// after the DFU acknowledgement, starts from a fresh instance.
			LabmatesHandler.release();
			LabmatesHandler.createInstance(getApplicationContext());
			initLabmateConnection();
			break;
		case MSG_DFU_TERMINATE_SERVICE:
			terminateService();
			break;
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private void send_register_ack() {
		// Sending register Client_ACK
		Message msgOut = Message.obtain(null, MSG_REGISTER_CLIENT_ACK);
		try {
			client.send(msgOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void send_update_ended(int msg, boolean isSuccessful) {
		// Sending update result to the client
		Message msgOut = Message.obtain(null, msg, isSuccessful ? 1 : 0, 0);
		try {
			client.send(msgOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	 private class ConnectionEvents extends MinimalConnectionEvents
	 {
		@Override
		public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
			LabmatesHandler.getInstance().sendEnterDfuMode();
			comFailedCounter = 0;
		}

		@Override
		public void ConnectionEvents_ConnectionInitFailed(
				EnumCommFailedReason commRespone) {
			// With the limit of 3, the counter goes 0, 1, 2, 3, 4 over four failures and each one
			// schedules a reconnect; the fifth failure in a row sees 4 > 3 and ends the update as
			// failed.
			if (comFailedCounter > MAX_COM_FAILED_ATTEMPTS )
				serviceMissonCompleted(false);
			else {
				comFailedCounter++;
				mHandler.sendEmptyMessage (MSG_RECONNECT_TO_LOGGER);
			}
		}		
		
		@Override
		public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection usbConnection)
		{
				flashBootloader( usbConnection );
		};

		@Override
		public void onBleDeviceConnected(String deviceAddress) {}

		@Override
		public void onBleDeviceDisconnected(String deviceAddress) {}

		@Override
		public void onBleDeviceFailedToConnect(int errorCode) {}

		@Override
		public void onBleDevicesDiscovered(ArrayList<String> devices, boolean isScanFinished) {}

		@Override
		public void onBluetoothDeviceConnectionFinished(String deviceAddress, boolean isConnected) {}
	 }
	
	private void initLabmateConnection() {

		// define the connection logic associated with this service type
		SimpleConnectionInitLogic initLogic = new SimpleConnectionInitLogic(
				new ConnectionEvents());
		LabmatesHandler.getInstance().setReconnectionLogic(initLogic);


        // Listeners for the labmates init logic
        LabmatesHandler.getInstance().registerEventsListener(
                initLogic.getLoggerConnectionEventsListener(),
                new updateViaDfu_LoggerEventsHandler());

        // Specify that the logger is in update service
        LabmatesHandler.getInstance().setIsInUpdateService (true);


		// connect !
		LabmatesHandler.getInstance().initLabMateConnection(false);
	}

	private class updateViaDfu_LoggerEventsHandler extends MinimalLabmateLoggerEvents {
 		 
 
			@Override
			public void onEnterDfuModeAcked() {
				// Reconnect to the device once it has entered DFU mode
					 mHandler.sendEmptyMessageDelayed (MSG_RECONNECT_TO_LOGGER, 2500 );
			}
	 
	}
	private void exitDfuMode(UsbDeviceConnection usbConnection) {

		DfuUpdate_Protocol.getInstance().exitDfuMode(usbConnection);
		mHandler.setBlockAllMsgs( false );
		serviceMissonCompleted(true);
	}
	
	private void flashBootloader(UsbDeviceConnection usbConnection) {

		// Blocking is turned back off on both branches below before completion is reported.
		mHandler.setBlockAllMsgs( true );
		// The call returns only when flashing is over, and 0 means success; the service is passed
		// twice because it also implements the protocol's event interface, whose
		// onTransmissionEnded relays progress.
		int errorCode = DfuUpdate_Protocol.getInstance().flashBootloader(this, usbConnection, this);

		switch (errorCode) {
		case 0:
			exitDfuMode(usbConnection);
			break;
		default:
			mHandler.setBlockAllMsgs( false );
			serviceMissonCompleted(false);
			break;
		}

	}

	/**
	 * This is the single exit for an update: it clears the in-progress flag, drops the logger
	 * connection and sends MSG_DFU_UPDATE_FINISHED with the result.
	 */
	private void serviceMissonCompleted(boolean isOk) {
		isFlashingInProgress=false;
		LabmatesHandler.release();
		send_update_ended(MSG_DFU_UPDATE_FINISHED, isOk);
	}
	
	/**
	 * Reset to 0 when a flash request is accepted and after each successful connection init, so it
	 * counts only consecutive init failures.
	 */
	private int comFailedCounter;

	private void terminateService() {

		stopForeground(true);
		stopSelf();
		DfuUpdate_Protocol.release();
		// The service kills its own process after stopping, so nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_NOT_STICKY means the system does not recreate the service after killing it, unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTransmissionEnded(int progress) {
		// Progress is dropped while no client has registered.
		if (client == null)
			return;
		Message msgOut = Message.obtain(null, MSG_DFU_TRANSMISSION_MADE,
				progress, 0);
		try {
			client.send(msgOut);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
