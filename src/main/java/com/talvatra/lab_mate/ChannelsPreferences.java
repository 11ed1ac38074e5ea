/*
 * Keeps per-channel sensor preferences in one process-wide instance reached through getInstance. A
 * static SparseArray maps a channel number to an AllUserDefinitionForChannel. That entry maps a
 * sensor's integer value to an AllUserDefinitionForSensor, created on first lookup. Callers
 * register a channel with addChannelPreference. They then read or clear a sensor's entry with
 * getAllChannelData, changePreferenceToOneView or removeCalibrationDataForSensor, which
 * synchronize on the instance.
 */
package com.talvatra.lab_mate;

import android.util.SparseArray;

import java.util.ArrayList;

class ChannelsPreferences {

    private String TAG = getClass().getSimpleName();
    private static ChannelsPreferences m_instance = null;
    /**
     * Static, so every instance shares it; keyed by channel number.
     */
    private static final SparseArray<AllUserDefinitionForChannel> map_channelsPreferences =
                            new SparseArray<AllUserDefinitionForChannel>();
    
    /**
     * Fallback channel entry that getAllChannelData uses when a channel was never registered.
     * Sensors looked up on any such channel all share its entries.
     */
    private AllUserDefinitionForChannel defaultSensorSparseArray;
    
    
    private ArrayList<ConnectedSensorParameters> m_connectedList;
    private int m_ExpirementSamplesNum;
    
	static class AllUserDefinitionForSensor{
		private EnumSensors sensorId;
		private Sensor_ComplexFamily sensorForChannel;
		private CalibrationData m_calibrationData;
		
		private AllUserDefinitionForSensor() {

		}

		private void removeCalibrationData(){
			m_calibrationData = null;
		}


		void setSensorInstance(Sensor_ComplexFamily sensor) {
			sensorForChannel = sensor;
		}

		Sensor_ComplexFamily getSensorComplex() {
			return sensorForChannel;
		}

		EnumSensors getSensorId() {
			return sensorId;
		}
	}
	
	static class AllUserDefinitionForChannel {
		
		private int Channel;
		private SparseArray<AllUserDefinitionForSensor> defaultSensorSparseArray;
		
		private AllUserDefinitionForChannel(){
			defaultSensorSparseArray = new SparseArray<AllUserDefinitionForSensor>();
		}
		
		
		/**
		 * Replaces any entry already stored under SensorId and always reports true.
		 */
		private boolean putAllUserDefinitionForSensor(int SensorId, AllUserDefinitionForSensor sensorDefs){
			defaultSensorSparseArray.put(SensorId, sensorDefs);
			return true;
		}
		
		/**
		 * Never returns null. A missing entry is created, tagged with sensorId and stored under
		 * sensorId.getVal(), so a later lookup with the same id returns the same object.
		 */
		private AllUserDefinitionForSensor getAllUserDefinitionForSensor(EnumSensors sensorId){
			AllUserDefinitionForSensor retDef = defaultSensorSparseArray.get(sensorId.getVal());
			if(retDef == null){
				retDef = new AllUserDefinitionForSensor();
				retDef.sensorId = sensorId;
				defaultSensorSparseArray.put(sensorId.getVal(), retDef);
			}
			
			return retDef;
		}
	
		int getChannel(){
			return Channel;
		}
	}
	
	private ChannelsPreferences(){
		defaultSensorSparseArray = new AllUserDefinitionForChannel();
	}
	
	/**
	 * Creates the instance lazily on the first call; later calls return that same object.
	 */
	static ChannelsPreferences getInstance(){
		if(m_instance == null){
			m_instance = new ChannelsPreferences();
		}
		return m_instance;
	}
	
	void setExpirementSamplesNum(int setNum){
		m_ExpirementSamplesNum = setNum;
	}
	
	int getExpirementSamplesNum(){
		return m_ExpirementSamplesNum;
	}
	
	/**
	 * Only adds a channel that has no entry yet, and gives its new entry a sensor entry for
	 * sensorId. A second call for the same channel changes nothing, even with a different sensor.
	 */
	synchronized void addChannelPreference(int channel, EnumSensors sensorId){
		AllUserDefinitionForChannel getUserDef = map_channelsPreferences.get(channel);
		if(getUserDef == null){
			AllUserDefinitionForChannel setChannelDef = new AllUserDefinitionForChannel();
			AllUserDefinitionForSensor sensorDef = setChannelDef.getAllUserDefinitionForSensor(sensorId);
			if(sensorDef == null){
				sensorDef = new AllUserDefinitionForSensor();
			}
			
			map_channelsPreferences.put(channel, setChannelDef);
		}
	}
	
	/**
	 * For an unregistered channel the lookup goes to defaultSensorSparseArray. A sensor not yet
	 * seen there is created and kept, so the result is never null.
	 */
	synchronized AllUserDefinitionForSensor getAllChannelData(int channel, EnumSensors sensorId){
		AllUserDefinitionForChannel channelDef = map_channelsPreferences.get(channel);
		if(channelDef == null){
			channelDef = defaultSensorSparseArray;
		}
		
		AllUserDefinitionForSensor sensorDef = channelDef.getAllUserDefinitionForSensor(sensorId);
		if(sensorDef == null){
			sensorDef = new AllUserDefinitionForSensor();
		}
		
		return sensorDef;
	}


	/**
	 * Removes the calibration data of a sensor given its channel 
	 * @param row - the row to remove its calibration data.
	 * @return true if successfully removed calibration data, otherwise false.
	 */
	synchronized boolean removeCalibrationDataForSensor(int row, EnumSensors sensorId) {
		boolean isRemoved = false;
		
		// Unlike getAllChannelData, an unregistered channel is not redirected to the default
		// entry; it yields false.
		AllUserDefinitionForChannel channelDef = map_channelsPreferences.get(row);
		if(channelDef == null){
			return isRemoved;
		}
		
		// On a registered channel, a sensor without an entry gets a fresh one here, so the method
		// returns true after clearing it.
		AllUserDefinitionForSensor sensorDef = channelDef.getAllUserDefinitionForSensor(sensorId);
		if(sensorDef == null){
			return isRemoved;
		}
		
		sensorDef.removeCalibrationData();
		return true;
	}
	

	AllUserDefinitionForSensor changePreferenceToOneView(int row, EnumSensors sensorId) {
		
		return getAllChannelData(row, sensorId);
	}

	void setConnectedSensorsList(ArrayList<ConnectedSensorParameters> connectedList) {
		m_connectedList = connectedList;
	}
	
}
