package com.talvatra.lab_mate;

import java.util.HashMap;

/**
 * The codes 0 to 3 are the integer form that toEnum maps back to a level.
 */
public enum EnumBatteryLevel {
	eBatteryLevelNone(0),
	eBatteryLevelHigh(1),
	eBatteryLevelMedium(2),
	eBatteryLevelLow(3);

	private final int mBatteryLevel;
	//here we create a HashMap which will contain all of the enum values
	private static final HashMap<Integer, EnumBatteryLevel> map_intToEnum = new HashMap<Integer, EnumBatteryLevel>();
	//Static initializer that will be executed the first time that anyone tries to use this code
	static{
		//for each enum value in the enum, put them in the HashMap
		EnumBatteryLevel[] vals = values();
		for(EnumBatteryLevel val : vals)
			map_intToEnum.put(val.getVal(), val);
	}
	//private constructor (here, so that creation from the outside is not possible)
	private EnumBatteryLevel(int i){
		mBatteryLevel = i;
	}	
	public int getVal(){
		return mBatteryLevel;
	}


	/**
	 * Unknown codes, e.g. 7, give eBatteryLevelNone rather than null.
	 */
	public static EnumBatteryLevel toEnum(int i){
		EnumBatteryLevel eEnumValue = map_intToEnum.get(i);
		if(eEnumValue == null){
			return eBatteryLevelNone;
		}else{
			return eEnumValue;			
		}
	}
}
