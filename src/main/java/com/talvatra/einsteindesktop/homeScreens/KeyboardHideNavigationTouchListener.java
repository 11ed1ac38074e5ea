/*
 * Touch listener that asks the owning HomeScreensActivity to hide the keyboard and sends message
 * code 6 to the navigation bar on each touch event. Returning false leaves the event unconsumed,
 * so the touched view still handles it.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

class KeyboardHideNavigationTouchListener implements View.OnTouchListener {
    final HomeScreensActivity outerActivity;

    KeyboardHideNavigationTouchListener(HomeScreensActivity activity){
        this.outerActivity = activity;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        outerActivity.hideKeyboard(view);

        Message msg = Message.obtain();
        msg.what = 6;
        Fragment_UI_NavigationBar.sendMessage(msg);
        return false;
    }

}
