package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

/**
 * Updates the firmware of a LabMate II attached as a USB accessory and reports the progress to
 * its listeners. No accessory updater is part of this build: the updater never finds an
 * accessory, so its listeners hear nothing.
 */
class BleLabmateIIUpdater
{
	interface IUsbCommunicationListener
	{
		void onExternalAccessoryUsbConnected();
		void onExternalAccessoryUsbSetDeviceFailed(UsbDevice device);
		void onExternalAccessoryCommError();
		void onExternalAccessoryDfuProgramStarted(int packetCount);
		void onExternalAccessoryDfuProgramEnded(int err);
		void onExternalAccessoryDfuProgramProgress(int percent);
		void onExternalAccessoryMessage(String msg, int duration);
		void onExternalAccessoryNeedUpdate();
	}

	private static BleLabmateIIUpdater sInstance;
	private final ArrayList<IUsbCommunicationListener> mListeners = new ArrayList<IUsbCommunicationListener>();

	static synchronized BleLabmateIIUpdater createInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new BleLabmateIIUpdater();
		return sInstance;
	}

	static BleLabmateIIUpdater getInstance()
	{
		return sInstance;
	}

	void registerUsbCommunicationListener(IUsbCommunicationListener listener)
	{
		mListeners.add(listener);
	}

	void unRegisterUsbCommunicationListener(IUsbCommunicationListener listener)
	{
		mListeners.remove(listener);
	}

	synchronized void releaseInstance()
	{
		mListeners.clear();
		sInstance = null;
	}
}
