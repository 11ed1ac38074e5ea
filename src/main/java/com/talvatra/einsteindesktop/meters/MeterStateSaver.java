/*
 * Saves the signed-in user's chosen meters as one flat JSON array string through DB_handler, and
 * reads that string back into MeterState records. Saving skips dummy meters and writes each meter
 * as a run of tag/value pairs. Loading walks the array two elements at a time: the start tag
 * begins a record, and the end tag adds it to the result. Both methods must agree on the tag
 * numbers and on this strict even/odd pairing.
 */
package com.talvatra.einsteindesktop.meters;

import android.content.Context;

import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

//logic class for saving\restoring the represented meters
public class MeterStateSaver {

    private static final int METER_STATE_VERSION = 1; //currently we only have one version.
    /**
     * Item markers and field keys share one integer space, so every tag value must stay distinct;
     * the load switch dispatches on them.
     */
    private static final int JSON_METER_ITEM_END = -1;
    private static final int JSON_METER_ITEM_START = 1;

    //json keys
    private static final int JSON_METER_VERSION = 0;
    private static final int JSON_METER_ID = 2;
    private static final int JSON_METER_CHANNEL = 3;
    private static final int JSON_METER_IS_LARGE = 4;
    private static final int JSON_METER_TYPE = 5;

    //saves the state of the shown meters, as a JSON array of tag/value pairs, for the signed-in user
    public static void saveMeterStateList(Context context, ArrayList<MeterInfo> accountInfoList)
    {
        ArrayList<MeterState> meterStateList = new ArrayList<MeterState>();
        for (MeterInfo meterInfo : accountInfoList) {
            //only save state of meters that are actually chosen to be present.
            if (!meterInfo.isDummyMeter()) {
                MeterState meterState = new MeterState();
                meterState.sensorId = meterInfo.Id;
                meterState.sensorChannel = meterInfo.channel;
                meterState.isLarge = meterInfo.isLarge;
                // The type is stored as its enum ordinal, taken from the live fragment when one is
                // attached, so reordering E_meterType changes what saved numbers mean.
                meterState.meterType = meterInfo.getMeterType().ordinal();
                meterStateList.add(meterState);
            }
        }

        JSONArray meterListJSON = new JSONArray();
        for (MeterState meterState : meterStateList)
        {
            // Each meter becomes seven pairs; for example channel 2, small, analog gives 0,1, 1,0,
            // 2,name, 3,2, 4,false, 5,0, -1,0. The zeros after the start and end tags only keep
            // pairs aligned.
            meterListJSON.put(JSON_METER_VERSION).put(METER_STATE_VERSION);
            meterListJSON.put(JSON_METER_ITEM_START).put(0);
            meterListJSON.put(JSON_METER_ID).put(meterState.sensorId.name());
            meterListJSON.put(JSON_METER_CHANNEL).put(meterState.sensorChannel);
            meterListJSON.put(JSON_METER_IS_LARGE).put(meterState.isLarge);
            meterListJSON.put(JSON_METER_TYPE).put(meterState.meterType);
            meterListJSON.put(JSON_METER_ITEM_END);
            // Without this filler value the next meter's version tag would land at an odd index
            // and be read as a value.
            meterListJSON.put(JSON_METER_VERSION);
        }
        DB_handler db = DB_handler.getInstance();
        // Replaces the whole stored state for the current user; with no real meters the saved
        // string is an empty array.
        db.setUserMetersState((int) db.getCurrentLoggedInUserId(), meterListJSON.toString());
    }

    //load the saved state
    public static ArrayList<MeterState> loadMeterStateList(Context context)
    {
        ArrayList<MeterState> meterStateList = new ArrayList<MeterState>();

        DB_handler db = DB_handler.getInstance();
        String listContentStr = db.getUserMetersState((int) db.getCurrentLoggedInUserId());
        // An empty stored string yields an empty list without parsing.
        if (!listContentStr.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(listContentStr);

                int i_tagIndex = 0;
                MeterState meterState = null;
                while (i_tagIndex < jsonArray.length()) {
                    // Even indices always hold tags; the saver writes them as small ints, so they
                    // parse as Integer.
                    switch ((Integer) jsonArray.get(i_tagIndex)) {
                        //version, currently no more than one version
                        case JSON_METER_VERSION:
                            //doesn't have to execute any logic
                            break;
                        case JSON_METER_ITEM_START:
                            meterState = new MeterState();
                            break;
                        case JSON_METER_ITEM_END:
                            // A record is added only here, so a meter whose end tag is missing is
                            // dropped.
                            meterStateList.add(meterState);
                            break;
                        case JSON_METER_ID:
                            // The value sits right after its tag, and the name must match an
                            // EnumSensors constant as written by name().
                            meterState.sensorId = EnumSensors.valueOf((String) jsonArray.get(i_tagIndex + 1));
                            break;
                        case JSON_METER_CHANNEL:
                            meterState.sensorChannel = (int) jsonArray.get(i_tagIndex + 1);
                            break;
                        case JSON_METER_IS_LARGE:
                            meterState.isLarge = (boolean) jsonArray.get(i_tagIndex + 1);
                            break;
                        case JSON_METER_TYPE:
                            meterState.meterType = (int) jsonArray.get(i_tagIndex + 1);
                            break;
                        default:
                            //unknown tag: stop parsing and return what was read so far
                            return meterStateList;
                    }
                    // Skips the tag and its value together.
                    i_tagIndex += 2;

                }


            } catch (JSONException e) {
                // On malformed JSON the records completed so far are still returned.
                e.printStackTrace();
            }
        }

        return meterStateList;
    }

    //logical struct containing all needed info
    static class MeterState {
        /**
         * Fields of one saved meter; meterType holds an E_meterType ordinal.
         */
        EnumSensors sensorId;
        int sensorChannel;
        boolean isLarge;
        int meterType;
    }
}
