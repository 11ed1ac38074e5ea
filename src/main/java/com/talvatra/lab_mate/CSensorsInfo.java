/*
 * Parses the bundled sensorsinfo.json asset, an array of sensor objects, into a static map from
 * sensor id value to SensorParameters, and answers lookups against that map. LoadSensorInfo must
 * run before any getter; it parses only while the map is empty, handing the reader down through
 * readOneSensor and its helpers for ranges, views, sub-channels and test samples. While parsing,
 * sensors flagged for each adapter kind are also appended to the static adapter lists. Display
 * strings in the JSON are tried as string resource names and replaced by the localized text when
 * such a resource exists. All data lives in static fields, so the singleton instance itself
 * carries no state.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.SparseArray;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CSensorsInfo
{
	private static final String TAG = CSensorsInfo.class.getName();
	
	private static final String TAG_SENSOR_NAME =  "SensorName";
	private static final String TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD = "AutoScalePercentThreshold";
	private static final String TAG_SENSOR_GLOBAL_LAB_ID = "GlobalLabId";
	private static final String TAG_SENSOR_CAN_SET_ZERO = "SensorCanSetZero";
	private static final String TAG_SENSOR_MAX_RATE =  "MaxRate";
	private static final String TAG_SENSOR_MIN_RATE = "MinRate";
	private static final String TAG_SENSOR_TYPE = "SensorType";
	private static final String TAG_SENSOR_BW_FILTER_FREQ = "ButterWorthFilterFreq";
	private static final String TAG_SENSOR_USE_LOGGER_CALIBRATION = "UseLoggerCalibration";
	private static final String TAG_SENSOR_CALIBRATION_TYPE = "calibrationType";
	private static final String TAG_SENSOR_VIEWS = "Views";
	private static final String TAG_SENSOR_SUB_CHANNELS = "SubChannels";
	private static final String TAG_SUB_CHANNEL_NUMBER = "Number";
	private static final String TAG_SUB_CHANNEL_SENSOR_ID = "SensorId";
	private static final String TAG_SUB_CHANNEL_SENSOR_VIEW = "SensorView";
	private static final String TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED = "SensorIsDisplayed";
	private static final String TAG_SENSOR_TEST_UNIT = "TestUnit";
	private static final String TAG_TEST_VIEW_ID = "viewId";
	private static final String TAG_TEST_LOGGER_SAMPLE = "loggerSample";
	private static final String TAG_VIEW_NUMBER = "ViewNumber";
	private static final String TAG_VIEW_NAME = "Name";
	private static final String TAG_VIEW_UNITS = "Units";
	private static final String TAG_VIEW_MINIMUM = "Minimum";
	private static final String TAG_VIEW_MAXIMUM = "Maximum";
	private static final String TAG_SENSOR_RANGES = "Ranges";
	private static final String TAG_RANGE_NAME = "rangeName";
	private static final String TAG_RANGE_ID = "rangeId";
	private static final String TAG_SENSOR_ID = "LabMateSensorID";
	private static final String TAG_GROUPS_WITH_SENSORS = "groupsWithSensors";
	private static final String TAG_SUBSTITUTES_SENSORS = "SubstitutesSensors";
	private static final String TAG_SENSOR_CAN_TRIGGER = "canTrigger";
	private static final String TAG_SENSOR_REVERSE_TRIGGER = "reverseTrigger";
	private static final String TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER = "usesOld2New8vAdapter";
	private static final String TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER = "usesOld2New5vAdapter";
	private static final String TAG_SENSOR_ISE = "usesIseAdapter";
	private static final String TAG_SENSOR_DT_ISE_ADAPTER = "usesDtIseAdapter";
	private static final String TAG_SENSOR_DT_FORCE_ADAPTER = "usesDtForceAdapter";
	private static final String TAG_SENSOR_DT_MAGNETIC_ADAPTER = "usesDtMagneticAdapter";
	
	///////////////////////////////////////
	private static CSensorsInfo m_instance = null;
	/**
	 * Keyed by EnumSensors.getVal(), filled by loadSensorsArray and read by every lookup below;
	 * while it is empty, LoadSensorInfo parses the asset.
	 */
	static final SparseArray<SensorParameters> m_SensorInfoMap = new SparseArray<>();
	/**
	 * The adapter lists are only appended to during parsing and are not cleared by
	 * loadSensorsArray. A sensor lands in a list only if its LabMateSensorID key comes before the
	 * adapter flag in its JSON object.
	 */
	static final ArrayList<EnumSensors> sensorListGeneric5v = new ArrayList<>();
	static final ArrayList<EnumSensors> sensorListGeneric8v = new ArrayList<>();
	static final ArrayList<EnumSensors> sensorListIseAdapter = new ArrayList<>();
	static final ArrayList<EnumSensors> sensorListDtForceAdapter = new ArrayList<>();
	static final ArrayList<EnumSensors> sensorListDtIseAdapter = new ArrayList<>();
	static final ArrayList<EnumSensors> sensorListDtMagneticAdapter = new ArrayList<>();
	/**
	 * Localized text of the string resource named infinity, or null if there is none; it is
	 * refreshed on every LoadSensorInfo call, even when no parsing happens.
	 */
	protected static String sInfinitySign;
	private static final boolean CREATE_UNFILTERED_VIEW = false;
	
	/**
	 * Codes returned by getSensorType for the SensorType strings; readOneSensor stores them as a
	 * short.
	 */
	static final int SENSOR_TYPE_UNKNOWN = -1;
	static final int SENSOR_TYPE_ANALOG = 0;
	static final int SENSOR_TYPE_FREQUENCY = 1;
	static final int SENSOR_TYPE_COUNTER = 2;
	static final int SENSOR_TYPE_DISTANCE = 3;
	static final int SENSOR_TYPE_SERIAL = 4;
	static final int SENSOR_TYPE_INTERNAL = 5;
	
	///////////////////////////////////////
	static CSensorsInfo getInstance()
	{
		if(m_instance==null)
		{
			m_instance = new CSensorsInfo();
		}
		return m_instance;
	}
	
	/**
	 * Drops only the singleton reference; the static map and adapter lists keep their contents, so
	 * a later LoadSensorInfo does not parse again.
	 */
	static void release()
	{
		if(m_instance!=null)
		{
			m_instance = null;
		}
	}
	
	static SensorParameters getSensorInfo(int sensorId)
	{
		// Returns null for an id not in the map, including every id before LoadSensorInfo has run.
		return(m_SensorInfoMap.get(sensorId));
	}
	
	static SensorParameters getSensorInfo(EnumSensors sensorId)
	{
		// A null enum yields null instead of failing.
		return sensorId == null ? null : (m_SensorInfoMap.get(sensorId.getVal()));
	}
	
	static ArrayList<Integer> getRangeIds(int sensorId)
	{
		// Any exception, such as the NullPointerException for an id absent from the map, becomes a
		// null result.
		try
		{
			return (m_SensorInfoMap.get(sensorId).getRangeIds());
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	static void LoadSensorInfo(Context context) throws Exception
	{
		// Parsing runs only while the map is empty, so repeated calls reuse the first result; the
		// asset must be a JSON array, and an unknown enum name in it makes this method throw.
		if (m_SensorInfoMap.size() == 0)
		{
			JsonReader jsonReader = new JsonReader(new InputStreamReader(context.getAssets().open("sensorsinfo.json"), "UTF-8"));
			try
			{
				loadSensorsArray(m_SensorInfoMap, jsonReader, context);
			} finally
			{
				// Closing in finally releases the asset stream even when parsing throws partway
				// through.
				jsonReader.close();
			}
		}

		sInfinitySign = getStringByResourceName("infinity", context.getResources(), context.getPackageName());
	}
	
	static boolean isUsingAdapter(EnumSensors sensorId)
	{
		boolean ret = false;
		
		// Generic adapter ids count as adapters without a map lookup; any other id counts only if
		// its loaded parameters set at least one of the six adapter flags, and an id missing from
		// the map gives false.
		if (isGenericAdapterId(sensorId))
		{
			ret = true;
		}
		
		else
		{
			SensorParameters sInfo = m_SensorInfoMap.get(sensorId.getVal());
			if ((sInfo != null) && ((sInfo.isUsingOld2New5VAdapter()) || (sInfo.isUsingOld2New8VAdapter()) || (sInfo.isUsingISEAdapter()) || (sInfo.isUsingDtISEAdapter()) || (sInfo.isUsingDtForceAdapter()) || (sInfo.isUsingDtMagneticAdapter())))
			{
				ret = true;
			}
		}
		
		return (ret);
	}
	
	static boolean isGenericAdapterId(EnumSensors nSensorId)
	{
		return (nSensorId == EnumSensors.EN_GENERIC_ADAPTER) || (nSensorId == EnumSensors.EN_GENERIC_ADAPTER_8V);
	}
	
	static boolean isIseAdapterId(EnumSensors nSensorId)
	{
		return (nSensorId == EnumSensors.EN_ISE_MULTI_RANGE_1) || (nSensorId == EnumSensors.EN_ISE_MULTI_RANGE_2) || (nSensorId == EnumSensors.EN_DT_ISE_5V_ADAPTER);
	}
	
	static boolean isDtMagneticAdapterId(EnumSensors nSensorId)
	{
		return (nSensorId == EnumSensors.EN_DT_MAGNETIC_ADAPTER);
	}
	
	static boolean isDtForceAdapterId(EnumSensors nSensorId)
	{
		return (nSensorId == EnumSensors.EN_DT_FORCE_ADAPTER);
	}
	
	///////////////////////////////////////
	
	static boolean isSensorExists(EnumSensors sensorId)
	{
		// The argument must not be null, since getVal() is called on it directly.
		return(m_SensorInfoMap.get(sensorId.getVal())!=null);
	}
	
	//private constructor
	private CSensorsInfo()
	{
		
	}

	private static void loadSensorsArray(SparseArray<SensorParameters> outputSensorsMap, JsonReader inputJsonReader, Context context) throws Exception
	{
		// Entries are keyed by the parsed sensor id value, so a later object with the same id
		// replaces an earlier one.
		outputSensorsMap.clear();
		inputJsonReader.beginArray();
		while(inputJsonReader.hasNext())
		{
			SensorParameters sensorInfo = readOneSensor(inputJsonReader, context);
			if (sensorInfo != null)
			{
				outputSensorsMap.put(sensorInfo.getSensorID().getVal(), sensorInfo);
			}
		}
		inputJsonReader.endArray();
	}

	private static SensorParameters readOneSensor(JsonReader inputJsonReader, Context context) throws Exception
	{
		ArrayList<SensorViewParameters> mViews = new ArrayList<>();
		ArrayList<SensorSubChannelParameters> mSubChannels = new ArrayList<>();
		HashMap<Integer, ArrayList<Double>> viewId2SamplesMap = new HashMap<>();
		ArrayList<Integer> rangeIds = new ArrayList<>();
		ArrayList<String> rangeNames = new ArrayList<>();

		// Defaults used when a key is absent: no sensor id (EMPTY), calibration type e_none, rates
		// from the maximum down to every hour, filter frequency -1 and an auto-scale threshold of
		// 2 percent.
		EnumSensors sensorId = EnumSensors.EMPTY;
		EnumCalibrationType defaultViewCalibrationType = EnumCalibrationType.e_none;

		String packageName = context.getPackageName();
		Resources res = context.getResources();

		String name = null;
		boolean useLoggerCal = false;
		int autoScalePercentThreshold = 2;
		EnumExperimentRate recommendedMaxRate = EnumExperimentRate.RATE_CODE_MAX_RATE;
		EnumExperimentRate recommendedMinRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
		short globalLabId = 0;
		short sensorType = 0;
		float butterWorthFilterFreq = -1;
		boolean sensorCanSetZero = false;
		boolean canTrigger = false;
		boolean reverseTrigger = false;

		ArrayList<Integer> mGroupsWithSensorIds = null;
		ArrayList<Integer> mSubstitutesSensorIds = null;

		boolean usesOld2New8vAdapter = false;
		boolean usesOld2New5vAdapter = false;
		boolean usesIseAdapter = false;
		boolean usesDtIseAdapter = false;
		boolean usesDtForceAdapter = false;
		boolean usesDtMagneticAdapter = false;

		inputJsonReader.beginObject();
		// Keys are handled in the order they appear, and that order matters: calibrationType only
		// affects Views read after it, and the adapter lists only get the sensor if
		// LabMateSensorID came earlier. Unknown keys are skipped.
		while(inputJsonReader.hasNext())
		{
			String key = inputJsonReader.nextName();
			
			if (key.equals(TAG_SENSOR_NAME))
			{
				name = inputJsonReader.nextString();
				// The JSON name is tried as a string resource name; if there is no such resource,
				// the raw text is kept.
				String tName = getStringByResourceName(name, res, packageName);
				if(tName!=null)
					name = tName; 
			}
			else if (key.equals(TAG_SENSOR_GLOBAL_LAB_ID))
			{
				int gid = inputJsonReader.nextInt();
				// Narrowing to short keeps the low 16 bits, e.g. 70000 becomes 4464.
				globalLabId = (short) gid;
			}
			else if (key.equals(TAG_SENSOR_CAN_SET_ZERO))
			{
				sensorCanSetZero = inputJsonReader.nextBoolean();
			}
			else if (key.equals(TAG_SENSOR_MAX_RATE))
			{
				String tmp = inputJsonReader.nextString();
				// valueOf throws IllegalArgumentException for a name not in the enum, which aborts
				// the whole load.
				recommendedMaxRate = EnumExperimentRate.valueOf(tmp);
			}
			else if (key.equals(TAG_SENSOR_MIN_RATE))
			{
				String tmp = inputJsonReader.nextString();
				recommendedMinRate = EnumExperimentRate.valueOf(tmp);
			}
			else if (key.equals(TAG_SENSOR_TYPE))
			{
				String typeName = inputJsonReader.nextString();
				sensorType = (short) getSensorType(typeName);
			}
			else if (key.equals(TAG_SENSOR_USE_LOGGER_CALIBRATION))
			{
				useLoggerCal = inputJsonReader.nextBoolean();
			}
			else if (key.equals(TAG_SENSOR_CALIBRATION_TYPE))
			{
				String strCalType = inputJsonReader.nextString();
				defaultViewCalibrationType = EnumCalibrationType.valueOf(strCalType);
			}
			else if(key.equals(TAG_SENSOR_ID))
			{
				int id = inputJsonReader.nextInt();
				sensorId = EnumSensors.toEnum(id);
			}
			else if(key.equals(TAG_GROUPS_WITH_SENSORS))
			{
				inputJsonReader.beginArray();
				// A new list replaces any from an earlier key of the same name; when the key is
				// absent, null is passed on.
				mGroupsWithSensorIds = new ArrayList<>();
				while (inputJsonReader.hasNext())
					mGroupsWithSensorIds.add(inputJsonReader.nextInt());
				inputJsonReader.endArray();
			}
			else if(key.equals(TAG_SUBSTITUTES_SENSORS))
			{
				inputJsonReader.beginArray();
				mSubstitutesSensorIds = new ArrayList<>();
				while (inputJsonReader.hasNext())
					mSubstitutesSensorIds.add(inputJsonReader.nextInt());
				inputJsonReader.endArray();
			}
			else if(key.equals(TAG_SENSOR_CAN_TRIGGER))
			{
				canTrigger = inputJsonReader.nextBoolean();
			}
			else if(key.equals(TAG_SENSOR_REVERSE_TRIGGER))
			{
				reverseTrigger = inputJsonReader.nextBoolean();
			}
			else if(key.equals(TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER))
			{
				usesOld2New8vAdapter = inputJsonReader.nextBoolean();

				// Depends on LabMateSensorID having been read earlier in this object; otherwise
				// the flag is kept but the sensor is not listed.
				if ((sensorId != EnumSensors.EMPTY) && usesOld2New8vAdapter)
				{
					sensorListGeneric8v.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER))
			{
				usesOld2New5vAdapter = inputJsonReader.nextBoolean();

				if ((sensorId != EnumSensors.EMPTY) && usesOld2New5vAdapter)
				{
					sensorListGeneric5v.add(sensorId);

					// 5V adapter sensors also go into the 8V list.
					sensorListGeneric8v.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_ISE))
			{
				usesIseAdapter = inputJsonReader.nextBoolean();

				if ((sensorId != EnumSensors.EMPTY) && usesIseAdapter)
				{
					sensorListIseAdapter.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_DT_FORCE_ADAPTER))
			{
				usesDtForceAdapter = inputJsonReader.nextBoolean();

				if ((sensorId != EnumSensors.EMPTY) && usesDtForceAdapter)
				{
					sensorListDtForceAdapter.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_DT_ISE_ADAPTER))
			{
				usesDtIseAdapter = inputJsonReader.nextBoolean();

				if ((sensorId != EnumSensors.EMPTY) && usesDtIseAdapter)
				{
					sensorListDtIseAdapter.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_DT_MAGNETIC_ADAPTER))
			{
				usesDtMagneticAdapter = inputJsonReader.nextBoolean();

				if ((sensorId != EnumSensors.EMPTY) && usesDtMagneticAdapter)
				{
					sensorListDtMagneticAdapter.add(sensorId);
				}
			}
			else if(key.equals(TAG_SENSOR_RANGES))
			{
				readSensorRangesArrays(rangeIds, rangeNames, inputJsonReader, res, packageName);
			}
			else if(key.equals(TAG_SENSOR_VIEWS))
			{
				readSensorViews(mViews, inputJsonReader, res, defaultViewCalibrationType, packageName);
			}
			else if(key.equals(TAG_SENSOR_SUB_CHANNELS))
			{
				readSensorSubChannels(mSubChannels, inputJsonReader);
			}
			else if(key.equals(TAG_SENSOR_TEST_UNIT))
			{
				readSensorTests(viewId2SamplesMap, inputJsonReader);
			}
			else  if (key.equals(TAG_SENSOR_BW_FILTER_FREQ))
			{
			    // Read as a double and narrowed to float.
			    butterWorthFilterFreq = (float)inputJsonReader.nextDouble();
            }
			else if (key.equals(TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD))
			{
				autoScalePercentThreshold = inputJsonReader.nextInt();
			}
			else
			{
				inputJsonReader.skipValue();
			}
		}
		inputJsonReader.endObject();
		
		// The threshold is passed as a fraction: the default 2 becomes 0.02f, and a JSON value of
		// 5 becomes 0.05f.
		return(new SensorParameters(name, mViews, mSubChannels, globalLabId, sensorType, sensorCanSetZero, useLoggerCal, canTrigger,
				reverseTrigger, recommendedMinRate, recommendedMaxRate, viewId2SamplesMap, rangeIds, rangeNames, sensorId,
				mGroupsWithSensorIds, mSubstitutesSensorIds, usesOld2New8vAdapter, usesOld2New5vAdapter, usesIseAdapter,
				usesDtIseAdapter, usesDtForceAdapter, usesDtMagneticAdapter, butterWorthFilterFreq, (float)autoScalePercentThreshold/100.0f));
	}

	private static void readSensorSubChannels(ArrayList<SensorSubChannelParameters> outSubChannelsList, JsonReader inputJsonReader) throws Exception
	{
		// Clearing first means a repeated SubChannels key replaces the earlier list.
		outSubChannelsList.clear();
		inputJsonReader.beginArray();
		while(inputJsonReader.hasNext())
		{
			// Each array element yields one sub-channel, in array order; fields missing from the
			// object keep what the SensorSubChannelParameters constructor sets.
			SensorSubChannelParameters subChannelData = new SensorSubChannelParameters();
			inputJsonReader.beginObject();
			while(inputJsonReader.hasNext())
			{
				String key = inputJsonReader.nextName();
				
				if(key.equals(TAG_SUB_CHANNEL_NUMBER))
				{
					subChannelData.setSubChannelNumber(inputJsonReader.nextInt());
				}
				else if(key.equals(TAG_SUB_CHANNEL_SENSOR_ID))
				{
					subChannelData.setSensorId(inputJsonReader.nextInt());
				}
				else if(key.equals(TAG_SUB_CHANNEL_SENSOR_VIEW))
				{
					subChannelData.setSensorViewIndex(inputJsonReader.nextInt());
				}
				else if(key.equals(TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED))
				{
					subChannelData.setIsSensorDisplayed(inputJsonReader.nextBoolean());
				}
				else
				{
					inputJsonReader.skipValue();
				}
			}
			outSubChannelsList.add(subChannelData);
			inputJsonReader.endObject();
		}
		inputJsonReader.endArray();
	}

	private static void readSensorTests(HashMap<Integer, ArrayList<Double>> viewId2SamplesMap, JsonReader inputJsonReader) throws Exception
	{
		viewId2SamplesMap.clear();
		inputJsonReader.beginArray();
		// viewId and the sample list persist across array elements and are reset only after a pair
		// is stored, so an element supplying just one of the two keys can pair with a later
		// element's other key.
		int viewId = -1;
		ArrayList<Double> loggerSamplesList = null;
		while(inputJsonReader.hasNext())
		{
			inputJsonReader.beginObject();
			while(inputJsonReader.hasNext())
			{
				String key = inputJsonReader.nextName();
				
				if(key.equals(TAG_TEST_VIEW_ID))
				{
					viewId = inputJsonReader.nextInt();
				}
				else if(key.equals(TAG_TEST_LOGGER_SAMPLE))
				{
					inputJsonReader.beginArray();
					loggerSamplesList = new ArrayList<>();
					while(inputJsonReader.hasNext())
					{
						double sample = inputJsonReader.nextDouble();
						loggerSamplesList.add(sample);
					}
					inputJsonReader.endArray();
				}
				else
				{
					inputJsonReader.skipValue();
				}
				
			}
			
			// An entry is stored only after both a view id other than -1 and a sample array have
			// been seen; a repeated view id overwrites the earlier samples.
			if(viewId!=-1 
					&& loggerSamplesList!=null)
			{
				viewId2SamplesMap.put(viewId, loggerSamplesList);
				loggerSamplesList = null;
				viewId = -1;
			}
			
			inputJsonReader.endObject();
		}
		inputJsonReader.endArray();
	}

	private static void readSensorViews(ArrayList<SensorViewParameters> outViewsList, JsonReader inputJsonReader, Resources res, EnumCalibrationType initialCalibrationType, String packageName) throws Exception
	{
		outViewsList.clear();
		// Calibration type is inherited: each view starts from the previous view's type, and the
		// first view starts from the sensor-level calibrationType read before Views.
		EnumCalibrationType prevType = initialCalibrationType;
		inputJsonReader.beginArray();
		while(inputJsonReader.hasNext())
		{
			inputJsonReader.beginObject();
			
			String viewName = "";
			String viewUnits =  null;
			// Without Minimum or Maximum the view spans the full float range; without Name the
			// name is empty, and without Units the units stay null.
			float viewMin = -Float.MAX_VALUE;
			float viewMax = Float.MAX_VALUE;
			int viewNumber = -1;
			EnumCalibrationType type = prevType;
			
			while(inputJsonReader.hasNext())
			{
				String key = inputJsonReader.nextName();
				
				if(key.equals(TAG_SENSOR_CALIBRATION_TYPE))
				{
					String str = inputJsonReader.nextString();
					type = EnumCalibrationType.valueOf(str);
				}
				else if(key.equals(TAG_VIEW_MINIMUM))
				{
					viewMin = (float)inputJsonReader.nextDouble();
				}
				else if(key.equals(TAG_VIEW_MAXIMUM))
				{
					viewMax = (float)inputJsonReader.nextDouble();
				}
				else if(key.equals(TAG_VIEW_NUMBER))
				{
					viewNumber = (int)inputJsonReader.nextInt();
				}
				else if(key.equals(TAG_VIEW_NAME))
				{
					String str = inputJsonReader.nextString();
					String oStr = getStringByResourceName(str, res, packageName);
					if(oStr!=null)
						viewName = oStr;
					else
						viewName = str;
				}
				else if(key.equals(TAG_VIEW_UNITS))
				{
					String str = inputJsonReader.nextString();
					String oStr = getStringByResourceName(str, res, packageName);
					if(oStr!=null)
						viewUnits= oStr;
					else
						viewUnits = str;
				}
				else
				{
					inputJsonReader.skipValue();
				}
			}
			
			// The view index is its position in the array, cast to short, so the third view gets
			// index 2; ViewNumber is passed separately and defaults to -1.
			SensorViewParameters nView = new SensorViewParameters(viewName, (short)outViewsList.size(), viewUnits, type, viewMin, viewMax, viewNumber, true);
			outViewsList.add(nView);
			
			prevType = type;
			
			inputJsonReader.endObject();
		}
		inputJsonReader.endArray();
	}

	private static void readSensorRangesArrays(ArrayList<Integer> outRangeIds, ArrayList<String> outRangeNames, JsonReader inputJsonReader, Resources res, String packageName) throws Exception
	{
		// Only the ids list is cleared here; the names list passed in is not cleared at entry.
		outRangeIds.clear();
		inputJsonReader.beginArray();
		while(inputJsonReader.hasNext())
		{
			inputJsonReader.beginObject();
			while(inputJsonReader.hasNext())
			{
				String key = inputJsonReader.nextName();
				
				if(key.equals(TAG_RANGE_ID))
				{
					int id = (int)inputJsonReader.nextInt();
					outRangeIds.add(id);
				}
				else if(key.equals(TAG_RANGE_NAME))
				{
					String name = inputJsonReader.nextString();
					String oName = getStringByResourceName(name, res, packageName);
					// Unlike view names, there is no fallback to the raw text: a range name with
					// no matching resource is added as null.
					outRangeNames.add(oName);
				}
				else
				{
					inputJsonReader.skipValue();
				}
			}
			inputJsonReader.endObject();
			
			// After each range object, the collected names are discarded if their count differs
			// from the id count, so names are kept only while they match the ids one for one.
			if(outRangeNames.size()>0
					&& outRangeNames.size()!=outRangeIds.size())
			{
				outRangeNames.clear();
			}
		}
		inputJsonReader.endArray();
	}

	private static int getSensorType(String sensorTypeString)
	{
		// Matching ignores case, and an unrecognized string falls through to 0, the same code as
		// SENSOR_TYPE_ANALOG.
		int val = 0;
		if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_NO_SENSOR"))
			val = SENSOR_TYPE_UNKNOWN;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_ANALOG"))
			val = SENSOR_TYPE_ANALOG;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_FREQUENCY"))
			val = SENSOR_TYPE_FREQUENCY;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_COUNTER"))
			val = SENSOR_TYPE_COUNTER;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_DISTANCE"))
			val = SENSOR_TYPE_DISTANCE;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_SERIAL"))
			val = SENSOR_TYPE_SERIAL;
		else if(sensorTypeString.equalsIgnoreCase("SENSOR_TYPE_INTERNAL"))
			val = SENSOR_TYPE_INTERNAL;
		
		return val;
	}

	private static String getStringByResourceName(String str, Resources res, String packageName)
	{
		// getIdentifier returns 0 when no string resource has that name, and getString(0) then
		// throws NotFoundException, which becomes null; callers take null to mean there is no
		// localized text.
		int resId = res.getIdentifier(str, "string", packageName);
		String s = null;
		try
		{
			s = res.getString(resId);
		}catch(android.content.res.Resources.NotFoundException e)
		{
			s = null;
		}
		return s;
	}
}
