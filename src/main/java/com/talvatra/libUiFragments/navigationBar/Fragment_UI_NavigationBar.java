/*
 * Draws a top navigation bar: a toolbar with main menu, slides toggle, report and share buttons, a
 * sliding drop-down menu list, and a horizontal gallery of slide thumbnails. Other code drives it
 * by posting Messages through the static sendMessage, which the static handler forwards to
 * handleMessage of the fragment that last ran the constructor or onResume. User actions go back
 * out through INavigationBarEvents. The state given at construction picks which home, topic,
 * meters or activity layout setNavigationBarState applies once onCreateView has inflated and bound
 * the views. Thumbnails are decoded on a background thread from a file path or a stream, kept in
 * an LRU cache sized from the heap, and posted to a row only if that row still wants them.
 */
package com.talvatra.libUiFragments.navigationBar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.CardView;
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
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.libUiFragments.R;
import com.talvatra.einsteindesktop.utils.ImageUtils;
import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements OnClickListener so init can register the fragment itself on the home, back arrow,
 * meters and logout views, and onClick dispatches on the view id.
 */
public class Fragment_UI_NavigationBar extends Fragment implements OnClickListener {
	/* debug */
	private static final String TAG = Fragment_UI_NavigationBar.class.getName();

	/* resources */
	private Context mContext = null;

	/* constants */
	public static final String KEY_DEFAULT_SLIDE_ACTIVITY_ICON = "default_slide_icon";
	/**
	 * Compared with msg.arg2 of a BATTERY_UPDATE message; only NOT_CONNECTED_TO_CHARGER is tested,
	 * so any other arg2 counts as charging.
	 */
	public static final int CONNECTED_TO_CHARGER = 100;
	public static final int NOT_CONNECTED_TO_CHARGER = 101;
	/**
	 * Message.what codes that handleMessage switches on; any code without a case falls to default
	 * and is ignored.
	 */
	public static final int MAIN_MENU_PRESSED = 1;
	public static final int ACTION_BUTTON_ONLY = 4;
	public static final int ACTIVATE_ALL_TOOL_BAR_ELEMENTS = 5;
	public static final int ACTIVATE_BAR_WITHOUT_SLIDES = 6;
	public static final int BATTERY_UPDATE = 7;
	public static final int DEVICE_INFO = 8;
	public static final int DEVICE_INFO_REMOVE = 9;
	public static final int SHARE_REPORT = 10;
	public static final int CAN_CREATE_REPORT = 11;
	public static final int INCOGNITO_BAR = 12;
	public static final int USER_BAR = 13;
	/**
	 * Compared with msg.arg1 of SHARE_REPORT: 0 activates the share button and any other value
	 * deactivates it.
	 */
	private static final int CAN_SHARE = 0;

	/**
	 * Same value as an unset batteryLevel, so updateMenuListAdapter offers the logger item
	 * whenever no level has arrived, no labmate name is set and a firmware entry exists.
	 */
	private static final int LOGGER_CONNECTED = -1;

	/* battery state */
	private static final int BATTERY_LEVEL_MEDIUM_BORDER = 88;
	/**
	 * Levels at or above 97 give the full text and 88 to 96 the medium text; below 88 the low text
	 * is set only when the charger is not connected.
	 */
	private static final int BATTERY_LEVEL_HIGH_BORDER = 97;
	/**
	 * Static and public: BATTERY_UPDATE writes msg.arg1 here, DEVICE_INFO_REMOVE resets it to -1,
	 * and the menu builder reads it.
	 */
	public static int batteryLevel = -1; // got -1 means no battery level
											// was updated yet
	private static final int DELAY_TIME_BETWEEN_MESSAGES = 5 * 60 * 1000;
	/**
	 * Wall-clock millis of the last low-battery alert; with the 5-minute delay a second alert
	 * needs currentTimeMillis past this value plus 300000.
	 */
	public static long lastTimeAlertShowed;

	/* blinking for the tools bar */
	private static int NUMBER_OF_BLINKING = 5;
	/**
	 * With REVERSE mode and repeat count 5 the blink plays six 400 ms passes, about 2.4 seconds in
	 * all.
	 */
	private static int TIME_FOR_BLINKING = 400;
	/**
	 * Cleared after the first blink in onActivityNavigationPressed; being static, it stays cleared
	 * for every later bar unless reset.
	 */
	public static boolean giveUserHintFotToolBar = true;

	/* external utils */
	private LayoutInflater mLayoutInflater;

	/* members */
	RelativeLayout titleView;
	RelativeLayout titleView1;
	/**
	 * CardView taken from a SHARE_REPORT message that allows sharing, and handed back to the
	 * listener with each share click.
	 */
	CardView view;

	/**
	 * Cleared in onDestroy only while it still points at the destroyed fragment, so a newer bar's
	 * handler keeps working.
	 */
	private static msgHandler mHandler;
	/**
	 * Static low-battery dialog; while it is showing, a new alert is skipped rather than stacked,
	 * and its OK button sets it back to null.
	 */
	private static AlertDialog mAlertDialog;
	/**
	 * The app-info or device-info dialog built last; DEVICE_INFO_REMOVE closes it only when it is
	 * the device-info kind.
	 */
	InfoDialog mInfoDialog;

	/* Animation */
	Animation fadeIn = new AlphaAnimation(0, 1);
	/**
	 * fadeIn and fadeOut are reused objects: each caller resets the duration before starting them,
	 * but the ACTIVATE cases never reset the start offset, so the 500 ms offset set by the action
	 * button click carries over to them.
	 */
	Animation blinking = new AlphaAnimation(0, 1);
	Animation fadeOut = new AlphaAnimation(1, 0);

	/* Report */
	SlidingPaneLayout reportSlidingPannel;
	float timerSinceLastShowed = 0;

	/* Sign if the view created */
	private boolean mViewCreated = false;

	/**
	 * Stores what a later onCreateView applies; navigationState indexes
	 * NavigationBarStateEnum.values(), so a value outside that range throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	private Fragment_UI_NavigationBar(Context context, INavigationBarEvents listener, int navigationState, NavigationData navigationData) {
		super();

		// The handler is static, so sendMessage reaches the most recently constructed or resumed
		// fragment. It binds to the looper of the constructing thread, and its messages change
		// views, so construct on the UI thread.
		mHandler = new msgHandler(this);
		// The activity given to newInstance; init, the menu and the dialogs use it for resources,
		// and a null here makes onCreateView return the bare layout.
		mContext = context;

		mNavigationState = NavigationBarStateEnum.values()[navigationState];
		mNavigationData = navigationData;
		setNavigationBarEventsListener(listener);
	}
	
	/**
	 * The only path that supplies a context and listener; when the framework re-creates a fragment
	 * it uses the public no-argument constructor, which leaves both null.
	 */
	public static Fragment_UI_NavigationBar newInstance(Activity activity, INavigationBarEvents listener, int navigationState, NavigationData navigationData) {
		Fragment_UI_NavigationBar myFragment = new Fragment_UI_NavigationBar(activity, listener, navigationState, navigationData);
		return myFragment;
	}

