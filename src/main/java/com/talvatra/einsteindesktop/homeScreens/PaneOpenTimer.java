/*
 * Countdown that opens the given SlidingPaneLayout when the duration ends. Ticks do nothing, so
 * only the total duration matters.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.CountDownTimer;
import android.support.v4.widget.SlidingPaneLayout;

class PaneOpenTimer extends CountDownTimer{
    final HomeScreensActivity outerActivity;
    final SlidingPaneLayout pane;

    PaneOpenTimer(HomeScreensActivity activity, long durationMillis, long countDownInterval, SlidingPaneLayout layout){
        super(durationMillis, countDownInterval);
        this.outerActivity = activity;
        this.pane = layout;

    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        pane.openPane();
    }
}
