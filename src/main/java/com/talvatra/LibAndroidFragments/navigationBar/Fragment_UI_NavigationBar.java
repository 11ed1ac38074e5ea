/*
 * Builds a navigation bar fragment whose toolbar, slide strip, main menu list, report button and
 * share button change visibility in response to taps and to messages posted through a static
 * Handler. The factory stores a context, an event listener, a state ordinal and navigation data.
 * onCreateView inflates the layout, runs init to bind the views and start a background image
 * loader, and then applies the stored state. Slide thumbnails flow from ActivityNavigationData
 * through SlidesListAdapter, which serves cached bitmaps from an LruCache or queues a request to
 * LoadImageThread. That thread decodes, caches and posts each bitmap back to the UI thread.
 * Battery level, device details, user name and the time of the last low-battery alert sit in
 * static fields shared by every instance and updated from messages.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.libgraphfragments.R;
import com.albeBex.ImageUtils;
import com.albeBex.StringUtils;
import com.albeBex.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements OnClickListener so the home button, back arrow, meters view and logout view can share
 * the one onClick method, registered in init.
 */
public class Fragment_UI_NavigationBar  extends Fragment implements OnClickListener {

    //MSG states
    public static final int MAIN_MENU_PRESSED = 1;
    /**
     * Collapses the bar to the floating action button, hiding the toolbar, drawer, menu list,
     * slides, report and main menu. onActivityNavigationPressed also applies it by calling
     * handleMessage directly.
     */
    public static final int ACTION_BUTTON_ONLY = 4;
    public static final int ACTIVATE_ALL_TOOL_BAR_ELEMENTS = 5;
    public static final int ACTIVATE_BAR_WITHOUT_SLIDES = 6;
    public static final int BATTERY_UPDATE = 7;
    public static final int DEVICE_INFO = 8;
    public static final int DEVICE_INFO_REMOVE = 9;
    public static final int SHARE_REPORT = 10;
    public static final int CAN_CREATE_REPORT = 11;
    /**
     * Holds the time of the last low-battery alert in milliseconds. It is static so the
     * five-minute gap in BATTERY_UPDATE holds across bar instances.
     */
    public static long lastTimeAlertShowed = 0;
    /**
     * Battery percentages from BATTERY_UPDATE's arg1: 97 or more reads as full, 88 to 96 as
     * medium, and anything lower as low only when arg2 reports no charger.
     */
    private static final int BATTERY_LEVEL_HIGH_BORDER = 97;
    private static final int BATTERY_LEVEL_MEDIUM_BORDER = 88;
    /**
     * Controls the blink hint on the action button. Each pass lasts 400 ms and the animation
     * repeats 5 times in reverse mode, so it plays 6 passes in all.
     */
    private static int TIME_FOR_BLINKING = 400;
    private static int NUMBER_OF_BLINKING = 5;
    /**
     * Expected in arg2 of BATTERY_UPDATE. Only NOT_CONNECTED_TO_CHARGER changes behaviour, by
     * allowing the low label and the alert.
     */
    public static final int CONNECTED_TO_CHARGER = 100;
    public static final int NOT_CONNECTED_TO_CHARGER = 101;
    /**
     * Both the initial value and DEVICE_INFO_REMOVE set -1, which is also the LOGGER_CONNECTED
     * value that updateMenuListAdapter tests.
     */
    public static int batteryLevel = -1;
    /**
     * Battery label text. Only BATTERY_UPDATE sets it, and the device info dialog shows it.
     */
    public static String blevel = "";
    public static String versionEW;
    /**
     * Static so that at most one low-battery alert is on screen. The OK button sets it back to
     * null.
     */
    private static AlertDialog mAlertDialog = null;
    public static String sCurrentActivityName;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final int DELAY_TIME_BETWEEN_MESSAGES = 5 * 60 * 1000;
    private static final int LOGGER_CONNECTED = -1;
    /**
     * Device details from DEVICE_INFO. Index 0 is a name, 1 the firmware version and 2 the
     * bootloader. An empty name with a non-empty index 1 is treated as a logger.
     */
    public static String[] labemateinfo = null;
    public static String userName;
    private static final String TAG = Fragment_UI_NavigationBar.class.getName();
    private Context mContext = null;
    private LayoutInflater mLayoutInflater;
    /**
     * Thumbnail cache keyed by file path, by a stream's toString, or by
     * KEY_DEFAULT_SLIDE_ACTIVITY_ICON. The loader thread writes to it and the adapter reads from
     * it on the UI thread.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Cache key for the fallback icon used when a slide image cannot be decoded.
     */
    public static final String KEY_DEFAULT_SLIDE_ACTIVITY_ICON = "default_slide_icon";

    private TopicNavigationData topicNavigationData = null;
    private ActivityNavigationData activityNavigationData = null;

    private SlidingDrawer navigationDrawer = null;
    private ImageView imageViewNavigationClip = null;
    private Button imageButtontHome = null;
    private ImageButton actionButton = null;
    private ImageView imageButtonMeters = null;
    private Button imageViewActivity = null;
    private ImageView imageButtonLogout = null;
    private ImageButton viewHomeBackArrow = null;
    private ImageView viewTopicRightArrow = null;

    private TextView textViewTopicNavigation = null;
    private TextView textViewMetersNavigation = null;
    private TextView textViewActivityNavigation = null;
    private CSlidesGallery gallerySlidesView = null;
    private LinearLayout toolbar = null;
    private ScrollView scrollView = null;
    private LinearLayout drawer = null;
    private ListView menuList = null;
    private View mNavigationBarViewLayout = null;
    private int selectedSlideColor;

    private ImageView slides;
    private ImageView mReport;
    private ImageView mSharePdf;

