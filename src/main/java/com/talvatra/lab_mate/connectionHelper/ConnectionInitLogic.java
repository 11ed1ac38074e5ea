/*
 * Base for listeners that report connection-start results to an IConnectionEvents callback. The
 * callback is set once in the constructor and cleared by stopListening, which also unregisters the
 * object from the shared LabmatesHandler instance.
 */
package com.talvatra.lab_mate.connectionHelper;

import com.talvatra.lab_mate.CDeviceStatus;

/**
 * Taking care of initiations till first status be arrived
 */
public abstract class ConnectionInitLogic extends MinimalLabmateLoggerEvents {
	
	protected final void stopListening(){
		LabmatesHandler.getInstance().unregisterEventsListener(this);
		// Clearing the field makes getEventsListener return null, which subclasses check before
		// calling back.
		mListener  = null;
	}
	
	public interface IConnectionEvents {
		public abstract void ConnectionEvents_ConnectionInitFailed();
		public abstract void ConnectionEvents_StatusArrived(CDeviceStatus deviceStatus);
	}
	
	
	public ConnectionInitLogic(IConnectionEvents listener) {
		super();
		mListener = listener;
	}

	private IConnectionEvents mListener; 

	protected IConnectionEvents getEventsListener(){
		return mListener;
	}
	
}
