/*
 * Acts as the one app-wide receiver of labmate logger events and forwards each event to every
 * registered handler. Before forwarding, data packets are stored in SensorDataManager by position
 * against the current experiment keys. Status events fill the shared labmateinfo array and push
 * battery and info updates to the navigation bar as Message objects. The instance is created on
 * the first getInstance call.
 */
package com.talvatra.einsteindesktop.labmate;

import android.os.Message;
import android.util.Log;

import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.utils.SensorDataManager;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MinimalLabmateLoggerEvents;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CLabmateLogger extends  MinimalLabmateLoggerEvents {

    private static final String TAG = "CLabMateLogger";
    /**
     * Slot 0 holds the device name, slot 1 the firmware version and slot 2 the boot version; an
     * empty string means not yet known. The array itself is the message object, so receivers hold
     * this same array.
     */
    public static String[] labmateinfo = {"", "", ""};
    private static CLabmateLogger mThis = null;
    /**
     * Because this is a set, registering the same handler twice still delivers each event to it
     * only once.
     */
    Set<MinimalLabmateLoggerEvents> list_registeredHandlers = new HashSet<MinimalLabmateLoggerEvents>();
    private boolean mFailedSendingLabmateInfo = false;
    /**
     * Makes the USB path send the info update only on the first status after this instance is
     * created; the shown code never sets it back to true.
     */
    private boolean mIsFirstConnection = true;

    private CLabmateLogger() {

    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static CLabmateLogger getInstance() {
        if (mThis == null) {
            mThis = new CLabmateLogger();
        }
       return mThis;
    }

    /**
     * Returns null until getInstance has run, so a caller can check for the instance without
     * creating it.
     */
    public static CLabmateLogger getInstanceNoCreate() {
        return mThis;
    }

    public void registerHandler(MinimalLabmateLoggerEvents handler) {
        // Null handlers are skipped, so the forwarding loops never call through null.
        if (handler != null) {
            list_registeredHandlers.add(handler);
        }
    }

    public void unregisterHandler(MinimalLabmateLoggerEvents handler) {
        list_registeredHandlers.remove(handler);
    }

// MinimalLabmateLoggerEvents INTERFACE CALLBACKS
    //================================================
    @Override
    public void onComFailed(EnumCommFailedReason failedCause) {
        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onComFailed(failedCause);
        }
    }

    @Override
    public void onDataPacketArrived(ArrayList<float[]> packet,int packetSize){

        ArrayList<float[]> dataPackage = packet;
        // A null packet is neither stored nor forwarded to handlers.
        if (dataPackage == null)
            return;


        ArrayList<Integer> id = SensorDataManager.getInstance().getCurrentExpKeys();
        // Arrays are matched to keys by position, e.g. keys [3, 5] with two arrays store the first
        // under 3 and the second under 5. When the sizes differ nothing is stored, but handlers
        // still receive the packet.
        if(id.size() == dataPackage.size()){

            for (int i = 0; i<dataPackage.size(); i++ ) {
                SensorDataManager.getInstance().addNewSensorDataArray(id.get(i)  , dataPackage.get(i));
            }
            // Signalled once, after every array of the packet has been added.
            SensorDataManager.getInstance().dataPacketEnded();
        }


        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onDataPacketArrived(packet,packetSize);
        }
    };


    @Override
    public void onRunEnded(){
        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onRunEnded();
        }

    }

    @Override
    public void onRunStarted(){
        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onRunStarted();
        }
    };

    @Override
    public void onStatusArrived(CDeviceStatus status ){

        Log.d(TAG, "status arrived");
       // Any status event marks the connection as made for LoginActivity, whatever the connection
       // type.
       LoginActivity.connectionMade = true;

       switch (LabmatesHandler.getInstance().getConnectionType()) {
            case eConnectedWithBlueTooth:
                // Over Bluetooth, the name is read and an info update (8) is sent only while slot
                // 0 is empty; a battery update (7) follows on every status.
                if (labmateinfo[0].equals("")) {
                    labmateinfo[0] = LabmatesHandler.getInstance().getConnectedDeviceName();
                    updateNavigationBarView(8);
                }

                updateNavigationBarView(7);
              break;
            case eConnectedWithUsb:
                // Over USB, only the first status sends an info update and no battery update is
                // sent; other connection types update nothing here.
                if (mIsFirstConnection) {
                    mIsFirstConnection = false;
                    updateNavigationBarView(8);
                }
               break;
        }

        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onStatusArrived(status);
        }
    };

    @Override
    public void onStopAck(){
        for (MinimalLabmateLoggerEvents handler : list_registeredHandlers){
            handler.onStopAck();
        }
    };


    // type: 7 = labmate battery update, 8 = labmate info update, 9 = clear labmate info
    void updateNavigationBarView(int type)
    {
        if (! LabmatesHandler.getInstance().getFirmWareVersion().equals("0.0") && CLabmateLogger.labmateinfo[1].equals("")) {
            CLabmateLogger.labmateinfo[1] = LabmatesHandler.getInstance().getFirmWareVersion();
            CLabmateLogger.labmateinfo[2] = LabmatesHandler.getInstance().getBootVersion();
            Message sensorMsg = Message.obtain();
            sensorMsg.what = 8;
            sensorMsg.obj = CLabmateLogger.labmateinfo;
            Fragment_UI_NavigationBar.sendMessage(sensorMsg);
        }

        Message msg = Message.obtain();
        msg.what = type;
        switch (type) {
            case 7:
                {
                    // arg1 carries the battery level value, arg2 is 100 when a charger is
                    // connected and 101 otherwise, and obj is the logged-in user's name.
                    msg.arg1 = LabmatesHandler.getInstance().getEinsteinLabmateLoggerBatteryLevel().getVal();
                    if (LabmatesHandler.getInstance().isEinsteinLabmateLoggerChargerConnected()) {
                        msg.arg2 = 100;
                    }
                    else {
                        msg.arg2 = 101;
                    }
                     msg.obj = DB_handler.getInstance().getUserName(DB_handler.getInstance().getCurrentLoggedInUserId());
                }
                break;

            case 9:
                {
                    // Check if the labmate is already cleared
                    if (CLabmateLogger.labmateinfo[0].equals(""))
                        return;

                    // Clears in place, so holders of the array from earlier info messages see
                    // empty slots; the clear message itself has no obj.
                    CLabmateLogger.labmateinfo[0] = "";
                    CLabmateLogger.labmateinfo[1] = "";
                    CLabmateLogger.labmateinfo[2] = "";
                }
                break;
            case 8:
                {
                    msg.obj = CLabmateLogger.labmateinfo;
                    break;
                }
            default:
                return;

        }
        // Only a failed info update (8) is recorded in the flag; failures of other types are not
        // recorded.
        boolean success =Fragment_UI_NavigationBar.sendMessage(msg);
        if (!success) {
            if (type == 8) {
                mFailedSendingLabmateInfo = true;
            }
        }
    }

}
