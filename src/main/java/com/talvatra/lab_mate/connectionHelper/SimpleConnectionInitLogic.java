/*
 * Passes a status report or a communication failure to the registered IConnectionEvents listener,
 * and in single-use mode stops listening right after. If no listener is set, nothing is forwarded
 * and listening goes on.
 */
package com.talvatra.lab_mate.connectionHelper;

import com.talvatra.lab_mate.CDeviceStatus;

public class SimpleConnectionInitLogic extends ConnectionInitLogic
{
    /**
     * When true, the first status or failure that reaches a listener ends listening. When false,
     * later events keep reaching the listener.
     */
    boolean mSingleUse;

    public SimpleConnectionInitLogic( IConnectionEvents listener, boolean singleUse )
    {
        super( listener );
        mSingleUse = singleUse;
    }

    @Override
    public void onStatusArrived(final CDeviceStatus deviceStatus) {

        IConnectionEvents mListener = getEventsListener();

        if ( mListener != null )
        {
            mListener.ConnectionEvents_StatusArrived(deviceStatus);

            //Unregister from listening
            if ( mSingleUse )
            {
                stopListening();
            }
        }
    }

    /**
     * Callback from The communication Layer
     */
    @Override
    public void onComFailed() {

        IConnectionEvents mListener = getEventsListener();

        if ( mListener != null )
        {
            mListener.ConnectionEvents_ConnectionInitFailed();

            //Unregister from listening
            if ( mSingleUse )
            {
                stopListening();
            }
        }
    }
}