    /**
     * Created with the fragment, before any view exists. It reports no items until
     * updateActivityNavigationData supplies data.
     */
    private SlidesListAdapter slidesAdapter = new SlidesListAdapter();
    private INavigationBarEvents navigationBarEventsListener = null;
    /**
     * -1 means no slide is selected. getView tints the item whose position equals this value.
     */
    private int mSelectedSlidePosition = -1;
    /**
     * Last clicked slide view. On the next click its tint is cleared only if its holder still
     * shows the selected position, because gallery views are reused.
     */
    private View selectedSlide = null;
    /**
     * Background decoder, started in init and interrupted in onDestroy.
     */
    private LoadImageThread loadImageRunnable = null;
    /**
     * Pixel sizes read from dimension resources in init. The loader uses the width and height as
     * the target decode size.
     */
    private int slideImageWidth = 0;
    private int slideImageHeight = 0;
    private int spaceBetweenSlides = 0;

    
    /**
     * Static flag set when the report button is tapped. The next bar created shows the report
     * title and back arrow and then clears it; onHomeNavigationPressed also clears it instead of
     * resetting the layout.
     */
    public static boolean didCameFromReport = false;
    /**
     * Makes setNavigationBarState do nothing until onCreateView has bound the views.
     */
    private boolean mViewCreated = false;
    /**
     * Reset when topic data arrives and set on the next activity navigation, which invalidates the
     * gallery once.
     */
    private boolean isGalleryPosCalculated = false;

    
    InfoDialog mInfoDialog;
    private NavigationBarStateEnum mNavigationState;
    /**
     * Passed to the topic or activity handler. Its type must suit the state, or those handlers
     * throw IllegalArgumentException.
     */
    private Object mNavigationData;
    /**
     * Shared animation objects. Handlers change their duration and start offset before use, and a
     * value set on one path stays until another path changes it; for example, fadeIn keeps the 500
     * ms offset set by the action button.
     */
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    Animation blinking = new AlphaAnimation(0.0f, 1.0f);
    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Static so sendMessage can reach a bar from anywhere. Each bar built by the private
     * constructor replaces it, so messages go to the most recently built instance.
     */
    private static msgHandler mHandler;
    RelativeLayout titleView;
    RelativeLayout titleView1;
    SlidingPaneLayout reportSlidingPannel;
    CardView view;
    /**
     * Static, so the blink hint plays only once per process, across all bars.
     */
    public  static boolean  giveUserHintFotToolBar = true;
    /**
     * arg1 value of SHARE_REPORT that enables sharing. Any other value disables it.
     */
    private static final int CAN_SHARE = 0;


    /**
     * This form leaves mContext null, which onCreateView treats as a bare bar.
     */
    public Fragment_UI_NavigationBar() {
        // Required empty public constructor
    }

    /**
     * Makes this instance the static handler's target before anything else. It also converts the
     * ordinal to a NavigationBarStateEnum, so an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    private Fragment_UI_NavigationBar(Context context, INavigationBarEvents navInterfaceHandler, int navigationBarStateOrdinal, NavigationData navData) {
        mHandler = new msgHandler(this);

        mContext = context;
        mNavigationState = NavigationBarStateEnum.values()[navigationBarStateOrdinal];
        mNavigationData = navData;
        setNavigationBarEventsListener(navInterfaceHandler);
    }

    /**
     * Public entry point to the private constructor. The Activity becomes the context used for
     * resources, dialogs and the menu adapter.
     */
    public static  Fragment_UI_NavigationBar newInstance(Activity context, INavigationBarEvents navInterfaceHandler, int navigationBarStateOrdinal, NavigationData navData) {
        return new Fragment_UI_NavigationBar(context, navInterfaceHandler, navigationBarStateOrdinal, navData);
    }

