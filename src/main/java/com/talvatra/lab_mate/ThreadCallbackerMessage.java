/*
 * Pairs a callback event kind with an untyped payload so one object can carry any
 * thread-to-listener notification; both fields are final, so a message never changes after
 * construction.
 */
package com.talvatra.lab_mate;

/**
 * A threads callbacks message holder
 */

class ThreadCallbackerMessage
{
	// Constructor
	ThreadCallbackerMessage(en_CallBackState message_type, Object message_data)
	{
		m_MessageType = message_type;
		m_MessageData = message_data;
	}

	// Methods
	Object getMessageData()
	{
		return m_MessageData;
	}

	en_CallBackState getMessageType()
	{
		return m_MessageType;
	}

	// Members
	private final Object m_MessageData;
	private final en_CallBackState m_MessageType;

	// Data Structures
	enum en_CallBackState
	{
		onHandShakeArrived, onStatusArrived, onsetSensorRangeArrived, onDownloadHeaderArrived, onDataArrived, onDownloadEnded, onKeepAliveArrived, onShuttingDownArrived, onRunStarted,
		onSnapShotStarted, onRunEnded, onStopAck, onComFailed, onGoodByeSent, onFirmwareUpdateStarted, onFirmwareUpdateProgress, onFirmwareUpdateFinished, onBooladerUpdateStarted,
		onBooladerUpdateProgress, onBooladerUpdateFinished, onEnterDfuAck, onJumpFromBootToAppAck, onTimingPacketArrived, onTimingRunAck, onSensorDataReady, onMateButtonPressed, onMateButtonReleased, onTestLoggerIIEnded
	}
}
