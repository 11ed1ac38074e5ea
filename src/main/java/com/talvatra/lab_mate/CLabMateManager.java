/*
 * Runs one logger link over USB, classic Bluetooth or BLE. A reader thread, or the BLE receive
 * callback, copies incoming bytes into a shared cyclic buffer. A parser thread feeds that buffer
 * to the protocol handler. A sender thread drains a keyed command queue one command at a time,
 * waiting for an acknowledgement permit and resending on timeout. The buffer, handler, queue,
 * semaphores, threads and connection type are all static, so every instance shares them. A
 * transport must be set up before startCom, and stopCom tears the threads down. Firmware and
 * bootloader updates go through an asset-file updater, DFU callbacks or a bound service.
 */
package com.talvatra.lab_mate;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The three implemented interfaces route in Messenger replies from the update service
 * (handleMessage), BLE transport events (onBle*) and DFU progress (onDfuProgram*).
 */
@SuppressWarnings("deprecation")
public class CLabMateManager implements StaticHandlerFactory.IStaticHandler, I_ConnectedBleCallbacks, DfuProgram.OnDfuProgramListener {
    private static final String TAG = CLabMateManager.class.getName();

    /**
     * Written by the reader thread and the BLE callback, read by the parser thread and cleared by
     * the sender on STOP. clean() sets it to null, and the writers catch the NullPointerException
     * that follows.
     */
    private static volatile CCyclicBuffer m_CyclicBuffer;
    /**
     * Built in the constructor around the ack semaphore and the cyclic buffer, so acknowledgements
     * it detects surface as permits on semaphore_cmdSentUntilAck.
     */
    private static CBlackBoxProtocolHandler m_ProtocolHandler;
    public static final double EXTERNAL_BLE_LOGGER_CURRENT_FW_VERSION = 3.01;
    public static final double EXTERNAL_BLE_LOGGER_CURRENT_HW_VERSION = 1.03;
    
    //Hw versions
    private static final double HwLsb_labmateRev4 = 0.00;
    /**
     * These values are compared only with the fractional part of a hardware version, so 3.17 and
     * 5.17 both match 0.17, with a 1e-9 tolerance for floating-point error.
     */
    private static final double HwLsb_labmateRev5 = 0.01;
    private static final double HwLsb_labmateRev5_noSensors = 0.16;
    private static final double HwLsb_labmateRev6 = 0.02;
    private static final double HwLsb_labmateRev6_noSensors = 0.17;
    private static final double HwLsb_standAloneRev3_noSensors = 0.25;
    private static final double HwLsb_standAlone10InchRev1_noSensors = 0.40;
    
    //Sw versions
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I = 1.41;
    /**
     * getStandaloneFirmwareUpdateVersion and getStandaloneBootUpdateVersion pick one of these by
     * tablet type; any tablet type not listed there gets 0.
     */
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II = 0.01;
    private static final double INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I = 2.65;
    private static final double INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II = 1.29;
   

    /**
     * Computed once during class initialization, so the tablet type LabmatesHandler reports at
     * that moment fixes these values for the life of the process.
     */
    static final double STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION = getStandaloneFirmwareUpdateVersion();
    static final double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION = getStandaloneBootUpdateVersion();
    
    /**
     * Must stay declared above the FileProperties constants: static initializers run in textual
     * order, and those constants read this value. It is 1024 or 2048 depending on tablet type, and
     * 0 for other types.
     */
    private static final int MAX_PACKET_SIZE = getMaxPacketSize();
    
    /**
     * Holds the number of sends already made for the current command minus one. sendNextCommand
     * sets it to -1, and doCommandSendRetry increments it before every send, so the first send
     * runs with 0.
     */
    private static int mCmdResendingCounter;
    
    /**
     * Null until setBleSupportManager is called; writeToDevice uses it only when the connection
     * type is BLE.
     */
    private static BleSupportManager mBleSupportManager = null;
    /**
     * Created from this object by the factory, so messages posted to it reach handleMessage;
     * mMessenger wraps it as the replyTo for the update service.
     */
    private final StaticHandlerFactory.StaticHandler mHandler;
    private final Messenger mMessenger;

    private UsbInterface mUsbInterface;
	private UsbDeviceConnection mUsbConnection;
	private UsbEndpoint endpoint_write, endpoint_read;

	private Context mContext;
    /**
     * Static and read by every thread. BT_write and USB_write set it to eConnectedWithNone when
     * the link is gone, and the reader thread then reports COMM_FAILED_CONNECTION_LOSS on its next
     * pass.
     */
    private static EnumConnectionType mConnectionType = EnumConnectionType.eConnectedWithNone;

    //Streams
    private InputStream mInputStream;
    /**
     * Wraps mInputStream for Bluetooth reads. startCom treats it as null when no Bluetooth read
     * path exists, and the reader thread closes it and nulls it when it exits.
     */
    private BufferedInputStream mBufInputStream = null;
    private OutputStream mOutputStream;

    private ProcessResponseThread processResponseThread;
    /**
     * Static so the static writeToDevice can call BT_write or USB_write on the current reader
     * thread; null makes every write fail.
     */
    private static ConnectedThread comThread;
    /**
     * Volatile because the old sender's run loop compares itself with this reference to decide
     * whether it has been replaced.
     */
    private static volatile SendCommandsThread sSendCommandsThread;

    /**
     * Set and cleared by the service-connection callbacks; startBootloaderUpdateService binds only
     * while it is false.
     */
    private boolean mBound;

    //Bluetooth objects
    CDeviceDetectionManager mDevDetectMngr = null;
	/**
	 * Assigned by BT_connect_to_device; BT_initStreams takes both streams from it.
	 */
	BluetoothSocket mBluetoothSocket = null;

	//Thread related objects and const
	private static final int HELLO_CMD_MAX_RESENDING = 4;
	/**
	 * With a resend limit of n, a command is sent up to n + 2 times before failing. For n = 4:
	 * sends run with counters 0 through 5, and the timeout after the sixth send finds 5 > 4. For n
	 * = 0 the command goes out twice.
	 */
	private static final int SIMPLE_CMD_MAX_RESENDING = 4;
	private static final int SIMPLE_CMD_ACK_TIMEOUT = 750;
	private static final int SENSOR_RANGE_CMD_MAX_RESENDING = 1;
	private static final int SENSOR_RANGE_CMD_ACK_TIMEOUT = SIMPLE_CMD_ACK_TIMEOUT;
	private static final int RUN_CMD_MAX_RESENDING = 0;
	/**
	 * Integer arithmetic: 750 * 5 = 3750, and 3750 / 3 = 1250 ms.
	 */
	private static final int RUN_CMD_ACK_TIMEOUT = SIMPLE_CMD_ACK_TIMEOUT * 5 / 3;

	/**
	 * Used by every bootloader- and DFU-related command code in sendNextCommand, together with
	 * zero resends.
	 */
	private static final int BOOTLOADER_CMD_ACK_TIMEOUT = 8000;
	private static final int BOOT_LOADER_CMD_MAX_RESENDING = 0;


	private static final int TEST_LOGGER_II_CMD_MAX_RESENDING = 1;
	private static final int TEST_LOGGER_II_CMD_ACK_TIMEOUT = 20000;
	
	/**
	 * Millisecond timeouts for bulkTransfer reads. They also bound how long the reader thread can
	 * sit in a read before it rechecks its keep-running flag after cancel.
	 */
	private static final int USB_READ_TIMEOUT_EXP_RUNNING = 1500;
    private static final int USB_READ_TIMEOUT_EXP_NOT_RUNNING = 500;
    private static final int USB_WRITE_TIMEOUT = 1000;

    //Private commands objects
	private Semaphore semaphore_newDataArrived = new Semaphore(0);
	/**
	 * A permit here counts as the acknowledgement of the command in flight. It is drained before
	 * each new command so a late acknowledgement of the previous one is not mistaken for the new
	 * one.
	 */
	private static Semaphore semaphore_cmdSentUntilAck = new Semaphore(0);
	/**
	 * A single permit serializes writes to the device. In BLE mode it stays taken after
	 * writeToDevice returns and is released in onBleSendBytesCompleted.
	 */
	private static final Semaphore semaphore_writeCommand = new Semaphore(1);
	private static final Object m_CommandsArraySync = new Object();
	/**
	 * Access-ordered and keyed by command code, so at most one entry per code is pending. Putting
	 * an existing code replaces its parameters and moves it to the back. Example: pending RUN then
	 * STOP; queueing RUN again leaves STOP first and RUN with the new parameters second.
	 * takeCommand always removes the head.
	 */
	private static LinkedHashMap<EnumCommandCodes, CommandParameters> m_CommandsArray = new LinkedHashMap<EnumCommandCodes, CommandParameters>(10,(float) 0.75,
			true);


