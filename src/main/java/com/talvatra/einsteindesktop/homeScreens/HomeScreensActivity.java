/*
 * Home screen that pages the activities from the "homeData" extra into tiles and can open a report
 * pane. The activity list is split into pages of ITEMS_IN_ROW times ROWS_IN_PAGE items, with a row
 * of page buttons whose active image follows togglePageButton. The navigation bar is added with a
 * handler that ignores slide and topic clicks. When "reportData" is true, the report pane fills
 * the static sReportInfo slots and makes one card per stored report bitmap. It then messages the
 * navigation bar and opens the pane after a post. onDestroy drops this activity's views from
 * sReportInfo.
 */
package com.talvatra.einsteindesktop.homeScreens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvatra.einsteindesktop.BaseActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.database.DB_handler.EW_Activity;
import com.talvatra.einsteindesktop.navigationBarHandler.NavInterfaceHandler;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.libUiFragments.navigationBar.NavigationBarHandler;
import com.talvatra.libUiFragments.navigationBar.NavigationBarStateEnum;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The home screens: the activities given in the "homeData" extra as tiles over pages, with page
 * buttons, under the navigation bar. With "reportData" set it also opens the report pane: the
 * report's name, e-mail, date and title, and a card for each graded widget of the activity.
 */
public class HomeScreensActivity extends BaseActivity {

    /** The activities of the logged-in user, as the home screens last showed them. */
    public static ArrayList<EW_Activity> allActivites = new ArrayList<EW_Activity>();
    /** The report's name (String), e-mail (EditText), date (TextView) and title (TextView). */
    public static Object[] sReportInfo = new Object[4];
    /** True while the screen shows a report, so the viewer's back key comes back here. */
    public static boolean isFromReport;

    /**
     * Four tiles per row and two rows give eight activities on each page.
     */
    private static final int ITEMS_IN_ROW = 4;
    private static final int ROWS_IN_PAGE = 2;

    /** One card of the report pane. */
    public static class cardInfo {
    }

