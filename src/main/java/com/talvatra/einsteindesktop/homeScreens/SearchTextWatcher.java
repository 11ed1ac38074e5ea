/*
 * Text watcher that, after each edit, trims the text, stores it in
 * HomeScreensActivity.sReportInfo[0] and sends message code 10 to the navigation bar. Non-empty
 * text sends arg1 0 with the card_view CardView. Text that is empty after trimming, such as three
 * spaces, sends arg1 1 with the card SlidingPaneLayout instead.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.os.Message;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;

import com.talvatra.einsteindesktop.R;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

// Stores the entered report text and updates the navigation bar
    class SearchTextWatcher implements TextWatcher {
        final HomeScreensActivity outerActivity;

        SearchTextWatcher(HomeScreensActivity activity){
            this.outerActivity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String query = s.toString().trim();
            HomeScreensActivity.sReportInfo[0] = query;
            Message msg = Message.obtain();
            msg.what = 10;
            msg.obj = (CardView) outerActivity.findViewById(R.id.card_view);
            msg.arg1 = 0;

            if (query.isEmpty()) {
                msg.arg1 = 1;
                msg.obj = (SlidingPaneLayout) outerActivity.findViewById(R.id.card);
            }
            Fragment_UI_NavigationBar.sendMessage(msg);
        }
    }
