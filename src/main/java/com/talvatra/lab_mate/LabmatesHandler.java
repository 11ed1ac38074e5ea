package com.talvatra.lab_mate;

import android.app.gpioctrl.GPIOManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

import com.talvatra.lab_mate.CLabMateManager.CommandParameters;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_Buzzer;
import com.talvatra.lab_mate.CLabMateManager.CommandParameters_LedSequence;
import com.talvatra.lab_mate.CommandParameters_run.RunParams;
import com.talvatra.lab_mate.CommandParameters_run.SensorRunParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Implements IStaticHandler so that messages posted to labmateMsgHandler are delivered to
 * handleMessage, and I_SensorSignals so that blood pressure sensor instances built in
 * createSensorInstance report back through onComplexSensorDataReady.
 */
public class LabmatesHandler implements StaticHandlerFactory.IStaticHandler, Sensor_ComplexFamily.I_SensorSignals {


	/**
	 * The process-wide instance: createInstance sets it and release clears it, after which
	 * getInstance returns null until createInstance runs again.
	 */
	private static LabmatesHandler m_instance = null;

	public static final String EinsteinTabletI = "einstein™Tablet";
	public static final String EinsteinTabletII = "einstein™Tablet+2";


	private ConnectionInitLogic m_UserReconnectionLogic;
	private I_LabMateLogger m_LabMateLoggerEventsListener;
	private I_ConnectionEvents m_LabMateConnectionEventsListener;
	/**
	 * Package names allowed to connect; connect compares the running package name with each entry
	 * by exact string equality, and a package not listed gets a toast and a
	 * COMM_FAILED_PKG_NOT_RECOGNIZED failure callback instead of a connection.
	 */
	static private final ArrayList<String> mPackagesWhiteList = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("fourier.milab");
			add("com.talvatra.einsteindesktop");
			add("com.talvatra.einsteinjunior");
			add("com.linpus.purewater.free");
			add("com.linpus.weatherapp");
			add("fourier.logger.EinsteinExplore");
			add("fourier.logger2test");
			add("fourier.training");
		}};



	/**
	 * Delay between status ticks; every re-post in startStatusSendingTimer uses this value
	 * whatever the timer state.
	 */
	private static final int STATUS_PERIOD_MILLIS = 2000;
	private static final int KEEP_ALIVE_PERIOD_MILLIS = 5000;
	/**
	 * Values of mStatusTimerState; handleStatusSending handles STATE_SEND_STATUS and
	 * STATE_SEND_KEEP_ALIVE, and any other value, STATE_DISCONNECTING_LOGGER included, falls to
	 * its default branch, which returns without re-posting and so ends the tick loop.
	 */
	protected static final short STATE_SEND_STATUS = 1;
	/**
	 * Size of the CPU temperature window; one reading is taken per status tick while monitoring is
	 * on, so at 2000 ms per tick the average covers up to the last 120 seconds.
	 */
	private static final int CPU_TEMP_WIN_SIZE = 60;
	/**
	 * Running sum of the readings held in cpuTemperatureLastValues, kept up to date by subtracting
	 * the slot being overwritten and adding the new value.
	 */
	private static float sCpuLastTemperaturesAccumulate = 0;
	/**
	 * Number of filled window slots, capped at CPU_TEMP_WIN_SIZE; getInternalCpuTemperature
	 * divides by it instead of by the window size.
	 */
	private static int sCpuTemperatureReceivedParts = 0;

	protected static final short STATE_SEND_KEEP_ALIVE = 2;
	protected static final short STATE_DISCONNECTING_LOGGER = 3;

	public static String INTERNAL_LOGGER_IDENTIFIER = "Internal Logger";
	public static String REGULAR_BLUETOOTH_DEVICE_IDENTIFIER = "LabMate";

	public static String BLE_DEVICE_IDENTIFIER = "LMII";

	static boolean m_IsTestingUpdateBootAndFwProcess = false;
	static boolean sForceDeviceUpdate = false;


	private static final String SHARED_PREFERENCES_MILAB = "milab";
	private static final String SHARED_PREFERENCES_DEFAULT_BLE_DEVICE = "defaultBleDevice";


	private boolean m_IsInUpdateService;

	private StaticHandlerFactory.StaticHandler labmateMsgHandler;

	private static final String TAG = LabmatesHandler.class.getName();

	private Thread_initReconnectToLabmate t_initReconnectToLabmate;
	private RetryConnectionInitLogic mConnectionLogic;

	/**
	 * Packets-per-second target used by getNumOfSamplesPerPacket to group samples at higher rates.
	 */
	private static final int TARGET_PPS = 25;


	/**
	 * Ring buffer of the last temperature readings in degrees, written at
	 * cpuTemperatureWritePosition, which wraps to 0 after slot 59.
	 */
	private float[] cpuTemperatureLastValues = new float[CPU_TEMP_WIN_SIZE];
	private int cpuTemperatureWritePosition = 0;

	boolean mActivateAutomaticMateLeds = true;
	private boolean mTryBleUpdate = false;
	private boolean mBleUpdateInProgress = false;


	/**
	 * Set from closeBluetoothAndBleConnections when a disconnect is requested during a running
	 * experiment, recording whether the disconnect callback should follow once stopped.
	 */
	protected static boolean mIsDisconnectLoggerCallbackRequired = false;

	/**
	 * Raised when a disconnection was requested while an experiment is running;
	 * the experiment is stopped first.
	 */
	protected static boolean mIsDisconnectLoggerInProgress = false;

	/**
	 * Cleared at the start of each sendRunCmd and set whenever validation sends a set-range
	 * command instead of starting the run; volatile because it may be read from threads other than
	 * the caller's.
	 */
	volatile boolean retryOnSetRangeResult = false;

	/**
	 * The last run builder passed to sendRunCmd; a call with a null builder reuses it, and the
	 * keep-alive branch of handleStatusSending reads its sampling unit, so that branch needs a run
	 * to have been sent first.
	 */
	private CommandParameters_run.CommandParameters_run_builder m_RunParamsBuilder = null;
	private boolean mUseSubstitutions = false;

	/**
	 * Copy of the caller's run parameters kept when a triggered run has a time interval above 1;
	 * validateAndUpdateRunParams clears it on every call and sets it only in that case.
	 */
	CommandParameters_run.RunParams mRunParamsForTriggerRun = null;

	/**
	 * Selects what the next status tick sends; changed by startStatusSendingTimer and
	 * setStatusTimerOpCode.
	 */
	private short mStatusTimerState = STATE_SEND_STATUS;

	private ArrayList<String> mBleDevicesNamesList = new ArrayList<String>();
	private String mConnectedBleDeviceName = null;

	private Context mApplicationContext = null;
	private LabmateConnectionManager mLabmateConnManager = null;
	private boolean mHasCameraDevice = false;
	/**
	 * Starts true only on API 18 and later; connect recomputes it from its bleSupport argument and
	 * the connection thread then replaces it with the result of initLabMate.
	 */
	private static boolean sIsBleSupported = android.
			os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;


	private static CInternalSensors mInternalSensors;
	private static boolean m_IsInit = false;

	/**
	 * One-shot requests, set by handler messages, that handleConnectionAttempt reads and clears on
	 * the next connection attempt.
	 */
	private static boolean forceRegularFirmwareAfterConnectionOpened = false;
	private static boolean forceRescueFirmwareAfterConnectionOpened = false;
	/**
	 * Counts automatic rescue firmware updates; with the maximum of 1, only one is tried outside
	 * test mode until release resets the counter.
	 */
	private static int forceRescueFirmwareAfterConnectionOpened_attempt = 0;
	private static int forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS = 1;

	private static boolean mIsExperimentRunning = false;
	private static int mNumberOfSamples = 0;
	private static final String EINSTEIN = "Einstein";
	private static final String EINSTEIN_2 = "Einstein2";
	private static final String EINSTEIN_T_2 = "einsteinT2";
	private static final double API_VERSION = 0.9;
	/**
	 * Cached tablet model, computed on the first getTabletType call from Build.MODEL and kept for
	 * the rest of the process.
	 */
	private static EnumDeviceType sTabletType = EnumDeviceType.eNotSet;





	/**
	 * Set by connect from its WakeUpOnGoingBackToTheForeground argument.
	 */
	static boolean m_WakeUpLoggerRequested;

	/**
	 * While true, every status tick reads the CPU temperature file; set by
	 * updateCpuTemperatureMonitoring and cleared by stopCpuTemperatureMonitoring.
	 */
	private static boolean sShouldUpdateCpuTemperature = false;

	static final int Oxygen_O2_0_25_percent_sensor = -10036;
	static final int SENSOR_ID_HeatLoss_312WperMeterSquared = 73;
	static final int SENSOR_ID_Temperature_minus10To50C = 25;

	static final int EMPTY_SENSOR = -10000;
	static final int SENSOR_ID_NO_SENSOR = 0;

	public Context getApplicationContext()
	{
		return mApplicationContext;
	}

	/**
	 * Synchronized so that concurrent callers get one instance. A call with the same context as
	 * the existing instance returns at once and changes nothing; a different context replaces the
	 * stored context and the message handler but keeps an existing connection manager. Sensor info
	 * loads on a separate thread that is started and then joined, so the caller waits for it;
	 * m_IsInit becomes true only when loading succeeds, so a failed load is tried again on the
	 * next call. A failed start or an interrupted join returns the instance with sensor info
	 * possibly not loaded.
	 */
	public synchronized static LabmatesHandler createInstance(final Context applicationContext)
	{
		LabmatesHandler instance;

		if (m_instance == null)
		{
			m_instance = new LabmatesHandler(applicationContext);
		}
		else
		{
			if (m_instance.mApplicationContext == applicationContext)
			{
				instance = m_instance;
				return instance;
			}
			else
			{
				m_instance.mApplicationContext = applicationContext;
			}
		}

		// Each call that reaches here creates a new handler bound to the current instance, while
		// the connection manager below is created only when none exists.
		m_instance.labmateMsgHandler = LabmatesHandler.createLabmateMsgHandler(m_instance);

			if (m_instance.mLabmateConnManager == null)
			{

					m_instance.mLabmateConnManager = new LabmateConnectionManager(applicationContext, m_instance.labmateMsgHandler);


			}
			if (!m_IsInit)
			{
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try{

							CSensorsInfo.LoadSensorInfo(applicationContext);
							LabmatesHandler.m_IsInit = true;

						}catch(Exception e){
							Log.e(LabmatesHandler.TAG, "loadSensorsInfo() throws exception");
							e.printStackTrace();
						}
					}
				});

				try {
					t.start();
				} catch (IllegalThreadStateException e) {
					e.printStackTrace();
					return m_instance;
				}
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return m_instance;
				}

			}


		return m_instance;
	}

	public static LabmatesHandler getInstance()
	{
		return m_instance;
	}

	/**
	 * Tears down in order: on the eEinstein_T_2 tablet the GPIO wakeup line is set to 0 with any
	 * exception ignored, the rescue attempt counter is reset, the logger is disconnected, pending
	 * status ticks are removed, and the connection manager is cleaned and dropped before the
	 * singleton is cleared. Calling it with no instance does nothing.
	 */
	public static void release() {
		if (m_instance != null) {
			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2) {
				try {
					GPIOManager.getInstance(m_instance.mApplicationContext).setGpioWakeup(0);
				} catch (Exception e) {

				}
			}

				forceRescueFirmwareAfterConnectionOpened_attempt = 0;
				m_instance.disconnectLabMate();
				m_instance.stopStatusSending();
				if (m_instance.mLabmateConnManager != null) {
					m_instance.mLabmateConnManager.clean();
					m_instance.mLabmateConnManager = null;
				}
				m_instance = null;

		}
	}

	/**
	 * Builds a new list of the same size from the adapter list in CSensorsInfo, mapping each entry
	 * through its numeric value back to EnumSensors; the five methods that follow do the same for
	 * their own lists.
	 */
	public static ArrayList<EnumSensors> getISESensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListIseAdapter.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListIseAdapter)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	public static ArrayList<EnumSensors> getDtIseSensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtIseAdapter.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListDtIseAdapter)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	public static ArrayList<EnumSensors> getDtForceSensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtForceAdapter.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListDtForceAdapter)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	public static ArrayList<EnumSensors> getDtMagneticSensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtMagneticAdapter.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListDtMagneticAdapter)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	public static ArrayList<EnumSensors> get8VSensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListGeneric8v.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListGeneric8v)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	public static ArrayList<EnumSensors> get5VSensorsListForAdapter()
	{
		ArrayList<EnumSensors> sensorsList = new ArrayList<EnumSensors>(CSensorsInfo.sensorListGeneric5v.size());
		for (EnumSensors sensor : CSensorsInfo.sensorListGeneric5v)
		{
			sensorsList.add(EnumSensors.toEnum(sensor.getVal()));
		}
		return sensorsList;
	}

	/**
	 * Null means no status: both null gives false, exactly one null gives true, and two statuses
	 * count as changed only when their CRCs differ, so two statuses with CRC 0x1A2B give false and
	 * 0x1A2B against 0x1A2C gives true.
	 */
	public static boolean isDeviceStatusUpdated(CDeviceStatus previousStatus, CDeviceStatus currentStatus)
	{
		if (previousStatus == null && currentStatus == null)
		{
			return false;
		}

		if (previousStatus != null && currentStatus != null)
		{
			return previousStatus.getStatusCrc() != currentStatus.getStatusCrc();
		}

		return true;
	}

	/**
	 * A null status yields a new empty list rather than null, so callers can iterate without a
	 * check.
	 */
	public static ArrayList<ConnectedSensorParameters> getConnectedSensorsListFromStatus(CDeviceStatus deviceStatus)
	{
		if (deviceStatus != null)
		{
			return deviceStatus.getConnectedSensorList();
		}

		return new ArrayList<ConnectedSensorParameters>();
	}

	/**
	 * Public connection with BLE, firmware updates and wake-on-foreground enabled;
	 * connectLoggerTester below turns all of these and the automatic LEDs off.
	 */
	public void connect(I_ConnectionEvents I_conncetionEvents, I_LabMateLogger i_labMateLogger, boolean Activate_AutomaticMateLeds)
	{
		connect(I_conncetionEvents, i_labMateLogger, true, true, true, Activate_AutomaticMateLeds);
	}

	public void connectLoggerTester(I_ConnectionEvents I_conncetionEvents, I_LabMateLogger i_labMateLogger)
	{
		connect(I_conncetionEvents, i_labMateLogger, false, false, false, false );
	}



	/**
	 * Order matters: the BLE flag, LED setting, wake request and firmware-update flag are stored
	 * first, the package allow-list is checked, internal sensors are announced to the logger
	 * listener, battery status is started or released according to firmwareUpdateAllowed, and the
	 * listeners and retry logic are installed before initLabMateConnection so the connection
	 * thread and later handler messages find them in place. BLE stays off on releases below API 18
	 * whatever bleSupport says.
	 */
	private void connect(I_ConnectionEvents I_conncetionEvents, I_LabMateLogger i_labMateLogger, boolean bleSupport, boolean firmwareUpdateAllowed, boolean WakeUpOnGoingBackToTheForeground, boolean Activate_AutomaticMateLeds)
	{

		sIsBleSupported =  bleSupport && android.
				os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
		mActivateAutomaticMateLeds = Activate_AutomaticMateLeds;
		m_WakeUpLoggerRequested = WakeUpOnGoingBackToTheForeground;
		CLabmateLogger.firmwareUpdateAllowed = firmwareUpdateAllowed;

		boolean isInWhiteList = false;

		for(String str : mPackagesWhiteList)
			if (str.equals(mApplicationContext.getPackageName()))
			{
				isInWhiteList = true;
				break;
			}

		if(isInWhiteList)
		{
			InternalDeviceStatus.createInstance(mApplicationContext);

			// notify logger listener on internal sensors - if has any
			if(i_labMateLogger != null ) {
				i_labMateLogger.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
			}

			if(firmwareUpdateAllowed)
				CBattaryStatus.Init(mApplicationContext, getLabmateMsgHandler());
			else
				CBattaryStatus.release();

			// On a recognized tablet with wake-on-foreground requested, the inner logger is reset
			// before the connection starts.
			if(WakeUpOnGoingBackToTheForeground && LabmatesHandler.isEinsteinTablet())
				LabmateConnectionManager.resetInnerLogger();

			updateLabmateConnectionListeners(I_conncetionEvents, i_labMateLogger);
			initLabMateConnection(false);

		}
		else
		{
			Toast.makeText(mApplicationContext, "Package: " + mApplicationContext.getPackageName() + " - is not signed for the SDK use", Toast.LENGTH_LONG).show();

			// fire callback right away - that connection was unsuccessfull
			if(I_conncetionEvents != null)
				I_conncetionEvents.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_FAILED_PKG_NOT_RECOGNIZED);
		}

	}

	/**
	 * Private so that instances come only from createInstance; the temperature window starts
	 * zeroed.
	 */
	private LabmatesHandler(Context applicationContext)
	{
		mApplicationContext = applicationContext;
		initCpuTemperatureValues();
	}



	public boolean getTryBleUpdate() {return this.mTryBleUpdate;}
	public void setTryBleUpdate(boolean aTryUpdate) {this.mTryBleUpdate = aTryUpdate;}
	public boolean getBleUpdateInProgress() {return this.mBleUpdateInProgress;}
	public void setBleUpdateInProgress(boolean aInProgress) {this.mBleUpdateInProgress = aInProgress;}



	/**
	 * Each call replaces the retry logic with a new RetryConnectionInitLogic started at the
	 * current time, installs it on the manager through setReconnectionLogic, and then registers
	 * both listeners.
	 */
	public void updateLabmateConnectionListeners(I_ConnectionEvents i_conncetionEvents, I_LabMateLogger i_labMateLogger)
	{
		mConnectionLogic = new RetryConnectionInitLogic(i_conncetionEvents, getLabmateMsgHandler());
		mConnectionLogic.reset(System.currentTimeMillis());
		setReconnectionLogic(mConnectionLogic);


		registerEventsListener(i_conncetionEvents, i_labMateLogger);
	}


	boolean getActivateAutomaticMateLeds()
	{
		return mActivateAutomaticMateLeds;
	}

	/**
	 * True only for a recognized tablet connected over USB.
	 */
	public boolean isStandAloneConnected()
	{
		if (isEinsteinTablet() && getConnectionType() == EnumConnectionType.eConnectedWithUsb)
		{
			return true;
		}
		else
			return false;
	}


	/**
	 * Returns a new list each call, logger sensors from the latest status first and then internal
	 * sensors, so callers may modify it; validateAndUpdateRunParams removes entries from it as
	 * they are matched. With no status and no internal device status it is empty.
	 */
	public ArrayList<ConnectedSensorParameters> getConnectedSensorList()
	{
		ArrayList<ConnectedSensorParameters> connectedSensors = new ArrayList<ConnectedSensorParameters>();

		CDeviceStatus deviceStatus = getLatestLoggerStatus();

		ArrayList<ConnectedSensorParameters> loggerSensors = null;
		if (deviceStatus != null)
		{
			loggerSensors = deviceStatus.getConnectedSensorList();
			if (loggerSensors != null)
			{
				connectedSensors.addAll(loggerSensors);
			}
		}



		ArrayList<ConnectedSensorParameters> internalSensors = null;
		if (InternalDeviceStatus.getInstance() != null)
		{
			internalSensors = InternalDeviceStatus.getInstance().getInternalSensorList();
			if (internalSensors != null)
			{
				connectedSensors.addAll(internalSensors);
			}
		}


		return connectedSensors;
	}

	/**
	 * Builds a continuous run of one sample per packet with no trigger and a sample count of 0,
	 * adds each (sensor id, channel) pair with view 0 only and the type from getSensorType, and
	 * sends it without substitutions; the state returned by sendRunCmd is not passed back to the
	 * caller.
	 */
	public void sendMeterRunCmd(ArrayList<Pair<Integer, Integer>> sensorsAndChannels, int rate)
	{
		CommandParameters_run.RunParams runParams = new CommandParameters_run.RunParams();
		runParams.m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
		runParams.m_numberOfSamples = 0;
		runParams.m_triggerMode = EnumTriggerMode.noTrigger;
		runParams.m_triggerChannel = 0;
		runParams.m_triggerLevel = 0;
		runParams.m_numberOfSamplesPerPacket = 1;

		CommandParameters_run.CommandParameters_run_builder runParamsBuilder = new CommandParameters_run.CommandParameters_run_builder(true);
		runParamsBuilder.setRunParams(runParams);

		for (Pair<Integer, Integer> sensorAndChannel : sensorsAndChannels)
		{
			ArrayList<Short> selectedViews = new ArrayList<Short>();
			selectedViews.add(Short.valueOf((short) 0));
			EnumSensors sensorID = EnumSensors.toEnum(sensorAndChannel.first.intValue());
			runParamsBuilder.addSensor(sensorID, sensorAndChannel.second.intValue(), getSensorType(sensorID), selectedViews);
		}

		sendRunCmd(runParamsBuilder, false);
	}

	/**
	 * Validates the run, then builds one ExperimentResultSingleData per selected view, records
	 * channel preferences and complex-sensor instances, computes samples per packet and primes the
	 * manager before sending. A sentSetRange result is reported as ok while the run itself is not
	 * sent; retryOnSetRangeResult is then true and a later call with a null builder re-sends the
	 * stored run. Any other non-ok state is returned unchanged. A null builder requires an earlier
	 * non-null one.
	 */
	public EnumRunParamsState sendRunCmd(CommandParameters_run.CommandParameters_run_builder runParamsBuilder, boolean useSubstitutions)
	{
		retryOnSetRangeResult = false;

		// a null builder re-sends the last run command
		if (runParamsBuilder != null)
		{
			m_RunParamsBuilder = runParamsBuilder;
			mUseSubstitutions = useSubstitutions;
		}

		// These parameters belong to the stored builder, so the channel, sensor id, type and
		// trigger changes made during validation end up in the command that createCmd builds.
		RunParams runParams = m_RunParamsBuilder.getBuilderRunParams();
		EnumRunParamsState state = validateAndUpdateRunParams(runParams, mUseSubstitutions);

		if (state == EnumRunParamsState.sentSetRange)
		{
			return EnumRunParamsState.ok;
		}

		if (state != EnumRunParamsState.ok)
		{
			return state;
		}

		ArrayList<ConnectedSensorParameters> connectedSensors = getInstance().getConnectedSensorList();
		ChannelsPreferences channelsPreferences = ChannelsPreferences.getInstance();
		ArrayList<ExperimentResultSingleData> experimentResults = new ArrayList<ExperimentResultSingleData>();
		ArrayList<SensorRunParams> sensorsToSample = runParams.m_list_sensorToSample;

		for (int sensorIndex = 0; sensorIndex < sensorsToSample.size(); sensorIndex++)
		{
			SensorRunParams runSensor = sensorsToSample.get(sensorIndex);
			ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensors, runSensor.getSensorChannel(), runSensor.getSensorId());

			// An internal sensor missing from the merged list gets a placeholder entry on channel
			// -1 and sub-channel -1 with factor 1, so its views can still produce result
			// descriptors.
			if (connectedSensor == null && runSensor.getSensorType() == EnumSensorType.internal)
			{
				connectedSensor = new ConnectedSensorParameters(-1, -1, runSensor.getSensorId().getVal(), runSensor.getSensorType().getVal(), 1f, 0, null, 0);
			}

			if (connectedSensor == null)
			{
				return EnumRunParamsState.invalidSensorId;
			}

			ArrayList<Short> selectedViews = runSensor.getSensorSelectedViews();
			// Results are added per sensor and then per selected view, so their order follows the
			// sampled sensor list; each view's filter flag comes from the sensor's static view
			// info.
			for (int viewIndex = 0; viewIndex < selectedViews.size(); viewIndex++)
			{
				boolean shouldFilterView = getSensorInfo(runSensor.getSensorId()).getView(selectedViews.get(viewIndex).shortValue()).shouldFilterView();
				experimentResults.add(new ExperimentResultSingleData(connectedSensor, selectedViews.get(viewIndex).shortValue(), shouldFilterView));
			}

			if (runSensor.getSensorType() != EnumSensorType.internal)
			{
				// the channel preference is set once, on the last sensor of each channel
				if (sensorIndex != sensorsToSample.size() - 1 &&
						runSensor.getSensorChannel() == sensorsToSample.get(sensorIndex + 1).getSensorChannel())
				{
					// Relies on sensors of one channel being adjacent in the list: for channels
					// [1, 1, 2] the preference is set at indices 1 and 2 only, and this continue
					// also skips the complex-sensor setup for the earlier sensor on channel 1.
					continue;
				}

				channelsPreferences.addChannelPreference(runSensor.getSensorChannel(), connectedSensor.getUserSensorId());

				// Complex sensors get a processing instance sized by the requested sample count
				// and the rate in samples per second; isComplexSensor and createSensorInstance
				// list the same sensor ids.
				if (isComplexSensor(runSensor.getSensorId()))
				{
					channelsPreferences.getAllChannelData(runSensor.getSensorChannel(), connectedSensor.getUserSensorId())
							.setSensorInstance(createSensorInstance(runSensor.getSensorId(), runSensor.getSensorChannel(),
									runParams.m_numberOfSamples,
									getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit)));
				}
			}
		}

		// The packet size depends only on the rate and its unit, for example 100 samples per
		// second gives 4 samples per packet.
		runParams.m_numberOfSamplesPerPacket = getNumOfSamplesPerPacket(runParams.m_samplingRateUnitType,
				runParams.m_SamplesNumPerTimeUnit, sensorsToSample.size());

		// The packet count is the integer quotient of samples and packet size, so 1000 samples at
		// 4 per packet gives 250 packets and 1001 samples also gives 250.
		mLabmateConnManager.initBeforeRunExperiment(runParams.m_runningMode, runParams.m_CheckResultBoundaries,
				runParams.m_numberOfSamplesPerPacket,
				runParams.m_numberOfSamples / runParams.m_numberOfSamplesPerPacket, experimentResults);

		// With only device-internal sensors no command goes to the logger: a CInternalSensors
		// instance built from the result list samples every internal sensor with its view count,
		// and the manager starts the internal experiment itself.
		if (isRunningOnlyWithInternalSensors(runParams))
		{
			runParams.m_runningMode = EnumRunMode.en_runOnlyInternal;
			mInternalSensors = CInternalSensors.getNewInstance(experimentResults, runParams.m_numberOfSamplesPerPacket, runParams.m_TimeInterval);

			int sensorIndex = 0;
			do
			{
				SensorRunParams runSensor = sensorsToSample.get(sensorIndex);
				EnumSensors sensorID = runSensor.getSensorId();
				if (EnumSensors.isDeviceInternalSensor(sensorID))
				{
					mInternalSensors.activateInternalSensor(sensorID, runSensor.getSensorSelectedViews().size());
				}
				sensorIndex++;
			}
			while (sensorIndex < sensorsToSample.size());

			mLabmateConnManager.startInternalSensorsExperiment(runParams.m_TimeInterval, runParams.m_numberOfSamples);
		}
		else
		{
			// Mixed or logger-only run: the running mode comes from the connection type and rate,
			// internal sensors get a fresh instance for the same interval, and CPU temperature
			// monitoring is switched on or off by whether MATE_INTERNAL_TEMPERATURE is in the
			// list.
			runParams.m_runningMode = calculateRunningMode(getConnectionType(), runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit);
			mInternalSensors = CInternalSensors.getNewInstance(runParams.m_TimeInterval);
			updateCpuTemperatureMonitoring(runParams);

			int sensorIndex = 0;
			int subChannelsMask = 0;
			do
			{
				SensorRunParams runSensor = sensorsToSample.get(sensorIndex);
				int channel = runSensor.getSensorChannel();
				EnumSensors sensorID = runSensor.getSensorId();

				if (EnumSensors.isDeviceInternalSensor(sensorID))
				{
					mInternalSensors.activateInternalSensor(sensorID, runSensor.getSensorSelectedViews().size());
				}
				else
				{
					SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(sensorID);
					ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensors, channel, sensorID);

					// Sets one bit for the connected sensor's sub-channel and one for each
					// sub-channel in its static info; a sensor on sub-channel 0 with declared
					// sub-channels 1 and 2 gives 0b111, that is 7. Bits add up over adjacent
					// sensors of the same channel, and the cast below keeps the low 8 bits.
					subChannelsMask |= 1 << connectedSensor.getSubChannelNumber();
					for (int subChannelIndex = 0; subChannelIndex < sensorInfo.getSubChannels().size(); subChannelIndex++)
					{
						subChannelsMask |= 1 << ((SensorSubChannelParameters) sensorInfo.getSubChannels().get(subChannelIndex)).getSubChannelNumber();
					}

					// one channel entry per channel, added on its last sensor
					if (sensorsToSample.size() <= sensorIndex + 1 || sensorsToSample.get(sensorIndex + 1).getSensorChannel() != channel)
					{
						EnumSensorType channelType;
						// A sensor on a non-zero sub-channel makes the whole channel serial;
						// otherwise the requested type is used, with unknown resolved through
						// getSensorType.
						if (connectedSensor.getSubChannelNumber() != 0)
						{
							channelType = EnumSensorType.serial;
						}
						else
						{
							channelType = runSensor.getSensorType();
							if (channelType == EnumSensorType.unknown)
							{
								channelType = getSensorType(runSensor.getSensorId());
							}
						}

						m_RunParamsBuilder.addChannel((short) channel, channelType.getVal(), (byte) subChannelsMask);
						// The mask restarts for the next channel so bits never carry across
						// channels.
						subChannelsMask = 0;
					}
				}
				sensorIndex++;
			}
			while (sensorIndex < sensorsToSample.size());

			// On the eEinstein_T_2 tablet over USB the GPIO wakeup line is raised to 1 before the
			// run starts; failures are ignored.
			if (getTabletType() == EnumDeviceType.eEinstein_T_2 && getConnectionType() == EnumConnectionType.eConnectedWithUsb)
			{
				try {
					GPIOManager.getInstance(mApplicationContext).setGpioWakeup(1);
				} catch (Exception e) {

				}
			}

			// Internal sensor logging starts before the run command is sent to the logger.
			mInternalSensors.startInternalSensorsLogging();
			mLabmateConnManager.sendCommandToLabmate(m_RunParamsBuilder.createCmd());
		}

		return EnumRunParamsState.ok;
	}
	
	
	static SensorParameters getSensorInfo(int sensorID)
	{
		return CSensorsInfo.getSensorInfo(sensorID);
	}



	static void recycleDataPacketBuffers(ArrayList<float[]> dataToRecycle)
	{
		LabmateConnectionManager.recycleDataPacketBuffers(dataToRecycle);
	}

	
	/**
	 * Stores the logic and passes it to the manager when one exists; initLabMateConnection passes
	 * it again, so a logic set before the manager existed still reaches it.
	 */
	void setReconnectionLogic(ConnectionInitLogic connectionLogic)
	{
		m_UserReconnectionLogic = connectionLogic;
		
		if (mLabmateConnManager != null)
		{
			mLabmateConnManager.setLoggerConnectionListener(m_UserReconnectionLogic);
		}
	}



	/**
	 * Installs the message handler on the manager only if it has none, then refreshes both
	 * listeners on every call. When already connected it stops any run and restarts status ticks;
	 * otherwise it starts a new connection thread unless one is still running. It returns false
	 * only in that in-progress case, and true otherwise, including when the thread has just been
	 * started and its outcome is not yet known.
	 */
	boolean initLabMateConnection(boolean waitForUsbRescue)
	{
		if (mLabmateConnManager.getMessageHandler() == null)
		{
			mLabmateConnManager.setMessageHandler(labmateMsgHandler);
			mLabmateConnManager.registerLoggerHandler(labmateMsgHandler);
		}

		mLabmateConnManager.setLoggerEventsListener(m_LabMateLoggerEventsListener);
		mLabmateConnManager.setLoggerConnectionListener(m_UserReconnectionLogic);

		if (mLabmateConnManager.getIsConncted())
		{
			sendStop();
			
			// already connected - start the periodic status sending
			final short STATUS_NONE = 1;
			startStatusSendingTimer(STATUS_NONE);
		}
		else
		{
			// see if we're already trying to reconnect is in progress if so - cancel attempt
			if (isAlreadyTryingToConnect())
			{
				return false;
			}
			else
			{
				
				t_initReconnectToLabmate = new Thread_initReconnectToLabmate(waitForUsbRescue);
				t_initReconnectToLabmate.start();
			}
		}

		return true;
	}
	

	void sendEnterDfuMode()
	{
		if (mLabmateConnManager != null)
		{
			mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
		}
	}

	/**
	 * Falls back to analog when the sensor has no static info or its stored type is unknown;
	 * otherwise the stored numeric type is mapped to the enum.
	 */
	static EnumSensorType getSensorType(EnumSensors sensorID)
	{
		EnumSensorType sensorType = EnumSensorType.analog;
		SensorParameters sensorParams = CSensorsInfo.getSensorInfo(sensorID);
		
		if (sensorParams == null)
		{
			return sensorType;
		}
		
		if (sensorParams.getSensorType() == EnumSensorType.unknown.getVal())
		{
			sensorType = EnumSensorType.analog;
		}
		else
		{
			sensorType = EnumSensorType.toEnum(sensorParams.getSensorType());
		}
	
		return sensorType;
	}




	/**
	 * True when every requested sensor is device-internal, and also for an empty list since the
	 * loop then finds nothing to reject.
	 */
	static boolean isRunningOnlyWithInternalSensors(RunParams runParams)
	{
		ArrayList<SensorRunParams> list = runParams.m_list_sensorToSample;

		for(int i = 0; i < list.size(); i++)
		{
			if (EnumSensors.isDeviceInternalSensor(list.get(i).getSensorId()) == false)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Monitoring is on when any requested sensor is MATE_INTERNAL_TEMPERATURE and off otherwise;
	 * the loop stops at the first match.
	 */
	static void updateCpuTemperatureMonitoring(RunParams runParams)
	{
		for(int i = 0; i < runParams.m_list_sensorToSample.size(); i++)
		{
			if (runParams.m_list_sensorToSample.get(i).getSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE)
			{
				sShouldUpdateCpuTemperature = true;
				return;
			}
		}
		sShouldUpdateCpuTemperature = false;
	}

	static void stopCpuTemperatureMonitoring()
	{
		sShouldUpdateCpuTemperature = false;
	}

	/**
	 * Converts a rate to samples per second in float: 120 per minute gives 2.0 and 1800 per hour
	 * gives 0.5; a unit not handled below gives 0.
	 */
	static float getAmountOfSamplesPerSecond(EnumSamplingRateUnit samplingUnit, int samplingRate)
	{
		float samplesPerSecond = 0;
		 
		switch(samplingUnit)
		{
		case samplesPerSecond: // samples per second
			samplesPerSecond = samplingRate;
			break;
			
		case samplesPerMinute: // samples per minute
			samplesPerSecond = ((float)samplingRate / 60);
			break;
			
		case samplesPerHour: // samples per hour
			samplesPerSecond = ((float)samplingRate / 3600);
			break;
		}
		
		return samplesPerSecond;
		
	}
	
	
	
	void setIsInUpdateService(boolean isInUpdateService)
	{
		m_IsInUpdateService = isInUpdateService;
	}



	/**
	 * Removing any pending tick before posting keeps at most one tick queued, so repeated calls
	 * restart the 2000 ms countdown rather than adding ticks.
	 */
	protected void startStatusSendingTimer(short taskCode)
	{
		mStatusTimerState = taskCode;
		stopStatusSending();
		getLabmateMsgHandler().sendEmptyMessageDelayed(HandlerMsg_masterTimerTick, STATUS_PERIOD_MILLIS);
	}
	
	/**
	 * Reads the CPU temperature first when monitoring is on, then acts on mStatusTimerState. A
	 * failed send counts as a lost connection only when the connection type is none: the logger
	 * listener gets COMM_FAILED_CONNECTION_LOSS, the logger is disconnected and false is returned
	 * without re-posting, which ends the loop. Keep-alives go out only when the stored run's
	 * sampling unit is not per second. A null manager or an unhandled state also returns false and
	 * stops the ticks.
	 */
	private boolean handleStatusSending()
	{
		if (sShouldUpdateCpuTemperature)
		{
			readCPUTemperature();
		}
		if(mLabmateConnManager != null)
		{
			switch(mStatusTimerState)
			{

				case STATE_SEND_STATUS:
					if (mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_STATUS)) == false)
					{
						if (getConnectionType() == EnumConnectionType.eConnectedWithNone)
						{
							// Calls the logger listener without a null check, so a listener must
							// have been registered through connect or registerEventsListener.
							m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
							disconnectLabMate();
							return false;
						}
					}
				break;

				case STATE_SEND_KEEP_ALIVE:
					if (m_RunParamsBuilder.getBuilderRunParams().m_samplingRateUnitType != EnumSamplingRateUnit.samplesPerSecond)
					{
						if (mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_KEEP_ALIVE)) == false)
						{
							if (getConnectionType() == EnumConnectionType.eConnectedWithNone)
							{
								Log.w(TAG, "Not sending Keep Alive - logger communication loss...");

								m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
								disconnectLabMate();
								return false;
							}
						}

					}
				break;
				
				default:
					return false;


			}
			
			// Re-posts the tick in the same state, which keeps the loop running until stopped or
			// ended by a failure above.
			startStatusSendingTimer(mStatusTimerState);
			
		}
		else
		{
			return false;
		}
		
		return true;
	}

	void stopStatusSending()
	{
		getLabmateMsgHandler().removeMessages(HandlerMsg_masterTimerTick);
	}


	/**
	 * Changes what the next tick sends without rescheduling it. On the eEinstein_T_2 tablet over
	 * USB the GPIO wakeup line is set to 1 for keep-alive and 0 for any other state, with errors
	 * ignored.
	 */
	void setStatusTimerOpCode(short taskCode)
	{
		if ((LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2 && getConnectionType() == EnumConnectionType.eConnectedWithUsb)) {
			try {
			GPIOManager.getInstance(mApplicationContext).setGpioWakeup((int)(taskCode == STATE_SEND_KEEP_ALIVE ? 1 : 0));
			}catch(Exception e){

			}
		}
		mStatusTimerState = taskCode;
	}

	
	void setHasCamera(boolean b_hasCameraDevice)
	{
		mHasCameraDevice = b_hasCameraDevice;
	}


	/**
	 * Runs once the transport reports the logger connection as finished. When not connected over
	 * USB and the handshake firmware version, 0.0 when there is no handshake, differs from
	 * STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION, the eEinstein_2 and eEinstein_T_2 tablets start a
	 * firmware update over USB and other devices report a generic failure. Otherwise the forced
	 * regular update, then the forced rescue update, then DFU mode are checked in that order, and
	 * a normal device gets a handshake and status ticks.
	 */
	private void handleConnectionAttempt()
	{
		if (mLabmateConnManager == null)
		{
			return;
		}

		if (!mLabmateConnManager.getIsConncted())
		{
			CDeviceHandShake handshake = mLabmateConnManager.getLatestLoggerHandshake();
			float firmwareVersion = (float) (handshake != null ? handshake.getFirmWareVersion_double() : 0.0);

			if (getConnectionType() == EnumConnectionType.eConnectedWithUsb &&
					firmwareVersion != CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION)
			{
				switch (getTabletType())
				{
					case eEinstein_2:
					case eEinstein_T_2:
						mLabmateConnManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
						mLabmateConnManager.updateFirmware(true);
						return;

					default:
						// Clearing the thread reference makes isAlreadyTryingToConnect false, so a
						// later reconnect is not refused.
						t_initReconnectToLabmate = null;
						mLabmateConnManager.notifyComFailed(EnumCommFailedReason.COMM_FAILED_GENERIC);
						return;
				}
			}
		}

		// A forced regular update runs only in test mode; an update result other than 1 gives up
		// with COMM_FAILED_FIRMWARE_UPDATE_FAILED.
		if (m_IsTestingUpdateBootAndFwProcess && forceRegularFirmwareAfterConnectionOpened)
		{
			forceRegularFirmwareAfterConnectionOpened = false;
			if (mLabmateConnManager.updateFirmware(true) != 1)
			{
				mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
			}
		}
		else if (forceRescueFirmwareAfterConnectionOpened)
		{
			forceRescueFirmwareAfterConnectionOpened = false;
			// Test mode tries the rescue update every time; otherwise it runs while the attempt
			// counter is below the maximum, and once that is reached the attempt gives up
			// directly.
			if (m_IsTestingUpdateBootAndFwProcess)
			{
				if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1)
				{
					mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
				}
			}
			else if (forceRescueFirmwareAfterConnectionOpened_attempt < forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS)
			{
				forceRescueFirmwareAfterConnectionOpened_attempt++;
				if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1)
				{
					mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
				}
			}
			else
			{
				mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
			}
		}
		else if (mLabmateConnManager.isDeviceOnDfuMode())
		{
			if (isInUpdateService())
			{
				notifyDeviceInDfuMode(mLabmateConnManager.getUsbConnection());
			}
			else
			{
				updateBootloader();
			}
		}
		else
		{
			mLabmateConnManager.sendHandShake();
			startStatusSendingTimer(STATE_SEND_STATUS);
		}
	}


	/**
	 * Removes pending status ticks before the manager disconnects; with no manager nothing is
	 * done, not even the tick removal.
	 */
	protected void disconnectLabMate()
	{
		if(mLabmateConnManager != null)
		{
			stopStatusSending();
			mLabmateConnManager.disconnect();

		}
		
	}
	
	/**
	 * Refused while a connection thread is still running; otherwise it disconnects, optionally
	 * restarts the retry logic's clock, and returns the result of initLabMateConnection.
	 */
	private boolean reconnect(boolean waitForUsbRescue, boolean resetLogic)
	{
		if (isAlreadyTryingToConnect())
		{
			return false;
		}
		else
		{			
			disconnectLabMate();
						
			if(resetLogic)
				mConnectionLogic.reset(System.currentTimeMillis());	
			
			
			return initLabMateConnection(waitForUsbRescue);
		}	
	}


	/**
	 * True from the moment the thread object is created until initLabMate returns inside it, so an
	 * attempt that is built but not yet started also counts.
	 */
	private boolean isAlreadyTryingToConnect()
	{
		return (t_initReconnectToLabmate != null && t_initReconnectToLabmate.isRunning());
	}
	private CDeviceStatus getLatestLoggerStatus()
	{
		if (mLabmateConnManager != null)
		{
			return mLabmateConnManager.getLatestLoggerStatus();
		}
		
		return null;
	}



	
	/**
	 * Message codes handled in handleMessage; codes 1000 and 1003 both run
	 * handleConnectionAttempt, and 1003 is the one posted by onLoggerConnectionFinished.
	 */
	private static final int HandlerMsg_retryAttemptToConnect				= 1000;
	private static final int HandlerMsg_reconnectWithReset					= 1001;
	private static final int HandlerMsg_reconnect 							= 1002;
	private static final int HandlerMsg_attemptToConnect 					= 1003;
	private static final int HandlerMsg_updateFirmwareMsg_autoDFU			= 1004;
	private static final int HandlerMsg_reconnectWithFirmwareUpdate_autoDFU	= 1005;
	private static final int HandlerMsg_updateFirmwareMsg 					= 1006;
	private static final int HandlerMsg_reconnectWithRegularFirmwareUpdate	= 1007;
	private static final int HandlerMsg_masterTimerTick 					= 1008;

	/**
	 * Runs on the handler's thread, so the connection attempts, reconnects, firmware steps and
	 * status ticks handled here run one after another rather than in parallel. For
	 * HandlerMsg_reconnect, arg1 equal to 1 means wait for the USB rescue interface; for the two
	 * update messages a non-zero arg1 means use a stand-alone USB connection if one exists.
	 */
	@Override
	public void handleMessage(Message msg)
	{		
		switch(msg.what)
		{			
		
			case HandlerMsg_retryAttemptToConnect:
				handleConnectionAttempt();
			break;

			case HandlerMsg_reconnectWithReset:
				reconnect(false, true);
			break;

			case HandlerMsg_reconnect:
				reconnect(msg.arg1 == 1, false);
			break;

			case HandlerMsg_attemptToConnect:
				handleConnectionAttempt();
			break;

			case HandlerMsg_updateFirmwareMsg_autoDFU:
			{
				boolean b_UseStandAloneUsbIfExists = msg.arg1 != 0;
				int updateFirmwareResult = mLabmateConnManager.updateFirmware_autoDFU(b_UseStandAloneUsbIfExists);
				// An update result of 1 means it started; any other value ends the retry logic
				// with a firmware-update failure.
				if(updateFirmwareResult != 1)
					mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
			}
			break;

			case HandlerMsg_reconnectWithFirmwareUpdate_autoDFU:
				// The flag is set and the stored handshake cleared before reconnecting, so the
				// next handleConnectionAttempt takes the rescue-update branch.
				forceRescueFirmwareAfterConnectionOpened = true;
				// reset the last received handshake before reconnecting
				mLabmateConnManager.clearLastDeviceHandshake();
				reconnect(true, true);
				break;

			case HandlerMsg_updateFirmwareMsg:
			{
				boolean b_UseStandAloneUsbIfExists = msg.arg1 != 0;
				int updateFirmwareResult = mLabmateConnManager.updateFirmware(b_UseStandAloneUsbIfExists);
				if(updateFirmwareResult != 1)
					mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
			}
			break;

			case HandlerMsg_reconnectWithRegularFirmwareUpdate:
				// The regular-update flag takes effect in handleConnectionAttempt only when
				// m_IsTestingUpdateBootAndFwProcess is also true.
				forceRegularFirmwareAfterConnectionOpened = true;
				reconnect(true, true);
			break;

			case HandlerMsg_masterTimerTick:
				 if(handleStatusSending() == false)
					 return;
			break;

		default:
	
			break;
		}
	}
	
		
	/**
	 * Reads one line from the thermal file and puts it into the ring buffer while keeping the
	 * running sum current, for example a line of 45000 stores 45.0. Any failure, such as a missing
	 * file or a non-numeric line, resets the whole window to zeros instead of skipping one
	 * reading.
	 */
	private void readCPUTemperature() {
		final File tempFile;

        // API 24 and later read thermal_zone0; earlier releases read a fixed device path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tempFile = new File("/sys/class/thermal/thermal_zone0/", "temp");
        } else 	{
			tempFile = new File("/sys/devices/ff280000.tsadc/", "temp1_input");
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(tempFile));
			String line = br.readLine();
			br.close();
			// moving average over the last CPU_TEMP_WIN_SIZE readings (millidegrees to degrees)
			sCpuLastTemperaturesAccumulate -= cpuTemperatureLastValues[cpuTemperatureWritePosition];
			cpuTemperatureLastValues[cpuTemperatureWritePosition] = Float.valueOf(line) / 1000;
			sCpuLastTemperaturesAccumulate += cpuTemperatureLastValues[cpuTemperatureWritePosition];
			cpuTemperatureWritePosition = (cpuTemperatureWritePosition + 1) % CPU_TEMP_WIN_SIZE;
			// The filled count stops at 60, after which each new reading replaces the oldest one.
			sCpuTemperatureReceivedParts = Math.min(sCpuTemperatureReceivedParts + 1, CPU_TEMP_WIN_SIZE);

		} catch (Exception e) {
			initCpuTemperatureValues();
		}
	}

    private void initCpuTemperatureValues() {
		Arrays.fill(cpuTemperatureLastValues, 0);
		sCpuLastTemperaturesAccumulate = 0;
		cpuTemperatureWritePosition = 0;
		sCpuTemperatureReceivedParts = 0;
    }

	/**
	 * Averages only the filled slots, so after readings of 40, 41 and 42 the result is 123 / 3 =
	 * 41 rather than being diluted by empty slots; with no readings it returns 0.
	 */
	public static float getInternalCpuTemperature() {
		float result = 0;
		if (sCpuTemperatureReceivedParts > 0) {
			result = sCpuLastTemperaturesAccumulate/sCpuTemperatureReceivedParts;
		}
		return result;
	}

	/**
	 * Creates a connection manager with the current handler if none exists, then starts the
	 * bootloader update.
	 */
	private void updateBootloader() {
		if (mLabmateConnManager == null)
			mLabmateConnManager = new LabmateConnectionManager(mApplicationContext, getLabmateMsgHandler());
		mLabmateConnManager.updateBootloader(mApplicationContext);
	}

	/**
	 * The DFU notification runs on its own thread with the given USB connection instead of on the
	 * handler thread.
	 */
	private void notifyDeviceInDfuMode(UsbDeviceConnection usbConnection)
	{
		Thread t_notifyDeviceInDfuMode = new Thread(new runnable_notifyDeviceInDfuMode(usbConnection));

		t_notifyDeviceInDfuMode.start();
	}

	private class runnable_notifyDeviceInDfuMode implements Runnable
	{
		UsbDeviceConnection connection;

		runnable_notifyDeviceInDfuMode(UsbDeviceConnection aConnection)
		{
			this.connection = aConnection;
		}


		@Override
		public void run()
		{
			mLabmateConnManager.notifyDeviceInDfuMode(connection);
		}
	}

	/**
	 * Describes one sampled value stream, a single view of one connected sensor, as handed to the
	 * manager before a run. The constructor copies the channel, sub-channel and user sensor id,
	 * and also attaches the static sensor info to the shared ConnectedSensorParameters, so every
	 * holder of that object sees it and getMinValue and getMaxValue can read view limits from it.
	 */
	static class ExperimentResultSingleData
	{
		private final int m_ChannelNumber;
		private final int m_SubChannelNumber;
		private final EnumSensors m_SensorId;
		private final int m_ViewNumber;
		private final ConnectedSensorParameters m_ConnectedSensorInfo;
		private final boolean m_shouldFilterData;

		public ExperimentResultSingleData(ConnectedSensorParameters connectedSensorInfo, int viewNumber, boolean shouldFilterData)
		{
			m_ChannelNumber = connectedSensorInfo.getChannelNumber();
			m_SubChannelNumber = connectedSensorInfo.getSubChannelNumber();
			m_SensorId = connectedSensorInfo.getUserSensorId();
			m_ViewNumber = viewNumber;
			m_ConnectedSensorInfo = connectedSensorInfo;
			m_ConnectedSensorInfo.setSensorInfo(CSensorsInfo.getSensorInfo(connectedSensorInfo.getUserSensorId().getVal()));
			m_shouldFilterData = shouldFilterData;
		}

		public int getChannelNumber()
		{
			return m_ChannelNumber;
		}

		public int getSubChannelNumber()
		{
			return m_SubChannelNumber;
		}

		public EnumSensors getSensorId()
		{
			return m_SensorId;
		}

		public int getViewNumber()
		{
			return m_ViewNumber;
		}

		public ConnectedSensorParameters getConnectedSensorInfo()
		{
			return m_ConnectedSensorInfo;
		}

		public float getMinValue(int viewNumber)
		{
			return m_ConnectedSensorInfo.getSensorInfo().getView(viewNumber).getMinimum();
		}

		public float getMaxValue(int viewNumber)
		{
			return m_ConnectedSensorInfo.getSensorInfo().getView(viewNumber).getMaximum();
		}

		public float getZeroOffset()
		{
			return m_ConnectedSensorInfo.getZeroOffset();
		}

		public boolean shouldUseFilter()
		{
			return m_shouldFilterData;
		}

		public boolean isInternalSensor()
		{
			return m_ConnectedSensorInfo.getSensorType() == EnumSensorType.internal;
		}
	}

	/**
	 * Performs the connection through initLabMate off the handler thread; b_ResetLogger carries
	 * waitForUsbRescue into that call. The running flag starts true at construction and is cleared
	 * once initLabMate returns, which is what isAlreadyTryingToConnect checks.
	 */
	private class Thread_initReconnectToLabmate extends Thread 
	{
		private final boolean b_ResetLogger;
		private Boolean isRunning = true;
		
		Thread_initReconnectToLabmate(boolean waitForRescueUsbInterface)
		{
			b_ResetLogger = waitForRescueUsbInterface;
		}
		
		@Override
		public void run() 
		{
			super.run();

			// With no manager, initLabMateConnection is called first; its return value is not
			// checked here.
			if (mLabmateConnManager == null)
			{
				initLabMateConnection(false);
			}

			sIsBleSupported = mLabmateConnManager.initLabMate(mApplicationContext, b_ResetLogger, sIsBleSupported);
			
			synchronized (isRunning) 
			{
				isRunning = false;	
			}	
		}

		public boolean isRunning()
		{
			synchronized (isRunning) 
			{
				return isRunning;
			}	
		}
	}

	/**
	 * Wraps the instance in a StaticHandler so messages posted to it reach handleMessage.
	 */
	private static StaticHandlerFactory.StaticHandler createLabmateMsgHandler(LabmatesHandler labmateInst)
	{
		return StaticHandlerFactory.create(labmateInst);
	}

	private StaticHandlerFactory.StaticHandler getLabmateMsgHandler()
	{
		return labmateMsgHandler;
	}


	private boolean isInUpdateService()
	{
		return m_IsInUpdateService;
	}
	 
	
	/**
	 * Passes the complex sensor's data-ready signal to the manager's callback thread as a queued
	 * message rather than handling it on the caller's thread.
	 */
	@Override
	public void onComplexSensorDataReady(EnumSensors sensor, int subChannel, boolean bFinalCall)
	{
		mLabmateConnManager.addMessageToCallbackerThread(new ThreadCallbackerMessage(ThreadCallbackerMessage.en_CallBackState.onSensorDataReady, new SensorDataReady(sensor, subChannel, bFinalCall)));
	}
	
	public static boolean isLabmateConnected(final String usbDevice)
	{
		return CLabMateManager.isLabmateConnected(usbDevice);
	}

	public static boolean isLoggerHasNoInternalSensors(final double hardWareVersion)
	{
		return CLabMateManager.isLoggerHasNoInternalSensors(hardWareVersion);
	}


	/** 
	 * Check if the first param can be comppared with the second param:
	 * 
	 * e.g: If both params are UVI sensor - we return true
	 *      If both params aren't the same type of sensor - return false
	 * 
	 * */

	public static boolean areSensorsInRange(EnumSensors firstSensor, EnumSensors secondSensor)
	{
		if (firstSensor.getVal() == secondSensor.getVal())
		{
			return true;
		}
		
		ArrayList<Integer> sensorsInSameRange = CSensorsInfo.getRangeIds(firstSensor.getVal());
		if (sensorsInSameRange != null)
		{
			for (Integer sensor : sensorsInSameRange)
			{
				if (sensor == secondSensor.getVal())
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}


		return false;
	}

	public static double getApiVersion()
	{
		return API_VERSION;
	}


	/**
	 * Position in the list of the first entry with the given channel and user sensor id, or -1
	 * when none matches.
	 */
	private int getSensorIndex(EnumSensors sensorID, int channel, ArrayList<ConnectedSensorParameters> connectedSensors)
	{
		int index = 0;
		for(ConnectedSensorParameters param : connectedSensors)
		{
			if (param.getChannelNumber() == channel &&
					sensorID == param.getUserSensorId())
			{
				return index;
			}

			index++;
		}

		return -1;
	}

	public static SensorParameters getSensorInfo(EnumSensors sensorID)
	{
		return CSensorsInfo.getSensorInfo(sensorID);
	}



	/**
	 * True when the static info's raw sensor type equals 5; a sensor without info gives false.
	 */
	public static boolean isInternalSensor(EnumSensors sensorID)
	{
		SensorParameters sensorInfo = getSensorInfo(sensorID);
		if (sensorInfo == null)
		{
			return false;
		}

		return sensorInfo.getSensorType() == 5;
	}


	public static ConnectedSensorParameters getConnectedSensorParameters(final ArrayList<ConnectedSensorParameters> connectedSensors, EnumSensors sensorID, int channelNumber)
	{
		return CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensors, channelNumber, sensorID);
	}

	public static ConnectedSensorParameters getConnectedSensorParameters(final ArrayList<ConnectedSensorParameters> connectedSensors, EnumSensors sensorID, int channelNumber, int subChannelNumber)
	{
		return CDeviceStatus.getConnectedSensorInfoBySubChannel(connectedSensors, sensorID, channelNumber, subChannelNumber);
	}

	/**
	 * Builds the same channel -1, sub-channel -1, factor 1 entry that sendRunCmd creates for a
	 * missing internal sensor.
	 */
	public static ConnectedSensorParameters createInternalConnectedSensorParameters(EnumSensors sensorID, short sensorType)
	{
		return new ConnectedSensorParameters(-1, -1, sensorID.getVal(), sensorType, 1f, 0, null, 0);
	}

	/**
	 * Maps each sub-channel of the given channel to its sensor's range index; when two sensors
	 * share a sub-channel the later one in the list wins.
	 */
	private SparseArray<Integer> getSubChannels2RangeIndexes(final ArrayList<ConnectedSensorParameters> connectedSensors, int channel)
	{
		SparseArray<Integer> subChannels2RangeIndexes = new SparseArray<Integer>();

		for(ConnectedSensorParameters sensor : connectedSensors)
		{
			if (sensor.getChannelNumber() == channel)
			{
				subChannels2RangeIndexes.put(sensor.getSubChannelNumber(), getSensorInfo(sensor.getUserSensorId()).getSensorRangeIndex());
			}
		}

		return subChannels2RangeIndexes;
	}

	/**
	 * Sensors listed here need a processing instance; every id listed also has a case in
	 * createSensorInstance, so a new complex sensor must be added to both switches or it gets a
	 * null instance.
	 */
	private boolean isComplexSensor(EnumSensors sensorId)
	{
		boolean isComplex = false;

		switch(sensorId)
		{
			case DT_ROTARY_MOTION:
			case DT_HEART_RATE_200_BPM:
			case DT_BLOOD_PRESSURE_250_MMHG:
			case EN_BLOOD_PRESSURE:
			case EN_DT_WIND_SPEED_89_MPS:
			case DT_WIND_SPEED_89_MPS:
			case DT_SMART_PULLEY:
			case EN_DT_ROTARY_MOTION:
			case EN_SMARTPULLY:
			case EN_DT_SMART_PULLEY:
			case EN_HEAR_TRATE_200_BPM:
			case EN_INTERNAL_HEART_RATE_200_BPM:
			case EN_HEART_RATE_EXERCISE_250_BPM:
			case DT_HEART_RATE_EXERCISE_200_BPM:
			case EN_DT_HEART_RATE_EXERCISE_250_BPM:
			case MATE_HEART_RATE:
			case EN_SOUND_45_80_DB:
			case EN_SOUND_65_110_DB:
			case EN_DISTANCE_0POINT2_10_M:
			case DT_DROP_COUNTER:
			case DT_RAIN_COLLECTOR:
			case EN_DT_RAIN_COLLECTOR:
			case EN_DT_DROP_COUNTER:
			case EN_DT_DISTANCE_0POINT2_10_M:
			case EN_VOLTAGE_PLUS_MINUS_30V:
			case DT_GEIGER_MULLER_COUNTER:
			case EN_GEIGER_MULLER_COUNTER:
					isComplex = true;
			break;

		}


		return isComplex;
	}

	/**
	 * Period-based sensors take 1 / samplesPerSecond, so 10 samples per second gives 0.1 s. The
	 * blood pressure sensors get the rate cast to int, so 0.5 becomes 0, and they register this
	 * handler as their signal listener. An id with no case returns null.
	 */
	Sensor_ComplexFamily createSensorInstance(EnumSensors sensorId, int channel, int numberOfSamples, float samplesPerSecond)
	{
		Sensor_ComplexFamily sensorInstance;

		switch(sensorId)
		{
			case DT_ROTARY_MOTION:
			case EN_DT_ROTARY_MOTION:
				sensorInstance = new Sensor_RotartyMotion();
			break;

			case DT_HEART_RATE_200_BPM:
			case EN_HEAR_TRATE_200_BPM:
			case EN_INTERNAL_HEART_RATE_200_BPM:
			case EN_DT_HEART_RATE_EXERCISE_250_BPM:
			case MATE_HEART_RATE:
				sensorInstance = new Sensor_HeartRate(1f / samplesPerSecond);
			break;

			case DT_BLOOD_PRESSURE_250_MMHG:
				sensorInstance = new Sensor_BloodPressure(numberOfSamples, (int) samplesPerSecond, EnumSensors.DT_BLOOD_PRESSURE_250_MMHG, channel);
				sensorInstance.setSensorSignalsListener(this);
			break;

			case EN_BLOOD_PRESSURE:
				sensorInstance = new Sensor_BloodPressure(numberOfSamples, (int) samplesPerSecond, EnumSensors.EN_BLOOD_PRESSURE, channel);
				sensorInstance.setSensorSignalsListener(this);
			break;

			case EN_DT_WIND_SPEED_89_MPS:
			case DT_WIND_SPEED_89_MPS:
				sensorInstance = new Sensor_WindSpeed(samplesPerSecond);
			break;

			case DT_SMART_PULLEY:
			case EN_SMARTPULLY:
			case EN_DT_SMART_PULLEY:
				sensorInstance = new Sensor_SmartPully();
			break;

			case EN_HEART_RATE_EXERCISE_250_BPM:
			case DT_HEART_RATE_EXERCISE_200_BPM:
				sensorInstance = new Sensor_HeartRate_0_200();
			break;

			case EN_SOUND_45_80_DB:
			case EN_SOUND_65_110_DB:
				sensorInstance = new Sensor_Sound(sensorId, 1f / samplesPerSecond);
			break;

			case EN_DISTANCE_0POINT2_10_M:
			case EN_DT_DISTANCE_0POINT2_10_M:
				sensorInstance = new Sensor_Distance();
			break;

			case DT_DROP_COUNTER:
			case DT_RAIN_COLLECTOR:
			case EN_DT_RAIN_COLLECTOR:
			case EN_DT_DROP_COUNTER:
				sensorInstance = new Sensor_DropCounter(sensorId, channel);
			break;

			case EN_VOLTAGE_PLUS_MINUS_30V:
				sensorInstance = new Sensor_TRMS();
			break;

			case DT_GEIGER_MULLER_COUNTER:
			case EN_GEIGER_MULLER_COUNTER:
				sensorInstance = new Sensor_GeigerMullerCounter(1f / samplesPerSecond);
			break;

			default:
				sensorInstance = null;
			break;
		}

		return sensorInstance;
	}


	/***
	 * Validates the run parameters against the connected sensors, resolving channels and substitutes.
	 * May send a set-range command instead, in which case sentSetRange is returned.
	 */
	private EnumRunParamsState validateAndUpdateRunParams(CommandParameters_run.RunParams runParams, boolean useSubstitutions)
	{
		// Cancels any earlier trigger and clears the saved trigger-run copy before anything can
		// fail, so even an invalid run leaves no trigger in place.
		CBlackBoxDataConverter.DataTrigger.cancelTrigger();

		mRunParamsForTriggerRun = null;

		ArrayList<CommandParameters_run.SensorRunParams> connectedSensorsToSample;
		ArrayList<ConnectedSensorParameters> connectedSensors = getConnectedSensorList();

		// The list merges logger and internal sensors, so this fails only when neither source
		// reports a sensor.
		if (connectedSensors.size() == 0)
		{
			return EnumRunParamsState.noDeviceStatusAvailable;
		}

		// Stored before trigger handling sets the count to 0, so getNumberOfSamples reports the
		// requested count.
		mNumberOfSamples = runParams.m_numberOfSamples;

		if(runParams.m_triggerMode != EnumTriggerMode.noTrigger)
		{
			// A trigger channel of -1 is taken from the sampled sensor whose id equals the trigger
			// sensor id, the last match winning; no match yields invalidTriggerIdOrChannel.
			if(runParams.m_triggerChannel == -1)
			{
				for (CommandParameters_run.SensorRunParams sensorRunParams : runParams.m_list_sensorToSample)
					if(runParams.m_userSetTriggerSensorId == sensorRunParams.getSensorId())
						runParams.m_triggerChannel = sensorRunParams.getSensorChannel();

				if(runParams.m_triggerChannel == -1)
				{
					return EnumRunParamsState.invalidTriggerIdOrChannel;
				}
			}

			ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensors, runParams.m_triggerChannel, runParams.m_userSetTriggerSensorId);
			if(connectedSensor == null)
				return EnumRunParamsState.invalidTriggerIdOrChannel;

			if(connectedSensor.getSensorInfo().getView(runParams.m_userSetTriggerViewNumber) == null)
				return EnumRunParamsState.invalidViewNumber;

			float samplesPerSecond = LabmatesHandler.getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit);
			CLabMateManager.getRawValueFromSensorValue(runParams.m_userSetTriggerLevel, connectedSensor,runParams.m_userSetTriggerViewNumber, samplesPerSecond, runParams.m_triggerMode);

			// The run parameters carry noTrigger and a sample count of 0 from here on, so the
			// logger runs continuously.
			runParams.m_triggerMode = EnumTriggerMode.noTrigger;

			// With a time interval above 1 the original parameters are copied first and the run is
			// switched to 10 samples per second at a 0.1 s interval.
			if(runParams.m_TimeInterval > 1)
			{
				mRunParamsForTriggerRun = new RunParams(runParams);
				runParams.m_TimeInterval = 0.1f;
				runParams.m_SamplesNumPerTimeUnit = 10;
				runParams.m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
			}

			runParams.m_numberOfSamples = 0;
		}

		// necessary data strcutrues allocations
		connectedSensorsToSample = (ArrayList<SensorRunParams>)runParams.m_list_sensorToSample.clone();

		ArrayList<SensorRunParams> validList = new ArrayList<SensorRunParams>();

		// First pass: sensors placed on a channel by the user. Unknown ids abort the run, unknown
		// types are resolved, and internal or unassigned (channel -1) entries wait for the second
		// pass. A match whose current range differs from the request sends set-range and stops; an
		// exact match is removed from connectedSensors so no other request can claim it; no sensor
		// on that channel gives invalidSensorId.
		for (SensorRunParams runSensor : connectedSensorsToSample)
		{
			EnumSensors sensorID = runSensor.getSensorId();
			// Check if the controller is allowed to work with this sensor
			if (CSensorsInfo.isSensorExists(sensorID) == false)
			{
				Log.w(TAG, "sensor id:" + sensorID + " unknown sensor. aborting run command");
				return EnumRunParamsState.unknownSensorId;
			}
			
			ConnectedSensorParameters sensorRuntimeInfo;
			if (runSensor.getSensorType() == EnumSensorType.unknown)
			{
				runSensor.setSensorType(getSensorType(sensorID));
			}

			if (runSensor.getSensorType() == EnumSensorType.internal)
			{
				continue;
			}
			else
			{
				if (runSensor.getSensorChannel() == -1)
				{			
					continue;
				}
				else
				{
					// check if sensor assignment is decided by the user
					sensorRuntimeInfo = getConnectedSensorParameters(connectedSensors, sensorID, runSensor.getSensorChannel());
					if (sensorRuntimeInfo != null)
					{
						// test if requested sensor is at the correct sensor range
						if (sensorRuntimeInfo.getUserSensorId() != sensorID)
						{						
							retryOnSetRangeResult = true;
							sendSetRange(runSensor.getSensorChannel(), sensorRuntimeInfo.getUserSensorId(), sensorID);
							return EnumRunParamsState.sentSetRange;
						}
						else
						{
							connectedSensors.remove(sensorRuntimeInfo);
						}
						
						validList.add(runSensor);
						continue;							
					}
					else
					{
						return EnumRunParamsState.invalidSensorId;
					}
				}
			}
		}

		// Removing the matched entries leaves only internal and unassigned requests for the second
		// pass.
		for (SensorRunParams validRunSensor : validList)
		{
			connectedSensorsToSample.remove(validRunSensor);
		}
		
		// validate the connected sensor list
		for (SensorRunParams runParam : connectedSensorsToSample)
		{
			EnumSensors sensorID = runParam.getSensorId();
			ConnectedSensorParameters sensorRuntimeInfo;


			if (runParam.getSensorType() != EnumSensorType.internal)
			{
				sensorRuntimeInfo = getConnectedSensorParameters(connectedSensors, sensorID, runParam.getSensorChannel());

				if(sensorRuntimeInfo == null)
				{
					if (useSubstitutions)
					{
						// look for substitution
						SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(runParam.getSensorId());
						if (sensorInfo != null && sensorInfo.getSubstitutesSensors() != null)
						{
							boolean substituteFound = false;
							for(Integer subStituteID : sensorInfo.getSubstitutesSensors())
							{
								if (subStituteID != runParam.getSensorId().getVal())
								{
									sensorRuntimeInfo = getConnectedSensorParameters(connectedSensors, EnumSensors.toEnum(subStituteID), runParam.getSensorChannel());


									if (sensorRuntimeInfo != null)
									{
										substituteFound = true;
										break;
									}
								}
							}

							if (substituteFound)
							{
								// connectedSensors contains the sensor to return
								runParam.setSensorId(sensorRuntimeInfo.getGenericSensorId());
								runParam.setSensorChannel(sensorRuntimeInfo.getChannelNumber());
								runParam.setSensorType(sensorRuntimeInfo.getSensorType());

							}


						}


					}

					if(sensorRuntimeInfo == null)
					{
						return EnumRunParamsState.invalidSensorId;
					}

				}


				runParam.setSensorChannel(sensorRuntimeInfo.getChannelNumber());

				if (sensorRuntimeInfo.getUserSensorId() != runParam.getSensorId())
				{
					runParam.setSensorChannel(sensorRuntimeInfo.getChannelNumber());
					retryOnSetRangeResult = true;
					sendSetRange(sensorRuntimeInfo.getChannelNumber(), sensorRuntimeInfo.getUserSensorId(), runParam.getSensorId());

					return EnumRunParamsState.sentSetRange;
				}

				connectedSensors.remove(sensorRuntimeInfo);
			}
		}

		return EnumRunParamsState.ok; // All is OK

	}

	/**
	 * Per-second rates above 25 are grouped into rate / 25 samples per packet using integer
	 * division: 100 gives 4, 30 gives 1 and 1000 gives 40. Rates of 25 or less and every
	 * per-minute or per-hour rate give 1.
	 */
	private static short getNumOfSamplesPerPacket(EnumSamplingRateUnit samplingRateUnit, int samplingRate, int numOfSensors)
	{
		short samplesPerPacket = 1;

		if (samplingRateUnit != EnumSamplingRateUnit.samplesPerSecond)
		{
			samplesPerPacket = 1;
		}
		else
		{
			if (samplingRate <= TARGET_PPS)
			{
				samplesPerPacket = 1;
			}
			else
			{
				samplesPerPacket = (short)(samplingRate / TARGET_PPS);
			}
		}

		return samplesPerPacket;
	}


	/**
	 * Sends the timing-trigger command as given; false when there is no manager or the send fails.
	 */
	public boolean sendTimingTriggerRun(CommandParameters_timingTrigger commandParameters_timingTrigger)
	{
		boolean success = false;

		if (mLabmateConnManager != null)
		{
			success = mLabmateConnManager.sendCommandToLabmate(commandParameters_timingTrigger);
		}

		return success;
	}

	/**
	 * None when no manager exists, otherwise whatever the manager reports.
	 */
	public EnumConnectionType getConnectionType()
	{
		if (mLabmateConnManager == null)
		{
			return EnumConnectionType.eConnectedWithNone;
		}
		return mLabmateConnManager.getConnectionType();
	}
	
	/**
	 * Both sensors need static info. If either uses the ISE adapter, both must use it and their
	 * range indexes must differ; otherwise areSensorsInRange must hold. Only the first of the four
	 * range slots carries the new range index and the rest stay 0. The result is true once the
	 * command is handed to the manager, whatever the send itself returns.
	 */
	public boolean sendSetRange(int channel, EnumSensors currentSensorRange, EnumSensors newSensorRange)
	{
		boolean isSent = false;

		SensorParameters currentSensorInfo = LabmatesHandler.getSensorInfo(currentSensorRange);
		SensorParameters newSensorInfo = LabmatesHandler.getSensorInfo(newSensorRange);
		
		if (currentSensorInfo != null && newSensorInfo != null)
		{
			if (currentSensorInfo.isUsingISEAdapter() || newSensorInfo.isUsingISEAdapter())
			{
				if (!currentSensorInfo.isUsingISEAdapter() || !newSensorInfo.isUsingISEAdapter() ||
						currentSensorInfo.getSensorRangeIndex() == newSensorInfo.getSensorRangeIndex())
				{
					return isSent;
				}
			}
			
			else if (areSensorsInRange(currentSensorRange, newSensorRange) == false)
			{
				return isSent;
			}
			
			int[] rangeIds = {0,0,0,0};
			rangeIds[0] = newSensorInfo.getSensorRangeIndex();
			
			
			CLabMateManager.CommandParameters_setSensorRange setRangeCmd = new CLabMateManager.CommandParameters_setSensorRange
					(channel, rangeIds[0], rangeIds[1], rangeIds[2], rangeIds[3]);
			
			mLabmateConnManager.sendCommandToLabmate(setRangeCmd);
			isSent = true;
		}
		
		return isSent;
	}
	
	/**
	 * The version getters return "0.0", or 0 for the double form, when there is no manager or no
	 * handshake yet.
	 */
	public String getHardwareVersion_string()
	{
		String hardWareVersion = "0.0";
		CDeviceHandShake handshake;

		if (mLabmateConnManager != null)
		{
			handshake = mLabmateConnManager.getLatestLoggerHandshake();
			if (handshake != null)
			{
				hardWareVersion = handshake.getHardWareVersion_string();
			}
		}
		
		return hardWareVersion;
	}

	public String getFirmWareVersion()
	{
		String fwUpdateVersion = "0.0";
		CDeviceHandShake handshake;


		if (mLabmateConnManager != null)
		{
			handshake = mLabmateConnManager.getLatestLoggerHandshake();
			if (handshake != null)
			{
				fwUpdateVersion = handshake.getFirmWareVersion();
			}
		}

		return fwUpdateVersion;
	}

	public String getBootVersion()
	{
		String bootVersion = "0.0";
		CDeviceHandShake handshake;


		if (mLabmateConnManager != null)
		{
			handshake = mLabmateConnManager.getLatestLoggerHandshake();
			if (handshake != null)
			{
				bootVersion = handshake.getBootVersion();
			}
		}

		return bootVersion;
	}


	public double getHardwareVersion_double()
	{
		double hardWareVersion = 0;
		CDeviceHandShake handshake;


		if (mLabmateConnManager != null)
		{
			handshake = mLabmateConnManager.getLatestLoggerHandshake();
			if (handshake != null)
			{
				hardWareVersion = handshake.getHardWareVersion_double();
			}
		}
		
		return hardWareVersion;
	}
	
	
	/**
	 * The internal sensor timer is stopped first in every case; the logger gets a stop command
	 * only when the run is not internal-only, and an internal-only run counts as stopped with no
	 * command sent.
	 */
	public boolean sendStop()
	{
		boolean commandSent = false;
		CInternalSensors.stopInternalSensorsTimer();
		if (mLabmateConnManager != null)
		{
			if(mLabmateConnManager.getIsRunningOnlyInternalSensors() == false)
			{
				commandSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_STOP));
			}
			else
			{
				CInternalSensors.stopInternalSensorsTimer();
				commandSent = true;
			}
		}
		
		return commandSent;
	}

	/**
	 * For an internal-only run nothing is sent and true is returned; without a manager the result
	 * is false.
	 */
	public boolean sendTestLoggerII()
	{
		boolean commandSent = false;
		if (mLabmateConnManager != null)
		{
			if(mLabmateConnManager.getIsRunningOnlyInternalSensors() == false)
			{
				commandSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_TEST_LOGGER_II));
			}
			else
			{
				commandSent = true;
			}
		}

		return commandSent;
	}
	
	/**
	 * The buzzer and LED requests below are sent only over a BLE connection and return false
	 * otherwise.
	 */
	public boolean sendBuzzerFeedbackRequestToMate(byte b_valBuzzOnSuccessSequence,
			byte b_valBuzzOnSuccessSequence_repatctionBits, byte b_valSuccessSequence)
	{
		if (mLabmateConnManager != null && mLabmateConnManager.getConnectionType() == EnumConnectionType.eConnectedWithBle)
		{
			return mLabmateConnManager
					.sendCommandToLabmate(
							new CommandParameters_Buzzer(b_valBuzzOnSuccessSequence, b_valBuzzOnSuccessSequence_repatctionBits, b_valSuccessSequence));
		}
		else
		{
			return false;
		}
	}

	public boolean sendLedSequenceFeedbackRequestToMate(byte b_valSuccessSequence, LedSequence ledOnSuccess,
			LedSequence ledOnFailure, LedSequence ledOnNonRelevantData)
	{
		if (mLabmateConnManager != null && mLabmateConnManager.getConnectionType() == EnumConnectionType.eConnectedWithBle)
		{
			return mLabmateConnManager
					.sendCommandToLabmate(
							new CommandParameters_LedSequence(b_valSuccessSequence, ledOnSuccess, ledOnFailure, ledOnNonRelevantData));
		}
		else
		{
			return false;
		}


	}


	/**
	 * Status ticks are stopped before the download command is sent, and nothing in this method
	 * restarts them.
	 */
	public boolean sendDownloadExperiment()
	{
		boolean commandSent = false;
		if (mLabmateConnManager != null)
		{
			stopStatusSending();
			commandSent = mLabmateConnManager.sendCommandToLabmate(new CommandParameters(EnumCommandCodes.COMMAND_CODE_DOWNLOAD));
		}
		
		return commandSent;
	}
	
	/**
	 * A missing logger status surfaces as a NullPointerException and is reported as not charging.
	 */
	public boolean isEinsteinLabmateLoggerChargerConnected()
	{
		try
		{
			return getLatestLoggerStatus().isBatteryCharging();
		}
		catch (NullPointerException error)
		{
			return false;
		}
	}
	
	/**
	 * Stays eBatteryLevelNone when there is no logger status.
	 */
	public EnumBatteryLevel getEinsteinLabmateLoggerBatteryLevel()
	{
		EnumBatteryLevel batteryLevel = EnumBatteryLevel.eBatteryLevelNone;
		
		try
		{
			batteryLevel = getLatestLoggerStatus().getBatteryLevel();
		}
		catch (NullPointerException error)
		{
			// no logger status available
		}
		
		return batteryLevel;
	}

	/**
	 * @param sensorID - get the calibration data for the sensor - sensorId
	 * 
	 * @return The calibration data - null if not requested sensor is not found
	 */
	public CalibrationData getUserSensorCalibrationValues(int channelNumber, EnumSensors sensorID)
	{
		CDeviceStatus loggerStatus = getLatestLoggerStatus();
		if (loggerStatus == null)
		{
			return null;
		}
		ArrayList<ConnectedSensorParameters> connectedSensors = loggerStatus.getConnectedSensorList();
		ConnectedSensorParameters sensor = getConnectedSensorParameters(connectedSensors, sensorID, channelNumber);
		if (sensor != null)
		{
			return sensor.getCalibrationData();
		}	

		return null;
	}
	
	/**
	 * Any missing link in the channel, sensor or complex-instance chain gives null rather than an
	 * exception.
	 */
	public SensorValues getResultFromSensor(int channelNumber, EnumSensors sensorID)
	{
		try
		{
			return ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorID).getSensorComplex().getResults();
		}
		catch (NullPointerException error)
		{
			return null;
		}
	}

	/**
	 * Looks the sensor up in the merged logger and internal list and clears its calibration; an
	 * unknown sensor is ignored.
	 */
	public void removeCalibrationDataForSensor(int channelNumber, EnumSensors sensorID)
	{
		ConnectedSensorParameters connectedSensor = getConnectedSensorParameters(getInstance().getConnectedSensorList(), sensorID, channelNumber);
		if (connectedSensor != null)
		{
			connectedSensor.setCalibrationData(null);
		}
	}


	/**
	 * @param channelNumber - the a physical channel number on the logger, this is where the sensor is connected. 
	 * @param sensorID - the physical sensor ID.
	 * @param sensorValueLowPivot - the value of a calibration sample 
	 * @param rawValueLowPivot - the value the logger read when sensorValueLowPivot value was applied to the sensor.
	 * @param sensorValueHighPivot - the value of a calibration sample.
	 * @param rawValueHighPivot - the value the logger read when sensorValueHighPivot value was applied to the sensor.
	 * 
	 * @return the calibration data that was set, or null if it could not be set
	 * */

	public CalibrationData setChannelCalibration(int channelNumber, EnumSensors sensorID,
                                                 float sensorValueLowPivot, float rawValueLowPivot,
                                                 float sensorValueHighPivot, float rawValueHighPivot,
                                                 int viewNumber, long timeSignOfCalibration)
	{
		ArrayList<ConnectedSensorParameters> connectedSensors;
		ConnectedSensorParameters connectedSensor;
		CDeviceStatus loggerStatus = getLatestLoggerStatus();
		CalibrationData calibrationData;

		if (loggerStatus == null)
		{
			return null;
		}
		connectedSensors = loggerStatus.getConnectedSensorList();
		connectedSensor = getConnectedSensorParameters(connectedSensors, sensorID, channelNumber);
		float newSlope;
		float newOffset;

		if (connectedSensor == null)
		{
			return null;
		}

		SensorParameters sensorCurrentSensorParameters = CSensorsInfo.getSensorInfo(sensorID.getVal());

		if (sensorCurrentSensorParameters == null)
		{
			return null;
		}

		EnumCalibrationType calibrationType = sensorCurrentSensorParameters.getCalibrationType(viewNumber);

		if (calibrationType == EnumCalibrationType.e_drop_counter ||
				calibrationType == EnumCalibrationType.e_rotary_motion ||
				calibrationType == EnumCalibrationType.e_smart_pulley)
		{
			return setSpecialCaseSensorCalibration(connectedSensor, sensorValueLowPivot, viewNumber,
					timeSignOfCalibration);
		}
		
		float sensorValueLowPivotRaw = CLabMateManager.getRawValueFromSensorValue(sensorValueLowPivot, connectedSensor, viewNumber, 0);
		float rawValueLowPivotRaw = CLabMateManager.getRawValueFromSensorValue(rawValueLowPivot, connectedSensor, viewNumber, 0);
		float sensorValueHighPivotRaw = CLabMateManager.getRawValueFromSensorValue(sensorValueHighPivot, connectedSensor, viewNumber, 0);
		float rawValueHighPivotRaw = CLabMateManager.getRawValueFromSensorValue(rawValueHighPivot, connectedSensor, viewNumber, 0);

        if (calibrationType == EnumCalibrationType.e_none)
        {
            return null;
        }
		switch(calibrationType) {
			case e_one_point: {
				newSlope = 1f;
				// One-point keeps slope 1 and shifts only the offset, for example a converted
				// sensor value of 1200 against a converted raw value of 1150 gives offset 50.
				newOffset = sensorValueLowPivotRaw - rawValueLowPivotRaw;
				calibrationData = new CalibrationData(newSlope, newOffset, rawValueLowPivot,
                        rawValueHighPivot, sensorValueLowPivot, sensorValueHighPivot, viewNumber,
						timeSignOfCalibration);
				break;
			}
			case e_two_point: {
				// Equal raw pivots are rejected before dividing; the test uses the unconverted
				// values.
				if (rawValueLowPivot == rawValueHighPivot) {
					return null;
				}

				// For example, converted sensor pivots 1000 and 3000 against converted raw pivots
				// 1100 and 3100 give slope 2000 / 2000 = 1 and offset 1000 - 1100 = -100.
				newSlope = (sensorValueHighPivotRaw - sensorValueLowPivotRaw) / (rawValueHighPivotRaw - rawValueLowPivotRaw);
				newOffset = sensorValueLowPivotRaw - rawValueLowPivotRaw * newSlope;
				calibrationData = new CalibrationData(newSlope, newOffset, rawValueLowPivot,
                        rawValueHighPivot, sensorValueLowPivot, sensorValueHighPivot, viewNumber,
                        timeSignOfCalibration);
				break;
			}
			case e_log_two_point: {
				// Per-sensor coefficients for logarithmic calibration; a sensor not listed gets
				// sPiv, Ea and Eb of 0 with sPoffset left at 0.
				double sPiv = -56;
				double sPoffset = 0;
				double Ea = -302.873;
				double Eb = 0.147923372;

				switch (sensorCurrentSensorParameters.getSensorID()) {
					case DT_ISE_AMMONIUM:
					case EN_ISE_AMMONIUM:
						sPiv = 56;
						break;

					case DT_ISE_POTASSIUM:
					case EN_ISE_POTASSIUM:
						sPoffset = -6;
						sPiv = 56;
						break;

					case DT_ISE_CHLORIDE:
					case EN_ISE_CHLORIDE:
						sPiv = -56;
						sPoffset = 286;
						break;

					case DT_ISE_NITRATE:
					case EN_ISE_NITRATE:
						sPiv = -56;
						sPoffset = 168;
						break;

					case DT_ISE_BROMIDE:
					case EN_ISE_BROMIDE:
						sPiv = -56;
						sPoffset = 169.715;
						break;

					case DT_ISE_SODIUM:
					case EN_ISE_SODIUM:
						sPoffset = -12;
						sPiv = 56;
						break;

					case DT_ISE_FLUORIDE:
					case EN_ISE_FLUORIDE:
						sPiv = -56;
						sPoffset = 120f;
						break;

					case DT_ISE_LEAD:
					case EN_ISE_LEAD:
						sPiv = 28;
						sPoffset = -136.428;
						Ea = -187.664;
						Eb = 0.09165521;
						break;

					case DT_ISE_CALCIUM:
					case EN_ISE_CALCIUM:
						sPiv = 28;
						sPoffset = 2;
						Ea = -187.664;
						Eb = 0.09165521;
						break;

					default:
						sPiv = 0;
						Ea = 0;
						Eb = 0;
						break;
				}

				float slope;
				float offset;

				if (!sensorCurrentSensorParameters.isUsingISEAdapter() && !sensorCurrentSensorParameters.isUsingDtISEAdapter()) {
					// sensor without an ISE adapter: slope and offset derived from the raw readings of view 0
					int sensorValueLowPivotRawValue = CLabMateManager.getRawValueFromSensorValue(sensorValueLowPivot, connectedSensor, 0, 0);
					double rawDelta = sensorValueLowPivotRawValue - CLabMateManager.getRawValueFromSensorValue(sensorValueHighPivot, connectedSensor, 0, 0);
					slope = (float) (rawDelta * Eb / Math.log10(sensorValueLowPivot / sensorValueHighPivot));
					offset = (float) (Eb * sensorValueLowPivotRawValue + Ea - Math.log10(sensorValueLowPivot) * slope);
				} else {
					// Adapter sensors map each raw pivot to log10(raw) * sPiv + sPoffset and fit a
					// line against log10 of the sensor pivots; with sPiv 56, sPoffset 0, raw
					// pivots 10 and 100 and sensor pivots 1 and 10 the mapped values are 56 and
					// 112, so the slope is 56 and the offset 56.
					double rawLowPivotLogValue = Math.log10(rawValueLowPivot) * sPiv + sPoffset;
					double slopeValue = (Math.log10(rawValueHighPivot) * sPiv + sPoffset - rawLowPivotLogValue) / (Math.log10(sensorValueHighPivot) - Math.log10(sensorValueLowPivot));
					double offsetValue = rawLowPivotLogValue - Math.log10(sensorValueLowPivot) * slopeValue;
					slope = (float) slopeValue;
					offset = (float) offsetValue;
				}
				calibrationData = new CalibrationData(slope, offset, rawValueLowPivot,
						rawValueHighPivot, sensorValueLowPivot, sensorValueHighPivot, viewNumber, timeSignOfCalibration);


				break;
			}
			default:
				return null;
		}
		connectedSensor.setCalibrationData(calibrationData);
		return calibrationData;
	}

	/**
	 * Stores the pulse count as the slope, sets the other value fields to -1, and replaces the
	 * sensor's calibration with it.
	 */
	private CalibrationData setSpecialCaseSensorCalibration(ConnectedSensorParameters sensor, float pulsePerUnit, int view, long timeSignOfCalibration)
	{
		CalibrationData perfectCalData = new CalibrationData(pulsePerUnit, -1, -1, -1, -1, -1, view, timeSignOfCalibration);
		sensor.setCalibrationData(perfectCalData);
		return perfectCalData;
	}
	
	
	/**
	 * Set a new zero value (absolute value) for the sensor; it is converted to a raw offset.
	 
	 * @param sensorId - the physical sensor ID.
	 * @param newZeroValue - the new zero value of the sensor.
	 * 
	 * @return true if sensor exists and the zero offset is set
	 * */
	public boolean setZeroCalibration(int channelNumber, EnumSensors sensorId, float newZeroValue, int viewNumber)
	{
		CDeviceStatus loggerStatus = getLatestLoggerStatus();	
		ArrayList<ConnectedSensorParameters> connectedSensors = loggerStatus.getConnectedSensorList();
		ConnectedSensorParameters connectedSensor = getConnectedSensorParameters(connectedSensors, sensorId, channelNumber);

		if (connectedSensor == null)
		{
			return false;
		}

        if (newZeroValue == 0)
        {
            connectedSensor.setZeroOffset(0);
            return true;
        }
		switch (sensorId)
		{
			case MATE_LIGHT_128_KLUX:
				connectedSensor.setZeroOffset(newZeroValue / 2.0f);
				return true;
			case MATE_LIGHT_8_KLUX:
				connectedSensor.setZeroOffset(newZeroValue * 8.0f);
				return true;
			case MATE_LIGHT_1_KLUX:
				connectedSensor.setZeroOffset(newZeroValue * 64.0f);
				return true;
			case MATE_LIGHT_FULL_RANGE:
				connectedSensor.setZeroOffset(newZeroValue / 29.0f);
				return true;
		}
		
		int valueLowPivot = CLabMateManager.getRawValueFromSensorValue(newZeroValue, connectedSensor, viewNumber, 0);
		int valueHighPivot = CLabMateManager.getRawValueFromSensorValue(0, connectedSensor, viewNumber, 0);
		connectedSensor.setZeroOffset((float)valueLowPivot - (float)valueHighPivot);

		return true;

	}
	
	/**
	 * Get the zero offset of a sensor.
	 
	 * @param sensorId - the physical sensor ID.
	 * 
	 * @return the zero offset, or 0 if the sensor is not found
	 * */
	public float getZeroCalibration(int channelNumber, EnumSensors sensorId)
	{
		CDeviceStatus loggerStatus = getLatestLoggerStatus();	
		ArrayList<ConnectedSensorParameters> connectedSensors = loggerStatus.getConnectedSensorList();
		ConnectedSensorParameters connectedSensor = getConnectedSensorParameters(connectedSensors, sensorId, channelNumber);


		if (connectedSensor == null)
		{
			return 0;
		}
		
		float zeroX_Value = connectedSensor.getZeroOffset();

		
		return zeroX_Value;
	}


	/**
	 * Only a per-second rate of exactly 100000 changes the mode: a Bluetooth connection runs
	 * offline, the eEinstein1 tablet runs semi-offline, and anything else, like every other rate,
	 * runs normally.
	 */
	public EnumRunMode calculateRunningMode(EnumConnectionType connectionType, EnumSamplingRateUnit samplingRateUnitType, int samplesNumPerTimeUnit)
	{
		if (samplingRateUnitType == EnumSamplingRateUnit.samplesPerSecond && samplesNumPerTimeUnit == 100000)
		{
			switch (connectionType)
			{
				case eConnectedWithBlueTooth:
					return EnumRunMode.en_runOffline;

				default:

					switch (LabmatesHandler.getTabletType())
					{
						case eEinstein1:
							return EnumRunMode.en_runSemiOffline;

						default:
							return EnumRunMode.en_runNormal;

					}
			}

		}
		else
		{
			return EnumRunMode.en_runNormal;
		}
	}
	
	public boolean isCameraDeviceExists()
	{
		return mHasCameraDevice;
	}
	
	/**
	 * Stores both listeners and passes the logger listener to the manager when one exists; the
	 * connection listener stays here and is used by the callbacks below.
	 */
	public void registerEventsListener(I_ConnectionEvents I_ConnectionEvents, I_LabMateLogger I_LabMateEvents)
	{

		m_LabMateLoggerEventsListener = I_LabMateEvents;
		m_LabMateConnectionEventsListener = I_ConnectionEvents;
		
		if (mLabmateConnManager != null)
		{
			mLabmateConnManager.setLoggerEventsListener(I_LabMateEvents);
		}
	}

	public static int getTriggerSampleIndex()
	{
		return CBlackBoxDataConverter.DataTrigger.sTriggerSampleIndex;
	}
	
	protected static int getNumberOfSamples()
	{
		return mNumberOfSamples;
	}
	
	/**
	 * True for any model that getTabletType recognizes, that is any value other than eNonEinstein.
	 */
	public static boolean isEinsteinTablet()
	{
		return (getTabletType() != EnumDeviceType.eNonEinstein);

	}
	
	/**
	 * The first call compares Build.MODEL case-insensitively with the three model constants in
	 * order and caches the result, so later calls skip the comparison.
	 */
	public static EnumDeviceType getTabletType()
	{
		if(sTabletType == EnumDeviceType.eNotSet)
		{
			if (android.os.Build.MODEL.equalsIgnoreCase(EINSTEIN))
			{
				sTabletType = EnumDeviceType.eEinstein1;
			}
			else
			{
				if (android.os.Build.MODEL.equalsIgnoreCase(EINSTEIN_2))
				{
					sTabletType = EnumDeviceType.eEinstein_2;
				}
				else
				{
					if (android.os.Build.MODEL.equalsIgnoreCase(EINSTEIN_T_2))
					{
						sTabletType = EnumDeviceType.eEinstein_T_2;
					}
					else
					{
						sTabletType = EnumDeviceType.eNonEinstein;
					}
				}
			}
		}
		
		return sTabletType;
	}
	
	public static boolean isExperimentRunning()
	{	
		return mIsExperimentRunning;
	}



	public static boolean isHasTrigger()
	{
		return CBlackBoxDataConverter.DataTrigger.sHasTrigger || CBlackBoxDataConverter.DataTrigger.sIsSlowRun;
	}

	public static boolean isSlowRunTriggerMode()
	{
		return CBlackBoxDataConverter.DataTrigger.sIsSlowRun;
	}

	public boolean isBleSupported()
	{
		return sIsBleSupported;
	}
	
	/**
	 * Null when there is no manager or the manager reports an empty name.
	 */
	public String getConnectedBluetoothDeviceName()
	{
		if (mLabmateConnManager == null)
		{
			return null;
		}
		String str = "";
		str = mLabmateConnManager.getBTDeviceName();
		if(str.length() == 0)
		{
			return null;
		}
		else
		{
			return str;
		}
	}

	public ArrayList<String> getBleDevicesNamesList()
	{
		return mBleDevicesNamesList;
	}

	public String getConnectedBleDeviceName()
	{
		return mConnectedBleDeviceName;
	}

	/**
	 * Over USB the name depends on the tablet: on API 21 and later a USB product name starting
	 * with "LabmateII" is used as is, otherwise the tablet's constant; other devices connected
	 * over USB get INTERNAL_LOGGER_IDENTIFIER. A recognized tablet with no USB device recorded
	 * yields null. Bluetooth and BLE report their device names, and no connection gives null.
	 */
	public String getConnectedDeviceName()
	{
		String deviceName = null;

		switch(getConnectionType())
		{
			case eConnectedWithUsb:

				switch(getTabletType())
				{
					case eEinstein1:
						if(mLabmateConnManager != null && mLabmateConnManager.mUsbDevice != null)
						{
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
							{
								if(mLabmateConnManager.mUsbDevice.getProductName().startsWith("LabmateII"))
								{
									deviceName = mLabmateConnManager.mUsbDevice.getProductName();
								}
								else
								{
									deviceName = EinsteinTabletI;
								}
							}
							else
							{
								deviceName = EinsteinTabletI;
							}

						}
					break;

					case eEinstein_2:
					case eEinstein_T_2:
						if(mLabmateConnManager != null && mLabmateConnManager.mUsbDevice != null)
						{
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
							{
								if(mLabmateConnManager.mUsbDevice.getProductName().startsWith("LabmateII"))
								{
									deviceName = mLabmateConnManager.mUsbDevice.getProductName();
								}
								else
								{
									deviceName = EinsteinTabletII;
								}
							}
							else
							{
								deviceName = EinsteinTabletII;
							}

						}
					break;

					default:
						deviceName = INTERNAL_LOGGER_IDENTIFIER;
					break;

				}
			break;

			case eConnectedWithBlueTooth:
				deviceName = getConnectedBluetoothDeviceName();
			break;

			case eConnectedWithBle:
				deviceName = mConnectedBleDeviceName;
				break;

			case eConnectedWithNone:
				deviceName = null;
			break;
		}

		return deviceName;
	}

	public void startBleDevicesScan()
	{
		if((mLabmateConnManager != null) && (mLabmateConnManager.getBleSupportManager() != null))
		{
			mLabmateConnManager.getBleSupportManager().startBleDevicesScan();
		}
	}

	public void stopBleDevicesScan()
	{
		if((mLabmateConnManager != null) && (mLabmateConnManager.getBleSupportManager() != null))
		{
			mLabmateConnManager.getBleSupportManager().stopBleDevicesScan();
		}
	}

	/**
	 * Saves the chosen name as the default BLE device once the connect request is passed on; with
	 * no manager or BLE support the failure callback fires with status 8 and nothing is saved.
	 */
	public void connectToBleDevice(String deviceName)
	{	
		Log.d("_BLE_", "[ LabmateHandler ] --- connectToBleDevice " + deviceName);


		if((mLabmateConnManager != null) && (mLabmateConnManager.getBleSupportManager() != null))
		{
			mLabmateConnManager.getBleSupportManager().connectToBleDevice(deviceName);
			saveNameOfDefaultBleDevice(deviceName);
		}
		else
		{
			onBleDeviceFailedToConnect(8);
		}
	}

	/**
	 * commit writes the preference synchronously, so a later lookup in
	 * tryToConnectToDefaultBleDevice sees it.
	 */
	private void saveNameOfDefaultBleDevice(String deviceName)
	{
		SharedPreferences settings = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, deviceName);
		editor.commit();
	}

	/**
	 * Needs an instance, a context and a non-empty device list. The saved default device is
	 * matched case-insensitively first; if it is absent, the device with the highest RSSI reported
	 * by findBleDevice is chosen, the first one winning a tie. True means a connect request was
	 * issued.
	 */
	public static boolean tryToConnectToDefaultBleDevice(ArrayList<String> bleDevices)
	{
		String nameOfDefaultBleDevice;
		if((m_instance != null) && (m_instance.mApplicationContext != null) && (bleDevices != null) && bleDevices.size() != 0)
		{

			SharedPreferences settings = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, 0);
			nameOfDefaultBleDevice = settings.getString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
			for(String bleDeviceName : bleDevices)
			{
					if(nameOfDefaultBleDevice != null && bleDeviceName != null && bleDeviceName.equalsIgnoreCase(nameOfDefaultBleDevice))
					{
						LabmatesHandler.getInstance().connectToBleDevice(bleDeviceName);

						return true;
					}
			}

			// no default device found - connect to the one with the strongest signal
			BleDeviceWithRssi bleDevice = null;
			BleDeviceWithRssi currentBleDevice;
			if(bleDevices.size() > 0)
			{
				for(String bleDeviceName : bleDevices)
				{
					currentBleDevice = LabmatesHandler.getInstance().findBleDevice(bleDeviceName);
					if (bleDevice == null || currentBleDevice.rssi > bleDevice.rssi)
					{
						bleDevice = currentBleDevice;
					}
				}
			}

			if(bleDevice != null)
			{
				LabmatesHandler.getInstance().connectToBleDevice(bleDevice.device.getName());
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Collects bonded Bluetooth devices whose names start with REGULAR_BLUETOOTH_DEVICE_IDENTIFIER
	 * without duplicates, then discovered BLE names not already listed, then
	 * INTERNAL_LOGGER_IDENTIFIER on recognized tablets.
	 */
	public ArrayList<String> getPairedDevicesNames()
	{
		ArrayList<String> pairedDevices = new ArrayList<String>();
		String deviceName;
		Set<BluetoothDevice> bondedDevices;

		bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

		for(BluetoothDevice device : bondedDevices)
		{
			deviceName = device.getName();

			if(deviceName.startsWith(REGULAR_BLUETOOTH_DEVICE_IDENTIFIER) && !pairedDevices.contains(deviceName))
			{
				pairedDevices.add(deviceName);
			}
		}

		for (String deviceToAdd : mBleDevicesNamesList)
		{
			if (!pairedDevices.contains(deviceToAdd))
			{
				pairedDevices.add(deviceToAdd);
			}
		}

		if(isEinsteinTablet())
		{
			pairedDevices.add(INTERNAL_LOGGER_IDENTIFIER);
		}

		return pairedDevices;
	}

	/**
	 * Returns the result of the USB connect; the connection attempt message is still posted
	 * afterwards unless USB permission is pending.
	 */
	public boolean connectToLabMateUSB()
	{
		boolean success = false;

		disconnectLabMate();
		success = mLabmateConnManager.connectToUsbLogger(mApplicationContext, false);

		// need to call this function to support the fact user pressed
		// on "allow access to device button".
		onLoggerConnectionFinished();

		return success;
	}

	public void connectToBluetoothDevice(String nameOfDevice)
	{
		disconnectLabMate();
		mLabmateConnManager.connectToBluetoothDevice(nameOfDevice);
	}

	public void closeBluetoothAndBleConnections(boolean isCallbackRequired)
	{
		closeBluetoothAndBleConnections(isCallbackRequired, true);
	}

	/**
	 * During a running experiment only the disconnect flags are set and a stop is sent; the
	 * connections stay open here. Otherwise the BLE name is cleared, the saved default device is
	 * erased only when connected over BLE and the caller asks for it, the other Bluetooth and BLE
	 * links are closed, the disconnect callback runs if requested, and a BLE device still being
	 * connected is tried again.
	 */
	public void closeBluetoothAndBleConnections(boolean isCallbackRequired, boolean shouldClearDefaultDeviceNetry)
	{
		if(mIsExperimentRunning)
		{
			mIsDisconnectLoggerCallbackRequired = isCallbackRequired;
			mIsDisconnectLoggerInProgress = true;

			sendStop();
		}
		else
		{
			mIsDisconnectLoggerInProgress = false;
			mConnectedBleDeviceName = null;
			if(getConnectionType() == EnumConnectionType.eConnectedWithBle && shouldClearDefaultDeviceNetry == true)
			{
				SharedPreferences settings = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
				editor.commit();
			}

			mLabmateConnManager.closeOtherBluetoothAndBleConnections();

			if(isCallbackRequired)
				onLoggerDisconnected();

			if(BleSupportManager.getConnectingDeviceName() != null)
			{
				mLabmateConnManager.getBleSupportManager().tryConnectionIfExists(BleSupportManager.getConnectingDeviceName());
			}
		}
	}
	
	protected static void setIsExperimentRunning(boolean isExperimentRunning)
	{
		mIsExperimentRunning = isExperimentRunning;
	}
	
	/**
	 * These forwarders pass USB accessory and DFU events to the logger listener registered through
	 * connect or registerEventsListener, which must be set before they are called.
	 */
	public void onExternalAccessoryUsbConnected()
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryUsbConnected();
	}

	public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice usbDevice)
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryUsbSetDeviceFailed(usbDevice);
	}

	public void onExternalAccessoryCommError()
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryCommError();
	}

	public void onExternalAccessoryDfuProgramStarted(int numberOfChunks)
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramStarted(numberOfChunks);
	}

	public void onExternalAccessoryDfuProgramEnded(int errorCode)
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramEnded(errorCode);
	}

	public void onExternalAccessoryDfuProgramProgress(int chunkNumber)
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramProgress(chunkNumber);
	}

	public void onExternalAccessoryMessage(String msg, int msgType)
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryMessage(msg, msgType);
	}

	public void onExternalAccessoryNeedUpdate()
	{
		m_LabMateLoggerEventsListener.onExternalAccessoryNeedUpdate();
	}

	/**
	 * Clears the BLE name and resets the manager's status.
	 */
	protected void onLoggerDisconnected()
	{
		mConnectedBleDeviceName = null;
        if (mLabmateConnManager != null) {
			mLabmateConnManager.resetStatus();
		}
    }

	/**
	 * A failed connection closes Bluetooth and BLE with the disconnect callback and announces the
	 * internal sensors again; a success stops the BLE scan. The connection listener is told in
	 * both cases.
	 */
	protected void onBluetoothDeviceConnectionFinished(String deviceName, boolean isConnected)
	{
		if(!isConnected)
		{
			closeBluetoothAndBleConnections(true);
			m_LabMateLoggerEventsListener.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
		}
		else
		{
			stopBleDevicesScan();
		}
		
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBluetoothDeviceConnectionFinished(deviceName, isConnected);
		}
	}

	/**
	 * While USB permission is pending no attempt is posted, so the attempt waits for a later call.
	 */
	protected void onLoggerConnectionFinished()
	{
		if(!mLabmateConnManager.isWaitingUsbPermission())
		{
			getLabmateMsgHandler().sendEmptyMessage(HandlerMsg_attemptToConnect);
		}
	}

	protected void onBleDeviceConnected(String deviceName)
	{
		mConnectedBleDeviceName = deviceName;

		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceConnected(deviceName);
		}
	}

	/**
	 * The discovered list is kept as given, not copied, and changed in place: the connected name
	 * is moved to index 0, and is inserted there even when the scan did not report it.
	 */
	protected void onBleDevicesDiscovered(ArrayList<String> devices, boolean scanFinished)
	{
		mBleDevicesNamesList = devices;

		// the connected device is always listed first
		if (mConnectedBleDeviceName != null && mBleDevicesNamesList != null)
		{
			mBleDevicesNamesList.remove(mConnectedBleDeviceName);
			mBleDevicesNamesList.add(0, mConnectedBleDeviceName);
		}

		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDevicesDiscovered(mBleDevicesNamesList, scanFinished);
		}
	}

	/**
	 * The listener receives the device name before it is cleared.
	 */
	protected void onBleDeviceDisconnected()
	{
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceDisconnected(mConnectedBleDeviceName);
		}
		mConnectedBleDeviceName = null;
	}

	protected void onBleDeviceFailedToConnect(int errorstatus)
	{
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceFailedToConnect(errorstatus);
		}
		mConnectedBleDeviceName = null;
	}

	/**
	 * Null when there is no connection manager; otherwise the manager's lookup result.
	 */
	public BleDeviceWithRssi findBleDevice(String bleDeviceName)
	{
		if (mLabmateConnManager != null)
		{
			return mLabmateConnManager.findBleDevice(bleDeviceName);
		}
		else
		{
			return null;
		}
	}
}
