package com.talvatra.lab_mate.connectionHelper;

import android.content.Context;

import com.talvatra.lab_mate.CDeviceStatus;

public class RetryConnectionInitLogic extends SimpleConnectionInitLogic
{

    static final int detectionTimeOutMillis = 30000;

    private static final int resetLoggerOnRetryNum = 3;
    private static final int maxReconnectionTries = 5;

    Context mContext;

    private int currentReconnectionTry = 0;

    //Initial connection start time stamp
    private long connectionStartTimeMillis;

    public RetryConnectionInitLogic( IConnectionEvents listener, Context context, boolean singleUse )
    {
        super ( listener, singleUse );
        mContext = context;
    }

    /**
     * Setting start time of the connection process so we can take time out into account
     * @param startTimeMillis - Time stamp in mills
     */
    public void setConnectionStartTime( long startTimeMillis )
    {
        connectionStartTimeMillis = startTimeMillis;
    }

    @Override
    public void onStatusArrived( final CDeviceStatus deviceStatus)
    {
        super.onStatusArrived( deviceStatus );
    }

    @Override
    public void onComFailed()
    {
        currentReconnectionTry++;

        final long currentTimeMillis = System.currentTimeMillis();
        final long timePassed = currentTimeMillis - connectionStartTimeMillis;

        // A failure goes to the listener only after 30000 ms since the start time, or on the fifth
        // failure. Before that, the logger is reconnected. If setConnectionStartTime was never
        // called, the start stays 0, so the first failure is reported.
        if( timePassed > detectionTimeOutMillis || currentReconnectionTry >= maxReconnectionTries  )
        {
            super.onComFailed();
        }
        else
        {
            //Hard reset the logger on a specific retry attempt
            final boolean hardResetLoggerOnReconnect = currentReconnectionTry == resetLoggerOnRetryNum;

            LabmatesHandler.getInstance().reconnect( hardResetLoggerOnReconnect, mContext );
        }
    }
}
