/*
 * Turns heart-rate sensor samples into beats per minute in two ways. calcHeartRate is called once
 * per sample with a rising index, and index 0 clears its state. Later calls track alternating
 * maxima and minima, average the sample gaps between accepted minima and convert that average to a
 * rate. CalcLabMateHeartRateFrequency instead decodes a packed value, whose top two bits pick a
 * scale and whose low 14 bits hold a count, and returns 60 divided by the decoded value. Both
 * methods keep their state in fields between calls.
 */
package com.talvatra.lab_mate;

class Sensor_HeartRate_0_200 extends Sensor_ComplexFamily {

    private static final char LAST_MAXIMUM_SAMPLE_INDEX = 0;
    private static final char LAST_MINIMUM_SAMPLE_INDEX = 1;
    private static final char LAST_MAXIMUM_VALUE = 2;
    private static final char LAST_MINIMUM_VALUE = 3;
    /**
     * Holds the sample index and value of the last accepted maximum and minimum, addressed by the
     * four constants above. The maximum value starts at 1000, so the first minimum must lie more
     * than 100 below it.
     */
    private float[] InputVarArray = new float[4];
    private float mTimeInterval = 0;
    private boolean mCanAnalyze = false;
    private int mMinimumSamples = 0;
    /**
     * Gap history in samples: slot 0 takes the newest gap and slot 1 the last accepted one, which
     * also sets the half-gap and 1.25-gap limits. Only the first HeartRateArrayIndex slots, at
     * most 15, enter the average.
     */
    private float[] HeartRateArray = new float[16];

