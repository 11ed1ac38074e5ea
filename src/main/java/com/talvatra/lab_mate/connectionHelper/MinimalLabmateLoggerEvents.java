/*
 * Supplies a do-nothing version of every I_LabMateLogger callback: each method here has an empty
 * body and the class holds no state. A subclass overrides only the events it needs and silently
 * ignores the rest, with no call order imposed by this class.
 */
package com.talvatra.lab_mate.connectionHelper;

import com.talvatra.lab_mate.CDeviceDownloadHeader;
import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.I_LabMateLogger;

import java.util.ArrayList;

public abstract class MinimalLabmateLoggerEvents implements I_LabMateLogger
{
    public void onHandShakeArrived( final CDeviceHandShake deviceHandShake )
    {

    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> dataChannels) {

    }

    public void onStatusArrived( final CDeviceStatus deviceStatus)
    {

    }

    @Override
    public void onSetSensorRangeArrived() {

    }

    public void onDownloadHeaderArrived( final CDeviceDownloadHeader deviceDownloadHeader )
    {

    }


    public void onDownloadEnded()
    {

    }

    @Override
    public void onKeepAliveArrived(boolean isCharging, int batteryLevel) {

    }

    public void onShuttingDown() {

    }

    public void onRunStarted()
    {

    }

    public void onRunEnded()
    {

    }

    public void onStopAck()
    {

    }

    public void onComFailed()
    {

    }

    public void onMaxResendingAttemptsReached()
    {

    }

    public void onGoodByeSent()
    {

    }

    public void OnFirmwareUpdateFinised(boolean isOk)
    {

    }

    public void onEnterDfuModeAcked()
    {

    }

    @Override
    public void onJumpFromBootToAppAck() {

    }

    @Override
    public void onTimingPacketArrived(CTimingInfo aTimingInfo)
    {

    }

    @Override
    public void onTimingRunAcked() {

    }
}
