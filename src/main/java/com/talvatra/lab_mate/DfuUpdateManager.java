/*
 * Drives a firmware update of the internal logger over USB through a small phase machine. The
 * constructor pulses GPIO lines to put the device into update mode, starts a 10 second timeout and
 * asks for USB permission. When the USB connection arrives, the phase moves to firmware update,
 * the timeout becomes 20 seconds, and DfuProgram is started through the handler. Timeouts either
 * retry entering update mode or stop the program. Endings from handleDfuProgramTimeout and from
 * DfuProgram callbacks pass through onDfuProgramEnded, which cancels the timeout, unregisters the
 * USB receiver, resets the logger after success and forwards the result to the listener.
 */
package com.talvatra.lab_mate;

import android.app.gpioctrl.GPIOManager;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.os.SystemClock;

class DfuUpdateManager implements StaticHandlerFactory.IStaticHandler, Usb.OnUsbChangeListener , DfuProgram.OnDfuProgramListener {
	// Enums:
	private enum DfuProgramPhase {
		eNotInDfu, eEnterDfuMode, eInFirmwareUpdateMode, eDfuProgramEnded
	}
	
	// Instrumentation finals:
	final static String TAG = DfuUpdateManager.class.getSimpleName();


	// Consts:
	private static final int UPDATED_DFU_PROGRAM_PHASE = 1;
	private static final int DFU_TIME_OUT = 2;
	private static final int START_DFU_PROGRAM_PHASE = 3;

	private static final int ONE_SECOND = 1000;

	private static final int ENTER_DFU_TIME_OUT_PERIOD = 10 * ONE_SECOND;
	private static final int BURN_DFU_TIME_OUT_PERIOD = 20 * ONE_SECOND;
	private static final int USB_PERMISSION_RETRIES = 2;

	private DfuProgram.OnDfuProgramListener mListener;
	
	private Context mContext;
	private Usb mUsb;
	private StaticHandlerFactory.StaticHandler mHandler;
	
	private DfuProgram mDfu;
	
	private int mRetriesNumber = 0;
	private DfuProgramPhase mDfuProgramPhase;
	
