/*
 * Holds one device status report: a status CRC, the battery state wrapped in DeviceBattery, and a
 * list of ConnectedSensorParameters built one entry at a time through addConnectedSensor. When a
 * previous status is passed to addConnectedSensor, the new entry takes over the calibration data
 * and zero offset of the matching sensor in that status, so calibration carries over from one
 * report to the next. Two static lookups search such a list, one by sensor id or ADC channel and
 * one by channel and sub-channel. Callers read the list through getConnectedSensorList, which
 * returns a copy.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

public class CDeviceStatus implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int m_StatusCrc;
    private final DeviceBattery m_BatteryStatus;
    private ArrayList<ConnectedSensorParameters> mConnectedSensorsList;

    /**
     * The sensor list starts empty; entries are added afterwards through addConnectedSensor, one
     * call per reported sensor.
     */
    CDeviceStatus(final int aStatusCrc, final byte aBatteryStatus, final byte aBatteryTimeRemaining,
               final int aNumberOfChannels, final int aNumberOfConnectedSensors){
        m_BatteryStatus = new DeviceBattery(aBatteryStatus);
        mConnectedSensorsList = new ArrayList<ConnectedSensorParameters>();
        m_StatusCrc = aStatusCrc;
    }

    /**
     * The previous entry is looked up by sensor enum, channel number and ADC id; with no previous
     * status or no match, the new entry gets null calibration data and a zero offset of 0.
     */
    void addConnectedSensor(CDeviceStatus oldDeviceStaus, final int channelNumber, final int sensorID, final int resolution, final float scale,
                            final int unitID, final int AdcId){
        CalibrationData calibrationData = null;
        float calibrationZeroOffset = 0;
        if(oldDeviceStaus != null){
            ConnectedSensorParameters oldConnectedSensorParameters = LabmatesHandler.getConnectedSensorParameters(oldDeviceStaus.getConnectedSensorList(), EnumSensors.toEnum(sensorID), channelNumber, AdcId);
            if(oldConnectedSensorParameters != null) {
                calibrationData = oldConnectedSensorParameters.getCalibrationData();
                calibrationZeroOffset = oldConnectedSensorParameters.getZeroOffset();
            }
        }

        ConnectedSensorParameters newConnectedSensorParameters = new ConnectedSensorParameters(channelNumber,AdcId,sensorID,resolution,scale,unitID, calibrationData, calibrationZeroOffset);
        // Descriptive sensor info is looked up from CSensorsInfo by the raw sensor id and attached
        // to the entry.
        newConnectedSensorParameters.setSensorInfo(CSensorsInfo.getSensorInfo(sensorID));
        mConnectedSensorsList.add(newConnectedSensorParameters);
    }

    int getStatusCrc(){
        return m_StatusCrc;
    }

    // look up by sensor id when adcId is -1, otherwise by adc channel
    static ConnectedSensorParameters getConnectedSensorInfoBySensorId(final ArrayList<ConnectedSensorParameters> sensorsList, final int adcId, final EnumSensors enumSensorId) {
        for (ConnectedSensorParameters sensorParameters : sensorsList) {
                if(adcId == -1){
                    // In id mode the first entry in list order wins if its generic id equals the
                    // requested one, if the requested sensor uses an adapter and the entry holds a
                    // generic adapter id, or if the two ids are in range of each other.
                    if((enumSensorId == sensorParameters.getGenericSensorId()) || (CSensorsInfo.isUsingAdapter(enumSensorId) && CSensorsInfo.isGenericAdapterId(sensorParameters.getGenericSensorId())) ||
                            LabmatesHandler.areSensorsInRange(enumSensorId, sensorParameters.getGenericSensorId())) {
                        return sensorParameters;
                    }
                }else {
                    // In channel mode the entry's channel number is compared with adcId, so
                    // several entries may share a channel and are tried in list order.
                    if (sensorParameters.getChannelNumber() == adcId){
                        // A plain sensor must match the entry's user sensor id or be in range of
                        // it, otherwise the search goes on to later entries; for adapter and ISE
                        // adapter cases the entry on that channel is taken as is.
                        if(!CSensorsInfo.isUsingAdapter(enumSensorId) && !CSensorsInfo.isGenericAdapterId(sensorParameters.getGenericSensorId()) && !CSensorsInfo.isIseAdapterId(enumSensorId)) {
                            if ((sensorParameters.getUserSensorId() != enumSensorId) && (!LabmatesHandler.areSensorsInRange(enumSensorId, sensorParameters.getUserSensorId()))){
                                continue;
                            }
                        }else {
                            // This lookup changes the entry it found: its user sensor id is
                            // overwritten with the requested id, and because entries are shared
                            // with list copies, the change is seen wherever that entry is held.
                            sensorParameters.setUserSensorId(enumSensorId);
                        }
                        return sensorParameters;
                    }
                }
        }
        return null;
    }


    static ConnectedSensorParameters getConnectedSensorInfoBySubChannel(final ArrayList<ConnectedSensorParameters> sensorsList, final EnumSensors enumSensorId, final int channelNumber, final int subChannelNumber) {
        for (ConnectedSensorParameters sensorParameters : sensorsList) {
            // Internal sensors match by sensor id whatever their channel; every other entry must
            // match both channel and sub-channel, and the first match in list order is returned.
            if(sensorParameters.isInternalSensor() && (sensorParameters.getSensorInfo().getSensorID() == enumSensorId)){
                return sensorParameters;
            }else if ((sensorParameters.getChannelNumber() == channelNumber) && (sensorParameters.getSubChannelNumber() == subChannelNumber)){
                    return sensorParameters;
            }
        }
        return null;
    }

    public ArrayList<ConnectedSensorParameters> getConnectedSensorList() {
        if(mConnectedSensorsList == null) {
            return null;
        }else {
            // ArrayList.clone is a shallow copy: callers may add or remove items without touching
            // this status, but the ConnectedSensorParameters objects are the same ones held here.
            return ((ArrayList) mConnectedSensorsList.clone());
        }
    }

    boolean isBatteryCharging(){
        return m_BatteryStatus.isCharging();
    }

    EnumBatteryLevel getBatteryLevel(){
        return (m_BatteryStatus.getBatteryLevel());
    }


    /**
     * As a non-static inner class, each SamplingRate keeps a reference to its enclosing
     * CDeviceStatus; it stores a unit type byte together with the samples per unit and the total
     * sample count.
     */
    class SamplingRate implements Serializable {
		private static final long serialVersionUID = 1L;
		private final byte m_UnitType;
        private final int m_AmountOfSamplesPerUnit;
        private final int m_TotalAmountOfSamples;

        SamplingRate(final byte aUnitType, final int aAmountOfSamplesPerUnit, final int aTotalAmountOfSamples) {
            m_UnitType = aUnitType;
            m_AmountOfSamplesPerUnit = aAmountOfSamplesPerUnit;
            m_TotalAmountOfSamples = aTotalAmountOfSamples;
        }

        byte getUnitType(){
            return m_UnitType;
        }

        int getAmountOfSamplesPerUnit(){
            return m_AmountOfSamplesPerUnit;
        }

        int getTotalAmountOfSamples(){
            return m_TotalAmountOfSamples;
        }
    }
}
