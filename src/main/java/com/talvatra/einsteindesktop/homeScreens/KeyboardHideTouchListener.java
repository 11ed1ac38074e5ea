/*
 * Touch listener that asks the owning HomeScreensActivity to hide the keyboard on each touch
 * event. It returns false so the touched view still receives the touch.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.view.MotionEvent;
import android.view.View;

class KeyboardHideTouchListener implements View.OnTouchListener {
    final HomeScreensActivity outerActivity;

    KeyboardHideTouchListener(HomeScreensActivity activity){
        this.outerActivity = activity;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        outerActivity.hideKeyboard(view);
        return false;
    }

}
