package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sensor properties are grouped in this class
 */
public class SensorParameters implements Serializable
{

	private static final long serialVersionUID = 1L;

	// Variables
	/** Channel Name */
	private final String m_SensorName;
	/** Views Array */
	private final ArrayList<SensorViewParameters> m_ViewsArray;
	/** An array containing the parameters of the sub channels */
	private final ArrayList<SensorSubChannelParameters> m_SubChannelsArray;
	/** the global id of this sensor 
	 * It is 0xFFFF if it is not supported by the logger */
	private final short m_GlobalLabId;
	/** 1 for analog, 2 for digital, 3 for counter */ 
	private final short m_SensorType;
	/** True if this sensor can have its zero point set by the user */
	private final boolean m_CanSetZero;
	/** True if the logger has calibration l,m,b constants that should be applied UNLESS the user
	 * yet MANUALLY calibrated the sensor */ 
	private final boolean m_UseLoggerCalibration;  

	/** True if this sensor can be used as a trigger */
    private final boolean m_CanTrigger;
    private final boolean mReverseTrigger; // Flag that Trigger Works when value is smaller than threshold (used by moion sensor)

    private final EnumExperimentRate m_MinRate; // The min rate the sensor allows to run at
	private final EnumExperimentRate m_MaxRate; // The max rate the sensor allows to run at
	
	private final HashMap<Integer, ArrayList<Double>> m_TestParameters;
	private final ArrayList<Integer> m_RangeIdsArray; // For legacy sensors which use sensorids instead of ranges
	private final ArrayList<String> m_RangeNamesArray; // the strings of the ranges
	private final EnumSensors m_SensorID; // For internal use only EnumSensor ID
	private final ArrayList<Integer> mGroupsWithSensors; // N EnumSensor IDs are the groups that have this sensor
    private final ArrayList<Integer> mSubstitutesSensors; // These sensors can be used instead of this one

	private final boolean m_UsesOld2New8vAdapter;
	private final boolean m_UsesOld2New5vAdapter;
	private final boolean m_UsesISEAdapter;
	private final boolean m_UsesDtISEAdapter;
	private final boolean m_UsesDtForceAdapter;
	private final boolean m_UsesDtMagneticAdapter;
	private final float m_BWFilterFreq; // Frequency for bandwidth filter, 0 means filter is disabled
	private final float mAutoScaleThreshold;
	
	private final int m_RangeIndex;
	
	// End of Variables
	
	public SensorParameters createClone(){
		// The clone receives the same list and map references, so changes to views, ranges or test
		// parameters show up in both objects. m_RangeIndex is recomputed and comes out the same.
		SensorParameters resp = new SensorParameters(m_SensorName, m_ViewsArray, m_SubChannelsArray, m_GlobalLabId, m_SensorType,
			m_CanSetZero, m_UseLoggerCalibration, m_CanTrigger, mReverseTrigger, m_MinRate, m_MaxRate, m_TestParameters, m_RangeIdsArray, m_RangeNamesArray,
			m_SensorID, mGroupsWithSensors, mSubstitutesSensors, m_UsesOld2New8vAdapter, m_UsesOld2New5vAdapter, m_UsesISEAdapter, m_UsesDtISEAdapter,
			m_UsesDtForceAdapter, m_UsesDtMagneticAdapter, m_BWFilterFreq, mAutoScaleThreshold);
		return resp;
	}
	
	public EnumExperimentRate getMinRate(){
		return m_MinRate;
	}
	
	public EnumExperimentRate getMaxRate(){
		return m_MaxRate;
	}
	
	/**
	 * Return the describing strings of the sensor ranges
	 * If this is a single range sensor, returns null;
	 */
	public String[] getSensorRangesNames()
	{
		// With fewer than two range ids, or none at all, this returns null. Each name is looked up
		// through the range id at i, passing i as the range.
		if( m_RangeIdsArray != null && m_RangeIdsArray.size() >= 2 )
		{
			String[] descs = new String[m_RangeIdsArray.size()];
			
			for( int i=0 ; i<m_RangeIdsArray.size() ; i++ )
				descs[i] = CSensorsInfo.getSensorInfo( m_RangeIdsArray.get(i) ).getRangeString(i);
			
			return descs;
		}else
			return null;
	}
	
