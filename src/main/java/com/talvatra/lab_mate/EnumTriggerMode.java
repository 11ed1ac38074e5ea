package com.talvatra.lab_mate;

/**
 * The RUN command's trigger mode; the value is the byte sent to the logger.
 */
public enum EnumTriggerMode {
	noTrigger(0),
	triggerRising(1),
	triggerFalling(2);

	private final int mVal;
	private EnumTriggerMode(int i){
		mVal = i;
	}
	public int getVal(){
		return mVal;
	}

}
