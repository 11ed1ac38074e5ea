/*
 * Base for connection-start handlers that receive device events as a LabmatesHandler listener and
 * pass outcomes to an IConnectionEvents listener. stopListening unregisters and clears the
 * listener, so afterwards getEventsListener returns null and subclasses must check for that.
 */
package com.talvatra.einsteindesktop.labmate;

import com.talvatra.lab_mate.CDeviceStatus;

public abstract class ConnectionInitLogic extends LabmatesHandler.MinimalLabmateLoggerEvents
	{
		public interface IConnectionEvents
			{
				public void ConnectionEvents_StatusArrived(CDeviceStatus deviceStatus);

				public void ConnectionEvents_ConnectionInitFailed();
			}

		private IConnectionEvents mListener;

		public ConnectionInitLogic(ConnectionInitLogic.IConnectionEvents listener)
			{
				mListener = listener;
			}

		protected final void stopListening()
			{
				LabmatesHandler.getInstance().unregisterEventsListener(this);
				mListener = null;
			}

		protected ConnectionInitLogic.IConnectionEvents getEventsListener()
			{
				return mListener;
			}
	}
