package com.talvatra.lab_mate;

class Sensor_HeartRate extends Sensor_ComplexFamily{

    protected static final int AVGPERIOD =100; //Number of peaks kept for HR averaging

    protected enum EnumHeartRateState {
        en_lookingForPeak,
        en_lookingForMin
    };


    protected int m_CurrentSampleIndex;
    protected double m_CurrentSampleTime;
    protected EnumHeartRateState m_hrState;
    protected int m_NumOfPeaks; //Number of peaks detected
    protected int m_LastPeakIndex;
    protected double m_TimeBetweenSamples;
    protected double m_CurrentFilterdValue;  //The current low pass filtered value of the HR signal
    protected double m_SamplingRate;
    protected double m_MinVal;
    protected int m_CyclicBufferIndex; //Cyclic index for peaks occurence time   buffer
    protected double m_lastPeakTime[] = new double[AVGPERIOD];
    protected int m_MinPulses; //Minimal number of pulses required for to calculate HR average

    protected double m_THR ;   //Difference between peak and mininum required to be identified a peak
    protected static final double THRESHOLD =5;  //Difference between peak and mininum required to be identified a peak

    protected double m_Tau ;   //Decay constant for the L.P. filter
    protected int m_DeadTime;  //Number of seconds that indicate of no peaks should cause HR field reset

    /**
     * Peaks closer than this to the last accepted one are dropped, so rates above 120 per minute
     * are never counted.
     */
    protected static final float WINDOW =0.5f;  //Time window number of seconds that no peak is considered as detection

    protected double m_DefaultValue;
    protected double m_LatestHR;
    protected double m_DecayFactor;
    protected double m_InputFactor;
    protected double m_MaxPeak;


    //---------------------------------------------------------------------------------
    Sensor_HeartRate(float SampleTime)
    {

        resetHeartRateVariables(SampleTime);


    }// Sensor_HeartRate()


    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    private void resetHeartRateVariables(float SampleTime)
    {


        int i= 0;

        m_hrState               = EnumHeartRateState.en_lookingForPeak;
        m_CyclicBufferIndex     = 0;
        m_CurrentSampleTime     = 0;
        m_NumOfPeaks            = 0;
        m_LastPeakIndex         = 0;
        m_CurrentFilterdValue   = 0;
        m_CurrentSampleIndex    = 0;
        m_MinVal                = 0;
        m_MinPulses             = 2;

        m_THR                   = THRESHOLD;   //Difference between peak and mininum required to be identified a peak
        m_Tau                   = 0.05;   //Decay constant for the L.P. filter
        m_DeadTime              = 2;  //Number of seconds that indicate of no peaks should cause HR field reset

        m_DefaultValue          = 0;


        for(i=0; i< AVGPERIOD;i++)
        {
            m_lastPeakTime[i] = m_CurrentSampleTime;

        }


        m_LatestHR = m_DefaultValue;
        m_DecayFactor = 0;
        m_InputFactor = 0;

        m_MaxPeak = 0;



        m_LatestHR = m_DefaultValue;


        m_TimeBetweenSamples = SampleTime;
        m_SamplingRate = 1.0f/SampleTime;


        //Calculate the filter coefficients
        m_DecayFactor          = Math.exp(-1.0/(m_SamplingRate*m_Tau));
        // Single-pole low-pass coefficients that sum to 1, so a steady input passes at full level.
        // With SampleTime 0.01 s the rate is 100, the decay exp(-0.2) is about 0.819 and the input
        // factor about 0.181.
        m_InputFactor          = 1.0-m_DecayFactor;


    }//resetHeartRateVariables()

