package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import com.talvatra.lab_mate.CLabMateManager.CommandParameters;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Opens the logger's transport (USB, Bluetooth or BLE) and owns the SDK objects that talk to it:
 * the CLabmateLogger that routes the logger's events, the CLabMateManager that runs the protocol,
 * and the BleSupportManager. What happens to the transport is reported to LabmatesHandler; once a
 * transport is open, onLoggerConnectionFinished starts the handshake.
 */
class LabmateConnectionManager implements I_ConnectedBleCallbacks
{
	private static final int LABMATE_VID = 0x0483;
	private static final int LABMATE_PID = 0x5740;
	private static final int DFU_PID = 0xDF11;

	UsbDevice mUsbDevice;

	private final Context mContext;
	private Handler mMessageHandler;
	private final CLabmateLogger mLogger;
	private final CLabMateManager mLabMateManager;
	private BleSupportManager mBleSupportManager;
	private boolean mIsRunningOnlyInternalSensors = false;

	LabmateConnectionManager(Context context, Handler messageHandler)
	{
		mContext = context;
		mMessageHandler = messageHandler;
		mLogger = new CLabmateLogger(messageHandler);
		mLabMateManager = new CLabMateManager(mLogger, context);
		mLogger.setLabmateManager(mLabMateManager);
	}

	/**
	 * Power-cycles the tablet's internal logger, then pulses its reset line, and waits for it to
	 * boot. Returns false where the tablet has no such lines.
	 */
	static boolean resetInnerLogger()
	{
		if (writeGpio("/proc/gpio111", false))
			SystemClock.sleep(300);
		if (writeGpio("/proc/gpio111", true))
			SystemClock.sleep(300);
		boolean reset = writeGpio("/proc/gpio_reset", true);
		if (reset)
			SystemClock.sleep(300);
		writeGpio("/proc/gpio_reset", false);
		if (reset)
			SystemClock.sleep(3000);
		return reset;
	}

