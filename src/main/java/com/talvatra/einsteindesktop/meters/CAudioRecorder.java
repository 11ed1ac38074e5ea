package com.talvatra.einsteindesktop.meters;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 16-bit mono PCM at 44100 Hz from the microphone on a background thread. Amplitudes are
 * exposed scaled to about ±1.5.
 */
public class CAudioRecorder {

    // constant is used to set range for signal being read within set values
    private final float maxNewAmplitude = 1.5f;
    private int minBufferSize;
    private AudioRecord recorder = null;
    private AmplitudeReader amplitudeReader;

    /**
     * Full scale of a 16-bit sample.
     */
    private final short currentMaxAmplitude = 32767;

    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    CAudioRecorder() {
        minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    }


    public void start() {
        // The buffer is sized at double the platform minimum.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, minBufferSize * 2);
        // The recorder must be assigned before AmplitudeReader is constructed, because the
        // reader's constructor reads from it.
        recorder.startRecording();
        amplitudeReader = new AmplitudeReader();
        amplitudeReader.start();
    }

    public void stop() {
        // stop the thread
        if (amplitudeReader != null) {
            // The reader thread is stopped and joined before the recorder is released, so no read
            // runs against a released recorder.
            amplitudeReader.cancel();
            try {
                amplitudeReader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            amplitudeReader = null;
        }
        //stop the recording
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     *
     * @return last amplitude scaled to the set range, or -1 when not recording
     */
    float getLastAmplitude() {
        if (amplitudeReader != null)
            return getAmplitudeInSetRange(amplitudeReader.getLastAmplitude());

        return -1;
    }

    /**
     *
     * @return amplitude for the currently available samples, or -1 when not recording
     */
    float getLastAmplitude_AndMarkAsFirst() {
        if (amplitudeReader != null)
            return amplitudeReader.getLastAmplitude_AndMarkAsFirst();

        return -1;
    }

    /**
     * Frequency should be higher then 0. Attempts of getting amplitude more frequently than request period
     * will result in repetitive last amplitude
     *
     * @param frequency defined in Hertzes e.g. 1kHz
     * @return amplitude scaled to the set range, or -1 when not recording
     */
    float getAmplitude(float frequency) {
        // ignore to avoid possible exception, should also never happen.
        if (frequency == 0)
            return 0;

        if (amplitudeReader != null)
            return amplitudeReader.getAmplitude(1.0 / frequency);

        return -1;
    }

    double lastDbVal = 0;

    /**
     * Returns the power in the given buffer in decibels
     *
     * @param buffer the buffer
     * @param offset index of the first value to use
     * @param readSize the number of values to use, starting from offset
     *
     * @return the power
     */
    double bufferToDb(short[] buffer, int offset, int readSize) {
        double amplitude = 0;
        double power = 0;
        double defaultAmplitudeAdjustment = Math.pow(10, -9) * 2; // for logarithmic function

        for (int i = 0; i < readSize; i++) {
            amplitude += buffer[offset + i];
            power += buffer[offset + i] * buffer[offset + i];
        }
        // This is the sum of squared deviations from the mean. Divided by readSize and by 32767²,
        // it becomes the variance relative to full scale. Example: a zero-mean ±32767 square wave
        // gives 1, i.e. 10 * log10(5e8) ≈ 87 dB.
        double noiseZero = power - amplitude * amplitude / readSize;
        noiseZero /= readSize;
        noiseZero /= currentMaxAmplitude * currentMaxAmplitude;
        // Silence or a constant signal would give log10(0), so the previous value is returned
        // instead.
        if (noiseZero == 0) {
            return lastDbVal;
        } else {
            lastDbVal = 10 * Math.log10(noiseZero / defaultAmplitudeAdjustment);
        }
        return lastDbVal;
    }


    /**
     * Returns the root mean square of the given buffer - essentially the quadratic mean power
     * in the given buffer
     */
    double bufferToRMS(short[] buffer) {
        double power = 0;
        for (short sample : buffer) {
            power += sample * sample;
        }
        return Math.sqrt(power / buffer.length);
    }

    /**
     * @param rawAmplitude amplitude from set range <-32768, 32767>
     * @return amplitude scaled by maxNewAmplitude / currentMaxAmplitude
     */
    float getAmplitudeInSetRange(short rawAmplitude) {
        // Example: 32767 maps to 1.5, and -32768 to about -1.50005.
        return rawAmplitude * (maxNewAmplitude / currentMaxAmplitude);
    }

    float getDecibelLevel() {
        return -1;
    }

    class AmplitudeReader extends Thread {

        volatile boolean b_keepRunning = true;
        boolean b_firstIteration = true;
        private byte[] lastAmplitudes = new byte[4];
        private short s_lastAmplitude = 0;
        CCyclicBuffer cyclicBuffer;
        private double reminder = 0;

        AmplitudeReader() {
            // 44100 * 5 * 2 equals 5 seconds of 2-byte samples at the recording rate.
            cyclicBuffer = new CCyclicBuffer(44100 * 5 * 2, 2);
            try {
                recorder.read(lastAmplitudes, 0, 2);
                s_lastAmplitude = CCyclicBuffer.byteToShort(lastAmplitudes[1],
                        lastAmplitudes[0]);
                cyclicBuffer.WriteCycliceBuffer(2, 0, lastAmplitudes);
            } catch (NullPointerException e) {
                // -1 marks that there was no recorder to read from.
                s_lastAmplitude = -1;
            }
        }

        @Override
        public void run() {
            setName("AmplitudeReader");
            // Completes the first 4-byte block from byte 2. After that, the loop reads two samples
            // per pass, and s_lastAmplitude is taken from the later one.
            recorder.read(lastAmplitudes, 2, lastAmplitudes.length - 2);
            cyclicBuffer.WriteCycliceBuffer(lastAmplitudes.length - 2, 2, lastAmplitudes);
            s_lastAmplitude = CCyclicBuffer.byteToShort(
                    lastAmplitudes[lastAmplitudes.length - 1],
                    lastAmplitudes[lastAmplitudes.length - 2]);
            while (b_keepRunning) {
                try {
                    recorder.read(lastAmplitudes, 0, lastAmplitudes.length);
                    cyclicBuffer.WriteCycliceBuffer(
                            lastAmplitudes.length,
                            0, lastAmplitudes);
                    s_lastAmplitude = CCyclicBuffer.byteToShort(
                            lastAmplitudes[lastAmplitudes.length - 1],
                            lastAmplitudes[lastAmplitudes.length - 2]);
                } catch (NullPointerException e) {
                    // A null recorder ends the loop instead of ending the thread with an
                    // exception.
                    b_keepRunning = false;
                }
            }
        }

        public void cancel() {
            b_keepRunning = false;
            try {
                // amplitudeReader is this same thread, so cancel must be called from another
                // thread, or join never returns.
                amplitudeReader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        short getLastAmplitude() {
            return s_lastAmplitude;
        }

        float getLastAmplitude_AndMarkAsFirst() {
            int amountOfBytesAvilable = cyclicBuffer.amountOfBytesAvilable();
            // Fewer than 2 bytes is not a whole sample.
            if (amountOfBytesAvilable < 2)
                return getAmplitudeInSetRange(s_lastAmplitude);

            return getAmplitude((amountOfBytesAvilable / 2) / (double) RECORDER_SAMPLERATE);
        }

        /**
         * Reads the sample lying the given period of time ahead in the cyclic buffer.
         * If nothing can be read, the last amplitude is returned instead.
         *
         * @param timeFromLastQuery time in seconds defining how many samples will
         *                          be covered e.g. 0.1 -> 10Hz
         * @return amplitude scaled to the set range
         */
        float getAmplitude(double timeFromLastQuery) {
            byte[] lastByte;
            // Example: at 1 kHz the period is 44.1 samples. 44 are used and 0.1 is carried over.
            // Once the carry exceeds 1, one extra sample is added, so the average stays near 44.1.
            int sampleCount = (int) (timeFromLastQuery * RECORDER_SAMPLERATE);

            reminder += timeFromLastQuery * RECORDER_SAMPLERATE - sampleCount;

            if (reminder > 1) {
                sampleCount += 1;
                reminder -= 1;
            }

            // At least one sample is used, so the byte offset (sampleCount - 1) * 2 is never
            // negative.
            sampleCount = sampleCount == 0 ? 1 : sampleCount;
            lastByte = cyclicBuffer.ReadCycliceBuffer_Short(sampleCount * 2 - 2);
            // null means the buffer cannot serve that offset, so the last amplitude is returned.
            if (lastByte == null)
                return getAmplitudeInSetRange(s_lastAmplitude);
            short summedAmplitude = CCyclicBuffer.byteToShort(lastByte[1], lastByte[0]);

            return getAmplitudeInSetRange(summedAmplitude);
        }
    }
}