    /**
     *
     * @param dInputValue: The raw sensor sample
     */
    //---------------------------------------------------------------------------------
    public float CalcLabMateHeartRateAnalog(double dInputValue, int UnitToShow)
    {
        float fpRetVal;
        // This unit returns the scaled raw value without advancing the detector, so sample index,
        // time and peak state stay as they were. 4095 gives 3.0.
        if(UnitToShow == 1)
        {
            //Gained unit: scale the raw 12-bit value to the 0-3 range
            fpRetVal = (((float)dInputValue * 3 )/ 4095);
            return fpRetVal;
        }



        //Time of the previous sample, where a detected peak actually occurred
        double dPrevSampleTime = m_CurrentSampleTime;
        // Uses the index before incrementing, so the first sample is at time 0. A peak is only
        // recognised one sample later, which is why dPrevSampleTime is stored as its time.
        m_CurrentSampleTime = m_TimeBetweenSamples*m_CurrentSampleIndex;   //Calculate current sampling time



        m_CurrentSampleIndex++; //Increment sampling time index

        //Reset HR statistics after dead time of no peaks
        if (m_NumOfPeaks > 0)  if(m_CurrentSampleTime - m_lastPeakTime[(m_CyclicBufferIndex + AVGPERIOD - 1) % AVGPERIOD] > m_DeadTime)
        {
            // More than m_DeadTime seconds have passed since the newest stored peak. Filling every
            // slot with the current time makes the next peak wait WINDOW from this moment.
            m_NumOfPeaks        = 0;
            m_CyclicBufferIndex = 0;
            int index;
            for(index =0; index<AVGPERIOD; index++)
            {
                m_lastPeakTime[index] = m_CurrentSampleTime;
            }

            m_MinVal            = 0;
            m_LatestHR             = m_DefaultValue;
        }

        double dPrevFilterValue = m_CurrentFilterdValue;
        m_CurrentFilterdValue = (m_DecayFactor*m_CurrentFilterdValue) + (m_InputFactor*dInputValue);    //Calculate current filtered value


        switch(m_hrState)
        {

            case en_lookingForPeak:
                //If previous value was bigger than the first we have a peak
                if(m_CurrentFilterdValue <= dPrevFilterValue)
                {
                    // Slot of the last accepted peak, wrapping to the end when the index is 0.
                    // Before any peak every slot holds time 0.
                    m_LastPeakIndex = m_CyclicBufferIndex - 1;

                    if (m_LastPeakIndex < 0)
                    {
                        m_LastPeakIndex = AVGPERIOD - 1;
                    }

                    //If a time larger than WINDOW is found from the last peak , and the peak has a height larger
                    //than the threshold have found a valid peak

                    if ( (dPrevSampleTime - m_lastPeakTime[m_LastPeakIndex] > WINDOW) && (( dPrevFilterValue - m_MinVal)>  m_THR))
                    {
                        m_NumOfPeaks ++;
                        m_lastPeakTime[m_CyclicBufferIndex] = dPrevSampleTime;
                        m_CyclicBufferIndex++;

                        if (m_CyclicBufferIndex >= AVGPERIOD)
                        {
                            m_CyclicBufferIndex = 0;
                        }

                        // After 102 peaks the slot at m_CyclicBufferIndex holds the oldest of the
                        // 100 stored times, which span 99 intervals: 99 beats over 79.2 s give 75
                        // per minute. Before that, intervals are counted from slot 1, skipping the
                        // first peak: with 5 peaks, slot 1 at 1.8 s and the newest at 4.2 s, 3 ×
                        // 60 / 2.4 gives 75.
                        if( (m_NumOfPeaks - m_MinPulses) >= AVGPERIOD )
                        {
                            // Update heart-beat every peak.
                            m_LatestHR = ((AVGPERIOD - 1)*60)/(dPrevSampleTime- m_lastPeakTime[m_CyclicBufferIndex ] );

                        }
                        else
                            if(m_NumOfPeaks  > m_MinPulses)
                            {
                                // Update heart-beat every peak.
                                m_LatestHR = ((m_NumOfPeaks-m_MinPulses)*60)/(dPrevSampleTime- m_lastPeakTime[m_MinPulses-1 ] );
                            }

                    }


                    // Set whether or not the peak was accepted.
                    m_hrState = EnumHeartRateState.en_lookingForMin; //switch to looking for minimum

                }

                break;
            case en_lookingForMin:
                if(m_CurrentFilterdValue > dPrevFilterValue) {

                    m_hrState = EnumHeartRateState.en_lookingForPeak;
                    m_MinVal = dPrevFilterValue;

                    if(m_MaxPeak > m_MinVal)
                    {
                        m_THR = (m_MaxPeak - m_MinVal)/5.0;	//Adjust THR dynamically
                    }
                    // A threshold under 10 falls back to THRESHOLD, so m_THR is either 5 or at
                    // least 10.
                    if(m_THR <10)
                    {
                        m_THR = THRESHOLD;
                    }

                }
                break;

        }//switch(m_hrState)

        //Report the results in the return argument

        m_LatestHR = (int)m_LatestHR;
        // The rate is truncated to whole beats per minute and stays stored that way.
        return ((float)m_LatestHR);



    }// CalcLabMateHeartRateAnalog()


    @Override
    public SensorValues getResults() {
        return null;
    }

}