	/**
	 * Keyed by file path, by InputStream.toString() for stream slides, or by
	 * KEY_DEFAULT_SLIDE_ACTIVITY_ICON; written from the loader thread and read on the UI thread.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Static: set by INCOGNITO_BAR, cleared by USER_BAR; while set, the menu offers app info alone
	 * and DEVICE_INFO and DEVICE_INFO_REMOVE are ignored.
	 */
	private static boolean isIncognito;

	/* navigation data */
	private TopicNavigationData topicNavigationData = null;
	/**
	 * Last data applied by onActivityNavigationPressed; the adapter keeps its own reference, set
	 * through updateActivityNavigationData.
	 */
	private ActivityNavigationData activityNavigationData = null;

	/* navigation states */
	private NavigationBarStateEnum mNavigationState;
	/**
	 * Typed Object because it holds TopicNavigationData or ActivityNavigationData depending on
	 * mNavigationState; the topic and activity handlers check the type and throw on a mismatch.
	 */
	private Object mNavigationData;

	/* UI controls */
	private SlidingDrawer navigationDrawer = null;
	/**
	 * Bound by init from the inflated layout; they stay null for a bar without a context, and
	 * handleMessage and the click paths expect them set.
	 */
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
	/**
	 * Drop-down main menu; its adapter is rebuilt on each open and after device messages.
	 */
	private ListView menuList = null;
	private View mNavigationBarViewLayout = null;
	private ImageView slides;
	private ImageView mReport;
	private ImageView mSharePdf = null;

	/* gallery */
	private SlidesListAdapter slidesAdapter = new SlidesListAdapter();
	/**
	 * onClick and the gallery item click check it for null; the report, share, menu, drawer and
	 * meters paths need it set.
	 */
	private INavigationBarEvents navigationBarEventsListener = null;

	/* slides */
	private int mSelectedSlidePosition = -1;
	/**
	 * The view last clicked in the gallery, paired with mSelectedSlidePosition above (-1 for
	 * none); its highlight is cleared on the next click if its holder still shows that position.
	 */
	private View selectedSlide = null;
	/**
	 * Background decoder fed by loadBitmap; init starts one only if none exists or the old one has
	 * ended, and onDestroy interrupts it.
	 */
	private LoadImageThread loadImageRunnable = null;
	/**
	 * Target thumbnail size in pixels from dimension resources; it stays 0 until init reads it,
	 * and the loader passes it to the samplers.
	 */
	private int slideImageWidth = 0;
	private int slideImageHeight = 0;
	private int spaceBetweenSlides = 0;
	/**
	 * Background colour getView paints behind the selected slide's image, resolved once in init.
	 */
	private int selectedSlideColor;
	
	/* user name, shown in the support mail */
	public static String userName = "";
	/* labemate info array: name, firmware version and bootloader.
	 * if the first entry is not empty, a labmate is connected. */
	public static String[] labemateinfo;
	/* version of einsteinWorld application and battery level text */
	public static String versionEW, blevel = "";
	/* current activity name */
	public static String sCurrentActivityName;
	/* set when the report screen was opened from the navigation bar */
	public static boolean didCameFromReport;
	
	
	/* methods */
	public Fragment_UI_NavigationBar(){}
	
	/**
	 * sends user requested message (e.g state change of battery) to handler to
	 * handle it
	 * 
	 * @param message
	 *            - message to send
	 */
	public static boolean sendMessage(Message message) {
		// Returns false when no handler exists, as after the owning fragment was destroyed;
		// otherwise the message is queued and handled later on the handler's looper, not inside
		// this call.
		if (mHandler != null)
			return mHandler.sendMessage(message);
		else
			return false;
	}

	/** handler class to handle external device events */
	public static class msgHandler extends Handler {

		/**
		 * Strong reference to the fragment, held for as long as the static field or a queued
		 * message keeps this handler.
		 */
		private Fragment_UI_NavigationBar parent;

		public msgHandler(Fragment_UI_NavigationBar parent) {
			super();
			this.parent = parent;
		}

		@Override
		public void handleMessage(Message msg) {

			try {
				// A NameNotFoundException from handleMessage is printed and dropped, so the
				// message still counts as handled.
				parent.handleMessage(msg);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first bitmap stored under a key; a later decode for the same key is dropped
	 * instead of replacing it.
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
	 * On a cache hit the image is set now; on a miss the request is queued, and a recycled row
	 * keeps showing its old bitmap until the loader posts the new one.
	 */
	private void loadBitmap(String fileName, View convertedView) {
		final String imageKey = fileName;
		ViewHolder holder = (ViewHolder) convertedView.getTag();
		final Bitmap bitmap = getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			holder.slideImage.setImageBitmap(bitmap);
		} else {
			// loadImageRunnable is non-null here only because init created it, which happens only
			// for a bar with a context.
			loadImageRunnable.offerElement(new ImageLoaderThreadData(fileName, convertedView));
		}
	}

	/**
	 * Same as the path overload, but the key is the stream's toString(), which for standard
	 * streams includes the object's identity hash, so the cache hits only for the same stream
	 * object.
	 */
	private void loadBitmap(InputStream fileName, View convertedView) {
		final String imageKey = fileName.toString();
		ViewHolder holder = (ViewHolder) convertedView.getTag();
		final Bitmap bitmap = getBitmapFromMemCache(imageKey);
		if (bitmap != null) {
			holder.slideImage.setImageBitmap(bitmap);
		} else {
			loadImageRunnable.offerElement(new ImageLoaderThreadData(fileName, convertedView));
		}
	}

	/**
	 * Updates the main menu list by the connected device
	 * 
	 * @return the device info item added to the list, or an empty string
	 */
	private String updateMenuListAdapter() {
		// Order is fixed: get activities, app info, at most one device item, then quit. The
		// labmate item wins when labemateinfo[0] is non-empty; otherwise the logger item appears
		// only while batteryLevel is -1 and labemateinfo[1] is non-empty.
		ArrayList<String> listView = new ArrayList<String>();
		String currentItem = "";
		listView.add(mContext.getResources().getString(R.string.get_activities));
		listView.add(mContext.getResources().getString(R.string.appinfo));
		if (labemateinfo != null) {
			if (!labemateinfo[0].equals("")) {
				currentItem = mContext.getResources().getString(R.string.labemateinfo);
				listView.add(currentItem);
			} else if (batteryLevel == LOGGER_CONNECTED) {
				if (!labemateinfo[1].equals("")) {
					currentItem = mContext.getResources().getString(R.string.loggerinfo);
					listView.add(currentItem);
				}

			}
		}
		listView.add(mContext.getResources().getString(R.string.quit));
		BasicAdapter adapter = new BasicAdapter(mContext, listView);
		// Each call installs a new adapter, so the list shows the static device state as it is at
		// this moment.
		menuList.setAdapter(adapter);
		// All callers in this class ignore the returned item.
		return currentItem;
	}

	/**
	 * The incognito menu holds app info alone, so get activities, device info and quit cannot be
	 * picked from it.
	 */
	private void updateMenuListAdapterWhenUsetIncognito() {
		ArrayList<String> listView = new ArrayList<String>();
		listView.add(mContext.getResources().getString(R.string.appinfo));
		BasicAdapter adapter = new BasicAdapter(mContext, listView);
		menuList.setAdapter(adapter);
	}

	/**
	 * The layout must be inflated before init, which binds every view from it; the listeners set
	 * below use mContext and the events listener, so they assume a bar built through newInstance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mNavigationBarViewLayout = inflater.inflate(R.layout.navigation_layout, container, false);
		// Inflated unattached and not added here; it only travels to the listener with share
		// clicks.
		titleView = (RelativeLayout) inflater.inflate(R.layout.report_title, container, false);
		init();
		// A bar restored without a context, as after the no-argument constructor, stays bare
		// until its screen replaces it with a new one.
		if (null == mContext)
			return mNavigationBarViewLayout;
		/* manage state after coming from the report (to create new report) */
		if (didCameFromReport) {
			// Consumes the flag set by the report click, so the bar built for a new report shows
			// the report title and back arrow once; onHomeNavigationPressed then finds the flag
			// already false.
			imageButtontHome.setText(R.string.create_a_Report_title);
			viewHomeBackArrow.setVisibility(View.VISIBLE);
			didCameFromReport = false;
		}
		/* Deactivate the "Create new report" button */
		mReport.setEnabled(false);
		/* open the report screen */
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before calling out, so the next bar's onCreateView knows this one was left
				// for the report.
				didCameFromReport = true;
				navigationBarEventsListener.NavigationBarEvents_OnReportClicked();
			}
		};
		mReport.setOnClickListener(listener);