    /**
     * Posts to the latest bar's handler. It returns false when no bar has been built, and
     * otherwise returns Handler.sendMessage's result.
     */
    public static boolean sendMessage(Message msg){
        if (mHandler != null){
            return mHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * Keeps the first bitmap stored under a key. A later bitmap for the same key is dropped rather
     * than replacing it.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Shows a cached thumbnail at once or queues a decode request. The view's tag must already
     * hold a ViewHolder, which getView sets before calling.
     */
    private void loadBitmap(String imagePath, View convertedView) {

        final String imageKey = imagePath;

        final ViewHolder holder = (ViewHolder) convertedView.getTag();
        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {

            holder.slideImage.setImageBitmap(bitmap);

        } else {

            loadImageRunnable.offerElement(new ImageLoaderThreadData(imagePath, convertedView));
        }
    }

    private void loadBitmap(InputStream imageInputStream, View convertedView) {

        // Stream thumbnails are keyed by the stream's toString, so the same stream object maps to
        // the same entry. The loader uses the same key when it stores the result.
        final String imageKey = imageInputStream.toString();

        final ViewHolder holder = (ViewHolder) convertedView.getTag();
        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {

            holder.slideImage.setImageBitmap(bitmap);

        } else {

            loadImageRunnable.offerElement(new ImageLoaderThreadData(imageInputStream, convertedView));
        }
    }
    /**
     * Rebuilds the main menu from the current static device state and returns the device entry's
     * label, or an empty string when no entry was added. For example, labemateinfo {"", "x", "y"}
     * with batteryLevel -1 gives meters, logger info, app info and quit.
     */
    private String updateMenuListAdapter() {
        //create list o menu items
        String labmateInfoName = "";
        ArrayList<String> menuItems = new ArrayList<>();
        menuItems.add(mContext.getResources().getString(R.string.navigation_meters));
        if (labemateinfo != null) {
            //if bluetooth labmate found
            if (!labemateinfo[0].equals("")) {
                // A named device takes priority. The logger entry appears only when there is no
                // name, the level is -1 and a firmware string is present.
                labmateInfoName = mContext.getResources().getString(R.string.labemateinfo);
                menuItems.add(labmateInfoName);


            } else if ((batteryLevel == LOGGER_CONNECTED && !labemateinfo[1].equals(""))) {//if Logger connected
                labmateInfoName = mContext.getResources().getString(R.string.loggerinfo);
                menuItems.add(labmateInfoName);
            }
        }
        menuItems.add(mContext.getResources().getString(R.string.appinfo));
        menuItems.add(mContext.getResources().getString(R.string.quit));

        BasicAdapter listAdapter = new BasicAdapter(mContext,menuItems);
        menuList.setAdapter(listAdapter);
        return labmateInfoName;
    }
    /**
     * Inflates the bar and a separate report title view. The title view is not added to the bar;
     * it is only handed to the listener on share clicks. Listeners are attached after init has
     * bound the view fields, and setNavigationBarState runs last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mNavigationBarViewLayout = inflater.inflate(R.layout.navigation_layout, container, false);
        titleView = (RelativeLayout)inflater.inflate(R.layout.report_title, container, false);
        // A bar restored without a context, as after the no-argument constructor, stays bare
        // until its screen replaces it with a new one.
        if (null == mContext)
            return mNavigationBarViewLayout;
        init();
        // A report tap on an earlier bar leaves this flag set. This bar then shows the report
        // title with the back arrow and clears the flag, so only one bar does so.
        if(didCameFromReport) {
            imageButtontHome.setText(R.string.create_a_Report_title);
            viewHomeBackArrow.setVisibility(View.VISIBLE);
            didCameFromReport = false;
        }
        // Report stays disabled until a CAN_CREATE_REPORT message enables it and swaps its icon.
        mReport.setEnabled(false);
        mReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                didCameFromReport =true;
                navigationBarEventsListener.NavigationBarEvents_OnReportClicked();
            }
        });
        mSharePdf.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isActivated mirrors the last SHARE_REPORT message. The listener is told in both
                // cases, and the disabled case also shows a toast.
                if (mSharePdf.isActivated()){
                    navigationBarEventsListener.NavigationBarEvents_OnShareClicked(reportSlidingPannel, view,titleView,true);
                }else{
                    navigationBarEventsListener.NavigationBarEvents_OnShareClicked(reportSlidingPannel, view,titleView,false);
                    Toast.makeText(mContext,mContext.getText(R.string.toastPdfDisable),Toast.LENGTH_SHORT).show();
                }
            }
        });
        mNavigationBarViewLayout.findViewById(R.id.slides).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the slide drawer, setting the slide-in or slide-out animation before the
                // visibility change.
                if (drawer.getVisibility() == View.INVISIBLE) {
                    drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_in));
                    drawer.setVisibility(View.VISIBLE);
                } else {
                    drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
                    drawer.setVisibility(View.INVISIBLE);
                }
            }

        });
        mNavigationBarViewLayout.findViewById(R.id.main_menu).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilds the menu on every open, so a device attached or removed since the last
                // open is listed correctly.
                updateMenuListAdapter();
                menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_in));
                menuList.setVisibility(View.VISIBLE);
                Log.d(TAG, "navigationDrawer clicked");
            }
        });
        mNavigationBarViewLayout.findViewById(R.id.actionButton).setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Expands from the action button. The button fades out over 500 ms, then the
                // toolbar, menu button, slides and report fade in over the next 500 ms because
                // fadeIn starts 500 ms late.
                toolbar.setBackgroundColor(getResources().getColor(R.color.navigation_bar_bg_color_activity));
                toolbar.setVisibility(View.VISIBLE);
                mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
                slides.setVisibility(View.VISIBLE);
                mReport.setVisibility(View.VISIBLE);
                fadeOut.setDuration(500);
                mNavigationBarViewLayout.findViewById(R.id.actionButton).startAnimation(fadeOut);
                mNavigationBarViewLayout.findViewById(R.id.actionButton).setVisibility(View.INVISIBLE);
                fadeIn.setStartOffset(500);
                fadeIn.setDuration(500);
                toolbar.startAnimation(fadeIn);
                mNavigationBarViewLayout.findViewById(R.id.main_menu).startAnimation(fadeIn);
                slides.startAnimation(fadeIn);
                mReport.startAnimation(fadeIn);
                Log.d(TAG, "navigationDrawer clicked");
            }
        });

        // setNavigationBarState did nothing before this flag was set, so the stored state is
        // applied here for the first time.
        mViewCreated = true;
        setNavigationBarState();
        return mNavigationBarViewLayout;
    }



    @Override
    public void onDestroy() {

        // Interrupting ends the loader, which is blocked in take(). Requests still queued are
        // dropped. A bare bar started none.
        if (loadImageRunnable != null)
            loadImageRunnable.interrupt();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        final int viewId = view.getId();

        // Clicks do nothing while no listener is set.
        if (navigationBarEventsListener != null) {
            if (viewId == R.id.backArrow) {
                navigationBarEventsListener.NavigationBarEvents_OnHomeClicked();
            } else if (viewId == (R.id.imageViewLogoutNavigation)) {
                navigationBarEventsListener.NavigationBarEvents_OnLogoutClicked();
            } else if (viewId == (R.id.imageViewMetersNavigation)) {
                navigationBarEventsListener.NavigationBarEvents_OnMetersClicked();
                // Going to meters also hides the slides and report buttons.
                slides.setVisibility(View.INVISIBLE);
                mReport.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Runs on the looper of the thread that built the bar and changes views directly, so it needs
     * onCreateView to have run. A what value outside the handled constants falls through the
     * switch with no effect.
     */
    @SuppressWarnings("deprecation")
    public void handleMessage(Message msg) throws PackageManager.NameNotFoundException {
        switch (msg.what){
            //main menu item pressed, check for updates to list items
            case (MAIN_MENU_PRESSED):
                updateMenuListAdapter();
                // msg.obj must be the tapped menu label as a String. handleMainMenuPressed matches
                // it against the same string resources the menu was built from.
                handleMainMenuPressed((String) msg.obj);
                break;
            case (ACTION_BUTTON_ONLY):
                actionButton.setVisibility(View.VISIBLE);
                if(toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.INVISIBLE);
                }
                if(drawer.getVisibility() == View.VISIBLE) {
                    drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    drawer.setVisibility(View.INVISIBLE);
                }
                if(menuList.getVisibility() == View.VISIBLE) {
                    menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    menuList.setVisibility(View.INVISIBLE);
                }
                // Slides, report and main menu are hidden even when the toolbar was already
                // hidden.
                slides.setVisibility(View.INVISIBLE);
                mReport.setVisibility(View.INVISIBLE);
                mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.INVISIBLE);


                break;
            case (ACTIVATE_ALL_TOOL_BAR_ELEMENTS):
                // The fade plays only when the toolbar was hidden, so a repeated message does not
                // flash a bar that is already visible.
                if(toolbar.getVisibility() == View.INVISIBLE) {
                    fadeIn.setDuration(200);
                    slides.startAnimation(fadeIn);
                    mReport.startAnimation(fadeIn);
                    mNavigationBarViewLayout.findViewById(R.id.main_menu).startAnimation(fadeIn);
                    toolbar.startAnimation(fadeIn);

                    toolbar.setVisibility(View.VISIBLE);
                }
                if(menuList.getVisibility() == View.VISIBLE) {
                    menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    menuList.setVisibility(View.INVISIBLE);
                }
                if(drawer.getVisibility() == View.VISIBLE) {
                    drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    drawer.setVisibility(View.INVISIBLE);
                }
                slides.setVisibility(View.VISIBLE);
                mReport.setVisibility(View.VISIBLE);
                mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case (ACTIVATE_BAR_WITHOUT_SLIDES):
                // Works like ACTIVATE_ALL_TOOL_BAR_ELEMENTS but with another toolbar colour, a 100
                // ms fade, and slides and report hidden. mainMenuList is the view bound to
                // menuList, so it is hidden at once and the animated check below then finds it
                // invisible.
                toolbar.setBackgroundColor(getResources().getColor(R.color.einstein_blue));
                mNavigationBarViewLayout.findViewById(R.id.mainMenuList).setVisibility(View.INVISIBLE);
                if(toolbar.getVisibility() == View.INVISIBLE) {
                    fadeIn.setDuration(100);
                    slides.startAnimation(fadeIn);
                    mReport.startAnimation(fadeIn);
                    mNavigationBarViewLayout.findViewById(R.id.main_menu).startAnimation(fadeIn);
                    toolbar.startAnimation(fadeIn);

                    toolbar.setVisibility(View.VISIBLE);
                }
                if(menuList.getVisibility() == View.VISIBLE) {
                    menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    menuList.setVisibility(View.INVISIBLE);
                }
                if(drawer.getVisibility() == View.VISIBLE) {
                    drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
                    drawer.setVisibility(View.INVISIBLE);
                }
                slides.setVisibility(View.INVISIBLE);
                mReport.setVisibility(View.INVISIBLE);
                mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                break;
            case (BATTERY_UPDATE): {
                // arg1 is the percentage and obj the user name; both are stored even with no named
                // device, in which case the label and alert are skipped. For example, 90 gives
                // medium, while 50 with NOT_CONNECTED_TO_CHARGER gives low and may alert; 50 with
                // any other arg2 leaves the label unchanged.
                batteryLevel = msg.arg1;
                userName = (String) msg.obj;
                if(labemateinfo == null || labemateinfo[0].equals(""))
                    break;
                if (batteryLevel >= BATTERY_LEVEL_HIGH_BORDER) {
                    blevel = mContext.getResources().getString(R.string.battery_full);

                } else if (batteryLevel >= BATTERY_LEVEL_MEDIUM_BORDER) {
                    blevel = mContext.getResources().getString(R.string.battery_medium);
                } else {
                    if (msg.arg2 == NOT_CONNECTED_TO_CHARGER) {
                        blevel = mContext.getResources().getString(R.string.battery_low);
                        // Alerts at most once per five minutes. If the last alert was at time t, a
                        // message before t + 300000 ms shows nothing. The time is stamped even
                        // when a dialog is still showing and no new one is built.
                        if (System.currentTimeMillis() > (lastTimeAlertShowed + DELAY_TIME_BETWEEN_MESSAGES)) {
                            lastTimeAlertShowed = System.currentTimeMillis();
                            if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                alertDialogBuilder
                                        .setCancelable(true)
                                        .setMessage(mContext.getResources().getString(R.string.battery_alert))
                                        .setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Clearing the static reference lets a later
                                                // low-battery period build a fresh dialog.
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }
                                        });
                                mAlertDialog = alertDialogBuilder.create();
                                mAlertDialog.show();
                            }
                        }
                    }
                }
                break;
            }
            case (DEVICE_INFO): // data from labmate (name, firmware version, bootloader)
            {
                // obj must be a String array with at least three entries, since other code reads
                // and writes indexes 0 to 2.
                labemateinfo = (String[]) msg.obj;
                updateMenuListAdapter();
                break;
            }
            case (DEVICE_INFO_REMOVE):
            {
                // Blanks the existing array in place rather than setting it to null, so later
                // checks see empty strings. With index 1 blank and the level at -1, the menu drops
                // the device entry.
                batteryLevel = -1;
                userName = (String) msg.obj;
                if(labemateinfo != null) {
                    labemateinfo[0] ="";
                    labemateinfo[1] ="";
                    labemateinfo[2]="";
                }
                // Only a device info dialog is closed; an open app info dialog stays.
                if(mInfoDialog != null && mInfoDialog.isShowing() && mInfoDialog.getDialogInfoType() == DialogInfoType.eDialogLabmateInfo)
                {
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
                updateMenuListAdapter();
                break;
            }
            case (SHARE_REPORT):
            {
                mSharePdf.setVisibility(View.VISIBLE);
                // Any other arg1 disables sharing and stores obj as the sliding pane; CAN_SHARE
                // enables it and stores obj as the card. Each message replaces only one of the
                // two, so the other keeps its earlier value for later share clicks.
                if((int)msg.arg1 != CAN_SHARE){
                    mSharePdf.setActivated(false);
                    mSharePdf.setImageDrawable(mContext.getResources().getDrawable( R.drawable.share_disable));
                    reportSlidingPannel = (SlidingPaneLayout) msg.obj;
                }
                else{
                    mSharePdf.setActivated(true);
                    mSharePdf.setImageDrawable(mContext.getResources().getDrawable( R.drawable.share));
                    view = (CardView) msg.obj;
                }
                break;
            }
            case (CAN_CREATE_REPORT):
            {
                // Enables report creation and swaps the report icon. Nothing in this class
                // disables it again.
                mReport.setImageDrawable(mContext.getResources().getDrawable( R.drawable.share_report));
                mReport.setEnabled(true);
                break;
            }

        }
    }

    /**
     * Needs init to have bound the drawer; before onCreateView it throws NullPointerException. The
     * same holds for closeNavigationDrawer.
     */
    public void openNavigationDrawer() {

        navigationDrawer.open();
    }

    public void closeNavigationDrawer() {

        navigationDrawer.close();
    }

    public void setNavigationBarEventsListener(INavigationBarEvents navigationBarEventsInterface) {

        this.navigationBarEventsListener = navigationBarEventsInterface;
    }

    /**
     * Sends the stored state to one of four handlers. It does nothing before onCreateView, and a
     * state outside the four listed cases also does nothing.
     */
    public void setNavigationBarState() {
        if (mViewCreated) {
            switch (mNavigationState) {

                case NavigationBarState_homePressed:
                    onHomeNavigationPressed();
                    break;
                case NavigationBarState_topicPressed:
                    onTopicNavigationPressed(mNavigationData);
                    break;
                case NavigationBarState_metersPressed:
                    onMetersNavigationPressed();
                    break;
                case NavigationBarState_activityPressed:
                    onActivityNavigationPressed(mNavigationData);
                    break;
            }
        }
    }

    /**
     * Must run after the layout is inflated and with mContext set, because it binds every view
     * field, sizes the cache and starts or reuses the loader.
     */
    @SuppressLint("NewApi")
    private void init() {

        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Gives the cache one eighth of the maximum heap, counted in KB. For example, a 256 MB
        // heap gives maxMemory / 1024 = 262144, so the cache holds 32768.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                // Size is counted in bytes divided by 1024. For example, a 200 x 150 ARGB_8888
                // bitmap counts as 117, and any bitmap under 1024 bytes counts as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        slideImageWidth = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_slide_image_width);
        slideImageHeight = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_slide_image_height);
        spaceBetweenSlides = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_space_between_slides);

        // Reuses a loader left from an earlier view and replaces only a missing or finished
        // thread.
        if (loadImageRunnable == null || !loadImageRunnable.isAlive()) {

            loadImageRunnable = new LoadImageThread();
            loadImageRunnable.start();
        }

        navigationDrawer = (SlidingDrawer) mNavigationBarViewLayout.findViewById(R.id.navigationDrawer);
        navigationDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {

                navigationBarEventsListener.NavigationBarEvents_OnNavBarClosed();
            }
        });
        navigationDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {

                navigationBarEventsListener.NavigationBarEvents_OnNavBarOpened();
            }
        });

        toolbar = (LinearLayout) mNavigationBarViewLayout.findViewById(R.id.linearLayout1);
        actionButton = (ImageButton) mNavigationBarViewLayout.findViewById(R.id.actionButton);
        slides = (ImageView) mNavigationBarViewLayout.findViewById(R.id.slides);
        mReport = (ImageView) mNavigationBarViewLayout.findViewById(R.id.report);
        mSharePdf = (ImageView) mNavigationBarViewLayout.findViewById(R.id.share_pdf);
        drawer = (LinearLayout) mNavigationBarViewLayout.findViewById(R.id.linearLayout11);

        menuList = (ListView) mNavigationBarViewLayout.findViewById(R.id.mainMenuList);

        gallerySlidesView = (CSlidesGallery) mNavigationBarViewLayout.findViewById(R.id.gallerySlidesView);

        imageViewNavigationClip = (ImageView) mNavigationBarViewLayout.findViewById(R.id.imageViewNavigationClip);

        imageButtontHome = (Button) mNavigationBarViewLayout.findViewById(R.id.imageViewHomeNavigation);
        imageButtonMeters = (ImageView) mNavigationBarViewLayout.findViewById(R.id.imageViewMetersNavigation);
        imageViewActivity = (Button) mNavigationBarViewLayout.findViewById(R.id.imageViewActivityNavigation);
        imageButtonLogout = (ImageView) mNavigationBarViewLayout.findViewById(R.id.imageViewLogoutNavigation);

        textViewTopicNavigation = (TextView) mNavigationBarViewLayout.findViewById(R.id.textViewTopicNavigation);
        textViewMetersNavigation = (TextView) mNavigationBarViewLayout.findViewById(R.id.textViewMetersNavigation);
        textViewActivityNavigation = (TextView) mNavigationBarViewLayout.findViewById(R.id.textViewActivityNavigation);

        viewHomeBackArrow = (ImageButton) mNavigationBarViewLayout.findViewById(R.id.backArrow);
        viewTopicRightArrow = (ImageView) mNavigationBarViewLayout.findViewById(R.id.viewTopicRightArrow);

        gallerySlidesView.setSpacing(spaceBetweenSlides);
        gallerySlidesView.setAdapter(slidesAdapter);
        Point screenSize = Utils.getScreenSize(getActivity().getWindowManager().getDefaultDisplay());
        final int windowHeight = screenSize.y;

        double drawerClipScreenPart = 0.3;

        int fragmentHeight = (int) (windowHeight * drawerClipScreenPart) + imageViewNavigationClip.getDrawable().getIntrinsicHeight() + imageViewNavigationClip.getPaddingBottom();

        RelativeLayout.LayoutParams lp = (LayoutParams) navigationDrawer.getLayoutParams();
        lp.setMargins(0, 0,0,windowHeight-64);
        navigationDrawer.setLayoutParams(lp);
        imageViewNavigationClip.setVisibility(View.INVISIBLE);

        // These four views share this fragment's onClick.
        imageButtontHome.setOnClickListener(this);
        viewHomeBackArrow.setOnClickListener(this);
        imageButtonMeters.setOnClickListener(this);
        imageButtonLogout.setOnClickListener(this);

        selectedSlideColor = mContext.getResources().getColor(R.color.einstein_blue);

        gallerySlidesView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the old highlight only when the old view still shows the selected
                // position, so a view reused for another slide is left alone. This handler does
                // not tint the new slide; getView does that when it next builds the view at
                // mSelectedSlidePosition.
                if (selectedSlide != null) {

                    if (((ViewHolder) selectedSlide.getTag()).position == mSelectedSlidePosition) {

                        ((ViewHolder) selectedSlide.getTag()).slideImage.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                selectedSlide = view;
                mSelectedSlidePosition = position;

                if (navigationBarEventsListener != null) {

                    navigationBarEventsListener.NavigationBarEvents_OnSlideClicked(position);
                }
            }
        });

    }

    /**
     * Resets to the home layout unless a report tap is pending, in which case it only clears the
     * flag.
     */
    private void onHomeNavigationPressed() {
        if(!didCameFromReport) {
            showMetersButton(true);
            showActivityImage(false);
            showHorizontalSlides(false);

        }else{
            didCameFromReport = false;
        }
    }

    /**
     * Accepts a TopicNavigationData, or null once a topic has been stored. Null before any topic,
     * or any other type, throws IllegalArgumentException. Whichever branch runs, the activity
     * title and the slides end up hidden.
     */
    private void onTopicNavigationPressed(Object navigationData) {

        showActivityImage(false);
        showHorizontalSlides(false);

        if (navigationData == null && topicNavigationData != null) {

            showActivityImage(false);
            showHorizontalSlides(false);

        } else if (navigationData instanceof TopicNavigationData) {

            topicNavigationData = (TopicNavigationData) navigationData;
            // A new topic makes the next activity navigation invalidate the gallery.
            isGalleryPosCalculated = false;

            if (!StringUtils.isEmpty(topicNavigationData.getImagePath())) {

                File imgFile = new File(topicNavigationData.getImagePath());

                if (imgFile.exists()) {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                        }
                    });
                }
            }

            showActivityImage(false);
            showHorizontalSlides(false);

        } else {

            throw new IllegalArgumentException("argument must be of type TopicNavigationData or null");
        }
    }

    private void onMetersNavigationPressed() {

        // Shows meters as a topic with a fixed icon and title, then hides the meters button.
        onTopicNavigationPressed(new TopicNavigationData(R.drawable.icon_nav_meters, "Meters"));
        showMetersButton(false);
    }

    /**
     * Collapses the bar to the action button by calling handleMessage directly, then applies the
     * activity data. A null argument stops after the collapse and the one-time blink. Any other
     * non-ActivityNavigationData type throws IllegalArgumentException.
     */
    private void onActivityNavigationPressed(Object navigationData)  {
        Message msg = Message.obtain();
        msg.what = ACTION_BUTTON_ONLY;
        try {
            handleMessage(msg);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        actionButton.setVisibility(View.VISIBLE);
        if(giveUserHintFotToolBar){
            blinking.setDuration(TIME_FOR_BLINKING);
            blinking.setRepeatMode(Animation.REVERSE);
            blinking.setRepeatCount(NUMBER_OF_BLINKING);
            actionButton.startAnimation(blinking);
            giveUserHintFotToolBar = false;
        }
        if (!isGalleryPosCalculated) {

            isGalleryPosCalculated = true;
            gallerySlidesView.invalidate();
        }

        if (navigationData instanceof ActivityNavigationData) {

            activityNavigationData = (ActivityNavigationData) navigationData;
            // Handing the data to the adapter refreshes the gallery's item count and thumbnails.
            slidesAdapter.updateActivityNavigationData(activityNavigationData);

            if (!StringUtils.isEmpty(activityNavigationData.getImagePath())) {

                File imgFile = new File(activityNavigationData.getImagePath());

                if (imgFile.exists()) {

                    getActivity().runOnUiThread(new Runnable() {

                        @SuppressLint("ResourceAsColor")
                        @Override
                        public void run() {

                        }
                    });
                }
            }
            imageViewActivity.setVisibility(View.VISIBLE);

            String title = (String) activityNavigationData.getTitle();
            // An empty title keeps the earlier button text and sCurrentActivityName. A null title
            // is not equal to "", so it reaches setText. A title that is a CharSequence but not a
            // String makes the cast above throw ClassCastException.
            if (!"".equals(title)) {
                imageViewActivity.setText(title);
                sCurrentActivityName = title;

            }


            if (!StringUtils.isEmpty(activityNavigationData.getTopicNavIconPath())) {

                File imgFile = new File(activityNavigationData.getTopicNavIconPath());

                if (imgFile.exists()) {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                        }
                    });
                }
            }

            // Selects the slide index carried by the activity data and tints that slide in the
            // gallery.
            setSelectedSlidePosition(activityNavigationData.getActivitySlideIndex());

            showMetersButton(true);

            viewHomeBackArrow.setVisibility(View.VISIBLE);

            imageButtontHome.setVisibility(View.GONE);
            imageViewActivity.setVisibility(View.VISIBLE);
            showHorizontalSlides(true);

        } else if (navigationData != null) {

            throw new IllegalArgumentException("argument must be of type ActivityNavigationData or null");
        }
    }

    /**
     * Can be called before the view exists, in which case it does nothing and the position is not
     * stored.
     */
    public void setSelectedSlidePosition(int position) {

        if (gallerySlidesView != null && slidesAdapter != null) {
            mSelectedSlidePosition = position;
            gallerySlidesView.setSelection(mSelectedSlidePosition);
            slidesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hidden slides are INVISIBLE and keep their space in the layout, whereas showMetersButton
     * uses GONE.
     */
    private void showHorizontalSlides(boolean show) {

        gallerySlidesView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showMetersButton(boolean visible) {

        int visibility = visible ? View.VISIBLE : View.GONE;
        imageButtonMeters.setVisibility(visibility);
        textViewMetersNavigation.setVisibility(visibility);
    }

    @SuppressLint("ResourceAsColor")
    private void showActivityImage(boolean visible) {

        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        imageViewActivity.setVisibility(visibility);

        if (visible) {

            toolbar.setBackgroundColor(R.color.navigation_bar_bg_color_activity);
        }
    }
    /**
     * Stored as each slide view's tag. Its path or stream records what the view currently shows,
     * so the loader can skip a result that arrives after the view was reused for another slide.
     */
    private static class ViewHolder {

        String slideImagePath;
        InputStream slideImageInputStream;
        int position;

        ImageView slideImage;
        TextView slideTitle;
    }

    /**
     * A single background thread that takes requests in order from a blocking queue, decodes them
     * at the slide size, caches them, and posts each bitmap to the UI thread. Only an interrupt
     * ends it.
     */
    private class LoadImageThread extends Thread {

        private LinkedBlockingQueue<ImageLoaderThreadData> images2LoadList = new LinkedBlockingQueue<ImageLoaderThreadData>();
        private boolean quit;
        private Bitmap bitmap;
        ImageLoaderThreadData threadData;

        /**
         * add on a LinkedBlockingQueue built without a capacity does not block, so callers on the
         * UI thread do not wait here.
         */
        public void offerElement(ImageLoaderThreadData newElement) {

            images2LoadList.add(newElement);
        }

        /**
         * Reads the bounds first without allocating pixels. An outWidth of 0 means the file could
         * not be decoded, and null is returned so the caller falls back to the default icon.
         */
        private Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            Bitmap bm;
            if (options.outWidth == 0) {

                bm = null;

            } else {

                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(path, options);
            }

            return bm;
        }

        /**
         * Scales by the shorter side. For a 1600 x 900 image and a 200 x 150 target, the width is
         * larger, so round(900 / 150) = 6 is used. An image within the target on both sides keeps
         * 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                if (width > height) {

                    inSampleSize = Math.round((float) height / (float) reqHeight);

                } else {

                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }
            }
            return inSampleSize;
        }

        @Override
        public void run() {

            quit = false;

            while(!quit){

                try {

                    // take blocks until a request arrives, and the interrupt from onDestroy ends
                    // the thread here.
                    threadData = images2LoadList.take();

                } catch (InterruptedException e) {

                    quit = true;
                    return;
                }

                if (threadData == null) {

                    quit = true;
                    return;
                }

                if (threadData.imagePath != null) {

                    bitmap = decodeSampledBitmapFromPath(threadData.imagePath, slideImageWidth, slideImageHeight);
                } else if (threadData.imageInputStream != null) {

                    bitmap = ImageUtils.decodeSampledBitmapFromInputStream(threadData.imageInputStream, slideImageWidth, slideImageHeight);
                }

                // A failed decode is replaced by the default slide icon. That icon is decoded once
                // and then served from the cache under its key.
                if (bitmap != null) {
                    if (threadData.imagePath != null) {

                        addBitmapToMemoryCache(threadData.imagePath, bitmap);
                    } else if (threadData.imageInputStream != null) {

                        addBitmapToMemoryCache(threadData.imageInputStream.toString(), bitmap);
                    }
                } else {

                    bitmap = getBitmapFromMemCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON);

                    if (bitmap == null) {

                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_nav_slide_default);
                        addBitmapToMemoryCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON, bitmap);
                    }
                }

                // The holder is read now rather than when the request was made, so its path or
                // stream shows whether the view still belongs to this slide. On a mismatch the
                // result is dropped but stays cached for the next getView.
                final ViewHolder holder = ((ViewHolder) threadData.convertedView.getTag());
                final Bitmap loadedBitmap = bitmap;

                if (threadData.imagePath != null && holder.slideImagePath != null) {

                    if (holder.slideImagePath.equals(threadData.imagePath)) {

                        FragmentActivity activity = getActivity();

                        if (activity != null) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    holder.slideImage.setImageBitmap(loadedBitmap);
                                    // The refresh makes getView run again, and it is now served
                                    // from the cache.
                                    slidesAdapter.notifyDataSetChanged();
                                }
                            });

                        } else {

                            Log.w(TAG, "FragmentActivity is null!");
                        }
                    }
                } else if (threadData.imageInputStream != null && holder.slideImageInputStream != null) {

                    final FragmentActivity streamActivity = getActivity();
                    // InputStream does not override equals, so this match is on the identity of
                    // the held stream object. The activity check stops a detached bar from
                    // posting.
                    if (streamActivity != null && holder.slideImageInputStream.equals(threadData.imageInputStream)) {

                        streamActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                holder.slideImage.setImageBitmap(loadedBitmap);
                                slidesAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            super.run();
        }
    }

    /**
     * Static nested Handler that holds its bar explicitly. A NameNotFoundException from the bar is
     * printed and the message is dropped.
     */
    public static class msgHandler extends Handler{
        private Fragment_UI_NavigationBar parent;
        public msgHandler(Fragment_UI_NavigationBar parent){
            this.parent = parent;
        }

        @Override
        public void handleMessage(Message msg){
            try {
                parent.handleMessage(msg);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves slide items from the current ActivityNavigationData. With no data set the count is 0,
     * so the gallery does not ask for views.
     */
    private class SlidesListAdapter extends BaseAdapter {

        private ActivityNavigationData activityNavigationData = null;

        public void updateActivityNavigationData(ActivityNavigationData activityNavigationData) {

            this.activityNavigationData = activityNavigationData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return activityNavigationData != null ? activityNavigationData.arrSlideNavigationData.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return activityNavigationData.getArrSlideNavigationData().get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Log.d("Fragment_UI_NavigationBar", "SlidesListAdapter-->getView position=" + position);
            SlideNavigationData slideData = activityNavigationData.arrSlideNavigationData.get(position);

            ViewHolder holder;

            // A view is inflated only when the gallery offers none to reuse. The inflater is
            // fetched from the parent's context whenever it is null.
            if (convertView == null) {

                if (mLayoutInflater == null) {
                    Log.w("mLayoutInflater", "mLayoutInflater created");
                    mLayoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                convertView = mLayoutInflater.inflate(R.layout.navigation_slide_item, parent, false);

                holder = new ViewHolder();
                holder.slideImage = (ImageView) convertView.findViewById(R.id.slideImage);
                holder.slideTitle = (TextView) convertView.findViewById(R.id.slideTitle);
                convertView.setTag(holder);
            } else {

                mLayoutInflater = null;
                holder = (ViewHolder) convertView.getTag();
            }

            // Holder fields are updated before loading, so a late result for the view's previous
            // slide fails the loader's match.
            holder.slideImagePath = slideData.getSlideImagePath();
            holder.slideImageInputStream = slideData.getSlideInputStream();
            holder.slideTitle.setText(slideData.getSlideTitle());
            holder.position = position;

            if (slideData.getSlideImagePath() != null) {

                loadBitmap(slideData.getSlideImagePath(), convertView);

            } else {

                loadBitmap(slideData.getSlideInputStream(), convertView);
            }
            // The selected position gets the highlight colour.
            if (mSelectedSlidePosition == position) {

                holder.slideImage.setBackgroundColor(selectedSlideColor);
            }

            return convertView;
        }
    }

    /**
     * Holds either an image path or a buffered stream for a slide, plus its title. The adapter
     * uses the path when it is set and the stream otherwise.
     */
    public static class SlideNavigationData implements Comparable<SlideNavigationData>, Serializable {

        private static final long serialVersionUID = 1L;
        private String slideImagePath;
        private BufferedInputStream slideImageInputStream;
        private CharSequence slideTitle;

        public SlideNavigationData(String slideImagePath, CharSequence slideTitle) {

            setSlideImagePath(slideImagePath);
            setSlideTitle(slideTitle);
        }

        public SlideNavigationData(BufferedInputStream slideImageInputStream, CharSequence slideTitle) {

            setSlideInputStream(slideImageInputStream);
            setSlideTitle(slideTitle);
        }

        @Override
        public int compareTo(SlideNavigationData another) {

            int i = -1;

            try {

                // For example, titles "3" and "10" give -7. Numeric titles sort before non-numeric
                // ones, and two non-numeric titles compare as strings.
                i = Integer.valueOf(slideTitle.toString()).intValue() - Integer.valueOf(another.slideTitle.toString()).intValue();

            } catch (NumberFormatException e) {

                Log.w("SlideNavigationData", "slide sort error - slide img file name is not a number");
                boolean mineNumeric = isNumericTitle(slideTitle);
                boolean otherNumeric = isNumericTitle(another.slideTitle);
                // For example, "7" against "intro" returns -1, and "intro" against "summary"
                // returns the String.compareTo difference.
                i = mineNumeric != otherNumeric ? (mineNumeric ? -1 : 1) : slideTitle.toString().compareTo(another.slideTitle.toString());
            }

            return i;
        }

        /**
         * True when the whole title parses as an int, such as "12" or "-3". False for "12a" or a
         * number outside the int range.
         */
        private static boolean isNumericTitle(CharSequence title) {
            try {
                Integer.valueOf(title.toString());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public String getSlideImagePath() {
            return slideImagePath;
        }

        public void setSlideImagePath(String slideImagePath) {
            this.slideImagePath = slideImagePath;
        }

        public InputStream getSlideInputStream() {
            return slideImageInputStream;
        }

        public void setSlideInputStream(BufferedInputStream slideImageInputStream) {
            this.slideImageInputStream = slideImageInputStream;
        }

        public CharSequence getSlideTitle() {
            return slideTitle;
        }

        public void setSlideTitle(CharSequence slideTitle) {
            this.slideTitle = slideTitle;
        }
    }

    /**
     * Holds the image path and title shared by topic and activity data.
     */
    public static abstract class NavigationData implements Serializable
    {
        private static final long serialVersionUID = 1L;
        protected String imagePath;
        protected CharSequence title;

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public CharSequence getTitle() {
            return title;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }
    }

    public static class TopicNavigationData extends NavigationData implements Serializable {

        private static final long serialVersionUID = 2L;
        private int topicImageResource;

        /**
         * A path-based topic also gets the default topic icon resource alongside its path.
         */
        public TopicNavigationData(String topicImagePath, CharSequence topicTitle) {

            setImagePath(topicImagePath);
            setTopicImageResource(R.drawable.icon_nav_default_topic);
            setTitle(topicTitle);
        }

        /**
         * A non-positive resource id falls back to the default topic icon, and the image path is
         * set to an empty string.
         */
        public TopicNavigationData(int topicImageRes, CharSequence topicTitle) {

            setImagePath("");
            setTopicImageResource(topicImageRes > 0 ? topicImageRes : R.drawable.icon_nav_default_topic);
            setTitle(topicTitle);
        }

        public int getTopicImageResource() {
            return topicImageResource;
        }

        public void setTopicImageResource(int topicImageResource) {
            this.topicImageResource = topicImageResource;
        }
    }

    /**
     * Describes one activity: its own path and title in the inherited fields, the slide list the
     * adapter shows, the index of the slide to select, and a TopicNavigationData for its topic.
     */
    public static class ActivityNavigationData extends NavigationData implements Serializable {

        private static final long serialVersionUID = 3L;
        int mActivitySlideIndex;
        ArrayList<SlideNavigationData> arrSlideNavigationData;

        TopicNavigationData topicData;

        /**
         * The slide list is kept by reference, so later changes to it appear after the next
         * adapter refresh.
         */
        public ActivityNavigationData(String topicImagePath, CharSequence topicTitle, String activityImagePath, CharSequence activityTitle, int activityIndex, ArrayList<SlideNavigationData> arrSlideNavigationData) {

            setImagePath(activityImagePath);
            setTitle(activityTitle);
            this.arrSlideNavigationData = arrSlideNavigationData;
            mActivitySlideIndex = activityIndex;
            topicData = new TopicNavigationData(topicImagePath, topicTitle);
        }

        public ArrayList<SlideNavigationData> getArrSlideNavigationData() {
            return arrSlideNavigationData;
        }

        public void setArrSlideNavigationData(ArrayList<SlideNavigationData> arrSlideNavigationData) {
            this.arrSlideNavigationData = arrSlideNavigationData;
        }

        public int getActivitySlideIndex() {
            return mActivitySlideIndex;
        }

        /**
         * The cast throws ClassCastException when the topic title is a CharSequence that is not a
         * String.
         */
        public String getTopicTitle() {
            return topicData != null ? (String) topicData.getTitle() : "";
        }

        public String getTopicNavIconPath() {
            return topicData != null ? topicData.getImagePath() : "";
        }

    }

    /**
     * One queued request: a path or a stream, whichever constructor was used, plus the view that
     * asked for it.
     */
    private class ImageLoaderThreadData {

        private String imagePath;
        private InputStream imageInputStream;
        private View convertedView;

        public ImageLoaderThreadData(String imagePath, View convertedView) {

            this.imagePath = imagePath;
            this.convertedView = convertedView;
        }

        public ImageLoaderThreadData(InputStream imageInputStream, View convertedView) {

            this.imageInputStream = imageInputStream;
            this.convertedView = convertedView;
        }
    }

    /**
     * Compares the tapped label with each menu string resource. Both device labels open the same
     * info dialog, and a label matching none of them does nothing.
     */
    private void handleMainMenuPressed(String subMenuName) {


        if (subMenuName.equals(mContext.getResources().getString(R.string.navigation_meters))) {
            metersButtonPressed();
        }
        else if (subMenuName.equals(mContext.getResources().getString(R.string.labemateinfo)) || subMenuName.equals(mContext.getResources().getString(R.string.loggerinfo))) {
            deviceInfoButtonPressed();
        } else if (subMenuName.equals(mContext.getResources().getString(R.string.appinfo))) {
            appInfoButtonPressed();
        } else if (subMenuName.equals(mContext.getResources().getString(R.string.quit))) {
            logoutButtonPressed();

        }
    }
    private void logoutButtonPressed() {
        navigationBarEventsListener.NavigationBarEvents_OnLogoutClicked();
        if(menuList.getVisibility() == View.VISIBLE) {
            menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
            menuList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a new app info dialog each time. The version falls back to "-" when the package
     * lookup fails. The contact link fills the message body with the static userName from the last
     * battery or removal message.
     */
    private void appInfoButtonPressed() {

        mInfoDialog = new InfoDialog(mContext,DialogInfoType.eDialogAppInfo);
        try {
            versionEW = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionEW = "-";
            e.printStackTrace();
        }
        // The window feature has to be requested before setContentView, otherwise Android throws.
        mInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mInfoDialog.setCancelable(true);
        mInfoDialog.setContentView(R.layout.dialog_appinfo);
        TextView myClickableUrl = (TextView) mInfoDialog.findViewById(R.id.dialog_web);
        myClickableUrl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example"));
                // startActivity throws ActivityNotFoundException when no app handles the intent;
                // the contact link's ACTION_SEND call below behaves the same way.
                startActivity(i);
            }
        });
        TextView myClickableUrl2 = (TextView) mInfoDialog.findViewById(R.id.dialog_contact);
        myClickableUrl2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Help me with einsteinWorld");
                i.putExtra(Intent.EXTRA_TEXT, "Hi, My username is " + userName);
                startActivity(i);
            }
        });
        TextView version = (TextView) mInfoDialog.findViewById(R.id.dialogAppStatus);
        version.setText(versionEW);
        mInfoDialog.show();
    }

    /**
     * Closes any open info dialog first, then shows the device details. With no details yet, a new
     * dialog is stored but never shown, so a later DEVICE_INFO_REMOVE finds it not showing.
     */
    private void deviceInfoButtonPressed() {

        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
        mInfoDialog = new InfoDialog(mContext,DialogInfoType.eDialogLabmateInfo);
        if (labemateinfo != null) {
            //device info available, show it
            mInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mInfoDialog.setCancelable(true);
            mInfoDialog.setContentView(R.layout.dialog_labemate_info);
            View batteryLevelRow = mInfoDialog.findViewById(R.id.dialogAppBatteryTitle);
            TextView textb = (TextView) mInfoDialog.findViewById(R.id.dialogAppBattery);
            TextView textn = (TextView) mInfoDialog.findViewById(R.id.labematName);
            TextView textf = (TextView) mInfoDialog.findViewById(R.id.dialogFirmwareVersion);
            TextView textbl = (TextView) mInfoDialog.findViewById(R.id.dialog_bootloader);

            // A blank name means a logger: the battery row is hidden and a fixed internal logger
            // title is shown in its place.
            if (!labemateinfo[0].equals("")) {
                textn.setText(labemateinfo[0]);
                textb.setText(blevel);
            } else {
                batteryLevelRow.setVisibility(View.GONE);
                textn.setText(mContext.getResources().getString(R.string.labmate_info_internal_logger_title));
            }
            textf.setText(labemateinfo[1]);
            textbl.setText(labemateinfo[2]);
            mInfoDialog.show();
        }
    }

    /**
     * Hides the menu list and the drawer. The menu's slide-out animation is set only while an
     * activity is attached, but the list is hidden either way.
     */
    private void metersButtonPressed() {
        navigationBarEventsListener.NavigationBarEvents_OnMetersClicked();
        if(menuList.getVisibility() == View.VISIBLE && getActivity()!= null) {
            menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
        }
        if(drawer.getVisibility() == View.VISIBLE) {
            drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
            drawer.setVisibility(View.INVISIBLE);
        }
        slides.setVisibility(View.INVISIBLE);
        menuList.setVisibility(View.INVISIBLE);

    }
    /**
     * A dialog tagged with the kind of information it shows, so DEVICE_INFO_REMOVE can close only
     * the device dialog.
     */
    private class InfoDialog extends Dialog {
        private DialogInfoType mDialogInfoType;

        public InfoDialog(Context context) {
            super(context);
        }

        public InfoDialog(Context context, DialogInfoType dialogInfoType) {
            super(context);
            mDialogInfoType = dialogInfoType;
        }

        public DialogInfoType getDialogInfoType() {
            return mDialogInfoType;
        }
    }
    enum DialogInfoType
    {
        eDialogLabmateInfo,
        eDialogAppInfo
    }

}
