/*
 * Keeps one shared controller for a lab logger: it starts the connection on a background thread,
 * sends commands through a LabmateConnectionManager, and turns the codes that manager posts to a
 * handler into calls on a set of registered listeners. Every change to the listener set and every
 * incoming event runs through the same handler, so they are applied in the order they were posted.
 * A keep-alive timer requests status every 2 or 10 seconds, switching as runs start and end.
 * Static helpers match requested sensor ids to the channels reported in a CDeviceStatus, and
 * sendRunCmd uses that mapping to build run commands.
 */
package com.talvatra.lab_mate.connectionHelper;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.talvatra.lab_mate.CDeviceDownloadHeader;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CLabMateManager;
import com.talvatra.lab_mate.CTimingInfo;
import com.albeBex.StaticHandlerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LabmatesHandler implements StaticHandlerFactory.IStaticHandler {

    /**
     * Returned by sendRunCmd when the run command was sent; the two negative values below stand in
     * for a channel number in id/channel pairs.
     */
    public static final int RUN_OK = 0;
    public static final int SENSOR_NOT_ON_ANY_CHANNEL = -1;
    public static final int SENSOR_NOT_ON_REQUESTED_RANGE = -2;
    public static final int TIMER_KEEP_ALIVE_SHORT_PERIOD_MS = 2000;
    public static final int TIMER_KEEP_ALIVE_LONG_PERIOD_MS = 10000;
    /**
     * Caps how many reset-reconnects code 1011 may start before code 1007 clears the counter; the
     * init thread compares against it to decide when to report failure.
     */
    private static final int MaxReconnectAttempts = 1;

    /**
     * Filled by the init thread with whatever the connection manager's initLabMate returns.
     */
    private String btName;
    /**
     * Created lazily by getInstance and cleared by release, after which getInstance builds a fresh
     * handler with empty state.
     */
    private static LabmatesHandler m_instance = null;
    /**
     * Static, so one timer is shared across instances; it is replaced each time a period is
     * applied and nulled on release or communication loss.
     */
    private static Timer timerKeepAlive;

    Thread_initReconnectToLabmate t_initReconnectToLabmate;
    private LabmateConnectionManager mLabmateConnManager;
    /**
     * Built by the factory to call back into handleMessage; it is passed to the connection manager
     * so device events and listener changes queue on one handler.
     */
    private final StaticHandlerFactory.StaticHandler labmateMsgHandler = StaticHandlerFactory.create(this);
    private CDeviceStatus latestLoggerStatus = null;
    private CDeviceStatus previusLoggerStatus = null;
    private static final String TAG = "LabmatesHandler";
    private Context context;
    private int CurrentReconnectAttempt = 0;
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and the order in which
     * listeners are notified is not fixed.
     */
    private Set<MinimalLabmateLoggerEvents> list_eventsListeners = new HashSet<>();
    /**
     * Set true when a status message arrives and false on communication loss or release, so it
     * means a status was received since the last failure.
     */
    private boolean b_isLoggerReady = false;

    /**
     * The listener installed through setReconnectionLogic, remembered so a later call can swap it
     * out of the listener set.
     */
    private ConnectionInitLogic mReconnectionLogic;

    private LabmatesHandler() {
    }

    /**
     * False until initLabMate has created the connection manager.
     */
    public boolean getIsLoggerConnected() {
        if (mLabmateConnManager == null)
            return false;
        return mLabmateConnManager.getIsConncted();
    }

    /**
     * Posted rather than applied at once, so the swap happens on the handler thread between event
     * dispatches.
     */
    public void setReconnectionLogic(ConnectionInitLogic reconnectionLogic) {
        Message msg = Message.obtain();
        msg.what = MSG_SET_RECONNECTION_LOGIC_LISTENER;
        msg.obj = reconnectionLogic;
        labmateMsgHandler.sendMessage(msg);
    }

    public static LabmatesHandler getInstance() {
        if (m_instance == null) {
            m_instance = new LabmatesHandler();
        }

        return m_instance;
    }

    /**
     * Disconnects and stops the shared keep-alive timer before dropping the singleton, so no timer
     * task keeps sending status after release.
     */
    public static void release() {
        if (m_instance != null) {
            m_instance.disconnectLabMate();
            m_instance.releaseKeepAliveTimer();
            m_instance.b_isLoggerReady = false;
            m_instance = null;
        }
    }

    /**
     * Registration is asynchronous: the listener receives nothing until the handler has processed
     * this message. A listener that registers or unregisters from inside a callback only posts a
     * message, so the set is not changed while an event is being dispatched.
     */
    public void registerEventsListener(MinimalLabmateLoggerEvents listener) {
        if (listener != null) {
            Message msg = Message.obtain();
            msg.what = MSG_ADD_LISTENER;
            msg.obj = listener;
            labmateMsgHandler.sendMessage(msg);
        }
    }

    public void unregisterEventsListener(MinimalLabmateLoggerEvents listener) {
        if (listener != null) {
            Message msg = Message.obtain();
            msg.what = MSG_REMOVE_LISTENER;
            msg.obj = listener;
            labmateMsgHandler.sendMessage(msg);
        }
    }

    public boolean isLoggerReady() {
        return b_isLoggerReady;
    }

    public void sendDataAsRaw(boolean sendDataAsRaw) {
        if (mLabmateConnManager != null) {
            mLabmateConnManager.sendDataAsRaw(sendDataAsRaw);
        }

    }

    public void setBTname(String Name) {
        btName = Name;
    }

    public String getBTname() {
        return btName;
    }

    /**
     * Stores the context for later reconnects. It reuses an existing connection manager and
     * reattaches the handler if the manager lost it. When already connected it only stops any run
     * and requests status. Otherwise it starts a new init thread that does the blocking connect.
     */
    public void initLabMate(boolean resetLogger, Context applicationContext) {

        context = applicationContext;
        if (mLabmateConnManager == null) {
            Log.d(TAG, "init labmate");
            mLabmateConnManager = new LabmateConnectionManager(applicationContext, labmateMsgHandler);
        } else if (mLabmateConnManager.getMessageHandler() == null) {
            mLabmateConnManager.setMessageHandler(labmateMsgHandler);
            mLabmateConnManager.registerLoggerHandler(labmateMsgHandler);
        }

        if (mLabmateConnManager.getIsConncted()) {
            Log.d(TAG, "init labmate - already connected");
            sendStop();
            sendStatus();

        } else {
            mLabmateConnManager.supportBT = true;
            t_initReconnectToLabmate = new Thread_initReconnectToLabmate(resetLogger, applicationContext);
            t_initReconnectToLabmate.start();
        }
    }

    public void sendStatus() {
        if (mLabmateConnManager != null) {
            // status request command
            CLabMateManager.CommandParameters cmd = new CLabMateManager.CommandParameters((short) 1);
            mLabmateConnManager.sendCommandToLabmate(cmd);
        }
    }

    public static enum EN_keepAlivePeriod {
        NOT_SET, LONG_PERIOD, SHORT_PERIOD
    }

    private EN_keepAlivePeriod currentKeepAlivePeriod = EN_keepAlivePeriod.NOT_SET;

    public EN_keepAlivePeriod getCurrentKeepAlivePeriod() {
        return currentKeepAlivePeriod;
    }

    /**
     * Returns early only when the period is unchanged and a timer exists, so a handshake after a
     * communication loss, which nulls the timer, restarts it with the same period. The period is
     * stored even when disconnected and applied by the next handshake. NOT_SET stores the value
     * but starts no timer.
     */
    public void setKeepAlivePeriod(EN_keepAlivePeriod keepAlivePeriod) {
        if (keepAlivePeriod == currentKeepAlivePeriod && timerKeepAlive != null)
            return;

        currentKeepAlivePeriod = keepAlivePeriod;

        if (getIsLoggerConnected()) {
            switch (keepAlivePeriod) {
                case LONG_PERIOD:
                    setKeepAlivePeriod(TIMER_KEEP_ALIVE_LONG_PERIOD_MS);
                    break;
                case SHORT_PERIOD:
                    setKeepAlivePeriod(TIMER_KEEP_ALIVE_SHORT_PERIOD_MS);
                    break;
            }
        }

    }

    /**
     * Cancels any previous timer before creating a new one, so at most one timer is live. The
     * first status request fires immediately (delay 0) and then repeats every period, for example
     * every 2000 ms during a run.
     */
    private void setKeepAlivePeriod(int period) {
        if (timerKeepAlive != null) {
            timerKeepAlive.cancel();
            timerKeepAlive.purge();
        }

        timerKeepAlive = new Timer();

        TimerTask timerKeepAliveRunnable = new TimerTask() {
            @Override
            public void run() {
                sendStatus();
            }
        };
        timerKeepAlive.schedule(timerKeepAliveRunnable, 0, period);
    }

    public void releaseKeepAliveTimer() {
        if (timerKeepAlive != null) {
            timerKeepAlive.cancel();
            timerKeepAlive.purge();
            timerKeepAlive = null;
        }
    }

    /**
     * Each range value is passed to the command as given, one per sub-channel of the given
     * channel.
     */
    public void sendSetRange(int channel, int subChannel0_Range, int subChannel1_Range, int subChannel2_Range, int subChannel3_Range) {
        CLabMateManager.CommandParameters_setSensorRange cmdParam = new CLabMateManager.CommandParameters_setSensorRange(channel, subChannel0_Range, subChannel1_Range, subChannel2_Range, subChannel3_Range);
        mLabmateConnManager.sendCommandToLabmate(cmdParam);
    }

    public void sendStop() {
        if (mLabmateConnManager != null) {

            // stop command
            CLabMateManager.CommandParameters cmd = new CLabMateManager.CommandParameters((short) 3);
            mLabmateConnManager.sendCommandToLabmate(cmd);
        }
    }

    /**
     * Local message codes for listener changes; device events use the 1000-range codes handled
     * below.
     */
    private static final int MSG_ADD_LISTENER = 1;
    private static final int MSG_REMOVE_LISTENER = 2;
    private static final int MSG_SET_RECONNECTION_LOGIC_LISTENER = 3;

    /**
     * Runs on the handler's thread. Codes 1–3 edit the listener set; the 1000-range codes come
     * from the connection manager and are relayed to each listener, in some cases after updating
     * status, timer or connection state.
     */
    @Override
    public void handleMessage(Message msg) {
        MinimalLabmateLoggerEvents listener;
        Iterator<MinimalLabmateLoggerEvents> iterator;

        switch (msg.what) {
            case MSG_ADD_LISTENER:
                listener = (MinimalLabmateLoggerEvents) msg.obj;
                list_eventsListeners.add(listener);
                break;

            case MSG_REMOVE_LISTENER:
                listener = (MinimalLabmateLoggerEvents) msg.obj;
                list_eventsListeners.remove(listener);
                // Unregistering the reconnection logic like any other listener also forgets it, so
                // a later setReconnectionLogic does not try to remove it again.
                if (listener == mReconnectionLogic)
                    mReconnectionLogic = null;
                break;

            case MSG_SET_RECONNECTION_LOGIC_LISTENER:
                ConnectionInitLogic reconnectionLogic = (ConnectionInitLogic) msg.obj;
                // The old logic is removed before the new one is stored; passing null just removes
                // the current one.
                if (mReconnectionLogic != null) {
                    list_eventsListeners.remove(mReconnectionLogic);
                }

                mReconnectionLogic = reconnectionLogic;
                if (reconnectionLogic != null) {
                    list_eventsListeners.add(reconnectionLogic);
                }
                break;

            case 1000:
                Log.i(TAG, "status arrived on handler");
                // Keeps the previous status so callers can compare the two, for example with
                // isSensorRemoved.
                previusLoggerStatus = latestLoggerStatus;
                latestLoggerStatus = (CDeviceStatus) msg.obj;
                b_isLoggerReady = true;

                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onStatusArrived(latestLoggerStatus);
                }
                break;

            case 1003:
                Log.i(TAG, "data packet arrived");
                ArrayList<float[]> dataPacket = (ArrayList<float[]>) msg.obj;
                // A null packet is logged and dropped; no listener is notified.
                if (dataPacket == null) {
                    Log.i(TAG, "probobly bad run params - data packet is null!");
                    return;
                }
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onDataPacketArrived(dataPacket);
                }
                break;

            case 1004:
                Log.i(TAG, "set range arrived - next invoke status");
                // A new status is requested before notifying, so a status reflecting the changed
                // range follows this event.
                sendStatus();
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onSetSensorRangeArrived();
                }
                break;

            case 1001:
                // Runs, run stops and run starts switch between the slow and fast status poll;
                // 1009 switches to the 2000 ms period for the duration of the run.
                getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.LONG_PERIOD);
                Log.i(TAG, "run ended on handler");
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onRunEnded();
                }

                break;

            // run started
            case 1009:
                getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.SHORT_PERIOD);
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onRunStarted();
                }
                break;

            case 1010:
                getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.LONG_PERIOD);
                Log.i(TAG, "run stopped on handler");
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onStopAck();
                }
                break;

            case 1002:
                Log.i(TAG, "handshake arrived on handler");
                // Reapplies the stored period, which restarts the timer if an earlier
                // communication loss released it.
                setKeepAlivePeriod(currentKeepAlivePeriod);
                iterator = list_eventsListeners.iterator();
                // With no listeners, the handler asks the connection manager for status itself;
                // otherwise each listener gets the handshake with a null argument.
                if (!iterator.hasNext()) {
                    mLabmateConnManager.sendStatus();
                } else {
                    while (iterator.hasNext()) {
                        listener = iterator.next();
                        listener.onHandShakeArrived(null);
                    }
                }
                break;
            // communication lost
            case 1005:
            case 1006:
                // Codes 1005 and 1006 share one path: mark not ready, disconnect, stop polling,
                // then tell every listener.
                b_isLoggerReady = false;
                disconnectLabMate();
                releaseKeepAliveTimer();
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onComFailed();
                }

                break;

            // reconnect with logger reset, limited number of attempts
            case 1011:
                // With the limit of 1, the first 1011 sets the counter to 1 and reconnects with a
                // logger reset; later 1011 codes are ignored until 1007 sets the counter back to
                // 0.
                if (CurrentReconnectAttempt < MaxReconnectAttempts) {
                    CurrentReconnectAttempt++;
                    reconnect(true, context);
                }
                break;

            // reconnect without logger reset
            case 1007:
                CurrentReconnectAttempt = 0;
                reconnect(false, context);
                break;

            case 1012:
                Log.d(TAG, "timing run started on handler");
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onTimingRunAcked();
                }
                break;

            case 1013:
                Log.d(TAG, "timing run started on handler");
                CTimingInfo aTimingInfo = (CTimingInfo) msg.obj;
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onTimingPacketArrived(aTimingInfo);
                }
                break;
            case 1014:
                Log.d(TAG, "MSG_DOWNLOAD_HEADER_ARRIVED");
                CDeviceDownloadHeader deviceDownloadHeader = (CDeviceDownloadHeader) msg.obj;
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onDownloadHeaderArrived(deviceDownloadHeader);
                }
                break;
            case 1015:
                Log.d(TAG, "MSG_DOWNLOAD_ENDED");
                iterator = list_eventsListeners.iterator();
                while (iterator.hasNext()) {
                    listener = iterator.next();
                    listener.onDownloadEnded();
                }
                break;
        }
    }

    private void disconnectLabMate() {
        if (mLabmateConnManager != null) {
            mLabmateConnManager.disconnect();
        }
    }

    /**
     * Starts a new disconnect-and-init only when no init thread is running, so overlapping
     * requests do not start a second thread. The result reports whether an init thread is still
     * running.
     */
    public boolean reconnect(boolean resetLogger, Context applicationContext) {
        if (t_initReconnectToLabmate == null || !t_initReconnectToLabmate.isRunning()) {
            disconnectLabMate();
            initLabMate(resetLogger, applicationContext);
        }
        return t_initReconnectToLabmate.isRunning();
    }

    public CDeviceStatus getLatestLoggerStatus() {
        return latestLoggerStatus;
    }

    public CDeviceStatus getPreviusLoggerStatus() {
        return previusLoggerStatus;
    }

    /**
     * Runs the connection manager's initLabMate off the caller's thread, since it is called with a
     * context and a reset flag and its result is only read after it returns.
     */
    private class Thread_initReconnectToLabmate extends Thread {
        private Boolean isRunning = true;
        boolean b_ResetLogger = false;
        private Context mContext;

        Thread_initReconnectToLabmate(boolean resetLogger, Context context) {
            b_ResetLogger = resetLogger;
            mContext = context;
        }

        @Override
        public void run() {
            super.run();
            LabmatesHandler.getInstance().setBTname(mLabmateConnManager.initLabMate(mContext, b_ResetLogger));

            synchronized (isRunning) {
                // Reports failure with code 1005 only after the reset attempt (counter at the
                // limit of 1) has also failed and no USB permission prompt is pending; a failure
                // with the counter at 0 posts nothing here.
                if (!mLabmateConnManager.getIsConncted() && !mLabmateConnManager.isWaitingUsbPermission && CurrentReconnectAttempt == MaxReconnectAttempts)
                    mLabmateConnManager.mHandler.sendEmptyMessage(1005);
                isRunning = false;
            }
        }

        public boolean isRunning() {
            synchronized (isRunning) {
                return this.isRunning;
            }
        }
    }

    /**
     * Returns one (requested id, channel) pair per requested id, in request order. A null id array
     * means every connected sensor, in list order. Matched entries are removed from the caller's
     * list, so each connected entry is used once: connected [{5, ch 1}, {5, ch 2}] and request [5,
     * 5] give (5, 1) and (5, 2).
     */
    public static ArrayList<Pair<Integer, Integer>> getSensorsChannels(ArrayList<CDeviceStatus.ConnectedSensorInfo> list_connectedSensorInfo, int arr_sensorIds[]) {
        ArrayList<Pair<Integer, Integer>> list_idChannelPairs = new ArrayList<Pair<Integer, Integer>>();
        if (arr_sensorIds == null) {
            arr_sensorIds = new int[list_connectedSensorInfo.size()];
            int i = 0;
            for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
                arr_sensorIds[i] = sensorInfo.sensorId;
                i++;
            }

        }

        for (int sensorId : arr_sensorIds) {
            boolean sensorFoundOnChannel = false;
            for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
                if (sensorInfo.sensorId == sensorId) {
                    Pair<Integer, Integer> idChannelPair = new Pair<>(sensorId, sensorInfo.channelNumber);
                    list_idChannelPairs.add(idChannelPair);
                    list_connectedSensorInfo.remove(sensorInfo);
                    sensorFoundOnChannel = true;
                    break;
                }
            }
            // No exact match: a connected range variant of the sensor gives the
            // SENSOR_NOT_ON_REQUESTED_RANGE marker, which sendRunCmd later turns into a range
            // change; nothing gives SENSOR_NOT_ON_ANY_CHANNEL.
            if (!sensorFoundOnChannel) {
                boolean multiRangeFound = false;
                ArrayList<Integer> list_rangesIds = CLabMateManager.getSensorMultiRangesIds(sensorId);
                for (int rangeId : list_rangesIds) {
                    for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
                        if (sensorInfo.sensorId == rangeId) {
                            Pair<Integer, Integer> idChannelPair = new Pair<Integer, Integer>(sensorId, SENSOR_NOT_ON_REQUESTED_RANGE);
                            list_idChannelPairs.add(idChannelPair);
                            list_connectedSensorInfo.remove(sensorInfo);
                            multiRangeFound = true;
                            break;
                        }
                    }

                    if (multiRangeFound) {
                        break;
                    }
                }
                if (!multiRangeFound) {
                    Pair<Integer, Integer> idChannelPair = new Pair<Integer, Integer>(sensorId, SENSOR_NOT_ON_ANY_CHANNEL);
                    list_idChannelPairs.add(idChannelPair);
                }
            }
        }

        return list_idChannelPairs;
    }

    // If the sensor is not avilbale, but one of its range is, return it channel
    private static int getMultiRangeSensorChannel(CDeviceStatus deviceStatus, int sensorId) {
        ArrayList<CDeviceStatus.ConnectedSensorInfo> list_connectedSensorInfo = deviceStatus.getConnectedSensorList();
        ArrayList<Integer> list_rangesIds = CLabMateManager.getSensorMultiRangesIds(sensorId);
        for (int rangeId : list_rangesIds) {
            for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
                if (sensorInfo.sensorId == rangeId) {
                    return sensorInfo.channelNumber;
                }
            }
        }

        return SENSOR_NOT_ON_ANY_CHANNEL;
    }


    /**
     * Only SENSOR_NOT_ON_ANY_CHANNEL blocks the run; a SENSOR_NOT_ON_REQUESTED_RANGE pair passes,
     * because sendRunCmd can switch the range. False too before any status has arrived.
     */
    public boolean isExperimentAbleToRun(Context context, ArrayList<Pair<Integer, Integer>> list_sensorIdAndchannel) {
        if (!isLoggerReady() || getLatestLoggerStatus() == null) {
            return false;
        }

        ArrayList<Integer> list_sensorsWithoutChannel = new ArrayList<>();
        for (Pair<Integer, Integer> sensorIdAndChannelPair : list_sensorIdAndchannel) {
            if (sensorIdAndChannelPair.second == LabmatesHandler.SENSOR_NOT_ON_ANY_CHANNEL) {
                list_sensorsWithoutChannel.add(sensorIdAndChannelPair.first);
            }
        }

        if (list_sensorsWithoutChannel.size() > 0) {
            return false;
        }

        return true;
    }

    /**
     * Each required (id, channel) pair must match a different available entry with the same id and
     * channel. Matched entries are removed from availableSensorsList, so the caller's list is
     * changed. No requirements means nothing is missing.
     */
    public static boolean isMissingSensors(ArrayList<Pair<Integer, Integer>> reqSensorsList, ArrayList<CDeviceStatus.ConnectedSensorInfo> availableSensorsList) {
        if (reqSensorsList == null || reqSensorsList.size() == 0) {
            return false;
        }
        // Fewer available entries than required pairs cannot match one to one, so the answer is
        // known without scanning.
        if (availableSensorsList == null || availableSensorsList.size() < reqSensorsList.size()) {
            return true;
        }

        boolean foundMatch = false;
        for (Pair<Integer, Integer> reqSensorIdAndChannel : reqSensorsList) {
            foundMatch = false;
            for (Iterator<CDeviceStatus.ConnectedSensorInfo> newListIterator = availableSensorsList.iterator(); newListIterator.hasNext(); ) {
                CDeviceStatus.ConnectedSensorInfo sensorFromNew = newListIterator.next();
                if (reqSensorIdAndChannel.first == sensorFromNew.sensorId && reqSensorIdAndChannel.second == sensorFromNew.channelNumber) {
                    foundMatch = true;
                    newListIterator.remove();
                    break;
                }
            }

            if (!foundMatch) {
                break;
            }
        }


        // The loop stops at the first unmatched pair, so foundMatch is true here only if every
        // pair matched. Required [(7, 1), (7, 2)] against available [(7, 1), (8, 2)] leaves (7, 2)
        // unmatched and returns true.
        return !foundMatch;
    }


    /**
     * Same pairing as isMissingSensors with old as required and new as available: true when some
     * old (id, channel) has no distinct match in the new list. Extra sensors in the new list are
     * ignored, and matched entries are removed from newList.
     */
    public static boolean isSensorRemoved(ArrayList<CDeviceStatus.ConnectedSensorInfo> oldList, ArrayList<CDeviceStatus.ConnectedSensorInfo> newList) {
        if (oldList == null || oldList.size() == 0) {
            return false;
        }
        if (newList == null || newList.size() < oldList.size()) {
            return true;
        }

        boolean foundMatch = false;
        for (Iterator<CDeviceStatus.ConnectedSensorInfo> oldListIterator = oldList.iterator(); oldListIterator.hasNext(); ) {
            CDeviceStatus.ConnectedSensorInfo sensorFromOld = oldListIterator.next();
            foundMatch = false;
            for (Iterator<CDeviceStatus.ConnectedSensorInfo> newListIterator = newList.iterator(); newListIterator.hasNext(); ) {
                CDeviceStatus.ConnectedSensorInfo sensorFromNew = newListIterator.next();
                if (sensorFromOld.sensorId == sensorFromNew.sensorId && sensorFromOld.channelNumber == sensorFromNew.channelNumber) {
                    foundMatch = true;
                    newListIterator.remove();
                    break;
                }
            }

            if (!foundMatch) {
                break;
            }
        }


        return !foundMatch;
    }

    /**
     * The list is attached to the command as given.
     */
    public void sendSnapShot(ArrayList<CLabMateManager.SensorToSample> list_sensorRunParams) {
        CLabMateManager.CommandParameters_snapshot snapshotCmd = new CLabMateManager.CommandParameters_snapshot();
        snapshotCmd.list_channelsToSample = list_sensorRunParams;
        mLabmateConnManager.sendCommandToLabmate(snapshotCmd);
    }

    public void sendTimingTriggerRun(ArrayList<CLabMateManager.ChannelTypeTrigger> list_sensorTimingTriggerParams) {
        CLabMateManager.CommandParameters_timing_trigger timingTriggerCmd = new CLabMateManager.CommandParameters_timing_trigger();
        timingTriggerCmd.list_channelsToSample = list_sensorTimingTriggerParams;
        mLabmateConnManager.sendCommandToLabmate(timingTriggerCmd);
    }

    /**
     * First pass: for each sensor marked SENSOR_NOT_ON_REQUESTED_RANGE whose range variant is
     * connected in the latest status, a set-range command is sent for that channel with the range
     * index on sub-channel 0. If any were sent, no run is sent this call and
     * SENSOR_NOT_ON_REQUESTED_RANGE is returned. The set-range reply triggers a fresh status
     * request.
     */
    public int sendRunCmd(ArrayList<SensorRunParams> list_sensorRunParams, int samplingPerRate, int rateUnitType, int numOfSamples,
                          short triggerMode, int triggerChannel, int triggerSubChannel, int triggerLevel, boolean isTriggeringSerialSensor) {

        boolean foundSensorNotInRange = false;
        for (SensorRunParams sensorRunParams : list_sensorRunParams) {
            if (sensorRunParams.sensorChannel == LabmatesHandler.SENSOR_NOT_ON_REQUESTED_RANGE) {
                int multirangeChannel = getMultiRangeSensorChannel(latestLoggerStatus, sensorRunParams.sensorId);
                if (multirangeChannel != LabmatesHandler.SENSOR_NOT_ON_ANY_CHANNEL) {
                    int multirangeIndex = CLabMateManager.getSensorMultiRangeIndex(sensorRunParams.sensorId);
                    sendSetRange((short) multirangeChannel, (short) multirangeIndex, 0, 0, 0);
                    foundSensorNotInRange = true;
                }
            }
        }

        if (!foundSensorNotInRange) {
            CLabMateManager.CommandParameters_run CmdParam = new CLabMateManager.CommandParameters_run();
            CmdParam.samplingRateUnit = (short) rateUnitType;
            CmdParam.samplingRate = samplingPerRate;
            CmdParam.numberOfSamples = numOfSamples;
            CmdParam.triggerMode = triggerMode;
            CmdParam.triggerChannel = triggerChannel;
            CmdParam.triggerSubChannel = triggerSubChannel;
            CmdParam.triggerLevel = triggerLevel;
            CmdParam.isTriggeringSerialSensor = isTriggeringSerialSensor;
            // Packet size follows the sampling rate, for example 500 samples per second gives 5
            // samples per packet.
            CmdParam.numberOfSamplesPerPacket = getNumOfSamplesPerPacket(samplingPerRate, rateUnitType, list_sensorRunParams.size());

            for (SensorRunParams sensorRunParams : list_sensorRunParams) {
                short sensorType = (short) CLabMateManager.getSensorType(sensorRunParams.sensorId);
                // unsupported type: fall back to the type given by the caller
                sensorType = sensorType == -1 ? (short) sensorRunParams.sensorType : sensorType;
                short channel = (short) sensorRunParams.sensorChannel;
                CmdParam.addChannel(channel, sensorType, sensorRunParams.sensorBitwaiseSubChannels);

            }

            mLabmateConnManager.sendCommandToLabmate(CmdParam);
            return RUN_OK;
        }
        return SENSOR_NOT_ON_REQUESTED_RANGE;
    }

    /**
     * Builds a run with fixed settings: rate unit 0, zero samples, trigger mode, channel and level
     * 0, and one sample per packet. Each sensor samples only the sub-channel in bit 0 of the mask.
     */
    public void sendMeterRunCmd(ArrayList<Pair<Integer, Integer>> list_sensoridsAndChannels, int samplingPerSec) {

        CLabMateManager.CommandParameters_run CmdParam = new CLabMateManager.CommandParameters_run();
        CmdParam.samplingRateUnit = 0;
        CmdParam.samplingRate = samplingPerSec;
        CmdParam.numberOfSamples = 0;
        CmdParam.triggerMode = 0;
        CmdParam.triggerChannel = 0;
        CmdParam.triggerLevel = 0;
        CmdParam.numberOfSamplesPerPacket = 1;

        for (Pair<Integer, Integer> idAndChannel : list_sensoridsAndChannels) {
            short sensorType = (short) CLabMateManager.getSensorType(idAndChannel.first);
            short channel = (short) idAndChannel.second.intValue();
            byte bitwiseSubChannels = (byte) 1;
            CmdParam.addChannel(channel, sensorType, bitwiseSubChannels);
        }

        mLabmateConnManager.sendCommandToLabmate(CmdParam);
    }

    public void sendDownloadExperiment() {
        // download command
        CLabMateManager.CommandParameters cmd = new CLabMateManager.CommandParameters((short) 6);
        mLabmateConnManager.sendCommandToLabmate(cmd);
    }

    /**
     * Only rate unit 0 above 100 gives more than one sample per packet, using integer division:
     * 500 gives 5, 250 gives 2, 150 gives 1. Rates of 100 or less and any other unit give 1.
     */
    static short getNumOfSamplesPerPacket(int samplesPerSec, int rateUnitType, int numOfChannles) {
        int packetSize = 1;
        // rate unit 0 is samples per second
        if (rateUnitType == 0 && samplesPerSec > 100) {
            packetSize = samplesPerSec / 100;
        }

        return (short) packetSize;
    }

    /**
     * sensorChannel may hold one of the negative markers from getSensorsChannels. sensorType is
     * read only when getSensorType returns -1 for the id, and defaults to 0.
     */
    public static class SensorRunParams {
        final int sensorId;
        final int sensorChannel;
        final byte sensorBitwaiseSubChannels;
        public int sensorType = 0;

        public SensorRunParams(int sensorId, int sensorChannel, byte sensorBitwaiseSubChannels) {
            this.sensorId = sensorId;
            this.sensorChannel = sensorChannel;
            this.sensorBitwaiseSubChannels = sensorBitwaiseSubChannels;
        }
    }
}
