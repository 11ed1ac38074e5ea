package com.talvatra.einsteindesktop.activityViewer;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        await("the logger's status", () -> LabmatesHandler.getInstance().getConnectedSensorList().size() > 0);
        android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) viewer.findViewById(com.talvatra.libUiFragments.R.id.gallerySlidesView);
        gallery.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        LabmatesHandler.release();
        logger.detach(app);
        DB_handler.release();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLineGraphPlotsTheLoggersValues() throws Exception {
        viewer.findViewById(R.id.btn_start_graph).performClick();
        await("plotted values", () -> {
            for (Integer key : SensorDataManager.getInstance().getCurrentExpKeys())
                if (SensorDataManager.getInstance().getData(key).getYDataArray().getLastRealDataCount() >= 3) return true;
            return false;
        });
        float first = SensorDataManager.getInstance().getData(SensorDataManager.getInstance().getCurrentExpKeys().get(0)).getYDataArray().dataArray[0];
        assertTrue("a temperature in the sensor's range: " + first, first > -40 && first < 140);
        for (int scale : new int[] {R.id.view_left_y_scale, R.id.view_x_scale}) { // white values on the axis colour
            android.graphics.Bitmap pixels = AppTestRunner.picture(viewer.findViewById(scale));
            java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
            for (int x = 0; x < pixels.getWidth(); x++)
                for (int y = 0; y < pixels.getHeight(); y++) colours.add(pixels.getPixel(x, y));
            assertTrue(colours.contains(0xFFFFFFFF) && colours.contains(scale == R.id.view_x_scale ? 0xFF546E7A : 0xFFD32F2F));
        }
        viewer.findViewById(R.id.btn_stop_graph).performClick();
    }

    @Test
    public void theBarGraphMeasuresIntoItsActiveBar() throws Exception {
        Fragment_UI_BarGraph bars = null;
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_UI_BarGraph) bars = (Fragment_UI_BarGraph) f;
        final Fragment_UI_BarGraph graph = bars;
        View play = graph.getView().findViewById(R.id.linearLayoutExperimentsSection).findViewById(2); // the first measurement's play button
        play.performClick();
        await("a measured level", () -> graph.getMeasureBarLevel(0) != 0);
        assertTrue(graph.getMeasureBarLevel(0) > -40 && graph.getMeasureBarLevel(0) < 140);
    }
}
