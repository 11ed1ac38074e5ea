package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * A timing run (e.g. photogates): for each channel the sensor type and the level that triggers a
 * timing event.
 */
public class CommandParameters_timingTrigger extends CLabMateManager.CommandParameters
{
	public static class ChannelTypeTrigger
	{
		public int m_sensorChannel;
		public int m_sensorType;
		public int m_triggerSubChannel;
		public int m_triggerValue;
	}

	public final ArrayList<ChannelTypeTrigger> m_list_channelsToSample = new ArrayList<ChannelTypeTrigger>();

	public CommandParameters_timingTrigger()
	{
		super(EnumCommandCodes.COMMAND_CODE_TIMING_TRIGGER);
	}
}
