package com.talvatra.lab_mate;

/**
 * One view of a sensor (a quantity it shows, e.g. temperature in C or F): its name, units,
 * range, calibration, and the slot (0 to 8) the converter fills for it.
 */
public class SensorViewParameters
{
	private final String mName;
	private final short mIndex;
	private final String mMeasuredUnitsName;
	private final EnumCalibrationType mCalibrationType;
	private final float mMinimum;
	private final float mMaximum;
	private final int mViewNumber;
	private final boolean mShouldFilterView;

	public SensorViewParameters(String name, short index, String measuredUnitsName, EnumCalibrationType calibrationType,
			float minimum, float maximum, int viewNumber, boolean shouldFilterView)
	{
		mName = name;
		mIndex = index;
		mMeasuredUnitsName = measuredUnitsName;
		mCalibrationType = calibrationType;
		mMinimum = minimum;
		mMaximum = maximum;
		mViewNumber = viewNumber;
		mShouldFilterView = shouldFilterView;
	}

	public String getName() { return mName; }
	public EnumCalibrationType getCalibrationType() { return mCalibrationType; }
	public float getMinimum() { return mMinimum; }
	public float getMaximum() { return mMaximum; }
	public String getMeasuredUnitsName() { return mMeasuredUnitsName; }
	public int getViewNumber() { return mViewNumber; }
	public boolean shouldFilterView() { return mShouldFilterView; }
}
