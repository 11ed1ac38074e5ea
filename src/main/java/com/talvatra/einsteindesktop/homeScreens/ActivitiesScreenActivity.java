/*
 * Sets up the activities home screen and reacts to taps on its grid items. onCreate registers this
 * activity for item taps on the pager adapter and calls MarketVersionManager.checkForUpdates. It
 * reads the topic icon path and title from the launching intent and sends
 * CLabmateLogger.labmateinfo to the navigation bar. It shows a warning dialog when no labmate is
 * connected and the tablet check fails. A tap is mapped from a page position to an items_list
 * entry using currentPage, which PageChangeListener keeps current, and is handled by the item's
 * download state. Opening an item checks its files and package version, clears the shared report
 * state and then launches FragmentActivity_slide.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.comm.ServerAPI;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.fileDownloader.EFileState;
import com.talvatra.einsteindesktop.labmate.CLabmateLogger;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.einsteindesktop.utils.Utils;

import fourier.libversion.MarketVersionManager;

public class ActivitiesScreenActivity extends HomeScreensActivity implements HomeScreenPageFragment.IHomeScreenEvents {

    /**
     * Extra keys the launching intent uses for the topic icon path and title, which onCreate
     * copies into the fields below.
     */
    public static final String bundleKey_activityNavIconPath = "activityNavIconPath";
    public static final String bundleKey_activityNavTitle = "activityNavTitle";
    private static String TAG = ActivitiesScreenActivity.class.toString();
    public static String ActivityPackageOnHold = "";


    /**
     * Read once in onCreate, these stay null when the intent has no extras. startEwActivity
     * forwards them unchanged to FragmentActivity_slide.
     */
    private String topicNavIconPath;
    private String topicNavTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the receiver of item taps from every page the adapter
        // creates.
        mPagerAdapter.setHomeScreenEventsListener(this);
        MarketVersionManager.shareInstance().checkForUpdates(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                topicNavIconPath = b.getString(bundleKey_activityNavIconPath);
                topicNavTitle = b.getString(bundleKey_activityNavTitle);
            }
        }

        Message message = Message.obtain();
        message.what = 8;
        message.obj = CLabmateLogger.labmateinfo;
        Fragment_UI_NavigationBar.sendMessage(message);
        intent.getExtras();
        // The warning appears only when a LabmatesHandler instance exists, it reports
        // eConnectedWithNone, and isEinsteinTablet returns false.
        if (LabmatesHandler.getInstance() != null) {
            if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithNone) {
                final Context context = this;
                boolean isEinsteinTablet = LabmatesHandler.isEinsteinTablet();
                if (!isEinsteinTablet) {
                    // no bluetooth, need warning
                    String st1,st2,st3;
                    st1 = getResources().getString(R.string.no_bluetooth_title);
                    st2 = getResources().getString(R.string.no_bluetooth_body);
                    st3 = getResources().getString(R.string.dialog_button_bluetooth1);
                    showErrorDialog(context, st1, st2, st3,
                            getResources().getString(R.string.dialog_button_bluetooth2),
                            getResources().getString(R.string.dialog_button_bluetooth3));
                }
            }
        }

    }

    /**
     * Builds a cancelable three-button dialog; the parameter named fileName is used as the title.
     * The positive button opens the system settings screen, the neutral button opens a help web
     * page in a viewer app, and the negative button only closes the dialog.
     */
    protected void showErrorDialog(final Context context, String fileName, String message, String b0, String b1, String b2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setTitle(fileName)
                .setMessage(message)
                .setPositiveButton(b0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int c) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNeutralButton(b1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int c) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("http://support.example/help"));
                                startActivity(i);
                            }
                        })

                .setNegativeButton(b2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just close the window.

                    }
                });

        builder.create().show();
    }

    /**
     * Sends message code 6 to the navigation bar, then finds the tapped item at currentPage *
     * maxItemsInFragment + posinfragment. For example, page 2 with 12 items per page and position
     * 3 gives index 27. DOWNLOADING calls moveToNextDownload and PENDING_DOWNLOAD raises the
     * package priority. FULLY_EXIST tries to open the item, and any other state does nothing
     * beyond the message.
     */
    @Override
    public void HomeScreenEvents_OnItemClicked(int posinfragment, EFileState fileState) {

        Message msg = Message.obtain();
        msg.what = 6;
        Fragment_UI_NavigationBar.sendMessage(msg);


        DB_handler.EW_Activity act = items_list.get(currentPage * maxItemsInFragment + posinfragment);
        switch (fileState) {
            case DOWNLOADING:
                CServiceDownloadHandler.getInstance().moveToNextDownload();
                break;
            case PENDING_DOWNLOAD:
                CServiceDownloadHandler.getInstance().raisePackagePriority(act.getActivityPackageId(), true);
                break;
            case FULLY_EXIST:
                if (posinfragment >= 0 && posinfragment < items_list.size()) {
                    // check if all activity files exists so safe to open it.
                    if (isActiviteContentOk(act) == false) {
                        String str = "failed to load activity resources";
                        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                    } else {
                        // The stored package version is converted to a double for the ServerAPI
                        // check. An unsupported version shows a custom dialog instead of opening
                        // the item directly.
                        boolean supported = ServerAPI.isAMVersionSupported(Double.valueOf(act.getActivityMakerPackageVersion()));
                        if (supported) {
                            startEwActivity(act);
                        } else {
                            // The OK button is relabelled to update and calls
                            // Utils.sendIntentOpenAppOnGooglePlay with this app's package name.
                            // The cancel button is relabelled to continue and still opens the
                            // item. Both dismiss the dialog after acting.
                            final Dialog dialog = FragmentActivity_slide.createCustomAlertDialog(this, getResources().getString(R.string.dialog_am_package_version_not_supported_msg));
                            Button btn_ok = (Button) dialog.findViewById(R.id.btn_dialog_ok);
                            btn_ok.setText(getResources().getString(R.string.dialog_am_package_version_not_supported_btn_update));
                            btn_ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.sendIntentOpenAppOnGooglePlay(ActivitiesScreenActivity.this, getPackageName());
                                    dialog.dismiss();
                                }
                            });
                            Button btn_cnl = (Button) dialog.findViewById(R.id.btn_dialog_cancel);
                            btn_cnl.setText(getResources().getString(R.string.dialog_am_package_version_not_supported_btn_continue));
                            btn_cnl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startEwActivity(act);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                        }
                    }
                }
        }
    }

    /**
     * Clears the static report cards and report bitmaps before launching. This way the slide
     * viewer and ReportActivityAdapter start empty instead of holding data from an activity opened
     * earlier.
     */
    private void startEwActivity(DB_handler.EW_Activity act) {
        ReportActivityAdapter.sCardForReport.clear();
        FragmentActivity_slide.sReportBitmap.clear();
        Intent intent = new Intent(getApplicationContext(), FragmentActivity_slide.class);
        intent.putExtra("path_to_json", act.getActivityFormationFilePath());
        intent.putExtra("path_to_gallery_images_archive", act.getActivityGalleryArchivePath());
        intent.putExtra("path_to_resources_archive", act.getActivityResourceArchivePath());
        intent.putExtra("activity_id", act.getId());
        intent.putExtra("topic_nav_icon_path", this.topicNavIconPath);
        intent.putExtra("topic_title", this.topicNavTitle);
        startActivity(intent);
    }

    /**
     * Returns false for a null item or at the first missing file. It checks the formation file,
     * then the gallery archive, then the resource archive only when shouldHaveResourceArchive is
     * true. True means every required file was found.
     */
    private boolean isActiviteContentOk(DB_handler.EW_Activity act) {
        boolean retval = false;
        if (act == null)
            return retval;

        if (Utils.isFileExists(act.getActivityFormationFilePath()) == false)
            return retval;

        if (Utils.isFileExists(act.getActivityGalleryArchivePath()) == false)
            return retval;

        // do we need to check if resource file is there
        if (act.shouldHaveResourceArchive()) {
            if (Utils.isFileExists(act.getActivityResourceArchivePath()) == false)
                return retval;
        }

        return true;
    }

}