	/**
	 * Returns the notion appears in the Sensor range list item for the given index
	 * Takes into consideration that there may be no name for the range or the 'Inf's sign
	 */
	public String getRangeString(int range)
	{
		// This falls back to the view 0 min-max text when the index is past the names or the name
		// is null. A negative index passes the size test, so get throws.
		if( range < m_RangeNamesArray.size() && m_RangeNamesArray.get(range) != null )
			return getRangeStringByRangeName(range);
		else
			return getRangeStringByMinMax();
	}
	
	public String getRangeStringByMinMax()
	{
		String indicator = "";
		// A minimum of -Float.MAX_VALUE or a maximum of Float.MAX_VALUE is shown as the infinity
		// sign. Floats print with a decimal point, so 0 and 50 give "0.0 - 50.0 " followed by the
		// unit name. If there is no view 0, the result is "".
		if( getView( 0 ) != null )
			indicator = ( getView( 0 ).getMinimum() == -Float.MAX_VALUE ? CSensorsInfo.sInfinitySign : getView( 0 ).getMinimum() ) + " - " +
						( getView( 0 ).getMaximum() == Float.MAX_VALUE ? CSensorsInfo.sInfinitySign : getView( 0 ).getMaximum() ) + " " +
						getView( 0 ).getMeasuredUnitsName();
		return indicator;
	}
	
	public String getRangeStringByRangeName( int range )
	{
		String indicator= "";
		// This returns "" when no name exists for that index.
		if( range < m_RangeNamesArray.size() && m_RangeNamesArray.get(range) != null )
			indicator += m_RangeNamesArray.get(range);
		
		return indicator;
	}
	
	public short getGlobalLabId()
	{
		return m_GlobalLabId;
	}
	
	public boolean canTrigger()
	{
		return m_CanTrigger;
	}

	public boolean isReversedTrigger()
     {
         return mReverseTrigger;
     }

    public String getSensorName()
	{
		return m_SensorName;
	}
	
	public boolean getCanSetZero()
	{
		return m_CanSetZero;
	}
	
	public EnumCalibrationType getCalibrationType(int sensorIdx)
	{
		// Only a NullPointerException maps to e_none, raised by a null list or a null view. An
		// out-of-range index still throws.
		try{
			return m_ViewsArray.get(sensorIdx).getCalibrationType();
		} catch (NullPointerException e)
		{
			return EnumCalibrationType.e_none;
		}
	}
    
    public EnumSensors getSensorID ()
    {
    	return m_SensorID;
    }

	public ArrayList<Integer> getGroupsWithSensors ()
	{
		return mGroupsWithSensors;
	}

    public ArrayList<Integer> getSubstitutesSensors ()
    {
        return mSubstitutesSensors;
    }


    public short getSensorType()
	{
		return m_SensorType;
	}
	
	/**
	 * retruns the number of views
	 */
	public int getViewsCount()
	{
		// This throws NullPointerException when the views list is null, unlike getView.
		return m_ViewsArray.size();
	}
	
	// Get The Sensor Range Index
	public int getSensorRangeIndex()
	{
		return m_RangeIndex;
	}
	
	/**
	 * @param viewIdx A zero-based view index
	 * @return  null if that view was not found OR IF ANY NULLPOINTER was thrown
	 */
	public SensorViewParameters getView(int viewIdx)
	{
		// This returns null for a null list, a negative index or an index past the end.
		try{
			return m_ViewsArray.get(viewIdx);
		}catch(NullPointerException e)
		{
			return null;
		}catch(IndexOutOfBoundsException e2){
			return null;
		}
	}
	
	/**
	 * Returns an enum describing the single sensor available at the given array position.
	 * If this is a single sensor, then the parameter has no special mean and all the cases of this method will
	 * return the same enum.
	 */
	public EnumSensors getSensorIdAtRangeIndex(int index)
	{
		// A null or too short id list gives EMPTY. A negative index passes the size test, so get
		// throws.
		if( m_RangeIdsArray != null && m_RangeIdsArray.size() > index )
			return EnumSensors.toEnum( m_RangeIdsArray.get(index) );
		else
			return EnumSensors.EMPTY;
	}
	
	boolean isUsingLoggerCalibrationValues()
	{
		return m_UseLoggerCalibration;
	}
	
	boolean isUsingOld2New5VAdapter()
	{
		return m_UsesOld2New5vAdapter;
	}
	
	boolean isUsingOld2New8VAdapter()
	{
		return m_UsesOld2New8vAdapter;
	}
	
