/*
 * Reads device messages from a cyclic buffer with a state machine: it searches for a two-byte
 * preamble, reads a two-byte length and opcode header, then reads and parses that opcode's
 * payload, releasing the command ack semaphore for acks. Parsed results, converted sample packets
 * and data timeouts become ThreadCallbackerMessage items on a bounded queue, and a single
 * callbacker thread delivers them to mLoggerInterface in order. Sample packets are converted to
 * float arrays in rawDataToValue and queued in ExperimentDataHolder, which the callbacker drains
 * either per packet or all at once depending on m_runMode. getCommandBuffer sets m_runMode, so it
 * must build run and download commands before their responses are parsed, and
 * startCallBackerThreads must run first or callbacks are dropped.
 */
package com.talvatra.lab_mate;

import android.os.Message;
import android.util.Log;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Reads the run parameters and command buffers it uses from CBlackBoxProtocol, and implements
 * IStaticHandler so that mHandler calls back into handleMessage.
 */
class CBlackBoxProtocolHandler extends CBlackBoxProtocol implements StaticHandlerFactory.IStaticHandler {
    /**
     * Bytes the current parser state will read next: 1 after a restart, otherwise the length taken
     * from the last header or data packet header.
     */
    int getNextReadDataLength() {
        return m_NextReadDataLength;
    }

    /**
     * Drops any half-parsed message together with all buffered bytes, so the next
     * dataRecievedHandler call starts by searching for a fresh preamble.
     */
    void resetStateAndCyclicBuffer() {
        restartProtocolStateMachine();
        cyclicBuffer.clearCyclicCBuffer();
    }

    /**
     * Single consumer thread that delivers protocol events to mLoggerInterface in the order they
     * were queued, so listener work runs off the parsing thread. Producers reach it through
     * addMessageToCallbackerThread.
     */
    class Thread_callBacker extends Thread {
        /**
         * Bounded to 100 entries; when full, put blocks the producing thread until this thread
         * takes a message.
         */
        private LinkedBlockingQueue<ThreadCallbackerMessage> m_MessagesQueue =
                new LinkedBlockingQueue<>(THREAD_CALLBACKER_MAX_MESSAGES_QUEUE);
        /**
         * Cleared by closeThread before the interrupt, so run can tell a requested shutdown from
         * an unexpected interrupt.
         */
        private boolean m_isThreadAlive = true;


