package com.talvatra.lab_mate;

/**
 * One timing event (e.g. a photogate): the channel, the edge and its time stamp.
 */
public class CTimingInfo
{
	private final byte mChannel;
	private final boolean mIsRisingEdge;
	private final long mTimeStamp;

	public CTimingInfo(byte channel, boolean isRisingEdge, long timeStamp)
	{
		mChannel = channel;
		mIsRisingEdge = isRisingEdge;
		mTimeStamp = timeStamp;
	}

	public byte getChannel() { return mChannel; }
	public boolean isRisingEdge() { return mIsRisingEdge; }
	public long getTimeStamp() { return mTimeStamp; }
}
