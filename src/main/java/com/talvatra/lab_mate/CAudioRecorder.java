/*
 * Records 16-bit mono microphone audio at 44100 Hz on a background thread that reads one sample at
 * a time into a ring buffer covering 0.2 s. Callers can take the newest sample, scaled so
 * Short.MAX_VALUE maps to 1.5. They can also take numberOfValues samples picked at a fixed spacing
 * from a read position that carries over between calls. getDecibelLevel feeds raw samples to
 * Sensor_Sound while holding mSoundSensorSync. start must succeed before any read returns data,
 * and stop ends the reader before releasing the recorder.
 */
package com.talvatra.lab_mate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class CAudioRecorder {

    private static final float COLLECT_BUFFER_PERIOD_IN_SECONDS = 0.2f;
    private static final int RECORDER_SAMPLERATE_PER_SECOND = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private final int mRecorderBufferSize;
    /**
     * 44100 * 0.2 gives a ring buffer of 8820 samples.
     */
    private static final int BUFFER_SIZE_dB = (int)(RECORDER_SAMPLERATE_PER_SECOND * COLLECT_BUFFER_PERIOD_IN_SECONDS);
    private final float maxNewAmplitude = 1.5f;

    private AudioRecord mRecorder = null;
    private Sensor_Sound mSoundSensor;
	private AmplitudeReader amplitudeReader;

    private double mTotalSqureValues = 0;

    private int mNumberOfSamplesPerMilli = 0;

    private float mTimeInterval = 0.1f;

    public CAudioRecorder() {
        mSoundSensor = null;

        mRecorderBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE_PER_SECOND, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        // 44100 / 1000 = 44.1 truncates to 44, so every position jump computed from it is slightly
        // short of real time.
        mNumberOfSamplesPerMilli = (int) ((float) RECORDER_SAMPLERATE_PER_SECOND / (float) 1000);
    }

    /**
     * Fractional ring-buffer position where the next multi-sample packet starts; null until the
     * first packet is taken.
     */
    private Float mLastCollectPosition = null;

    private short[] mAplitudeBuffer ;

    private int mAplitudeBufferWriteIndex = 0;

    public boolean start(float timeInterval, boolean useSoundSensor) {
        mTimeInterval = timeInterval;

        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE_PER_SECOND,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, mRecorderBufferSize);

        // When initialization fails, false is returned and no reader thread or buffer is created.
        if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            mRecorder.startRecording();

            // The buffer must exist before AmplitudeReader is constructed, because its constructor
            // writes the first sample into it.
            mAplitudeBuffer  = new short[BUFFER_SIZE_dB];
            amplitudeReader = new AmplitudeReader();
            mTotalSqureValues = 0;
            // The same lock guards getDecibelLevel and stop, so the sensor is never swapped while
            // a dB calculation is using it.
            synchronized(mSoundSensorSync) {
                if(useSoundSensor)
                    mSoundSensor = new Sensor_Sound(EnumSensors.DEVICE_INTERNAL_SOUND, timeInterval);
                else
                    mSoundSensor = null;
            }
            amplitudeReader.start();
        } else {
            return false;
        }

        return true;
    }

    private Object mSoundSensorSync = new Object();
    public void stop() {
        // The reader is cancelled and has ended before the recorder is released.
        if (amplitudeReader != null) {
			amplitudeReader.cancel();
			try {
				amplitudeReader.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the reader is still dropped and the recorder
				// released.
				Thread.currentThread().interrupt();
			}
			amplitudeReader = null;
        }

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        synchronized(mSoundSensorSync) {
            mSoundSensor = null;
        }
    }

    private class AmplitudeReader extends Thread {

        /**
         * volatile so cancel, called from another thread, is seen by the run loop.
         */
        private volatile boolean b_keepRunning = true;
        private short mPureLastAmplitude = -1;
        private short[] mLastAmplitudeBuffer = new short[1];

        /**
         * Runs on the thread calling start; a NullPointerException from a missing recorder is
         * swallowed and the buffer is simply left empty.
         */
        AmplitudeReader(){
            try {
                //read first value from device so bufer will not be empty
                short tValue = readOneValue();
                mAplitudeBuffer[mAplitudeBufferWriteIndex++] = tValue;
            }
            catch (NullPointerException e) {}
        }

        private short readOneValue() throws NullPointerException {
            short tValue = 0;
            int numberOfRead;
            // Blocking read of a single sample; any result other than 1 (0 or a negative error
            // code) yields 0.
            numberOfRead = mRecorder.read(mLastAmplitudeBuffer, 0, mLastAmplitudeBuffer.length);
            if(numberOfRead == 1) {
                tValue = mLastAmplitudeBuffer[0];
            }
            return tValue;
        }

        @Override
        public void run() {
            while(b_keepRunning) {
                try {
                    mPureLastAmplitude = readOneValue();
                    // Wraps before writing, so after a write the index can equal the length; for
                    // example, writing slot 8819 leaves 8820, which the next pass turns into 0.
                    mAplitudeBufferWriteIndex = mAplitudeBufferWriteIndex % mAplitudeBuffer.length;
                    mAplitudeBuffer[mAplitudeBufferWriteIndex++] = mPureLastAmplitude;
                }
                catch (NullPointerException e) {
                    // A null recorder ends the loop instead of crashing the thread.
                    b_keepRunning = false;
                }
            }
        }

        private void cancel() {
            b_keepRunning = false;
        }

        private float getLastAmplitude() {
            // Example: a raw value of 16384 becomes about 16384 * 1.5 / 32767 = 0.75.
            return mPureLastAmplitude * (maxNewAmplitude / (float)Short.MAX_VALUE);
        }

        private boolean getAmplitudesForPacket(int numberOfValues,
                                               float[] amplitudes, boolean ForSoundCalc) {
            float packetTimerIntervalInMills = mTimeInterval * 1000f;
            // numberOfValues cancels out, so the jump is samplesPerMilli * interval in ms; at 0.1
            // s that is 44 * 100 = 4400 samples.
            float positionJumpBetweenReads = ((float)mNumberOfSamplesPerMilli * (packetTimerIntervalInMills * (float)numberOfValues)) / (float)numberOfValues;
            
            if(mLastCollectPosition == null) {
                // The first packet starts numberOfValues jumps behind the writer; with the write
                // index at 5000, two values and 0.1 s, 5000 - 8800 = -3800 becomes 5020.
                mLastCollectPosition = mAplitudeBufferWriteIndex - (mNumberOfSamplesPerMilli * (packetTimerIntervalInMills * (float)numberOfValues));
                if(mLastCollectPosition < 0) {
                    mLastCollectPosition += mAplitudeBuffer.length;
                }
            }
            float currentPosition = mLastCollectPosition ;
            for(int i = 0; i < numberOfValues; i++) {
                // The fractional position is truncated to pick a slot.
                amplitudes[i] = (float)mAplitudeBuffer[(int) currentPosition];
                if(!ForSoundCalc) {
                    amplitudes[i] = amplitudes[i] * (maxNewAmplitude / (float)Short.MAX_VALUE);
                }
                currentPosition += positionJumpBetweenReads;
                // Float modulo wraps the position; 5020 + 4400 = 9420 becomes 600.
                currentPosition = currentPosition % mAplitudeBuffer.length;
            }
            mLastCollectPosition = currentPosition;
            return true;
        }
    }

    public boolean getAmplitude(int numberOfValues, float[] amplitudes) {
		
        // Returns false when nothing is recording, the array is null, or it is shorter than the
        // request.
        if(amplitudeReader != null && amplitudes != null && amplitudes.length >= numberOfValues) {
            if(numberOfValues == 1) {
                amplitudes[0] = amplitudeReader.getLastAmplitude();
            }
            else {
                amplitudeReader.getAmplitudesForPacket(numberOfValues, amplitudes, false);
            }
        }
        else {
            return false;
        }

        return true;
    }

    private boolean getAmplitudeForSoundCalc(int numberOfValues, float[] amplitudes) {
        if(amplitudeReader != null && amplitudes != null && amplitudes.length >= numberOfValues) {
            if(numberOfValues == 1) {
                // Raw, unscaled sample, because the dB calculation works on PCM values.
                amplitudes[0] = amplitudeReader.mPureLastAmplitude;
            }
            else {
                amplitudeReader.getAmplitudesForPacket(numberOfValues, amplitudes, true);
            }
        }
        else {
            return false;
        }
        return true;
    }

    public void getDecibelLevel(int numberOfValues, float[] db) {
        synchronized(mSoundSensorSync) {
            // On any failure the whole db array is zeroed, not just the first numberOfValues
            // entries.
            if (mSoundSensor != null && getAmplitudeForSoundCalc(numberOfValues, db)) {
                mSoundSensor.CalcSoundSensor_dBSPL(numberOfValues, db);
            } else {
                Arrays.fill(db, 0.0f);
            }
        }
    }
}
