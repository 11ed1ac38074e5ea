package com.talvatra.einsteindesktop.meters;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.Collections;

//Container for storing all info about a sensor, from the name and unit to it's current value and additional measures about how to show\control it.
//basically contains member variable equivalents for the meter fragment class, which acts a kind of "view" in the context of the information this class contains.
public class MeterInfo implements Parcelable, Comparable<MeterInfo> {

    boolean isLoggerSensor = false; //is this sensor a logger or internal?
    EnumSensors Id = EnumSensors.EMPTY; //the sensor ID
    InternalSensorHandler.ESensorType mInternalSensorType = InternalSensorHandler.ESensorType.e_none;
    int channel = -1; //invalid by default
    float MinPossibleVal = 0.0f;
    float MaxPossibleVal = 10.0f;
    float currentVal = 0.0f;
    String sensorName = "";
    String sensorUnit = "";
    int iconResId_small = 0;
    int iconResId_large = 0;
    boolean isLarge = false;
    MeterFragment.E_meterType initialMeterType = MeterFragment.E_meterType.analog;
    /**
     * May be null. When set, mimicMeterInfo pushes every change into it.
     */
    MeterFragment fragment;

    //checks if this MeterInfo is representing an "EMPTY" or dummy sensor (aka no sensor chosen)
    public boolean isDummyMeter()
    {
        return (Id == EnumSensors.EMPTY); //we have defined that this Id indicates an empty sensor which is a dummy.
    }

    //sort according to the sensor's name, ignoring case
    //return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
    @Override
    public int compareTo(MeterInfo otherMeter) {
        // sensorName must not be null. Names differing only in case compare equal.
        return sensorName.compareToIgnoreCase(otherMeter.sensorName);
    }

    public static void sortArray( ArrayList<MeterInfo> meterArray)
    {
        // Collections.sort is stable, so names that compare equal keep their existing order.
        Collections.sort(meterArray);
    }


    //mimic the values and "live state" of another sensor info.
    public void mimicMeterInfo(MeterInfo otherSensorInfo,MeterFragment.E_meterType initialMeterType)
    {
        // isLarge and fragment are not copied, so this instance keeps its own size and fragment.
        this.isLoggerSensor = otherSensorInfo.isLoggerSensor;
        this.mInternalSensorType = otherSensorInfo.mInternalSensorType;
        this.Id = otherSensorInfo.Id;
        this.channel = otherSensorInfo.channel;
        this.MinPossibleVal = otherSensorInfo.MinPossibleVal;
        this.MaxPossibleVal = otherSensorInfo.MaxPossibleVal;
        this.currentVal = otherSensorInfo.currentVal;
        this.sensorName = otherSensorInfo.sensorName;
        this.sensorUnit = otherSensorInfo.sensorUnit;
        this.iconResId_small = otherSensorInfo.iconResId_small;
        this.iconResId_large = otherSensorInfo.iconResId_large;
        this.initialMeterType = initialMeterType;
        // The fragment is refreshed from this instance, so its own isLarge decides which icon and
        // size are used.
        if (null != this.fragment) {
            this.fragment.setFragmentParams(this,initialMeterType);
        }
    }

    //returns the current meter type - according to fragment if exists, otherwise according to the values we stored
    MeterFragment.E_meterType getMeterType()
    {
        // The fragment's type wins because the user may have switched it with the meter buttons
        // since it was set.
        MeterFragment.E_meterType meterType = this.initialMeterType;
        if (null != this.fragment)
        {
            meterType = fragment.getCurrentMeterType();
        }
        return meterType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {


    }
}
