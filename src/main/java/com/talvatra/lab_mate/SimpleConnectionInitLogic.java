/*
 * Forwards connection-setup, DFU, firmware and bootloader events from ConnectionInitLogic to the
 * listener returned by getLoggerConnectionEventsListener, looking it up on each call and dropping
 * the event when it is null. Because mSingleUse is fixed at true, the first status report or
 * forwarded failure stops listening, so one instance serves a single connection attempt. Update
 * and DFU events never stop it.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

class SimpleConnectionInitLogic extends ConnectionInitLogic {

	/**
	 * Constant true, so every stopListening guard below is taken, but only after a listener was
	 * found and notified.
	 */
	private final boolean mSingleUse = true;
	
	public SimpleConnectionInitLogic(I_ConnectionEvents stateChangeListener)
    {
        super(stateChangeListener);
    }

	@Override
    public void onStatusArrived(CDeviceStatus statusSummary)
    {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
        if (loggerConnectionEventsListener != null) {
			// A null status is reported as a failed init with COMM_OK as its reason.
			if (statusSummary == null) {
                loggerConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_OK);

                if (mSingleUse) {
                	stopListening();
                }
            }
			else {
                loggerConnectionEventsListener.ConnectionEvents_ConnectionInitOk(statusSummary);

                if (mSingleUse) {
                	stopListening();
                }
			}
        }
    }

	@Override
    public void onComFailed(EnumCommFailedReason reason)
	{
		// A data timeout is neither reported nor stops listening, so the instance keeps waiting
		// for a status or another failure.
		if (reason == EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT) {
			return;
		}

        // If no listener is set, the failure is dropped and listening continues.
        I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
        if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(reason);

            if (mSingleUse) {
                stopListening();
            }
        }
    }

	@Override
	public void onDfuModeConnected(UsbDeviceConnection deviceConnection) {
		// DFU-mode, firmware, bootloader and charger events are only forwarded; none of them stops
		// listening, so an init result can still arrive after them.
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_DeviceOnDfuMode(deviceConnection);
		}
	}

	@Override
	public void OnFirmwareUpdateStarted(int estimatedFwUpdateTimeMs) {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_firmwareUpgradeStarted(estimatedFwUpdateTimeMs);
		}
	}

	@Override
	public void OnFirmwareUpdateProgress(int percentCompleted) {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_firmwareUpgradeProgress(percentCompleted);
		}
	}

	@Override
	public void OnFirmwareUpdateFinished(boolean successful) {
		// The success flag ends the firmware phase for the listener only; the listening state is
		// left as it was.
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_firmwareUpgradeEnded(successful);
		}
	}

	@Override
	public void OnBootUpdateStarted(int estimatedFwUpdateTimeMs) {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_bootloaderUpgradeStarted(estimatedFwUpdateTimeMs);
		}
	}

	@Override
	public void OnBootUpdateProgress(int percentCompleted) {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_bootloaderUpgradeProgress(percentCompleted);
		}
	}

	@Override
	public void OnBootUpdateFinished(boolean successful) {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_bootloaderUpgradeEnded(successful);
		}
	}

	@Override
	public void onPlugDeviceChargerForFwUpdateRequested() {
		I_ConnectionEvents loggerConnectionEventsListener = getLoggerConnectionEventsListener();
		if (loggerConnectionEventsListener != null) {
			loggerConnectionEventsListener.ConnectionEvents_plugChargerForFwUpdate();
		}
	}
}
