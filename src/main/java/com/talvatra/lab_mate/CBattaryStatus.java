/*
 * Singleton receiver for battery state, shared through static context and handler fields that Init
 * must set first; without a context, every query returns -1 or false and monitoring does nothing.
 * startMonitoringBattary registers for battery-change broadcasts. The first broadcast reporting a
 * power source posts message 1001 to the handler and unregisters the receiver. Level and charging
 * queries read the sticky battery intent directly.
 */
package com.talvatra.lab_mate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

class CBattaryStatus extends BroadcastReceiver{

    private final static String TAG = CBattaryStatus.class.getName();
    private static Context mContext = null;
    private static CBattaryStatus m_instance = null;
    private static Handler mHandler = null;

    /**
     * Percentage threshold used by isBattaryLevelEnough.
     */
    private static int mLowBatteryWarningLevel = 22;

    static void Init(Context _context, Handler _handler){
        mContext =  _context;
        mHandler = _handler;
    }

    static CBattaryStatus getInstance(){
        if(m_instance == null){
            m_instance = new CBattaryStatus();
        }
        return m_instance;
    }

    static void release(){
        if(m_instance != null){
            m_instance.stopMonitoringBattary();
            m_instance = null;
        }
    }

    void startMonitoringBattary(){
        if(mContext != null){
            mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    void stopMonitoringBattary(){
        if(mContext != null) {
            try
            {
                mContext.unregisterReceiver(this);
            }
            catch (IllegalArgumentException ignored){}
        }
    }

    float getBatteryLevel(){
        if(mContext != null){

            // Registering a null receiver only returns the last sticky battery broadcast; nothing
            // stays registered.
            Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if(level != -1 && scale != -1){
                // Example: level 45 on scale 50 gives 90.
                return ((float) level / (float) scale) * 100.0f;
            }
        }
        // -1 when there is no context or the extras are missing, which makes isBattaryLevelEnough
        // false since -1 < 22.
        return -1;
    }

    boolean isCharging() {
        if(mContext != null){
            Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // 0 means running on battery; a missing extra gives -1 and is reported as charging.
            return (plugged != 0);
        }
        return false;
    }

    boolean isBattaryLevelEnough(){
        return (getBatteryLevel() >= mLowBatteryWarningLevel);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if(plugged != 0){
                // Requires Init to have set the handler; unregistering here means only one message
                // is sent per startMonitoringBattary.
                mHandler.sendEmptyMessage(1001);
                stopMonitoringBattary();
            }
        }
    }

    int getLowBatteryWarningLevel() {
        return mLowBatteryWarningLevel;
    }
}