	/**
	 * Static, so each new instance replaces the logger interface used by every static path,
	 * including the acknowledgement and progress reports.
	 */
	private static I_LabMateLogger sLoggerInterface;
	
	//Firmware update related
	private int m_BtInputStreamBufferSize = 100000;
	/**
	 * Created lazily on the first asset-based firmware update and reused after that.
	 */
	private CBlackBoxFirmwareUpdater mFirmwareUpdater;
	/**
	 * Each entry names an asset file together with its length and version, and carries
	 * MAX_PACKET_SIZE. The testing branch of updateFirmware(boolean) picks one of these by boot
	 * flavour.
	 */
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_01 = new CBlackBoxFirmwareUpdater.FileProperties(60936L, 1458184278, "old_firmware_2_01.bin", 2.01, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_07 = new CBlackBoxFirmwareUpdater.FileProperties(62664L, -1621307592, "old_firmware_2_07.bin", 2.07, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_13 = new CBlackBoxFirmwareUpdater.FileProperties(63496L, -447980184, "old_firmware_2_13.bin", 2.13, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_25 = new CBlackBoxFirmwareUpdater.FileProperties(68764L, 1453564219, "old_firmware_2_25.bin", 2.25, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_31 = new CBlackBoxFirmwareUpdater.FileProperties(73020L, 1490294416, "old_firmware_2_31.bin", 2.31, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_49 = new CBlackBoxFirmwareUpdater.FileProperties(73576L, -13415622, "stand_alone_firmware_update_2_49.bin", 2.49, MAX_PACKET_SIZE);
    /**
     * Used by updateFirmware(). On the two tablet types checked in the private updateFirmware, the
     * method returns before any asset is opened, so this entry's length and name are not read
     * there.
     */
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinII = new CBlackBoxFirmwareUpdater.FileProperties(0L, 0, "einsteinTablet.dfu", INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinI = new CBlackBoxFirmwareUpdater.FileProperties(77220L, -1404230045, "stand_alone_rev3_ver_2_65.bin", INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I, MAX_PACKET_SIZE);
	private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_auto_dfu = new CBlackBoxFirmwareUpdater.FileProperties(54088L, -114421276, "stand_alone_firmware_update_auto_dfu.bin", 0.01, MAX_PACKET_SIZE);
	
	/**
	 * Equal to the normal values; they exist as separate names for the test update flow.
	 */
	static final double STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION;
	static final double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION;
	
	//Bootloader update related
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is wrapped so handleMessage can reply. replyTo on the registration
			// message lets the service's messages reach handleMessage through mMessenger. If the
			// send throws a RemoteException it is ignored, and mBound stays true.
			mService = new Messenger(service);
			mBound = true;
			
			try {
                // register this client at the update service
                Message msg = Message.obtain(null, 100);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing mBound lets a later startBootloaderUpdateService bind again.
			mService = null;
			mBound = false;
		}
	};
	private Messenger mService = null;
	
	/**
	 * Describes one sampled sub-channel, with an optional filter and the sensor information set
	 * after construction.
	 */
	static class SubChannelToSample
	{
		int getSubChannelNumber() {
			return m_SubChannelNumber;
		}

		int getChannelNumber() {
			return m_ChannelNumber;
		}
		
		int getSensorType()
		{
			return m_SensorType;
		}
		
		SubChannelToSample(int sensorChannel, int subChannelNumber, int sensorType)
		{
			m_ChannelNumber = sensorChannel;
			m_SubChannelNumber = subChannelNumber;
			m_SensorType = sensorType;
		}

		void setFilter(ButterWorthFilterFactory.ButterWorthFilter Filter)
		{
			m_filter = Filter;
		}
		
		void setConnectedSensorInfo(ConnectedSensorParameters sensorInfo)
		{
			m_ConnectedSensorInfo = sensorInfo;
		}
		
		ConnectedSensorParameters getConnectedSensorInfo()
		{
			return m_ConnectedSensorInfo;
		}
		
		/**
		 * Returns the sample unchanged while no filter has been set.
		 */
		double filterData(double dSampledValue)
		{
			if (m_filter == null)
			{
				return dSampledValue;
			}
 			return m_filter.filter(dSampledValue);
		}
		
		private final int m_ChannelNumber;
		private final int m_SubChannelNumber;
		private final int m_SensorType;
		private ButterWorthFilterFactory.ButterWorthFilter m_filter;
		private ConnectedSensorParameters m_ConnectedSensorInfo;
	}
	
	/**
	 * bitwiseEnabledSubChannels is a bit mask of the sub-channels to sample on this channel; the
	 * copy constructor copies all three values.
	 */
	static class SensorToSample
	{
		final int sensorChannel;
		final int sensorType;
		final int bitwiseEnabledSubChannels;
		
		SensorToSample(int i_sensorChannel, int i_sensorType, int i_bitwiseEnabledSubChannels)
		{
			sensorChannel = i_sensorChannel;
			sensorType = i_sensorType;
			bitwiseEnabledSubChannels = i_bitwiseEnabledSubChannels;
		}
        SensorToSample(SensorToSample sensorToCopy)
        {
            this (sensorToCopy.sensorChannel, sensorToCopy.sensorType, sensorToCopy.bitwiseEnabledSubChannels);
        }
	}
	
	/**
	 * The command code doubles as the queue key, so two commands with the same code never wait in
	 * the queue together.
	 */
	static class CommandParameters
	{
		EnumCommandCodes commandCode;
		
		@Override
		public String toString(){
			return commandCode.name();
		}
		
		CommandParameters(EnumCommandCodes i_commandCode)
		{
			commandCode = i_commandCode;
		}
	}

	static class CommandParameters_setSensorRange extends CommandParameters
	{
		final int sensorChannel;
		final short rangeId;

		CommandParameters_setSensorRange(int i_sensorChannel, int sensorType, int sensor_I_Id, int sensor_II_Id, int subChannelIndex) {
			super(EnumCommandCodes.COMMAND_CODE_SET_SENSOR_RANGE);
			sensorChannel = i_sensorChannel;
			// Packs the sensor type, both sensor ids and the sub-channel index into one short; see
			// getRangeId.
			rangeId = getRangeId(sensorType, sensor_I_Id, sensor_II_Id, subChannelIndex);
		}
	}

	static class CommandParameters_Buzzer extends CommandParameters
	{
		private final byte mOnPeriod;
		private final byte mOffPeriod;
		private final byte mRepetitions;

		CommandParameters_Buzzer(byte onPeriod, byte offPeriod, byte repetitions) 
		{
			super(EnumCommandCodes.COMMAND_CODE_BUZZER);
			mOnPeriod = onPeriod;
			mOffPeriod = offPeriod;
			mRepetitions = repetitions;
		}
		
		byte getOnPeriod() {
			return mOnPeriod;
		}

		byte getOffPeriod() {
			return mOffPeriod;
		}

		byte getRepetitions() {
			return mRepetitions;
		}
	}
	
	static class CommandParameters_LedSequence extends CommandParameters
	{
		private final byte mParticipatingLeds;
		private final LedSequence mRedSequence;
		private final LedSequence mGreenSequence;
		private final LedSequence mBlueSequence;

		CommandParameters_LedSequence(byte participatingLeds, LedSequence redSequence, LedSequence greenSequence, LedSequence blueSequence) 
		{
			super(EnumCommandCodes.COMMAND_CODE_LED_SEQUENCE);
			
			mParticipatingLeds = participatingLeds;
			
			// A null sequence is replaced by a default LedSequence, so the getters never return
			// null.
			mRedSequence = redSequence == null ? new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0) : redSequence;
			mGreenSequence = greenSequence == null ? new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0) : greenSequence;
			mBlueSequence = blueSequence == null ? new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0) : blueSequence;
		}
		
		byte getParticipatingLeds() {
			return mParticipatingLeds;
		}

		LedSequence getRedSequence() {
			return mRedSequence;
		}

		LedSequence getGreenSequence() {
			return mGreenSequence;
		}

		LedSequence getBlueSequence() {
			return mBlueSequence;
		}
	}
	
	static class CommandParameters_bootloader_info extends CommandParameters
	{
		private final long m_FileLength;
		private final double fileVersion;

		CommandParameters_bootloader_info(long i_fileLength, double i_fileVersion) {
			super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_INFO);
			m_FileLength = i_fileLength;
			fileVersion = i_fileVersion;
		}
		
		long getFileLength() {
			return m_FileLength;
		}

		double getFileVersion() {
			return fileVersion;
		}
	}

	static class CommandParameters_bootloader_dataPacket extends CommandParameters {
		byte[] m_buffer;
		int currentPacketNumber;
		
		CommandParameters_bootloader_dataPacket(byte[] i_buffer, int curPacketNum) {
			super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET);
			// Stores the caller's array reference as given; the caller must not reuse the array
			// while the packet is queued.
			m_buffer = i_buffer;
			currentPacketNumber = curPacketNum;
		}
	}
	
