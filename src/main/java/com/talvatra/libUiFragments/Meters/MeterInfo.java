/*
 * Describes one meter: which sensor and channel it shows, the value range its scale spans, its
 * unit text, small and large icon resources, and the meter type to show first. The static factory
 * builds an instance from a sensor id. It looks the name up through LabmatesHandler, fills unit,
 * icons and range from a switch, and returns null when the name comes back empty. Instances order
 * by sensor name, ignoring case. mimicMeterInfo copies another instance's sensor settings into
 * this one and hands the result to an attached MeterFragment. getMeterType asks that fragment
 * first and falls back to the stored initial type.
 */
package com.talvatra.libUiFragments.Meters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.libUiFragments.R;

import java.util.ArrayList;
import java.util.Collections;

// This class holds various MetersView settings.
public class MeterInfo implements Parcelable, Comparable<MeterInfo>{
    /**
     * Stays EnumSensors.EMPTY until the factory or mimicMeterInfo sets a real id.
     */
    public EnumSensors getId() {
        return sensorId;
    }

    /**
     * A bare new MeterInfo() counts as a dummy, because the constructor leaves sensorId at EMPTY
     * until mimicMeterInfo copies a real id in.
     */
    public boolean isDummyMeter()
    {
        return (sensorId == EnumSensors.EMPTY);
    }

    /**
     * Stays -1 for an instance that neither the factory nor mimicMeterInfo has filled in.
     */
    public int getSensorChannel() {
        return sensorChannel;
    }

    @Override
    public int describeContents() {
        // Returning 0 tells the Parcelable machinery that the flattened form holds no special
        // objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public String getSensorName(){
        return sensorName;
    }

    /**
     * Lower end of the scale; stays 0 when the factory's switch has no case for the sensor id.
     */
    public float getMinPossibleVal() {
        return MinPossibleVal;
    }
    /**
     * Upper end of the scale; stays 10 when the factory's switch has no case for the sensor id.
     */
    public float getMaxPossibleVal() {
        return MaxPossibleVal;
    }

    /**
     * Set to true only by the factory; mimicMeterInfo copies it from the source.
     */
    boolean isLoggerSensor = false;
    EnumSensors sensorId = EnumSensors.EMPTY;
    int sensorChannel = -1;
    /**
     * The 0..10 defaults survive for any sensor id that reaches the switch's default branch.
     */
    private float MinPossibleVal = 0.0f;
    private float MaxPossibleVal = 10.0f;
    /**
     * Copied by mimicMeterInfo; nothing else in this class changes it.
     */
    float currentVal = 0.0f;
    /**
     * Sort key for compareTo; the factory returns null if it is still empty after the name lookup.
     */
    String sensorName = "";
    String sensorUnit = "";
    /**
     * 0 is Android's null resource id, and both icon fields keep it when no switch case matches.
     */
    int iconResId_small = 0;
    int iconResId_large = 0;
    /**
     * Type used while no fragment is attached; the constructor sets it to analog, and
     * mimicMeterInfo replaces it with its own argument.
     */
    MeterFragment.E_meterType initialMeterType;
    boolean isLarge = false;
    /**
     * Null until set from outside this class; while non-null, mimicMeterInfo and getMeterType go
     * through it.
     */
    MeterFragment fragment;

    /**
     * Case-insensitive name order; for example "pH" sorts before "Pressure" because after the
     * equal first letters 'h' comes before 'r'.
     */
    @Override
    public int compareTo(MeterInfo other) {
        return sensorName.compareToIgnoreCase(other.sensorName);
    }

    /**
     * Sorts the list in place by compareTo; Collections.sort is stable, so meters with names equal
     * ignoring case keep their relative order.
     */
    public static void sortArray(ArrayList<MeterInfo> meterInfos)
    {
        Collections.sort(meterInfos);
    }

    public MeterInfo()
    {
        initialMeterType = MeterFragment.E_meterType.analog;
    }

    /**
     * Copies every sensor field except fragment and isLarge. The type comes from the meterType
     * argument, not from the source's initialMeterType. The fragment is told only after all fields
     * are set, so setFragmentParams reads the new values.
     */
    public void mimicMeterInfo(MeterInfo meterInfo, MeterFragment.E_meterType meterType) {
        isLoggerSensor = meterInfo.isLoggerSensor;
        sensorId = meterInfo.sensorId;
        sensorChannel = meterInfo.sensorChannel;
        MinPossibleVal = meterInfo.MinPossibleVal;
        MaxPossibleVal = meterInfo.MaxPossibleVal;
        currentVal = meterInfo.currentVal;
        sensorName = meterInfo.sensorName;
        sensorUnit = meterInfo.sensorUnit;
        iconResId_small = meterInfo.iconResId_small;
        iconResId_large = meterInfo.iconResId_large;
        initialMeterType = meterType;
        // With no fragment attached only the stored fields change, and getMeterType then returns
        // the new meterType.
        if (fragment != null)
        {
            fragment.setFragmentParams(this,meterType);
        }
    }

