/*
 * Keeps the SensorData of the current experiment in a key-indexed map and notifies registered
 * listeners, throttled, that new data arrived. prepareForNewExperiment clears old data, creates
 * one SensorData per source with a capacity and an x step derived from the sampling rate, and
 * returns their keys. Callers then add points, values or arrays by key. After a packet,
 * dataPacketEnded schedules a single delayed handler message, which comes back through
 * handleMessage and calls every listener. getInstance creates a shared instance on first use, and
 * release drops it.
 */
package com.albeBex;

import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SensorDataManager implements StaticHandlerFactory.IStaticHandler {
    private static final int MSG_EMIT_DATA_ADDED = 0;

    public interface DataManagerEvents {
        void dataManagerEvents_newDataAdded();
    }

    public enum EN_SamplingRateUnit {sec, minute, hour}

    private static SensorDataManager m_instance;

    private SparseArray<SensorData> map_sensorData;
    private ArrayList<Integer> list_currentExpKeys;

    /**
     * Static lock guarding the listener set; emit_DataAdded holds it while calling listeners.
     */
    private static Object syncListRegisteredObjects = new Object();
    private Set<SensorDataManager.DataManagerEvents> list_registeredObjects;

    final private int dataNotifierMinInterval_ms = 66;//66 ms ~ 15 fps

    private final StaticHandlerFactory.StaticHandler mHandler;

    //this is a static counter of DataSources.
    private static int sensorKey = 0;

    public SensorDataManager() {
        map_sensorData = new SparseArray<SensorData>();
        list_currentExpKeys = new ArrayList<Integer>();

        mHandler = StaticHandlerFactory.create(this);
        list_registeredObjects = new HashSet<>();
    }


    public static SensorDataManager getInstance() {
        if (m_instance == null)
            m_instance = new SensorDataManager();
        return m_instance;
    }

    public static void release() {
        m_instance = null;
    }

    public void init() {
    }

    public void registerDataManagerEventsListener(Object obj) {
        synchronized (syncListRegisteredObjects) {
            // The cast throws ClassCastException for an object that does not implement
            // DataManagerEvents; the set keeps each listener once.
            list_registeredObjects.add((DataManagerEvents) obj);
        }
    }

    public void unRegisterDataManagerEventsListener(Object obj) {
        synchronized (syncListRegisteredObjects) {
            list_registeredObjects.remove(obj);
        }
    }


    public void dataPacketEnded() {
        //this makes sure we don't fill the message queue with events.
        Message msg = Message.obtain();
        msg.what = MSG_EMIT_DATA_ADDED;

        // A message is scheduled only if none is pending, so any number of packets within 66 ms
        // yield one notification, about 15 per second at most.
        if (!mHandler.hasMessages(MSG_EMIT_DATA_ADDED)) {
            //send the data added notification after given interval.
            mHandler.sendEmptyMessageDelayed(MSG_EMIT_DATA_ADDED, dataNotifierMinInterval_ms);
        }
    }

    private void emit_DataAdded() {
        synchronized (syncListRegisteredObjects) {
            // Listeners must not register or unregister from inside the callback: the lock is
            // reentrant, so the set would change during iteration and HashSet's iterator throws
            // ConcurrentModificationException.
            for (DataManagerEvents listener : list_registeredObjects) {
                listener.dataManagerEvents_newDataAdded();
            }
        }
    }

    public ArrayList<Integer> prepareForNewExperiment(int nsources, int numOfDataPoints, int samplingRate, EN_SamplingRateUnit unit) {
        this.clearAllData();

        double sensorInterval = 1;

        // sensorInterval is seconds per sample: 10 per second gives 0.1, 30 per minute gives 2,
        // and 120 per hour gives 30. A rate of 0 gives positive infinity because the division is
        // done in double.
        switch (unit) {
            case sec:
                sensorInterval = 1 / (double) samplingRate;
                break;
            case minute:
                sensorInterval = 60 / (double) samplingRate;
                break;
            case hour:
                sensorInterval = 3600 / (double) samplingRate;
                break;
        }

        for (int i = 0; i < nsources; i++) {
            int nextKey = addNewSensor(numOfDataPoints, sensorInterval);
            list_currentExpKeys.add(nextKey);
        }

        // A copy is returned, so callers changing it do not alter the stored keys.
        return new ArrayList<Integer>(list_currentExpKeys);
    }

    //return the key of the sensor that was added.
    private int addNewSensor(int numOfDataPoints, double sensorInterval) {
        // The static counter is never reset, not even by clearAllData, so keys keep rising. A
        // second two-source experiment after a first one gets keys 3 and 4, and SparseArray.append
        // stays on its fast path for keys larger than all existing ones.
        sensorKey++;

        SensorData sensorData = new SensorData();
        sensorData.createDataArrays(numOfDataPoints);
        sensorData.setXInterval(sensorInterval);
        map_sensorData.append(sensorKey, sensorData);

        return sensorKey;
    }

    public SensorData getData(int key) {
        return map_sensorData.get(key);
    }

    /**
     * Returns false when the key is unknown, e.g. one from an earlier experiment, or when that
     * sensor is full.
     */
    public boolean addNewSensorDataPoint(int key, float x, float y) {
        SensorData sensorData = map_sensorData.get(key);

        if (sensorData == null) {
            return false;
        }

        boolean added = sensorData.addDataPoint(x, y);
        if (!added) return false;

        return true;
    }

    public boolean addNewSensorDataValue(int key, float y) {
        SensorData sensorData = map_sensorData.get(key);

        if (sensorData == null) {
            return false;
        }

        boolean added = sensorData.addDataValue(y);
        if (!added) return false;

        return true;
    }

    public boolean addNewSensorDataArray(int key, float[] yValues) {
        SensorData sensorData = map_sensorData.get(key);

        if (sensorData == null) {
            return false;
        }

        // Free space is checked here because SensorData.addDataArray does not check capacity; an
        // array that does not fit is rejected whole.
        int remainingSpace = sensorData.getDataArraySize() - sensorData.getLastEnterdDataCount();
        if (remainingSpace < yValues.length) return false;

        // Passing null x values makes SensorData generate x from the index and its interval.
        sensorData.addDataArray(null, yValues, yValues.length);

        return true;
    }

    public void clearAllData() {
        //clear all data from current data sources
        map_sensorData.clear();
        //clear the keys of current experiment
        list_currentExpKeys.clear();
    }

    public ArrayList<Integer> getCurrentExpKeys() {
        // Returns the stored list itself, not a copy, unlike prepareForNewExperiment.
        return list_currentExpKeys;
    }

    public void setCurrentExpKeys(ArrayList<Integer> currentExpKeys) {
        // Keeps the caller's list by reference, so later changes by either side are shared, and
        // clearAllData will empty it.
        this.list_currentExpKeys = currentExpKeys;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EMIT_DATA_ADDED: {
                emit_DataAdded();
            }
            break;
            default:
                break;
        }
    }
}
