/*
 * Drives MetersActivity under Robolectric with a StandInLogger on USB, a shadow accelerometer and
 * a microphone feature, and checks which meters appear, what they show and how they are laid out.
 * open() prepares the sensors, the logger, the database and the singletons before the activity is
 * built, and close() tears them down after it is destroyed, so each test starts from fresh static
 * state. Meters are found by walking the window's view tree for shown name labels, then climbing
 * to the container that holds the zoom button. Values change asynchronously, so checks poll
 * through await until their condition holds.
 */
package com.talvatra.einsteindesktop.meters;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.database.DB_handler;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The meters screen with the stand-in logger and the tablet's own sensors. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowStandInUsbConnection.class)
public class MetersTest {
    /**
     * Name of the meter for the temperature sensor that open() plugs on channel 1; most tests
     * first wait for it to know the logger is connected.
     */
    private static final String TEMPERATURE = "Temp - 40 + 140 C";
    private Sensor accelerometer;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInLogger logger;
    private ActivityController<MetersActivity> controller;

    /**
     * Walks the tree depth first and collects shown meter labels in view order. That order
     * matters, because one test compares the first five names to a fixed list.
     */
    static void names(View v, ArrayList<String> out) {
        if (v.getId() == R.id.tv_meterName && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) names(((ViewGroup) v).getChildAt(i), out);
    }

    private ArrayList<String> meters() {
        ArrayList<String> out = new ArrayList<String>();
        names(controller.get().getWindow().getDecorView(), out);
        return out;
    }

    @Before
    public void open() {
        // With the microphone feature on, a Microphone meter appears next to the accelerometer
        // axes; one test turns the feature off to get a screen without the tablet's own sensors.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        // The accelerometer is registered before the activity is built, so the screen finds it and
        // shows its X, Y and Z meters.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // The logger is attached and a sensor plugged before setup(), so the screen's first
        // exchange with the logger already reports one sensor.
        logger = StandInLogger.attach(app);
        logger.plug(1, EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C.getVal());
        DB_handler.getInstance().init(app); // what the app's start (LoginActivity) sets up
        DB_handler.getInstance().setCurrentLoggedInUserId(DB_handler.getInstance().InsertUserApprovedByServer("pupil@school.example", "secret"));
        com.talvatra.einsteindesktop.utils.SensorDataManager.getInstance().init();
        LoginActivity.sAmazonDownloadFinished = true;
        controller = Robolectric.buildActivity(MetersActivity.class).setup();
    }

    @After
    public void close() {
        // The activity is destroyed before the static handlers and the database are released, so
        // nothing on the screen still uses them while they are dropped.
        controller.pause().stop().destroy();
        MetersActivity.setLatestLoggerStatus(null); // nothing of this screen is left in a new process
        InternalSensorHandler.release();
        LabmatesHandler.release();
        logger.detach(app);
        DB_handler.release();
    }