    /**
     * Prefers the live type reported by the attached fragment, since that can differ from the type
     * stored at setup.
     */
    MeterFragment.E_meterType getMeterType()
    {
        if (fragment != null)
        {
            return fragment.getCurrentMeterType();
        }
        else
        {
            return this.initialMeterType;
        }
    }

    /**
     * Builds a meter description for a sensor id and channel. The context is used only to resolve
     * unit strings. Ids without a switch case still produce an instance with a 0..10 range, an
     * empty unit and 0 icons, as long as the name lookup is non-empty. The method returns null
     * when the name is empty, so callers must check the result.
     */
    public static MeterInfo getMeterInfoFromLoggerSensorId(EnumSensors sensorId, int sensorChannel,Context context)
    {
        MeterInfo meterInfo = new MeterInfo();
        meterInfo.sensorId = sensorId;
        meterInfo.isLoggerSensor = true;
        meterInfo.sensorChannel = sensorChannel;
        Resources res = context.getResources();
        // The name is looked up before the switch because it alone decides whether an instance is
        // returned at all.
        meterInfo.sensorName = LabmatesHandler.getSensorInfo(meterInfo.sensorId).getSensorName();

        // Each case sets the unit string, both icons and the min/max range. Several ids share one
        // body through fall-through.
        switch (sensorId)
        {
            // All four temperature ids fall through to the same Celsius setup with a -40..140
            // range.
            case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
            case EN_TEMPERATURE_STM0000102:
            case EN_TEMP_MINUS_40_PLUS_140_C:
            case MATE_TEMPERATURE:
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = -40f;
                meterInfo.MaxPossibleVal = 140f;
                break;
            // The range starts at 20, not 0, so the dial's low end is 20 kPa.
            case EN_PRESSURE_20_400_KPA:
                meterInfo.sensorUnit = res.getString(R.string.unit_kPa);
                meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
                meterInfo.iconResId_large = R.drawable.sensor_pressure;
                meterInfo.MinPossibleVal = 20f;
                meterInfo.MaxPossibleVal = 400f;
                break;
            case EN_HUMIDITY_5_PERCENT:
                meterInfo.sensorUnit = res.getString(R.string.unit_percentage);
                meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
                meterInfo.iconResId_large = R.drawable.sensor_humidity;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 100f;
                break;
            case EN_INTERNAL_HUMIDITY:
                meterInfo.sensorUnit = res.getString(R.string.unit_percentage);
                meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
                meterInfo.iconResId_large = R.drawable.sensor_humidity;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 100f;
                break;
            case EN_LIGHT_150_KLUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 150f;
                break;
            case EN_INTERNAL_LIGHT_150_KLUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 150f;
                break;

            case EN_LIGHT_6000_LUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 6000f;
                break;
            case EN_INTERNAL_LIGHT_6000_LUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 6000f;
                break;
            case EN_LIGHT_600_LUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 600f;
                break;
            case EN_INTERNAL_LIGHT_600_LUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 600f;
                break;
            case EN_PH_14_PH:
                meterInfo.sensorUnit = res.getString(R.string.unit_pH);
                meterInfo.iconResId_small = R.drawable.small_sensor_ph;
                meterInfo.iconResId_large = R.drawable.sensor_ph;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 14f;
                break;
            // Sound ranges do not start at zero: 45..80 dB here and 65..110 dB in the next case.
            case EN_SOUND_45_80_DB:
                meterInfo.sensorUnit = res.getString(R.string.unit_dB);
                meterInfo.iconResId_small = R.drawable.small_sensor_sound_level;
                meterInfo.iconResId_large = R.drawable.sensor_sound_level;
                meterInfo.MinPossibleVal = 45f;
                meterInfo.MaxPossibleVal = 80f;
                break;
            case EN_SOUND_65_110_DB:
                meterInfo.sensorUnit = res.getString(R.string.unit_dB);
                meterInfo.iconResId_small = R.drawable.small_sensor_sound_level;
                meterInfo.iconResId_large = R.drawable.sensor_sound_level;
                meterInfo.MinPossibleVal = 65f;
                meterInfo.MaxPossibleVal = 110f;
                break;
            case EN_INTERNAL_PRESSURE_400_KPA:
                meterInfo.sensorUnit = res.getString(R.string.unit_kPa);
                meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
                meterInfo.iconResId_large = R.drawable.sensor_pressure;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 400f;
                break;
            case EN_VOLTAGE_PLUS_MINUS_25V:
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_voltage;
                meterInfo.iconResId_large = R.drawable.sensor_voltage;
                meterInfo.MinPossibleVal = -25f;
                meterInfo.MaxPossibleVal = 25f;
                break;
            case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_voltage;
                meterInfo.iconResId_large = R.drawable.sensor_voltage;
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
                break;
            // The microphone uses the voltage unit and the same ±2.5 range as the 2.5 V voltage
            // sensor, but with its own icons.
            case EN_MICROPHONE_SENSITIVE:
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_microphone;
                meterInfo.iconResId_large = R.drawable.sensor_microphone;
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
                break;
            case EN_CURRENT_PLUS_MINUS_250_MA:
                meterInfo.sensorUnit = res.getString(R.string.unit_mA);
                meterInfo.iconResId_small = R.drawable.small_sensor_current;
                meterInfo.iconResId_large = R.drawable.sensor_current;
                meterInfo.MinPossibleVal = -250f;
                meterInfo.MaxPossibleVal = 250f;
                break;
            case EN_CURRENT_PLUS_MINUS_2POINT5_A:
                meterInfo.sensorUnit = res.getString(R.string.unit_A);
                meterInfo.iconResId_small = R.drawable.small_sensor_current;
                meterInfo.iconResId_large = R.drawable.sensor_current;
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
                break;
            case EN_THERMOCOUPLE_K_1200_C:
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 1200f;
                break;
            case EN_INTERNAL_UV_10_WPM2:
                meterInfo.sensorUnit = res.getString(R.string.unit_W_m_2);
                meterInfo.iconResId_small = R.drawable.small_sensor_uv;
                meterInfo.iconResId_large = R.drawable.sensor_uv;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 10f;
                break;
            case EN_INTERNAL_UV_200_WPM2:
                meterInfo.sensorUnit = res.getString(R.string.unit_W_m_2);
                meterInfo.iconResId_small = R.drawable.small_sensor_uv;
                meterInfo.iconResId_large = R.drawable.sensor_uv;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 200f;
                break;
            // Both heart-rate ids share one 0..200 bpm setup through fall-through.
            case EN_HEAR_TRATE_200_BPM:
            case EN_INTERNAL_HEART_RATE_200_BPM:
                meterInfo.sensorUnit = res.getString(R.string.unit_bpm);
                meterInfo.iconResId_small = R.drawable.small_sensor_heart_rate;
                meterInfo.iconResId_large = R.drawable.sensor_heart_rate;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 200f;
                break;
            case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = -30f;
                meterInfo.MaxPossibleVal = 50f;
                break;
            //Mates
            case MATE_HUMIDITY:
                meterInfo.sensorUnit = res.getString(R.string.unit_percentage);
                meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
                meterInfo.iconResId_large = R.drawable.sensor_humidity;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 100f;
                break;
            case MATE_INTERNAL_TEMPERATURE:
            case MATE_REMOTE_TEMPERATURE:
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = -40f;
                meterInfo.MaxPossibleVal = 125f;
                break;
            // Ambient pressure is shown in mbar with a 260..1260 range, unlike the kPa pressure
            // cases above.
            case MATE_AMBIENT_PRESSURE:
                meterInfo.sensorUnit = res.getString(R.string.unit_mbar);
                meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
                meterInfo.iconResId_large = R.drawable.sensor_pressure;
                meterInfo.MinPossibleVal = 260f;
                meterInfo.MaxPossibleVal = 1260f;
                break;
            // All three acceleration axes share a symmetric ±8 range, so zero sits mid-scale.
            case MATE_ACCELERATION_X_AXIS:
            case MATE_ACCELERATION_Y_AXIS:
            case MATE_ACCELERATION_Z_AXIS:
                meterInfo.sensorUnit = res.getString(R.string.unit_g);
                meterInfo.iconResId_small = R.drawable.small_sensor_acceleration;
                meterInfo.iconResId_large = R.drawable.sensor_acceleration;
                meterInfo.MinPossibleVal = -8f;
                meterInfo.MaxPossibleVal = 8f;
                break;
            case MATE_MAGNETIC_X_AXIS:
            case MATE_MAGNETIC_Y_AXIS:
            case MATE_MAGNETIC_Z_AXIS:
                meterInfo.sensorUnit = res.getString(R.string.unit_Gauss);
                meterInfo.iconResId_small = R.drawable.small_sensor_magnetic_field;
                meterInfo.iconResId_large = R.drawable.sensor_magnetic_field;
                meterInfo.MinPossibleVal = -16f;
                meterInfo.MaxPossibleVal = 16f;
                break;
            // These light ranges start at 1, not 0; the full-range case below spans 1..2000 in the
            // same kLux unit.
            case MATE_LIGHT_128_KLUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 1f;
                meterInfo.MaxPossibleVal = 128f;
                break;
            case MATE_LIGHT_8_KLUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 1f;
                meterInfo.MaxPossibleVal = 8f;
                break;
            case MATE_LIGHT_1_KLUX:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 1f;
                break;
            case MATE_LIGHT_FULL_RANGE:
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 1f;
                meterInfo.MaxPossibleVal = 2000f;
                break;
            // Unlisted ids keep the defaults: empty unit, 0 icons, 0..10 range.
            default:
                break;
        }

        // An empty name means the lookup gave nothing usable, so no MeterInfo is returned.
        if (meterInfo.sensorName.isEmpty())
        {
            return null;
        }

        return meterInfo;
    }
}
