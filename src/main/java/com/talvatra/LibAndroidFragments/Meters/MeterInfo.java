/*
 * Holds the display parameters for one sensor meter: sensor id, channel, name, unit, small and
 * large icon resources, the value range and the meter type to show. The static factory builds an
 * instance from a logger sensor id. It takes the name from CLabMateManager, then uses a switch on
 * the id to fill in the unit, icons and range. mimicMeterInfo copies another instance's parameters
 * into this one, and if a MeterFragment is attached it pushes the new values to that fragment.
 * compareTo orders instances by name, ignoring case, which is what sortArray relies on.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.lab_mate.CLabMateManager;
import com.talvatra.libgraphfragments.R;

import java.util.ArrayList;
import java.util.Collections;

// values class for meter factory
public class MeterInfo implements Parcelable, Comparable<MeterInfo> {
	/**
	 * Sentinel id, and also the default of sensorId, so a bare new MeterInfo() counts as a dummy
	 * meter until an id is assigned.
	 */
	public static final int DUMMY_METER_ID = -1;

	/**
	 * Set to true only by the factory method, and carried over by mimicMeterInfo.
	 */
	boolean isLoggerSensor = false;
	int sensorId = DUMMY_METER_ID;
	/**
	 * Stays -1 until the factory or mimicMeterInfo sets it; the channel number passed in is stored
	 * as given, with no range check.
	 */
	int sensorChannel = -1;
	
	// Active measurable Range of Values
	private float MinPossibleVal = 0, MaxPossibleVal = 10;
	
	// Current sensor sampled value
	float currentVal = 0;

	/**
	 * Starts empty, and the factory treats a name that is still empty after lookup as an unknown
	 * sensor.
	 */
	String sensorName = "";
	/**
	 * Unit text resolved from string resources in the factory; it stays empty for ids the switch
	 * does not match.
	 */
	String sensorUnit = "";

	
	/**
	 * Resource-Id's of meter's icon.
	 * Available in 2 sizes - small and large
	 */
	int iconResId_small = 0; 
	/**
	 * Zero means no icon has been set; the factory sets the small and large icons together in
	 * every matched case.
	 */
	int iconResId_large = 0;
	
	/**
	 * mimicMeterInfo does not copy this flag, so an instance keeps its own size setting when it
	 * takes on another meter's data.
	 */
	boolean isLarge = false; // indicate if it is for large/small meter
	
	/**
	 * Used as the meter type only when no fragment is attached; with a fragment, getMeterType
	 * reports the fragment's live type instead.
	 */
	MeterFragment.E_meterType initialMeterType  = MeterFragment.E_meterType.analog; // initialize meter output type

	/**
	 * When non-null, mimicMeterInfo pushes updated parameters into this fragment and getMeterType
	 * reads its current type; it is never copied between instances.
	 */
	MeterFragment fragment;
	
	// Get the sensor ID
	public int getId() {
		return sensorId;
	}

    public boolean isDummyMeter() {
        // True for freshly constructed instances, and for any instance that copied a dummy through
        // mimicMeterInfo, because the id is copied verbatim.
        return sensorId == DUMMY_METER_ID;
    }

	public int getSensorChannel() {
		return sensorChannel;
	}
	
	public String getSensorName() {
		return sensorName;
	}
	
	// Empty constructor
	public MeterInfo () {
	}

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no special objects such as file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

	/**** Retrieve data as compared to other MeterInfo for sorting ******/
	@Override
	public int compareTo(MeterInfo another) {
		// Compares names while ignoring case, so "apple" sorts before "Banana", and "Ph" and "pH"
		// compare as equal (0).
		return sensorName.compareToIgnoreCase(another.sensorName);
	}

	public static void sortArray(ArrayList<MeterInfo> mInfoArr) {
		// Sorts the list in place by name using compareTo. Collections.sort is stable, so meters
		// with names that are equal ignoring case keep their original relative order.
		Collections.sort(mInfoArr);
	}

	/**
	 * Copies all parameters from other meter info
	 * Sets initial meter type usage
	 * @param mInfoToMimic
	 * @param meterType
     */
	public void mimicMeterInfo(MeterInfo mInfoToMimic, MeterFragment.E_meterType meterType) {
		// Copies every sensor parameter except isLarge and fragment, so this instance keeps its
		// own size flag and its own fragment binding.
		isLoggerSensor = mInfoToMimic.isLoggerSensor;
		sensorId = mInfoToMimic.sensorId;
		sensorChannel = mInfoToMimic.sensorChannel;
		MinPossibleVal = mInfoToMimic.MinPossibleVal;
		MaxPossibleVal = mInfoToMimic.MaxPossibleVal;
		currentVal = mInfoToMimic.currentVal;
		sensorName = mInfoToMimic.sensorName;
		sensorUnit = mInfoToMimic.sensorUnit;
		iconResId_small = mInfoToMimic.iconResId_small;
		iconResId_large = mInfoToMimic.iconResId_large;
		// The meter type comes from the argument, not from the source, so a copy can start in a
		// different display mode than the meter it copies.
		initialMeterType = meterType;

		// All fields are assigned before this call, so the fragment reads the updated values
		// rather than the old ones.
		if (fragment != null) {
			fragment.setFragmentParams(this, initialMeterType);
		}
	}

    MeterFragment.E_meterType getMeterType() {
        // Starts from the configured initial type, which defaults to analog.
        MeterFragment.E_meterType meterType = initialMeterType;

        if (fragment != null) {
            // An attached fragment overrides the initial type, so a mode the user changed on
            // screen is what gets reported.
            meterType = fragment.getCurrentMeterType();
        }

        return meterType;
    }

    // Factory method for creating MeterInfo from CLabMateManager default params
	public static MeterInfo getMeterInfoFromLoggerSensorId(int lmanSensorId, int channelNo, Context context) {
		// Starts from the defaults: a range of 0 to 10, an empty unit and no icons. Any id not
		// matched below keeps these values.
		MeterInfo mInfoObj = new MeterInfo();
		mInfoObj.sensorId = lmanSensorId;
		mInfoObj.isLoggerSensor = true;
		mInfoObj.sensorChannel = channelNo;
		Resources rSrc = context.getResources();
		// The name is looked up for every id before the switch runs, so an id with no case can
		// still produce an instance if it has a name.
		mInfoObj.sensorName = CLabMateManager.getSensorName(context,mInfoObj.sensorId);


		// Each case sets the unit, both icons and the range. Ids that share a case, such as 23 and
		// 24 or 84 and 38, get identical parameters. For example, id 9 yields volts with a range
		// of -25 to 25, a span of 50.
		switch (mInfoObj.sensorId) {
			case 16: // accelerometer
				mInfoObj.sensorUnit = rSrc.getString(R.string.gravity_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_acceleration;
				mInfoObj.iconResId_large = R.drawable.sensor_acceleration;
				// The range is symmetric around zero, giving a span of 12 on the meter scale.
				mInfoObj.MinPossibleVal = -6.0f;
				mInfoObj.MaxPossibleVal = 6.0f;
				break;

			case 23: // BT temperature
			case 24: // BT temperature
				mInfoObj.sensorUnit = rSrc.getString(R.string.celsius_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_temperature;
				mInfoObj.iconResId_large = R.drawable.sensor_temperature;
				mInfoObj.MinPossibleVal = -40.0f;
				mInfoObj.MaxPossibleVal = 140.0f;
				break;

			case 20: // BT Current
				mInfoObj.sensorUnit = rSrc.getString(R.string.ampere_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_current;
				mInfoObj.iconResId_large = R.drawable.sensor_current;
				mInfoObj.MinPossibleVal = -2.5f;
				mInfoObj.MaxPossibleVal = 2.5f;
				break;
			case 19: // ABT Current
				mInfoObj.sensorUnit = rSrc.getString(R.string.milli_ampere_unitr_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_current;
				mInfoObj.iconResId_large = R.drawable.sensor_current;
				mInfoObj.MinPossibleVal = -250.0f;
				mInfoObj.MaxPossibleVal = 250.0f;
				break;
			
			case 35: // OxygenSensor
				mInfoObj.sensorUnit = rSrc.getString(R.string.percent_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_humidity;
				mInfoObj.iconResId_large = R.drawable.sensor_humidity;
				mInfoObj.MinPossibleVal = 0.0f;
				mInfoObj.MaxPossibleVal = 100.0f;
				break;
				
			case 22: // pH Sensor
				mInfoObj.sensorUnit = rSrc.getString(R.string.pH_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_ph;
				mInfoObj.iconResId_large = R.drawable.sensor_ph;
				// The full pH scale runs from 0 to 14.
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 14.0f;
				break;
				
			case 29: // BT temperature Thermocouple
				mInfoObj.sensorUnit = rSrc.getString(R.string.celsius_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_temperature;
				mInfoObj.iconResId_large = R.drawable.sensor_temperature;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 1200.0f;
				break;
				
			case 50: // Soil moisture
				mInfoObj.sensorUnit = rSrc.getString(R.string.kilo_pascal_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_pressure;
				mInfoObj.iconResId_large = R.drawable.sensor_pressure;
				// The lower bound here is 20, not 0, so the scale starts above zero.
				mInfoObj.MinPossibleVal = 20;
				mInfoObj.MaxPossibleVal = 400.0f;
				break;

			case 2: // Temperature
				mInfoObj.sensorUnit = rSrc.getString(R.string.celsius_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_temperature;
				mInfoObj.iconResId_large = R.drawable.sensor_temperature;
				mInfoObj.MinPossibleVal = -30.0f;
				mInfoObj.MaxPossibleVal = 50.0f;
				break;

			case 1: // Pressure
				mInfoObj.sensorUnit = rSrc.getString(R.string.kilo_pascal_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_pressure;
				mInfoObj.iconResId_large = R.drawable.sensor_pressure;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 400.0f;
				break;

			case 3: // Humidity
				mInfoObj.sensorUnit = rSrc.getString(R.string.percent_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_humidity;
				mInfoObj.iconResId_large = R.drawable.sensor_humidity;
				mInfoObj.MinPossibleVal = 0.0f;
				mInfoObj.MaxPossibleVal = 100.0f;
				break;

			case 4: // Light intensity visible + IR
				mInfoObj.sensorUnit = rSrc.getString(R.string.kilo_lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 150;
				break;

			case 5: // Light intensity HiGain
				mInfoObj.sensorUnit = rSrc.getString(R.string.lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 6000;
				break;
				
			case 6: // Light intensity LowGain
				mInfoObj.sensorUnit = rSrc.getString(R.string.lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 600;
				break;
				
			case 7: // UV Intensity A
				mInfoObj.sensorUnit = rSrc.getString(R.string.Watt_meter_square_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_uv;
				mInfoObj.iconResId_large = R.drawable.sensor_uv;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 10;
				break;
				
			case 8: // UV Intensity B
				mInfoObj.sensorUnit = rSrc.getString(R.string.Watt_meter_square_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_uv;
				mInfoObj.iconResId_large = R.drawable.sensor_uv;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 200;
				break;
				
			case 9: // ABT Voltage + - 25[V]
				mInfoObj.sensorUnit = rSrc.getString(R.string.Volt_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_voltage;
				mInfoObj.iconResId_large = R.drawable.sensor_voltage;
				mInfoObj.MinPossibleVal = -25;
				mInfoObj.MaxPossibleVal = 25;
				break;
				
			case 10: // ABT Voltage 0-5[V]
				mInfoObj.sensorUnit = rSrc.getString(R.string.Volt_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_voltage;
				mInfoObj.iconResId_large = R.drawable.sensor_voltage;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 5;
				break;
				
			case 11: // Voltage +- 2.5
				mInfoObj.sensorUnit = rSrc.getString(R.string.Volt_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_voltage;
				mInfoObj.iconResId_large = R.drawable.sensor_voltage;
				mInfoObj.MinPossibleVal = -2.5f;
				mInfoObj.MaxPossibleVal = 2.5f;
				break;

			case 15: // Microphone
				mInfoObj.sensorUnit = rSrc.getString(R.string.Volt_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_microphone;
				mInfoObj.iconResId_large = R.drawable.sensor_microphone;
				mInfoObj.MinPossibleVal = -2.5f;
				mInfoObj.MaxPossibleVal = 2.5f;
				break;
				
			case 60: // Sound level0
				mInfoObj.sensorUnit = rSrc.getString(R.string.decibel_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_sound_level;
				mInfoObj.iconResId_large = R.drawable.sensor_sound_level;
				// For example, id 60 produces a range of 65 to 110 dB, while id 1001 below uses 45
				// to 110.
				mInfoObj.MinPossibleVal = 65;
				mInfoObj.MaxPossibleVal = 110;
				break;

			case 59: // Sound level1 (BT)
				mInfoObj.sensorUnit = rSrc.getString(R.string.decibel_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_sound_level;
				mInfoObj.iconResId_large = R.drawable.sensor_sound_level;
				mInfoObj.MinPossibleVal = 45;
				mInfoObj.MaxPossibleVal = 80;
				break;
			
			case 1001: // Sound level0
				mInfoObj.sensorUnit = rSrc.getString(R.string.decibel_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_sound_level;
				mInfoObj.iconResId_large = R.drawable.sensor_sound_level;
				mInfoObj.MinPossibleVal = 45;
				mInfoObj.MaxPossibleVal = 110;
				break;

			case 63: // Light intensity visible + IR
				mInfoObj.sensorUnit = rSrc.getString(R.string.kilo_lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 150;
				break;

			case 64: // Light intensity HiGain
				mInfoObj.sensorUnit = rSrc.getString(R.string.lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 6000;
				break;

			case 65: // Light intensity LowGain
				mInfoObj.sensorUnit = rSrc.getString(R.string.lux_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_light;
				mInfoObj.iconResId_large = R.drawable.sensor_light;
				mInfoObj.MinPossibleVal = 0;
				mInfoObj.MaxPossibleVal = 600;
				break;

			case 84: // Heart rate
			case 38: // Heart rate
				mInfoObj.sensorUnit = rSrc.getString(R.string.beats_minute_unit);
				mInfoObj.iconResId_small = R.drawable.small_sensor_heart_rate;
				mInfoObj.iconResId_large = R.drawable.sensor_heart_rate;
				mInfoObj.MinPossibleVal = 0.0f;
				mInfoObj.MaxPossibleVal = 200.0f;
				break;
				
			// No match leaves the constructor defaults in place. The object is still returned if
			// the sensor has a name.
			default: 
				break;
				
		}
		
		// Unknown sensors yield no meter info
		if (mInfoObj.sensorName.isEmpty() == true) {
			// The emptiness check depends only on the name, not on whether a case matched. A
			// nameless id with a case, such as 16 with an empty name, also returns null.
			mInfoObj = null;
		}
		
		// Callers must handle null for ids that have no sensor name.
		return mInfoObj;
	}

	/**Active measurable Range of Values.
	 */
	public float getMinPossibleVal() {
		// Stays 0 until the factory or mimicMeterInfo sets it. No check enforces that the minimum
		// is below the maximum.
		return MinPossibleVal;
	}

	/**
	 * Defaults to 10. The factory sets it together with the minimum in every matched case.
	 */
	public float getMaxPossibleVal() {
		return MaxPossibleVal;
	}
}
