/*
 * Opens the sample activity's graph slide in the viewer on a landscape mdpi screen, with USB
 * connections shadowed so that a StandInLogger with one temperature sensor answers. open()
 * attaches the logger, initialises the DB, builds FragmentActivity_slide from ViewerTest's sample
 * intent, waits until LabmatesHandler lists a connected sensor and then moves to the third slide.
 * close() destroys the activity and releases the shared handlers. The tests start the line graph
 * or bar measurements and read values back from SensorDataManager and the bar fragment. Under
 * native graphics they also render scale views to bitmaps, locate label centres by their white
 * pixels, and compare each with where its value falls on the plot.
 */
package com.talvatra.einsteindesktop.activityViewer;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph;
import com.talvatra.einsteindesktop.utils.SensorDataManager;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.standin.ShadowStandInUsbConnection;
import com.talvatra.standin.StandInLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The sample activity's graphs run experiments on the stand-in logger. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowStandInUsbConnection.class)
public class GraphRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInLogger logger;
    private ActivityController<FragmentActivity_slide> controller;
    private FragmentActivity_slide viewer;

    @Before
    public void open() throws Exception {
        logger = StandInLogger.attach(app);
        logger.plug(1, EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C.getVal());
        DB_handler.getInstance().init(app);
        com.talvatra.standin.AndroidHost.playsAnyMedia();
        LoginActivity.sAmazonDownloadFinished = true; // the common resources are in place, so the viewer connects the logger
        controller = Robolectric.buildActivity(FragmentActivity_slide.class, ViewerTest.sampleActivity(app)).setup();
        viewer = controller.get();
        // The graph cannot start until the logger's sensor is listed as connected.
        await("the logger's status", () -> LabmatesHandler.getInstance().getConnectedSensorList().size() > 0);
        toTheGraphSlide();
    }

    /** Opens the third slide, the graphs', from the viewer's gallery. */
    private void toTheGraphSlide() {
        ((android.widget.AdapterView<?>) viewer.findViewById(com.talvatra.libUiFragments.R.id.gallerySlidesView)).performItemClick(null, 2, 2);
        // The idle lets the slide change and its fragments come up before a test looks up their
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the line graph's run and waits for its first values. */
    private void startTheLineGraph() throws Exception {
        viewer.findViewById(R.id.btn_start_graph).performClick();
        // Any current experiment holding at least three real values shows the run is actually
        // plotting, not merely started.
        await("plotted values", () -> {
            for (Integer key : SensorDataManager.getInstance().getCurrentExpKeys())
                if (SensorDataManager.getInstance().getData(key).getYDataArray().getLastRealDataCount() >= 3) return true;
            return false;
        });
    }

    @After
    public void close() {
        // The activity goes first, then the shared singletons and the logger, so the next test
        // starts without any of them.
        controller.pause().stop().destroy();
        LabmatesHandler.release();
        logger.detach(app);
        DB_handler.release();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLineGraphPlotsTheLoggersValues() throws Exception {
        startTheLineGraph();
        // The first stored value must fall inside the sensor's -40..140 range.
        float first = SensorDataManager.getInstance().getData(SensorDataManager.getInstance().getCurrentExpKeys().get(0)).getYDataArray().dataArray[0];
        assertTrue("a temperature in the sensor's range: " + first, first > -40 && first < 140);
        for (int scale : new int[] {R.id.view_left_y_scale, R.id.view_x_scale}) { // white values on the axis colour
            android.graphics.Bitmap pixels = AppTestRunner.picture(viewer.findViewById(scale));
            java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
            for (int x = 0; x < pixels.getWidth(); x++)
                for (int y = 0; y < pixels.getHeight(); y++) colours.add(pixels.getPixel(x, y));
            // Each scale must show white label pixels together with its own background colour,
            // which differs between the x scale and the left y scale.
            assertTrue(colours.contains(0xFFFFFFFF) && colours.contains(scale == R.id.view_x_scale ? 0xFF546E7A : 0xFFD32F2F));
        }
        viewer.findViewById(R.id.btn_stop_graph).performClick();
    }

    /**
     * Returns the first fragment of the given type, or null when the slide has none.
     */
    private <T> T fragment(Class<T> type) {
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void theBarGraphMeasuresIntoItsActiveBar() throws Exception {
        final Fragment_UI_BarGraph graph = fragment(Fragment_UI_BarGraph.class);
        // Play buttons follow the id pattern 3 * bar + 2, so id 2 is bar 0's.
        View play = graph.getView().findViewById(R.id.linearLayoutExperimentsSection).findViewById(2); // the first measurement's play button
        play.performClick();
        // A level of 0 means not yet measured.
        await("a measured level", () -> graph.getMeasureBarLevel(0) != 0);
        assertTrue(graph.getMeasureBarLevel(0) > -40 && graph.getMeasureBarLevel(0) < 140);
    }

    /** Window positions of a scale's labels (its white text), top to bottom or left to right. */
    private static int[] labels(View scale, boolean vertical) {
        // Scans rows (vertical) or columns (horizontal) for a mostly opaque, near-white pixel with
        // every channel above 0xC0. Runs of such lines separated by more than 6 empty lines count
        // as one label, recorded at its middle plus the view's window offset.
        android.graphics.Bitmap pixels = AppTestRunner.picture(scale);
        int[] at = new int[2];
        scale.getLocationInWindow(at);
        java.util.List<Integer> centres = new java.util.ArrayList<Integer>();
        // With last at -10, the first text line i satisfies i > last + 6 and opens a run; first is
        // still -1, so no centre is added for it.
        int first = -1, last = -10;
        for (int i = 0; i < (vertical ? pixels.getHeight() : pixels.getWidth()); i++) {
            boolean text = false;
            for (int j = 0; j < (vertical ? pixels.getWidth() : pixels.getHeight()) && !text; j++) {
                int p = vertical ? pixels.getPixel(j, i) : pixels.getPixel(i, j);
                // The unsigned shift keeps the alpha positive for opaque pixels, whose sign bit is
                // set.
                text = p >>> 24 > 0x80 && (p >> 16 & 0xFF) > 0xC0 && (p >> 8 & 0xFF) > 0xC0 && (p & 0xFF) > 0xC0;
            }
            if (!text) continue;
            if (i > last + 6) { if (first >= 0) centres.add((first + last) / 2); first = i; }
            last = i;
        }
        // The last run has no later gap to close it, so it is closed here.
        if (first >= 0) centres.add((first + last) / 2);
        int[] result = new int[centres.size()];
        for (int i = 0; i < result.length; i++) result[i] = centres.get(i) + at[vertical ? 1 : 0];
        return result;
    }

    /** The scale labels first, first + step, ... over the range, each within 3 px of where the graph draws that value. */
    private static int[] ticksOn(View graph, double min, double max, View scale, boolean vertical, double first, double step) {
        int[] at = new int[2];
        graph.getLocationInWindow(at);
        int[] ticks = labels(scale, vertical);
        // Counts from first to the range's end in |step| steps, plus one. For the left scale, (140
        // - -49) / 10 = 18.9, which floors to 18, plus 1 gives 19 labels.
        assertEquals(java.util.Arrays.toString(ticks), (int) Math.floor((vertical ? first - min : max - first) / Math.abs(step)) + 1, ticks.length);
        for (int i = 0; i < ticks.length; i++) {
            double value = first + i * step;
            // Vertical values are measured down from max and horizontal ones right from min. For
            // example, 140 on -49..149 lies 9/198 of the plot's height below its top.
            double drawn = vertical ? at[1] + (max - value) / (max - min) * graph.getHeight() : at[0] + (value - min) / (max - min) * graph.getWidth();
            assertTrue(value + " at " + ticks[i] + ", drawn at " + drawn, Math.abs(ticks[i] - drawn) <= 3);
        }
        return ticks;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void eachScaleTickStandsWhereTheGraphDrawsItsValue() throws Exception {
        final Fragment_UI_BarGraph bars = fragment(Fragment_UI_BarGraph.class);
        View barRoot = bars.getView();
        for (final int bar : new int[] {0, 1}) { // a measurement into each bar, then a line graph run
            // Bar b's play button and column both have id 3 * b + 2, which is 2 and 5.
            final View play = barRoot.findViewById(R.id.linearLayoutExperimentsSection).findViewById(3 * bar + 2);
            play.performClick();
            // The play button must be shown and enabled again before the next bar is measured.
            await("a measured level", () -> bars.getMeasureBarLevel(bar) != 0 && play.isShown() && play.isEnabled());
        }
        startTheLineGraph();
        viewer.findViewById(R.id.btn_stop_graph).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // -40..140 widened by 5% of 180, which is 9, gives -49..149, with labels from 140 down to
        // -40 in steps of 10.
        View plot = viewer.findViewById(R.id.viewGraph1); // plots -40..140 C widened by 5% each side
        ticksOn(plot, -49, 149, viewer.findViewById(R.id.view_left_y_scale), true, 140, -10);
        ticksOn(plot, 0, 10, viewer.findViewById(R.id.view_x_scale), false, 0, 1);
        View columns = barRoot.findViewById(R.id.linearLayoutGraphColumns);
        // The bar graph's columns use the unwidened -40..140, and its 19 label positions are kept
        // for the bars below.
        int[] levels = ticksOn(columns, -40, 140, barRoot.findViewById(R.id.view_left_y_scale), true, 140, -10);
        for (int bar : new int[] {0, 1}) { // each measured bar's top on its level of the bar graph's scale
            View column = columns.findViewById(3 * bar + 2);
            android.graphics.Bitmap pixels = AppTestRunner.picture(column);
            int top = 0;
            while (pixels.getPixel(pixels.getWidth() / 2, top) >>> 24 == 0) top++;
            int[] at = new int[2];
            column.getLocationInWindow(at);
            // levels[0] is the 140 label and levels[18] the -40 label, 180 apart. A level of 50
            // lies (140 - 50) / 180, half-way between them.
            double level = levels[0] + (140 - bars.getMeasureBarLevel(bar)) / 180 * (levels[18] - levels[0]);
            assertTrue(bars.getMeasureBarLevel(bar) + " at " + (at[1] + top) + ", on the scale at " + level, Math.abs(at[1] + top - level) <= 3);
        }

        // A line graph alone on its slide, with a second plot on the right scale, on a slide with
        // no background colour of its own.
        JSONObject activity = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(ViewerTest.sampleActivity(app).getStringExtra("path_to_json")).toPath()), "UTF-8"));
        // The third slide's first widget, widened to 900, gains a second plot on the right scale
        // 0..5.
        JSONObject graph = activity.getJSONArray("slides").getJSONObject(2).getJSONArray("widgets").getJSONObject(0).put("width", 900);
        graph.getJSONArray("plots").put(new JSONObject("{y_axis_title: 'Voltage (V)', y_scale_min: 0, y_scale_max: 5, plot_color: '#1565C0', sensor_id: 46, sensor_channel: 2, y_scale_position: 1}"));
        // The slide keeps only that widget and loses bgColor; the edited JSON goes to a temporary
        // file passed as path_to_json.
        activity.getJSONArray("slides").getJSONObject(2).put("widgets", new JSONArray().put(graph)).remove("bgColor");
        File alone = File.createTempFile("graph", ".json");
        java.nio.file.Files.write(alone.toPath(), activity.toString().getBytes("UTF-8"));
        // The old viewer is destroyed before a new one opens the edited file.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(FragmentActivity_slide.class, ViewerTest.sampleActivity(app).putExtra("path_to_json", alone.getPath())).setup();
        viewer = controller.get();
        toTheGraphSlide();
        // The edited slide no longer has a bar graph.
        assertEquals(null, fragment(Fragment_UI_BarGraph.class));
        plot = viewer.findViewById(R.id.viewGraph1);
        ticksOn(plot, -49, 149, viewer.findViewById(R.id.view_left_y_scale), true, 140, -10);
        // 0..5 widened by 5% of 5, which is 0.25, gives -0.25..5.25. Labels run from 5 down to 0:
        // floor(5.25 / 1) + 1 = 6.
        ticksOn(plot, -0.25, 5.25, viewer.findViewById(R.id.view_right_y_scale), true, 5, -1);
        ticksOn(plot, 0, 10, viewer.findViewById(R.id.view_x_scale), false, 0, 1);
    }
}
