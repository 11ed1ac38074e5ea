/*
 * Holds sampled readings for the sensors of one experiment and tells registered listeners when new
 * data has arrived. prepareForNewExperiment clears earlier data, creates one fixed-size SensorData
 * per sensor and returns their keys. The add methods then fill those buffers by key, and
 * dataPacketEnded schedules a throttled notification that the handler delivers to every listener.
 * A single shared instance is reached through getInstance and dropped by release.
 */
package com.talvatra.einsteindesktop.utils;

import android.os.Message;
import android.util.SparseArray;

import com.talvatra.lab_mate.EnumSamplingRateUnit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SensorDataManager implements StaticHandlerFactory.IStaticHandler {
	//*****************************************************************************************************************************
	// Defines
	//*****************************************************************************************************************************
	public static interface DataManagerEvents
	{
		public void dataManagerEvents_newDataAdded();
	}

	//*****************************************************************************************************************************
	// Variables
	//*****************************************************************************************************************************
	private static SensorDataManager m_instance = null;

	/**
	 * Static lock guarding list_registeredObjects during registration, removal and notification.
	 */
	private static Object syncListRegisteredObjects=new Object();
	private Set<DataManagerEvents> list_registeredObjects;

	/**
	 * Delay before a batched new-data notification, so listeners hear at most once per 66 ms.
	 */
	private final int dataNotifierMinInterval_ms = 66;

	private SparseArray<SensorData> map_sensorData = new SparseArray<SensorData>();	// Map<Sensor ID , Sensor Data Class>

	private ArrayList<Integer> list_currentExpKeys = new ArrayList<Integer>();

	private final StaticHandlerFactory.StaticHandler mHandler;

	//*****************************************************************************************************************************
	// Static Methods
	//*****************************************************************************************************************************
	public static SensorDataManager getInstance()
	{
		if(m_instance==null){
			m_instance=new SensorDataManager();
		}
		return m_instance;
	}
	public static void release()
	{
		m_instance = null;
	}
	//*****************************************************************************************************************************
	// Normal Methods and Overrides
	//*****************************************************************************************************************************
	public void init()
	{
	}

	public SensorDataManager() {
		this.mHandler = StaticHandlerFactory.create(this);
		list_registeredObjects=new HashSet<SensorDataManager.DataManagerEvents>();
	}
	
	public void registerDataManagerEventsListener(Object obj)
	{
		synchronized(syncListRegisteredObjects)
		{
			// The cast throws ClassCastException if obj does not implement DataManagerEvents.
			list_registeredObjects.add( (DataManagerEvents) obj );
		}
	}
	public void unRegisterDataManagerEventsListener(Object obj)
	{
		synchronized(syncListRegisteredObjects)
		{
			list_registeredObjects.remove(obj);
		}
	}
	
	public void dataPacketEnded()
	{
		Message msg = Message.obtain();
        msg.what = MSG_EMIT_DATA_ADDED;

        // Only one notification is pending at a time; packets ending within the 66 ms window are
        // folded into the message already queued.
        if (!mHandler.hasMessages(MSG_EMIT_DATA_ADDED))
        {
        	mHandler.sendEmptyMessageDelayed(MSG_EMIT_DATA_ADDED, dataNotifierMinInterval_ms);
        }
	}
	
	private static final int MSG_EMIT_DATA_ADDED 	= 0;

	private void emit_DataAdded() 
	{
		synchronized(syncListRegisteredObjects)
		{
			for(DataManagerEvents i : list_registeredObjects)
			{
				i.dataManagerEvents_newDataAdded();
			}
		}
	}
	
	//******************************************************
	//******************************************************

	static private int sensorKey = 0;

	/**
	 * Returns null for a key not created since the last clear.
	 */
	public SensorData getData(int sensorKey){
		return map_sensorData.get(sensorKey);
	}

	/**
	 * Converts the sampling rate into xInterval, the step in seconds between samples; for example,
	 * 120 samples per minute gives 60 / 120 = 0.5 s. An unrecognised unit falls back to an
	 * interval of 1. The returned list is a copy, so editing it leaves the current experiment keys
	 * unchanged.
	 */
	public ArrayList<Integer> prepareForNewExperiment(int sensorCount, int dataArraySize, int samplingRate, int samplingRateUnit){
		double xInterval;
		clearAllData();

		switch(EnumSamplingRateUnit.toEnum(samplingRateUnit)) {
			case samplesPerHour:
				xInterval = (double) 3600 / samplingRate;
			break;
			case samplesPerMinute:
				xInterval = (double) 60 / samplingRate;
			break;
			case samplesPerSecond:
				xInterval = (double) 1 / samplingRate;
			break;
			default:
				xInterval = 1;
		}

		int key;

		for(int i = 0; i < sensorCount; i++){
			key = addNewSensor(dataArraySize, xInterval);
			list_currentExpKeys.add(key);
		}

		return new ArrayList<Integer>(list_currentExpKeys);
	}

	/**
	 * Keys come from a static counter that clearAllData does not reset, so keys keep rising across
	 * experiments. After a clear, a key from an earlier experiment matches no sensor.
	 */
	private int addNewSensor(int dataArraySize, double xInterval){
		sensorKey++;

		SensorData s = new SensorData();
		s.createDataArrays(dataArraySize);
		s.xInterval = xInterval;

		map_sensorData.append(sensorKey, s);
		return sensorKey;
	}

	/**
	 * Fixed-capacity x and y buffers for one sensor, plus a running max, min and sum of the y
	 * values. The count shared by both DataArrays marks how many slots are filled.
	 */
	public class SensorData{
		private DataArray xArray;
		private DataArray yArray;

        /**
         * Step added to the previous x for each value stored without an explicit x.
         */
        private double xInterval = 1;

		private Float mHighestDataValue;
		private Float mLowestDataValue;
		private float mSumDataValue;

		private void createDataArrays(int dataArraySize){
			mHighestDataValue = null;
			mLowestDataValue = null;
			mSumDataValue = 0;

			xArray = new DataArray();
			xArray.dataArray = new float[dataArraySize];
			xArray.setDataCount(0);

			yArray = new DataArray();
			yArray.dataArray = new float[dataArraySize];
			yArray.setDataCount(0);
		}

		int getLastEnterdDataCount(){
			if(yArray == null)return 0;
			return yArray.getLastRealDataCount();
		}

		public Float getHighestDataValue() {
			if(mHighestDataValue == null) return null;
			return mHighestDataValue;
		}

		public Float getLowestDataValue() {
			if(mLowestDataValue == null) return null;
			return mLowestDataValue;
		}

		/**
		 * Mean of all y values added so far; for example, a sum of 12 over 4 points gives 3.
		 * Returns null before any point.
		 */
		public Float getAverageDataValue() {
			if(getLastEnterdDataCount() == 0) return null;
			return mSumDataValue / getLastEnterdDataCount();
		}

		public Float getLatestDataValue() {
			int deltaIndex = yArray.getLastRealDataCount() - 1;

			// deltaIndex is -1 when nothing is stored yet, which yields null.
			if(deltaIndex < 0 || deltaIndex >= yArray.dataArray.length)return null;

			return yArray.dataArray[deltaIndex];
		}

		void setLastEnterdDataCount(int count){
			xArray.setDataCount(count);
			yArray.setDataCount(count);
		}

		int getDataArraySize(){
			return yArray.dataArray.length;
		}

		/**
		 * Once the buffer is full, returns false without storing anything. Statistics update only
		 * for points actually stored.
		 */
		private boolean addDataPoint(float xValue, float yValue){
			int cnt = getLastEnterdDataCount();
			if(cnt >= getDataArraySize()) return false;

			xArray.dataArray[cnt] = xValue;
			yArray.dataArray[cnt] = yValue;

			setLastEnterdDataCount(cnt + 1);
			addValueToStatistics(yValue);

			return true;
		}

		private boolean addDataValue(float value){
			int cnt = getLastEnterdDataCount();
			if(cnt >= getDataArraySize()) return false;

			// The first sample sits at x = 0 and each following one adds xInterval, giving 0, 0.5,
			// 1.0 for a 0.5 s step.
			if(cnt == 0)xArray.dataArray[cnt] = 0;
			else xArray.dataArray[cnt] = (float) (xArray.dataArray[cnt - 1] + xInterval);
			yArray.dataArray[cnt] = value;

			setLastEnterdDataCount(cnt + 1);
			addValueToStatistics(value);

			return true;
		}

		private void addValueToStatistics(float value){
			if(mHighestDataValue == null || mHighestDataValue < value) mHighestDataValue = value;
			if(mLowestDataValue == null || mLowestDataValue > value) mLowestDataValue = value;

			mSumDataValue += value;
		}

		/**
		 * Appends a block at the current count. Each x is either copied from newTime or computed
		 * as absolute index times xInterval; for example, index 10 with a 0.5 s step gets 5.0. The
		 * block must fit the remaining capacity, which addNewSensorDataArray checks first.
		 */
		private void addDataArray(float[] newData, float[] newTime){
			int pointer = getLastEnterdDataCount();

			if(newTime == null){
				for(int i = 0; i < newData.length; i++){
					xArray.dataArray[i+pointer] = (float)((i+pointer) * xInterval);
				}
			}else {
				System.arraycopy(newTime, 0, xArray.dataArray, pointer, newTime.length);
			}

			System.arraycopy(newData, 0, yArray.dataArray, pointer, newData.length);
			setLastEnterdDataCount(pointer + newData.length);

			for(int i = 0; i < newData.length; i++){
				addValueToStatistics(newData[i]);
			}
		}

		public DataArray getXDataArray(){
			return xArray;
		}

		public DataArray getYDataArray(){
			return yArray;
		}
	}

	/**
	 * Returns false for an unknown key or a full buffer. Listeners are not notified here, only
	 * through dataPacketEnded.
	 */
	public boolean addNewSensorDataPoint(int sensorKey, float xValue, float yValue){
		SensorData sensor = map_sensorData.get(sensorKey);
		if(sensor == null)return false;

		boolean res = sensor.addDataPoint(xValue, yValue);
		if(!res)return false;

		return true;
	}

	public boolean addNewSensorDataValue(int sensorKey, float value){
		SensorData sensor = map_sensorData.get(sensorKey);
		if(sensor == null)return false;

		boolean res = sensor.addDataValue(value);
		if(!res)return false;

		return true;
	}

	public boolean addNewSensorDataArray(int sensorKey, float[] dataArray){
		SensorData sensor = map_sensorData.get(sensorKey);
		if(sensor == null)return false;

		// Rejects the whole block, storing nothing, when it exceeds the remaining capacity; for
		// example, capacity 100 with 95 stored refuses a 6-value block.
		int sensorFreeSize = sensor.getDataArraySize() - sensor.getLastEnterdDataCount();

		if(sensorFreeSize < dataArray.length)return false;

		sensor.addDataArray(dataArray, null);
		return true;
	}

	public void clearAllData(){
		map_sensorData.clear();
		list_currentExpKeys.clear();
	}

	public ArrayList<Integer> getCurrentExpKeys() {
		return list_currentExpKeys;
	}

	/**
	 * Replaces the list reference itself, so later prepareForNewExperiment calls clear and refill
	 * the caller's list.
	 */
	public void setCurrentExpKeys(ArrayList<Integer> list_currentExpKeys) {
		this.list_currentExpKeys = list_currentExpKeys;
	}

	@Override
	public void handleMessage(Message msg) {
		// 0 is MSG_EMIT_DATA_ADDED, the only message this manager sends.
		if (msg.what == 0)
		{
			emit_DataAdded();
		}
	}
}
