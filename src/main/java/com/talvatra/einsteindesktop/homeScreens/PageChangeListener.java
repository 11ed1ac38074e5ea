/*
 * Keeps HomeScreensActivity.currentPage in step with the ViewPager; item taps rely on it to turn a
 * page position into a list index. Selecting a page also calls togglePageButton with the new
 * position. Each scroll callback sends message code 6 to the navigation bar.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.Message;
import android.support.v4.view.ViewPager;

import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    final HomeScreensActivity outerActivity;

    PageChangeListener(HomeScreensActivity activity){
        this.outerActivity = activity;
    }
    @Override
    public void onPageSelected(int position) {
        outerActivity.currentPage = position;
        outerActivity.togglePageButton(position);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = 6;
        Fragment_UI_NavigationBar.sendMessage(msg);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
}
