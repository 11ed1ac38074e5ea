/*
 * Drives the slide viewer under Robolectric with a sample activity's JSON and archives read from
 * disk. It checks paging, widget geometry and colours, question feedback, the media controllers,
 * the PDF report and the navigation bar. Every test starts from open(), which prepares the
 * database singleton, marks a user as signed in and builds the viewer, and ends in close(), which
 * destroys it and releases the database. Swipes and taps are synthetic motion events handed
 * straight to the activity, followed by draining the main looper, so each assertion sees the state
 * after posted work has run.
 */
package com.talvatra.einsteindesktop.activityViewer;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.EditTextBackEvent;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_mediaController;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.View_Shape;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.homeScreens.HomeScreensActivity;
import com.talvatra.einsteindesktop.homeScreens.ReportActivityAdapter;
import com.talvatra.standin.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The sample activity of the stand-in server's data, opened in the viewer from its extras. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ViewerTest {
    /**
     * Robolectric's application, used both to initialise the database and as the context of the
     * opening intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept beside the activity so close() and the meters test can step the viewer's lifecycle
     * themselves.
     */
    private ActivityController<FragmentActivity_slide> controller;
    private FragmentActivity_slide viewer;

    @Before
    public void open() {
        // Initialised before the activity is built; close() releases it, so each test gets one
        // init and one release.
        DB_handler.getInstance().init(app);
        com.talvatra.einsteindesktop.LoginActivity.isIncognitoUser = false; // a user signed in, as the login leaves it
        // Set before the viewer and its media widgets are created.
        AndroidHost.playsAnyMedia();
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views exist once this returns.
        controller = Robolectric.buildActivity(FragmentActivity_slide.class, sampleActivity(app)).setup();
        viewer = controller.get();
        // Runs the work posted during setup, so the first slide is laid out before any test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras the home screen opens the stand-in server's sample activity with. */
    static Intent sampleActivity(Application app) {
        // If the property is unset, the File constructor ignores the null parent and the path
        // becomes the relative "files".
        File data = new File(System.getProperty("standin.data"), "files");
        // The three paths and the id are what the viewer reads from the intent; id 1 identifies
        // the activity.
        return new Intent(app, FragmentActivity_slide.class)
                .putExtra("path_to_json", new File(data, "activity42.json").getPath())
                .putExtra("path_to_gallery_images_archive", new File(data, "activity42_gallery.zip").getPath())
                .putExtra("path_to_resources_archive", new File(data, "activity42_resources.zip").getPath())
                .putExtra("activity_id", 1);
    }

    @After
    public void close() {
        // Lifecycle steps must run in this order; destroying also lets the viewer's fragments and
        // media players finish before the next test.
        controller.pause().stop().destroy();
        // Released only after the activity is destroyed, so its teardown still runs while the
        // database is initialised.
        DB_handler.release();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type. A null text matches
     * any instance; otherwise the view must be a TextView whose text equals it exactly, compared
     * with contentEquals so styled text also matches. Returns null when nothing in the tree
     * matches.
     */
    static View find(View root, Class<?> type, String text) {
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText()))))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The container that holds the current slide's widgets; it is looked up again on each call, so
     * it follows whatever slide is shown.
     */
    private View slide() {
        return viewer.findViewById(R.id.slide_container);
    }

    /**
     * Down, move and up at y=400 share one down time, 20 ms apart. For swipe(1000, 100) the move
     * lands at x=550. A right-to-left swipe goes to the next slide and a left-to-right one goes
     * back, as the paging test asserts.
     */
    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slidesPageBySwipeAndByTheGallery() {
        // The first slide shows its title; one leftward swipe reaches the question slide and a
        // rightward one returns.
        assertNotNull(find(slide(), TextView.class, "Warming water"));
        swipe(1000, 100);
        assertNotNull(find(slide(), TextView.class, "Which liquid boils at 100 C?"));
        swipe(100, 1000);
        assertNotNull(find(slide(), TextView.class, "Warming water"));

        // The gallery's id comes from the UI fragments library's R, not the app's.
        android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) viewer.findViewById(com.talvatra.libUiFragments.R.id.gallerySlidesView);
        assertEquals(3, gallery.getAdapter().getCount());
        // The null view with position 2 and id 2 asks for the third slide, whose text includes
        // "Temperature".
        gallery.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(slide(), TextView.class, "Temperature"));
    }

    /**
     * Collects every View_Shape in the tree, keyed by its paint colour; two shapes of one colour
     * keep only the one found last in pre-order.
     */
    private static void shapes(View root, java.util.Map<Integer, View_Shape> byColour) {
        if (root instanceof View_Shape) byColour.put(((View_Shape) root).getPaintShape().getColor(), (View_Shape) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) shapes(((ViewGroup) root).getChildAt(i), byColour);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void eachWidgetShowsWithItsJsonGeometryAndColoursAndAnUnknownOneThePlaceholder() throws Exception {
        assertNotNull(find(slide(), TextView.class, "Warming water"));
        // The parent of tv_title is the placeholder the viewer shows for a widget type it does not
        // know, filled with grey 0xFFBDBDBD.
        View placeholder = (View) viewer.findViewById(R.id.tv_title).getParent();
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(0xFFBDBDBD, ((android.graphics.drawable.ColorDrawable) placeholder.getBackground()).getColor());

        java.util.Map<Integer, View_Shape> byColour = new java.util.HashMap<>();
        shapes(slide(), byColour);
        // Exactly four shape colours must be on the first slide: three filled shapes and a black
        // one.
        assertEquals(java.util.Set.of(0xFF3366CC, 0xFFCC3333, 0xFF33AA33, 0xFF000000), byColour.keySet());
        // For example, a 1280-pixel wide container gives a ratio of 1.25.
        float ratio = slide().getWidth() / 1024f; // the 1024x768 slide scaled to the screen
        // Reads the same JSON the viewer loaded and takes the first slide's widget list as the
        // expected layout.
        org.json.JSONArray widgets = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(System.getProperty("standin.data"), "files/activity42.json").toPath()), "UTF-8")).getJSONArray("slides").getJSONObject(0).getJSONArray("widgets");
        for (int i = 0; i < widgets.length(); i++) { // each in a box of its own size, or a square that lets it rotate, at its centre
            org.json.JSONObject widget = widgets.getJSONObject(i);
            // JSON left, top, width and height are in slide units and are scaled by ratio before
            // comparing.
            int w = widget.getInt("width"), h = widget.getInt("height");
            boolean placed = false;
            for (int c = 0; c < ((ViewGroup) slide()).getChildCount(); c++) {
                android.widget.RelativeLayout.LayoutParams at = (android.widget.RelativeLayout.LayoutParams) ((ViewGroup) slide()).getChildAt(c).getLayoutParams();
                // A child places the widget when its centre (margin plus half its size) lies
                // within 2 px of the scaled JSON centre. Its size must also match, either as the
                // scaled width and height or as a square whose side is the scaled diagonal. For
                // example, a 300x400 widget at ratio 1.25 fits a 375x500 box or a 625x625 square,
                // since hypot(300, 400) is 500. The |= keeps any match among all children.
                placed |= Math.abs(at.leftMargin + at.width / 2f - (widget.getInt("left") + w / 2f) * ratio) <= 2
                        && Math.abs(at.topMargin + at.height / 2f - (widget.getInt("top") + h / 2f) * ratio) <= 2
                        && (Math.abs(at.width - w * ratio) <= 2 && Math.abs(at.height - h * ratio) <= 2
                            || Math.abs(at.width - Math.hypot(w, h) * ratio) <= 2 && at.width == at.height);
            }
            // On failure the message names the widget's type and id.
            assertTrue(widget.getString("type") + " " + widget.getInt("id"), placed);
        }

        // A bitmap of the whole window, so locations in the window index into it directly.
        android.graphics.Bitmap picture = AppTestRunner.picture(slide().getRootView());
        for (int colour : new int[] {0xFF3366CC, 0xFFCC3333, 0xFF33AA33}) { // each filled shape shows at its centre, under no widget box
            int[] at = new int[2];
            // Window coordinates match the picture of the root view; the centre pixel must equal
            // the exact colour, so any box drawn over it or any blending fails the test.
            byColour.get(colour).getLocationInWindow(at);
            assertEquals(colour, picture.getPixel(at[0] + byColour.get(colour).getWidth() / 2, at[1] + byColour.get(colour).getHeight() / 2));
        }
        View bar = viewer.findViewById(R.id.fragmentNavigationBarContainer), drawer = viewer.findViewById(R.id.navigationDrawer);
        // Rows from the drawer's top to its bottom, across the bar's full width, must all have
        // alpha 0.
        android.graphics.Bitmap barPixels = AppTestRunner.picture(bar);
        for (int y = drawer.getTop(); y < drawer.getBottom(); y++) // the closed drawer of the navigation bar covers nothing
            for (int x = 0; x < bar.getWidth(); x++) assertEquals(0, android.graphics.Color.alpha(barPixels.getPixel(x, y)));
    }

    @Test
    public void questionsGiveFeedbackAndTheOpenAnswerIsKeptOnRevisit() {
        // The second slide holds the questions.
        swipe(1000, 100);
        View slide = slide();
        // Selecting the first answer and pressing check shows its feedback text.
        slide.findViewById(R.id.rl_answer1).performClick();
        slide.findViewById(R.id.btn_check_answer).performClick();
        assertEquals(View.VISIBLE, slide.findViewById(R.id.tv_answer1_feedback).getVisibility());
        assertEquals("Right!", ((TextView) slide.findViewById(R.id.tv_answer1_feedback)).getText().toString());

        // Lookups are scoped to the matrix widget's own container: btn_check_answer also exists in
        // the first question, and a search from the slide would return that one first.
        View matrix = (View) slide.findViewById(R.id.rl_qeustion1).getParent();
        matrix.findViewById(R.id.radioButton1_1).performClick();
        matrix.findViewById(R.id.btn_check_answer).performClick();
        TextView matrixFeedback = (TextView) matrix.findViewById(R.id.tv_qeustion1_feedback);
        assertEquals(View.VISIBLE, matrixFeedback.getVisibility());
        assertEquals("Yes.", matrixFeedback.getText().toString());

        // The first EditTextBackEvent on the slide is the open answer; a null text matches any
        // instance.
        EditText answer = (EditText) find(slide, EditTextBackEvent.class, null);
        answer.setText("The hot water rises.");
        swipe(1000, 100);
        swipe(100, 1000);
        // Looked up again after returning instead of reusing the old reference, so the check reads
        // the view the slide shows now.
        answer = (EditText) find(slide(), EditTextBackEvent.class, null);
        assertEquals("The hot water rises.", answer.getText().toString());
    }

    @Test
    public void audioPlaysPausesAndSeeksThroughItsController() throws Exception {
        // Searches the child fragments of every top fragment and keeps the media controller inside
        // an audio widget. If there are several, the last one found wins; if there is none, it
        // stays null and getView() below fails.
        Fragment_mediaController controller = null;
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments())
            for (android.support.v4.app.Fragment child : f.getChildFragmentManager().getFragments())
                if (child instanceof Fragment_mediaController && f instanceof com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Audio)
                    controller = (Fragment_mediaController) child;
        // mPlayer is private, so reflection reaches the player in order to read its Robolectric
        // shadow state.
        java.lang.reflect.Field field = Fragment_mediaController.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(controller);
        ShadowMediaPlayer shadow = org.robolectric.shadow.api.Shadow.extract(player);

        View play = controller.getView().findViewById(R.id.btn_playPause);
        // The first click is asserted only after idling; the second click is checked at once, so
        // pausing must happen synchronously in the click.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());

        android.widget.SeekBar seek = (android.widget.SeekBar) controller.getView().findViewById(R.id.seekBar_mediaprogress);
        // The listener is called directly, as if by the user, with progress 5000 of the maximum
        // 10000; the player must then report position 5000.
        assertEquals(10000, seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void theReportOfTheAnsweredQuestionsIsSharedAsAPdf() throws Exception {
        // Answer and check the first question, then leave the slide, which makes its question
        // widgets leave their pictures.
        swipe(1000, 100);
        slide().findViewById(R.id.rl_answer1).performClick();
        slide().findViewById(R.id.btn_check_answer).performClick();
        swipe(1000, 100); // the question widgets leave their pictures for the report
        // A static list on the viewer; its size is the number of graded widgets, and the report
        // must show a card for each.
        int graded = FragmentActivity_slide.sReportBitmap.size();
        assertTrue(graded > 0);

        // The report button starts the report screen, which is built from the intent the viewer
        // started; one second of looper time lets its delayed work run.
        viewer.findViewById(R.id.report).performClick();
        final HomeScreensActivity report = Robolectric.buildActivity(HomeScreensActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.support.v7.widget.RecyclerView cards = (android.support.v7.widget.RecyclerView) report.findViewById(R.id.report_cards);
        assertEquals(graded, cards.getAdapter().getItemCount());
        ((EditText) report.findViewById(R.id.et_report_name)).setText("Dana");
        EditText comment = (EditText) cards.getChildAt(0).findViewById(R.id.info_text);
        // Builds 600 'a' characters by replacing the NULs of a new char array. The field keeps
        // 500, the adapter's static card list holds the same 500, and a toast reports the limit.
        comment.setText(new String(new char[600]).replace('\0', 'a'));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, comment.length()); // a comment holds at most 500 characters
        assertEquals(500, ReportActivityAdapter.sCardForReport.get(0).getCardComment().length());
        assertEquals(app.getString(R.string.reached_comment_characters_limit), ShadowToast.getTextOfLatestToast());

        report.findViewById(R.id.share_pdf).performClick();
        // Sharing ends in a started activity; the intent is peeked in the wait and only taken
        // afterwards.
        await("the report to send", () -> shadowOf(report).peekNextStartedActivity() != null);
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // EXTRA_STREAM is a Uri whose path is the PDF file written for sharing.
        byte[] pdf = java.nio.file.Files.readAllBytes(new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text
        // without decoding errors.
        String text = new String(pdf, "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        // Splitting on the regex, where " *" allows any spaces, gives one part more than there are
        // matches. For example, 2 graded widgets mean 3 image objects and 4 parts.
        assertEquals(1 + graded, text.split("/Subtype */Image").length - 1); // the title and a card per graded widget
    }

    /**
     * Down and up at one point 50 ms apart, with no move, then 500 ms of looper time, so work the
     * tap posts with a delay of up to that long has run.
     */
    private void tap() {
        long t = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 600, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void theNavigationBarClosesAndOpensOnTapsOpensItsGalleryAndGoesToTheMetersAndHome() {
        // linearLayout1 is the bar's toolbar and linearLayout11 the drawer it opens.
        View toolbar = viewer.findViewById(R.id.linearLayout1), drawer = viewer.findViewById(R.id.linearLayout11);
        // The first tap hides the toolbar and shows the action button, and the next tap brings the
        // toolbar back. With the slides drawer open, a tap closes the drawer.
        tap();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.actionButton).getVisibility());
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        tap();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        viewer.findViewById(R.id.slides).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        tap();
        assertEquals(View.INVISIBLE, drawer.getVisibility());

        // getNextStartedActivity removes the intent it returns, so each assertion sees the next
        // started screen: the meters, then the activities screen from the back arrow.
        viewer.findViewById(R.id.imageViewMetersNavigation).performClick();
        assertEquals(com.talvatra.einsteindesktop.meters.MetersActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        viewer.findViewById(R.id.backArrow).performClick();
        assertEquals(com.talvatra.einsteindesktop.homeScreens.ActivitiesScreenActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromTheMetersTheBarOpensAgainWithItsSlidesAndReportButtons() {
        // Reproduces Android's order for going to the meters and back. The viewer pauses and
        // stops, and the meters screen is built and then paused. The viewer then restarts and
        // resumes, and only after that are the meters stopped and destroyed.
        viewer.findViewById(R.id.imageViewMetersNavigation).performClick();
        controller.pause().stop();
        ActivityController<com.talvatra.einsteindesktop.meters.MetersActivity> meters =
                Robolectric.buildActivity(com.talvatra.einsteindesktop.meters.MetersActivity.class, shadowOf(viewer).getNextStartedActivity()).setup();
        meters.pause(); // back
        controller.restart().start().resume();
        meters.stop().destroy();
        // Two taps close the bar and open it again; it must then show its slides and report
        // buttons.
        tap();
        tap();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.slides).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.report).getVisibility());
    }

    @Test
    public void theVideoPlaysThroughItsControllerAndTheYoutubeWidgetOnThePlayer() throws Exception {
        // Counts the controllers found inside video widget fragments; exactly one is expected.
        int controllers = 0;
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (f instanceof com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Video)
                for (android.support.v4.app.Fragment child : f.getChildFragmentManager().getFragments())
                    if (child instanceof Fragment_mediaController) {
                        // Looked up inside the video fragment that owns the controller, so each
                        // check concerns that widget's own video.
                        android.widget.VideoView video = (android.widget.VideoView) f.getView().findViewById(R.id.videoView1);
                        // beside a youtube video it is not set to play on its own: its thumbnail starts it
                        assertEquals(-1, shadowOf(video).getCurrentVideoState());
                        // The thumbnail starts the video, and the controller's button then toggles
                        // between pause and start.
                        f.getView().findViewById(R.id.videoThumbnailContainer).performClick();
                        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
                        child.getView().findViewById(R.id.btn_playPause).performClick();
                        assertEquals(org.robolectric.shadows.ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
                        child.getView().findViewById(R.id.btn_playPause).performClick();
                        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
                        controllers++;
                    }
        assertEquals(1, controllers);

        // Clicking the thumbnail should hide it and show the player's container; the wait ends
        // when both hold.
        final View thumbnail = slide().findViewById(R.id.youtubeThumbnailContainer);
        thumbnail.performClick();
        await("the youtube player", () -> thumbnail.getVisibility() == View.GONE
                && slide().findViewById(R.id.youtubeFragmentContainer).getVisibility() == View.VISIBLE);
    }
}
