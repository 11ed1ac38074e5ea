/*
 * Exercises the home screens after signing in against a StandInServer that setUp starts and
 * tearDown stops. The tests cover paged activity tiles and their downloads, icons, the info dialog
 * and the menu. They also cover the try-it walkthrough for the sample user, a plugged logger, and
 * the version check before an activity opens. Each test signs in through LoginTest.signIn and
 * builds the next screen from the intent the previous one started, so screens are chained through
 * real intents. Tiles are found by walking from a shown title text up to the view tagged with
 * HomePageView.ViewHolderItem, whose ready and pending state the tests wait on.
 */
package com.talvatra.einsteindesktop.homeScreens;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.LoginTest;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.database.DB_handler.EW_Activity;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.ShadowStandInUsbConnection;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The activities home screen after signing in against the stand-in API server. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowStandInUsbConnection.class)
public class HomeScreensTest {
    /**
     * Robolectric's application; screens opened with the application context show up on its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can hold, release and list served files, and so tearDown can stop it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test, so each sign-in and download goes to a fresh server.
        server = AppTestRunner.startWithServer(app);
    }

    @After
    public void tearDown() throws Exception {
        // The server stops before the app ends, each time after every test.
        server.stop();
        AppTestRunner.endApp();
    }

    /** Signs in on the login screen and returns the intent it starts the home screen with. */
    private Intent signIn(String user) throws Exception {
        // Every user signs in with the password "secret". The wait only peeks at the started
        // intent, and the return then takes it off the queue.
        final LoginActivity login = LoginTest.signIn(user, "secret");
        await("the activities screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** The view is shown with all of itself on the screen, none of it cut off. */
    static boolean wholeOnScreen(View v) {
        // A view that is not shown, has zero height, or whose visible rectangle is smaller than
        // its full size because a parent or the screen edge clips it, counts as not whole.
        android.graphics.Rect seen = new android.graphics.Rect();
        return v.isShown() && v.getHeight() > 0 && v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
    }

    /** The shown tile with this title. */
    static View tile(View v, String title) {
        // Finds the shown itemText with the title, then climbs parents until one is tagged with a
        // ViewHolderItem. It returns null when no such text is shown.
        v = shownText(v, title, R.id.itemText);
        while (v != null && !(v.getTag() instanceof HomePageView.ViewHolderItem)) v = (View) v.getParent();
        return v;
    }

    /** The shown text view with this id and text. */
    static View shownText(View v, String text, int id) {
        // A match needs the id, isShown() and exactly the given text; the search is depth-first
        // and returns the first match.
        if (v.getId() == id && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownText(((ViewGroup) v).getChildAt(i), text, id);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void aTileOnTheSecondPageDownloadsAndOpensItsOwnActivity() throws Exception {
        // The teacher's list arrives in the intent's "homeData" extra and holds 10 activities,
        // more than one page holds.
        Intent homeIntent = signIn("teacher");
        ArrayList<EW_Activity> activities = homeIntent.getParcelableArrayListExtra("homeData");
        assertEquals(10, activities.size());
        final EW_Activity last = activities.get(9);
        final Activity home = Robolectric.buildActivity(ActivitiesScreenActivity.class, homeIntent).setup().get();
        final View root = home.getWindow().getDecorView();
        int named = 0;
        for (EW_Activity activity : activities)
            if (wholeOnScreen(tile(root, activity.getTitle()).findViewById(R.id.itemText))) named++;
        assertEquals(8, named); // the first page's two rows of four, each tile with its name

        // Two page buttons for the two pages; the second one moves the pager to item 1.
        ViewGroup pageButtons = (ViewGroup) home.findViewById(R.id.buttons_controller);
        assertEquals(2, pageButtons.getChildCount());
        pageButtons.getChildAt(1).performClick();
        assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // The last tile must finish downloading before a tap on it opens anything.
        await("the tile's files", () -> ((HomePageView.ViewHolderItem) tile(root, last.getTitle()).getTag()).isItemReady());

        tile(root, last.getTitle()).findViewById(R.id.clickArea).performClick();
        // The viewer is started from the application context, so it is read from the application's
        // shadow and not the activity's.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentActivity_slide.class.getName(), viewer.getComponent().getClassName());
        assertEquals(last.getId(), viewer.getIntExtra("activity_id", -1));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theIconsAlreadyOnDiskShowOnTheTilesUnderNativeGraphics() throws Exception {
        Intent homeIntent = signIn("pupil");
        // The first of the pupil's activities; its icon must be on disk before the home screen is
        // built, so the tile loads it from the file.
        final EW_Activity warming = homeIntent.<EW_Activity>getParcelableArrayListExtra("homeData").get(0);
        await("the icon on disk", () -> new java.io.File(warming.getHomeIconPath()).length() > 0);
        final Activity home = Robolectric.buildActivity(ActivitiesScreenActivity.class, homeIntent).setup().get();
        android.widget.ImageView icon = (android.widget.ImageView) tile(home.getWindow().getDecorView(), warming.getTitle()).findViewById(R.id.itemImage);
        // sameAs compares the tile's bitmap with the file's decoded pixels one by one.
        assertTrue(((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(android.graphics.BitmapFactory.decodeFile(warming.getHomeIconPath())));
    }

    /** Floating is on the first page and last in the download queue; the server holds the first file. */
    @Test
    public void aTileTappedWhileWaitingDownloadsNextAndShowsItsFilesDone() throws Exception {
        // Downloads stall while files are held, so Floating's tile waits its turn as pending.
        server.holdFiles();
        final Activity home = Robolectric.buildActivity(ActivitiesScreenActivity.class, signIn("teacher")).setup().get();
        final View floating = tile(home.getWindow().getDecorView(), "Floating");
        final HomePageView.ViewHolderItem item = (HomePageView.ViewHolderItem) floating.getTag();
        assertTrue(item.isPending());

        // Tapping the pending tile is expected to move its package ahead in the queue once the
        // files are released.
        floating.findViewById(R.id.clickArea).performClick();
        server.releaseFiles();
        await("the tile's files", item::isItemReady);
        List<String> packageFiles = new ArrayList<String>();
        // PNG icons are dropped and each path is cut to its directory, e.g. "/files/51/x.json"
        // becomes "/files/51". Entry 0 is the file that was held, so entries 1 to 3 must all be
        // Floating's package.
        for (String path : server.servedFiles())
            if (!path.endsWith(".png")) packageFiles.add(path.substring(0, path.lastIndexOf('/')));
        assertEquals(Arrays.asList("/files/51", "/files/51", "/files/51"), packageFiles.subList(1, 4));
    }

    @Test
    public void aLoggerPluggedBeforeTheStartIsConnectedOnTheHomeTheViewerAndTheMetersAndTheFirstStartRuns() throws Exception {
        // Attached and plugged before sign-in; the finally detaches it even when an assertion
        // fails.
        StandInLogger logger = StandInLogger.attach(app);
        logger.plug(1, EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C.getVal());
        try {
            ActivityController<ActivitiesScreenActivity> home = Robolectric.buildActivity(ActivitiesScreenActivity.class, signIn("pupil")).setup();
            final View root = home.get().getWindow().getDecorView();
            // The sensor handler singleton must list exactly one connected sensor.
            await("the logger's status on the home screen", () -> LabmatesHandler.getInstance().getConnectedSensorList().size() == 1);
            await("the tile's files", () -> ((HomePageView.ViewHolderItem) tile(root, "Warming water").getTag()).isItemReady());
            tile(root, "Warming water").findViewById(R.id.clickArea).performClick();
            // Opened with the pause, setup, stop order of open(), so the home screen is still
            // paused while the viewer starts.
            ActivityController<FragmentActivity_slide> viewerScreen = open(home, FragmentActivity_slide.class, shadowOf(app).getNextStartedActivity());
            FragmentActivity_slide viewer = viewerScreen.get();
            ((android.widget.AdapterView<?>) viewer.findViewById(com.talvatra.libUiFragments.R.id.gallerySlidesView)).performItemClick(null, 2, 2);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            viewer.findViewById(R.id.btn_start_graph).performClick();
            final com.talvatra.einsteindesktop.utils.SensorDataManager data = com.talvatra.einsteindesktop.utils.SensorDataManager.getInstance();
            await("plotted values", () -> !data.getCurrentExpKeys().isEmpty() && data.getData(data.getCurrentExpKeys().get(0)).getYDataArray().getLastRealDataCount() >= 3);
            viewer.findViewById(R.id.btn_stop_graph).performClick();

            viewer.findViewById(R.id.imageViewMetersNavigation).performClick();
            final Activity meters = open(viewerScreen, com.talvatra.einsteindesktop.meters.MetersActivity.class, shadowOf(viewer).getNextStartedActivity()).get();
            // The meters screen must show a meter named for the plugged temperature sensor.
            await("the logger's meter", () -> shownText(meters.getWindow().getDecorView(), "Temp - 40 + 140 C", R.id.tv_meterName) != null);
        } finally {
            logger.detach(app);
        }
    }

    /** The next screen opens as Android opens it: the one left pauses first and stops once the next one shows. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type, Intent intent) {
        // Returns the new screen's controller so callers can keep chaining screens.
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        return next;
    }

    private static String row(ListView list, int position, int textId) {
        // Asks the adapter for a fresh row with no recycled view, so rows can be read whether or
        // not the list has laid them out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void theInfoButtonListsTheActivitysSensorsAndAccessories() throws Exception {
        Intent homeIntent = signIn("pupil");
        final Activity home = Robolectric.buildActivity(ActivitiesScreenActivity.class, homeIntent).setup().get();
        // The tile's info button opens a dialog with the sensors and accessories of the activity.
        tile(home.getWindow().getDecorView(), "Warming water").findViewById(R.id.activity_info).performClick();

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Idling lets the dialog's lists fill and lay out before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView sensors = (ListView) dialog.findViewById(R.id.sensor_list);
        assertEquals(2, sensors.getAdapter().getCount());
        assertEquals("Temperature", row(sensors, 0, R.id.sensorName));
        assertEquals("-40..140C", row(sensors, 0, R.id.sensorLocation));
        ListView accessories = (ListView) dialog.findViewById(R.id.accessories_list);
        assertEquals("beaker", row(accessories, 0, R.id.accessoriessItem));
        assertEquals(2, sensors.getChildCount()); // every row shows, with its range whole
        assertEquals(2, accessories.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(wholeOnScreen(sensors.getChildAt(i).findViewById(R.id.sensorLocation)));
            assertTrue(wholeOnScreen(accessories.getChildAt(i)));
        }
    }

    @Test
    public void theMenusGetActivitiesOpensTheStoreOfTheServerInUse() throws Exception {
        ActivityController<ActivitiesScreenActivity> screen = Robolectric.buildActivity(ActivitiesScreenActivity.class, signIn("pupil")).setup();
        // recreate() destroys the screen and builds it again like a rotation, so the menu is
        // tested on the new instance.
        final Activity home = screen.recreate().get(); // the tablet turned: the screen and its bar are made again
        home.findViewById(R.id.main_menu).performClick();
        ListView menu = (ListView) home.findViewById(R.id.mainMenuList);
        // The first menu row is built through the adapter; its container's click opens the store.
        View row = menu.getAdapter().getView(0, null, menu);
        assertEquals(home.getString(R.string.get_activities), ((TextView) row.findViewById(R.id.txt)).getText().toString());
        row.findViewById(R.id.container).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.net.Uri store = shadowOf(home).getNextStartedActivity().getData();
        // The query is stripped by the regex before the address is compared and then checked by
        // itself: it must carry the token from HttpUtil.passwordDigest.
        assertEquals("https://activitystore.company.example/", store.toString().replaceFirst("\\?.*", ""));
        assertEquals("token=" + com.talvatra.einsteindesktop.comm.HttpUtil.passwordDigest, store.getEncodedQuery());
    }

    /** Taps login's "try it" and builds the walkthrough it starts, once the sample user's sign-in has answered. */
    private WalkthroughActivity tryIt() throws Exception {
        // A fresh login screen each call; tapping "try it" starts the walkthrough.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tryIt).performClick();
        Intent tryIt = shadowOf(login).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), tryIt.getComponent().getClassName());
        // The sample user counts as signed in once the database lists two activities for the
        // current user.
        await("the sample user", () -> DB_handler.getInstance().getAllUserActivities(app, DB_handler.getInstance().getCurrentLoggedInUserId()).size() == 2);
        return Robolectric.buildActivity(WalkthroughActivity.class, tryIt).setup().get();
    }

    /** Taps the left sample tile once it is ready; the viewer opens the sample user's first activity. */
    private void openTheLeftSampleTile(final WalkthroughActivity walkthrough) throws Exception {
        // The tile must exist and be ready, since a tap on a tile still downloading opens nothing.
        await("the sample tiles", () -> walkthrough.findViewById(R.id.left) != null
                && ((HomePageView.ViewHolderItem) walkthrough.findViewById(R.id.left).getTag()).isItemReady());
        walkthrough.findViewById(R.id.left).findViewById(R.id.clickArea).performClick();
        Intent viewer = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(FragmentActivity_slide.class.getName(), viewer.getComponent().getClassName());
        // The sample user's record is looked up with "incognito" for both arguments.
        int incognito = DB_handler.getInstance().getUserId("incognito", "incognito");
        assertEquals(DB_handler.getInstance().getAllUserActivities(app, incognito).get(0).getId(), viewer.getIntExtra("activity_id", -1));
    }

    @Test
    public void tryItSignsInTheSampleUserWhoseTwoTilesDownloadAndOpen() throws Exception {
        server.holdFiles(); // the files come once the walkthrough shows the tiles, as over a real network
        WalkthroughActivity walkthrough = tryIt();
        await("the sample tiles", () -> walkthrough.findViewById(R.id.left) != null);
        // Screen rectangles of the title and the two tiles; the left tile must end before the
        // right one begins, and both must start below the title.
        android.graphics.Rect title = new android.graphics.Rect(), left = new android.graphics.Rect(), right = new android.graphics.Rect();
        walkthrough.findViewById(R.id.title).getGlobalVisibleRect(title);
        walkthrough.findViewById(R.id.left).getGlobalVisibleRect(left);
        walkthrough.findViewById(R.id.right).getGlobalVisibleRect(right);
        assertTrue(left.right <= right.left && left.top >= title.bottom && right.top >= title.bottom); // side by side under the title
        assertTrue(wholeOnScreen(walkthrough.findViewById(R.id.left).findViewById(R.id.itemText)) && wholeOnScreen(walkthrough.findViewById(R.id.right).findViewById(R.id.itemText)));
        // Still not ready while the server holds the files.
        assertFalse(((HomePageView.ViewHolderItem) walkthrough.findViewById(R.id.left).getTag()).isItemReady());
        server.releaseFiles();
        openTheLeftSampleTile(walkthrough);
    }

    @Test
    public void tryItOnANewStartOpensTheSampleTilesAlreadyDownloaded() throws Exception {
        // The first run opens the left tile, then waits until the right tile is also ready and no
        // download is running, so the served count is final.
        final WalkthroughActivity first = tryIt();
        openTheLeftSampleTile(first);
        await("every sample file", () -> ((HomePageView.ViewHolderItem) first.findViewById(R.id.right).getTag()).isItemReady()
                && CServiceDownloadHandler.getCurrentDownloadsCount() == 0);
        int served = server.servedFiles().size();
        AppTestRunner.endApp(); // a new start of the app, which keeps the files but no memory of the sample tiles
        // These static fields hold the sample tiles; clearing them makes the next walkthrough set
        // them up again.
        ReflectionHelpers.setStaticField(WalkthroughActivity.class, "incogintoActivityLeft", null);
        ReflectionHelpers.setStaticField(WalkthroughActivity.class, "incogintoActivityRight", null);
        openTheLeftSampleTile(tryIt());
        // No new file is served, so the second start uses the files already on disk.
        assertEquals(served, server.servedFiles().size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theWalkthroughTurnsItsPagesByItselfAndLinksToSigningUp() throws Exception {
        // Built with no intent; the wait ends once the pager has turned to its second page.
        final WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        final android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) walkthrough.findViewById(R.id.view_pager);
        await("the second page", () -> pages.getCurrentItem() == 1);
        View title = walkthrough.findViewById(R.id.textLeft); // the whole title shows: it needs no more height than it has
        // Measured at its own width with unlimited height; a measured height no greater than the
        // laid-out height means no line of the title is cut off.
        title.measure(View.MeasureSpec.makeMeasureSpec(title.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(title.getMeasuredHeight() <= title.getHeight());
        walkthrough.findViewById(R.id.joinEinstein).performClick();
        // The sign-up link opens a page on the account portal's host.
        assertEquals("account.portal.example", shadowOf(walkthrough).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void anActivityNewerThanTheAppOffersTheUpdateAndStillOpens() throws Exception {
        // Signed in before the settings screen lowers the supported version.
        Intent homeIntent = signIn("pupil");
        com.talvatra.einsteindesktop.AdminSettingsActivity settings = Robolectric.buildActivity(com.talvatra.einsteindesktop.AdminSettingsActivity.class).setup().get();
        try {
            ((EditText) settings.findViewById(R.id.et_am_supported_version)).setText("2.1"); // the sample activities are made for 2.2
            final Activity home = Robolectric.buildActivity(ActivitiesScreenActivity.class, homeIntent).setup().get();
            final View root = home.getWindow().getDecorView();
            await("the tile's files", () -> ((HomePageView.ViewHolderItem) tile(root, "Warming water").getTag()).isItemReady());

            tile(root, "Warming water").findViewById(R.id.clickArea).performClick();
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The first tap shows the unsupported-version dialog; OK opens the update page, whose
            // address ends with this app's package id.
            assertEquals(home.getString(R.string.dialog_am_package_version_not_supported_msg), ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
            dialog.findViewById(R.id.btn_dialog_ok).performClick();
            assertTrue(shadowOf(home).getNextStartedActivity().getData().toString().endsWith("id=" + home.getPackageName()));

            android.os.SystemClock.sleep(300); // past the tiles' double-tap guard
            // After cancelling the dialog, the viewer still opens the activity.
            tile(root, "Warming water").findViewById(R.id.clickArea).performClick();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btn_dialog_cancel).performClick();
            assertEquals(FragmentActivity_slide.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ((EditText) settings.findViewById(R.id.et_am_supported_version)).setText("2.2");
        }
    }
}
