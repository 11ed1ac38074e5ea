package com.talvatra.lab_mate;

import java.util.HashMap;

public enum EnumExperimentRate 
{
		// Note: ordinals are used as rate codes (see toEnum) - DO NOT REORDER
	RATE_CODE_MANUAL("RATE_CODE_MANUAL"),
	
	RATE_CODE_EVERY_1_HOUR("Every 1 hour"),
	RATE_CODE_EVERY_30_MINUTES("Every 30 min"),
	RATE_CODE_EVERY_10_MINUTES("Every 10 min"),
	RATE_CODE_EVERY_1_MINUTE("Every 1 min"),
	RATE_CODE_EVERY_10_SECONDS("Every 10 sec"),
	RATE_CODE_EVERY_1_SECOND("Every 1 sec"),
	
	RATE_CODE_10_PER_SECOND("10 samples/sec"),
	RATE_CODE_25_PER_SECOND("25 samples/sec"),
	RATE_CODE_50_PER_SECOND("50 samples/sec"),
	RATE_CODE_100_PER_SECOND("100 samples/sec"),
	RATE_CODE_500_PER_SECOND("500 samples/sec"),
	RATE_CODE_1000_PER_SECOND("1,000 samples/sec"),
	RATE_CODE_10000_PER_SECOND("10,000 samples/sec"),
	RATE_CODE_100000_PER_SECOND("100,000 samples/sec"),
	RATE_CODE_50000_PER_SECOND("50,000 samples/sec"),
	RATE_CODE_MAX_RATE("RATE_CODE_MAX_RATE"),

	RATE_CODE_EVERY_6_MINUTES("Every 6 min"),
	RATE_CODE_EVERY_6_SECONDS("Every 6 sec");


	private final String value;
	//here we create a HashMap which will contain all of the enum values
	private static final HashMap<Integer, EnumExperimentRate> map_rateToEnum = new HashMap<>();
	//Static initializer that will be executed the first time that anyone tries to use this code
		static{
		//for each enum value in the enum, put them in the HashMap
			EnumExperimentRate[] vals = values();
		// The ordinal is the rate code. RATE_CODE_50000_PER_SECOND is 15, after the 100000 rate at
		// 14. The 6-minute and 6-second rates are 17 and 18, out of speed order.
		for(EnumExperimentRate val : vals)
			map_rateToEnum.put(val.ordinal(), val);
	}
		private EnumExperimentRate(String rateStr) {
			this.value = rateStr;
		}	

		/**
		 * Matches the display text, not the constant name. "Every 1 min" works but
		 * "RATE_CODE_EVERY_1_MINUTE" throws, and so does null.
		 */
		public static EnumExperimentRate fromValue(String text) throws IllegalArgumentException {
			if(text != null) {
				for(EnumExperimentRate rate : EnumExperimentRate.values()) {
					if(rate.value.equals(text))
						return rate;
				}

			}

			throw new IllegalArgumentException("Invalid rate: " + text);
		}

		@Override
		public String toString() {
			return value;
		}


	
	/**
	 * Codes outside 0 to 18, e.g. 19 or -1, fall back to RATE_CODE_MANUAL.
	 */
	public static EnumExperimentRate toEnum(int i){
			 EnumExperimentRate eEnumValue = map_rateToEnum.get(i);
		if(eEnumValue == null){
			return RATE_CODE_MANUAL;
		}else{
			return eEnumValue;			
		}
	}	
}
