package com.talvatra.lab_mate;

/**
 * Wheel radius of the smart pulley, in millimetres.
 */
public enum EnumSmartPulleyWheelRadius {
	eSmallWheel(25);

	private final int mVal;
	private EnumSmartPulleyWheelRadius(int i){
		mVal = i;
	}
	public int getVal(){
		return mVal;
	}
}