    public float calcHeartRate(float SensorValueIntPart, int index, int SampleInterval,
                               int UnitToShow) {

        if(UnitToShow == 1)
        {
            //Gained unit: scale the raw value
            return SensorValueIntPart / 819.0f;
        }

        float ret = 0f;
        if (index == 0) {
            this.InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = 0f;
            this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = 0f;
            this.InputVarArray[LAST_MAXIMUM_VALUE] = 1000f;
            this.InputVarArray[LAST_MINIMUM_VALUE] = 0f;
            this.mCanAnalyze = false;
            // SampleInterval is used as samples per second, so mTimeInterval is seconds per
            // sample. At 100 this gives 0.01 s and mMinimumSamples 500, and rates are reported
            // only once the index passes that.
            this.mTimeInterval = 1f / SampleInterval;
            // Number of samples in the first 5 seconds, before analysis starts
            this.mMinimumSamples = (int) (5 / (double) this.mTimeInterval);
            this.Last2 = 0f;
            this.Last1 = 0f;
            this.HeartRateArrayIndex = 1;
            for (int i = 0; i < this.HeartRateArray.length; i++) {
                this.HeartRateArray[i] = 0f;
            }
        } else if (!this.mCanAnalyze) {
            this.mCanAnalyze = index > this.mMinimumSamples;
        }
        // Last1 is a local maximum when it is at least both neighbours. It is accepted only after
        // a minimum, when it is more than 100 above that minimum, and when it comes more than half
        // the last gap after the previous maximum; that gap is 0 before any gap is known.
        if ((SensorValueIntPart < this.Last1) && (this.Last1 >= this.Last2)
                && (this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] >= this.InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX])
                && (this.Last1 - this.InputVarArray[LAST_MINIMUM_VALUE]) > 100f) {
            if ((index - this.InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX]) > (0.5f * this.HeartRateArray[1])) {
                this.InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = index - 1;
                this.InputVarArray[LAST_MAXIMUM_VALUE] = this.Last1;
            }
        }
        if ((SensorValueIntPart > this.Last1) && (this.Last1 <= this.Last2)
                && (this.InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] >= this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX])
                && ((this.InputVarArray[LAST_MAXIMUM_VALUE] - this.Last1) > 100f)) {
            // The assignment stores the gap since the previous minimum in slot 0 even when the
            // test fails. An accepted minimum is recorded at index - 1, the sample Last1 came
            // from.
            if ((this.HeartRateArray[0] = index - this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]) > (0.5f * this.HeartRateArray[1])) {
                this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = index - 1;
                this.InputVarArray[LAST_MINIMUM_VALUE] = this.Last1;
                if (this.mCanAnalyze) {
                    // A gap over 1.5 times the previous one is replaced by the previous gap before
                    // averaging.
                    if ((this.HeartRateArray[1] > 0f)
                            && (this.HeartRateArray[0] > (1.5 * this.HeartRateArray[1]))) {
                        this.HeartRateArray[0] = this.HeartRateArray[1];
                    }
                    this.HeartRateArraySum = 0f;
                    for (int i2 = 0; i2 < this.HeartRateArrayIndex; i2++) {
                        this.HeartRateArraySum += this.HeartRateArray[i2];
                    }
                    // The rate is 60 seconds over the mean gap in seconds; e.g. 0.01 s per sample
                    // and a mean of 80 samples gives 60 / 0.01 / 80 = 75 bpm.
                    ret = 60f / this.mTimeInterval / (this.HeartRateArraySum / this.HeartRateArrayIndex);
                    if (this.HeartRateArrayIndex < 15) {
                        this.HeartRateArrayIndex++;
                    }
                    // Shifting each slot up one makes the gap just used become slot 1. Both
                    // returns below skip the Last1 and Last2 update at the end of the method.
                    for (int i3 = this.HeartRateArrayIndex - 1; i3 > 0; i3--) {
                        this.HeartRateArray[i3] = this.HeartRateArray[i3 - 1];
                    }
                    return ret;
                }
                return ret;
            }
        }
        // With more than four gaps known and no minimum for over 1.25 gaps, a falling rate is
        // reported from the elapsed time; e.g. 101 samples at 0.01 s gives about 59.4 bpm.
        // Otherwise 0 means no new beat.
        if (this.mCanAnalyze
                && (this.HeartRateArrayIndex > 4)
                && ((index - this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]) > (1.25 * this.HeartRateArray[1]))) {
            this.HeartRateArray[0] = index - this.InputVarArray[LAST_MINIMUM_SAMPLE_INDEX];
            ret = 60f / this.mTimeInterval / this.HeartRateArray[0];
        }
        this.Last2 = this.Last1;
        this.Last1 = SensorValueIntPart;
        return ret;

    }

    private int HeartRateArrayIndex;
    private float HeartRateArraySum;
    private float Last1;
    private float Last2;


    @Override
    public SensorValues getResults() {
        return null;
    }


    double m_lastHeartFrequency;
    double frequency = 0;

    double m_ZerosCounter = 0;
    /**
     * nResetAll of 0 clears the held value. A zero count holds the last value until 3 ×
     * fpSamplePeriod zeros in a row, e.g. 30 for a period of 10; after that 0 is returned and the
     * held value is cleared. The first non-zero count after such a run also returns 0 and restarts
     * the count.
     */
    public double CalcLabMateHeartRateFrequency (float fpSensorValue, float fpSamplePeriod, int nResetAll)
    {

        final int TWO_FIRST_BITS = 0xC000;
        final int FOURTEEN_BITS  = 0x3FFF;

        int nSensorValueAsInt = (int)fpSensorValue;
        // Bits 14–15 select a multiplier from 1e-6 to 1e-3, and bits 0–13 hold the count. Count
        // 800 with code 3 decodes to 0.8, giving 60 / 0.8 = 75.
        int times1000 = (nSensorValueAsInt & TWO_FIRST_BITS) >> 14;
        int heartValue = nSensorValueAsInt & FOURTEEN_BITS;
        if (nResetAll == 0)
            m_lastHeartFrequency = 0;

        if (heartValue == 0) {
            m_ZerosCounter++;
            if (m_ZerosCounter >= fpSamplePeriod*3) {
                frequency = 0;
                m_lastHeartFrequency = 0;
                return 0;
            }
            frequency = m_lastHeartFrequency;
        } else {
            if (m_ZerosCounter >= fpSamplePeriod*3) {
                m_ZerosCounter = 0;
                return 0;
            }
            m_ZerosCounter = 0;
            double times1000Value;

            switch (times1000) {
                case 0: times1000Value = 1e-6; break;
                case 1: times1000Value = 1e-5; break;
                case 2: times1000Value = 1e-4; break;
                case 3: times1000Value = 1e-3; break;
                default: times1000Value = 1e-6;
            }
            frequency = (double)heartValue * times1000Value;
            m_lastHeartFrequency = frequency;
        }
        double dHeartRateValue = 0.0;
        if (frequency > 0) {
            dHeartRateValue = (1/ frequency)*60.0;
        }

        return dHeartRateValue;

    }

}
