/*
 * Exercises LabmatesHandler over a USB connection to a StandInLogger, with a shadow accelerometer
 * as the tablet's own sensor. connect() plugs a temperature sensor on channel 1, creates and
 * connects the handler, and waits for the init callback; release() drops the handler, detaches the
 * logger and resets the static tablet type. The two listener objects record callbacks into
 * volatile fields, or into lists locked on themselves. The tests poll these with await, since
 * callbacks may arrive on threads other than the test's.
 */
package com.talvatra.lab_mate;

import static com.talvatra.einsteindesktop.AppTestRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvatra.einsteindesktop.AppTestRunner;
import com.talvatra.standin.ShadowStandInUsbConnection;
import com.talvatra.standin.StandInLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** The logger SDK as the app drives it: LabmatesHandler against the stand-in logger over USB. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowStandInUsbConnection.class)
public class LabmatesHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInLogger logger;
    private Sensor accelerometer;
    private LabmatesHandler handler;
    /**
     * Volatile so that a write from a callback thread is seen by await's polling.
     */
    private volatile CDeviceStatus initStatus;
    private final ArrayList<CDeviceStatus> statuses = new ArrayList<CDeviceStatus>();

    /**
     * Only the init callback is recorded; its status tells connect() that the connection is up.
     */
    private final I_ConnectionEvents connectionEvents = new MinimalConnectionEvents() {
        @Override
        public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {
            initStatus = deviceStatus;
        }
    };

    /**
     * Each entry is one array from a data pack, locked on the list itself like statuses.
     */
    private final ArrayList<float[]> packets = new ArrayList<float[]>();
    private volatile boolean stopAcked;
    private volatile EnumCommFailedReason failure;

    private final I_LabMateLogger loggerEvents = new MinimalLabmateLoggerEvents() {
        @Override
        public void onStatusArrived(CDeviceStatus status) {
            synchronized (statuses) {
                statuses.add(status);
            }
        }

        @Override
        public void onDataPacketArrived(ArrayList<float[]> dataPack, int nFullBlockMessages) {
            synchronized (packets) {
                // Arrays.copyOf makes a copy of each array, cut or padded with zeros to
                // nFullBlockMessages values. The stored arrays are then separate from the
                // caller's, and they can be empty, which one check guards against.
                for (float[] values : dataPack) packets.add(Arrays.copyOf(values, nFullBlockMessages));
            }
        }

        @Override
        public void onStopAck() {
            stopAcked = true;
        }

        @Override
        public void onComFailed(EnumCommFailedReason reason) {
            failure = reason;
        }
    };

    private int packetCount() {
        synchronized (packets) {
            return packets.size();
        }
    }

    /**
     * The latest status, or null before any has arrived; the awaits test for null before using it.
     */
    private CDeviceStatus lastStatus() {
        synchronized (statuses) {
            return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
        }
    }

    @Before
    public void connect() throws Exception {
        // The accelerometer is added before the handler is created, so it can appear among the
        // handler's connected sensors.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        logger = StandInLogger.attach(app);
        logger.plug(1, EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C.getVal());
        handler = LabmatesHandler.createInstance(app);
        handler.connect(connectionEvents, loggerEvents, false);
        await("connection", () -> initStatus != null);
    }

    @After
    public void release() {
        LabmatesHandler.release();
        logger.detach(app);
        // Reset so the next handler detects the tablet type again instead of reusing the value
        // from this test.
        ReflectionHelpers.setStaticField(LabmatesHandler.class, "sTabletType", EnumDeviceType.eNotSet);
    }

    @Test
    public void connectsOverUsbAndReportsTheLoggersSensors() {
        assertEquals(EnumConnectionType.eConnectedWithUsb, handler.getConnectionType());
        ArrayList<ConnectedSensorParameters> sensors = initStatus.getConnectedSensorList();
        assertEquals(1, sensors.size());
        assertEquals(EnumSensors.DT_TEMP_MINUS_40_PLUS_140_C, sensors.get(0).getUserSensorId());
        assertEquals(1, sensors.get(0).getChannelNumber());
        // The logger must have received at least one command with op 0x08 during connection.
        assertTrue(logger.receivedOps().contains(0x08));
    }

    /** A run as the meters screen sends it: 10 samples a second of every connected sensor. */
    private CommandParameters_run.CommandParameters_run_builder meterRun(ArrayList<ConnectedSensorParameters> sensors) {
        // Adds every given sensor with its own id, channel, type and selected views, so the run
        // samples each of them 10 times a second.
        CommandParameters_run.CommandParameters_run_builder builder = new CommandParameters_run.CommandParameters_run_builder(true);
        builder.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 0);
        for (ConnectedSensorParameters params : sensors)
            builder.addSensor(params.getUserSensorId(), params.getChannelNumber(), params.getSensorType(), params.getSelectedViews());
        return builder;
    }

    @Test
    public void aRunDeliversTheLoggersSamplesConvertedUntilStopped() throws Exception {
        // Swaps the temperature sensor for turbidity on channel 3, and waits until the status
        // lists that sensor alone.
        logger.pull(1);
        logger.plug(3, EnumSensors.DT_TURBIDITY_200_NTU.getVal());
        await("the turbidity sensor", () -> lastStatus() != null && lastStatus().getConnectedSensorList().size() == 1
                && lastStatus().getConnectedSensorList().get(0).getChannelNumber() == 3);

        assertEquals(EnumRunParamsState.ok, handler.sendRunCmd(meterRun(lastStatus().getConnectedSensorList()), true));
        await("three samples", () -> packetCount() >= 3);
        for (int i = 0; i < 3; i++) {
            // At 10 samples a second, sample i is taken at i * 0.1 s; for i = 2 the expected value
            // is sample(0.2) * 0.061 - 12.21, within 0.001.
            float expected = (float) (StandInLogger.sample(i * 0.1) * 0.061 - 12.21);
            assertEquals(expected, packets.get(i)[0], 0.001f);
        }

        assertTrue(handler.sendStop());
        await("the stop ack", () -> stopAcked);
        int afterStop = packetCount();
        // At 10 samples a second, 300 ms would bring about three more packets if the run had not
        // stopped, so an unchanged count shows the stop took effect.
        Thread.sleep(300);
        assertEquals(afterStop, packetCount());
    }

    @Test
    public void aRunForAnotherRangeOfThePluggedSensorSetsItsRangeFirst() throws Exception {
        logger.plugRanges(2, EnumSensors.DT_LIGHT_600_LUX.getVal(), EnumSensors.DT_LIGHT_6000_LUX.getVal(), EnumSensors.DT_LIGHT_150_KLUX.getVal());
        // Two sensors: the temperature sensor from connect() and the light sensor on channel 2.
        await("the light sensor", () -> lastStatus() != null && lastStatus().getConnectedSensorList().size() == 2);
        CommandParameters_run.CommandParameters_run_builder run = new CommandParameters_run.CommandParameters_run_builder(true);
        run.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 0);
        ArrayList<Short> firstView = new ArrayList<Short>(Arrays.asList((short) 0));
        run.addSensor(EnumSensors.DT_LIGHT_6000_LUX, 2, EnumSensorType.analog, firstView);

        assertEquals(EnumRunParamsState.ok, handler.sendRunCmd(run, false)); // sends set-range, then the run on its ack
        await("samples", () -> packetCount() >= 1);
        ArrayList<Integer> ops = logger.receivedOps();
        // Op 0x06 must have reached the logger, and before the first 0x01.
        assertTrue(ops.toString(), ops.indexOf(0x06) >= 0 && ops.indexOf(0x06) < ops.indexOf(0x01));
        // After the run the status lists the light sensor with the range the run asked for, not
        // the one it was plugged with.
        assertEquals(EnumSensors.DT_LIGHT_6000_LUX, lastStatus().getConnectedSensorList().get(1).getUserSensorId());
        assertTrue(handler.sendStop());
    }

    @Test
    public void theStatusFollowsSensorsPluggedAndPulledAndTheBattery() throws Exception {
        // After this battery value the handler is expected to report a connected charger and a
        // medium level.
        logger.setBattery(0x80 | 0x02);
        logger.plug(2, EnumSensors.DT_LIGHT_600_LUX.getVal());
        await("two sensors", () -> lastStatus() != null && lastStatus().getConnectedSensorList().size() == 2);
        assertTrue(handler.isEinsteinLabmateLoggerChargerConnected());
        assertEquals(EnumBatteryLevel.eBatteryLevelMedium, handler.getEinsteinLabmateLoggerBatteryLevel());

        logger.pull(1);
        await("the temperature sensor gone", () -> lastStatus().getConnectedSensorList().size() == 1);
        assertEquals(EnumSensors.DT_LIGHT_600_LUX, lastStatus().getConnectedSensorList().get(0).getUserSensorId());
    }

    @Test
    public void aLoggerThatStopsAnsweringFailsTheConnection() throws Exception {
        logger.stopAnswering();
        await("the failure", () -> failure != null);
        // A silent logger ends in the failure reason for too many resent commands.
        assertEquals(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT, failure);
    }

    @Test
    public void theTabletsAccelerometerRunsWithoutTheLogger() throws Exception {
        ArrayList<ConnectedSensorParameters> internal = new ArrayList<ConnectedSensorParameters>();
        // The tablet's accelerometer is listed among the connected sensors next to the logger's,
        // and exactly one entry is expected.
        for (ConnectedSensorParameters sensor : handler.getConnectedSensorList())
            if (sensor.getUserSensorId() == EnumSensors.DEVICE_INTERNAL_ACCELEROMETER) internal.add(sensor);
        assertEquals(1, internal.size());
        // The selected views list is changed in place, so meterRun passes the added view with this
        // sensor.
        internal.get(0).getSelectedViews().add((short) 1); // the Y axis

        assertEquals(EnumRunParamsState.ok, handler.sendRunCmd(meterRun(internal), true));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.807f, 0f}).build());
        // 9.807 on Y is about 1 g, so some packet's first value must come within 0.001 of 1.
        await("a 1 g sample", () -> {
            synchronized (packets) {
                for (float[] values : packets) if (values.length > 0 && Math.abs(values[0] - 1f) < 0.001f) return true;
            }
            return false;
        });
        assertTrue(handler.sendStop());
        // No op 0x01 reached the logger, so the internal sensor ran without a run command to the
        // logger.
        assertEquals(-1, logger.receivedOps().indexOf(0x01));
    }

    /** On the maker's tablet an older logger would be updated; with the tablet's battery low it asks for the charger. */
    @Test
    public void anOutdatedLoggerOnTheMakersTabletAsksForTheChargerWhileTheBatteryIsLow() throws Exception {
        // The handler from connect() is dropped, and the model is set before the tablet type is
        // reset, so the new handler detects this tablet type.
        LabmatesHandler.release();
        ShadowBuild.setModel("Einstein");
        ReflectionHelpers.setStaticField(LabmatesHandler.class, "sTabletType", EnumDeviceType.eNotSet);
        // A sticky broadcast stays available after sending: the battery is at 10 of 100 and not
        // plugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        logger.setVersions(2, 25, 1, 31);
        final AtomicBoolean chargerAsked = new AtomicBoolean();
        handler = LabmatesHandler.createInstance(app);
        handler.connect(new MinimalConnectionEvents() {
            @Override
            public void ConnectionEvents_plugChargerForFwUpdate() {
                chargerAsked.set(true);
            }
        }, loggerEvents, false);
        await("the charger request", chargerAsked::get);
        // The handler still reports a stand-alone connection while it waits for the charger.
        assertTrue(handler.isStandAloneConnected());
    }
}
