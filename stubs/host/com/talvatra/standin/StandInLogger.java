package com.talvatra.standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the LabMate data logger, a device: it is attached through Robolectric's USB
 * shadows (VID 0x0483, PID 0x5740, interface 1 with a bulk OUT and a bulk IN endpoint) and answers
 * the frames the app sends (BC 9E len op params) with the frames a logger sends (3D B7 len op
 * payload): a handshake to HELLO, a status listing the sensors plugged into it to STATUS, an ack
 * and data packets to RUN, and acks to STOP, keep-alive, set-range (switching a sensor plugged with
 * several ranges) and LED commands; a sensor plugged in or pulled out makes it send its status
 * unasked. Samples are
 * computed from the time since the run started (a slow sine around mid-scale).
 * Tests using it run with {@code @Config(shadows = ShadowStandInUsbConnection.class)}.
 */
public class StandInLogger {
    private static volatile StandInLogger sCurrent;

    private final LinkedBlockingQueue<byte[]> mToApp = new LinkedBlockingQueue<byte[]>();
    private final ByteArrayOutputStream mFromApp = new ByteArrayOutputStream();
    private final TreeMap<Integer, Integer> mSensorsByChannel = new TreeMap<Integer, Integer>();
    private final TreeMap<Integer, int[]> mRangesByChannel = new TreeMap<Integer, int[]>();
    private final ArrayList<Integer> mReceivedOps = new ArrayList<Integer>();
    private UsbDevice mDevice;
    private volatile byte mBattery = 0x03;
    private volatile boolean mAnswering = true;
    private volatile Thread mRunThread;
    private byte[] mVersions = {2, 49, 1, 37, 1, 1};

    static StandInLogger current() {
        return sCurrent;
    }

    /** Plugs the logger into the tablet's USB port, with permission already given. */
    public static StandInLogger attach(Context context) {
        StandInLogger logger = new StandInLogger();
        UsbInterface control = new UsbInterface(0, 0, "control", 2, 2, 1);
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "logger", 0, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        logger.mDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "Stand-in",
                "LabMate", "1.0", new UsbConfiguration[] {configuration}, "STANDIN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(logger.mDevice, true);
        sCurrent = logger;
        return logger;
    }

    /** Unplugs it: the app's reads and writes fail from now on. */
    public void detach(Context context) {
        stopRun();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(mDevice);
        sCurrent = null;
    }

    /** Plugs a sensor in; like the logger, once connected it then reports its new status unasked. */
    public synchronized void plug(int channel, int sensorId) {
        mSensorsByChannel.put(channel, sensorId);
        reportStatus();
    }

    /** Plugs a sensor of several ranges, set to the first; set-range switches it to another. */
    public synchronized void plugRanges(int channel, int... rangeIds) {
        mRangesByChannel.put(channel, rangeIds);
        plug(channel, rangeIds[0]);
    }

    public synchronized void pull(int channel) {
        mSensorsByChannel.remove(channel);
        mRangesByChannel.remove(channel);
        reportStatus();
    }

    private void reportStatus() {
        if (mAnswering && mReceivedOps.contains(0x08)) send(0x04, status());
    }

    /** Bit 7 charging, bits 0-1 the level (0 none, 1 high, 2 medium, 3 low). */
    public void setBattery(int battery) {
        mBattery = (byte) battery;
    }

    /** Firmware, boot and hardware versions (major, minor each) for the handshake. */
    public void setVersions(int fwMajor, int fwMinor, int bootMajor, int bootMinor) {
        mVersions = new byte[] {(byte) fwMajor, (byte) fwMinor, (byte) bootMajor, (byte) bootMinor, 1, 1};
    }

    /** A logger that hangs: it takes what the app sends and answers nothing. */
    public void stopAnswering() {
        mAnswering = false;
        stopRun();
    }

    /** The op codes of the commands the app has sent, in order. */
    public synchronized ArrayList<Integer> receivedOps() {
        return new ArrayList<Integer>(mReceivedOps);
    }

    // ---- the USB pipe (ShadowStandInUsbConnection) ----

    synchronized void fromApp(byte[] buffer, int offset, int length) {
        mFromApp.write(buffer, offset, length);
        byte[] pending = mFromApp.toByteArray();
        int start = 0;
        while (pending.length - start >= 4) {
            if ((pending[start] & 0xff) != 0xBC || (pending[start + 1] & 0xff) != 0x9E) {
                start++;
                continue;
            }
            int len = pending[start + 2] & 0xff;
            if (pending.length - start < 3 + len) break;
            byte[] params = new byte[len - 1];
            System.arraycopy(pending, start + 4, params, 0, params.length);
            onCommand(pending[start + 3] & 0xff, params);
            start += 3 + len;
        }
        mFromApp.reset();
        mFromApp.write(pending, start, pending.length - start);
    }

