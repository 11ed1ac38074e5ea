package com.talvatra.lab_mate;

import java.util.HashMap;

/**
 * A sensor's type as the status and sensorsinfo.json give it (CSensorsInfo.SENSOR_TYPE_*).
 */
public enum EnumSensorType {
	unknown(-1),
	analog(0),
	frequency(1),
	counter(2),
	distance(3),
	serial(4),
	internal(5);

	private final int mVal;
	private static final HashMap<Integer, EnumSensorType> map_intToEnum = new HashMap<Integer, EnumSensorType>();
	static{
		for(EnumSensorType val : values())
			map_intToEnum.put(val.getVal(), val);
	}
	private EnumSensorType(int i){
		mVal = i;
	}
	public int getVal(){
		return mVal;
	}

	/**
	 * Unknown values give unknown rather than null.
	 */
	public static EnumSensorType toEnum(int i){
		EnumSensorType eEnumValue = map_intToEnum.get(i);
		return eEnumValue == null ? unknown : eEnumValue;
	}
}
