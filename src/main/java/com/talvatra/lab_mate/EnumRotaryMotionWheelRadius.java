package com.talvatra.lab_mate;

/**
 * Wheel radius of the rotary motion sensor, in millimetres.
 */
public enum EnumRotaryMotionWheelRadius {
	eSmallWheel(15);

	private final int mVal;
	private EnumRotaryMotionWheelRadius(int i){
		mVal = i;
	}
	public int getVal(){
		return mVal;
	}
}