        /**
         * Returns true once the message is queued, and false if the caller is interrupted while
         * waiting for space in a full queue.
         */
        boolean addMessage(ThreadCallbackerMessage msg) {
            int avaliableCapacity = m_MessagesQueue.size();
            try {
                m_MessagesQueue.put(msg);
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The interrupt wakes a thread blocked in take; because the flag is already false, the
         * loop ends without printing a trace.
         */
        void closeThread() {
            m_isThreadAlive = false;
            interrupt();
        }

        @Override
        public void run() {
            setName("Thraed_callBacker");
            while (m_isThreadAlive) {
                ThreadCallbackerMessage msg;
                try {
                    msg = m_MessagesQueue.take();
                } catch (InterruptedException e) {
                    // Any interrupt ends the thread; the stack trace is printed only when shutdown
                    // was not requested through closeThread.
                    if (m_isThreadAlive) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (msg == null) {
                    continue;
                }

                //handle firmware update messages
                if (CBlackBoxFirmwareUpdater.isUpdatingFirmware) {
                    // While the updater's static flag is set, only these update messages and
                    // onComFailed are handled, and every other message type is taken off the queue
                    // and dropped. The flag read here is CBlackBoxFirmwareUpdater's, not this
                    // class's isUpdatingFirmware field.
                    switch (msg.getMessageType()) {
                        case onFirmwareUpdateStarted:
                            mLoggerInterface.OnFirmwareUpdateStarted((int) msg.getMessageData());
                            break;
                        case onFirmwareUpdateProgress:
                            mLoggerInterface.OnFirmwareUpdateProgress((int) msg.getMessageData());
                            break;
                        case onFirmwareUpdateFinished:
                            // The updater's flag is cleared before the listener is told, so
                            // messages queued after this one go through the normal switch below.
                            CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();
                            mLoggerInterface.OnFirmwareUpdateFinished((boolean) msg.getMessageData());
                            break;
                        case onBooladerUpdateStarted:
                            mLoggerInterface.OnBootUpdateStarted((int) msg.getMessageData());
                            break;
                        case onBooladerUpdateProgress:
                            mLoggerInterface.OnBootUpdateProgress((int) msg.getMessageData());
                            break;
                        case onBooladerUpdateFinished:
                            mLoggerInterface.OnBootUpdateFinished((boolean) msg.getMessageData());
                            break;
                        // A communication failure during an update is reported to the listener as
                        // a failed firmware update, and the running flag and the updater's flag
                        // are both cleared.
                        case onComFailed:
                            LabmatesHandler.setIsExperimentRunning(false);
                            CBlackBoxFirmwareUpdater.onFirmwareUpdateEnded();
                            mLoggerInterface.OnFirmwareUpdateFinished(false);
                            break;
                    }
                    continue;
                }

                switch (msg.getMessageType()) {
                    case onComFailed:
                        mLoggerInterface.onComFailed((EnumCommFailedReason) msg.getMessageData());
                        break;
                    case onHandShakeArrived:
                        mLoggerInterface.onHandShakeArrived((CDeviceHandShake) msg.getMessageData());
                        break;

                    case onStatusArrived:
                        mLoggerInterface.onStatusArrived((CDeviceStatus) msg.getMessageData());
                        break;
                    case onsetSensorRangeArrived:
                        mLoggerInterface.onSetSensorRangeArrived();
                        break;

                    case onDownloadHeaderArrived:
                        mLoggerInterface.onDownloadHeaderArrived((ExperimentDownloadHeader) msg.getMessageData());
                        break;

                    // The sample count passed on depends on the mode: offline, download and
                    // semi-offline runs use the per-packet count from the run parameters over USB
                    // and 100 otherwise, while other modes use the count posted by
                    // dataPacketHandler. handleExperimentTimedOut posts this with null data only
                    // while in download or semi-offline mode, where this branch does not read the
                    // data.
                    case onDataArrived:
                        if (m_runMode == EnumRunMode.en_runOffline || m_runMode == EnumRunMode.en_download ||
                                (m_runMode == EnumRunMode.en_runSemiOffline)) {
                            if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb) {
                                HandleExperimentDataArrival(m_CurrentRunSamplesPerPacketPerSensor);
                            } else {
                                HandleExperimentDataArrival(SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT);
                            }
                        } else {//not offline
                            HandleExperimentDataArrival((int) msg.getMessageData());
                        }
                        break;
                    case onDownloadEnded:
                        LabmatesHandler.setIsExperimentRunning(false);
                        onDownloadEnded();
                        break;
                    case onShuttingDownArrived:
                        mLoggerInterface.onShuttingDown();
                        break;

                    case onRunStarted:
                        LabmatesHandler.setIsExperimentRunning(true);
                        mLoggerInterface.onRunStarted();
                        break;
                    // A snapshot start resets the record counter and the ok flag; records already
                    // queued are kept.
                    case onSnapShotStarted:
                        m_ExperimentDataHolder.clear();
                        break;

                    case onRunEnded:
                        LabmatesHandler.setIsExperimentRunning(false);
                        handleExperimentEnded();
                        break;
                    // In slow trigger mode the stop acknowledgement is not forwarded to the
                    // listener.
                    case onStopAck:
                        if (!LabmatesHandler.isSlowRunTriggerMode()) {
                            mLoggerInterface.onStopAck();
                        }
                        break;
                    case onGoodByeSent:
                        mLoggerInterface.onGoodByeSent();
                        break;

                    case onEnterDfuAck:
                        mLoggerInterface.onEnterDfuModeAcked();
                        break;

                    case onTimingRunAck:
                        mLoggerInterface.onTimingRunAcked();
                        break;

                    case onJumpFromBootToAppAck:
                        mLoggerInterface.onJumpFromBootToAppAck();
                        break;

                    case onTimingPacketArrived:
                        mLoggerInterface.onTimingPacketArrived((CTimingInfo) msg.getMessageData());
                        break;

                    case onSensorDataReady:
                        SensorDataReady sensorDataReady = (SensorDataReady) msg.getMessageData();
                        mLoggerInterface.onSensorDataReady(sensorDataReady.getSensorId(), sensorDataReady.getSensorChannel(), sensorDataReady.isOkay());
                        break;

                    case onMateButtonPressed:
                        mLoggerInterface.onMateButtonPressed();
                        break;
                    case onMateButtonReleased:
                        mLoggerInterface.onMateButtonReleased();
                        break;

                    case onTestLoggerIIEnded:
                        mLoggerInterface.onTestLoggerIIEnded((TestLoggerIIResult) msg.getMessageData());
                        break;

                }
            }
            super.run();
        }

        /**
         * Shared end-of-run path, used for onRunEnded messages and by HandleExperimentDataArrival
         * once all data is delivered or the experiment failed.
         */
        private void handleExperimentEnded() {
            setExpRunning(false);
            LabmatesHandler.stopCpuTemperatureMonitoring();
            CInternalSensors.stopInternalSensorsTimer();
            mLoggerInterface.onRunEnded();
        }

        /**
         * Delivers converted packets to the listener. Offline, download and semi-offline modes
         * drain the whole queue in one call, since dataPacketHandler posts for them only after the
         * last packet; normal, snapshot and internal-only modes pass one packet per message. An
         * empty queue returns at once, so surplus messages do nothing.
         */
        private void HandleExperimentDataArrival(int AmountOfExperimentValuesPerSensor) {
            ArrayList<float[]> gottenComPacket = m_ExperimentDataHolder.pollFirstRecord();
            if (gottenComPacket == null) {
                return;
            }
            switch (m_runMode) {
                case en_download:
                case en_runSemiOffline:
                case en_runOffline:
                    do {
                        mLoggerInterface.onDataPacketArrived(gottenComPacket, AmountOfExperimentValuesPerSensor);
                        gottenComPacket = m_ExperimentDataHolder.pollFirstRecord();
                    } while (gottenComPacket != null);
                    break;
                case en_runNormal:
                case en_snapshot:
                case en_runOnlyInternal:
                    mLoggerInterface.onDataPacketArrived(gottenComPacket, AmountOfExperimentValuesPerSensor);
                    break;
                default:
                    break;
            }

            // A failed experiment (data timeout) or a complete one with an empty queue ends here:
            // download mode ends the download, any other mode takes the shared end-of-run path.
            // Example: 11 packets expected, 11 added and the queue drained, so the run ends.
            if (!m_ExperimentDataHolder.isExperimentOk() || m_ExperimentDataHolder.isAllExpDataArrivedAndSent()) {
                if (m_runMode == EnumRunMode.en_download) {
                    onDownloadEnded();
                } else {
                    LabmatesHandler.setIsExperimentRunning(false);
                    handleExperimentEnded();
                }
            }

        }
    }

    private static final String TAG = "ProtocolHandler";
    private static final int THREAD_CALLBACKER_MAX_MESSAGES_QUEUE = 100;
    /**
     * Samples per sensor in each packet for offline and download runs not over USB; the run ack
     * state uses the same figure as a literal when counting expected packets.
     */
    private static final int SAMPLES_PER_PACKET_IN_OFFLINE_EXPERIMENT = 100;
    /**
     * Message code for the data timeout on mHandler; handleMessage acts on this code alone.
     */
    private static final int MSG_DATA_PACKET_TIMEOUT = 0x100;
    static final int MSG_FIRMWARE_UPDATE_FINISHED = 0x101;

    private boolean isNextDataPacketIsSnapShotData;
    /**
     * Null until startCallBackerThreads and again after stopCallBackerThreads; while null,
     * addMessageToCallbackerThread drops messages and returns false.
     */
    private Thread_callBacker m_Thread_CallBacker;
    private StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

    private boolean b_allowProtocolStateLogging = false;
    Boolean isUpdatingFirmware = false;
    private int m_runPacketTimeOutDelay = 2000;
    /**
     * Set when getCommandBuffer builds a run or download command; it decides how packets are
     * posted and delivered and how a timeout ends the run.
     */
    private EnumRunMode m_runMode = EnumRunMode.en_runNormal;
    /**
     * True when the last byte read was the first preamble byte, so a preamble split across two
     * calls is still recognised.
     */
    private boolean m_Received1stPReamble = false;
    private int m_NextReadDataLength = 0;
    /**
     * Packet index the device reported in its last firmware data packet ack, decoded as a 12-bit
     * value.
     */
    int acked_FW_PacketIndex = 0;
    /**
     * Running byte count of sample data since the last run ack or download header; rawDataToValue
     * uses it to know which sub-channel the next sample belongs to across packet boundaries.
     */
    private int dataArrivedCounter = 0;
    CDeviceStatus mDeviceStatus;
    CDeviceHandShake mLastDeviceHandShake;
    protected I_LabMateLogger mLoggerInterface;
    /**
     * Parser state: 100 searches for the preamble, 110 reads the two-byte header, 111 to 134 each
     * read the payload of one opcode.
     */
    private int m_CommState;
    /**
     * Released by notifyAckRecieved whenever an acknowledgement or response to a command is
     * parsed.
     */
    private Semaphore semaphore_cmdAck;

    private ExperimentDataHolder m_ExperimentDataHolder = new ExperimentDataHolder();
    /**
     * Packets the current run should produce, set at the run ack; isAllExpDataArrived treats zero
     * as not set.
     */
    private int m_experimentExpectedTotalPacketsAmount;
    private boolean isExpRunning = false;
    private final CCyclicBuffer cyclicBuffer;
    private ExperimentDownloadHeader mDeviceDownloadHeader;

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The parser starts in the preamble search state; the semaphore and cyclic buffer are the
     * caller's objects.
     */
    CBlackBoxProtocolHandler(Semaphore semaphore_cmdAck, I_LabMateLogger Loggerinterface, CCyclicBuffer cyclicBuffer) {
        restartProtocolStateMachine();
        this.semaphore_cmdAck = semaphore_cmdAck;
        mDeviceDownloadHeader = new ExperimentDownloadHeader();
        this.mLoggerInterface = Loggerinterface;
        this.cyclicBuffer = cyclicBuffer;
    }

    /**
     * Must run before parsing starts, or every callback except the shutdown notice is dropped.
     * Each call creates a new thread and replaces the stored reference.
     */
    void startCallBackerThreads() {
        m_Thread_CallBacker = new Thread_callBacker();
        m_Thread_CallBacker.start();
    }

    /**
     * After closeThread the old thread's loop exits, so messages still in its queue are not
     * delivered; the data queue is emptied and the timeout cancelled as well.
     */
    void stopCallBackerThreads() {
        if (m_Thread_CallBacker != null) {
            m_Thread_CallBacker.closeThread();
            m_Thread_CallBacker = null;
        }
        m_ExperimentDataHolder.stopSendingDataAndClearDataQ();
    }

    /**
     * Returns the bytes to send for a command. Run and download commands also set m_runMode, which
     * later decides how their data is handled. Returns null for a code not listed.
     */
    byte[] getCommandBuffer(CLabMateManager.CommandParameters cmd) {
        switch (cmd.commandCode) {
            case COMMAND_CODE_HAND_SHAKE:
                setParams_Hello_CmdToEinstein();
                return m_Hello_CmdToEinstein;
            case COMMAND_CODE_STATUS:
                return m_Status_CmdToEinstein;
            case COMMAND_CODE_TIMING_TRIGGER:
                return build_TimingByTrigger_CmdToEinstein((CommandParameters_timingTrigger) cmd);
            case COMMAND_CODE_RUN:
                CommandParameters_run.RunParams rprm = ((CommandParameters_run) cmd).getRunParams();
                // A run using only internal sensors gets its own mode, whatever mode the run
                // parameters hold.
                if (LabmatesHandler.isRunningOnlyWithInternalSensors(rprm)) {
                    m_runMode = EnumRunMode.en_runOnlyInternal;
                } else {
                    m_runMode = rprm.m_runningMode;
                }

                return build_Run_CmdToEinstein(rprm);
            case COMMAND_CODE_STOP:
                return m_Stop_CmdToEinstein;
            case COMMAND_CODE_KEEP_ALIVE:
                return m_KeepAlive_CmdToEinstein;
            case COMMAND_CODE_GOOD_BYE:
                return m_Goodbye_CmdToEinstein;
            case COMMAND_CODE_DOWNLOAD:
                m_runMode = EnumRunMode.en_download;
                return m_DownloadData_CmdToEinstein;
            case COMMAND_CODE_SET_SENSOR_RANGE:
                return setParams_Range_CmdToEinstein((CLabMateManager.CommandParameters_setSensorRange) cmd);
            case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
                return m_EnterBootloaderMode_CmdToEinstein;
            case COMMAND_CODE_BOOTLOADER_INFO:
                return setParams_BootloaderInfo_CmdToEinstein((CLabMateManager.CommandParameters_bootloader_info) cmd);
            case COMMAND_CODE_BUZZER:
                return setParams_Buzzer_CmdToMate((CLabMateManager.CommandParameters_Buzzer) cmd);
            case COMMAND_CODE_LED_SEQUENCE:
                return setParams_LED_CmdToMate((CLabMateManager.CommandParameters_LedSequence) cmd);
            case COMMAND_CODE_TEST_LOGGER_II:
                return m_TestLoggerII_CmdToEinstein;
            case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
                return build_BootLoaderFwDataPacket_CmdToEinstein((CLabMateManager.CommandParameters_bootloader_dataPacket) cmd);
            case COMMAND_CODE_BOOTLOADER_END:
                return m_BootloaderEnd_CmdToEinstein;
            case COMMAND_CODE_ENTER_DFU_MODE:
                return m_EnterDfuMode_CmdToEinstein;
            case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
                return m_JumpFromBootToApp_CmdToEinstein;


        }
        return null;
    }

    static boolean isCmd_GoodBye(CLabMateManager.CommandParameters cmd) {
        return cmd != null && cmd.commandCode == EnumCommandCodes.COMMAND_CODE_GOOD_BYE;
    }

    static boolean isCmd_Run(CLabMateManager.CommandParameters cmd) {
        return cmd != null && cmd.commandCode == EnumCommandCodes.COMMAND_CODE_RUN;
    }

    static boolean isCmd_Hello(CLabMateManager.CommandParameters cmd) {
        return cmd != null && cmd.commandCode == EnumCommandCodes.COMMAND_CODE_HAND_SHAKE;
    }

    /**
     * True for the six commands used while working with the bootloader; null gives false.
     */
    static boolean isCmdBootloaderRelated(CLabMateManager.CommandParameters cmd) {
        if (cmd == null)
            return false;

        switch (cmd.commandCode) {
            case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
            case COMMAND_CODE_BOOTLOADER_INFO:
            case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
            case COMMAND_CODE_BOOTLOADER_END:
            case COMMAND_CODE_ENTER_DFU_MODE:
            case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
                return true;
        }
        return false;
    }

    /**
     * Advances the state machine by one message part per call, with the preamble search and header
     * read done together. Returns false when the buffer lacks the bytes needed; the state is kept,
     * so the same read is retried on the next call. Returns true when progress was made, so a
     * caller can loop until false.
     */
    boolean dataRecievedHandler(CCyclicBuffer cyclicBuffer) {
        byte[] data;
        byte[] recivedCmd;
        boolean b_allowProtocolStateLogging = this.b_allowProtocolStateLogging;
        switch (m_CommState) {
            case 100: {//waiting for the message preamble
                // No full preamble yet; m_Received1stPReamble keeps a partial match for the next
                // call.
                if (!findNextMessagePreamble(cyclicBuffer)) {
                    return false;
                }
                // The break leads to the header read below in this same call.
                setProtocolState(110);
                m_NextReadDataLength = 1;//read OPcode
                break;
            }
            // Reached when a header read failed earlier, or when the last header carried an opcode
            // not mapped in handleOpCodeState; either way the next two bytes are read as a header.
            case 110://preamble found, header still to be read
                break;
            case 111: {//hello response
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                // The ack releases the command semaphore before the payload is handled, so a
                // waiting sender can go on.
                notifyAckRecieved();
                helloResHandler(data);
                restartProtocolStateMachine();
                return true;
            }
            case 112: {//status response
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                notifyAckRecieved();
                statusResHandler(data, m_NextReadDataLength);
                restartProtocolStateMachine();
                return true;
            }
            // The payload of a run ack is not read here; its bytes are skipped by the next
            // preamble search.
            case 113: {//run ack
                notifyAckRecieved();
                if (!isTriggerRun()) {//in trigger mode there is no timeout !!!
                    // Example: 0.1 s between samples and 10 samples per view give 0.1 × 2.2 × 10 ×
                    // 1000 = 2200 ms, which the floor raises to 10000 ms.
                    final float lSamplingPeriodMsec = currentExp_TimeUntilNextSampleInSec * 2.2f * m_samplesPerViewInPacket * 1000f;
                    m_runPacketTimeOutDelay = Math.max((int) Math.ceil(lSamplingPeriodMsec), 10000);

                    setExpRunning(true);
                    start_readTimeOutWhileRunning();
                }

                // Resets the byte counter so rawDataToValue starts at sub-channel 0 and runs its
                // first-packet step.
                dataArrivedCounter = 0;

                EnumRunMode curRunntingMode = m_runMode;
                // Non-USB download and offline runs send 100 samples per packet. Example: 1050
                // samples per sensor gives ceil(10.5) = 11 packets; over USB with 50 samples per
                // packet it gives 21.
                if ((curRunntingMode == EnumRunMode.en_download || curRunntingMode == EnumRunMode.en_runOffline) && LabmatesHandler.getInstance().getConnectionType() != EnumConnectionType.eConnectedWithUsb) {
                    m_experimentExpectedTotalPacketsAmount = (int) Math.ceil(m_CurrentRunTotalNumberOfSamplesPerSensor / 100.);
                } else {
                    m_experimentExpectedTotalPacketsAmount = (int) Math.ceil((double) m_CurrentRunTotalNumberOfSamplesPerSensor / (double) m_CurrentRunSamplesPerPacketPerSensor);
                }

                // Counters are reset before onRunStarted is queued; records still queued from
                // earlier are not removed here.
                m_ExperimentDataHolder.clear();
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onRunStarted, null));
                restartProtocolStateMachine();
                return true;
            }
            // Header bytes 4 and 5 hold the big-endian sample count per sub-channel; bytes 0 to 3
            // are not read. Example: 0x01 0x2C gives 300 samples, and with 2 sub-channels of 2
            // bytes the payload is 1200 bytes.
            case 114: {//data packet header
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                // A header too short to hold the count is dropped, and parsing resumes with the
                // next preamble.
                if (data.length < 6) {
                    restartProtocolStateMachine();
                    return true;
                }
                int dataSent = (data[4] & 0xff) * 256 + (data[5] & 0xff);

                m_NextReadDataLength = dataSent * m_CurrentRunTotalNumberOfSubChannels * m_NumberOfBytesPerSample;
                if (m_NextReadDataLength > 0) {
                    setProtocolState(115);
                    return true;
                } else {
                    // A zero length, from a zero count or no sub-channels set for this run, is
                    // reported as a communication failure; the packet body is left for the
                    // preamble search to skip.
                    onComFailed(EnumCommFailedReason.COMM_FAILED_RECIEVES_DATA_FROM_OLD_RUNNING_EXPERIMENT);

                    restartProtocolStateMachine();
                    return true;
                }
            }
            // The payload is read whole; until all its bytes are buffered the call returns false
            // and is retried.
            case 115: {//data packet payload
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                dataPacketHandler(data, m_NextReadDataLength);
                restartProtocolStateMachine();
                return true;
            }
            // Order: cancel the data timeout, mark the run stopped, queue the listener callback,
            // drop queued data, and only then close connections if a disconnect was waiting on
            // this stop.
            case 116://stop ack
                notifyAckRecieved();
                clear_readTimeOutWhileRunning();
                setExpRunning(false);
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onStopAck, null));
                m_ExperimentDataHolder.stopSendingDataAndClearDataQ();
                restartProtocolStateMachine();
                LabmatesHandler.setIsExperimentRunning(false);
                if (LabmatesHandler.mIsDisconnectLoggerInProgress) {
                    LabmatesHandler.getInstance().closeBluetoothAndBleConnections(LabmatesHandler.mIsDisconnectLoggerCallbackRequired);
                }
                return true;
            case 117:
            case 119:
            // The payload is read and thrown away; the outcome of the read does not change the
            // next state.
            case 133://plain acks, payload is skipped
                if (m_NextReadDataLength > 0)
                    recivedCmd = cyclicBuffer.readData(m_NextReadDataLength);
                notifyAckRecieved();
                restartProtocolStateMachine();
                return true;
            // If the callbacker is not running or the put is interrupted, the shutdown is reported
            // directly on this thread.
            case 118://device shutting down
                restartProtocolStateMachine();
                if (!addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onShuttingDownArrived, null))) {
                    mLoggerInterface.onShuttingDown();
                }
                return true;
            // The counter is reset before the read, so a retried call does the same.
            case 120: {//download header
                dataArrivedCounter = 0;
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                notifyAckRecieved();
                downloadResHandler(data, m_NextReadDataLength);
                restartProtocolStateMachine();
                return true;
            }
            // No payload is read; the end of the run is handled on the callbacker thread.
            case 121://run ended
                clear_readTimeOutWhileRunning();
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onRunEnded, null));
                restartProtocolStateMachine();
                return true;
            case 122://sensor range set ack
                notifyAckRecieved();
                setSensorRangeResHandler();
                restartProtocolStateMachine();
                return true;
            case 123://enter bootloader mode ack
                notifyAckRecieved();
                // The updater's handler gets message code 0 for this ack; the bootloader info ack
                // below sends code 4.
                CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(0);
                restartProtocolStateMachine();
                return true;
            case 124://bootloader info ack
                notifyAckRecieved();
                CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(4);
                restartProtocolStateMachine();
                return true;
            // Payload bytes 0 and 1 give the acked index through sampleToValue12bit; a shorter
            // payload leaves the previous index.
            case 125: {//firmware data packet ack
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                notifyAckRecieved();
                if (data.length >= 2) {
                    acked_FW_PacketIndex = sampleToValue12bit(data[0], data[1]);
                }
                restartProtocolStateMachine();
                return true;
            }
            case 126://firmware update end
                // The update counts as successful only if the first payload byte is 1; an empty
                // payload counts as failure.
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                notifyAckRecieved();
                boolean isFirmwareUpdatedOk = data.length > 0 && data[0] == 1;
                if (!isFirmwareUpdatedOk) {
                    Log.e("ProtocolState", "firmware was not burned correctly");
                }

                sendCallBack_firmwareUpdateFinished(isFirmwareUpdatedOk);
                restartProtocolStateMachine();
                return true;
            case 127://enter DFU mode ack
                restartProtocolStateMachine();
                notifyAckRecieved();
                sendCallBack_enterDfuModeAcked();
                return true;
            case 128://jump from boot to app ack
                notifyAckRecieved();
                restartProtocolStateMachine();
                sendCallBack_jumpFromBootToAppAcked();
                return true;
            // Any payload is read and thrown away; a partly buffered payload makes the call return
            // false and retry.
            case 129:
                if (m_NextReadDataLength > 0 && cyclicBuffer.readData(m_NextReadDataLength) == null) {
                    return false;
                }
                restartProtocolStateMachine();
                return true;
            // Layout: byte 0 channel, byte 1 edge with 0 meaning rise, bytes 2 to 6 a 40-bit
            // big-endian timestamp; the long casts keep the top two bytes from overflowing an int.
            // Shorter payloads are dropped.
            case 130://timing packet
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                if (data.length < 7) {
                    restartProtocolStateMachine();
                    return true;
                }
                byte channel = data[0];
                boolean rise = data[1] == 0;
                long timestamp = ((long) (data[2] & 0xff) << 32) + ((long) (data[3] & 0xff) << 24) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                b_allowProtocolStateLogging = this.b_allowProtocolStateLogging;

                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onTimingPacketArrived,
                        new CTimingInfo(channel, rise, timestamp)));
                restartProtocolStateMachine();
                return true;

            case 131://timing run ack
                notifyAckRecieved();
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onTimingRunAck, null));
                restartProtocolStateMachine();
                return true;

            // A first byte of 1 means pressed; any other value means released.
            case 132: {//mate button state
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                if (data.length < 1) {
                    restartProtocolStateMachine();
                    return true;
                }
                boolean pressed = data[0] == 0x1;

                b_allowProtocolStateLogging = this.b_allowProtocolStateLogging;
                addMessageToCallbackerThread(new ThreadCallbackerMessage(pressed ? ThreadCallbackerMessage.en_CallBackState.onMateButtonPressed :
                        ThreadCallbackerMessage.en_CallBackState.onMateButtonReleased, null));
                restartProtocolStateMachine();
                return true;
            }

            case 134://test logger II result
                data = cyclicBuffer.readData(m_NextReadDataLength);
                if (data == null) {
                    return false;
                }
                notifyAckRecieved();
                b_allowProtocolStateLogging = this.b_allowProtocolStateLogging;
                testLoggerIIResHandler(data);
                restartProtocolStateMachine();
                return true;

            default: {
                Log.e("ProtocolState", "LabMate protocol handler unhandled state recived - " + m_CommState);
                restartProtocolStateMachine();
            }
            return true;
        }

        // read the message header: length byte and opcode
        recivedCmd = cyclicBuffer.readData(2);
        // Fewer than two bytes buffered: the state stays at 110 and the header read is retried
        // next call.
        if (recivedCmd == null) {
            return false;
        }
        // Byte 0 is the message length counting the opcode, byte 1 the opcode. Example: 05 04
        // gives a status payload of 4 bytes. For opcode 13 on the tablet type checked here with
        // firmware below 2.5, which includes 0 before any handshake, the length byte is the
        // payload length itself.
        byte opcode = recivedCmd[1];
        if (opcode == 13 && LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1 && getFirmwareVersion() < 2.5) {
            m_NextReadDataLength = recivedCmd[0];
        } else {
            m_NextReadDataLength = recivedCmd[0] - 1;
        }
        // A length byte of 0 gives -1, and bytes of 0x80 and above read as negative; all of these
        // end up as 0.
        if (m_NextReadDataLength < 0) {
            m_NextReadDataLength = 0;
        }

        handleOpCodeState(opcode);
        return true;
    }

    /**
     * Parses the 66-byte self-test result; shorter payloads are ignored and nothing is posted.
     * Multi-byte fields are big-endian.
     */
    private void testLoggerIIResHandler(byte[] data) {
        if (data.length < 66) {
            return;
        }
        TestLoggerIIResult testLoggerIIResult = new TestLoggerIIResult();

        testLoggerIIResult.setIsInBootloader(data[0] != 0);
        testLoggerIIResult.setAppFwVersion(data[1], data[2]);
        testLoggerIIResult.setBootFwVersion(data[3], data[4]);
        testLoggerIIResult.setHwVersion(data[5], data[6]);
        testLoggerIIResult.setSerialNumber(((data[7] & 0xff) << 24) + ((data[8] & 0xff) << 16) + ((data[9] & 0xff) << 8) + (data[10] & 0xff));
        // Byte 11 is a bit mask: bits 0 to 3 report com ports 4 down to 1, bits 4 to 7 digital
        // ports 4 down to 1.
        testLoggerIIResult.setIsComPort_4_Ok(((data[11] >> 0) & 0x1) == 0x1);
        testLoggerIIResult.setIsComPort_3_Ok(((data[11] >> 1) & 0x1) == 0x1);
        testLoggerIIResult.setIsComPort_2_Ok(((data[11] >> 2) & 0x1) == 0x1);
        testLoggerIIResult.setIsComPort_1_Ok(((data[11] >> 3) & 0x1) == 0x1);
        testLoggerIIResult.setIsDigital_4_Ok(((data[11] >> 4) & 0x1) == 0x1);
        testLoggerIIResult.setIsDigital_3_Ok(((data[11] >> 5) & 0x1) == 0x1);
        testLoggerIIResult.setIsDigital_2_Ok(((data[11] >> 6) & 0x1) == 0x1);
        testLoggerIIResult.setIsDigital_1_Ok(((data[11] >> 7) & 0x1) == 0x1);
        // Bytes 12 to 27 hold two 16-bit ADC readings per port, for ports 4 down to 1.
        testLoggerIIResult.setPort_4_Analog_1_ADC(((data[12] & 0xff) << 8) + (data[13] & 0xff));
        testLoggerIIResult.setPort_4_Analog_2_ADC(((data[14] & 0xff) << 8) + (data[15] & 0xff));
        testLoggerIIResult.setPort_3_Analog_1_ADC(((data[16] & 0xff) << 8) + (data[17] & 0xff));
        testLoggerIIResult.setPort_3_Analog_2_ADC(((data[18] & 0xff) << 8) + (data[19] & 0xff));
        testLoggerIIResult.setPort_2_Analog_1_ADC(((data[20] & 0xff) << 8) + (data[21] & 0xff));
        testLoggerIIResult.setPort_2_Analog_2_ADC(((data[22] & 0xff) << 8) + (data[23] & 0xff));
        testLoggerIIResult.setPort_1_Analog_1_ADC(((data[24] & 0xff) << 8) + (data[25] & 0xff));
        testLoggerIIResult.setPort_1_Analog_2_ADC(((data[26] & 0xff) << 8) + (data[27] & 0xff));

        testLoggerIIResult.setTemperature(((data[28] & 0xff) << 8) + (data[29] & 0xff));
        testLoggerIIResult.setHumidity(((data[30] & 0xff) << 8) + (data[31] & 0xff));
        testLoggerIIResult.setLight(((data[32] & 0xff) << 8) + (data[33] & 0xff));
        testLoggerIIResult.setPressure(((data[34] & 0xff) << 24) + ((data[35] & 0xff) << 16) + ((data[36] & 0xff) << 8) + (data[37] & 0xff));

        testLoggerIIResult.setResult(((data[38] & 0xff) << 24) + ((data[39] & 0xff) << 16) + ((data[40] & 0xff) << 8) + (data[41] & 0xff));

        // Bytes 42 to 53 and 54 to 65 are copied into the result's own arrays, which must hold at
        // least 12 bytes or arraycopy throws.
        System.arraycopy(data, 42, testLoggerIIResult.getUID(), 0, 12);
        System.arraycopy(data, 54, testLoggerIIResult.getSpare(), 0, 12);

        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onTestLoggerIIEnded, testLoggerIIResult));
    }

    /**
     * Maps an opcode to the state that reads its payload; negative cases are opcode bytes of 0x80
     * and above read as signed, so -16 is 0xF0. An opcode not listed leaves the state at 110.
     */
    private void handleOpCodeState(byte opcode) {
        switch (opcode) {
            case 8:
                setProtocolState(111);
                break;
            case 20:
                setProtocolState(118);
                break;
            case 21:
                setProtocolState(117);
                break;
            case 2:
                setProtocolState(116);
                break;
            case 18:
                setProtocolState(120);
                break;
            case 1:
                setProtocolState(113);
                break;
            case 22:
                setProtocolState(121);
                break;
            case 9:
                setProtocolState(114);
                break;
            case 11:
                setProtocolState(119);
                break;
            case 4:
                setProtocolState(112);
                break;
            case 6:
                setProtocolState(122);
                break;
            case -16:
                setProtocolState(123);
                break;
            case -13:
                setProtocolState(125);
                break;
            case -12:
                setProtocolState(126);
                break;

            case -14:
                setProtocolState(124);
                break;
            case -11:
                setProtocolState(127);
                break;

            case 3:
                setProtocolState(128);
                break;

            case 7:
                setProtocolState(129);
                break;

            case 12:
                setProtocolState(131);
                break;
            case 13:
                setProtocolState(130);
                break;
            case 82:
                setProtocolState(132);
                break;

            case 96:
                setProtocolState(134);
                break;

            case 80:
                setProtocolState(133);
                break;


        }
    }

    /**
     * Every completed or dropped message ends here, so the next call searches for a preamble
     * again.
     */
    void restartProtocolStateMachine() {
        m_NextReadDataLength = 1;
        setProtocolState(100);
    }

    private void setProtocolState(int newState) {
        boolean b_allowProtocolStateLogging = this.b_allowProtocolStateLogging;
        m_CommState = newState;
    }

    /**
     * Consumes bytes one at a time until 0x3D is followed by 0xB7. A 0x3D followed by anything
     * else re-arms only if that byte is itself 0x3D, so 3D 3D B7 is found. Returns false when the
     * buffer runs out first; the bytes read are consumed either way.
     */
    private boolean findNextMessagePreamble(CCyclicBuffer cyclicBuffer) {
        byte[] data;
        boolean preambleFound = false;
        while (!preambleFound) {
            data = cyclicBuffer.readData(1);
            if (data == null)
                break;

            if (!m_Received1stPReamble) {
                if (data[0] == 0x3D)
                    m_Received1stPReamble = true;
                continue;
            }
            if (data[0] == (byte) 0xB7) {
                preambleFound = true;
                m_Received1stPReamble = false;
                continue;
            }
            m_Received1stPReamble = (data[0] == 0x3D);
        }
        return preambleFound;
    }

    /**
     * Returns false when the thread is not running or the put was interrupted; most callers ignore
     * the result.
     */
    boolean addMessageToCallbackerThread(ThreadCallbackerMessage msg) {
        if (m_Thread_CallBacker != null) {
            return m_Thread_CallBacker.addMessage(msg);
        }
        return false;
    }

    /**
     * Needs at least 16 bytes; a shorter response is ignored and no handshake is stored or posted.
     */
    private void helloResHandler(byte[] recivedCmd) {
        if (recivedCmd.length < 16) {
            return;
        }
        CDeviceHandShake deviceHandShake = new CDeviceHandShake();
        deviceHandShake.setIsInBootloaderMode(recivedCmd[0] != 0);
        deviceHandShake.setFirmWareVersion((short) recivedCmd[1], (short) recivedCmd[2]);
        deviceHandShake.setBootVersion((short) recivedCmd[3], (short) recivedCmd[4]);
        deviceHandShake.setHardWareVersion((short) recivedCmd[5], (short) recivedCmd[6]);
        deviceHandShake.setSerialNumber(((recivedCmd[7] & 0xff) << 24) + ((recivedCmd[8] & 0xff) << 16) +
                ((recivedCmd[9] & 0xff) << 8) + (recivedCmd[10] & 0xff));
        // Two 12-bit values, each built from the low 4 bits of one byte and the whole next byte.
        deviceHandShake.setErrorValue(((recivedCmd[11] & 0x0f) << 8) + (recivedCmd[12] & 0xff), ((recivedCmd[13] & 0x0f) << 8) + (recivedCmd[14] & 0xff));
        deviceHandShake.setIsFirmwareUpdateRequired((recivedCmd[15] & 0x0000_0001) != 0);


        // Kept for getFirmwareVersion, which the header parser uses to pick the length rule for
        // opcode 13.
        mLastDeviceHandShake = deviceHandShake;
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onHandShakeArrived, deviceHandShake));
    }

    /**
     * Needs 17 bytes plus 2 per channel. Bytes 0 to 3 are not read; 4 to 7 hold the planned
     * samples per channel, 8 the rate unit, 9 to 11 a 24-bit rate, 12 to 15 the actual samples and
     * 16 the channel count. The run fields are overwritten so that the data packets that follow
     * are sized and converted for the downloaded experiment.
     */
    private void downloadResHandler(byte[] recivedCmd,int datalen) {
        if (recivedCmd.length < 17 || recivedCmd.length < 17 + 2 * recivedCmd[16]) {
            return;
        }
        mDeviceDownloadHeader.mTheoreticalTotalNumOfSamplesPerChannel = (recivedCmd[4]&0xFF)<<24 | (recivedCmd[5]&0xFF)<<16 |
                (recivedCmd[6]&0xFF)<<8 | recivedCmd[7]&0xFF;
        mDeviceDownloadHeader.mSamplingRate.unit = EnumSamplingRateUnit.toEnum(recivedCmd[8]&0xFF);
        mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit = (recivedCmd[9]&0xFF)<<16 | (recivedCmd[10]&0xFF)<<8 | recivedCmd[11]&0xFF;
        m_CurrentRunSamplesPerUnit = mDeviceDownloadHeader.mSamplingRate.AmountOfSamplesPerUnit;
        m_CurrentRunRateUnit = mDeviceDownloadHeader.mSamplingRate.unit.getVal();

        mDeviceDownloadHeader.mActualTotalNumOfSamplesPerChannel = (recivedCmd[12]&0xFF)<<24 | (recivedCmd[13]&0xFF)<<16 |
                (recivedCmd[14]&0xFF)<<8 | recivedCmd[15]&0xFF;
        m_CurrentRunTotalNumberOfSamplesPerSensor = mDeviceDownloadHeader.mActualTotalNumOfSamplesPerChannel ;
        // Each channel adds exactly one sub-channel below, so in a download the sub-channel count
        // equals the channel count.
        m_CurrentRunTotalNumberOfChannels = recivedCmd[16];
        mDeviceDownloadHeader.removeAllConnectedSensorsFromList();

        int userChannel = 0;
        clearSubChannelsCount();
        for( int i = 0 ; i < m_CurrentRunTotalNumberOfChannels ; i++ ){
            int sensorVal = ((recivedCmd[17 +(2*i)]&0xFF)<<8)+(recivedCmd[18 +(2*i)]&0xFF);
            int sensorNumber;
            EnumSensorType sensorType = LabmatesHandler.getSensorType(EnumSensors.toEnum(sensorVal));
            // Serial sensors get a virtual id. Example: 0x1242 gives 0x1200 + 2 + 16 × 10 = 4770.
            if(sensorType == EnumSensorType.serial){
                sensorNumber =  getSerialSensorVirtualId((sensorVal&0xFF00),(sensorVal&3),(int)((sensorVal&0xC0)>>2) );
            }else{
                sensorNumber = sensorVal;
            }
            m_CurrentRunTotalNumberOfSubChannels++;
            userChannel++;
            mDeviceDownloadHeader.addConnectedSensor(userChannel,sensorNumber,sensorType.getVal(),1,0);
        }
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDownloadHeaderArrived, mDeviceDownloadHeader));
    }

    private void clearSubChannelsCount(){
        m_CurrentRunTotalNumberOfSubChannels = 0;
    }
    /**
     * Needs at least 15 bytes. A CRC32 of the whole payload identifies the status; when it matches
     * the stored one, the stored status is reused without parsing, but the sensor list is still
     * pushed and the callback still posted.
     */
    private void statusResHandler(byte[] recivedCmd, int datalen) {
        if (recivedCmd.length < 15) {
            return;
        }


        int crc = Utils.calculate_crc32(recivedCmd);

        boolean newStatusCommand = ((mDeviceStatus == null) || (crc != mDeviceStatus.getStatusCrc()));

        if (newStatusCommand) {
            byte calibTable = recivedCmd[1];


            // Bytes 2 to 4 and 6 to 8 are 24-bit big-endian values; bytes 5 and 10 to 13 are not
            // read.
            int dateTime = ((recivedCmd[2] & 0xff) << 16) + ((recivedCmd[3] & 0xff) << 8) + (recivedCmd[4] & 0xff);
            int cpuTemp = ((recivedCmd[6] & 0xff) << 16) + ((recivedCmd[7] & 0xff) << 8) + (recivedCmd[8] & 0xff);

            CDeviceStatus status = new CDeviceStatus(crc, recivedCmd[9], calibTable, dateTime, cpuTemp);
            byte NbrOfSensorsInTable = recivedCmd[14];
            // Rows start at byte 15, six bytes each: channel, 16-bit sensor id, an unread byte, a
            // gain byte and an offset byte. The length check stops at the first row whose last
            // byte is missing; ids with no known sensor info are skipped.
            for (int sensorTableIndex = 0; sensorTableIndex < NbrOfSensorsInTable
                    && 20 + (sensorTableIndex * 6) < recivedCmd.length; sensorTableIndex++) {
                // each sensors table line is 6 bytes long
                int tableMarker = (sensorTableIndex * 6);
                byte channel = (recivedCmd[15 + tableMarker]);
                int sensorId = (((recivedCmd[16 + tableMarker] & 0xff) << 8) + (recivedCmd[17 + tableMarker] & 0xff));
                final SensorParameters sensorInfo = LabmatesHandler.getSensorInfo(sensorId);
                if ( null == sensorInfo ) continue;

                Log.d("_STATUS_",sensorInfo.getSensorName());
                float gain = getCalibrationGain(recivedCmd[19 + tableMarker]);
                int offset = getCalibrationOffset(recivedCmd[20 + tableMarker]);


                // Sensor type 4 expands to one entry per displayed sub-channel, each with that
                // sub-channel's own id and type.
                if (sensorInfo.getSensorType() == 4) {
                    for(SensorSubChannelParameters sensor : sensorInfo.getSubChannels()){
                        if(sensor.getIsSensorDisplayed()) {
                            status.addConnectedSensor(mDeviceStatus, channel, sensor.getSensorId(), CSensorsInfo.getSensorInfo(sensor.getSensorId()).getSensorType(), gain, offset,sensor.getSubChannelNumber());
                        }
                    }
                }else{
                    status.addConnectedSensor(mDeviceStatus, channel, sensorId, sensorInfo.getSensorType(), gain, offset,0);
                }
            }
            mDeviceStatus = status;
        }
        // mDeviceStatus is non-null here, since the first full-length status always takes the
        // parse branch above and is stored.
        ChannelsPreferences.getInstance().setConnectedSensorsList(mDeviceStatus.getConnectedSensorList());
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onStatusArrived, mDeviceStatus));
    }

    private void setSensorRangeResHandler() {
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onsetSensorRangeArrived, null));
    }

    /**
     * Packets past the expected count are not stored; a stop is sent instead. Normal runs post one
     * onDataArrived per packet, while other modes post only after the last packet, so their data
     * builds up in the queue. Example: 400 bytes, 2 bytes per sample and 2 sub-channels give 100
     * values per channel.
     */
    private void dataPacketHandler(byte[] data, int datalen) {
        if (datalen > 0) {
            clear_readTimeOutWhileRunning();
            if (m_ExperimentDataHolder.isAllExpDataArrived()) {
                LabmatesHandler.getInstance().sendStop();
                return;
            }

            boolean isFirstDataPacket = dataArrivedCounter == 0;
            m_ExperimentDataHolder.addRecord(rawDataToValue(data, datalen, m_NumberOfBytesPerSample,
                    isFirstDataPacket, m_CurrentRunTotalNumberOfChannels, m_CurrentRunTotalNumberOfSubChannels));
            boolean wasLastPacket = m_ExperimentDataHolder.isAllExpDataArrived();
            if (wasLastPacket) {
                if (m_runMode == EnumRunMode.en_runSemiOffline) {//semi offline
                    mLoggerInterface.onExperimentTransferEnded();
                }
                int valuesPerChannel = datalen / (m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels);
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, valuesPerChannel));
            } else {
                if (m_runMode == EnumRunMode.en_runNormal) {
                    int valuesPerChannel = datalen / (m_NumberOfBytesPerSample * m_CurrentRunTotalNumberOfSubChannels);
                    addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, valuesPerChannel));
                }
                start_readTimeOutWhileRunning();
            }
        }
    }

    /**
     * Adds a permit only when none is available, so this method never raises the count above one.
     */
    private void notifyAckRecieved() {
        if (semaphore_cmdAck.availablePermits() == 0) {
            semaphore_cmdAck.release();
        }
    }

    void sendCallBack_firmwareUpdateStarted(int packetsAmount) {
        isUpdatingFirmware = true;
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateStarted, packetsAmount));
    }

    void sendCallBack_firmwareUpdateProgress(int packetsAmount) {
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateProgress, packetsAmount));
    }

    /**
     * Called from the firmware end state with the device's result.
     */
    void sendCallBack_firmwareUpdateFinished(boolean updateOk) {
        isUpdatingFirmware = false;
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onFirmwareUpdateFinished, updateOk));
    }

    void sendCallBack_enterDfuModeAcked() {
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onEnterDfuAck, null));
    }

    void sendCallBack_jumpFromBootToAppAcked() {
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onJumpFromBootToAppAck, null));
    }


    /**
     * Cancels the data timeout before queuing, so no timeout follows a failure already reported.
     */
    void onComFailed(final EnumCommFailedReason reason) {
        clear_readTimeOutWhileRunning();
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, reason));
    }

    /**
     * Turns one packet of raw samples into one float array per result in m_ExperimentResultsOrder.
     * Samples are interleaved by sub-channel, and dataArrivedCounter carries the position across
     * packets. Each sample goes through factory and user calibration and the sub-channel filter,
     * stored as views 9 and 10; after a full frame of all sub-channels, the converter computes the
     * views and each result's value is copied into slot index.
     */
    ArrayList<float[]> rawDataToValue(byte[] data, int datalen, final int numberOfBytes, boolean isFirst, int channels, int subChannels) {
        final CBlackBoxDataConverter blackBoxDataConverter = CBlackBoxDataConverter.getInstance();
        if(isFirst) {
            blackBoxDataConverter.activateGeneralMeasuringLedSequence(channels > 1, m_ExperimentResultsOrder);
        }
        byte d0;
        byte d1;
        float value2;
        int byteInex;
        int index = 0;
        // Bytes in one frame. Example: 2 sub-channels of 2 bytes give 4, so a 400-byte packet
        // holds 100 frames, and localPacketNbr counts frames already seen in the run.
        int totalPacketSize = subChannels * numberOfBytes;
        int numOfValues = datalen / totalPacketSize;
        int localPacketNbr = dataArrivedCounter / totalPacketSize;
        // Sub-channel of the next sample; nonzero only if an earlier packet ended partway through
        // a frame.
        int channelNbr = ((dataArrivedCounter % totalPacketSize) / numberOfBytes);

        ArrayList<float[]> allValue = getDataBuffersForPacket(m_ExperimentResultsOrder.size(), numOfValues );

        byteInex = 0;
        while (byteInex < (datalen)) {
            final CLabMateManager.SubChannelToSample curSubChannel = m_RunningSubChannels.get(channelNbr);
            d0 = data[byteInex+0];
            d1 = data[byteInex+1];
            value2 = getSampledValue(channelNbr, d0, d1);
            value2 = addFactoryGainAndOffset(curSubChannel.getConnectedSensorInfo(), value2);
            value2 = addUserGainAndOffset(curSubChannel.getConnectedSensorInfo(), value2);
            blackBoxDataConverter.m_SensorSubChannelsConvertedDataViews[curSubChannel.getChannelNumber()][curSubChannel.getSubChannelNumber()][9] = value2;
            value2 = (float) curSubChannel.filterData(value2);
            // store the filtered value
            blackBoxDataConverter.m_SensorSubChannelsConvertedDataViews[curSubChannel.getChannelNumber()][curSubChannel.getSubChannelNumber()][10] = value2;
            dataArrivedCounter += numberOfBytes;
            channelNbr = ((dataArrivedCounter % totalPacketSize) / numberOfBytes);

            // A wrap back to sub-channel 0 means a frame is complete.
            if (channelNbr == 0) {
                float freqInSec = getAmountOfSamplesPerSecond(m_CurrentRunRateUnit, m_CurrentRunSamplesPerUnit);
                // The frame number passed is the run-wide position: frames before this packet plus
                // frames done in it.
                blackBoxDataConverter.convertSampledValuesToViews(m_ExperimentResultsOrder, freqInSec, localPacketNbr + index, m_CheckResultBoundaries);
                for (int i = 0; i < m_ExperimentResultsOrder.size(); i++) {
                    if (m_ExperimentResultsOrder.get(i).isInternalSensor()) {
                        //for internal sensors put them in the internal sensors container as well
                        if (index == 0) {
                            // Internal sensor results are handed over once per packet, on the
                            // first frame, and their arrays are not written by this loop.
                            CInternalSensors.getInstance().addInternalSensorDataView(m_ExperimentResultsOrder.get(i).getSensorId(),
                                    numOfValues, allValue.get(i), m_ExperimentResultsOrder.get(i).getViewNumber());
                        }
                        continue;
                    }
                    final int channelNumber = m_ExperimentResultsOrder.get(i).getChannelNumber();
                    final int subChannelNumber = m_ExperimentResultsOrder.get(i).getSubChannelNumber();
                    // The view number comes from the sensor's view list, looked up by the result's
                    // own view index.
                    final int viewNumber = m_ExperimentResultsOrder.get(i).getConnectedSensorInfo().getSensorInfo().getView(m_ExperimentResultsOrder.get(i).getViewNumber()).getViewNumber();
                    allValue.get(i)[index] = blackBoxDataConverter.m_SensorSubChannelsConvertedDataViews[channelNumber][subChannelNumber][viewNumber];
                }
                index++;
            }

            byteInex += numberOfBytes;
        }

        return allValue;
    }

    /**
     * Applies the gain and offset from the status table only when the sensor is marked to use
     * logger values. Example: gain byte 0x85 and offset byte 0x85 give 1.05 and -5, so 1000
     * becomes 1045.
     */
    private float addFactoryGainAndOffset(ConnectedSensorParameters connectedSensorInfo, float value) {
        if(connectedSensorInfo == null || !connectedSensorInfo.getSensorInfo().isUsingLoggerCalibrationValues()){
            return value;
        }

        return (connectedSensorInfo.getCalibrationGain() * value + connectedSensorInfo.getCalibrationOffset());
    }

    /**
     * Otherwise the sample is decoded as 12-bit, unless the sensor id is one flagged as using
     * 16-bit data.
     */
    private float getSampledValue(final int channelNbr, byte d0, byte d1)
    {
        final ConnectedSensorParameters connectedSensorInfo = m_RunningSubChannels.get(channelNbr).getConnectedSensorInfo();
        final int sensorType = m_RunningSubChannels.get(channelNbr).getSensorType();
        // sensor types 3 and 1 always deliver 16 bit samples
        if (sensorType == 3 || sensorType == 1 || (connectedSensorInfo != null) && EnumSensors.isSensorUsing16bitData(connectedSensorInfo.getUserSensorId())) {
            return sampleToValue16bit(d0,d1);
        } else {
            return sampleToValue12bit(d0,d1);
        }
    }

    /**
     * Sensors in the list below, and any on an ISE adapter, keep the value unchanged; others get A
     * × value + B from their user calibration when they have one.
     */
    private float addUserGainAndOffset(ConnectedSensorParameters connectedSensorInfo, float value) {

        if (connectedSensorInfo != null) {
            EnumSensors userSensorId = connectedSensorInfo.getUserSensorId();
            if (connectedSensorInfo != null &&
                (userSensorId == EnumSensors.EN_OXYGEN_DO2_25_PERCENT ||
                 userSensorId == EnumSensors.DT_DROP_COUNTER ||
                 userSensorId == EnumSensors.EN_DT_DROP_COUNTER||
                 userSensorId == EnumSensors.DT_ROTARY_MOTION ||
                 userSensorId == EnumSensors.EN_DT_ROTARY_MOTION||
                 userSensorId == EnumSensors.DT_SMART_PULLEY||
                 userSensorId == EnumSensors.EN_SMARTPULLY||
                 userSensorId == EnumSensors.DT_SMART_PULLEY||
                 userSensorId == EnumSensors.EN_DT_SMART_PULLEY||
                connectedSensorInfo.isUsingISEAdapter())) {
                return value;
            }

            final CalibrationData calibrationData = connectedSensorInfo.getCalibrationData();
            if (calibrationData != null) {
                value = (float) (calibrationData.getUserCalibrationPointA() * value + calibrationData.getUserCalibrationPointB());
            }
        }
        return value;
    }


    void goodByeSentCallBack() {
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onGoodByeSent, null));
    }

    boolean isTriggerRun() {
        return m_IsTriggerModeRun;
    }

    /**
     * Cancels a pending data timeout message.
     */
    private void clear_readTimeOutWhileRunning() {
        mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
    }

    private void start_readTimeOutWhileRunning() {
        mHandler.removeMessages(MSG_DATA_PACKET_TIMEOUT);
    }

    boolean getIsExpRunning() {
        return isExpRunning;
    }

    void setExpRunning(boolean expRunning) {
        isExpRunning = expRunning;
    }

    /**
     * Runs when mHandler delivers a message; only the data timeout code causes any work.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DATA_PACKET_TIMEOUT:
                handleExperimentTimedOut();
                break;
        }
    }

    /**
     * Marks the experiment failed so HandleExperimentDataArrival ends the run after delivering
     * what is queued. In download mode with records queued, ending the download is left to the
     * callbacker; otherwise, or if the message could not be queued, it happens here. A
     * data-timeout failure is queued last in every mode.
     */
    private void handleExperimentTimedOut() {
        m_ExperimentDataHolder.setExperimentOk(false);

        switch (m_runMode) {
            case en_download:
            case en_runSemiOffline:
                mLoggerInterface.onExperimentTransferEnded();
                boolean endedByCallbacker = m_runMode == EnumRunMode.en_download && m_ExperimentDataHolder.getAvailableRecordsAmount() > 0;
                if (!addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onDataArrived, null)) || !endedByCallbacker) {
                    onDownloadEnded();
                }
                break;

            default:
                addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onRunEnded, null));
                break;
        }
        addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onComFailed, EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT));
    }

    /**
     * Tells the listener first, then starts the status timer with the argument 1.
     */
    private void onDownloadEnded() {
        mLoggerInterface.onDownloadEnded();
        LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);
    }

    /**
     * Returns 0 while no handshake has been parsed.
     */
    private double getFirmwareVersion() {
        double firmwareVersion;
        try {
            firmwareVersion = mLastDeviceHandShake.getFirmWareVersion_double();
        } catch (NullPointerException e) {
            firmwareVersion = 0;
        }
        return firmwareVersion;
    }

    /**
     * Bit 7 adds 1 and the low 7 bits add hundredths. Example: 0x85 gives 1.05, 0x05 gives 0.05.
     */
    private float getCalibrationGain(byte b1) {
        final float gain = (float) (((b1 & 0x80) == 0x80) ? 1 : 0) + (float) (b1 & 0x7F) / 100f;
        return gain;
    }

    /**
     * Bit 7 is the sign and the low 7 bits the size. Example: 0x85 gives -5, 0x05 gives 5.
     */
    private int getCalibrationOffset(byte b1) {
        final int offset = ((((b1 & 0x80) == 0x80) ? (-1) : 1) * (b1 & 0x7F));
        return offset;
    }
    private int getSerialSensorVirtualId(int mainSensor,int side,int subType){
        return mainSensor+side+(subType*10);
    }

    /**
     * Bit 7 clear: the byte is the length. Bit 7 set: the low 7 bits count units of 256. Example:
     * 0x05 gives 5, 0x83 gives 768.
     */
    int calcPacketLengthWithNewLogic(final byte b) {
        int temp = 0;
        if ((b & 0x80) == 0) {
            // bit 7 is 0 then normal buffer
            temp = b & 0xFF;
        } else {
            temp = (byte) (b & 0x7F);
            temp = temp << 8;
        }
        return temp;
    }
    /**
     * Converts a count per unit into a count per second: unit 0 is used as is, 1 is divided by 60,
     * 2 by 3600, and any other unit gives 0. Example: unit 1 with 120 gives 2.
     */
    float getAmountOfSamplesPerSecond(int sampPeriod, int samplingRate) {
        float result;
        switch (sampPeriod) {
            case 0:
                result = samplingRate;
                break;
            case 1:
                result = (float) samplingRate / (float) 60;
                break;
            case 2:
                result = (float) samplingRate / (float) (60 * 60);
                break;
            default:
                result = (float) 0;
        }
        return result;
    }

    /*********************************************
     * calculate the 12 bit ADC value.
     * the low 4 bits of byte 0 hold the upper 4 bits of the value,
     * byte 1 holds the lower 8 bits.
     * *******************************************/
    int sampleToValue12bit(byte b0, byte b1) {
        // Example: 0x1A 0x3C gives 0xA3C = 2620; the high nibble of byte 0 is dropped.
        return   ((b0 & 0x0F) << 8) + (b1 & 0xFF);  //return the adc value.
    }

    int sampleToValue16bit(byte b0, byte b1) {
        // Unsigned big-endian; 0xFF 0xFF gives 65535.
        return   ((b0 & 0xFF) << 8) + (b1 & 0xFF);  //return the adc value.
    }

    /**
     * Converted packets pass from the parsing thread through this queue to the callbacker thread,
     * and its counters decide when a run is complete.
     */
    private class ExperimentDataHolder {
        /**
         * Unbounded, so offline runs can hold every packet until the last one arrives.
         */
        private LinkedBlockingQueue<ArrayList<float[]>> m_ExperimentDataQueue = new LinkedBlockingQueue<>();
        private int m_RecordAddedCounter = 0;
        private boolean m_experimentOk = true;

        /**
         * Resets the counter and the ok flag; queued records stay.
         */
        private void clear() {
            m_experimentOk = true;
            m_RecordAddedCounter = 0;
        }

        void stopSendingDataAndClearDataQ() {
            m_ExperimentDataQueue.clear();
            clear_readTimeOutWhileRunning();
        }

        void addRecord(ArrayList<float[]> record) {
            m_ExperimentDataQueue.add(record);
            m_RecordAddedCounter++;
        }

        ArrayList<float[]> pollFirstRecord() {
            if (m_ExperimentDataQueue != null) {
                return m_ExperimentDataQueue.poll();
            }
            return null;
        }

        int getAvailableRecordsAmount() {
            return m_ExperimentDataQueue.size();
        }

        /**
         * Zero expected means no count is set yet, so this is never true then.
         */
        boolean isAllExpDataArrived() {
            return m_experimentExpectedTotalPacketsAmount != 0
                    && m_experimentExpectedTotalPacketsAmount == m_RecordAddedCounter;
        }

        /**
         * True when every expected packet was added and the callbacker has taken them all off the
         * queue.
         */
        boolean isAllExpDataArrivedAndSent() {
            return m_experimentExpectedTotalPacketsAmount == m_RecordAddedCounter
                    && getAvailableRecordsAmount() == 0;
        }

        boolean isExperimentOk() {
            return m_experimentOk;
        }

        void setExperimentOk(boolean experimentOk) {
            m_experimentOk = experimentOk;
        }
    }

}
