package com.talvatra.einsteindesktop.homeScreens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvatra.einsteindesktop.BaseActivity;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.fileDownloader.EFileState;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.einsteindesktop.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WalkthroughActivity extends BaseActivity implements HomeScreenPageFragment.IHomeScreenEvents, CServiceDownloadHandler.IDownloadedFileStateEventListener {

    public static final int FIRST_DOWNLOADED_ENDED = 0;
    private final int NUMBER_OF_PAGES = 3;
    final Animation fadeIn = new AlphaAnimation(0.2f, 1.0f);
    final Animation fadeOut = new AlphaAnimation(1.0f, 0.2f);
    private final int TIME_BETWEEN_SLIDES = 5000;
    public Bitmap mBitmap;
    public static boolean secoundAnimationCanStart;
    private Handler handler = new Handler();
    private Drawable drawable_PageIndicatorOn;
    private Drawable drawable_PageIndicatorOff;
    private HomePageView homePageView = new HomePageView();
    ImageView mSwImage1, mSwImage2;
    private RelativeLayout ew;
    RelativeLayout mTryItNowScreen;

    // rotation Animation
    private Rotate3dAnimation mRotation;
    // screen size
    private Point display;
    private boolean mShouldStartAnimation;

    public static HomeScreenPageFragment.IHomeScreenEvents homeScreenEventsListener = null;
    public static Context homeScreenEventsListenerContext = null;
    private ImageView imageView;
    private FrameLayout imageView_gardient_top;
    private LinearLayout mLeftScrenn;
    private String[] text;
    private TextView textLeft;
    private int mCurrentPage = 0;
    private Typeface face;
    private ViewGroup vg_btnsController;
    private boolean m_stopAutoAnimation = false;
    private WelcomeViewPager mWelcomeViewPager;
    private Timer mSlideTimer;

    private static final char PHASE_ONLY_BOARDING_SCREEN = '\0';
    private static final char PHASE_BOARDING_SCREEN_FROM_TRY_IT = '\u0001';
    private static final char PHASE_TRY_IT_FROM_LOGIN_SCREEN = '\u0002';
    private static char mPhaseMode = PHASE_ONLY_BOARDING_SCREEN;

    private static DB_handler.EW_Activity incogintoActivityLeft;
    private static DB_handler.EW_Activity incogintoActivityRight;

    private static String sIncognitoLeftPackageId;
    private static String sIncognitoRightPackageId;
    public static Context sContext;
    private boolean needToUpdatePackage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        Intent intent = getIntent();
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            extras = null;
        }
        if (extras != null) {
            // start navigate to try it only from LoginActivity
            if (intent.getExtras().getBoolean("goToAnimation")) {
                setContentView(R.layout.sw_animation);
                mPhaseMode = PHASE_TRY_IT_FROM_LOGIN_SCREEN;
                activateTryItScreen();
            }
        } else {
            setContentView(R.layout.walkthrough_activity);
            textLeft = (TextView) findViewById(R.id.textLeft);
            face = Typeface.createFromAsset(getAssets(), "VAGROUNDEDLTPRO_THIN_0.otf");
            textLeft.setTypeface(face);
            vg_btnsController = (ViewGroup) findViewById(R.id.buttons_controller);
            vg_btnsController.setVisibility(View.GONE);
            imageView_gardient_top = (FrameLayout) findViewById(R.id.gardient_view_top);
            mLeftScrenn = (LinearLayout) findViewById(R.id.left_screen);
            drawable_PageIndicatorOn = getResources().getDrawable(R.drawable.circle_active);
            drawable_PageIndicatorOff = getResources().getDrawable(R.drawable.circle_not_active);
            mWelcomeViewPager = (WelcomeViewPager) findViewById(R.id.view_pager);
            mWelcomeViewPager.setPageTransformer(true, new FadePageTransformer());
            mWelcomeViewPager.setAdapter(new WalkthroughPagerAdapter());
            mWelcomeViewPager.setOnPageChangeListener(new WalkthroughPageChangeListener());
            setPageAmount(NUMBER_OF_PAGES);
            init();
        }
    }

    public class FadePageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);
            float a = Math.abs(Math.round(position));
            if (a + 0.20 > 2) {
                // last item
                imageView.setImageResource(R.drawable.ew_signin_bg_03);
            }
            //  text translation
            if (a - (Math.abs(position)) < 0.15) {
                if (a >= 0 && a < NUMBER_OF_PAGES) {
                    textLeft.setText(Html.fromHtml(text[(int) a]));
                }
            }
            textLeft.setTranslationX(view.getWidth() * ((Math.round(position)) - position));

            view.setAlpha(1.0f - Math.abs(position));
        }
    }

    public void init() {
        text = new String[]{getResources().getString(R.string.first_screen_title), getResources().getString(R.string.second_screen_title), getResources().getString(R.string.third_screen_title), ""};
        final Runnable Update = new Runnable() {
            public void run() {
                if (mCurrentPage == 3) {
                    mCurrentPage = 0;
                    mWelcomeViewPager.setCurrentItem(mCurrentPage++, false);
                } else {
                    mWelcomeViewPager.setCurrentItem(mCurrentPage++, true);
                }
            }
        };

        mSlideTimer = new Timer();
        mSlideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!m_stopAutoAnimation) {
                    handler.post(Update);
                }
            }
        }, 0, TIME_BETWEEN_SLIDES);
    }


    @Override
    public void onBackPressed() {
        switch (mPhaseMode) {
            case PHASE_ONLY_BOARDING_SCREEN:
                finish();
                System.exit(0);
                return;
            case PHASE_BOARDING_SCREEN_FROM_TRY_IT:
                mPhaseMode = PHASE_ONLY_BOARDING_SCREEN;
                Intent intent = new Intent(this, WalkthroughActivity.class);
                startActivity(intent);
                break;
        }
        super.onBackPressed();
    }

    @Override
    public void clickHandler(final View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        switch (view.getId()) {
            case R.id.joinEinstein:
                i.setData(Uri.parse("http://account.portal.example/en/signup/android"));
                startActivity(i);
                break;

            case R.id.tryIt:
                mPhaseMode = PHASE_BOARDING_SCREEN_FROM_TRY_IT;
                activateTryItScreen();
                break;

            case R.id.learnMore:
                i.setData(Uri.parse("http://store.portal.example/"));
                startActivity(i);
                break;

            case R.id.textBottom:
                LoginActivity.sFromFirstActivation = false;
                finish();

                break;
            case R.id.left:
                break;
            case R.id.right:
                break;

            case R.id.join:
                i.setData(Uri.parse("http://account.portal.example/en/signup/android"));
                startActivity(i);
                break;
        }
    }

    private void activateTryItScreen() {
        display = Utils.getScreenSize(getWindowManager().getDefaultDisplay());
        switch (display.x){
            case 1280:
                mRotation = new Rotate3dAnimation(900f, (550f), display.y/2f,
                        true);
                break;
            case 2560:
                mRotation = new Rotate3dAnimation(1600f, (550f), display.y/(float)2,
                        true);
                break;
            default:
                mRotation = new Rotate3dAnimation(1024f, (200f), display.y/2f,
                        true);
                break;
        }
        int density = getResources().getDisplayMetrics().densityDpi;

        if (Utils.HasInternetConnection(getApplicationContext())) {
            activateAnimation();
        } else {
            activateAnimation();
            showErrorDialog(this, getResources().getString(R.string.internet_failed_onboarding_dialog_title), getResources().getString(R.string.internet_failed_onboarding_dialog_body), getResources().getString(R.string.internet_failed_onboarding_dialog_button_later), getResources().getString(R.string.action_settings));
        }
    }

    private void startEwActivity(DB_handler.EW_Activity activityToStart) {
        FragmentActivity_slide.sReportBitmap.clear();
        ReportActivityAdapter.sCardForReport.clear();

        Intent intent = new Intent(getApplicationContext(), FragmentActivity_slide.class);
        intent.putExtra("path_to_json", activityToStart.getActivityFormationFilePath());
        intent.putExtra("path_to_gallery_images_archive", activityToStart.getActivityGalleryArchivePath());
        intent.putExtra("path_to_resources_archive", activityToStart.getActivityResourceArchivePath());
        intent.putExtra("activity_id", activityToStart.getId());
        startActivity(intent);
    }

    private void startActivity(int location) {
        DB_handler objDB_handler = DB_handler.getInstance();
        ArrayList<DB_handler.EW_Activity> arr = objDB_handler.getAllUserActivities(this, objDB_handler.getCurrentLoggedInUserId());
        DB_handler.EW_Activity activityToStart;
        activityToStart = arr.get(location);
        startEwActivity(activityToStart);
    }

    public void activateAnimation() {

        setContentView(R.layout.sw_animation);
        initViewsAndStartDownloading();

        face = Typeface.createFromAsset(getAssets(), "VAGROUNDEDLTPRO_THIN_0.otf");
        ((TextView) findViewById(R.id.join)).setTypeface(face);
        ((TextView) findViewById(R.id.join)).setText(Html.fromHtml(getString(R.string.join_einstein)));

        mSwImage1 = (ImageView) findViewById(R.id.gardient_view_top1);
        switch (display.x){
            case 2560:
                mSwImage1.setX(-200);
                break;
            case 1280:
                mSwImage1.setX(-200 - 70);
                break;
            default:
                mSwImage1.setX(getResources().getDimension(R.dimen.x_start_for_sw_animation)+150f);
                break;
        }
        applyRotation();
    }

    private void initViewsAndStartDownloading() {

        homeScreenEventsListenerContext = this;
        homeScreenEventsListener = this;

        // connects between the download handler interface and this object.
        CServiceDownloadHandler.getInstance().registerToAllEvents(this);
        homePageView.setHomeScreenEventsListener(this);
    }

    private void activateAnimationSlide() {

        setContentView(ew);

        // change the title when 1st activity is downloaded
        if (Prefs.getBoolean(this, Prefs.KEY_INCOGNITO_ACTIVITY_DOWNLOADED, false)) {
            TextView titleViewSw = (TextView) findViewById(R.id.title);
            titleViewSw.setText(getResources().getString(R.string.animation_sw_title));
        }


        HomePageView.ViewHolderItem holderItem = homePageView.initItemView(this, 1, (ViewGroup) ew.findViewById(R.id.right), incogintoActivityRight);
        ((ViewGroup) ew.findViewById(R.id.right)).setTag(holderItem);

        HomePageView.ViewHolderItem holderItem2 = homePageView.initItemView(this, 0, (ViewGroup) ew.findViewById(R.id.left), incogintoActivityLeft);
        ((ViewGroup) ew.findViewById(R.id.left)).setTag(holderItem2);

        face = Typeface.createFromAsset(getAssets(), "VAGROUNDEDLTPRO_THIN_0.otf");
        ((TextView) findViewById(R.id.join)).setTypeface(face);
        ((TextView) findViewById(R.id.join)).setText(Html.fromHtml(getString(R.string.join_einstein)));

        SlideTryItToDown();

        TextView titleViewSw = (TextView) findViewById(R.id.title);
        titleViewSw.setAnimation(fadeIn);
        fadeIn.setDuration(2000);


    }

    public void SlideTryItToDown() {

        mTryItNowScreen = (RelativeLayout)findViewById(R.id.slidingFromTop);
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        mTryItNowScreen.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.gardient_top).setVisibility(View.INVISIBLE);
                mTryItNowScreen.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mTryItNowScreen.getWidth(), mTryItNowScreen.getHeight());
                lp.setMargins(0, mTryItNowScreen.getWidth(), 0, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mTryItNowScreen.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onDestroy() {
        // disconnect
        CServiceDownloadHandler.getInstance().unregisterToAllEvents(this);
        if (mSlideTimer != null) {
            mSlideTimer.cancel();
        }
        if (homeScreenEventsListener == this) {
            homeScreenEventsListener = null;
        }
        if (homeScreenEventsListenerContext == this) {
            homeScreenEventsListenerContext = null;
        }
        super.onDestroy();
    }

    private static int getSpareWidth(Display defaultDisplay, Resources res) {

        Point screen = com.talvatra.einsteindesktop.utils.Utils.getScreenSize(defaultDisplay);

        final int gap = (int) res.getDimension(R.dimen.grid_item_horizontal_spacing);
        final int numOfItemsOnScreen = (screen.x + gap)
                / (gap + (int) res.getDimension(R.dimen.grid_item_width));
        return ((screen.x + gap) - ((gap + (int) res.getDimension(R.dimen.grid_item_width)) * numOfItemsOnScreen));
    }

    // pager initialization
    // set up pager controlling buttons
    private void togglePageButton(int idx) {
        for (int i = 0; i < NUMBER_OF_PAGES; i++) {
            ImageButton v = (ImageButton) vg_btnsController.getChildAt(i);
            if (v == null) {
                continue;
            }
            if (i == idx) {
                v.setImageDrawable(drawable_PageIndicatorOn);
            } else {
                v.setImageDrawable(drawable_PageIndicatorOff);
            }
        }
    }

    void setPageAmount(int amount) {
        refillPageSwitchButtons(vg_btnsController, amount);
        togglePageButton(mWelcomeViewPager.getCurrentItem());
        mWelcomeViewPager.setOffscreenPageLimit(amount);
    }

    private void refillPageSwitchButtons(ViewGroup btnsController, int pageAmount) {
        // remove views
        btnsController.removeAllViews();

        if (pageAmount <= 1) {
            btnsController.setVisibility(View.INVISIBLE);

        } else {
            btnsController.setVisibility(View.VISIBLE);

            // populate layout with buttons
            for (int idx = 0; idx < pageAmount; idx++) {
                ImageButton btn = new ImageButton(this);
                btn.setTag(Integer.valueOf(idx));
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        m_stopAutoAnimation = true;
                        mWelcomeViewPager.setCurrentItem(((Integer) v.getTag()).intValue());
                    }
                });
                btn.setBackgroundResource(0);
                btnsController.addView(btn);
            }
        }
    }

    class WalkthroughPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.walkthrough_single_view, null);
            imageView = (ImageView) view.findViewById(R.id.image_view);
            AnimationSet out = new AnimationSet(true);
            out.addAnimation(fadeIn);
            out.addAnimation(fadeOut);
            final Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
            fadeIn.setDuration(1000);
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.ew_signin_bg_01);
                    textLeft.setText(Html.fromHtml(getString(R.string.first_screen_title)));
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.ew_signin_bg_02);
                    textLeft.setText(getResources().getString(R.string.second_screen_title));
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.ew_signin_bg_03);
                    textLeft.setText(getResources().getString(R.string.third_screen_title));
                    break;
            }

            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }


    class WalkthroughPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            switch (position) {
                case 0:
                    imageView_gardient_top.setVisibility(View.GONE);
                    mLeftScrenn.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ew_signin_bg_01);
                    textLeft.setText(Html.fromHtml(getString(R.string.first_screen_title)));
                    break;
                case 1:
                    imageView_gardient_top.setVisibility(View.GONE);
                    mLeftScrenn.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ew_signin_bg_02);
                    textLeft.setText(getResources().getString(R.string.second_screen_title));
                    break;
                case 2:
                    imageView_gardient_top.setVisibility(View.GONE);
                    mLeftScrenn.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.ew_signin_bg_03);
                    textLeft.setText(getResources().getString(R.string.third_screen_title));
                    break;
                default:
                    textLeft.setText(Html.fromHtml(getString(R.string.first_screen_title)));
                    break;
            }
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            togglePageButton(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private void applyRotation() {
        mRotation.setDuration(5000);
        mRotation.setFillAfter(true);
        mRotation.setInterpolator(new LinearInterpolator());
        mSwImage1.startAnimation(mRotation);

        mRotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                LayoutInflater inflater = LayoutInflater.from(sContext);
                ew = (RelativeLayout) inflater.inflate(R.layout.sw_second_screen, null);

                DB_handler objDB_handler = DB_handler.getInstance();
                ArrayList<DB_handler.EW_Activity> arr = objDB_handler.getAllUserActivities(sContext, objDB_handler.getCurrentLoggedInUserId());

                if (arr.size() < 2) {
                    mShouldStartAnimation = false;
                } else {
                    mShouldStartAnimation = true;
                    incogintoActivityLeft = arr.get(0);
                    incogintoActivityRight = arr.get(1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (mShouldStartAnimation && (!(DB_handler.getInstance().getAllUserActivities(sContext, DB_handler.getInstance().getCurrentLoggedInUserId())).isEmpty() || mShouldStartAnimation == false)) {
                    activateAnimationSlide();
                } else {
                    popUpMessage();
                    mShouldStartAnimation = false;

                }
            }
        });
    }

    protected void popUpMessage() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.07f);
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                findViewById(R.id.error).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.joisn).startAnimation(animation);

    }

    protected void showErrorDialog(Context context, String tiltle, String messageBody,
                                   String positiveBtn, String neutralBtn) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(true).setTitle(tiltle).setMessage(messageBody).setPositiveButton(positiveBtn

                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getBaseContext(), WalkthroughActivity.class);
                        startActivity(intent);
                    }
                }).setNeutralButton(neutralBtn

                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(goToSettings);

                        LoginActivity.sFromFirstActivation = true;
                        finish();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void HomeScreenEvents_OnItemClicked(int location, EFileState state) {
        DB_handler objDB_handler = DB_handler.getInstance();
        ArrayList<DB_handler.EW_Activity> arr = objDB_handler.getAllUserActivities(this, objDB_handler.getCurrentLoggedInUserId());
        DB_handler.EW_Activity activityToStart = arr.get(location);

        switch (state) {
            case PENDING_DOWNLOAD:
                CServiceDownloadHandler.getInstance().raisePackagePriority(activityToStart.getActivityPackageId(), true);
                break;

            case DOWNLOADING:
                CServiceDownloadHandler.getInstance().moveToNextDownload();
                break;

            case FULLY_EXIST:
                //downloaded-> start
                startEwActivity(activityToStart);
                break;
        }
    }

    // when the 1st activity starts to download, a message is broadcasted on service
    @Override
    public void DownloadedFileStateEvents_DownloadStarted(CDownloadFileParams params) {
        if (needToUpdatePackage && mShouldStartAnimation) {
            sIncognitoLeftPackageId = incogintoActivityLeft.getActivityPackageId();
            sIncognitoRightPackageId = incogintoActivityRight.getActivityPackageId();
            needToUpdatePackage = false;
        }

        if (params.getPackageId() != null && params.getPackageId().equals(sIncognitoLeftPackageId)) {
            Prefs.setBoolean(homeScreenEventsListenerContext, Prefs.KEY_INCOGNITO_ACTIVITY_DOWNLOADED, true);
            HomePageView.map_urlToView.put(params.getFileUrl(), (ViewGroup) ew.findViewById(R.id.left));
        }
        if (params.getPackageId() != null && params.getPackageId().equals(sIncognitoRightPackageId)) {
            HomePageView.map_urlToView.put(params.getFileUrl(), (ViewGroup) ew.findViewById(R.id.right));
        }
        homePageView.onDownloadStarted(params);
    }

    @Override
    public void DownloadedFileStateEvents_DownloadProgress(CDownloadFileParams params) {
        homePageView.onDownloadProgress(params);
    }

    @Override
    public void DownloadedFileStateEvents_DownloadPaused(CDownloadFileParams params) {
        homePageView.onDownloadPaused(params);
    }

    @Override
    public void DownloadedFileStateEvents_DownloadEnded(CDownloadFileParams params) {
        // change the title when 1st activity is downloaded
        if (ew != null && Prefs.getBoolean(this, Prefs.KEY_INCOGNITO_ACTIVITY_DOWNLOADED, false)) {
            TextView titleViewSw = (TextView) ew.findViewById(R.id.title);
            titleViewSw.setText(getResources().getString(R.string.animation_sw_title));
        }
        homePageView.onDownloadEnded(params);
    }
}
