/*
 * Converts raw readings to wind speed, averaged over the last second of samples and scaled to one
 * of four units. calcWindSpeed stores each scaled sample in a ring-buffer slot chosen by its
 * sample number and keeps a running sum, so the average needs no loop. With a rate of 1 or less
 * there is no buffer, and each sample is converted directly.
 */
package com.talvatra.lab_mate;

class Sensor_WindSpeed extends Sensor_ComplexFamily {
    private static final float COEFFICIENT = 1.0058f;
    private int m_HeadIndex = -1;
    private int m_LastSampleIndex = -1;
    private int m_AmountOfSamplesEachSecond = 0;
    private boolean m_FullCycleCompleted = false;
    private float[] m_AccumulatedData = null;

    private float m_TotalSpeedMetersPerSecond = 0;

    private final float m_km_h_Ratio = 5.0037785f;        // km/h conversion factor
    private final float m_miles_h_Ratio = 3.1092024f;    // Miles/h conversion factor
    private final float m_knots_h_Ratio = 2.7018178f;    // Knots/h  conversion factor

    Sensor_WindSpeed(float freq)
    {
        m_AmountOfSamplesEachSecond = (int) freq;
        if (m_AmountOfSamplesEachSecond > 1) {
            // The slot count is the truncated rate, so one pass round the ring covers one second;
            // a rate of 1.9 truncates to 1 and leaves the buffer null.
            m_AccumulatedData = new float[m_AmountOfSamplesEachSecond];
        }
    }

	float calcWindSpeed(float currSample, int sampleNumber, int valueType)
	{
        float result = currSample * COEFFICIENT * m_AmountOfSamplesEachSecond;
        if (m_AccumulatedData != null) {
            // Only a newer sample number advances the ring; a repeated or older number returns the
            // current average without changing the sum.
            if (sampleNumber > m_LastSampleIndex) {
                m_LastSampleIndex = sampleNumber;
                m_HeadIndex = sampleNumber % m_AmountOfSamplesEachSecond;

                // With 4 slots, samples 0 to 3 fill the ring and sample 4 wraps to slot 0, which
                // sets the flag; from then on each slot's old value is subtracted before it is
                // overwritten.
                if (!m_FullCycleCompleted && sampleNumber > 0 && m_HeadIndex == 0) {
                    m_FullCycleCompleted = true;
                }

                if (m_FullCycleCompleted) {
                    m_TotalSpeedMetersPerSecond -= m_AccumulatedData[m_HeadIndex];
                }

                m_AccumulatedData[m_HeadIndex] = result;
                m_TotalSpeedMetersPerSecond += result;
                //while we do not have a full cycle, return the instantaneous value.
                //when we reach a full cycle, return the average of one second's values
                if (m_FullCycleCompleted) {
                    result = (m_TotalSpeedMetersPerSecond / m_AmountOfSamplesEachSecond);
                }
            } else {
                //index not incremented - return the same value again...
                result = (m_TotalSpeedMetersPerSecond / m_AmountOfSamplesEachSecond);
            }
        }

        // Until the first wrap, buffered sensors return 0 whatever the valueType; an unknown
        // valueType also yields 0.
        if (m_FullCycleCompleted || m_AccumulatedData == null) {

            float retVal = 0;

            switch(valueType)
            {
                case 0:	// [m/s]
                    retVal = result;
                    break;

                case 1:	// km/h
                    retVal = result * m_km_h_Ratio;
                    break;

                case 2:	// Miles/h
                    retVal = result * m_miles_h_Ratio;
                    break;

                case 3:	// Knots/h
                    retVal = result * m_knots_h_Ratio;
                    break;
            }

            return retVal;
        }

        return 0;
	}

	@Override
	public SensorValues getResults()
	{
		return null;
	}

}
