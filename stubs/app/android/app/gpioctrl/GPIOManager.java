package android.app.gpioctrl;

import android.content.Context;

/**
 * Stand-in for the tablet ROM's GPIO API (android.app.gpioctrl), which exists only on that
 * device's firmware: a plain stand-in that keeps the levels it is given and drives no pin.
 */
public class GPIOManager {
    private static GPIOManager sInstance;
    private int mGpio1, mGpio2, mWakeup;

    public static synchronized GPIOManager getInstance(Context context) {
        if (sInstance == null) sInstance = new GPIOManager();
        return sInstance;
    }

    public void setGpio1(int level) { mGpio1 = level; }

    public void setGpio2(int level) { mGpio2 = level; }

    public void setGpioWakeup(int level) { mWakeup = level; }
}