	/**
	 * Replaces the static cyclic buffer and protocol handler, which every instance shares. It must
	 * run before startCom, which uses both.
	 */
	CLabMateManager(I_LabMateLogger i_LoggerInterface, Context i_Context)
	{
		mContext = i_Context;
	    // Static field set from an instance constructor: the most recently constructed manager's
	    // logger receives every report.
	    sLoggerInterface = i_LoggerInterface;
	   
		mHandler = StaticHandlerFactory.create(this);
		// Dfu service client
		mMessenger = new Messenger(mHandler);
		
		m_CyclicBuffer = new CCyclicBuffer();
		m_ProtocolHandler = new CBlackBoxProtocolHandler(semaphore_cmdSentUntilAck, sLoggerInterface, m_CyclicBuffer);
	}

    /**
     * Returns null until setBleSupportManager has been called.
     */
    public BleDeviceWithRssi findBleDevice(String deviceAddress) {
        if (mBleSupportManager != null) {
            return mBleSupportManager.findBleDevice(deviceAddress);
        }
        return null;
    }

	private static short getRangeId(int sensorType, int sensor_I_Id, int sensor_II_Id, int subChannelIndex)
	{
		// Adds each value shifted into its own 2-bit slot. Example: type 1, ids 2 and 0,
		// sub-channel 1 gives 1 + 8 + 0 + 64 = 73. Values above 3 carry into the next slot,
		// because the parts are added, not masked.
		return (short) (sensorType + (sensor_I_Id << 2) + (sensor_II_Id << 4) + (subChannelIndex << 6));
	}
	
	void registerCRCForBootloader(int CalculatedCRC)
	{
		// The cast keeps only the low 16 bits of the calculated value.
		m_ProtocolHandler.setParams_BootloaderEnd_CmdToEinstein((short) CalculatedCRC);
	}
	
	private static double getStandaloneFirmwareUpdateVersion() {
		double nativeStandaloneFirmwareUpdateVersion = 0;
		// Any tablet type not matched by a case leaves the result at 0.
		switch (LabmatesHandler.getTabletType()) {
		case eEinstein1:
			nativeStandaloneFirmwareUpdateVersion = INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I;
			break;
		case eEinstein_2:
		case eEinstein_T_2:
			nativeStandaloneFirmwareUpdateVersion = INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II;
			break;
		default:
			break;
		}

		return nativeStandaloneFirmwareUpdateVersion;
	}
	
	private static double getStandaloneBootUpdateVersion() {
		double nativeStandaloneBootUpdateVersion = 0;
		switch (LabmatesHandler.getTabletType()) {
		case eEinstein1:
			nativeStandaloneBootUpdateVersion = INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I;
			break;
		case eEinstein_2:
		case eEinstein_T_2:
			nativeStandaloneBootUpdateVersion = INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II;
			break;
		default:
			break;
		}	
		
		return nativeStandaloneBootUpdateVersion;
	}
	
	private static int getMaxPacketSize() {
		int nativeMaxPacketSize = 0;
		// 1024 or 2048 bytes by tablet type, and 0 for any other type; the FileProperties
		// constants and updateFirmware's packet count use this value.
		switch (LabmatesHandler.getTabletType()) {
		case eEinstein1:
			nativeMaxPacketSize = 1024;
			break;
		case eEinstein_2:
		case eEinstein_T_2:
			nativeMaxPacketSize = 2048;
			break;
		default:
			break;
		}	
		return nativeMaxPacketSize;
	}		

	EnumConnectionType getConnectionType()
	{
		return mConnectionType;
	}

	void setConnectionType(EnumConnectionType i_ConnectionType)
	{
		mConnectionType = i_ConnectionType;
	}
	
	private void setInputStreamBufferSize(int i_bufferSize)
	{
		m_BtInputStreamBufferSize = i_bufferSize;
        // Replaces the wrapper around the current mInputStream; the reader thread reads only
        // through mBufInputStream.
        mBufInputStream = new BufferedInputStream(mInputStream, m_BtInputStreamBufferSize);
	}

	private boolean BT_initStreams()
	{
		// A null socket means BT_connect_to_device failed to open one.
		if (mBluetoothSocket == null)
			return false;

		try
		{
			mInputStream = mBluetoothSocket.getInputStream();
			
			// The input side is set up before the output side, so if getOutputStream fails the
			// input wrapper already exists while the connection type stays unchanged.
			setInputStreamBufferSize(m_BtInputStreamBufferSize);
        }
		catch (IOException e) 
		{
            e.printStackTrace();
            return false;
        }

		try
		{
			mOutputStream = mBluetoothSocket.getOutputStream();
		}
		catch (IOException e) 
		{
            e.printStackTrace();
            return false;
        }

		// Set only after both streams exist, because the reader thread switches on this value.
		setConnectionType(EnumConnectionType.eConnectedWithBlueTooth);
		return true;
	}

	@SuppressLint("NewApi")
	private boolean USB_initConnection(UsbDeviceConnection i_usbConnection, UsbInterface i_UsbInterface) {
		if ( i_UsbInterface != null && i_usbConnection != null)
		{
			// Endpoint 0 is used for writing and endpoint 1 for reading, so at least two endpoints
			// are required.
			if (i_UsbInterface.getEndpointCount() < 2)
				return false;

			endpoint_write = i_UsbInterface.getEndpoint(0);
			endpoint_read = i_UsbInterface.getEndpoint(1);
			
			mUsbConnection = i_usbConnection;
			mUsbInterface = i_UsbInterface;
			
			setConnectionType(EnumConnectionType.eConnectedWithUsb);
			
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	@SuppressLint("NewApi")
	private boolean USB_endConnection() {
	
	    // releaseInterface and close exist only from this API level; below it only the endpoints
	    // and the connection type are reset.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			if (mUsbInterface!=null) {
				mUsbConnection.releaseInterface(mUsbInterface);
				mUsbInterface = null;
			}

			if (mUsbConnection!=null) {
				mUsbConnection.close();
				mUsbConnection = null;
			}
		}
	    
		if (endpoint_write!=null) {
			endpoint_write = null;
		}
	    
		if (endpoint_read!=null) {
			endpoint_read = null;
		}

		// Resets the connection type so the reader thread reports a connection loss on its next
		// pass.
		if (mConnectionType!=null) {
			setConnectionType(EnumConnectionType.eConnectedWithNone);
		}

		//Unregister the receiver from when the USB is permitted.
		if ((mDevDetectMngr!=null) && (mContext!=null)) {
			mDevDetectMngr.unRegsiterUsbReceiver(mContext);
		}
		
		return true;
	}

	boolean USB_useConnectedDevice(UsbDeviceConnection i_usbConnection, UsbInterface i_UsbInterface) {

	    boolean isOk = USB_initConnection(i_usbConnection, i_UsbInterface);
	    // Returns the result of USB_initConnection unchanged.
	    return isOk ? true : false;
	}