		OnClickListener sharePdfListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The activated flag set by SHARE_REPORT chooses the outcome; a deactivated share
				// still notifies the listener, with false, before the toast.
				if (mSharePdf.isActivated()) {
					navigationBarEventsListener.NavigationBarEvents_OnShareClicked(reportSlidingPannel, view, titleView, true);
				} else {
					navigationBarEventsListener.NavigationBarEvents_OnShareClicked(reportSlidingPannel, view, titleView, false);
					Toast.makeText(mContext, mContext.getText(R.string.toastPdfDisable), Toast.LENGTH_SHORT).show();
				}

			}
		};
		mSharePdf.setOnClickListener(sharePdfListener);

		/* Onclick to switch slides drawer from hide to show or vice versa */
		OnClickListener oc = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; a drawer in GONE first
				// goes to INVISIBLE, so it takes two clicks to show.
				if (drawer.getVisibility() == View.INVISIBLE) {
					drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_in));
					drawer.setVisibility(0);
				} else {
					drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
					drawer.setVisibility(4);
				}
			}
		};
		mNavigationBarViewLayout.findViewById(R.id.slides).setOnClickListener(oc);
		/* Onclick to open main menu list */
		OnClickListener oc1 = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilt on every open so the menu reflects incognito and device changes made
				// since the last one.
				if (isIncognito)
					updateMenuListAdapterWhenUsetIncognito();
				else
					updateMenuListAdapter();

				menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_in));
				menuList.setVisibility(0);
			}
		};
		mNavigationBarViewLayout.findViewById(R.id.main_menu).setOnClickListener(oc1);

		// Swaps the lone action button for the full toolbar: the button fades out over 500 ms
		// while toolbar, menu button, slides and report fade in after a 500 ms offset, so the two
		// fades follow each other.
		OnClickListener oc2 = new OnClickListener() {
			@Override
			public void onClick(View v) {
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
			}
		};
		mNavigationBarViewLayout.findViewById(R.id.actionButton).setOnClickListener(oc2);
		// Set before setNavigationBarState, which does nothing while this is false.
		mViewCreated = true;
		setNavigationBarState();
		return mNavigationBarViewLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back on its screen, this bar gets the messages again, not the bar of the screen left.
		mHandler = new msgHandler(this);
	}

	@Override
	public void onDestroy() {
		// Only a handler that points at this fragment is cleared; if another bar has been
		// constructed or resumed since, its handler and its queued messages stay.
		if (mHandler != null && mHandler.parent == this) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		// Interrupting ends the loader thread and drops any requests still queued. A bare bar
		// started none.
		if (loadImageRunnable != null)
			loadImageRunnable.interrupt();
		super.onDestroy();
	}

	/**
	 * Called when clicking on the back arrow, logout or meters button
	 */
	@Override
	public void onClick(View view) {
		// imageButtontHome also routes here, but its id matches none of the branches, so a tap on
		// it does nothing.
		int id = view.getId();
		if (navigationBarEventsListener == null)
			return;
		if (id == R.id.backArrow) {
			navigationBarEventsListener.NavigationBarEvents_OnHomeClicked(isIncognito);
		} else if (id == R.id.imageViewLogoutNavigation) {
			navigationBarEventsListener.NavigationBarEvents_OnLogoutClicked();
		} else if (id == R.id.imageViewMetersNavigation) {
			navigationBarEventsListener.NavigationBarEvents_OnMetersClicked();
			// Meters hides only slides and report; toolbar and menu button keep their visibility.
			slides.setVisibility(View.INVISIBLE);
			mReport.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * handles the messages sent to the navigation bar through sendMessage
	 * 
	 * @param msg
	 *            - input message
	 * @throws NameNotFoundException
	 */
	public void handleMessage(Message msg) throws NameNotFoundException {
		// Runs on the handler's looper and touches the views init bound, so it needs a fully
		// created view; onActivityNavigationPressed also calls it directly with
		// ACTION_BUTTON_ONLY.
		switch (msg.what) {

		case MAIN_MENU_PRESSED: {
			// The menu is rebuilt before dispatch so device items added or removed since the last
			// open are current.
			if (isIncognito) {
				updateMenuListAdapterWhenUsetIncognito();
			} else {
				updateMenuListAdapter();
			}
			// msg.obj must be a String with the chosen item's text, matched against the string
			// resources.
			handleMainMenuPressed((String) msg.obj);
			break;
		}

		case ACTION_BUTTON_ONLY: {
			// Collapses the bar to the lone action button; of the hidden parts only drawer and
			// menu get the slide-out animation.
			actionButton.setVisibility(View.VISIBLE);
			if (toolbar.getVisibility() == View.VISIBLE)
				toolbar.setVisibility(View.INVISIBLE);
			if (drawer.getVisibility() == View.VISIBLE) {
				drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				drawer.setVisibility(4);
			}
			if (menuList.getVisibility() == View.VISIBLE) {
				menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				menuList.setVisibility(4);
			}
			slides.setVisibility(View.INVISIBLE);
			mReport.setVisibility(View.INVISIBLE);
			mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.INVISIBLE);
			break;
		}

		case ACTIVATE_ALL_TOOL_BAR_ELEMENTS: {
			// Fades in over 200 ms only when the toolbar was hidden; otherwise the elements just
			// become visible.
			toolbar.setBackgroundColor(getResources().getColor(R.color.navigation_bar_bg_color_activity));
			if (toolbar.getVisibility() == View.INVISIBLE) {
				fadeIn.setDuration(200);
				slides.startAnimation(fadeIn);
				mReport.startAnimation(fadeIn);
				mNavigationBarViewLayout.findViewById(R.id.main_menu).startAnimation(fadeIn);
				toolbar.startAnimation(fadeIn);
				toolbar.setVisibility(View.VISIBLE);
			}
			if (menuList.getVisibility() == View.VISIBLE) {
				menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				menuList.setVisibility(4);
			}
			if (drawer.getVisibility() == View.VISIBLE) {
				drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				drawer.setVisibility(4);
			}

			slides.setVisibility(View.VISIBLE);
			mReport.setVisibility(View.VISIBLE);
			mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.INVISIBLE);
			break;
		}
		case ACTIVATE_BAR_WITHOUT_SLIDES: {
			// mainMenuList is menuList, made invisible at once here, so the check below finds it
			// hidden and it gets no slide-out animation.
			mNavigationBarViewLayout.findViewById(R.id.mainMenuList).setVisibility(View.INVISIBLE);
			if (toolbar.getVisibility() == View.INVISIBLE) {
				fadeIn.setDuration(100);
				slides.startAnimation(fadeIn);
				mReport.startAnimation(fadeIn);
				mNavigationBarViewLayout.findViewById(R.id.main_menu).startAnimation(fadeIn);
				toolbar.startAnimation(fadeIn);
				toolbar.setVisibility(View.VISIBLE);
			}
			if (menuList.getVisibility() == View.VISIBLE) {
				menuList.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				menuList.setVisibility(4);
			}
			if (drawer.getVisibility() == View.VISIBLE) {
				drawer.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_out));
				drawer.setVisibility(4);
			}
			slides.setVisibility(View.INVISIBLE);
			mReport.setVisibility(View.INVISIBLE);
			mNavigationBarViewLayout.findViewById(R.id.main_menu).setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.INVISIBLE);

			break;
		}
		case BATTERY_UPDATE: {

			// arg1 is the level, arg2 the charger state and obj the user name; level and name are
			// stored even with no labmate, but blevel changes only when labemateinfo[0] is
			// non-empty.
			batteryLevel = msg.arg1;
			userName = (String) msg.obj;
			if (labemateinfo != null) {
				if (!labemateinfo[0].equals("")) {

					// For example arg1 95 gives the medium text; arg1 50 with arg2 101 gives the
					// low text and perhaps an alert, while arg1 50 with arg2 100 leaves blevel as
					// it was.
					if (batteryLevel >= BATTERY_LEVEL_HIGH_BORDER) {
						blevel = mContext.getResources().getString(R.string.battery_full);

					} else if (batteryLevel >= BATTERY_LEVEL_MEDIUM_BORDER) {
						blevel = mContext.getResources().getString(R.string.battery_medium);

					} else {
						if (msg.arg2 == NOT_CONNECTED_TO_CHARGER) {
							blevel = mContext.getResources().getString(R.string.battery_low);

							// The timestamp moves forward before the showing check, so an update
							// that finds the dialog still open also starts a new 5-minute wait;
							// the return ends handleMessage.
							if (System.currentTimeMillis() > lastTimeAlertShowed + DELAY_TIME_BETWEEN_MESSAGES) {
								lastTimeAlertShowed = System.currentTimeMillis();
								if (mAlertDialog != null && mAlertDialog.isShowing())
									return;
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setCancelable(true).setMessage(mContext.getResources().getString(R.string.battery_alert))
										.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Cleared through the static field, so the next low
												// reading after the wait builds a fresh dialog.
												mAlertDialog.dismiss();
												mAlertDialog = null;
											}
										});

								mAlertDialog = builder.create();
								mAlertDialog.show();
							}
						}

					}
				}
			}
			break;
		}

		case DEVICE_INFO: {
			if (isIncognito)
				break;
			// obj must be a String array ordered name, firmware, bootloader; the reference is
			// stored as is, so DEVICE_INFO_REMOVE later writes into this same array object.
			labemateinfo = (String[]) msg.obj;
			updateMenuListAdapter();
			break;
		}
		case DEVICE_INFO_REMOVE: {
			if (isIncognito)
				break;
			// Empties the three entries instead of dropping the array, so the array needs at least
			// three elements; with every entry empty, the rebuilt menu has no device item.
			batteryLevel = -1;
			userName = (String) msg.obj;
			if (labemateinfo != null)
				labemateinfo[0] = labemateinfo[1] = labemateinfo[2] = "";
			// Only an open device-info dialog is closed; an open app-info dialog stays.
			if (mInfoDialog != null) {
				if (mInfoDialog.isShowing()) {
					if (mInfoDialog.getDialogInfoType() == DialogInfoType.eDialogLabmateInfo) {
						mInfoDialog.dismiss();
						mInfoDialog = null;
					}
				}
			}
			updateMenuListAdapter();
			break;
		}

		case SHARE_REPORT: {
			/* show the report title and set the share button state */
			imageButtontHome.setText(R.string.create_a_Report_title);
			// obj is a CardView when arg1 is CAN_SHARE and a SlidingPaneLayout otherwise; each
			// branch stores only its own field, so the other keeps its value from an earlier
			// message.
			mSharePdf.setVisibility(View.VISIBLE);
			if (msg.arg1 == CAN_SHARE) {
				mSharePdf.setActivated(true);
				mSharePdf.setImageDrawable(mContext.getResources().getDrawable(R.drawable.share));
				view = (CardView) msg.obj;
			} else {
				mSharePdf.setActivated(false);
				mSharePdf.setImageDrawable(mContext.getResources().getDrawable(R.drawable.share_disable));
				reportSlidingPannel = (SlidingPaneLayout) msg.obj;
			}
			break;
		}

		case CAN_CREATE_REPORT: {
			// Pairs with onCreateView, which disables the report button until this message
			// arrives.
			mReport.setImageDrawable(mContext.getResources().getDrawable(R.drawable.share_report));
			/* Activate the "Create new report" button */
			mReport.setEnabled(true);
			break;
		}
		case INCOGNITO_BAR: {
			// Only the static flag changes; the menu reflects it at its next rebuild.
			isIncognito = true;
			break;
		}

		case USER_BAR: {
			isIncognito = false;
			// A null obj keeps the previous user name.
			if (msg.obj != null) {
				userName = (String) msg.obj;
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Matches the item text against the string resources that built the menu, so both must come
	 * from mContext's resources; text that matches none is ignored.
	 */
	private void handleMainMenuPressed(String selectedItem) {
		if (selectedItem.equals(mContext.getResources().getString(R.string.navigation_meters)))
			metersButtonPressed();
		else if (selectedItem.equals(mContext.getResources().getString(R.string.labemateinfo))
				|| selectedItem.equals(mContext.getResources().getString(R.string.loggerinfo)))
			deviceInfoButtonPressed();
		else if (selectedItem.equals(mContext.getResources().getString(R.string.appinfo)))
			appInfoButtonPressed();
		else if (selectedItem.equals(mContext.getResources().getString(R.string.quit)))
			logoutButtonPressed();
		else if (selectedItem.equals(mContext.getResources().getString(R.string.get_activities)))
			navigationBarEventsListener.NavigationBarEvents_OnGetActivitesClicked(mContext);

	}

	/**
	 * Notifies the listener first, then hides the menu with the slide-out animation if it is
	 * showing.
	 */
	private void logoutButtonPressed() {
		navigationBarEventsListener.NavigationBarEvents_OnLogoutClicked();
		if (menuList.getVisibility() == View.VISIBLE) {
			menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
			menuList.setVisibility(4);
		}
	}

	/**
	 * Builds a new app-info dialog on each call and replaces the mInfoDialog reference with it.
	 */
	private void appInfoButtonPressed() {
		mInfoDialog = new InfoDialog(mContext, DialogInfoType.eDialogAppInfo);
		try {
			// The package's versionName is shown in the dialog; "-" is shown when the lookup
			// fails.
			versionEW = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			versionEW = "-";
			e.printStackTrace();
		}
		// requestWindowFeature must come before setContentView, which is why it is the first call
		// on the new dialog.
		mInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mInfoDialog.setCancelable(true);
		mInfoDialog.setContentView(R.layout.dialog_appinfo);
		TextView dialog_web = (TextView) mInfoDialog.findViewById(R.id.dialog_web);
		dialog_web.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.labapp.example"));
				startActivity(i);
			}
		});

		TextView dialog_contact = (TextView) mInfoDialog.findViewById(R.id.dialog_contact);
		dialog_contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The support text carries the static userName as last set by BATTERY_UPDATE,
				// DEVICE_INFO_REMOVE or USER_BAR.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@labapp.example" });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Help me with einsteinWorld");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, My username is " + userName);
				startActivity(sendIntent);
			}
		});

		TextView version = (TextView) mInfoDialog.findViewById(R.id.dialogAppStatus);
		version.setText(versionEW);
		mInfoDialog.show();
	}

	/**
	 * Tags an InfoDialog so DEVICE_INFO_REMOVE can close only the device-info kind.
	 */
	enum DialogInfoType {
		eDialogLabmateInfo, eDialogAppInfo
	}

	/**
	 * A Dialog plus a type tag; the one-argument constructor leaves the type null, which matches
	 * neither value.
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

	/**
	 * Dismisses any open info dialog, then creates the new one before the null check, so with no
	 * device info mInfoDialog holds a dialog that is not shown.
	 */
	private void deviceInfoButtonPressed() {
		if (mInfoDialog != null) {
			mInfoDialog.dismiss();
			mInfoDialog = null;
		}

		mInfoDialog = new InfoDialog(mContext, DialogInfoType.eDialogLabmateInfo);

		if (labemateinfo == null)
			return;
		mInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mInfoDialog.setCancelable(true);
		mInfoDialog.setContentView(R.layout.dialog_labemate_info);
		View batteryTitle = mInfoDialog.findViewById(R.id.dialogAppBatteryTitle);
		TextView battaryText = (TextView) mInfoDialog.findViewById(R.id.dialogAppBattery);
		TextView firmwareVersion = (TextView) mInfoDialog.findViewById(R.id.labematName);
		TextView firmware = (TextView) mInfoDialog.findViewById(R.id.dialogFirmwareVersion);
		TextView bootloader = (TextView) mInfoDialog.findViewById(R.id.dialog_bootloader);

		// A non-empty name means a labmate, shown with blevel; otherwise the logger title replaces
		// the name and the battery title is removed.
		if (!labemateinfo[0].equals("")) {
			firmwareVersion.setText(labemateinfo[0]);
			battaryText.setText(blevel);
		} else {
			batteryTitle.setVisibility(View.GONE);
			firmwareVersion.setText(mContext.getResources().getString(R.string.labmate_info_internal_logger_title));
		}
		// Reads entries 1 and 2, so labemateinfo needs at least three entries.
		firmware.setText(labemateinfo[1]);
		bootloader.setText(labemateinfo[2]);
		mInfoDialog.show();
	}

	/**
	 * The menu is hidden in every case; its slide-out animation is set only while an activity is
	 * attached.
	 */
	private void metersButtonPressed() {
		navigationBarEventsListener.NavigationBarEvents_OnMetersClicked();
		if (menuList.getVisibility() == View.VISIBLE && getActivity() != null)
			menuList.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
		if (drawer.getVisibility() == View.VISIBLE) {
			drawer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_out));
			drawer.setVisibility(4);
		}
		slides.setVisibility(View.INVISIBLE);
		menuList.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both drawer methods need init to have bound navigationDrawer, so call them only after
	 * onCreateView.
	 */
	public void openNavigationDrawer() {
		navigationDrawer.open();
	}

	public void closeNavigationDrawer() {
		navigationDrawer.close();
	}

	public void setNavigationBarEventsListener(INavigationBarEvents listener) {

		navigationBarEventsListener = listener;
	}

	/**
	 * Applies mNavigationState once the view exists, and onCreateView calls it itself. Home
	 * ignores mNavigationData, meters builds its own data, and topic and activity use it.
	 */
	public void setNavigationBarState() {
		if (!mViewCreated)
			return;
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

	/**
	 * Runs on each onCreateView, so the cache is rebuilt and thumbnails from an earlier view are
	 * dropped.
	 */
	@SuppressLint("NewApi")
	private void init() {

		/* init cache for images fetched from memory */
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// An eighth of the heap in KB; for example a 64 MB heap gives 65536 KB and a cache limit
		// of 8192.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weight is kilobytes, as the limit above. For example, a 200x150 ARGB_8888 bitmap
				// weighs 120000 / 1024 = 117. Integer division makes any bitmap under 1024 bytes
				// weigh 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		// A bar without a context stops here with only the cache built: no loader thread and no
		// bound views.
		if (null == mContext)
			return;

		/* graphical dimentions */
		slideImageWidth = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_slide_image_width);
		slideImageHeight = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_slide_image_height);
		spaceBetweenSlides = (int) mContext.getResources().getDimension(R.dimen.navigation_bar_space_between_slides);

		// Reuses the loader across view re-creation while it still runs; after an interrupt ends
		// it, a new one is started.
		if (null == loadImageRunnable || !loadImageRunnable.isAlive()) {
			loadImageRunnable = new LoadImageThread();
			loadImageRunnable.start();
		}

		/* UI controls */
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

		/* calculate needed height */
		int screenHeight = Utils.getScreenSize(getActivity().getWindowManager().getDefaultDisplay()).y;
		imageViewNavigationClip.getDrawable().getIntrinsicHeight();
		imageViewNavigationClip.getPaddingBottom();
		// getActivity is attached during onCreateView, where init runs. The bottom margin of
		// screen height minus 64 pixels leaves the drawer a 64-pixel strip at the top; a
		// 1920-pixel screen gives a margin of 1856.
		RelativeLayout.LayoutParams navigationDrawerParams = (RelativeLayout.LayoutParams) navigationDrawer.getLayoutParams();
		navigationDrawerParams.setMargins(0, 0, 0, screenHeight - 64);
		navigationDrawer.setLayoutParams(navigationDrawerParams);
		/* force clip to be invisible */
		imageViewNavigationClip.setVisibility(View.INVISIBLE);

		/* attach to home button and to meters view */
		imageButtontHome.setOnClickListener(this);
		viewHomeBackArrow.setOnClickListener(this);
		imageButtonMeters.setOnClickListener(this);
		imageButtonLogout.setOnClickListener(this);

		// Resolved once here and used by getView for the selected row.
		selectedSlideColor = mContext.getResources().getColor(R.color.einstein_blue);

		gallerySlidesView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears the old highlight only if that view's holder still shows the selected
				// position, since the gallery may have recycled it for another slide; the new
				// highlight comes from getView at the next rebind, for example through
				// setSelectedSlidePosition.
				if (selectedSlide != null) {
					if (((ViewHolder) selectedSlide.getTag()).position == mSelectedSlidePosition) {
						((ViewHolder) selectedSlide.getTag()).slideImage.setBackgroundColor(0);
					}
				}
				selectedSlide = view;
				mSelectedSlidePosition = position;
				if (navigationBarEventsListener != null)
					navigationBarEventsListener.NavigationBarEvents_OnSlideClicked(position);
			}
		});
	}

	/**
	 * <b>private</b> <br>
	 * set state for 'Home' button
	 */
	private void onHomeNavigationPressed() {

		// While the report flag is set it is only cleared and the layout stays as it is;
		// onCreateView clears the flag first, so on that path the home layout is applied.
		if (!didCameFromReport) {
			showMetersButton(true);
			showActivityImage(false);
			showHorizontalSlides(false);
		} else {
			didCameFromReport = false;
		}
	}

	/**
	 * <b>private</b> <br>
	 * set state for 'Topic' selected
	 */
	private void onTopicNavigationPressed(final Object navigationData) {

		// Every path hides the activity name and gallery: null stops after that, a non-topic
		// object throws IllegalArgumentException, and a topic is stored with
		// isGalleryPosCalculated reset so the next activity state invalidates the gallery.
		showActivityImage(false);
		showHorizontalSlides(false);

		/*
		 * allow passing null as argument, which means the old data should still be displayed.
		 * since argument must be Object (and not TopicsNavigationData) there is a need to
		 * explicitly check the type
		 */
		if (navigationData == null) {
			/* display old state */
			showActivityImage(false);
			showHorizontalSlides(false);
			return;
		}

		if (navigationData instanceof TopicNavigationData) {
			topicNavigationData = (TopicNavigationData) navigationData;
			isGalleryPosCalculated = false;
		} else {
			throw (new IllegalArgumentException("argument must be of type TopicNavigationData or null"));
		}
		if (!StringUtils.isEmpty(topicNavigationData.getImagePath()) && new File(topicNavigationData.getImagePath()).exists()) {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		showActivityImage(false);
		showHorizontalSlides(false);

	}

	/**
	 * <b>private</b> <br>
	 * set state for 'Meters' button pressed (which is just like 'Topic' selected)
	 */
	private void onMetersNavigationPressed() {
		/* fill the topic's navigation data */
		onTopicNavigationPressed(new TopicNavigationData(R.drawable.icon_nav_meters, "Meters"));

		// After the topic layout, meters hides its own button, icon and label both, with GONE.
		showMetersButton(false);
	}

	/**
	 * False until the first activity state after a topic; it gates a single gallery invalidate.
	 */
	private boolean isGalleryPosCalculated = false;

	/**
	 * <b>private</b> <br>
	 * set state for 'Activity' selected
	 * 
	 * @param navigationData
	 *            - object which has all activities and slides
	 */
	private void onActivityNavigationPressed(Object navigationData) {

		/* first show only the action button */
		Message message = Message.obtain();
		// Runs the message handler synchronously to collapse the bar before the activity layout is
		// applied.
		message.what = ACTION_BUTTON_ONLY;
		try {
			handleMessage(message);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		actionButton.setVisibility(View.VISIBLE);

		// Only the first activity state in the process blinks the action button, since the flag is
		// static.
		if (giveUserHintFotToolBar) {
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
		// Non-null data of another type throws; null skips this block and leaves only the
		// collapsed action button.
		if (navigationData instanceof ActivityNavigationData) {

			activityNavigationData = (ActivityNavigationData) navigationData;

			slidesAdapter.updateActivityNavigationData(activityNavigationData);

			if (!StringUtils.isEmpty(activityNavigationData.getImagePath()) && new File(activityNavigationData.getImagePath()).exists()) {

				getActivity().runOnUiThread(new Runnable() {

					@SuppressLint("ResourceAsColor")
					@Override
					public void run() {
					}
				});
			}
			imageViewActivity.setVisibility(View.VISIBLE);
			/* show the activity name */
			String mStr = (String) activityNavigationData.getTitle();
			// getTitle is cast to String, so a title of another CharSequence type throws
			// ClassCastException; an empty title leaves the button text and sCurrentActivityName
			// as they were.
			if (!"".equals(mStr)) {
				imageViewActivity.setText(mStr);
				sCurrentActivityName = mStr;
			}

			if (!StringUtils.isEmpty(activityNavigationData.getTopicNavIconPath()) && new File(activityNavigationData.getTopicNavIconPath()).exists()) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});

			}

			/* fill slides */
			setSelectedSlidePosition(activityNavigationData.getActivitySlideIndex());

			showMetersButton(true);

			// The back arrow takes the home button's place while an activity is shown.
			viewHomeBackArrow.setVisibility(View.VISIBLE);
			imageButtontHome.setVisibility(View.GONE);

			imageViewActivity.setVisibility(View.VISIBLE);
			showHorizontalSlides(true);

		} else if (navigationData != null) {

			throw (new IllegalArgumentException("argument must be of type ActivityNavigationData or null"));
		}
	}

	/**
	 * The stored position makes getView paint that row, setSelection moves the gallery to it, and
	 * notifyDataSetChanged rebinds the rows; it does nothing before init binds the gallery.
	 */
	public void setSelectedSlidePosition(int pos) {

		if (gallerySlidesView == null || slidesAdapter == null)
			return;

		mSelectedSlidePosition = pos;
		gallerySlidesView.setSelection(mSelectedSlidePosition);
		slidesAdapter.notifyDataSetChanged();
	}

	/**
	 * <b>private</b> <br>
	 * show/hide all the elements that represent an activity
	 * 
	 * @param show
	 *            - should be shown or hidden
	 */
	private void showHorizontalSlides(boolean show) {

		// INVISIBLE rather than GONE, so the gallery keeps its space in the layout.
		if (show)
			gallerySlidesView.setVisibility(View.VISIBLE);
		else
			gallerySlidesView.setVisibility(View.INVISIBLE);
	}

	/**
	 * <b>private</b> <br>
	 * show/hide 'Meters' button
	 * 
	 * @param show
	 *            - should be shown or hidden
	 */
	private void showMetersButton(boolean show) {

		// GONE removes the icon and label from the layout, unlike the INVISIBLE used for the
		// gallery.
		int visibility = View.GONE;

		if (show) {
			visibility = View.VISIBLE;
		}

		imageButtonMeters.setVisibility(visibility);
		textViewMetersNavigation.setVisibility(visibility);

	}

	@SuppressLint("ResourceAsColor")
	private void showActivityImage(boolean show) {

		// Hiding uses INVISIBLE and leaves the toolbar background unchanged; only showing sets it.
		int visibility = View.INVISIBLE;

		if (show) {
			visibility = View.VISIBLE;
		}

		imageViewActivity.setVisibility(visibility);

		if (visibility == View.VISIBLE) {
			toolbar.setBackgroundColor(R.color.navigation_bar_bg_color_activity);
		}

	}

	/**
	 * Stored as the row view's tag; slideImagePath or slideImageInputStream names what the row
	 * should show now, and the loader checks it before posting so a recycled row does not get
	 * another slide's image.
	 */
	private static class ViewHolder {
		ImageView slideImage;
		TextView slideTitle;
		String slideImagePath;
		InputStream slideImageInputStream;
		int position;

	}

	/**
	 * Count is 0 until updateActivityNavigationData is called; getItem and getView read the slide
	 * list directly, so it must not be null.
	 */
	private class SlidesListAdapter extends BaseAdapter {
		private ActivityNavigationData activityNavigationData = null;

		public void updateActivityNavigationData(ActivityNavigationData _activityNavigationData) {
			activityNavigationData = _activityNavigationData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (int) (activityNavigationData != null ? activityNavigationData.arrSlideNavigationData.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return activityNavigationData.getArrSlideNavigationData().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler relies on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideNavigationData slideNavigationData = activityNavigationData.arrSlideNavigationData.get(position);
			ViewHolder holder;
			if (convertView == null) {
				// The inflater is fetched only when a row is created and reset to null whenever a
				// row is recycled, so the next new row fetches it again.
				if (mLayoutInflater == null)
					mLayoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mLayoutInflater.inflate(R.layout.navigation_slide_item, parent, false);
				// create ViewHolder
				holder = new ViewHolder();
				holder.slideImage = (ImageView) convertView.findViewById(R.id.slideImage);
				holder.slideTitle = (TextView) convertView.findViewById(R.id.slideTitle);
				convertView.setTag(holder);
			} else {
				mLayoutInflater = null;
				holder = (ViewHolder) convertView.getTag();
			}
			// Holder fields are rewritten before the load, so a pending load for this row's old
			// image finds a mismatch and is not applied.
			holder.slideImagePath = slideNavigationData.getSlideImagePath();
			holder.slideImageInputStream = slideNavigationData.getSlideInputStream();
			holder.slideTitle.setText(slideNavigationData.getSlideTitle());
			holder.position = position;

			// A path takes priority; each slide needs a path or a stream, since the stream
			// overload calls toString on its argument.
			if (slideNavigationData.getSlideImagePath() != null) {
				loadBitmap(slideNavigationData.getSlideImagePath(), convertView);
			} else {
				loadBitmap(slideNavigationData.getSlideInputStream(), convertView);
			}

			// Only the selected row is painted here; clearing a highlight is left to the gallery
			// click handler.
			if (mSelectedSlidePosition == position) {
				holder.slideImage.setBackgroundColor(selectedSlideColor);
			}

			// Return the completed view to render on screen
			return convertView;
		}

	}

	/**
	 * Declared Serializable, but BufferedInputStream is not, so serializing a stream-backed slide
	 * throws NotSerializableException.
	 */
	public static class SlideNavigationData implements Comparable<SlideNavigationData>, Serializable {

		private static final long serialVersionUID = 1L;
		private String slideImagePath;
		private BufferedInputStream slideImageInputStream;
		private CharSequence slideTitle;

		public SlideNavigationData(String imagePath, CharSequence title) {
			setSlideImagePath(imagePath);
			setSlideTitle(title);
		}

		public SlideNavigationData(BufferedInputStream inputStream, CharSequence title) {
			setSlideInputStream(inputStream);
			setSlideTitle(title);
		}

		@Override
		public int compareTo(SlideNavigationData another) {
			// Numeric titles sort by value, so "2" comes before "10". Numeric titles sort before
			// the others, and two non-numeric titles compare as strings.
			int a, b;
			try {
				a = Integer.valueOf(this.slideTitle.toString());
				b = Integer.valueOf(another.slideTitle.toString());
			} catch (NumberFormatException e) {
				// For example "3" against "intro": the second parse fails, this title is numeric
				// and the other is not, so the result is -1.
				boolean mineNumeric = isNumericTitle(slideTitle);
				boolean otherNumeric = isNumericTitle(another.slideTitle);
				return mineNumeric != otherNumeric ? (mineNumeric ? -1 : 1) : slideTitle.toString().compareTo(another.slideTitle.toString());
			}

			return a - b;
		}

		/**
		 * Uses the same Integer.valueOf parse as compareTo, so " 7" with a space, or "2147483648",
		 * counts as not numeric.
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
			return this.slideImageInputStream;
		}

		public void setSlideInputStream(BufferedInputStream inputStream) {
			this.slideImageInputStream = inputStream;
		}

		public CharSequence getSlideTitle() {
			return slideTitle;
		}

		public void setSlideTitle(CharSequence slideTitle) {
			this.slideTitle = slideTitle;
		}
	}

	/**
	 * One queued request; each constructor sets only one of the two sources, plus the row view to
	 * update.
	 */
	private class ImageLoaderThreadData {

		private View convertedView;
		private String imagePath;
		private InputStream imageInputStream;

		public ImageLoaderThreadData(String path, View convertedView) {
			this.imagePath = path;
			this.convertedView = convertedView;
		}

		public ImageLoaderThreadData(InputStream inputStream, View convertedView) {
			this.imageInputStream = inputStream;
			this.convertedView = convertedView;
		}
	}

	/**
	 * Sole consumer of images2LoadList: requests are added on the UI thread, taken and decoded
	 * here, stored in the cache, and posted through runOnUiThread to rows that still want them.
	 */
	private class LoadImageThread extends Thread {

		private boolean quit;
		private LinkedBlockingQueue<ImageLoaderThreadData> images2LoadList = new LinkedBlockingQueue<>();
		ImageLoaderThreadData threadData;
		private Bitmap bitmap;

		public void offerElement(ImageLoaderThreadData element) {
			// add on an unbounded LinkedBlockingQueue does not block; duplicate requests are
			// queued and decoded again, but the cache keeps the first bitmap.
			images2LoadList.add(element);
		}

		/**
		 * Two passes: the first reads only the size; an outWidth of 0 means the file could not be
		 * decoded, and the null return sends the caller to the default icon.
		 */
		private Bitmap decodeSampledBitmapFromPath(String fileName, int reqWidth, int reqHeight) {

			Bitmap bitmap;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			//check if decode file returned error
			if(options.outWidth == 0){
				return null;
			} else {
				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(fileName, options);
				return bitmap;
			}
			
		}

		/**
		 * Scales by the shorter side, rounded: a 1600x1200 image with a 200x150 target gives
		 * 1200/150 = 8 and decodes to 200x150. A ratio below 0.5 rounds to 0, which the decoder
		 * treats as 1, as for 400x50 with that target.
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

		public void run() {
			quit = false;
			while (!quit) {
				try {
					// take blocks until a request arrives; an interrupt that lands during a decode
					// stays pending, so the next take throws at once and the loop still ends.
					threadData = images2LoadList.take();
				} catch (InterruptedException inEx) {
					quit = true;
					return;
				}

				if (null == threadData) {
					quit = true;
					return;
				}

				// decode the image from its path or from its stream
				if (threadData.imagePath != null) {
					bitmap = decodeSampledBitmapFromPath(threadData.imagePath, slideImageWidth, slideImageHeight);
				} else if (threadData.imageInputStream != null) {
					bitmap = ImageUtils.decodeSampledBitmapFromInputStream(threadData.imageInputStream, slideImageWidth, slideImageHeight);
				}

				// A failed decode gets the default icon, decoded once and cached under its own
				// key; the failed key is not cached, so that slide is retried on its next bind.
				if (bitmap != null) {
					if (threadData.imagePath != null) {
						addBitmapToMemoryCache(threadData.imagePath, bitmap);
					} else if (threadData.imageInputStream != null) {
						addBitmapToMemoryCache(threadData.imageInputStream.toString(), bitmap);
					}
				} else {
					/* use default image icon */
					bitmap = getBitmapFromMemCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_nav_slide_default);
						addBitmapToMemoryCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON, bitmap);
					}
				}

				final Bitmap slideBitmap = bitmap;
				// Posts only if the row's holder still names this request's source, and nothing is
				// posted once getActivity is null; notifyDataSetChanged makes the gallery rebind,
				// and the rebind then finds the bitmap in the cache.
				final ViewHolder holder = (ViewHolder) threadData.convertedView.getTag();
				if (threadData.imagePath != null && holder.slideImagePath != null) {
					if (holder.slideImagePath.equals(threadData.imagePath)) {
						/* running on UI thread */
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									holder.slideImage.setImageBitmap(slideBitmap);
									slidesAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				} else if (threadData.imageInputStream != null && holder.slideImageInputStream != null) {
					// InputStream does not override equals, so only the very same stream object
					// matches.
					if (holder.slideImageInputStream.equals(threadData.imageInputStream)) {
						Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									holder.slideImage.setImageBitmap(slideBitmap);
									slidesAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}

			}
			super.run();
		}
	}

	/* holds/represents data for a single activity, as it is displayed in the Navigation-Bar context */
	public static class ActivityNavigationData extends NavigationData implements Serializable {
		private static final long serialVersionUID = 3L;
		/**
		 * Kept by reference, not copied; the adapter reads this list directly, so changes to it
		 * show after the next notifyDataSetChanged.
		 */
		ArrayList<SlideNavigationData> arrSlideNavigationData;
		/**
		 * Gallery position selected when this activity is shown.
		 */
		int mActivitySlideIndex;
		TopicNavigationData topicData;

		/**
		 * The topic part is wrapped in its own TopicNavigationData, whose image resource is the
		 * default topic icon.
		 */
		public ActivityNavigationData(String topicImagePath, CharSequence topicTitle, String imagePath, CharSequence activityTitle, int activitySlideIndex,
				ArrayList<SlideNavigationData> arrSlideNavigationData) {
			setImagePath(imagePath);
			setTitle(activityTitle);
			this.arrSlideNavigationData = arrSlideNavigationData;
			this.mActivitySlideIndex = activitySlideIndex;
			this.topicData = new TopicNavigationData(topicImagePath, topicTitle);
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
		 * Casts the topic title to String, so a title of another CharSequence type throws
		 * ClassCastException.
		 */
		public String getTopicTitle() {
			if (topicData != null) {
				return (String) topicData.getTitle();
			} else {
				return "";
			}

		}

		public String getTopicNavIconPath() {
			if (topicData != null) {
				return topicData.getImagePath();
			} else {
				return "";
			}
		}
	}

	/**
	 * topic has same attributes like activity, plus an image resource that falls back
	 * to a default topic icon
	 */
	public static class TopicNavigationData extends NavigationData implements Serializable {
		private static final long serialVersionUID = 2L;

		private int topicImageResource;

		public TopicNavigationData(String imagePath, CharSequence title) {
			setImagePath(imagePath);
			setTopicImageResource(R.drawable.icon_nav_default_topic);
			setTitle(title);
		}

		/**
		 * A resource id of 0 or below falls back to the default topic icon, and the image path is
		 * set to an empty string.
		 */
		public TopicNavigationData(int imageResource, CharSequence title) {
			setImagePath("");
			setTopicImageResource((imageResource > 0) ? imageResource : R.drawable.icon_nav_default_topic);
			setTitle(title);
		}

		public int getTopicImageResource() {
			return topicImageResource;
		}

		public void setTopicImageResource(int topicImageResource) {
			this.topicImageResource = topicImageResource;
		}

	}

	/**
	 * represents a piece of data displayed in the Navigation-Bar: an image path and a label
	 */
	public static abstract class NavigationData implements Serializable {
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

}