    /**
     * Replaced by the extra's list when one is given; otherwise it stays empty, which still gives
     * one page.
     */
    protected ArrayList<EW_Activity> items_list = new ArrayList<EW_Activity>();
    protected int currentPage;
    /**
     * 4 × 2 = 8; getItem and getPageCount both divide the list by this.
     */
    protected int maxItemsInFragment = ITEMS_IN_ROW * ROWS_IN_PAGE;
    protected HomePagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private ViewGroup vg_btnsController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screens_activity);
        Intent intent = getIntent();

        ArrayList<EW_Activity> homeData = intent.getParcelableArrayListExtra("homeData");
        if (homeData != null) {
            // The two fields then hold the same list object, so a change made through one is seen
            // through the other.
            items_list = homeData;
            allActivites = homeData;
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        vg_btnsController = (ViewGroup) findViewById(R.id.buttons_controller);
        // The adapter is set before the buttons are built, and the buttons before togglePageButton
        // runs. togglePageButton only recolours children that already exist, and at creation it
        // highlights page 0.
        mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new PageChangeListener(this));
        mPager.setOnTouchListener(new TouchNavigationListener(this));
        refillPageButtons();
        togglePageButton(currentPage);

        NavigationBarHandler.addNavBarFragment(this, R.id.fragmentNavigationBarContainer, new HomeNavInterfaceHandler(this), null,
                NavigationBarStateEnum.NavigationBarState_homePressed);

        // Read on every creation, so a missing extra resets the flag to false.
        isFromReport = intent.getBooleanExtra("reportData", false);
        if (isFromReport)
            showReportPane();

        Utils.showUsrMsgsAccordingToIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        // Starts at 1 because slot 0 holds the name string, not a view. Only views made by this
        // instance are cleared, so a newer instance's views stay in place and the static array
        // does not keep this destroyed activity's views.
        for (int i = 1; i < sReportInfo.length; i++)
            if (sReportInfo[i] instanceof View && ((View) sReportInfo[i]).getContext() == this)
                sReportInfo[i] = null;
        super.onDestroy();
    }

    /**
     * The pane must belong to this activity: openSlidingPannel casts the pane's context to
     * HomeScreensActivity.
     */
    private void showReportPane() {
        SlidingPaneLayout pane = (SlidingPaneLayout) findViewById(R.id.card);
        pane.setVisibility(View.VISIBLE);
        pane.setOnTouchListener(new KeyboardHideNavigationTouchListener(this));

        EditText reportName = (EditText) findViewById(R.id.et_report_name);
        reportName.addTextChangedListener(new SearchTextWatcher(this));
        // Slot 0 holds the trimmed name as it is when the pane opens. Slots 1 to 3 hold the views
        // themselves, so later reads see their current content.
        sReportInfo[0] = reportName.getText().toString().trim();
        sReportInfo[1] = findViewById(R.id.et_report_email);
        TextView date = (TextView) findViewById(R.id.tv_report_date);
        // Today's date in the device locale's default date style.
        date.setText(DateFormat.getDateInstance().format(new Date()));
        sReportInfo[2] = date;
        sReportInfo[3] = findViewById(R.id.tv_report_title);

        List<cardInfo> cards = new ArrayList<cardInfo>();
        // One empty card per entry stored by the questions' onPause; for example, three stored
        // snapshots give three cards.
        for (int i = 0; i < FragmentActivity_slide.sReportBitmap.size(); i++)
            cards.add(new cardInfo());
        RecyclerView cardsList = (RecyclerView) findViewById(R.id.report_cards);
        cardsList.setLayoutManager(new LinearLayoutManager(this));
        cardsList.setAdapter(new ReportActivityAdapter(this, cards));
        cardsList.setOnTouchListener(new KeyboardHideTouchListener(this));

        // The report can be shared once it has a name.
        Message msg = Message.obtain();
        // Code 10 with arg1 set to 1 and the pane as the object.
        msg.what = 10;
        msg.arg1 = 1;
        msg.obj = pane;
        Fragment_UI_NavigationBar.sendMessage(msg);
        openSlidingPannel(pane);
    }

    /** Opens the report pane a moment later; callable from any thread. */
    public static void openSlidingPannel(final SlidingPaneLayout pane) {
        // Posting runs the timer start on the pane's UI thread once the queue reaches it, which is
        // why callers on other threads can use this method.
        pane.post(new Runnable() {
            @Override
            public void run() {
                new PaneOpenTimer((HomeScreensActivity) pane.getContext(), 300, 100, pane).start();
            }
        });
    }

    void hideKeyboard(View view) {
        // The view supplies the window token, so it has to be attached to a window for the
        // keyboard to close.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private int getPageCount() {
        // Ceiling division with a floor of one page. For example, 9 items at 8 per page give (9 +
        // 7) / 8 = 2 pages, and 0 items give 0, raised to 1.
        return Math.max(1, (items_list.size() + maxItemsInFragment - 1) / maxItemsInFragment);
    }

    private void refillPageButtons() {
        // Cleared first so that repeated calls do not stack a second set of buttons.
        vg_btnsController.removeAllViews();
        for (int i = 0; i < getPageCount(); i++) {
            ImageButton pageButton = new ImageButton(this);
            // The tag stores the page index that the click handler passes to the pager.
            pageButton.setTag(i);
            // Resource 0 removes the button's default background, leaving only the circle image.
            pageButton.setBackgroundResource(0);
            pageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPager.setCurrentItem((Integer) view.getTag());
                }
            });
            vg_btnsController.addView(pageButton);
        }
    }

    void togglePageButton(int index) {
        // The button at index gets the active circle and every other button gets the inactive one;
        // an index past the last button leaves all of them inactive.
        for (int i = 0; i < vg_btnsController.getChildCount(); i++)
            ((ImageButton) vg_btnsController.getChildAt(i)).setImageResource(i == index ? R.drawable.circle_active : R.drawable.circle_not_active);
    }

    /** Topic and slide clicks do nothing on the home screens; the other events go the usual way. */
    private static class HomeNavInterfaceHandler extends NavInterfaceHandler {
        HomeNavInterfaceHandler(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void NavigationBarEvents_OnSlideClicked(int page) {
        }

        @Override
        public void NavigationBarEvents_OnTopicClicked() {
        }
    }

    /** The pages of tiles: maxItemsInFragment activities each. */
    protected class HomePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Null until set; only pages created after setHomeScreenEventsListener get the listener,
         * because getItem applies it at creation.
         */
        private HomeScreenPageFragment.IHomeScreenEvents mListener;

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setHomeScreenEventsListener(HomeScreenPageFragment.IHomeScreenEvents listener) {
            mListener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            // Page position covers items from position × 8 up to, but not including, the smaller
            // of that plus 8 and the list size. For example, page 1 of 10 items takes items 8 and
            // 9. Math.min(from, to) keeps subList valid when from is past the end, by giving an
            // empty page.
            int from = position * maxItemsInFragment;
            int to = Math.min(items_list.size(), from + maxItemsInFragment);
            Bundle args = new Bundle();
            args.putInt(HomeScreenPageFragment.bundleKey_pageMaxColumns, ITEMS_IN_ROW);
            args.putInt(HomeScreenPageFragment.bundleKey_sidePadding, 0);
            args.putInt(HomeScreenPageFragment.bundleKey_defaultIconResId, R.drawable.ic_launcher);
            // Copied into a new list so the page's arguments do not stay tied to items_list.
            args.putParcelableArrayList("homeData", new ArrayList<EW_Activity>(items_list.subList(Math.min(from, to), to)));
            HomeScreenPageFragment page = new HomeScreenPageFragment();
            page.setArguments(args);
            if (mListener != null)
                page.setHomeScreenEventsListener(mListener);
            return page;
        }

        @Override
        public int getCount() {
            // Same count as the page buttons, so each button has a page.
            return getPageCount();
        }
    }
}