    int toApp(byte[] buffer, int offset, int length, int timeoutMillis) {
        byte[] next;
        try {
            next = mToApp.poll(Math.max(timeoutMillis, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (next == null) return -1;
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, offset, n);
        if (n < next.length) {
            byte[] rest = new byte[next.length - n];
            System.arraycopy(next, n, rest, 0, rest.length);
            mToApp.add(rest);
        }
        return n;
    }

    // ---- the logger ----

    private void onCommand(int op, byte[] params) {
        mReceivedOps.add(op);
        if (!mAnswering) return;
        switch (op) {
            case 0x08: { // hello
                byte[] payload = new byte[16];
                System.arraycopy(mVersions, 0, payload, 1, 6);
                payload[10] = 1; // serial number 1
                send(0x08, payload);
                break;
            }
            case 0x04: // status
                send(0x04, status());
                break;
            case 0x01: // run
                send(0x01, new byte[0]);
                startRun(params);
                break;
            case 0x02: // stop
                stopRun();
                send(0x02, new byte[0]);
                break;
            case 0x06: { // set range: channel, range index
                int channel = params[0] & 0xff, range = params[1] & 0xff;
                int[] ranges = mRangesByChannel.get(channel);
                if (ranges != null && range < ranges.length) {
                    mSensorsByChannel.put(channel, ranges[range]);
                    reportStatus(); // the sensor's id changed, so its status goes out unasked, before the ack
                }
                send(op, new byte[0]);
                break;
            }
            default: // keep-alive, LED and the rest: a plain ack
                send(op, new byte[0]);
                break;
        }
    }

    private synchronized byte[] status() {
        byte[] payload = new byte[15 + 6 * mSensorsByChannel.size()];
        payload[9] = mBattery;
        payload[14] = (byte) mSensorsByChannel.size();
        int row = 15;
        for (Map.Entry<Integer, Integer> sensor : mSensorsByChannel.entrySet()) {
            payload[row] = (byte) (int) sensor.getKey();
            payload[row + 1] = (byte) (sensor.getValue() >> 8);
            payload[row + 2] = (byte) (int) sensor.getValue();
            payload[row + 4] = (byte) 0x80; // gain 1.00, offset 0
            row += 6;
        }
        return payload;
    }

    private void send(int op, byte[] payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = 0x3D;
        frame[1] = (byte) 0xB7;
        frame[2] = (byte) (payload.length + 1);
        frame[3] = (byte) op;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mToApp.add(frame);
    }

    /** RUN params: unit, samples per unit (3), mode, total (3), trigger (4), per packet (2), channels (1 + 2 each). */
    private void startRun(byte[] params) {
        stopRun();
        int unit = params[0];
        final int perUnit = ((params[1] & 0xff) << 16) | ((params[2] & 0xff) << 8) | (params[3] & 0xff);
        final int total = ((params[5] & 0xff) << 16) | ((params[6] & 0xff) << 8) | (params[7] & 0xff);
        final int perPacket = Math.max(1, ((params[12] & 0xff) << 8) | (params[13] & 0xff));
        final int channels = params[14];
        final double unitSeconds = unit == 1 ? 60 : unit == 2 ? 3600 : 1;
        final double period = unitSeconds / Math.max(perUnit, 1);
        Thread run = new Thread("stand-in logger run") {
            @Override
            public void run() {
                long start = System.nanoTime();
                int sent = 0;
                while (mRunThread == this && (total == 0 || sent < total)) {
                    long due = start + (long) ((sent + perPacket) * period * 1e9);
                    long wait = (due - System.nanoTime()) / 1000000;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (mRunThread != this) return;
                    byte[] frame = new byte[10 + perPacket * channels * 2];
                    frame[0] = 0x3D;
                    frame[1] = (byte) 0xB7;
                    frame[2] = 7;
                    frame[3] = 0x09;
                    frame[8] = (byte) (perPacket >> 8);
                    frame[9] = (byte) perPacket;
                    int pos = 10;
                    for (int i = 0; i < perPacket; i++) {
                        int value = sample((sent + i) * period);
                        for (int c = 0; c < channels; c++) {
                            frame[pos++] = (byte) (value >> 8);
                            frame[pos++] = (byte) value;
                        }
                    }
                    mToApp.add(frame);
                    sent += perPacket;
                }
                if (mRunThread == this) send(0x16, new byte[0]); // run ended
            }
        };
        mRunThread = run;
        run.start();
    }

    /** The 12-bit value a sensor reads at that time into the run. */
    public static int sample(double seconds) {
        return 2048 + (int) Math.round(1000 * Math.sin(2 * Math.PI * seconds / 10));
    }

    private void stopRun() {
        Thread run = mRunThread;
        mRunThread = null;
        if (run != null) run.interrupt();
    }
}
