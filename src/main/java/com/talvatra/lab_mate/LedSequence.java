package com.talvatra.lab_mate;

/**
 * <b> Led Sequence Class </b>
 * <p>This class contains a structure which defines a Led Sequence</p>
 */
public class LedSequence{
	/**
	 * Every sequence holds exactly this many entries; the constructor fills indexes 0 to 7 in
	 * order.
	 */
	static final int LED_SEQUENCE_LENGTH = 8 ;
	public static final byte ALL_LEDS_OFF = (byte)0;
	public static final byte CENTER_LED = (byte)1;
	public static final byte EDGE_LEDS = (byte)2;
	public static final byte ALL_LEDS_ON = (byte)3;
	
	/** Led sequence in byte format */
	private final byte[] mLedSequenceBytes = new byte[LED_SEQUENCE_LENGTH];
	
	/**
	 * This is the Led Sequence constructor
	 * 
	 * @param ledColor0 - The color of the first led
	 * @param ledColor1 - The color of the second led
	 * @param ledColor2 - The color of the third led
	 * @param ledColor3 - The color of the fourth led
	 * @param ledColor4 - The color of the fifth led
	 * @param ledColor5 - The color of the sixth led
	 * @param ledColor6 - The color of the seventh led
	 * @param ledColor7 - The color of the eighth led
	 */

	LedSequence(byte ledColor0, byte ledColor1, byte ledColor2, byte ledColor3, byte ledColor4, byte ledColor5, byte ledColor6, byte ledColor7){
		mLedSequenceBytes[0] = ledColor0;
		mLedSequenceBytes[1] = ledColor1;
		mLedSequenceBytes[2] = ledColor2;
		mLedSequenceBytes[3] = ledColor3;
		mLedSequenceBytes[4] = ledColor4;
		mLedSequenceBytes[5] = ledColor5;
		mLedSequenceBytes[6] = ledColor6;
		mLedSequenceBytes[7] = ledColor7;
	}
	
	/**
	 * Returns the internal array itself, not a copy, so writing into it changes this sequence.
	 */
	byte[] getLedColorSequenceBytes(){
		return mLedSequenceBytes;
	}
}
