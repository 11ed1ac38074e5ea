/*
 * Maps sensor IDs reported by the logger to the IDs used on the current device. The private
 * constructor builds a table once that keys each input ID to a string of three output IDs joined
 * by '#'. The three fields serve non-Einstein tablets, Einstein 1, and Einstein 2 or T2.
 * getOutputId picks the field that matches the tablet type reported by LabmatesHandler.
 */
package com.talvatra.einsteindesktop.labmate;

import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.LabmatesHandler;

import java.util.HashMap;

public class SensorIDConverter {
    HashMap<Integer,String> mHash = new HashMap<Integer,String>();
    private static SensorIDConverter sInstance = null;

    /**
     * Parallel arrays of 20 entries: position i here lines up with position i in each output
     * array, so all four must keep the same length and order.
     */
    private static final int inputSensorIds[] = {7, 8, 6, 5, 4, 3, 2, 1, 84, -103, -101, -102, -104, -105, -100,
                                                 5632, 5888, 4352, 4096, 4608};


    private static String LABMATE_HEADER = "LABMATE";
    private static String T1_HEADER      = "T1_HEADER";
    private static String T2_HEADER      = "T2_HEADER";

    /**
     * An output of -1 means the input ID has no mapping on that device type.
     */
    private static final int outputIds_4_LM[] =  {  7, 8, 6, 5, 4, 3, 2, 1, 84, -103, -101, -102, -104, -105, -100,
                                                    -1, 6, 2, 3, -1 };


    private static final int outputIds_4_T1[] =  {  7, 8, 6, 5, 4, 3, 2, -1, 84, -103, -101, -102, -104, -1, -100,
                                                    -1, 6, 2, 3, -1 };

    private static final int outputIds_4_T2[] =  {  -1, -1, 5888, 5888, 5888, 4096, 4352, -1, 84, -103, -101, -102, -104,
                                                    -105, -100, 5632, 5888, 4352, 4096, 4608 };

    public static void printLUT(){
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(System.getProperty("line.separator"));
        for ( int i= 0; i < inputSensorIds.length; ++i){
            sb.append(inputSensorIds[i] + ", " +outputIds_4_LM[i] + ", " + outputIds_4_T1[i] + ", " + outputIds_4_T2[i]);
            sb.append(System.getProperty("line.separator"));
        }
        sb.append(System.getProperty("line.separator")).append("{");

    }

    private void build(){
        for ( int i= 0; i < inputSensorIds.length; ++i){
            // For example, input 5632 at index 15 is stored as "-1#-1#5632".
            String val = String.format("%d#%d#%d", outputIds_4_LM[i], outputIds_4_T1[i], outputIds_4_T2[i]);
            mHash.put(inputSensorIds[i], val);
        }
    }

    private SensorIDConverter()
    {
        build();
    }

    public int getOutputId(int mLoggerSensorID){

        if (mHash == null) {
            return -1;
        }


        String val = mHash.get(mLoggerSensorID);

        if (val == null){
            // IDs missing from the table are returned unchanged, e.g. 9 gives 9.
            return (int)(mLoggerSensorID);
        }

        String vals[] = val.split("#");

        int res =  -1;

        if (val != null) {
             // Non-Einstein devices use field 0, Einstein 1 uses field 1, and Einstein 2 and T2
             // use field 2. Any other tablet type leaves -1. For example, input 2 maps to
             // "2#2#4352", which gives 4352 on Einstein 2.
             if ((!LabmatesHandler.isEinsteinTablet())){
                 res = Integer.valueOf(vals[0]);
            }
            else if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) {
                res = Integer.valueOf(vals[1]);
            }
            else if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2) || (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2)){
                res = Integer.valueOf(vals[2]);
            }

        }
        return  res;
    }

    /**
     * Creates the instance lazily, building the table once on the first call.
     */
    public static SensorIDConverter getInstance(){
        if (sInstance == null) {
            sInstance = new SensorIDConverter();
        }
        return sInstance;
    }
}
