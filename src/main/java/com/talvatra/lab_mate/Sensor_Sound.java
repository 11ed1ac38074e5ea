package com.talvatra.lab_mate;

import java.util.Arrays;

/**
 * Keeps a sliding window of squared samples and a running sum, and converts their mean to dB.
 */
class Sensor_Sound extends Sensor_ComplexFamily
{
	private float[] mDataBuffer = null;
	boolean mReceivedFirstFrame = false;
	private float mDcOffset = 0;
	int mWriteDataIndex = 0;
	
	float mTotalSqureValues = 0;
	private EnumSensors mSensorId;

	public Sensor_Sound(EnumSensors sensId, float deltaTimeBetweenSamplesInSec)
	{
		mSensorId = sensId;
		mReceivedFirstFrame = false;
		mWriteDataIndex = 0;
        if (deltaTimeBetweenSamplesInSec > 0) {
            // The window holds about 0.125 s of samples. A non-positive interval leaves the buffer
            // null, and both methods then yield only zeros.
            mDataBuffer = new float[(int)(0.125f / deltaTimeBetweenSamplesInSec)]; //faster respond
        }
	}
	
	
	float CalcSoundSensor_dBSPL(float value)
	{
		// 20*Log(sqrt(AVG(x*x) - (AVG(x)*AVG(x)))) not used because most values here are negative 

		//Adjust from 12 bit to 16 bit representation, since the sound uses ADC
		float result = 0;

        if (mDataBuffer == null)
        {
            return result;
        }

		result = value / 1365.0f;
		
		if(!mReceivedFirstFrame)
		{
            // The DC offset is the mean of the first window and stays fixed after that.
            mDcOffset += result;
			
			mDataBuffer[mWriteDataIndex++] = result;
			if(mWriteDataIndex == mDataBuffer.length)
			{
				mReceivedFirstFrame = true;
                mDcOffset /= mDataBuffer.length;
				
				// Stored raw samples become squared deviations here, so the running sum matches
				// what the later branch adds.
				for(int i = 0; i < mDataBuffer.length; ++i)
				{
					mDataBuffer[i] -= mDcOffset;
					mDataBuffer[i] *= mDataBuffer[i];
					mTotalSqureValues += mDataBuffer[i];
				}
			}
		}
		else
		{
            result = result - mDcOffset;
			float currVal = result * result;
			// The index is left equal to the length after the first frame, so it must wrap before
			// use.
			mWriteDataIndex %= mDataBuffer.length;
			// The oldest square is removed before it is overwritten, so the sum always equals the
			// buffer total.
			mTotalSqureValues -= mDataBuffer[mWriteDataIndex];
			mDataBuffer[mWriteDataIndex++] = currVal;
			mTotalSqureValues += currVal;
		}
		
		if(!mReceivedFirstFrame)
		{
			// In order to not show big values in the beginning, before we have
            // enough values to calculate the result, return 0
			return 0;
		}
		
		if( mSensorId != EnumSensors.EN_SOUND_65_110_DB)
		{
			return (float) (94 + (10 * Math.log10(mTotalSqureValues / mDataBuffer.length)) - 15); // Mic is reffered to 94dB, -15 dB because the mic does not detect 85 Frequencies.
		}
		else
		{
			return (float) (94 + (10 * Math.log10(mTotalSqureValues / mDataBuffer.length)) + 14); // Mic is reffered to 94dB, Get's a 14dB boost in order to get voltage reading from 65dB to 110dB.
		}
		
	}

    /**
     * Overwrites data in place with dB values and does not remove a DC offset. Samples before the
     * window fills become 0; the sample that completes the window already gets a value.
     */
    void CalcSoundSensor_dBSPL(int currSamplesReceived, float[] data)
    {
        float result = 0;

        if (mDataBuffer == null)
        {
            Arrays.fill(data, result);

            return;
        }

        for(int i = 0; i < currSamplesReceived; ++i)
        {
            if(!mReceivedFirstFrame)
            {
                mDataBuffer[mWriteDataIndex] = data[i] * data[i];
                mTotalSqureValues += mDataBuffer[mWriteDataIndex];
                mWriteDataIndex++;
                data[i] = 0;
                if(mWriteDataIndex < mDataBuffer.length)
                {
                    continue;
                }
                else
                {
                    mReceivedFirstFrame = true;
                }
            }
            else
            {
                mWriteDataIndex %= mDataBuffer.length;
                mTotalSqureValues -= mDataBuffer[mWriteDataIndex];
                mDataBuffer[mWriteDataIndex] = data[i] * data[i];
                mTotalSqureValues += mDataBuffer[mWriteDataIndex];
                mWriteDataIndex++;
            }

            // A zero sum would make log10 return negative infinity.
            if(mTotalSqureValues == 0)
            {
                data[i] = 0;
            }
            else
            {
                //For sound abs(value) can be passed.
                data[i] = (float) (104 + (20 * Math.log10(Math.abs(Math.sqrt(mTotalSqureValues / mDataBuffer.length)) / 32768.0)));
            }
        }
    }

	@Override
	public SensorValues getResults()
	{
		return null;
	}	
}
