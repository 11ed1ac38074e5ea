/*
 * Accumulates drop counts per sample and reports them as drops or volume, using a per-drop volume
 * from the user calibration when one exists.
 */
package com.talvatra.lab_mate;

class Sensor_DropCounter extends Sensor_ComplexFamily {
    private final float m_DropVolume;
    private final boolean m_isRainCollector;
    private long m_LastSampleIndex = -1;
    private float m_DropsAccumulator = 0;

    public Sensor_DropCounter(EnumSensors m_SensorId, int version) {
        m_isRainCollector = m_SensorId == EnumSensors.DT_RAIN_COLLECTOR || m_SensorId == EnumSensors.EN_DT_RAIN_COLLECTOR;
        CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(version, m_SensorId);
        if (calibrationData != null) {
            m_DropVolume = calibrationData.getUserCalibrationPointA();
        } else {
            // Default volume per drop: 0.2 for a rain collector, 0.04 otherwise; 25 drops at 0.04
            // give 1.0.
            m_DropVolume = (m_isRainCollector ? 0.2f : 0.04f);
        }
    }

    float calcDropCounter(int version, EnumSensors m_SensorId, float drops, int sampleIndex, int resultType) {

        // Sample index 0 starts a new run and clears the total.
        if (sampleIndex == 0) {
            m_DropsAccumulator = 0;
            m_LastSampleIndex = -1;
        }
        // Drops are added once per new index, so several calls for one sample count it once.
        if (sampleIndex != m_LastSampleIndex) {
            m_DropsAccumulator += drops;
            m_LastSampleIndex = sampleIndex;
        }
        switch (resultType) {
            case 0:
                // Type 0 gives volume only for a rain collector, type 1 always gives volume, any
                // other type gives the count.
                return (m_isRainCollector ? m_DropsAccumulator * m_DropVolume : m_DropsAccumulator);
            case 1:
                return m_DropsAccumulator * m_DropVolume;
            default:
                return m_DropsAccumulator;
        }
    }

    @Override
    public SensorValues getResults() {
        return null;
    }


}
