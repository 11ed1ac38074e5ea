/*
 * Counts pulses sampled every mTimeInterval seconds and reports the total, a per-minute rate or a
 * per-second rate. Each new sample enters a ring covering the last second, kept with a running
 * sum; whenever a second's worth of sample indices has passed, that sum enters a ring of
 * per-second sums whose running sum covers the last minute. A call whose index is not above the
 * last one processed only reads these values, so several result types can be requested for one
 * sample.
 */
package com.talvatra.lab_mate;

class Sensor_GeigerMullerCounter extends Sensor_ComplexFamily {
    private static final float SEC_IN_MIN = 60;
    int mNumberOfSamplesPerSecond ;
    int mAccumulativeCounter;
    long mLastSampleIndex;
    long mLastSecondSampleIndex;
    float mTimeInterval;

    float[] mLastMinuteResults;
    float[] mLastSecondResults;
    float mSumOfSamplesInMinuteArray;
    float mSumOfSamplesInSecondArray;
    int mIndexOfLastResultInMinuteArray;
    int mIndexOfLastResultInSecondArray;

    Sensor_GeigerMullerCounter(float timeInterval){
        mTimeInterval = timeInterval;
        // At least 1: a 0.1 s interval gives 10 samples per second, while 2 s gives 0, raised to
        // 1.
        mNumberOfSamplesPerSecond = (int) (1 / timeInterval);
        mNumberOfSamplesPerSecond = mNumberOfSamplesPerSecond == 0 ? 1 : mNumberOfSamplesPerSecond;

        // One slot per second, at most 60: 0.1 s gives 60, 2 s gives 30, 120 s gives 0, raised to
        // 1.
        int arraySize = (int)Math.min((SEC_IN_MIN/timeInterval), SEC_IN_MIN);
        arraySize = arraySize == 0 ? 1 : arraySize;
        mLastSampleIndex = -1;
        mLastSecondSampleIndex = 0;

        mLastMinuteResults = new float[arraySize];
        mLastSecondResults = new float[mNumberOfSamplesPerSecond];
        mSumOfSamplesInMinuteArray = 0;
        mSumOfSamplesInSecondArray = 0;
        mIndexOfLastResultInMinuteArray = -1;
        mIndexOfLastResultInSecondArray = -1;

        mAccumulativeCounter = 0;
    }

    float calcGeigerMullerCounter(float newConversion, int currCameraSampleIndex, int resultType) {
        if(currCameraSampleIndex > mLastSampleIndex){
            // The int compound assignment converts the sum back to int, dropping any fraction of
            // newConversion.
            mAccumulativeCounter += newConversion;

            mIndexOfLastResultInSecondArray++;
            mIndexOfLastResultInSecondArray %= mLastSecondResults.length;
            // Running sum: add the new value and subtract the one it replaces in the ring.
            mSumOfSamplesInSecondArray += newConversion - mLastSecondResults[mIndexOfLastResultInSecondArray];
            mLastSecondResults[mIndexOfLastResultInSecondArray] = newConversion;

            // Seconds are measured in sample indices since the last boundary, not in wall time.
            if (currCameraSampleIndex - mLastSecondSampleIndex >= mNumberOfSamplesPerSecond){
                // We have moved one second forward in time.
                // Store the new event in the minute Array.
                mIndexOfLastResultInMinuteArray++;
                mIndexOfLastResultInMinuteArray %= mLastMinuteResults.length;
                mSumOfSamplesInMinuteArray += mSumOfSamplesInSecondArray - mLastMinuteResults[mIndexOfLastResultInMinuteArray];
                mLastMinuteResults[mIndexOfLastResultInMinuteArray] = mSumOfSamplesInSecondArray;

                // Keep track of the time.
                mLastSecondSampleIndex = currCameraSampleIndex;
            }

            mLastSampleIndex = currCameraSampleIndex;
        }

        // True once the index passes a minute's worth of samples, e.g. 600 at 0.1 s; before that
        // the per-minute rate is the total.
        boolean didRecievedAtLeastFromOneMinute = currCameraSampleIndex > (SEC_IN_MIN/mTimeInterval);
        switch (resultType){
            case 0:
                return mAccumulativeCounter;
            case 1:
                return getSpeedInCountsPerMinute(didRecievedAtLeastFromOneMinute);
            case 2:
                return getSpeedInCountsPerSecond();
        }

        return mAccumulativeCounter;
    }

    private float getSpeedInCountsPerMinute(boolean atLeastFullSec){
        if (!atLeastFullSec) {
            return mAccumulativeCounter;
        } else {
            // For intervals over a minute the ring holds one slot, so its sum is scaled: 50 counts
            // in a 120 s interval give 25 per minute.
            if (mTimeInterval > SEC_IN_MIN) {
                return (mSumOfSamplesInMinuteArray / (mTimeInterval / SEC_IN_MIN));
            } else {
                return mSumOfSamplesInMinuteArray;
            }
        }

    }

    /**
     * Above 1 s each second slot holds one sample, so the sum is divided by the interval: 6 counts
     * over 2 s give 3 per second.
     */
    private float getSpeedInCountsPerSecond(){
        if (mTimeInterval > 1){
            return mSumOfSamplesInSecondArray / mTimeInterval;
        } else {
            return mSumOfSamplesInSecondArray;
        }
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
