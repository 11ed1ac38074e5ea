/*
 * Routes events from the logger connection layer, internal sensors and the BLE-over-USB updater to
 * two listeners, and decides on each handshake whether the device needs a boot or firmware update.
 * Many events go to the connection listener while one is set and otherwise fall through to the
 * events listener, so connection setup takes precedence over normal event delivery. Update
 * decisions either send a command through the CLabMateManager or post one of the MSG_ codes to the
 * registered Handler, whose owner carries out the flashing. The last handshake and status are kept
 * so a later handshake can detect a device that stays in bootloader mode, and so a finished
 * firmware update can be followed by a jump from boot to application.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Implements three listener interfaces so that logger, internal-sensor and USB-accessory callbacks
 * all land on one object that holds the shared routing state.
 */
class CLabmateLogger implements I_LabMateLogger, I_InternalSensorsInterface, BleLabmateIIUpdater.IUsbCommunicationListener {

    private static final String TAG = CLabmateLogger.class.getName();


    /**
     * Message "what" codes posted to mHandler; the flash codes are posted with arg1 set to 1 when
     * the triggering handshake reported bootloader mode and 0 otherwise.
     */
    static final int MSG_LABMATE_OPEN_FAILED_ON_RECIVER = 1000;
    static final int MSG_START_LOGGER_DETECTION = 1001;
    static final int MSG_RECONNECT = 1002;
    static final int MSG_CONNECTION_ATTEMPT_FINISHED = 1003;
    static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW = 1004;

    static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO = 1005;

    static final int MSG_NEED_TO_FLASH_FW = 1006;
    static final int MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO = 1007;

    static final int MSG_SEND_STATUS_ALIVE_CMD = 1008;

    /**
     * When null, sendEmptyMsgDelayed drops messages silently, but the update methods call
     * mHandler.sendMessage directly, so a handler must be registered before any handshake can lead
     * to a flash message.
     */
    private Handler mHandler;

    private I_LabMateLogger m_loggerEventsListener;
    /**
     * While non-null this listener receives comm failures, status, internal-sensor init, stop acks
     * and update progress instead of the events listener, and a normal handshake triggers a status
     * request rather than being forwarded.
     */
    private ConnectionInitLogic m_loggerConnectionListener;
    /**
     * Previous handshake: compared with the next one to detect two bootloader handshakes in a row,
     * and read in OnFirmwareUpdateFinished to decide whether a jump command is needed.
     */
    private CDeviceHandShake m_lastDeviceHandshake;
    /**
     * Set on every status callback, including the null passed by resetStatus.
     */
    private CDeviceStatus m_latestLoggerStatus = null;
    private CLabMateManager mLabmateManager;
    /**
     * Static, so it gates the update path in onHandShakeArrived for every instance at once.
     */
    static boolean firmwareUpdateAllowed;
    /**
     * Both counters are set to zero at each run start.
     */
    int packetCounter = 0;
    int dataCounter =0;

    /**
     * A null handler leaves none registered; registerLoggerHandler can supply one later.
     */
    CLabmateLogger(Handler handler) {
        if (handler != null) {
            registerLoggerHandler(handler);
        }
    }

    /**
     * After clearing, the next bootloader handshake is not treated as a repeated bootloader
     * failure, because bootloaderFwVerFailure needs a stored previous handshake.
     */
    void clearLastDeviceHandshake() {
        m_lastDeviceHandshake = null;
    }

    void setLoggerConnectionListener(ConnectionInitLogic listener) {
        m_loggerConnectionListener = listener;
    }

    void setLoggerEventsListener(I_LabMateLogger listener) {
        m_loggerEventsListener = listener;
    }

    /**
     * Returns null when no manager has been set yet.
     */
    public BleDeviceWithRssi findBleDevice(String mac){
        if (mLabmateManager != null){
            return mLabmateManager.findBleDevice(mac);
        }
        return null;
    }

    void registerLoggerHandler(Handler handler) {
        mHandler = handler;
    }

    void unregisterLoggerHandler() {
        mHandler = null;
    }

    /**
     * A delay of zero or less sends at once; e.g. restartLoggerDetection passes 2500, so
     * MSG_START_LOGGER_DETECTION is delivered 2.5 s later on the handler's thread.
     */
    void sendEmptyMsgDelayed(int what, int delayMilliseconds) {
        if (mHandler != null){
            if (delayMilliseconds <= 0){
                mHandler.sendEmptyMessage(what);
            } else {
                mHandler.sendEmptyMessageDelayed(what, delayMilliseconds);
            }
        }
    }

