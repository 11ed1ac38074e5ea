package com.talvatra.lab_mate;

class Sensor_TRMS extends Sensor_ComplexFamily
{
	int indexInData;
	int lastDataIndex = 0;    //indicates both the size of the valid data in "data", and the next cell in "data" which is
							  // currently not in use and may be used to get new data point
	int dc_offset = 0;
	boolean gotFirstFrame = false;
	float [] data = new float[12500]; //Maximum 0.3/0.000024 
	float vrms = 0;	
	
	public float calcVal_VoltageTRMS(float currSample, int sampleNumber, float samplesPerSecond)
	{
		float sampleTimeInSec = (1.0f/(samplesPerSecond)); 
		int numOfSamplesInFrame = (int)(0.3f/sampleTimeInSec);
		if(numOfSamplesInFrame < 1)
			numOfSamplesInFrame = 1;

		// Sample number 0 restarts frame collection.
		if(sampleNumber == 0)
		{
			lastDataIndex = 0;
			gotFirstFrame = false;
		}
		
		// Returns 0 until one frame has been collected and the first sum computed.
		if(lastDataIndex < numOfSamplesInFrame) //No full frame yet
		{
			data[lastDataIndex] = currSample;
			++lastDataIndex;
			return 0;
		}
		
		if(lastDataIndex == numOfSamplesInFrame && !gotFirstFrame)
		{
			// Calculate first frame dc
			dc_offset = 0;
			for(int i = 0 ; i < lastDataIndex; ++i)
			{
				dc_offset += data[i];
			}
			dc_offset /= lastDataIndex;
			
			vrms = 0;
			// Calculate first frame vrms values
			for(int i = 0 ; i < lastDataIndex; ++i)
			{
				float currVal = data[i];
				vrms += currVal * currVal;
			}
			indexInData = 0;
			gotFirstFrame = true;
			return 0;
		}		
		
		//Have full frame
		int size  = lastDataIndex;
		// Replaces the oldest sample in the frame and updates the running sum of squares.
		float oldVal = data[indexInData];
		float newVal = currSample;
		
		data[indexInData] = newVal;
		++indexInData;
		if(indexInData >= numOfSamplesInFrame)
		{
			indexInData = 0;
		}
		
		vrms += newVal * newVal;
		vrms -= oldVal * oldVal;
		//VRMS
		if(vrms < 0) //Sanity check
		{
			vrms = 0;
		}
		return (float) (Math.sqrt(vrms / size));
	}

	@Override
	public SensorValues getResults()
	{
		return null;
	}
}
