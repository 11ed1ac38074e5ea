package com.talvatra.lab_mate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Receives the user's answer to the USB permission request (CDeviceDetectionManager). When it
 * is granted, the logger is opened and communication starts; either way the connection attempt
 * ends, which starts the handshake when the logger is open.
 */
class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver
{
	private final CLabMateManager mManager;

	BroadCastReciver_UsbDeviceOpenPermission(CLabMateManager manager)
	{
		mManager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		CDeviceDetectionManager detectionManager = mManager.mDevDetectMngr;
		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && detectionManager != null
				&& detectionManager.setLabMateDevice(device))
		{
			mManager.USB_useConnectedDevice(detectionManager.getUsbDeviceConnection(), detectionManager.getUsbInterface());
			mManager.startCom();
		}
		CDeviceDetectionManager.sIsWaitingUsbPermission = false;
		if (LabmatesHandler.getInstance() != null)
			LabmatesHandler.getInstance().onLoggerConnectionFinished();
	}
}
