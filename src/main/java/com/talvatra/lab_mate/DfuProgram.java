package com.talvatra.lab_mate;

/**
 * The STM32 DFU programmer's events, which the logger manager listens to.
 */
public class DfuProgram
{
	public interface OnDfuProgramListener
	{
		void onDfuProgramLoaded(int numOfPackets);
		void onDfuProgramProgress(int progress);
		void onDfuProgramEnded(EnumDfuResult result);
	}
}
