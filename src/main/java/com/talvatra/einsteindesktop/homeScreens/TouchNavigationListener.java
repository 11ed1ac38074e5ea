/*
 * Touch listener that sends message code 6 to the navigation bar on every touch event, including
 * moves. It returns false so the touched view still processes the event.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

class TouchNavigationListener implements View.OnTouchListener {
    final HomeScreensActivity outerActivity;

    TouchNavigationListener(HomeScreensActivity activity){
        this.outerActivity = activity;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Message msg = Message.obtain();
        msg.what = 6;
        Fragment_UI_NavigationBar.sendMessage(msg);
        return false;
    }

}
