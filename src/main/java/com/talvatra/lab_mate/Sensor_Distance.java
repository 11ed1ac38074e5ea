/*
 * Derives several views from a stream of distance readings in metres, keeping the current and
 * previous reading and shifting them once per new sampleIndex, so repeated calls for one sample
 * see the same pair.
 */
package com.talvatra.lab_mate;

class Sensor_Distance extends Sensor_ComplexFamily {

    private float m_currDist;
    private float m_prevDist;
    private float m_currVelocity;
    private float m_prevVelocity;
    private float m_lastIndex = -1;
    /**
     * Sample index at which the velocity history last advanced; -1 before any.
     */
    private int m_lastVelocityIndex = -1;

    /**
     * Type 0 gives metres, 1 centimetres, 2 the step change times deltaTime (1.0 m to 1.5 m with
     * deltaTime 10 gives 5), 3 the change between successive type-2 values; sample 0 and unknown
     * types give 0.
     */
    public float calcDistanceViews(float distanceMeters, int sampleIndex, float deltaTime, int resultType) {
        if (m_lastIndex != sampleIndex) {
            m_prevDist = m_currDist;
            m_currDist = distanceMeters;
            m_lastIndex = sampleIndex;
        }
        switch (resultType) {
            case 0:
                return m_currDist;
            case 1:
                return m_currDist * 100.0f;
            case 2:
                if (sampleIndex == 0) {
                    return 0;
                } else {
                    return (m_currDist - m_prevDist) * deltaTime;
                }
            case 3:
                if (sampleIndex == 0) {
                    return 0;
                } else {
                    // Velocity history advances once per new sampleIndex on type-3 calls.
                    if (m_lastVelocityIndex != sampleIndex) {
                        m_prevVelocity = m_currVelocity;
                        m_currVelocity = (m_currDist - m_prevDist) * deltaTime;
                        m_lastVelocityIndex = sampleIndex;
                    }
                    return m_currVelocity - m_prevVelocity;
                }
        }

        return 0.0f;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
