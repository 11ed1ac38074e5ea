/*
 * Shows the home topics screen. On creation it routes page item clicks back to this activity and
 * adds a navigation bar. When the launching intent reports a logger failure over a Bluetooth
 * connection, it also shows an error dialog. Picking a valid item opens ActivitiesScreenActivity
 * with the whole item list, and pressing back logs out.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.fileDownloader.EFileState;
import com.talvatra.einsteindesktop.navigationBarHandler.NavInterfaceHandler;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.libUiFragments.navigationBar.NavigationBarHandler;
import com.talvatra.libUiFragments.navigationBar.NavigationBarStateEnum;

public class TopicsScreensActivity extends HomeScreensActivity implements HomeScreenPageFragment.IHomeScreenEvents {
    private static String TAG = TopicsScreensActivity.class.toString();
    public final static String bundleKey_topicNavIconPath = "topicNavIconPath";
    public final static String bundleKey_topicNavTitle = "topicNavTitle";
    private Fragment_UI_NavigationBar mNavBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mPagerAdapter comes from the superclass, so this must run after super.onCreate; it sends
        // page item clicks to HomeScreenEvents_OnItemClicked.
        mPagerAdapter.setHomeScreenEventsListener(this);
        // The bar goes into the fragmentNavigationBarContainer view, starts in the home-pressed
        // state, and sends its events to the inner HomeTopicsNavInterfaceHandler.
        NavigationBarHandler.addNavBarFragment(this, R.id.fragmentNavigationBarContainer, new HomeTopicsNavInterfaceHandler(this), null,  NavigationBarStateEnum. NavigationBarState_homePressed);
        Bundle extras = getIntent().getExtras();

        // Both conditions must hold: the intent must carry loggerFailed set to true, and the
        // current connection type must be Bluetooth; a missing flag reads as false.
        if (extras.getBoolean("loggerFailed") && LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBlueTooth) {

            // A battery level of none leads to the three-button Bluetooth dialog, while any other
            // level leads to the logger dialog with one labelled button.
            if (LabmatesHandler.getInstance().getEinsteinLabmateLoggerBatteryLevel() == EnumBatteryLevel.eBatteryLevelNone) {
                this.showErrorDialog(this, this.getResources().getString(R.string.no_bluetooth_title), this.getResources().getString(R.string.no_bluetooth_body), this.getResources().getString(R.string.dialog_button_bluetooth1), this.getResources().getString(R.string.dialog_button_bluetooth2), this.getResources().getString(R.string.dialog_button_bluetooth3));
            } else {
                // Null labels are passed for the positive and neutral buttons, so only the
                // negative button gets a label here.
                this.showErrorDialog(this, this.getResources().getString(R.string.no_logger_title), this.getResources().getString(R.string.no_logger_body), null, null, this.getResources().getString(R.string.dialog_button_logger1));
            }
        }


    }
    /**
     * Builds and shows a cancelable dialog: the positive button opens system settings, the neutral
     * button opens a web page through ACTION_VIEW, and the negative button's listener does nothing
     * beyond the dialog's own dismissal.
     */
    protected void showErrorDialog(Context context, String titleText, String bodyText, String okText, String neutraltext, String cancelText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true).setTitle(titleText)
                .setMessage(bodyText)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the device's general settings screen rather than a specific
                        // settings page.
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNeutralButton(neutraltext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URI goes to whichever app handles ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://vendor.example/labmate"));
                        startActivity(intent);

                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back logs out through NavInterfaceHandler and does not call super, so the activity is
        // not simply finished.
        NavInterfaceHandler.logout(this);
    }

    @Override
    public void HomeScreenEvents_OnItemClicked(int index, EFileState fileState) {

        // Out-of-range indexes are ignored, e.g. index 3 with three items; fileState is not used.
        if(index < 0 || index >=items_list.size() )
            return;

        Intent i = new Intent(TopicsScreensActivity.this,ActivitiesScreenActivity.class);
        // The full items_list is sent under the key "homeData", not only the clicked item, so its
        // elements must be Parcelable.
        i.putParcelableArrayListExtra("homeData", items_list);
        startActivity(i);
    }

    /**
     * Navigation bar handler for this screen: topic and slide clicks do nothing here, and every
     * other event keeps the NavInterfaceHandler behaviour.
     */
    private class HomeTopicsNavInterfaceHandler extends NavInterfaceHandler {
        public HomeTopicsNavInterfaceHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void NavigationBarEvents_OnTopicClicked() {

        }

        @Override
        public void NavigationBarEvents_OnSlideClicked(int slideID) {

        }

    }
}