	private static boolean writeGpio(String file, boolean high)
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[] { (byte) (high ? '2' : '1'), ':', '0', '8', ':', '1', '8' });
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	static void recycleDataPacketBuffers(ArrayList<float[]> dataPacketBuffers)
	{
		CLabMateManager.recycleDataPacketBuffers(dataPacketBuffers);
	}

	void clean()
	{
		if (mBleSupportManager != null)
			mBleSupportManager.removeListener(this);
		mLabMateManager.clean();
	}

	void disconnect()
	{
		mLabMateManager.stopCom(true);
		mUsbDevice = null;
	}

	/**
	 * Sets up BLE when asked and the tablet has it, then opens the logger over USB. Returns
	 * whether BLE is supported.
	 */
	boolean initLabMate(Context context, boolean resetLogger, boolean bleSupport)
	{
		if (bleSupport && mBleSupportManager == null)
		{
			try
			{
				mBleSupportManager = new BleSupportManager(context, this);
				mLabMateManager.setBleSupportManager(mBleSupportManager);
			}
			catch (Exception e)
			{
				bleSupport = false;
			}
		}

		if (!getIsConncted())
		{
			if (resetLogger && LabmatesHandler.isEinsteinTablet())
				resetInnerLogger();
			if (!connectToUsbLogger(context, false))
			{
				if (!isWaitingUsbPermission())
					notifyComFailed(EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE);
				return bleSupport;
			}
		}
		LabmatesHandler.getInstance().onLoggerConnectionFinished();
		return bleSupport;
	}

	/**
	 * Opens the first LabMate attached over USB and starts talking to it. Returns false when none
	 * is attached or the user has yet to allow it.
	 */
	boolean connectToUsbLogger(Context context, boolean resetLogger)
	{
		if (resetLogger)
			resetInnerLogger();
		mLabMateManager.USB_connectToFirstLabmate();
		if (mLabMateManager.getConnectionType() != EnumConnectionType.eConnectedWithUsb)
			return false;
		mUsbDevice = findUsbDevice(LABMATE_PID);
		return true;
	}

	void connectToBluetoothDevice(String deviceName)
	{
		boolean connected = mLabMateManager.BT_connect_to_device(deviceName)
				&& mLabMateManager.startCom() == EnumCommFailedReason.COMM_OK;
		LabmatesHandler.getInstance().onBluetoothDeviceConnectionFinished(deviceName, connected);
		if (connected)
			LabmatesHandler.getInstance().onLoggerConnectionFinished();
	}

	void closeOtherBluetoothAndBleConnections()
	{
		if (mBleSupportManager != null)
			mBleSupportManager.closeCurrentBleConnection();
		EnumConnectionType connectionType = getConnectionType();
		if (connectionType == EnumConnectionType.eConnectedWithBlueTooth || connectionType == EnumConnectionType.eConnectedWithBle)
			mLabMateManager.stopCom(true);
	}

	private UsbDevice findUsbDevice(int productId)
	{
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (usbManager != null)
		{
			for (UsbDevice device : usbManager.getDeviceList().values())
			{
				if (device.getVendorId() == LABMATE_VID && device.getProductId() == productId)
					return device;
			}
		}
		return null;
	}

	/** True while a transport to the logger is open. */
	boolean getIsConncted()
	{
		return getConnectionType() != EnumConnectionType.eConnectedWithNone;
	}

	boolean isWaitingUsbPermission()
	{
		return CDeviceDetectionManager.sIsWaitingUsbPermission;
	}

	UsbDeviceConnection getUsbConnection()
	{
		return CSerialPort.getInstance().getUsbDeviceConnection();
	}

	/** True when the logger shows up as the STM32 DFU bootloader instead of itself. */
	boolean isDeviceOnDfuMode()
	{
		return findUsbDevice(DFU_PID) != null;
	}

	EnumConnectionType getConnectionType()
	{
		return mLabMateManager.getConnectionType();
	}

	void setConnectionType(EnumConnectionType connectionType)
	{
		mLabMateManager.setConnectionType(connectionType);
	}

	String getBTDeviceName()
	{
		return mLabMateManager.getBluetoothDeviceName();
	}

	BleSupportManager getBleSupportManager()
	{
		return mBleSupportManager;
	}

	BleDeviceWithRssi findBleDevice(String deviceName)
	{
		return mLabMateManager.findBleDevice(deviceName);
	}

	/** Queues the command for the logger; false when no logger is connected or it is refused. */
	boolean sendCommandToLabmate(CommandParameters command)
	{
		return getIsConncted() && mLabMateManager.SendCmd(command);
	}

	boolean sendHandShake()
	{
		return sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_HAND_SHAKE));
	}

	void addMessageToCallbackerThread(ThreadCallbackerMessage message)
	{
		mLabMateManager.addMessageToCallbackerThread(message);
	}

	void initBeforeRunExperiment(EnumRunMode runMode, boolean checkResultBoundaries, short numberOfSamplesPerPacket,
			int numberOfPackets, ArrayList<LabmatesHandler.ExperimentResultSingleData> experimentResults)
	{
		mIsRunningOnlyInternalSensors = false;
		mLabMateManager.initBeforeRunExperiment(runMode, checkResultBoundaries, numberOfSamplesPerPacket, numberOfPackets, experimentResults);
	}

	/** Starts a run on the tablet's own sensors alone; its packets reach the logger's listeners. */
	void startInternalSensorsExperiment(float timeInterval, int numberOfSamples)
	{
		mIsRunningOnlyInternalSensors = true;
		CInternalSensors internalSensors = CInternalSensors.getInstance();
		internalSensors.setInternalSensorsInterface(mLogger);
		internalSensors.startInternalSensorsTimer(timeInterval, numberOfSamples);
	}

	boolean getIsRunningOnlyInternalSensors()
	{
		return mIsRunningOnlyInternalSensors;
	}

	void setLoggerConnectionListener(ConnectionInitLogic listener)
	{
		mLogger.setLoggerConnectionListener(listener);
		if (listener != null)
			listener.attachTo(mLogger);
	}

	void setLoggerEventsListener(I_LabMateLogger listener)
	{
		mLogger.setLoggerEventsListener(listener);
	}

	Handler getMessageHandler()
	{
		return mMessageHandler;
	}

	void setMessageHandler(Handler messageHandler)
	{
		mMessageHandler = messageHandler;
	}

	void registerLoggerHandler(Handler handler)
	{
		mLogger.registerLoggerHandler(handler);
	}

	CDeviceHandShake getLatestLoggerHandshake()
	{
		return mLogger.getLatestLoggerHandshake();
	}

	CDeviceStatus getLatestLoggerStatus()
	{
		return mLogger.getLatestLoggerStatus();
	}

	void clearLastDeviceHandshake()
	{
		mLogger.clearLastDeviceHandshake();
	}

	void resetStatus()
	{
		mLogger.resetStatus();
	}

	void notifyComFailed(EnumCommFailedReason reason)
	{
		mLogger.onComFailed(reason);
	}

	void notifyDeviceInDfuMode(UsbDeviceConnection connection)
	{
		mLogger.notifyDeviceInDfuMode(connection);
	}

	int updateFirmware(boolean useBootLoaderToJumpToFwStandAlone)
	{
		return mLabMateManager.updateFirmware(useBootLoaderToJumpToFwStandAlone);
	}

	int updateFirmware_autoDFU(boolean useBootLoaderToJumpToFwStandAlone)
	{
		return mLabMateManager.updateFirmware_autoDFU(useBootLoaderToJumpToFwStandAlone);
	}

	boolean updateBootloader(Context context)
	{
		return mLabMateManager.updateBootloader(context);
	}

	// BLE transport events

	@Override
	public void onBleReceivedBytes(byte[] buffer)
	{
		// the protocol manager reads them
	}

	@Override
	public void onBleDeviceConnected(String deviceName)
	{
		setConnectionType(EnumConnectionType.eConnectedWithBle);
		mLabMateManager.startCom();
		LabmatesHandler.getInstance().onBleDeviceConnected(deviceName);
		LabmatesHandler.getInstance().onLoggerConnectionFinished();
	}

	@Override
	public void onBleDeviceDisconnected()
	{
		LabmatesHandler.getInstance().onBleDeviceDisconnected();
	}

	@Override
	public void onBleDeviceFailedToConnect(int errorCode)
	{
		LabmatesHandler.getInstance().onBleDeviceFailedToConnect(errorCode);
	}

	@Override
	public void onBleDevicesDiscovered(ArrayList<String> devices)
	{
		LabmatesHandler.getInstance().onBleDevicesDiscovered(devices, true);
	}

	@Override
	public void onBleSendBytesCompleted(boolean success)
	{
		// the protocol manager waits for it
	}
}