	boolean USB_connectToFirstLabmate(){		
		// The detection manager is created lazily and kept for later USB and Bluetooth use.
		if (mDevDetectMngr==null) {
			mDevDetectMngr = new CDeviceDetectionManager();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			EnumLoggerMode mode = mDevDetectMngr.tryOpenAsUsbHost(mContext, this);
			
			// Only the black-box logger mode leads to a connection; any other mode returns false
			// without starting threads.
			if (mode == EnumLoggerMode.en_blackBoxLogger) {
				USB_useConnectedDevice(mDevDetectMngr.getUsbDeviceConnection(), mDevDetectMngr.getUsbInterface());
			    startCom();
			    return true;
			}
		}
		return false;			
	}

	EnumCommFailedReason startCom() {
	    // BLE needs no stream or USB handle here. Every other connection type needs a buffered
	    // Bluetooth stream or an open USB connection.
	    if (mConnectionType != EnumConnectionType.eConnectedWithBle)
	    {
    		if (mBufInputStream == null)
    		{
    		    if (mUsbConnection == null)
            		    	return EnumCommFailedReason.COMM_FAILED_START_COM_CONNECTION_NULL;
    		}
		}
		
	    // Uses the same monitor as the reader thread's exit block. An old reader that exits while
	    // this block runs sees comThread already replaced, so it leaves the stream alone.
	    synchronized (this)
	    {
	    // Stops any running threads without closing the transport, so a restart reuses the current
	    // link.
	    stopCom(false);
	    
	    // Clears parser state and buffered bytes before the new reader starts writing.
	    m_ProtocolHandler.resetStateAndCyclicBuffer();
	    
	    try
	    {
	    		processResponseThread = new ProcessResponseThread();
	    		processResponseThread.start();
	    	
	    		comThread = new ConnectedThread();
	    		comThread.start();
	    }
	    catch (Exception e)
	    {
	    		e.printStackTrace();
	    }
	    }
	    
	    if (sSendCommandsThread != null)
	    {
	    		sSendCommandsThread = null;
	    }
	    
	    // Started after the reader threads exist, because writeToDevice fails while comThread is
	    // null.
	    sSendCommandsThread = new SendCommandsThread();
	    sSendCommandsThread.start();

	    // Callback threads start last, after the threads that feed them.
	    m_ProtocolHandler.startCallBackerThreads();

		return EnumCommFailedReason.COMM_OK;
	}

	void stopCom(boolean i_shouldAlsoCloseStreams) {
	    
		// Shutdown runs downstream first: callbacks, then the parser, then the sender, then the
		// reader.
		m_ProtocolHandler.stopCallBackerThreads();
		
		if (processResponseThread != null)
        {
	        processResponseThread.cancel();
	        processResponseThread.interrupt();
            processResponseThread = null;
        }
		
		if (sSendCommandsThread != null)
		{
			sSendCommandsThread.cancel();
			sSendCommandsThread.interrupt();
			sSendCommandsThread = null;
		}
		
		if (comThread != null)
		{
			comThread.cancel();
			comThread.interrupt();
            comThread = null;
		}
		
		// With true the transport is also closed and the connection type is reset; startCom then
		// needs a fresh BT_connect_to_device or USB setup.
		if (i_shouldAlsoCloseStreams) {
		    if (this.mUsbConnection != null) {
					USB_endConnection();
				}
		    if (this.mBluetoothSocket != null && mConnectionType == EnumConnectionType.eConnectedWithBlueTooth) {
		    	CSerialPort.getInstance().closeBluetoothSocket();
		    }
		    
		    this.mInputStream = null;
			this.mOutputStream = null;
			
			setConnectionType(EnumConnectionType.eConnectedWithNone);
		}
	}
	
	private class ConnectedThread extends Thread
	{
		boolean b_keepRunning = true;

		@SuppressLint("NewApi")
        public void run()
		{
			setPriority(Thread.MAX_PRIORITY);
			setName("ConnectedThread");
			
			EnumCommFailedReason errId = EnumCommFailedReason.COMM_OK;
			// Sized like the Bluetooth stream buffer, 100000 bytes unless setInputStreamBufferSize
			// changed it; USB reads use the same length.
			byte[] buffer = new byte[m_BtInputStreamBufferSize];
			int numberOfBytesRead = 0;

			while (b_keepRunning)
			{
				// Each pass makes one read for the current connection type; for BLE the loop reads
				// nothing.
				switch (mConnectionType)
				{
				case eConnectedWithBle:
	                //onBleReceivedBytes callback will handle this case
	                break;
                    
				case eConnectedWithBlueTooth:
					try
					{
				        numberOfBytesRead = mBufInputStream.read(buffer, 0, buffer.length);
					}
					catch (IOException e)
					{
						errId = EnumCommFailedReason.COMM_FAILED_BUFFER_INVALID;
						break;
					}
					break;
					
				case eConnectedWithUsb:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				    {
						try 
						{
						    // While an experiment runs, reads wait 1500 ms; otherwise they wait
						    // 500 ms.
						    if (m_ProtocolHandler.getIsExpRunning())
					        {
					            if (m_ProtocolHandler.currentExp_TimeUntilNextSampleInSec < 10f)
				                {
				                    numberOfBytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, buffer.length, USB_READ_TIMEOUT_EXP_RUNNING);
				                }
				                else
				                {
				                    numberOfBytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, buffer.length, USB_READ_TIMEOUT_EXP_RUNNING);
				                }
					        }
						    else
						    {
						        numberOfBytesRead = mUsbConnection.bulkTransfer(endpoint_read, buffer, buffer.length, USB_READ_TIMEOUT_EXP_NOT_RUNNING);
						    }
						}
						catch (NullPointerException e) 
						{
							// A connection cleared by another thread during the read is treated as
							// a read of zero bytes.
							e.printStackTrace();
                            numberOfBytesRead = 0;
						}
					}
					else
					{
						errId = EnumCommFailedReason.COMM_FAILED_INSUFFICIENT_API_LEVEL;
					}
					break;
				
				case eConnectedWithNone:
					errId = EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS;
					break;
					
				default:
					errId = EnumCommFailedReason.COMM_FAILED_UNKNOWN_CONNECTION_TYPE;
				}

				if (errId == EnumCommFailedReason.COMM_OK)
                {
                    // Only positive counts are stored, so a timeout (0) or end of stream (-1) adds
                    // nothing to the buffer.
                    if (numberOfBytesRead > 0)
                    {
                        try
                        {
                            // writeData returns an error code that decides whether the next pass
                            // reports a failure. A NullPointerException means clean() removed the
                            // buffer, and the thread stops.
                            errId = m_CyclicBuffer.writeData(numberOfBytesRead, buffer);
                        }
                        catch (NullPointerException e) 
                        {
                            b_keepRunning = false;
                            continue;
                        }
                        // At most one permit stays pending. The parser consumes everything
                        // available on each wake, so one permit covers any number of writes made
                        // before it runs.
                        if (semaphore_newDataArrived.availablePermits()==0)
                        {
                            semaphore_newDataArrived.release();
                        }
					}
				}
				else
				{
					// After cancel, failures are not reported, so an intended stop does not look
					// like a communication error.
					if (b_keepRunning)
					{
						Log.e("ConnectedThread", "calling onComFailed() - reason: "  + errId);
						m_ProtocolHandler.onComFailed(errId);
						// Buffer, connection-loss and unknown-type errors end the loop; any other
						// error is reported again on each later pass.
						switch (errId)
						{
						    case COMM_FAILED_BUFFER_INVALID:
						    case COMM_FAILED_CONNECTION_LOSS:
						    case COMM_FAILED_UNKNOWN_CONNECTION_TYPE:
						        Log.e("ConnectedThread", "Closing the thread due to fatal comm error");
						        b_keepRunning = false;
						        break;

							default:
								break;
						}
					}
				}
			}
		