	public DfuUpdateManager(Context context, CBlackBoxFirmwareUpdater.FileProperties fileProperties, DfuProgram.OnDfuProgramListener listener) {


		mContext = context;
		mListener = listener;

		mHandler = StaticHandlerFactory.create(this);

		// The constructor and handleDfuProgramTimeout pass the same two numeric ids to
		// mUsb.requestPermission, so the device programmed matches the device requested.
		mDfu = new DfuProgram(context, 1155, 57105);
		mDfu.setOnDfuProgramListener(this);
		mDfu.setDfuFileProperties(fileProperties);
		
		mUsb = new Usb(context);
		// setup the usb manager
		mUsb.setUsbManager((UsbManager) mContext.getSystemService(Context.USB_SERVICE));
		mUsb.setOnUsbChangeListener(this);

		// register the usb attached/permission receiver
		mContext.registerReceiver(mUsb.getmUsbReceiver(), new IntentFilter("com.android.example.USB_PERMISSION"));
		// Registers the same receiver for the attach action as for the permission action above;
		// onDfuProgramEnded unregisters it.
		mContext.registerReceiver(mUsb.getmUsbReceiver(), new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
		
		mDfuProgramPhase = DfuProgramPhase.eNotInDfu;
		
		mRetriesNumber = 0;
		
		// The phase becomes eEnterDfuMode before the timer starts, so a timeout lands in the retry
		// branch of handleDfuProgramTimeout.
		enterDfuMode();
		resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
		mUsb.requestPermission(context, 1155, 57105);
		
	}
	
	// Methods:
	private void enterDfuMode() {
		mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;
		
		// Set GPIO2 to logic '1' and pulse GPIO1:
		try {
			// Differs from resetInternalLogger only in driving GPIO2 high. Any failure is
			// swallowed and leaves the phase at eEnterDfuMode, so the timeout retries.
			GPIOManager gpioMgr = GPIOManager.getInstance(mContext);
			gpioMgr.setGpio2(1);
			SystemClock.sleep(10);
			gpioMgr.setGpio1(0);
			SystemClock.sleep(10);
			gpioMgr.setGpio1(1);
			SystemClock.sleep(10);
			gpioMgr.setGpio1(0);
			// Blocks the calling thread for about a second after the pulse.
			SystemClock.sleep(1000);
		} catch (Throwable e) {
		}
	}
	
	
	
	private void resetInternalLogger() {
		// Set GPIO2 to logic '0' and pulse GPIO1:
		try {
			GPIOManager instance = GPIOManager.getInstance(mContext);
			instance.setGpio2(0);
			SystemClock.sleep(10);
			instance.setGpio1(0);
			SystemClock.sleep(10);
			instance.setGpio1(1);
			SystemClock.sleep(10);
			instance.setGpio1(0);
			SystemClock.sleep(1000);
		} catch (Throwable exc) {
			return;
		}
		
	}

	// IStaticHandler implementation:
	/** {@inheritDoc} */
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) 
		{
		case UPDATED_DFU_PROGRAM_PHASE:
			if (!handleDfuProgramPhaseUpdated()) {
				// Both outcomes of handleDfuProgramPhaseUpdated leave the method without further
				// work.
				return;
			}
			
			break;
			
		case DFU_TIME_OUT:
			handleDfuProgramTimeout();
			break;
			
		case START_DFU_PROGRAM_PHASE:
			mDfu.startProgram();
			break;
			
		default:
			break;
		}

	}

	private void resetTimeoutTimer(int timeoutPeriod) {
		// Removing the pending timeout first keeps only one timeout queued.
		mHandler.removeMessages(DFU_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(DFU_TIME_OUT, timeoutPeriod);
		
	}

	private void handleDfuProgramTimeout() {
		switch (mDfuProgramPhase) {
		case eEnterDfuMode:
			// With USB_PERMISSION_RETRIES at 2, the first timeout raises the count to 1 and
			// retries. The second raises it to 2 and ends with eNotConnectedUsbLogger, so there
			// are two attempts in all.
			++mRetriesNumber;
			if (mRetriesNumber < USB_PERMISSION_RETRIES) {
				enterDfuMode();
				resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
				mUsb.requestPermission(mContext, 1155, 57105);
			} else {
				onDfuProgramEnded(EnumDfuResult.eNotConnectedUsbLogger);
			}
			break;
			
			
		case eInFirmwareUpdateMode:
			// Only a false result from stopProgram reports failure here; on true, this method
			// sends no result.
			if (!mDfu.stopProgram()) {
				onDfuProgramEnded(EnumDfuResult.eDfuProgramFailed);
				CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;
			}
			
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * The method handles additional state for the resulting phase.
	 * At the end of a phase it is important to assign to the mRetriesNumber 0.
	 */
	private boolean handleDfuProgramPhaseUpdated() {
		
		mRetriesNumber = 0; // reset after successful phase completion
		
		switch (mDfuProgramPhase) {
		case eDfuProgramEnded:
			return true;
			
		default:
			return false;
		}
	}

	// Usb.OnUsbChangeListener implementation:
	/** {@inheritDoc} */
	@Override
	public void onUsbSetDeviceFailed(UsbDevice device) {
		// nothing to do here
		
	}

	/** {@inheritDoc} */
	@Override
	public void onUsbConnected() {
		// usb change listener
		
		if (mDfuProgramPhase == DfuProgramPhase.eEnterDfuMode) {
			// Only acts while entering update mode, so repeated connection events during or after
			// programming are ignored.
			resetTimeoutTimer(BURN_DFU_TIME_OUT_PERIOD);
			mDfuProgramPhase = DfuProgramPhase.eInFirmwareUpdateMode;
			mDfu.setUsb(mUsb);
			mDfu.setDeviceVersion(mUsb.getDeviceVersion());
			// Posting to the handler instead of calling startProgram directly lets this callback
			// return first.
			mHandler.sendEmptyMessage(START_DFU_PROGRAM_PHASE);
		}
		
	}

	@Override
	public void onDfuProgramEnded(EnumDfuResult dfuResult) {
		mHandler.removeMessages(DFU_TIME_OUT);
		CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;
		// Stops the receiver from being unregistered a second time, which
		// Context.unregisterReceiver would reject with an exception.
		if (mDfuProgramPhase != DfuProgramPhase.eDfuProgramEnded) {
			mContext.unregisterReceiver(mUsb.getmUsbReceiver());
		}
		
		if (dfuResult == EnumDfuResult.eCompletedOk) {
			resetInternalLogger();
			mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
		}
		mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
		if (mListener != null) {
			mListener.onDfuProgramEnded(dfuResult);
		}
		
	}

	@Override
	public void onDfuProgramLoaded(int sectionIndex) {
		if (mListener != null) {
			mListener.onDfuProgramLoaded(sectionIndex);
		}
		
	}
	
	@Override
	public void onDfuProgramProgress(int progress) {
		if (mListener != null) {
			mListener.onDfuProgramProgress(progress);
		}
		
	}
	
	
}
