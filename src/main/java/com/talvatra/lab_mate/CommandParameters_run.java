/*
 * Describes the parameters of a run command sent with COMMAND_CODE_RUN: sampling rate and count,
 * trigger settings, and the sensors and channels to sample. CommandParameters_run_builder gathers
 * settings in one mutable RunParams through setSamplingTimeParams, setTriggerParams, addSensor and
 * addChannel. createCmd hands that object to the constructor, which deep-copies it. Because of
 * that copy, a command keeps the values it was created with, while the builder can still be
 * changed and used to create further commands.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

public class CommandParameters_run extends CLabMateManager.CommandParameters{

    /* package private */ static final int UNKNOWN_CHANNEL = -1;
    
    private RunParams m_runParams;
    
    /* package protected */ RunParams getRunParams()
    {
        return m_runParams;
    }
    
    protected CommandParameters_run(RunParams runParams)
    {
        super(EnumCommandCodes.COMMAND_CODE_RUN);
        // Copies instead of keeping the builder's object, so later builder changes do not reach
        // this command.
        m_runParams = new RunParams(runParams);
    }
    
    
    /**
     * Other code reads these package-visible fields directly. The defaults below mean 10 samples
     * per second, one sample per packet, no trigger and normal running mode.
     */
    static class RunParams{

        boolean m_isTriggeringSerialSensor;
        boolean m_CheckResultBoundaries;
        int m_SamplesNumPerTimeUnit;
        int m_numberOfSamples;
        float m_TimeInterval;
        EnumSamplingRateUnit m_samplingRateUnitType;
        ArrayList<SensorRunParams> m_list_sensorToSample;
        ArrayList<CLabMateManager.SensorToSample> m_list_channelsToSample;
        EnumTriggerMode m_triggerMode;
        int m_triggerChannel;
        int m_triggerSubChannel;
        int m_triggerLevel;
        
        EnumSensors m_userSetTriggerSensorId;
        int m_userSetTriggerViewNumber;
        float m_userSetTriggerLevel;
        
        short m_numberOfSamplesPerPacket;
        EnumRunMode m_runningMode;
        
        public RunParams(){
            m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
            m_SamplesNumPerTimeUnit = 10;
            // Zero samples is the default; setSamplingTimeParams stores any value passed for it
            // without a check.
            m_numberOfSamples = 0;
            m_list_sensorToSample = new ArrayList<SensorRunParams>();
            m_triggerMode = EnumTriggerMode.noTrigger;
            // Stays at UNKNOWN_CHANNEL (-1) until setTriggerParams supplies a channel.
            m_triggerChannel = UNKNOWN_CHANNEL;
            m_userSetTriggerViewNumber = 0;
            m_triggerLevel = 0;
            m_triggerSubChannel = 0;
            m_numberOfSamplesPerPacket = 1;
            m_runningMode = EnumRunMode.en_runNormal;
            m_list_channelsToSample = new ArrayList<CLabMateManager.SensorToSample>();
            // Matches the default rate: 10 samples per second gives 1 / 10 = 0.1 seconds between
            // samples.
            m_TimeInterval = (float)0.1;
        }
        
        protected RunParams(RunParams runParams){
            // Runs the default constructor first, so both lists exist before the loops below fill
            // them.
            this();
            this.m_samplingRateUnitType = runParams.m_samplingRateUnitType;
            this.m_SamplesNumPerTimeUnit = runParams.m_SamplesNumPerTimeUnit;
            this.m_numberOfSamples = runParams.m_numberOfSamples;
            this.m_triggerMode = runParams.m_triggerMode;
            this.m_triggerLevel = runParams.m_triggerLevel;
            this.m_triggerChannel = runParams.m_triggerChannel;
            this.m_triggerSubChannel = runParams.m_triggerSubChannel;
            this.m_isTriggeringSerialSensor = runParams.m_isTriggeringSerialSensor;
            this.m_numberOfSamplesPerPacket = runParams.m_numberOfSamplesPerPacket;
            this.m_runningMode = runParams.m_runningMode;
            this.m_CheckResultBoundaries = runParams.m_CheckResultBoundaries;
            
            // Clones each sensor and channel entry, so the copy shares no list or element with
            // runParams.
            for (SensorRunParams sensor : runParams.m_list_sensorToSample) {
                m_list_sensorToSample.add(new SensorRunParams(sensor));
            }
            for (CLabMateManager.SensorToSample channel : runParams.m_list_channelsToSample) {
                m_list_channelsToSample.add(new CLabMateManager.SensorToSample(channel));
            }
            this.m_TimeInterval = runParams.m_TimeInterval;
            
            this.m_userSetTriggerSensorId = runParams.m_userSetTriggerSensorId;
            this.m_userSetTriggerLevel = runParams.m_userSetTriggerLevel;
            this.m_userSetTriggerViewNumber = runParams.m_userSetTriggerViewNumber;
        }
    }

    
    static class SensorRunParams {
        private int m_SensorChannel;
        private EnumSensors m_SensorId;
        private int m_SensorType;
        private final ArrayList< Short > m_SensorSelectedViews = new ArrayList< Short >();
        
        /**
         * Copies the selected views into this object's own list, so later edits to the caller's
         * list do not reach it. Passing a null list throws here.
         */
        SensorRunParams(EnumSensors sensorId, int channel, EnumSensorType type, ArrayList< Short > pensorSelectedViews ){
            m_SensorChannel = channel;
            m_SensorId = sensorId;
            // Keeps the type as its integer value; getSensorType turns it back into an
            // EnumSensorType.
            m_SensorType = type.getVal();
            
            for (Short view : pensorSelectedViews) {
                m_SensorSelectedViews.add(new Short(view));
            }
        }
        
        /**
         * Round-trips the stored type through EnumSensorType.toEnum and reuses the main
         * constructor, which copies the views list.
         */
        SensorRunParams(SensorRunParams sensorToClone){
            this(sensorToClone.m_SensorId,
                    sensorToClone.m_SensorChannel,
                    EnumSensorType.toEnum(sensorToClone.m_SensorType),
                            sensorToClone.m_SensorSelectedViews);
        }
        
        int getSensorChannel() {
            return m_SensorChannel;
        }
        void setSensorChannel(int sensorChannel) {
            m_SensorChannel = sensorChannel;
        }
        EnumSensors getSensorId() {
            return m_SensorId;
        }
        void setSensorId(EnumSensors sensorId) {
            m_SensorId = sensorId;
        }
        
        EnumSensorType getSensorType() {
            return EnumSensorType.toEnum(m_SensorType);
        }
        void setSensorType(EnumSensorType sensorType) {
            m_SensorType = sensorType.getVal();
        }
        /**
         * Returns the live list, so changes made through it alter this object.
         */
        ArrayList< Short > getSensorSelectedViews() {
            return m_SensorSelectedViews;
        }
        
    }
    
    
    public static class CommandParameters_run_builder{
        
        private RunParams m_runParams_builder;
        
        /**
         * Stores the flag as m_CheckResultBoundaries; every other field starts from the RunParams
         * defaults.
         */
        public CommandParameters_run_builder(boolean isUsingLinearCalibration){
            m_runParams_builder = new RunParams();
            
            m_runParams_builder.m_CheckResultBoundaries = isUsingLinearCalibration;
        }
        
        public boolean setSamplingTimeParams(EnumSamplingRateUnit samplingRateUnitType, int samplesNumPerTimeUnit, int numberOfSamples){
            // Rejects a rate below 1 before touching any field, which also keeps the divisions
            // below away from zero.
            if (samplesNumPerTimeUnit < 1) {
                return false;
            }
            
            m_runParams_builder.m_samplingRateUnitType = samplingRateUnitType;
            m_runParams_builder.m_SamplesNumPerTimeUnit = samplesNumPerTimeUnit;
            m_runParams_builder.m_numberOfSamples = numberOfSamples;
            // The interval is seconds per sample: 30 samples per minute gives 60 / 30 = 2 seconds,
            // and 4 samples per hour gives 3600 / 4 = 900 seconds. Any other unit keeps the
            // previous interval, though the unit and counts above are still stored.
            switch (samplingRateUnitType) {
            case samplesPerSecond:
                m_runParams_builder.m_TimeInterval = 1.0f / samplesNumPerTimeUnit;
                break;
            case samplesPerMinute:
                m_runParams_builder.m_TimeInterval = 60.0f / samplesNumPerTimeUnit;
                break;
            case samplesPerHour:
                m_runParams_builder.m_TimeInterval = 3600.0f / samplesNumPerTimeUnit;
                break;
            default:
                break;
            }
            return true;
        }
        
        public int getSamplesPerTimeUnit(){
            return m_runParams_builder.m_SamplesNumPerTimeUnit;
        }
        
        public EnumSamplingRateUnit getSamplingRateUnitType(){
            return m_runParams_builder.m_samplingRateUnitType;
        }
        
        public EnumTriggerMode getTriggerMode(){
            return m_runParams_builder.m_triggerMode;
        }
        
        public void setTriggerParams(EnumTriggerMode triggerMode,
                EnumSensors userSetTriggerSensorId, int triggerChannel,
                int triggerViewNumber, float triggerLevel) {
            
            // Fills only the user-set trigger fields and the trigger channel; m_triggerLevel and
            // m_triggerSubChannel keep their current values.
            m_runParams_builder.m_triggerMode = triggerMode;
            m_runParams_builder.m_userSetTriggerSensorId = userSetTriggerSensorId;
            m_runParams_builder.m_triggerChannel = triggerChannel;
            m_runParams_builder.m_userSetTriggerViewNumber = triggerViewNumber;
            m_runParams_builder.m_userSetTriggerLevel = triggerLevel;
        }
        
        /**
         * Use one of the addSensor as an alternative to addChannel.
         * In the internal class it prepares all but the channelToSample list.
         * The sensor is added with an unknown channel and an unknown sensor type.
         * @param sensorId Specify the sensor to sample.
         * @param selectedViews Specify the SensorControllerView on the UI enumeration.
         */
        public CommandParameters_run_builder addSensor(EnumSensors sensorId, ArrayList< Short > selectedViews){
            addSensor(sensorId, 
                    UNKNOWN_CHANNEL, 
                    EnumSensorType.unknown, 
                    selectedViews);
            return this;
        }

        /**
         * Use one of the addSensor as an alternative to addChannel.
         * In the internal class it prepares all but the channelToSample list.
         * @param sensorId Specify the sensor to sample.
         * @param channel Specify the row on the USB Logger physical enclosure.
         * @param sensorType Specify if the sensor is an internal, serial or analog sensor.
         * @param selectedViews Specify the SensorControllerView on the UI enumeration.
         */
        public CommandParameters_run_builder addSensor(EnumSensors sensorId, int channel, EnumSensorType sensorType, ArrayList< Short > selectedViews){
            // Swaps a null list for a new one. An empty list, including one passed in by the
            // caller, gets view 0 added, so each sensor has at least one view.
            if (selectedViews == null) {
                selectedViews = new ArrayList< Short >();
            }
            
            if (selectedViews.size() == 0) {
                // add default view:
                selectedViews.add((short) 0);
            }
            
            // Build the sensorsToSample list
            m_runParams_builder.m_list_sensorToSample.add(new SensorRunParams(sensorId, channel, sensorType, selectedViews));
            
            return this;
        }
        
        /**
         * Returns the builder's own object, not a copy, so changes made through it show up in
         * commands created afterwards.
         */
        RunParams getBuilderRunParams()
        {
            return m_runParams_builder;
        }
        
        /**
         * Each call appends a new entry; duplicates are not checked.
         */
        void addChannel(short channel, int channel_id, byte calib_needed){
            // Build the channelsToSample list
            m_runParams_builder.m_list_channelsToSample
                .add(new CLabMateManager.SensorToSample(channel, channel_id, calib_needed));
        }
        
        CommandParameters_run createCmd(){
            return new CommandParameters_run(m_runParams_builder);
        }
        
        /**
         * Stores a copy, so the caller's object and the builder's state stay independent.
         */
        protected void setRunParams(RunParams runParams){
            m_runParams_builder = new RunParams(runParams);
        }
    }
}