	        // After the current reader thread exits, the buffered stream is gone. A later startCom over Bluetooth
	        // fails the stream check until BT_initStreams runs again.
	        synchronized (CLabMateManager.this)
	        {
	        if (mBufInputStream != null && (comThread == this || comThread == null))
	        {
	            try
	            {
	                mBufInputStream.close();
	                mBufInputStream = null;
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        }		
		}

		boolean BT_write(byte[] buffer)
		{
            // A disconnected socket marks the connection as none, which the reader thread then
            // reports as a connection loss.
            if (mBluetoothSocket.isConnected())
            {
                try
                {
                    mOutputStream.write(buffer);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            setConnectionType(EnumConnectionType.eConnectedWithNone);
            return false;			
		}
		
		@SuppressLint("NewApi")
        boolean USB_write(byte[] buffer)
		{
			// Requires both an open connection and a non-null serial from it; otherwise the
			// connection is marked as none.
			if (mUsbConnection != null && mUsbConnection.getSerial()!=null)
			{
				int retryCount=3;
				int bytesSent=-1;
				
				// Retries only while bulkTransfer reports a negative result, at most 3 times. A
				// partial write is not retried. Example: a 20-byte buffer with 12 bytes sent stops
				// the loop, and the method returns false.
				for(int k=0; k<retryCount; k++)
				{					
				    try
				    {
				        bytesSent = mUsbConnection.bulkTransfer(endpoint_write, buffer, buffer.length, USB_WRITE_TIMEOUT);
				    }
				    catch (NullPointerException e)
				    {
				        return false;
				    }
				    
				    if (bytesSent>=0)
				    {
				        break;
				    }
				}
				
				if(bytesSent!=buffer.length)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			
			setConnectionType(EnumConnectionType.eConnectedWithNone);
			return false;
		}
		
		void cancel()
		{
			// Besides the flag, the interrupt cuts short a blocking Bluetooth read; a USB read
			// ends at its timeout.
			b_keepRunning = false;
			interrupt();
		}
	}

	/**
	 * Formats each byte as two lowercase hex digits and a trailing space.
	 */
	public static String getHexString(byte[] b) {
		String result = "";
        try
        {
            for (int i = 0; i < b.length; i++) 
            {
              // Adding 0x100 forces three hex digits, and substring(1) drops the leading one.
              // Example: 0x0A gives 266, so "10a" becomes "0a"; byte -1 masks to 255, so "1ff"
              // becomes "ff".
              result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ) + " ";
            }
        }
        catch (Throwable e)
        {
        }
		
		return result;
	}
	
	/**
	 * All its state is static, so the acknowledgement path, which runs outside this thread in BLE
	 * mode, can read the timeout, the current command and the in-progress flag.
	 */
	private static class SendCommandsThread extends Thread
	{
		static private int mAckTimeout = 0;
		static private int mCommandMaxResendings = 0;

		/**
		 * Static, so it is shared with handleSendCommandResult, which ignores send results once it
		 * turns false.
		 */
		static private boolean mKeepRunning = true;
		
		static private final Object mCommandToSendSyncObject = new Object();
		static private boolean mCommandInProgress = false;
		static private CommandParameters mCommandToSend;

		private static final String TAG_SendCommandsThread = SendCommandsThread.class.getName();
		private static final int SLEEP_BETWEEN_COMMANDS_POLLING = 200; // 0.2 sec

		public void run()
		{
			setName(TAG_SendCommandsThread);
			mKeepRunning = true;
			mCommandInProgress = false;
			
			// run sets the static flag back to true, which an older thread could also see. The
			// identity check makes that older thread exit once startCom has installed a new one.
			while (mKeepRunning && sSendCommandsThread == this) 
			{
				if (!mCommandInProgress) 
				{
					sendNextCommand();
				}
				else 
				{
					m_CommandsArray.size();
				}
			
				// Sleep before polling for the next command
				try {
					Thread.sleep(SLEEP_BETWEEN_COMMANDS_POLLING);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		void cancel()
		{
			// Clearing the queue here means commands queued before a stop are never sent after a
			// restart.
			mKeepRunning = false;
			synchronized(m_CommandsArraySync)
			{
				m_CommandsArray.clear();
			}
			
			// Interrupts whichever thread is currently installed, which ends its poll sleep early.
			sSendCommandsThread.interrupt();
		}
		
		private void sendNextCommand()
		{
			// The lock is held for the whole send. For Bluetooth and USB that includes the
			// acknowledgement wait and any resends, because writeToDevice calls
			// handleSendCommandResult on this same thread.
			synchronized (mCommandToSendSyncObject) 
			{
				mCommandToSend = takeCommand();
				if (mCommandToSend != null)
				{
					mCommandInProgress = true;
					
    					switch (mCommandToSend.commandCode)
    					{
    					    case COMMAND_CODE_RUN:
    					        // Prepares the data converter before the RUN command goes out.
    					        CBlackBoxDataConverter.getInstance().init_dataConvertionBeforeRun();
    	                    
    							mAckTimeout = RUN_CMD_ACK_TIMEOUT;
    							mCommandMaxResendings = RUN_CMD_MAX_RESENDING;
    							break;
    							
    					    case COMMAND_CODE_TEST_LOGGER_II:
    					        mAckTimeout = TEST_LOGGER_II_CMD_ACK_TIMEOUT;
                                mCommandMaxResendings = TEST_LOGGER_II_CMD_MAX_RESENDING;
                                break;

							case COMMAND_CODE_BOOTLOADER_INFO:
							case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
							case COMMAND_CODE_ENTER_DFU_MODE:

							case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
							case COMMAND_CODE_BOOTLOADER_END:
							case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
								mAckTimeout = BOOTLOADER_CMD_ACK_TIMEOUT;
								mCommandMaxResendings = BOOT_LOADER_CMD_MAX_RESENDING;
								break;
    					    
    						case COMMAND_CODE_SET_SENSOR_RANGE:
    							mAckTimeout = SENSOR_RANGE_CMD_ACK_TIMEOUT;
    							mCommandMaxResendings = SENSOR_RANGE_CMD_MAX_RESENDING;
    	                        break;
    							
    						case COMMAND_CODE_HAND_SHAKE:
    							mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
    							mCommandMaxResendings = HELLO_CMD_MAX_RESENDING;
    							break;
    							
    						case COMMAND_CODE_STOP:
	                            mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
	                            mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING;
	                            
	                            try
	                            {
	                            		// Bytes still buffered from before STOP are discarded. The
	                            		// parser sees the cleared flag and restarts the protocol
	                            		// state machine.
	                            		m_CyclicBuffer.clearCyclicCBuffer();
	                            }
	                            catch (NullPointerException e)
	                            {
	                                
	                            }
	                            break;
    	                        
    						default:
    							mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
    							mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING;
    							break;
					}
					
					// Resets the permit count and the send counter for the new command; see the
					// notes on both fields.
					semaphore_cmdSentUntilAck.drainPermits();
					mCmdResendingCounter = -1;
					
					doCommandSendRetry();
				}
			}
		}	
		
		private static void doCommandSendRetry() 
		{
			// Reached after a failed acknowledgement wait; once the limit is passed, every queued
			// command is dropped with the in-flight one.
			if (mCmdResendingCounter > mCommandMaxResendings)  
			{
				synchronized (m_CommandsArraySync) 
				{
					m_CommandsArray.clear();
				}
				
				m_ProtocolHandler.onComFailed(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT);
				mCommandInProgress = false;				
			}
			else
			{
				int prevCmdResendingCounter = mCmdResendingCounter;
				
				// Re-entrant for the sending thread, which already holds this lock through
				// sendNextCommand and handleSendCommandResult. The BLE callback thread waits here
				// until the sender releases the lock.
				synchronized (mCommandToSendSyncObject)
				{
					if (mCommandToSend != null)
					{
						mCmdResendingCounter++;
						
						sendCmd(mCommandToSend);
					}
				}
			}
		}
		
		private static void sendCmd(CommandParameters i_CommandToSend)
	    {
		    byte[] bytesToSend = m_ProtocolHandler.getCommandBuffer(i_CommandToSend);
			// getHexString tolerates null, so the log line is safe before the null check.
			Log.d("_CMD_", getHexString(bytesToSend));
		    if (bytesToSend != null)
		    {
	            // Before any handshake, every command is written. In bootloader mode, only
	            // bootloader-related commands are written. A goodbye triggers the handler's
	            // goodbye callback once its write succeeds.
	            if (!CBlackBoxProtocolHandler.isCmd_Hello(i_CommandToSend))
	    		{
	    			if (m_ProtocolHandler.mLastDeviceHandShake == null)
	    			{
	    			    writeToDevice(bytesToSend, CBlackBoxProtocolHandler.isCmd_GoodBye(i_CommandToSend));
	    			}
	    			else
	    			{
	    				if (m_ProtocolHandler.mLastDeviceHandShake.isInBootLoaderMode())
	    				{
	    					if (CBlackBoxProtocolHandler.isCmdBootloaderRelated(i_CommandToSend) )
	    					{
	    						writeToDevice(bytesToSend, false);
	    					}
	    					// else the rest are ignored
	    				}
	    				else
	    				{
	    			    	writeToDevice(bytesToSend, CBlackBoxProtocolHandler.isCmd_GoodBye(i_CommandToSend));
	    				}
	    			}
	    		}
	            else
	    		{
                    //means isCmd_Hello
                    writeToDevice(bytesToSend, false);
	    		}
		    }
	    }
	}

	private static void writeToDevice(byte[] i_buffer, boolean bServerCmdGoodBye)
    {
        boolean bCmdSentSuccessfully = false;
        
	    try
	    {
            // An interrupted wait is reported as a failed send.
            semaphore_writeCommand.acquire();
		}
	    catch (InterruptedException e)
	    {
	        e.printStackTrace();
	        handleSendCommandResult(false);
	        return;
	    }

		// Without a reader thread there is no writer object, so the send fails and the permit is
		// given back.
		if (comThread == null)
		{
	        semaphore_writeCommand.release();
			handleSendCommandResult(false);
			return;
		}

		switch (mConnectionType)
		{
		case eConnectedWithBle:
			//will have to wait for the onBleSendBytesCompleted callback
			mBleSupportManager.writeBytes(i_buffer);
			// Returns with the write permit still taken; onBleSendBytesCompleted releases it and
			// reports the result.
			return;

		case eConnectedWithBlueTooth:
			bCmdSentSuccessfully = comThread.BT_write(i_buffer);
			break;

		case eConnectedWithUsb:
			bCmdSentSuccessfully = comThread.USB_write(i_buffer);
			break;
		
		case eConnectedWithNone:
		default:
			// With no connection, bCmdSentSuccessfully stays false, and the send is reported as a
			// failure.
			break;
		}
		
        if (bCmdSentSuccessfully && bServerCmdGoodBye)
        {
            m_ProtocolHandler.goodByeSentCallBack();
        }
        
		// The permit must be released before the result is handled. A timed-out acknowledgement
		// resends through writeToDevice on this thread, and the semaphore is not re-entrant, so
		// the thread would block on itself.
		semaphore_writeCommand.release();
		handleSendCommandResult(bCmdSentSuccessfully);
	}
	
	public void onBleReceivedBytes(byte[] buffer) 
    {
        // Mirrors the reader thread's store-and-signal step for BLE; buffer must not be null.
        if (buffer.length>0)
        {
            try
            {
                // A missing cyclic buffer after clean() is ignored, and the data is lost.
                m_CyclicBuffer.writeData(buffer.length, buffer);
            }
            catch (NullPointerException e) 
            {
            }
            if (semaphore_newDataArrived.availablePermits()==0)
            {
                semaphore_newDataArrived.release();
            }
        }
    }

    /**
     * The manager takes no action on these BLE lifecycle events.
     */
    public void onBleDeviceConnected(String deviceAddress) 
    {
    }

    public void onBleDeviceDisconnected() 
    {
    }

    public void onBleDeviceFailedToConnect(int errid)
    {
    }

    public void onBleDevicesDiscovered(ArrayList<String> discoveredDevicesAddresses) 
    {
    }
    
    public void onBleSendBytesCompleted(boolean success) 
    {
        // Gives back the permit that writeToDevice kept for the BLE write. The acknowledgement
        // wait then runs on the thread that delivers this callback.
        semaphore_writeCommand.release();
        handleSendCommandResult(success);
    }

    void setBleSupportManager(BleSupportManager bleSupportManager) {
        mBleSupportManager = bleSupportManager;
        // bleSupportManager must not be null; registering this object makes BLE bytes arrive
        // through onBleReceivedBytes.
        mBleSupportManager.addListener(this);
    }
	
	private static void handleSendCommandResult(boolean bCmdSentSuccessfully)
    {
        // After the sender is cancelled, send results are ignored.
        if (SendCommandsThread.mKeepRunning)
        {
            if (bCmdSentSuccessfully)
            {
                try 
                {
                    synchronized(SendCommandsThread.mCommandToSendSyncObject)
                    {
	                    // Waits up to the timeout chosen for the current command. On timeout
	                    // doCommandSendRetry resends or gives up, and the retry's own result is
	                    // handled by a nested call.
	                    boolean isAckOk = semaphore_cmdSentUntilAck.tryAcquire(SendCommandsThread.mAckTimeout, TimeUnit.MILLISECONDS);			
	                    				
	                    CommandParameters tmpCmd = SendCommandsThread.mCommandToSend;
	                    if (isAckOk == false)
	                    {	                    			
	                    		SendCommandsThread.doCommandSendRetry();
	                    }
	                    else
	                    {
	                        // For firmware data packets, the acknowledged packet index is reported
	                        // to the logger and sent to the firmware updater's handler as message
	                        // 5.
	                        if (SendCommandsThread.mCommandToSend!= null && SendCommandsThread.mCommandToSend.commandCode	== EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET)
	    					{
	        					sLoggerInterface.OnFirmwareUpdateProgress(m_ProtocolHandler.acked_FW_PacketIndex);
	        					Message msg = Message.obtain();
	        					msg.what = 5;
	        					msg.arg1 = m_ProtocolHandler.acked_FW_PacketIndex;
	        					CBlackBoxFirmwareUpdater.mHandler.sendMessage(msg);
	    					}
	                        // Clearing the flag lets the sender take the next queued command on
	                        // its next 200 ms poll.
	                        SendCommandsThread.mCommandInProgress = false;
	                    }
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }                    
            else
            {
                // The reason depends on whether the writer had already marked the link as gone.
                m_ProtocolHandler.onComFailed(mConnectionType == EnumConnectionType.eConnectedWithNone ?
                        EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS
                        : EnumCommFailedReason.COMM_FAILED_COMMAND_SEND_FAILED);
	            synchronized(m_CommandsArraySync)
	            {
	                m_CommandsArray.clear();
	            }

	            SendCommandsThread.mCommandInProgress = false;
            }
        }
	}

	boolean SendCmd(CommandParameters i_cmd)
	{
	    // While a firmware update is flagged, commands are refused and false is returned.
	    synchronized (m_ProtocolHandler.isUpdatingFirmware)
	    {
    	    if (m_ProtocolHandler.isUpdatingFirmware)
    	    {
    	        return false;
    	    }
    	    
	        synchronized(m_CommandsArraySync)
	        {
	            // A second command with the same code replaces the queued one; see
	            // m_CommandsArray.
	            m_CommandsArray.put(i_cmd.commandCode, i_cmd);
	        }
	    }
	    
	    return true;
	}
	
	void sendCmd_withoutCheck(CommandParameters i_cmd)
	{
		// Queues the command even while a firmware update is in progress
		synchronized(m_CommandsArraySync)
        {
            m_CommandsArray.put(i_cmd.commandCode, i_cmd);
        }		
	}
	
	/**
	 * Removes and returns the head of the access-ordered queue, or null when the queue is empty.
	 */
	private static synchronized CommandParameters takeCommand()
	{
		synchronized (m_CommandsArraySync) {
			Set<Map.Entry<EnumCommandCodes, CommandParameters>> cmds = m_CommandsArray.entrySet();

			if (!cmds.iterator().hasNext()) {
				return null;
			}

			EnumCommandCodes cmdId = ((Map.Entry<EnumCommandCodes, CommandParameters>)cmds.iterator().next()).getKey();
			return m_CommandsArray.remove(cmdId);
		}
	}

	@SuppressWarnings("static-access")
	void SendCriticalCmd(CommandParameters i_cmd)
	{
        // Writes immediately, bypassing the queue and the firmware-update check. Its result still
        // goes through handleSendCommandResult, which waits using the timeout last chosen by the
        // sender thread.
        byte[] bytesToSend = m_ProtocolHandler.getCommandBuffer(i_cmd);
        if (bytesToSend != null)
        {
            writeToDevice(bytesToSend, CBlackBoxProtocolHandler.isCmd_GoodBye(i_cmd));
        }
	}
	
	private class ProcessResponseThread extends Thread
	{
		boolean b_keepRunning = true;

		public void run()
		{
			setPriority(Thread.MAX_PRIORITY);
			setName("ProcessResponseThread");
			
		     while (b_keepRunning)
            {
         		// Block until data arrives
                
         		try
				{
					// The permit comes from the reader thread, the BLE callback or cancel.
					semaphore_newDataArrived.acquire();
					// cancel releases a permit so a blocked acquire returns; this check then ends
					// the thread.
					if (b_keepRunning == false)
                    {
                        return;
                    }
					
				} 
         		catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
         		
                try
                {
                    // Reading the flag also resets it, so each clear restarts the state machine
                    // exactly once.
                    if (m_CyclicBuffer.isBufferClearedSinceLastCheck(true))
                    {
                        m_ProtocolHandler.restartProtocolStateMachine();
                    }

            		// getNextReadDataLength is the number of bytes the state machine needs for its
            		// next step. Parsing continues while that many are buffered, and partial data
            		// waits for the next wake.
            		while ((m_ProtocolHandler.getNextReadDataLength() <= m_CyclicBuffer.getTotalBytesInBuffer()) && (b_keepRunning))
             		{
                        m_ProtocolHandler.dataRecievedHandler(m_CyclicBuffer);
             		}
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                    // A NullPointerException, such as one caused by a buffer removed by clean(),
                    // stops the thread.
                    cancel();
                }
         	}	
		}
		
		void cancel()
		{
			b_keepRunning = false;
			semaphore_newDataArrived.release();
		}	
	}
	
	void initBeforeRunExperiment(EnumRunMode runMode, boolean isAutoExport, short aReportTypeFlags, int anExpAutoSaveID, ArrayList<LabmatesHandler.ExperimentResultSingleData> recordedFields) {
	    m_ProtocolHandler.initBeforeRunExperiment(runMode, isAutoExport, aReportTypeFlags, anExpAutoSaveID, recordedFields);
	}
	
	/**
	 * Hands the buffers back to CBlackBoxProtocol's recycling.
	 */
	static void recycleDataPacketBuffers(ArrayList<float[]> CurCallBack_dataPacketBuffers) {
		CBlackBoxProtocol.recycleDataPacketBuffers(CurCallBack_dataPacketBuffers);
	}
	
	static int getRawValueFromSensorValue(float sensorValue, ConnectedSensorParameters sensorToSample, int subChannelNumber, float acceleration) {
        return getRawValueFromSensorValue(sensorValue, sensorToSample, subChannelNumber, acceleration, EnumTriggerMode.noTrigger);
	}
	
    static int getRawValueFromSensorValue(float dSensorValueSetForTrigger, ConnectedSensorParameters sensorToSample, int subChannelNumber, float acceleration, EnumTriggerMode mTriggerMode) 
    {
        // The search range is 65536 raw values for counters, 16384 for frequency and distance
        // sensors, and 4096 for all other types.
        final int numberOfRequiredSamples;
        switch (sensorToSample.getSensorType()) 
        {
        case counter:
            numberOfRequiredSamples = 65536;
            break;
            
        case frequency:
        case distance:
            numberOfRequiredSamples = 16384;
            break;
            
        default:
            numberOfRequiredSamples = 4096;
            break;
        }

	    CBlackBoxDataConverter dataConverter = CBlackBoxDataConverter.getInstance();
	    
	    ArrayList<LabmatesHandler.ExperimentResultSingleData> chosenFields = new ArrayList<LabmatesHandler.ExperimentResultSingleData>(1);
        LabmatesHandler.ExperimentResultSingleData singleField = new LabmatesHandler.ExperimentResultSingleData( sensorToSample , subChannelNumber, false );
        chosenFields.add(singleField);
        
        float bestFitAbsoluteDifference = Float.MAX_VALUE;
        int bestFitRawValue = 0;
        int trial = 0;
	
	    // try every raw value and keep the one whose converted value is closest to the requested value
	    while (trial < numberOfRequiredSamples) 
	    {
            // Writes into the converter singleton's shared view array, so its current views for
            // this channel and sub-channel are overwritten by the search.
            dataConverter.m_SensorSubChannelsConvertedDataViews[singleField.getChannelNumber()][singleField.getSubChannelNumber()][9] = trial; //raw value
            dataConverter.m_SensorSubChannelsConvertedDataViews[singleField.getChannelNumber()][singleField.getSubChannelNumber()][10] = trial; // test value 
            dataConverter.convertSampledValuesToViews(chosenFields, acceleration, 0, false);   
            
            float currentAbsoluteDifference = Math.abs(dataConverter.m_SensorSubChannelsConvertedDataViews[singleField.getChannelNumber()][singleField.getSubChannelNumber()][singleField.getViewNumber()] - dSensorValueSetForTrigger);
            //looking for the smallest difference between the requested and the converted value
            if (currentAbsoluteDifference < bestFitAbsoluteDifference)
            {   
                bestFitAbsoluteDifference = currentAbsoluteDifference;
                bestFitRawValue = trial;
            }
            
            trial++;
        }
        
        // A trigger is registered only when a trigger mode is given; the value found is returned
        // either way.
        if (mTriggerMode !=  EnumTriggerMode.noTrigger)
        {
        	CBlackBoxDataConverter.DataTrigger.setTrigger( sensorToSample.getUserSensorId(), subChannelNumber, dSensorValueSetForTrigger, mTriggerMode);
        }
        return (bestFitRawValue);
    }
	
	String getBluetoothDeviceName()
	{
		// Returns an empty name until a Bluetooth or USB connection attempt has created the
		// detection manager.
		if (mDevDetectMngr == null)
			return "";
		else
			return CSerialPort.getInstance().getBluetoothDeviceName();
	}
	
	void addMessageToCallbackerThread(ThreadCallbackerMessage i_messageToAdd)
    {
        m_ProtocolHandler.addMessageToCallbackerThread(i_messageToAdd);
    }
	
	void clean() {
		// Nulls the shared buffer for every instance; later writes then hit the
		// NullPointerException handlers in the threads and callbacks.
		if (m_CyclicBuffer!= null) {
			m_CyclicBuffer.clean();
			m_CyclicBuffer=null;
		}
			
	}
    
    ////////////// FIRMWARE UPDATE //////////////////////
	/**
	 * Update the logger with the latest firmware image
	 * @return error code 
	 */
	 int updateFirmware(boolean useBootLoaderToJumpToFwStandAlone) {
		 // In the update-test mode, the asset is chosen by the boot flavour; boot flavours not
		 // listed fall back to the current image.
		 if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
			 switch (DfuUpdate_Protocol.bootFlavour) {
			 case boot_1_21_fw_2_01:
				 return updateFirmware(fp_old_firmware_update_2_01, useBootLoaderToJumpToFwStandAlone);
				 
			 case boot_1_21_fw_2_07:
			 case boot_1_25_fw_2_07:
			 case boot_1_27_fw_2_07:
				 return updateFirmware(fp_old_firmware_update_2_07, useBootLoaderToJumpToFwStandAlone);
				 
			 case boot_1_27_fw_2_13:
				 return updateFirmware(fp_old_firmware_update_2_13, useBootLoaderToJumpToFwStandAlone);
				 
			 case boot_1_31_fw_2_25:
				 return updateFirmware(fp_old_firmware_update_2_25, useBootLoaderToJumpToFwStandAlone);
				 
			 case boot_1_31_fw_2_31:
				 return updateFirmware(fp_old_firmware_update_2_31, useBootLoaderToJumpToFwStandAlone);
				 
			 case boot_1_37_fw_2_49:
				 return updateFirmware(fp_old_firmware_update_2_49, useBootLoaderToJumpToFwStandAlone);
	 				
			 default:
				 return updateFirmware(fp_stand_alone_firmware_update_einsteinI, useBootLoaderToJumpToFwStandAlone);
			 }
		 }
		 else {
			 return updateFirmware(fp_stand_alone_firmware_update_einsteinI, useBootLoaderToJumpToFwStandAlone);		 
		 }
	 }
	 
	/**
	 * In both branches this passes the same file with false, so the testing flag does not change
	 * the result.
	 */
	int updateFirmware() {
		if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
			switch (DfuUpdate_Protocol.bootFlavour) {
			default:
				return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
			}
		}
		else {
			return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);		 
		}	
	}
	 
	int updateFirmware_autoDFU(boolean useBootLoaderToJumpToFwStandAlone) {
		return updateFirmware(fp_stand_alone_firmware_auto_dfu, useBootLoaderToJumpToFwStandAlone);		
	}
	
	private int updateFirmware(CBlackBoxFirmwareUpdater.FileProperties fileProp, boolean useBootLoaderToJumpToFwStandAlone) {
		int err;
		InputStream fin = null;
	    // Without a context, -6 is returned, and the connection type and update flag are left
	    // unchanged.
	    if (mContext == null)
		{
		    err = -6;
		} else {
			// Set unconditionally, so the reader thread switches to USB reads even if the link was
			// Bluetooth.
			setConnectionType(EnumConnectionType.eConnectedWithUsb);
            synchronized (m_ProtocolHandler.isUpdatingFirmware) {
               	// Never cleared in this file; until something else clears it, SendCmd refuses
               	// commands, while sendCmd_withoutCheck and SendCriticalCmd still send.
               	m_ProtocolHandler.isUpdatingFirmware = true;
               	
               	// Einstein II -> use DFU
               	if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 ||
               			LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2) {
               		// On these tablet types no asset is read here: the updater flag is set and 1
               		// is returned, and progress arrives through the onDfuProgram* callbacks.
               		CBlackBoxFirmwareUpdater.isUpdatingFirmware = true;
           			err = 1; // "no error"
           			return err;
               	}
               	else {
               	// Einstein I
    				try {
    	        		fin = mContext.getAssets().open(fileProp.fileName);
    	        	}
    				catch (IOException e){
                    	// A missing asset is not reported here; the updater receives a null
                    	// stream.
                    	fin = null;
                    }	
    		
			        // Float division rounded up. Example: 77220 / 1024 = 75.41, which gives 76
			        // packets.
			        int numOfPackets = (int) Math.ceil((float)fileProp.fileLength / (float) fileProp.maxPacketSize);
				
	    			sLoggerInterface.OnFirmwareUpdateStarted(numOfPackets);
	                    
                	if (mFirmwareUpdater == null) {
		                mFirmwareUpdater = new CBlackBoxFirmwareUpdater(this);
                	}
                	
                    err = mFirmwareUpdater.UpdateBlackBoxFirmware(mContext, fin, fileProp, useBootLoaderToJumpToFwStandAlone);
                }    				
            }			
		}
		return err;
	}
	
	///////////////////// BOOTLOADER UPDATE ///////////////
	boolean updateBootloader(Context context)
	{
		// Closes the transport and stops all threads first, because the update service takes over
		// the device.
		stopCom(true);		
		
		return startBootloaderUpdateService();
	}
	
	private boolean startBootloaderUpdateService()
	{		
		if (!mBound)
		{
	        Intent i = new Intent();
	        i.setClassName(this.mContext.getPackageName(), DfuUpdate_LabMateUpdaterService.class.getName());
			// If binding fails, false is returned without starting the service. If it succeeds,
			// the service is also started so it keeps running on its own. An existing binding also
			// returns false.
			if (!this.mContext.bindService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class), mConnection, 64))
			{
				return false;
			}
			mContext.startService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class));
			return true;
		}
		