    /**
     * Returns the first shown name label whose text equals the name, in depth-first order, or null
     * when none matches.
     */
    static View byName(View v, String name) {
        if (v.getId() == R.id.tv_meterName && v.isShown() && name.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byName(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** The meter's own view, with its value and buttons. */
    private View meter(String name) {
        // Climbs from the name label to the nearest ancestor that contains the zoom button, which
        // is the meter's container. It gives null when no label has that name.
        View v = byName(controller.get().getWindow().getDecorView(), name);
        while (v != null && v.findViewById(R.id.imgBtn_zoom) == null) v = (View) v.getParent();
        return v;
    }

    /** The value a meter shows. */
    private String value(String meter) {
        return ((TextView) meter(meter).findViewById(R.id.tv_meterValue)).getText().toString();
    }

    /** Each meter on screen has a place of its own, apart from the others. */
    private void eachMeterInAPlaceOfItsOwn() {
        ArrayList<android.graphics.Rect> places = new ArrayList<android.graphics.Rect>();
        for (String name : meters()) {
            android.graphics.Rect place = new android.graphics.Rect();
            // getGlobalVisibleRect returns false when no part of the view is on screen, so such
            // meters are left out of the overlap check.
            if (!meter(name).getGlobalVisibleRect(place)) continue; // on another page
            for (android.graphics.Rect other : places) assertFalse(name, android.graphics.Rect.intersects(place, other));
            places.add(place);
        }
    }

    /**
     * The enlarged bar state: the bar view and the shrink button are shown and the zoom button is
     * hidden. Gives false when the meter is not found.
     */
    private boolean largeBar(String name) {
        View m = meter(name);
        return m != null && m.findViewById(R.id.meter_bar_View).isShown() && m.findViewById(R.id.imgBtn_shrink).isShown()
                && !m.findViewById(R.id.imgBtn_zoom).isShown();
    }

    @Test
    public void aMeterForEachSensorWithValuesThatFollowTheSensors() throws Exception {
        await("the logger's meter", () -> meters().contains(TEMPERATURE));
        // Expects the three accelerometer axes, then the microphone, then the logger's sensor;
        // subList(0, 5) requires at least five meters.
        assertEquals(Arrays.asList("Acceleration X", "Acceleration Y", "Acceleration Z", "Microphone", TEMPERATURE), meters().subList(0, 5));

        // 9.807 on the device's Y axis is about 1 g. With the landscape screen it is expected on
        // the X meter as -1.0.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.807f, 0f}).build());
        await("the tilt, turned with the landscape screen", () -> value("Acceleration X").startsWith("-1.0"));
        // Waits until the temperature shows a value that is not empty and does not begin with
        // "0.00".
        await("a temperature", () -> !value(TEMPERATURE).isEmpty() && !value(TEMPERATURE).startsWith("0.00"));
        assertTrue(value(TEMPERATURE).endsWith("(C)"));
        assertTrue(value("Acceleration Z").endsWith("(g)"));
        // The bar meter's scale must span the sensor's -40 to 140 range.
        MeterView scale = (MeterView) meter(TEMPERATURE).findViewById(R.id.meter_bar_View); // the sensor's range
        assertEquals(-40f, scale.getMeterMin(), 0f);
        assertEquals(140f, scale.getMeterMax(), 0f);
        for (String name : meters().subList(0, 5)) {
            View whole = meter(name);
            while (whole.findViewById(R.id.iv_sensor_icon) == null) whole = (View) whole.getParent();
            assertNotNull(name, ((android.widget.ImageView) whole.findViewById(R.id.iv_sensor_icon)).getDrawable());
        }
    }

    @Test
    public void sensorsPluggedAndPulledAddAndRemoveMetersAndALostLoggerRemovesThemAll() throws Exception {
        await("the logger's meter", () -> meters().contains(TEMPERATURE));
        controller.pause().stop().restart().start().resume(); // the user left the app and came back
        // A sensor plugged after the screen comes back must still add a meter, which shows the
        // screen keeps following the logger after restart.
        logger.plug(2, EnumSensors.DT_LIGHT_600_LUX.getVal());
        await("the light meter", () -> meters().contains("Light 600 Lux"));
        logger.plug(3, EnumSensors.DT_TURBIDITY_200_NTU.getVal());
        logger.plug(4, EnumSensors.DT_VOLTAGE_5V.getVal());
        // 3 axes + microphone + 4 logger sensors = 8 meters, with the voltage sensor on channel 4
        // in the last place.
        await("a full page", () -> meters().size() == 8 && meters().get(7).equals("Voltage 5v"));
        logger.pull(4);
        await("the meter in the last place gone", () -> !meters().contains("Voltage 5v"));
        logger.pull(1);
        await("the temperature meter gone", () -> !meters().contains(TEMPERATURE));
        // With the logger silent, all its meters go and an alert is shown, while the tablet's
        // microphone meter stays.
        logger.stopAnswering();
        await("the logger meters gone", () -> !meters().contains("Light 600 Lux"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(meters().contains("Microphone"));
    }

    @Test
    public void withoutTheTabletsOwnSensorsALostLoggerLeavesAnEmptyScreenThatOpensAgainEmpty() throws Exception {
        await("the logger's meter", () -> meters().contains(TEMPERATURE));
        controller.pause().stop().destroy();
        // Released so the next screen builds its internal sensor list again, now with no
        // microphone and no accelerometer.
        InternalSensorHandler.release();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, false);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).removeSensor(accelerometer);
        logger.stopAnswering(); // the new screen's first commands to the logger go unanswered
        controller = Robolectric.buildActivity(MetersActivity.class).setup();
        // Right after setup the temperature meter is back although the logger does not answer, so
        // the screen starts from the logger status MetersActivity kept; that is why the status is
        // cleared before the third screen, which must open empty.
        assertEquals(Arrays.asList(TEMPERATURE), meters());
        await("no meter left", () -> meters().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null);
        controller.pause().stop().destroy();
        MetersActivity.setLatestLoggerStatus(null);
        controller = Robolectric.buildActivity(MetersActivity.class).setup();
        assertTrue(meters().isEmpty());
    }

    @Test
    public void aMeterEnlargedAndSwitchedToABarStaysSoForTheUser() throws Exception {
        await("the logger's meter", () -> meters().contains(TEMPERATURE));
        // The meter is switched to a bar first and enlarged second; both states must hold
        // together.
        meter(TEMPERATURE).findViewById(R.id.imgBtn_switchToBarMeter).performClick();
        meter(TEMPERATURE).findViewById(R.id.imgBtn_zoom).performClick();
        await("a large bar meter", () -> largeBar(TEMPERATURE));
        assertTrue(meters().contains("Microphone"));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.807f, 0f}).build());
        // Enlarging moves the other meters. Each must still show its own axis: -1.0 on X and 0.0
        // on Y from the same event.
        await("the moved meters still showing their own sensors", () -> value("Acceleration X").startsWith("-1.0") && value("Acceleration Y").startsWith("0.0"));

        // A new screen, built while the database and handlers stay open, must show the same meter
        // still large and as a bar.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MetersActivity.class).setup();
        await("the logger's meter again", () -> meters().contains(TEMPERATURE));
        await("the kept size and type", () -> largeBar(TEMPERATURE));
    }

