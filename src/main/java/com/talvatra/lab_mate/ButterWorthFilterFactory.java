/*
 * Builds a sixth-order low-pass IIR filter as three cascaded second-order sections, one per entry
 * in COEFFICIENTS. createFilter rejects cutoffs above half the sample rate. generateCoef turns the
 * prewarped cutoff into three gains per section. filter then pushes one sample at a time through
 * the sections, using angRes as shared input and output history.
 */
package com.talvatra.lab_mate;

import java.lang.reflect.Array;

class ButterWorthFilterFactory {

    private static final double []COEFFICIENTS = {1.9318516526, Math.sqrt(2), 0.5176380902};

    static ButterWorthFilter createFilter(double f_cut, double f_sample)
    {
        // A cutoff exactly at half the sample rate is still accepted; for example, f_sample 100
        // allows f_cut 50 but returns null for 51.
        if(f_cut > f_sample/2)
        {
            return null;
        }

        return  new ButterWorthFilter(f_cut, f_sample);
    }

    private static double[][] generateCoef(double f_cut, double f_sample)
    {
        double[][] K = new double[COEFFICIENTS.length][COEFFICIENTS.length];
        // Prewarps the cutoff for the bilinear transform; f_cut = f_sample/4 gives w_0 = tan(pi/4)
        // = 1, and the next line holds its square.
        double w_0 = Math.tan(Math.PI*f_cut/f_sample);
        double sqrt_w_0 = w_0*w_0;

        for(int i=0; i< COEFFICIENTS.length; i++)
        {
            // Worked example with w_0 = 1 and COEFFICIENTS[1] = sqrt(2): the denominator is 3.414,
            // so the gains are 0.293, 0 and 0.172.
            double denominator =  1 + COEFFICIENTS[i]*w_0 + sqrt_w_0;

            K[i][0] = sqrt_w_0/(denominator);
            K[i][1] = (2*sqrt_w_0-2)/(denominator);
            K[i][2] = (1 - COEFFICIENTS[i]*w_0 + sqrt_w_0)/(denominator);
        }

        return K;
    }


   static  class ButterWorthFilter{

        private final double[][] coefficients;
        /**
         * Row 0 holds the last three inputs and row m+1 the last three outputs of section m, hence
         * one more row than there are sections; index 0 is the newest value.
         */
        private double[][] angRes = new double[1+ COEFFICIENTS.length][COEFFICIENTS.length];
        private boolean isFirstInput = true;

        private ButterWorthFilter(double cutFreq, double f_sample)
        {
            coefficients = generateCoef(cutFreq, f_sample);
        }

        double filter(double input)
        {
            // Each section's gains sum to unity at zero frequency, 4*K0 = 1 + K1 + K2, so seeding
            // every history slot with the first input makes the first output equal that input
            // instead of rising from zero.
            if(isFirstInput)
            {
                for (double[] anAngRes : angRes)
                    for (int j = 0; j < COEFFICIENTS.length; j++)
                    {
                        anAngRes[j] = input;
                    }
                isFirstInput = false;

            }
            else {
                angRes[0][2] = angRes[0][1];
                angRes[0][1] = angRes[0][0];
                angRes[0][0] = input;
            }

            IIR_calc(angRes);

            return angRes[angRes.length -1][0];
        }

        private void IIR_calc(double[][] angRes)
        {
            for (int m = 0; m < coefficients.length; m++)
            {
                // Computes y = K0*(x0 + 2*x1 + x2) - K1*y1 - K2*y2, where y1 and y2 are read from
                // row m+1 before it is shifted below.
                double output =  coefficients[m][0] * (angRes[m][0]  + 2* angRes[m][1] +  angRes[m][2])
                        - coefficients[m][1] * angRes[m + 1][0]
                        - coefficients[m][2] * angRes[m + 1][1];

                // shift the history of the next stage and store the new output
                angRes[m + 1][2] = angRes[m + 1][1];
                angRes[m + 1][1] = angRes[m + 1][0];
                // Section m+1 reads this freshly shifted row as its input on the next iteration,
                // so the sections must run in ascending order.
                angRes[m + 1][0] = output;
            }
        }
    }
}