	boolean isUsingISEAdapter()
	{
		return m_UsesISEAdapter;
	}
	
	boolean isUsingDtISEAdapter()
	{
		return m_UsesDtISEAdapter;
	}
	
	boolean isUsingDtForceAdapter()
	{
		return m_UsesDtForceAdapter;
	}

	boolean isUsingDtMagneticAdapter()
	{
		return m_UsesDtMagneticAdapter;
	}

	/**
	 * This returns the internal map itself, so callers share and can modify it.
	 */
	HashMap<Integer, ArrayList<Double>> getTestParameters()
	{
		return m_TestParameters;
	}

	float getBWFilterFreq()
	{
		return m_BWFilterFreq;
	}

	public float getAutoScaleThreshold() {
		return mAutoScaleThreshold;
	}

	/**
	 * This gives the same result as getViewsCount.
	 */
	final int getNumberOfViews(){
		return m_ViewsArray.size();
	}

    /**
     * The range id and name lists are returned by reference, not copied.
     */
    public ArrayList<Integer> getRangeIds(){
        return m_RangeIdsArray;
    }
    
    public ArrayList<String> getRangeNames(){
        return m_RangeNamesArray;
    }
	
	ArrayList<SensorSubChannelParameters> getSubChannels()
	{
		return m_SubChannelsArray;
	}

	/**
	 * The arrays are stored by reference, so clones share their views with the original.
	 */
	SensorParameters(String sName, ArrayList<SensorViewParameters> viewsArray,
		ArrayList<SensorSubChannelParameters> subChannelsArray, short globalId, short type,
		boolean setZero, boolean useLoggerCalibration, boolean trigger, boolean reverseTrigger,
		EnumExperimentRate minRate, EnumExperimentRate maxRate, HashMap<Integer, ArrayList<Double>> testParams,
		ArrayList<Integer> rangeIds, ArrayList<String> rangeNames, EnumSensors sensorId, ArrayList<Integer> groupsWithSensors,
        ArrayList<Integer> substitutesSensors,
		boolean usesOldToNew8vAdapter, boolean usesOldToNew5vAdapter, boolean usesISEAdapter, boolean usesDtISEAdapter,
		boolean usesDtForceAdapter, boolean usesDtMagneticAdapter, float bwFilterFreq, float autoScaleThreshold)
	{

		m_SensorName = sName;
		m_ViewsArray=viewsArray;
		m_SubChannelsArray=subChannelsArray;
		m_GlobalLabId=globalId;
		m_SensorType=type;
		m_CanSetZero=setZero;
		m_UseLoggerCalibration=useLoggerCalibration;
		m_CanTrigger=trigger;
        mReverseTrigger = reverseTrigger;
        m_MinRate = minRate;
        m_MaxRate = maxRate;
        m_TestParameters = testParams;
        m_RangeIdsArray = rangeIds;
        m_RangeNamesArray = rangeNames;
        m_SensorID = sensorId;
		mGroupsWithSensors = groupsWithSensors;
        mSubstitutesSensors = substitutesSensors;
        m_UsesOld2New8vAdapter = usesOldToNew8vAdapter;
		m_UsesOld2New5vAdapter = usesOldToNew5vAdapter;
		m_UsesISEAdapter = usesISEAdapter;
		m_UsesDtISEAdapter = usesDtISEAdapter;
		m_UsesDtForceAdapter = usesDtForceAdapter;
		m_UsesDtMagneticAdapter = usesDtMagneticAdapter;
		m_BWFilterFreq = bwFilterFreq;
		mAutoScaleThreshold = autoScaleThreshold;
		// This must stay after m_RangeIdsArray and m_SensorID are assigned, because getRangeIndex
		// reads both.
		m_RangeIndex = getRangeIndex();
	}

	private int getRangeIndex()
	{
		// With no list or no match, the result is 0, the same as a match at the first entry.
		int rangeIndex = 0;
		if (m_RangeIdsArray != null) {
			for (int i = 0; i < m_RangeIdsArray.size(); i++) {
				// For example, ids [10, 11, 12] with a sensor value of 11 give 1. A null
				// m_SensorID throws here whenever the list is not empty.
				if (m_RangeIdsArray.get(i).intValue() == m_SensorID.getVal()) {
					rangeIndex =  i;
					break;
				}
			}
		}
		return rangeIndex;
	}
}