    @Test
    public void aMeterEnlargedOnAFullPagePushesOthersToASecondPageReachedByItsButtonAndShrunkBringsThemBack() throws Exception {
        await("the logger's meter", () -> meters().contains(TEMPERATURE));
        logger.plug(2, EnumSensors.DT_LIGHT_600_LUX.getVal());
        logger.plug(3, EnumSensors.DT_TURBIDITY_200_NTU.getVal());
        logger.plug(4, EnumSensors.DT_VOLTAGE_5V.getVal());
        await("a full page", () -> meters().size() == 8);
        eachMeterInAPlaceOfItsOwn();
        ViewGroup pageButtons = (ViewGroup) controller.get().findViewById(R.id.buttons_controller);
        // Eight meters fill one page, so there is a single page button.
        assertEquals(1, pageButtons.getChildCount());

        meter("Light 600 Lux").findViewById(R.id.imgBtn_zoom).performClick();
        // The enlarged meter needs the places of four, so four meters no longer fit and a second
        // page with its own button appears.
        await("a second page", () -> pageButtons.getChildCount() == 2);
        eachMeterInAPlaceOfItsOwn(); // the enlarged meter takes the places of four
        pageButtons.getChildAt(1).performClick();
        // Runs the work the click posted on the main looper before the pager's page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        await("the pushed meters", () -> meters().contains("Voltage 5v"));

        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) controller.get().findViewById(R.id.pager);
        long t = android.os.SystemClock.uptimeMillis(); // a swipe to the right goes back to the first page
        // Down at x=100, ten moves of 90 px every 10 ms up to x=1000 at t+100, and up at x=1000 at
        // t+110: a fast drag to the right.
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, 100 + 90 * i, 400, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, 1000, 400, 0));
        // Gives the pager a second of clock time to finish settling on its page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, pager.getCurrentItem());
        meter("Light 600 Lux").findViewById(R.id.imgBtn_shrink).performClick();
        // Shrinking frees the four places, so all eight meters fit on one page again.
        await("the meters back on one page", () -> pageButtons.getChildCount() == 1 && meters().size() == 8);
    }
}
