/*
 * Collects a pressure trace sample by sample and, once a cycle ends, estimates systolic, diastolic
 * and mean pressure and pulse rate from the oscillations riding on it. CalculateBloodPressureInfo
 * stores each sample in bloodBranch and arms itself above START_BLOOD_PRESSURE_VALUE. The next
 * sample below StopValue runs FunctionBloodPressure over everything buffered.
 * FunctionBloodPressure separates the oscillations from the slow pressure curve with
 * SmoothGraphWithMovingAverage, finds beats and their amplitudes, and fills the one shared
 * mResultsFromBloodPressure returned by getResults and getBloodPressureInfo. A listener, when set,
 * is told on the main thread whether the result is ok.
 */
package com.talvatra.lab_mate;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Sensor_BloodPressure extends Sensor_ComplexFamily {
    /**
     * Pressure a sample must exceed to arm a calculation; FunctionBloodPressure also rejects a
     * trace whose peak stays below it.
     */
    private static final double START_BLOOD_PRESSURE_VALUE = 160;
    /**
     * Once armed, the first sample below this value ends the cycle and triggers the calculation.
     */
    private static final double StopValue = 40;
    private static final int SEC_PER_MINUTE = 60;
    /**
     * Fraction of the largest smoothed beat amplitude that marks the systolic beat when walking to
     * earlier beats.
     */
    private static final double SYSTOLIC_MAX_AMP_RATIO = 0.5;
    /**
     * Fraction of the largest smoothed beat amplitude that marks the diastolic beat when walking
     * to later beats.
     */
    private static final double DIASTOLIC_MAX_AMP_RATIO = 0.6;
    private final EnumSensors m_SensorId;
    private final int m_SensorChannel;
    /**
     * True between a sample above START_BLOOD_PRESSURE_VALUE and the next sample below StopValue.
     */
    private boolean m_StartCalculateBloodPressure;
    private int mAmountOfSamplesEachSecond;
    /**
     * Stays null when the constructor gets a non-positive size, and then no sample is stored or
     * analysed.
     */
    private SensorData bloodBranch;
    private Handler handler;
    /**
     * Reused for every calculation, so each run overwrites the previous values and every caller
     * gets the same object.
     */
    private ResultsFromBloodPressure mResultsFromBloodPressure = new ResultsFromBloodPressure();

    public Sensor_BloodPressure(int bloodDataBuffSize, int AmountOfSamplesEachSecond, EnumSensors SensorId, int SensorChannel) {
        if (bloodDataBuffSize > 0) {
            bloodBranch = new SensorData(bloodDataBuffSize);
        }
        mAmountOfSamplesEachSecond = AmountOfSamplesEachSecond;
        m_SensorId=SensorId;
        m_SensorChannel=SensorChannel;

    }

    /**
     * Returns true only on the sample that completes a cycle and runs the calculation;
     * getBloodPressureInfo uses that to stop feeding samples.
     */
    boolean CalculateBloodPressureInfo(float thisSample, int index) {
        if (bloodBranch != null) {
            // setAt moves the buffer's cursor to index, so the analysed length becomes index + 1,
            // and a call restarting at index 0 shortens it again.
            bloodBranch.setAt(index, thisSample);
            if (thisSample > START_BLOOD_PRESSURE_VALUE &&
                    m_StartCalculateBloodPressure == false) {
                m_StartCalculateBloodPressure = true;
            } else if (thisSample < StopValue &&
                    m_StartCalculateBloodPressure == true && bloodBranch.getProcessedDataSize() > 0) {
                m_StartCalculateBloodPressure = false;
                // Passes the backing array itself together with index + 1 as its valid length.
                FunctionBloodPressure(bloodBranch.m_dataArray, bloodBranch.getProcessedDataSize(), mAmountOfSamplesEachSecond);
                if (sensorSignalsListener != null) {
                    // The listener runs later on the main looper and reads the result only then.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            sensorSignalsListener.onComplexSensorDataReady(m_SensorId, m_SensorChannel, mResultsFromBloodPressure.getResult() == EnumSensorResult.ok);
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Samples are stored at their position in samplesBuff from 0; the loop stops at the first
     * sample that completes a cycle, so later samples in the buffer are not stored.
     */
    public ResultsFromBloodPressure getBloodPressureInfo(float[] samplesBuff, int samplesCounter) {
        for (int sampleIndex = 0; sampleIndex < samplesCounter; sampleIndex++) {
            if (CalculateBloodPressureInfo(samplesBuff[sampleIndex], sampleIndex)) {
                break;
            }
        }
        return mResultsFromBloodPressure;
    }

    /**
     * Returns false and stores a reason when data are too short; otherwise fills systolic,
     * diastolic, MAP and BPM and marks the result ok.
     */
    private boolean FunctionBloodPressure(float[] graphArray, int sizeOfTheGraph, int sampleRate) {

        if (graphArray == null || sizeOfTheGraph <= 0 || graphArray.length < sizeOfTheGraph) {
            // no valid input data, nothing to calculate
        } else {
            int average1SecWindow, average10SecWindow, average30SecWindow;
            // Window lengths in samples: at 100 samples per second this gives 300 for the pressure
            // baseline, and 10 and 30 for the two oscillation smoothings.
            average1SecWindow = (sampleRate * 3);
            average10SecWindow = (int) ((double) sampleRate * 0.1);
            average30SecWindow = (int) ((double) sampleRate * 0.3);
            // Starts at 0, so a trace with no positive sample keeps maxValIndex at -1 and fails
            // the threshold check below.
            double highestValue = 0;
            int maxValIndex = -1;
            // Find index of maximum input value
            for (int index = 0; index < sizeOfTheGraph; index++) {
                if (graphArray[index] > highestValue) {
                    highestValue = graphArray[index];
                    maxValIndex = index;
                }
            }

            // If the maximum BP value is smaller than START_BLOOD_PRESSURE_VALUE
            // there is nothing to calculate
            if (highestValue < START_BLOOD_PRESSURE_VALUE) {
                mResultsFromBloodPressure.setResult(EnumSensorResult.valueIsNotReachedTheMinRequirment);
                return false;
            }

        /*Set all needed data*/
            //Input data start is located 1 second after the max value index.
            maxValIndex += sampleRate;
            // Sized from the processed count, so the copy stops at the last sample of this
            // deflation.
            SensorData rawData1 = new SensorData(sizeOfTheGraph - maxValIndex);//Raw Data
            // Both buffers cover one second after the peak to the end; rawData2 stores each
            // sample's original index as a float, which later serves as its time.
            SensorData rawData2 = new SensorData(sizeOfTheGraph - maxValIndex);//Time
            SensorData rawData3;//Moving average of the raw data
            List<Float> localMaxima = new ArrayList<Float>();
            List<Float> localMaximaPointsX = new ArrayList<Float>();
            List<Float> localMinima = new ArrayList<Float>();
            SensorData rawData4 = new SensorData(-1);//Differential Pulse
            SensorData volumeFiltered1 = new SensorData(-1);//Differential Pulse - 10 Sec MA
            SensorData shiftedTime = new SensorData(-1);//Time delayed by half of the averaging window

            // Copy data into new arrays
            int mSmpl;
            for (mSmpl = maxValIndex; mSmpl < sizeOfTheGraph; mSmpl++) {
                rawData1.add_updateMinMax(graphArray[mSmpl]);
                rawData2.add_updateMinMax((float) mSmpl);
            }

            // Requires more than three baseline windows; at 100 samples per second the trimmed
            // trace must exceed 900 samples.
            if (average1SecWindow * 3 >= rawData1.getProcessedDataSize()) {
                mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughSamples);
                return false;
            }

            // rawData3 is the slow pressure curve; the final systolic and diastolic values are
            // read from it, not from raw samples.
            rawData3 = SmoothGraphWithMovingAverage(rawData1, average1SecWindow);

            // Calculate difference between input and the average
            int tmpSize = (rawData3.getProcessedDataSize());
            // rawData4 keeps only the oscillation, raw minus its moving average, with the same
            // length as rawData1.
            rawData4.resize(tmpSize);
            for (int sampleIndex = 0; sampleIndex < tmpSize; sampleIndex++) {
                rawData4.add_updateMinMax(rawData1.get(sampleIndex) - rawData3.get(sampleIndex));
            }

            // Difference stage
            // Time is delayed by half of the window so it fits the time
            // of the averaged data
            int tmpSmooth = average1SecWindow / 2;
            // Difference2Size + tmpSmooth equals the length of rawData4 and rawData2, so both
            // guards below hold at every step; e.g. 1000 samples with window 300 give a shift of
            // 150 and 850 values.
            int Difference2Size = (rawData1.getProcessedDataSize() - tmpSmooth);
            volumeFiltered1.resize(Difference2Size);
            shiftedTime.resize(Difference2Size);
            for (mSmpl = 0; mSmpl < Difference2Size; mSmpl++) {
                if ((mSmpl + tmpSmooth) < rawData4.getSize())
                    volumeFiltered1.add_updateMinMax(rawData4.get(mSmpl + tmpSmooth));
                if ((mSmpl + tmpSmooth) < rawData2.getSize())
                    shiftedTime.add_updateMinMax(rawData2.get(mSmpl + tmpSmooth));
            }

            /*Test if there is enough data to filter*/
            if (average10SecWindow * 3 >= volumeFiltered1.getProcessedDataSize()) {
                // Needs more than three short windows of difference data; at 100 samples per
                // second, more than 30 values.
                mResultsFromBloodPressure.setResult(EnumSensorResult.checkSize);
                return false;
            }

            //difference smoothed with the average10SecWindow
            volumeFiltered1 = SmoothGraphWithMovingAverage(volumeFiltered1, average10SecWindow);

            //smoothed again with the average30SecWindow
            SensorData volumeFiltered2 = SmoothGraphWithMovingAverage(volumeFiltered1, average30SecWindow);

            /*create an Y value for each beat */
            for (int sampleIndex = 1; sampleIndex < volumeFiltered1.getProcessedDataSize(); sampleIndex++) {
                // Turning points come from the twice-smoothed volumeFiltered2 but their values
                // from the once-smoothed volumeFiltered1; each pass records one maximum, where the
                // curve first stops rising, then one minimum, where it first rises again.
                while ((sampleIndex < volumeFiltered1.getProcessedDataSize())
                        && (volumeFiltered2.get(sampleIndex) > volumeFiltered2.get(sampleIndex - 1))) { //max
                    sampleIndex++;
                }
                if (sampleIndex >= volumeFiltered1.getProcessedDataSize()) {
                    break;
                }
                // The beat's time is its original sample index, taken from shiftedTime.
                localMaxima.add(volumeFiltered1.get(sampleIndex));
                localMaximaPointsX.add(shiftedTime.get(sampleIndex));

                while (sampleIndex < volumeFiltered1.getProcessedDataSize()
                        && volumeFiltered2.get(sampleIndex) <= volumeFiltered2.get(sampleIndex - 1)) { //min
                    sampleIndex++;
                }
                if (sampleIndex >= volumeFiltered1.getProcessedDataSize()) {
                    break;
                }
                // The for-loop increment then skips one more index before the next rising run.
                localMinima.add(volumeFiltered1.get(sampleIndex));
            }

            // Calculate peak to peak amplitude = h1 - y1
            int localExtremaSize = localMinima.size();
            // Maxima and minima are paired by position, so only the shorter count is used; a trace
            // ending after a maximum leaves it unpaired.
            if (localMaxima.size() < localExtremaSize) {
                localExtremaSize = localMaxima.size();
            }

            SensorData amplitudeGraph = new SensorData(-1);
            amplitudeGraph.resize(localExtremaSize);

            for (int sampleIndex = 0; sampleIndex < localExtremaSize; sampleIndex++) {
                // Store data in the vector 'amplitudeGraph'
                amplitudeGraph.add_updateMinMax(localMaxima.get(sampleIndex) - localMinima.get(sampleIndex));
            }

        /*Validate amplitudeGraph size*/
            if (20 >= amplitudeGraph.getProcessedDataSize()) {
                // More than 20 beat amplitudes are required before the amplitude curve is
                // smoothed.
                mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughPeaks);
                return false;
            }

            //----amplitudeGraph smoothed-----------------
            int average10secWindow = 10;//10 samples
            // This 10 counts beats rather than depending on the sample rate;
            // SmoothGraphWithMovingAverage widens it to 11.
            SensorData DBP244 = SmoothGraphWithMovingAverage(amplitudeGraph, average10secWindow);

            double Amax = 0;
            int imax = 0;
            // Half of the ten-beat span used for the pulse rate below.
            int indInc = 5;

            // Find index for max amplitude
            for (int sampleIndex = 0; sampleIndex < DBP244.getProcessedDataSize(); sampleIndex++) {
                if (DBP244.get(sampleIndex) > Amax) {
                    Amax = DBP244.get(sampleIndex);
                    imax = sampleIndex;
                }
            }

        /*Systolic calculation*/
            // Walk left from the max amplitude while it stays above the systolic ratio
            int idxL = imax;
            // Example: with Amax 2.0 the walk stops at the first earlier beat whose smoothed
            // amplitude is at or below 1.0; with none it stays at beat 0.
            while (DBP244.get(idxL) > SYSTOLIC_MAX_AMP_RATIO * Amax) {
                idxL--;
                if (idxL < 0) {
                    idxL++;
                    break;
                }
            }
            // SBP and DBP hold beat times as original sample indices, not pressures.
            double SBP = localMaximaPointsX.get(idxL);

        /*Diastolic calculation*/
            // Walk right from the max amplitude while it stays above the diastolic ratio
            int idxR = imax;
            // Same walk toward later beats with the 0.6 threshold, clamped to the last beat.
            while (DBP244.getProcessedDataSize() > idxR &&
                    DBP244.get(idxR) > DIASTOLIC_MAX_AMP_RATIO * Amax) {
                idxR++;
                if (DBP244.getProcessedDataSize() <= idxR) {
                    idxR--;
                    break;
                }
            }
            double DBP = localMaximaPointsX.get(idxR);

            int sysIndex = 0;
            // Finds the first trimmed sample whose time is at or after the chosen beat, then reads
            // the smoothed pressure there.
            while (rawData2.get(sysIndex) < SBP) {
                sysIndex++;
            }
            mResultsFromBloodPressure.setSystolic(rawData3.get(sysIndex));

            int diaIndex = 0;
            while (rawData2.get(diaIndex) < DBP) {
                diaIndex++;
            }
            mResultsFromBloodPressure.setDiastolic(rawData3.get(diaIndex));

            // Diastolic counts twice: systolic 120 and diastolic 80 give (120 + 160) / 3 ≈ 93.3.
            mResultsFromBloodPressure.setMAP((mResultsFromBloodPressure.getSystolic() +
                    mResultsFromBloodPressure.getDiastolic() * 2.0) / 3.0);

            // Two maxima 10 beats apart around the max amplitude, starting no earlier than the
            // first beat
            int leftPeakIndex = Math.max(imax - indInc, 0);
            // Dividing sample indices by the rate turns beat times into seconds.
            double leftPeakTime = localMaximaPointsX.get(leftPeakIndex) / (float) sampleRate;
            double rightPeakTime = localMaximaPointsX.get(leftPeakIndex + 2 * indInc) / (float) sampleRate;
            // 600 is 10 beats times 60 seconds; ten beats spanning 8 s give 75 beats per minute.
            mResultsFromBloodPressure.setBPM(600.0 / (rightPeakTime - leftPeakTime));
        }
        mResultsFromBloodPressure.setResult(EnumSensorResult.ok);
        return true;
    }

    /**
     * Returns a new buffer holding a centred moving average of the input's valid samples, leaving
     * the input unchanged. The window is forced odd, halfOfArraySize = arraySize / 2 + 1 and
     * windowsSize = 2 * halfOfArraySize - 1, so 10 becomes 11, 300 becomes 301 and 0 becomes 1.
     */
    private static SensorData SmoothGraphWithMovingAverage(SensorData array, int arraySize) {
        int windowsSize;
        int inputSize = array.getProcessedDataSize();
        int movAverageIndex;
        SensorData processedDataArrays = new SensorData(inputSize);
        int halfOfArraySize;
        int i2_;

        // The copy sets the output length; the middle is overwritten with sums and the edges with
        // padding below.
        for (i2_ = 0; i2_ < inputSize; i2_++) {
            processedDataArrays.add_updateMinMax(array.get(i2_));
        }
        windowsSize = arraySize;

        halfOfArraySize = (windowsSize / 2) + 1;
        windowsSize = halfOfArraySize * 2 - 1;
        movAverageIndex = halfOfArraySize;
        // The first full sum sits at index halfOfArraySize and covers input indices 1 through
        // windowsSize, so the input must hold more than windowsSize samples.
        processedDataArrays.setAt_updateMinMax(movAverageIndex, 0);// moving average output

        for (i2_ = 0; i2_ < windowsSize; i2_++) {
            processedDataArrays.setAt_updateMinMax(movAverageIndex, (processedDataArrays.get(movAverageIndex)) + array.get(i2_ + 1));
        }

        // Each step drops the oldest value and adds the next; with halfOfArraySize 6 the sum at
        // index 7 drops input 1 and adds input 12, covering 2 through 12.
        for (movAverageIndex = halfOfArraySize + 1;
             array.getProcessedDataSize() - halfOfArraySize > movAverageIndex; movAverageIndex++) {
            processedDataArrays.setAt_updateMinMax(movAverageIndex,
                    processedDataArrays.get(movAverageIndex - 1)
                            - array.get(movAverageIndex - halfOfArraySize)
                            + array.get(movAverageIndex + halfOfArraySize - 1));
        }

        // Also divides the copied edge values, which the padding loop replaces next.
        for (i2_ = 0; i2_ < processedDataArrays.getProcessedDataSize(); i2_++)
        {
            processedDataArrays.setAt_updateMinMax(i2_, processedDataArrays.get(i2_) / windowsSize);
        }
        i2_ = 0;
        while (halfOfArraySize > i2_) {
            // The first halfOfArraySize entries take the first averaged value and the last
            // halfOfArraySize entries the last one.
            processedDataArrays.setAt_updateMinMax(i2_, processedDataArrays.get(halfOfArraySize));// pad edges
            if (processedDataArrays.getProcessedDataSize() - 1 - halfOfArraySize >= 0)
                processedDataArrays.setAt_updateMinMax(processedDataArrays.getProcessedDataSize() - i2_ - 1,
                        processedDataArrays.get(processedDataArrays.getProcessedDataSize() - 1 - halfOfArraySize));// pad end
            i2_++;
        }
        // Last value repeats the previous one.
        processedDataArrays.setAt_updateMinMax(processedDataArrays.getProcessedDataSize() - 1,
                processedDataArrays.get(processedDataArrays.getProcessedDataSize() - 2));

        // The returned buffer's valid length equals the input's valid length.
        return processedDataArrays;
    }


    @Override
    public SensorValues getResults() {
        return mResultsFromBloodPressure;
    }

    /**
     * Fixed-capacity float buffer with an append cursor: lastDataIndexOnArray is the last valid
     * index, -1 when empty, and getProcessedDataSize is one more. Appends stop when the array is
     * full, while the setAt methods write by position.
     */
    public static class SensorData {
        /**
         * m_minSample starts at MAX_VALUE and m_maxSample at MIN_VALUE, so the first tracked
         * sample replaces both.
         */
        static final float MAX_VALUE = 9999999.0f;
        static final float MIN_VALUE = -9999999.0f;
        float m_minSample = MAX_VALUE;
        float m_maxSample = MIN_VALUE;
        private float[] m_dataArray;
        private volatile int lastDataIndexOnArray = -1;

        /**
         * A non-positive size leaves the array null until resize; the outer class reads
         * m_dataArray directly.
         */
        SensorData(int size) {
            lastDataIndexOnArray = -1;
            if (size > 0) {

                setDataArray(new float[size]);

            }
        }

        private void setDataArray(float[] dataArray) {
            this.m_dataArray = dataArray;
        }

        /**
         * Only shrinks: slots after newLastIndex become Float.MAX_VALUE as the cursor steps back;
         * a larger index does nothing.
         */
        public void setSamplesIndex(int newLastIndex) {
            if (newLastIndex < lastDataIndexOnArray && lastDataIndexOnArray > -1) {
                for (int i = lastDataIndexOnArray; i > newLastIndex && i > -1; --i) {
                    m_dataArray[i] = Float.MAX_VALUE;
                    --lastDataIndexOnArray;
                }
            }
        }

        /**
         * Replaces the storage and empties the buffer; on OutOfMemoryError the old array and
         * cursor stay and false is returned.
         */
        boolean resize(int newSize) {
            try {
                setDataArray(new float[newSize]);
                lastDataIndexOnArray = -1;
                return true;
            } catch (OutOfMemoryError exception) {
                return false;
            }
        }

        public float get(int index) {
            return m_dataArray[index];
        }

        /**
         * Min and max change only when add accepted the sample, so a sample dropped by a full
         * buffer leaves them unchanged.
         */
        void add_updateMinMax(float newSample) {
            if (add(newSample)) {
                if (newSample < m_minSample) {
                    m_minSample = newSample;
                }
                if (newSample > m_maxSample) {
                    m_maxSample = newSample;
                }
            }
        }

        /**
         * Returns false and stores nothing once every slot is used.
         */
        boolean add(float newSample) {
            if (lastDataIndexOnArray + 1 < m_dataArray.length) {
                m_dataArray[++lastDataIndexOnArray] = newSample;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Writes without moving the cursor; an index past the end writes the last slot, a negative
         * one writes nothing, yet min and max are updated in every case.
         */
        void setAt_updateMinMax(int index, float newSample) {

            if (newSample < m_minSample) {
                m_minSample = newSample;
            }
            if (newSample > m_maxSample) {
                m_maxSample = newSample;

            }

            if (index > -1) {
                if (index >= m_dataArray.length) {
                    m_dataArray[m_dataArray.length - 1] = newSample;
                } else {
                    m_dataArray[index] = newSample;
                }
            }

        }

        float getMinSampleVal() {
            return m_minSample;
        }

        float getMaxSampleVal() {
            return m_maxSample;
        }

        /**
         * Moves the cursor to the written slot, clamped to the last one, so the valid length
         * becomes index + 1 even if it was larger.
         */
        void setAt(int index, float newSample) {
            if (index > -1) {
                if (index >= m_dataArray.length) {
                    lastDataIndexOnArray = m_dataArray.length - 1;

                } else {
                    lastDataIndexOnArray = index;

                }
                m_dataArray[lastDataIndexOnArray] = newSample;
            }
        }

        public void setMinMaxValues(float minSample, float maxSample) {
            m_minSample = minSample;
            m_maxSample = maxSample;
        }

        /**
         * Writes by position with no clamping, cursor move or min/max update.
         */
        public void SetAtInit(int i, float value) {
            m_dataArray[i] = value;
        }

        /**
         * Array capacity, unlike getProcessedDataSize, which counts valid samples.
         */
        public int getSize() {
            return m_dataArray.length;
        }

        int getProcessedDataSize() {
            return lastDataIndexOnArray + 1;
        }

        /**
         * Keeps the first newSize values, only when newSize is above 1 and below the current
         * length; the cursor is not changed.
         */
        boolean freeUnusedData(int newSize) {
            if (newSize > 1 && newSize < m_dataArray.length) {
                try {

                    float[] tmpArray = new float[newSize];
                    System.arraycopy(m_dataArray, 0, tmpArray, 0, newSize);
                    setDataArray(tmpArray);

                    return true;
                } catch (OutOfMemoryError exception) {
                    return false;
                }
            }
            return false;
        }

        /**
         * Any later array access before resize throws NullPointerException.
         */
        void delete() {
            setDataArray(null);
        }

        public int getLastDataIndexOnArray() {
            return lastDataIndexOnArray;
        }

        public void setLastDataIndexOnArray(int lastDataIndexOnArray) {
            this.lastDataIndexOnArray = lastDataIndexOnArray;
        }
    }
}
