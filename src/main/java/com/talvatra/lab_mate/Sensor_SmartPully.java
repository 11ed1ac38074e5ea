package com.talvatra.lab_mate;

/**
 * Turns raw pulley samples into speed, distance or acceleration. State is kept between calls, so
 * one instance should serve one sensor stream.
 */
class Sensor_SmartPully extends Sensor_ComplexFamily
{
	private double m_TotalPassedDistanceInWheels = 0;
	private int m_LastSampleIndex = -1;
	private double m_LastTrueValue = -1;
	private double mWheelRadius = EnumSmartPulleyWheelRadius.eSmallWheel.getVal() / 1000.0f;

	private static final float PERIOD_TO_ZERO_RESULT = 0.2F;
    private static final double WHEEL_SLOTS_NUM = 10;

    double[] mLastResults = null;

    int mIndexOfLastResultInArray = -1;
    int mIndexOfLastNonZeroResultInArray = -1;
    double mCurrentSpeedChange = 0;


    public float calcVal_SmartPully(int port, EnumSensors sensId, float sampleData, int currentSampleIndex, float sampleTimePeriod, int valueType)
	{
		boolean isSmartPully;
		float retVal = 0;
		double currentVal = 0;
        if (mLastResults == null) {
            // The buffer spans about 0.2 s of samples. For example, 0.2 / 0.01 s gives 20 slots. A
            // period longer than 0.2 s would truncate to 0, so it is forced to 1. The buffer is
            // sized only on the first call.
            double numOfElements = PERIOD_TO_ZERO_RESULT / sampleTimePeriod;
            if (((int)numOfElements) == 0) {
                numOfElements = 1;
            }
            mLastResults = new double[(int)numOfElements];
        }

		isSmartPully = (sensId == EnumSensors.DT_SMART_PULLEY) ? true : false;

		// A repeated sample index reuses the cached value, so distance is not added twice for the
		// same sample.
		if(currentSampleIndex == m_LastSampleIndex)
		{
			currentVal = m_LastTrueValue;
		}
		else
		{
			if(isSmartPully)
			{
				currentVal = (float)(0.0396 * sampleData); // Convert To RPM
			}
			else
			{
				int sampleAsInt = (int) sampleData;
				// Bits 14-15 hold the prescaler and the low 14 bits the period. For example,
				// 0x4064 gives prescaler 1 and raw 100, so 100 / 1e5 = 0.001 s.
				int rawPeriodValue = sampleAsInt & 0x3FFF; // The first 2 bits of the message belong to the prescaler. Take only period value

				int prescaler = (sampleAsInt & 0xC000) >> 14;
                double rotationPeriod = 0;

				switch(prescaler)
				{
					case 0:
						// prescaler of 8
						rotationPeriod = rawPeriodValue / 1e6;
						break;
					case 1:
						// prescaler of 64
						rotationPeriod = rawPeriodValue / 1e5;
						break;
					case 2:
						// prescaler of 256
						rotationPeriod = rawPeriodValue / 1e4;
						break;
					case 3:
						// prescaler of 1024
						rotationPeriod = rawPeriodValue / 1e3;
				}

                // Calibration is read on every new sample, so a radius change applies from the
                // next sample on.
                CalibrationData userSensorCalibrationValues = LabmatesHandler.getInstance().getUserSensorCalibrationValues(port, sensId);
                if (userSensorCalibrationValues != null) {
                    mWheelRadius = userSensorCalibrationValues.getUserCalibrationPointA() / 1000.0f;
                }
                else {
                    //no calibration value exists - use default
                    mWheelRadius = EnumSmartPulleyWheelRadius.eSmallWheel.getVal() / 1000.0f;
                }

                // A zero period leaves the speed at 0 instead of dividing by zero.
                if (rotationPeriod != 0) {
                    // One slot passes per period, so each period covers a tenth of the
                    // circumference. With radius 0.05, that is 0.0314 per slot, and at 0.01 s that
                    // gives 3.14 per second.
                    currentVal = ((2 * Math.PI * mWheelRadius) / WHEEL_SLOTS_NUM) /
                            rotationPeriod;
                }
			}

            //Result is saved and converted to last matching non-zero result
            currentVal = updateResultToLastNonZero(currentVal);

            // Distance is stored in wheel turns, so case 1 rescales it with the current radius.
            m_TotalPassedDistanceInWheels += (sampleTimePeriod * currentVal) / (2 * Math.PI * mWheelRadius);
			m_LastTrueValue = currentVal;
			m_LastSampleIndex = currentSampleIndex;
		}
		
		// Only types 0, 1 and 2 give a value; any other type returns 0.
		switch(valueType)
		{
			case 0:
				retVal = (float)currentVal;
			break;
			case 1:
				retVal = (float)(2 * Math.PI * mWheelRadius * m_TotalPassedDistanceInWheels); // Distance traveled by the wheel
			break;	
			case 2:
                retVal = (float)getAcceleration(sampleTimePeriod);
			break;
		}
        return retVal;
	}

    /**
     * Ring buffer step. A zero is replaced by the latest non-zero result until that slot is
     * overwritten, about one buffer length later; after that, zeros pass through.
     */
    private double updateResultToLastNonZero(double currentVal) {
        mIndexOfLastResultInArray = (mIndexOfLastResultInArray + 1) % mLastResults.length;

        if (currentVal != 0) {
            //last value is not zero - remember its index
            mIndexOfLastNonZeroResultInArray = mIndexOfLastResultInArray;
        }
        else if (mIndexOfLastNonZeroResultInArray != -1 &&
                mIndexOfLastResultInArray != mIndexOfLastNonZeroResultInArray) {
            //last value is zero - but at least one result is not zero, and there
            //is at least one result in array - convert value to last non-zero value
            currentVal = mLastResults[mIndexOfLastNonZeroResultInArray];
        }
        //else - last value is zero, but all values are zero so nothing needs to be
        // changed

        mCurrentSpeedChange = currentVal - mLastResults[mIndexOfLastResultInArray];
        // This comes after the speed change is taken, because that needs the value from one buffer
        // length earlier (0 until the buffer first fills).
        mLastResults[mIndexOfLastResultInArray] = currentVal;

        return currentVal;
    }

    /**
     * The speed change spans the whole buffer, about 0.2 s. With 20 slots, a change of 0.4 gives 2
     * per second squared.
     */
    private double getAcceleration(float samplesPeriod) {
        int arrLen = mLastResults.length;
        if (arrLen == 1) {
            //only one result is held in the buffer - use the sample period as the time base
           return mCurrentSpeedChange / samplesPeriod;
        }

        return mCurrentSpeedChange / PERIOD_TO_ZERO_RESULT;
    }

	@Override
	public SensorValues getResults()
	{
		return null;
	}

}