    void setLabmateManager(CLabMateManager manager) {
        mLabmateManager = manager;
    }

    /**
     * The connection listener wins, so during connection setup the events listener never hears of
     * the failure.
     */
    @Override
    public void onComFailed(EnumCommFailedReason reason) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.onComFailed(reason);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onComFailed(reason);
        }
    }

    @Override
    public void onExperimentTransferEnded() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onExperimentTransferEnded();
        }
    }

    /**
     * The list is passed to recycleDataPacketBuffers right after the callback returns, so a
     * listener should copy any values it needs to keep instead of holding the list or its arrays.
     */
    @Override
    public void onDataPacketArrived(ArrayList<float[]> packetData, int packetNumber) {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onDataPacketArrived(packetData, packetNumber);
        }

        LabmatesHandler.recycleDataPacketBuffers(packetData);
    }

    @Override
    public void onDownloadEnded() {
        // Download end, run end and stop ack all set op code 1; only run start sets 2.
        LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onDownloadEnded();
        }
    }

    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader header) {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onDownloadHeaderArrived(header);
        }
    }

    @Override
    public void onGoodByeSent() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onGoodByeSent();
        }
    }

    /**
     * Re-detection is queued 2.5 s later through the handler rather than run inline, and does
     * nothing if no handler is registered.
     */
    private void restartLoggerDetection() {
        sendEmptyMsgDelayed(MSG_START_LOGGER_DETECTION, 2500);
    }


    /**
     * Creates the updater only once; the field is nulled again after a comm error or a finished
     * DFU program, which lets a later call create a fresh instance.
     */
    public void initializeBleFirmwareUpdate() {
        if (mBleLabmateIIUpdater != null){
            return;
        }
        Log.d( "_BLE_", "initializeBleFirmwareUpdate");
        mBleLabmateIIUpdater = BleLabmateIIUpdater.createInstance(LabmatesHandler.getInstance().getApplicationContext());
        // Registering this object routes the updater's USB callbacks into the onExternalAccessory
        // methods below.
        mBleLabmateIIUpdater.registerUsbCommunicationListener(this);
    }

    private BleLabmateIIUpdater mBleLabmateIIUpdater;
    @Override
    public void onExternalAccessoryUsbConnected() {
        Log.d( "_BLE_", "onExternalAccessoryUsbConnected");
        LabmatesHandler.getInstance().onExternalAccessoryUsbConnected();
    }

    @Override
    public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice device) {
        LabmatesHandler.getInstance().onExternalAccessoryUsbSetDeviceFailed(device);
    }

    /**
     * The DFU USB connection is delivered through notifyDeviceInDfuMode instead.
     */
    @Override
    public void onDfuModeConnected(UsbDeviceConnection deviceConnection) {
        // Not handled here.
    }

    @Override
    public void onExternalAccessoryCommError() {
        // Tears the updater down: BLE update attempts are switched off, this listener is
        // unregistered, the singleton is released and the field cleared; the handler is notified
        // whether or not an updater existed.
        if (mBleLabmateIIUpdater != null) {
            LabmatesHandler.getInstance().setTryBleUpdate(false);
            mBleLabmateIIUpdater.unRegisterUsbCommunicationListener(this);
            BleLabmateIIUpdater.getInstance().releaseInstance();
            mBleLabmateIIUpdater = null;
        }
        LabmatesHandler.getInstance().onExternalAccessoryCommError();
    }

    @Override
    public void onExternalAccessoryDfuProgramStarted(int packetCount) {
        LabmatesHandler.getInstance().onExternalAccessoryDfuProgramStarted(packetCount);
    }

    @Override
    public void onExternalAccessoryDfuProgramEnded(int err) {
        // Same teardown as a comm error, done whatever the error code, before passing err on.
        if (mBleLabmateIIUpdater != null) {
            LabmatesHandler.getInstance().setTryBleUpdate(false);
            mBleLabmateIIUpdater.unRegisterUsbCommunicationListener(this);
            BleLabmateIIUpdater.getInstance().releaseInstance();
            mBleLabmateIIUpdater = null;
        }
        LabmatesHandler.getInstance().onExternalAccessoryDfuProgramEnded(err);
    }

    @Override
    public void onExternalAccessoryDfuProgramProgress(int percent) {
        LabmatesHandler.getInstance().onExternalAccessoryDfuProgramProgress(percent);
    }

    @Override
    public void onExternalAccessoryMessage(String msg, int duration) {
        Log.d( "_BLE_", msg);
        LabmatesHandler.getInstance().onExternalAccessoryMessage(msg, duration);
    }

    @Override
    public void onExternalAccessoryNeedUpdate() {
        LabmatesHandler.getInstance().onExternalAccessoryNeedUpdate();
    }

    @Override
    public void onHandShakeArrived(CDeviceHandShake handShake) {
        Log.d("_DEBUG_", "handshake arrived. " +
                        "isInBoot:" + handShake.isInBootLoaderMode() +
                        " HW:" + handShake.getHardWareVersion_string() +
                        " FW:" + handShake.getFirmWareVersion() +
                        " Boot:" + handShake.getBootVersion() +
                        " isUpdateFirmwareRequired:" + handShake.isUpdateFirmwareRequired());

        // True only when the previous handshake and this one both report bootloader mode, e.g. a
        // device that was flashed but came back still in the bootloader.
        boolean bootloaderFwVerFailure = (m_lastDeviceHandshake != null ) && m_lastDeviceHandshake.isInBootLoaderMode() && handShake.isInBootLoaderMode();
        // Checked in order: update path when allowed and needed, then bootloader jump, then status
        // request during connection setup, else the handshake is forwarded; while a connection
        // listener is set the events listener does not receive handshakes.
        if (firmwareUpdateAllowed && isNeedToUpdateBootOrFw(handShake)) {
            float deviceBatteryLevel = CBattaryStatus.getInstance().getBatteryLevel();
            // The update proceeds only if the device is charging or its battery is at or above the
            // low-warning level; if not, and no connection listener is set, nothing happens beyond
            // storing the handshake.
            if (CBattaryStatus.getInstance().isCharging() || deviceBatteryLevel >= CBattaryStatus.getInstance().getLowBatteryWarningLevel()) {

                if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
                    updateBootAndFw_whileTesting(handShake, bootloaderFwVerFailure);
                }
                else {
                    updateBootAndFw(handShake, bootloaderFwVerFailure);
                }
            } else if (m_loggerConnectionListener != null){
                CBattaryStatus.getInstance().startMonitoringBattary();
                m_loggerConnectionListener.onPlugDeviceChargerForFwUpdateRequested();
            }
        } else if (handShake.isInBootLoaderMode()) {
            // Boot versions are parsed with Double.valueOf, which throws on a non-numeric string;
            // 1.27 and above get a jump-to-app command, and detection restarts 2.5 s later in both
            // cases.
            if (Double.valueOf(handShake.getBootVersion()) >= 1.27){
                mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
            }
            restartLoggerDetection();
        } else if (m_loggerConnectionListener != null) {
            // The status reply comes back through onStatusArrived to the same connection listener.
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_STATUS));
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onHandShakeArrived(handShake);
        }

        // Stored only after all decisions, so bootloaderFwVerFailure above always compares against
        // the previous handshake.
        m_lastDeviceHandshake = handShake;
    }

    @Override
    public void onRunEnded() {
        LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onRunEnded();
        }
    }

    @Override
    public void onRunStarted() {
        // Run start uses op code 2, and the packet and data counters start again from zero.
        LabmatesHandler.getInstance().setStatusTimerOpCode((short) 2);
        packetCounter =0;
        dataCounter = 0;
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onRunStarted();
        }
    }

    @Override
    public void onSetSensorRangeArrived() {
        // With retryOnSetRangeResult set, a range acknowledgement resends the run command instead
        // of notifying the listener.
        if (LabmatesHandler.getInstance().retryOnSetRangeResult) {
            LabmatesHandler.getInstance().sendRunCmd(null, false);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onSetSensorRangeArrived();
        }
    }

    @Override
    public void onShuttingDown() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onShuttingDown();
        }
    }

    @Override
    public void onStatusArrived(CDeviceStatus status) {

        // Stored before routing so getLatestLoggerStatus reflects it even if no listener is set.
        m_latestLoggerStatus = status;

        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.onStatusArrived(status);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onStatusArrived(status);
        }
    }

    /**
     * InternalSensorsInterface client event
     * */
    @Override
    public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> list) {
        if (m_loggerConnectionListener != null){
            m_loggerConnectionListener.onInternalSensorsInitialized(list);
        } else if (m_loggerEventsListener != null){
            m_loggerEventsListener.onInternalSensorsInitialized(list);
        }
    }

    @Override
    public void onSensorDataReady(EnumSensors sensorCode, int value, boolean autoRange) {
        if (m_loggerEventsListener != null){
            m_loggerEventsListener.onSensorDataReady(sensorCode, value, autoRange);
        }
    }

    @Override
    public void debugNotificationSignal(Object object) {
        if (m_loggerEventsListener != null){
            m_loggerEventsListener.debugNotificationSignal(object);
        }
    }

    @Override
    public void onInternalSensorsDataPacketArrived(ArrayList<float[]> packetData, int packetNumber) {
        // Internal-sensor packets take the external path, so buffer recycling applies to them too.
        onDataPacketArrived(packetData, packetNumber);
    }

    @Override
    public void onInternalSensorsExperimentEnded() {
        // Also sets status timer op code 1, as for an external run end.
        onRunEnded();
    }

    @Override
    public void onMateButtonPressed() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onMateButtonPressed();
        }
    }

    @Override
    public void onMateButtonReleased() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onMateButtonReleased();
        }
    }

    @Override
    public void onTestLoggerIIEnded(TestLoggerIIResult testResult) {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onTestLoggerIIEnded(testResult);
        }
    }

    @Override
    public void onStopAck() {
        LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
        if (m_loggerConnectionListener != null){
            m_loggerConnectionListener.onStopAck();
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onStopAck();
        }
    }

    @Override
    public void OnFirmwareUpdateStarted(int totalUpgradePackets) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.OnFirmwareUpdateStarted(totalUpgradePackets);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.OnFirmwareUpdateStarted(totalUpgradePackets);
        }
    }

    @Override
    public void OnFirmwareUpdateProgress(int percent) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.OnFirmwareUpdateProgress(percent);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.OnFirmwareUpdateProgress(percent);
        }
    }

    @Override
    public void OnFirmwareUpdateFinished(boolean success) {
        // A jump is needed only when the last handshake's boot version parses to exactly 1.31;
        // with no stored handshake it is false.
        boolean isJumpFromBootToAppCmdRequired = (m_lastDeviceHandshake != null ? Double.valueOf(m_lastDeviceHandshake.getBootVersion()) == 1.31 : false);
        // On success with boot 1.31 the finish is deferred: the jump command is sent and
        // onJumpFromBootToAppAck reports OnFirmwareUpdateFinished(true) when acknowledged; a
        // failure is always reported at once.
        if (isJumpFromBootToAppCmdRequired && success) {
            jumpedBecauseFirmwareUpdate = true;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
        } else {
            jumpedBecauseFirmwareUpdate = false;
            if (m_loggerConnectionListener != null) {
                m_loggerConnectionListener.OnFirmwareUpdateFinished(success);
            } else if (m_loggerEventsListener != null) {
                m_loggerEventsListener.OnFirmwareUpdateFinished(success);
            }
        }
    }

    @Override
    public void OnBootUpdateStarted(int totalUpgradePackets) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.OnBootUpdateStarted(totalUpgradePackets);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.OnBootUpdateStarted(totalUpgradePackets);
        }
    }

    @Override
    public void OnBootUpdateProgress(int percent) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.OnBootUpdateProgress(percent);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.OnBootUpdateProgress(percent);
        }
    }

    @Override
    public void OnBootUpdateFinished(boolean success) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.OnBootUpdateFinished(success);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.OnBootUpdateFinished(success);
        }
        // Detection restarts 2.5 s later whatever the result, so the device is re-examined with a
        // fresh handshake.
        restartLoggerDetection();
    }

    @Override
    public void onEnterDfuModeAcked() {
        // Unlike most events, both listeners are notified when both are set.
        if (m_loggerConnectionListener != null){
            m_loggerConnectionListener.onEnterDfuModeAcked();
        }
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onEnterDfuModeAcked();
        }
    }

    /**
     * Set only by OnFirmwareUpdateFinished and cleared when the matching jump acknowledgement is
     * consumed.
     */
    private boolean jumpedBecauseFirmwareUpdate = false;

    @Override
    public void onJumpFromBootToAppAck() {
        // An ack caused by a firmware update becomes a successful finish; any other ack goes only
        // to the events listener.
        if (jumpedBecauseFirmwareUpdate){
            jumpedBecauseFirmwareUpdate = false;
            if (m_loggerConnectionListener != null) {
                m_loggerConnectionListener.OnFirmwareUpdateFinished(true);
            } else if (m_loggerEventsListener != null) {
                m_loggerEventsListener.OnFirmwareUpdateFinished(true);
            }
        }else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onJumpFromBootToAppAck();
        }
    }

    @Override
    public void onTimingPacketArrived(CTimingInfo timingInfo) {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onTimingPacketArrived(timingInfo);
        }
    }

    @Override
    public void onTimingRunAcked() {
        if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onTimingRunAcked();
        }
    }

    /**
     * Gives the DFU USB connection to the connection listener first, otherwise to the events
     * listener.
     */
    void notifyDeviceInDfuMode(UsbDeviceConnection deviceConnection) {
        if (m_loggerConnectionListener != null) {
            m_loggerConnectionListener.onDfuModeConnected(deviceConnection);
        } else if (m_loggerEventsListener != null) {
            m_loggerEventsListener.onDfuModeConnected(deviceConnection);
        }
    }

    CDeviceHandShake getLatestLoggerHandshake() {
        return m_lastDeviceHandshake;
    }

    CDeviceStatus getLatestLoggerStatus() {
        return m_latestLoggerStatus;
    }

    /**
     * Order matters: no standalone connection means false even when forced; then force, then a
     * bootloader that flags a required update, return true.
     */
    private boolean isNeedToUpdateBootOrFw(CDeviceHandShake handshake) {
        if (!LabmatesHandler.getInstance().isStandAloneConnected()){
            return false;
        }

        if (LabmatesHandler.sForceDeviceUpdate){
            return true;
        }

        if (handshake.isInBootLoaderMode() && handshake.isUpdateFirmwareRequired()){
            return true;
        }

        double handshakeBootVersion = Double.valueOf(handshake.getBootVersion());
        double handshakeFirmwareVersion = Double.valueOf(handshake.getFirmWareVersion());

        // In testing mode any difference from the testing boot or firmware version means an
        // update, e.g. matching boot but different firmware returns true.
        if ( LabmatesHandler.m_IsTestingUpdateBootAndFwProcess)
        {
            if ( (handshakeBootVersion != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING ) ||
                    (handshakeFirmwareVersion != (CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING)) )
                return true;
            else
                return false;
        }

        // Otherwise an update is needed unless both parsed versions exactly equal the available
        // ones, e.g. boot equal but firmware lower gives true.
        return !((handshakeBootVersion == CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION) && (handshakeFirmwareVersion == CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION));
    }

    /**
     * Returns true when a command or message was issued and false only when the device is in
     * application mode with matching firmware.
     */
    private boolean updateBootAndFw(CDeviceHandShake handshake, boolean bootloaderFwVerFailure) {
        boolean inBoot = handshake.isInBootLoaderMode();
        double handshakeBootVersion = Double.valueOf(handshake.getBootVersion());
        double handshakeFirmwareVersion = Double.valueOf(handshake.getFirmWareVersion());
        boolean isEinstein = (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1);
        // Einstein tablets with boot 1.31 or older take the automatic DFU path, chosen by
        // bootloader state and version thresholds.
        if (isEinstein && handshakeBootVersion <= 1.31) {
            if (bootloaderFwVerFailure) {
                // A repeated bootloader handshake skips the jump logic and asks the handler to
                // flash without waiting for a hello.
                Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBoot ? 1 : 0, 0);
                mHandler.sendMessage(msg);
            } else {
                if (inBoot){
                    // In the bootloader, versions above 1.27 get ENTER_DFU_MODE, versions below
                    // 1.27 restart detection, and exactly 1.27 posts
                    // MSG_NEED_TO_FLASH_AUTO_DFU_FW; e.g. boot 1.30 enters DFU, boot 1.20
                    // re-detects.
                    boolean isJumpFromBootToAppCmdRequired = handshakeBootVersion > 1.27;
                    boolean deviceInBoot1_30 = handshakeBootVersion < 1.27;
                    boolean deviceInBoot1_31 = !isJumpFromBootToAppCmdRequired && !deviceInBoot1_30;
                    if (isJumpFromBootToAppCmdRequired){
                        mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                    } else if (deviceInBoot1_31){
                        Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBoot ? 1 : 0, 0);
                        mHandler.sendMessage(msg);
                    } else {
                        restartLoggerDetection();
                    }
                } else {
                    // In application mode, firmware 2.13 or above is told to enter DFU itself;
                    // e.g. 2.10 instead posts MSG_NEED_TO_FLASH_AUTO_DFU_FW with arg1 0.
                    boolean isJumpFromBootToAppCmdRequired = handshakeFirmwareVersion >= 2.13;
                    if (isJumpFromBootToAppCmdRequired){
                        mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                    } else {
                        Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBoot ? 1 : 0, 0);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } else if (isEinstein && (LabmatesHandler.sForceDeviceUpdate || handshakeBootVersion != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION)) {
            // Clearing the force flag first keeps the next handshake from forcing another update.
            LabmatesHandler.sForceDeviceUpdate = false;
            mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
        } else if (inBoot) {
            // Whether or not an update is flagged, a device in the bootloader gets
            // MSG_NEED_TO_FLASH_FW with arg1 1.
            if (handshake.isUpdateFirmwareRequired() || bootloaderFwVerFailure) {
                Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                mHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                mHandler.sendMessage(msg);
            }
        }
        else if (handshakeFirmwareVersion != CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION){
            // In application mode only a firmware version different from the available one
            // triggers a flash, with arg1 0.
            Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
            mHandler.sendMessage(msg);
        } else {
            return false;
        }
        return true;
    }

    protected void resetStatus() {
        // Routing null through onStatusArrived clears the stored status and passes null to
        // whichever listener is active.
        onStatusArrived(null);
    }


    /**
     * Testing counterpart of updateBootAndFw: skips the Einstein check, compares against the
     * testing versions, and never restarts detection.
     */
    private boolean updateBootAndFw_whileTesting(CDeviceHandShake handshake, boolean bootloaderFwVerFailure) {
        boolean inBoot = handshake.isInBootLoaderMode();
        double handshakeBootVersion = Double.valueOf(handshake.getBootVersion());
        double handshakeFirmwareVersion = Double.valueOf(handshake.getFirmWareVersion());
        if (handshakeBootVersion <= 1.31) {
            if (bootloaderFwVerFailure) {
                Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBoot ? 1 : 0, 0);
                mHandler.sendMessage(msg);
            } else {
                if (inBoot){
                    // Below 1.27 the handler is asked to flash without a hello; e.g. boot 1.20
                    // posts MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO, and 1.27 through 1.31 post
                    // MSG_NEED_TO_FLASH_FW.
                    boolean deviceInBoot1_30 = handshakeBootVersion < 1.27;
                    if (deviceInBoot1_30){
                        Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO, inBoot ? 1 : 0, 0);
                        mHandler.sendMessage(msg);
                    }
                    else {
                        Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                        mHandler.sendMessage(msg);
                    }


                } else {
                    // Same application-mode rule as the production path: firmware 2.13 or above
                    // enters DFU by command.
                    boolean isJumpFromBootToAppCmdRequired = handshakeFirmwareVersion >= 2.13;
                    if (isJumpFromBootToAppCmdRequired){
                        mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
                    } else {
                        Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBoot ? 1 : 0, 0);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } else {

            boolean Condition1 = LabmatesHandler.sForceDeviceUpdate;
            boolean Condition2 = (handshakeBootVersion != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING);


            // Boot newer than 1.31: force or any boot difference from the testing version enters
            // DFU and consumes the force flag.
            if ( Condition1 || Condition2) {
                LabmatesHandler.sForceDeviceUpdate = false;
                mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
            } else if (inBoot) {
                if (handshake.isUpdateFirmwareRequired() || bootloaderFwVerFailure) {
                    Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                    mHandler.sendMessage(msg);
                }
            } else if (handshakeFirmwareVersion != CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING){
                // Returns false only when the app-mode firmware already equals the testing
                // version.
                Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBoot ? 1 : 0, 0);
                mHandler.sendMessage(msg);
            } else {
                return false;
            }
        }
        return true;
    }


}
