/*
 * Forwards the first device status or a communication failure to an IConnectionEvents listener.
 * When built for single use, it detaches itself after the first such event reaches a listener, so
 * later events are ignored.
 */
package com.talvatra.einsteindesktop.labmate;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.connectionHelper.ConnectionInitLogic;

/**
 * Taking care of initiations till first status be arrived
 */
public class SimpleConnectionInitLogic extends ConnectionInitLogic {
	
	boolean mSingleUse;

	public SimpleConnectionInitLogic(IConnectionEvents listener,boolean singleUse) {
		super(listener);
		mSingleUse = singleUse;
	}

	@Override
	public void onStatusArrived(CDeviceStatus deviceStatus) {
		IConnectionEvents mListener = getEventsListener();
		if  (mListener != null){
			mListener.ConnectionEvents_StatusArrived(deviceStatus);
			// After stopListening the listener is null, so any further status or failure reaching
			// this object delivers nothing.
			if  (mSingleUse){
				stopListening();
			}
		}
	}
	
	@Override
	public void onComFailed() {
		IConnectionEvents mListener = getEventsListener();
		if  (mListener != null){
			mListener.ConnectionEvents_ConnectionInitFailed();
			if  (mSingleUse){
				stopListening();
			}
		}
	}

}
