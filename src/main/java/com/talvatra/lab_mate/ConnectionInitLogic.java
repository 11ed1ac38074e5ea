package com.talvatra.lab_mate;

/**
 * Takes the logger's events while a connection is being set up (CLabmateLogger routes them here
 * instead of to the app while it is set), and reports the outcome to the app's I_ConnectionEvents.
 */
public abstract class ConnectionInitLogic extends MinimalLabmateLoggerEvents
{
	private I_ConnectionEvents mConnectionEventsListener;
	private CLabmateLogger mLogger;

	public ConnectionInitLogic(I_ConnectionEvents connectionEventsListener)
	{
		mConnectionEventsListener = connectionEventsListener;
	}

	public I_ConnectionEvents getLoggerConnectionEventsListener()
	{
		return mConnectionEventsListener;
	}

	void setEventsListener(I_ConnectionEvents connectionEventsListener)
	{
		mConnectionEventsListener = connectionEventsListener;
	}

	/** Called by the logger this logic is attached to. */
	void attachTo(CLabmateLogger logger)
	{
		mLogger = logger;
	}

	/**
	 * Drops the app's listener and detaches from the logger, so that the logger's events reach
	 * the app's events listener from now on.
	 */
	public void stopListening()
	{
		mConnectionEventsListener = null;
		if (mLogger != null)
		{
			mLogger.setLoggerConnectionListener(null);
			mLogger = null;
		}
	}
}