		return false;
	}

	public void handleMessage(Message msg) {
		
		// Messages from the update service arrive here through mMessenger.
		switch (msg.what) {
		case 102: // boot update progress
			int progress = msg.arg1; 
			sLoggerInterface.OnBootUpdateProgress(progress);
			break;
		case 103: // boot update complete
			boolean isOk = true;
			// arg1 of 0 means the update failed; any other value means success.
			if (msg.arg1 == 0) {
				isOk = false;
			}

			// Sends message 104 back to the service before reporting the result; a RemoteException
			// is only printed.
			Message mmm = Message.obtain(null, 104);
			try {
				mService.send(mmm);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			sLoggerInterface.OnBootUpdateFinished(isOk);
			break;
			
		case 200: // the service asks to start the boot update
            // The reply carries 1 in arg1 and the current boot flavour's ordinal in arg2; the
            // start is reported only if the send succeeds.
            Message ackMsg = Message.obtain(null, 101, 1, DfuUpdate_Protocol.bootFlavour.ordinal());
            try {
            	mService.send(ackMsg);
            	sLoggerInterface.OnBootUpdateStarted(450);	
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			break;
						
		default:
			break;		
			
		}
	}
	
	static boolean isLabmateConnected(String checkHwVersion_str)
	{
		// Double.valueOf throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		double HwDot0 = Double.valueOf(checkHwVersion_str);
		//remove the decimal part
		HwDot0 = (int) HwDot0;
		//keep only the decimal part
		double HwAfterDot = Double.valueOf(checkHwVersion_str) - HwDot0;
		
		// Example: "3.17" gives 3, and 3.17 - 3 is 0.16999999999999993. That is within 1e-9 of
		// 0.17, so it matches a no-sensor entry and the method returns true.
		for (double i : labmateHwVariations_withSensors)
		{
			if (Math.abs(HwAfterDot - i) < 1e-9)
			{
				return true;
			}
		}

		for (double i : labmateHwVariations_noSensors)
		{
			if (Math.abs(HwAfterDot - i) < 1e-9)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same fractional-part match as isLabmateConnected, but it takes an already parsed double and
	 * checks the standalone no-sensor table instead of the with-sensor one.
	 */
	static boolean isLoggerHasNoInternalSensors(double HwDotLsb)
	{
		double HwDotInt = (int) HwDotLsb;
		HwDotLsb = HwDotLsb - HwDotInt;
		
		//at the moment only standalone and labmate have no sensors
		for (double i : standAloneHwVariations_noSensors)
		{
			if (Math.abs(HwDotLsb - i) < 1e-9)
			{
				return true;
			}
		}
		
		for (double i : labmateHwVariations_noSensors)
		{
			if (Math.abs(HwDotLsb - i) < 1e-9)
			{
				return true;
			}
		}
		
		//everything is assumed as having internal sensors
		return false;
	}
	
	/**
	 * Declared after the methods that read them, which is fine because static methods run only
	 * after class initialization has finished.
	 */
	static private double[] labmateHwVariations_withSensors = {HwLsb_labmateRev4, HwLsb_labmateRev5, HwLsb_labmateRev6};
	static private double[] labmateHwVariations_noSensors = {HwLsb_labmateRev5_noSensors, HwLsb_labmateRev6_noSensors};
	static private double[] standAloneHwVariations_noSensors = {HwLsb_standAloneRev3_noSensors , HwLsb_standAlone10InchRev1_noSensors};

    ////////////////////////////////////////////////////////////////////////////

    ///////////////////////////// BT CONNECTION INITIATION /////////////////////
    boolean BT_connect_to_device(String tablet_address)
    {
        if (mDevDetectMngr == null)
        {
            mDevDetectMngr = new CDeviceDetectionManager();
        }
        // A null socket from the detection manager makes BT_initStreams return false.
        this.mBluetoothSocket = mDevDetectMngr.open_BT_Device(mContext, tablet_address);

        return BT_initStreams();
    }

	public void onDfuProgramLoaded(int i_numOfPackets)
	{
		// Each DFU event goes both to the logger interface and to the protocol handler's callback
		// path.
		sLoggerInterface.OnFirmwareUpdateStarted(i_numOfPackets);
		m_ProtocolHandler.sendCallBack_firmwareUpdateStarted(i_numOfPackets);
	}

	public void onDfuProgramProgress(int i_progress)
	{
		sLoggerInterface.OnFirmwareUpdateProgress(i_progress);
		m_ProtocolHandler.sendCallBack_firmwareUpdateProgress(i_progress);
	}
	public void onDfuProgramEnded(EnumDfuResult i_enumDfuResult)
	{
		// Only eCompletedOk counts as success; every other result is reported as a failure.
		boolean isDfuResulKindOfOk = i_enumDfuResult == EnumDfuResult.eCompletedOk ? true: false; 
		sLoggerInterface.OnFirmwareUpdateFinished(isDfuResulKindOfOk);
		m_ProtocolHandler.sendCallBack_firmwareUpdateFinished(isDfuResulKindOfOk);
	}
    
}
