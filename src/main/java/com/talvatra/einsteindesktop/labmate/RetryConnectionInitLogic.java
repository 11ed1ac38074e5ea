/*
 * Adds retries to SimpleConnectionInitLogic's failure handling. Each communication failure counts
 * one try and asks LabmatesHandler to reconnect, resetting the logger on the third try. Once 30 s
 * have passed since the stored start time, or five tries are reached, the parent's failure
 * handling runs instead.
 */
package com.talvatra.einsteindesktop.labmate;

import android.content.Context;

import com.talvatra.lab_mate.CDeviceStatus;

public class RetryConnectionInitLogic extends SimpleConnectionInitLogic
	{
		static final int detectionTimeOutMillis = 30000;
		private static final int maxReconnectionTries = 5;
		private static final int resetLoggerOnRetryNum = 3;
		private int currentReconnectionTry = 0;
		Context mContext;
		private long connectionStartTimeMillis;

		public RetryConnectionInitLogic(ConnectionInitLogic.IConnectionEvents listener, Context context, boolean singleUse)
			{
				super(listener, singleUse);
				mContext=context;

			}
		
		/**
		 * Must be called before failures arrive. With the default of 0, the elapsed time exceeds
		 * 30 s and the first failure gives up.
		 */
		public void setConnectionStartTime(long startTimeMillis)
			{
				connectionStartTimeMillis=startTimeMillis;	
			}
		
		@Override public void onStatusArrived(CDeviceStatus deviceStatus)
			{
				super.onStatusArrived(deviceStatus);
			}

		@Override public void onComFailed()
			{
				currentReconnectionTry++;
				long elapsedTime = System.currentTimeMillis() - connectionStartTimeMillis;
				// Tries 1 to 4 reconnect, with try 3 also resetting the logger, and try 5 hands
				// the failure to the parent.
				if(elapsedTime > detectionTimeOutMillis || currentReconnectionTry >= maxReconnectionTries)
					{
						super.onComFailed();
					}
				else
					{
						boolean shouldResetTheLogger = currentReconnectionTry==resetLoggerOnRetryNum ? true : false;
						// retry				
						LabmatesHandler.getInstance().reconnect(shouldResetTheLogger, mContext);
					}
			}

	}
