package com.talvatra.einsteindesktop.labmate;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.talvatra.LibAndroidFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.einsteindesktop.utils.DialogUtils;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;
import com.talvatra.lab_mate.CDeviceDownloadHeader;
import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CLabMateManager;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.I_LabMateLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main class to wrap labmate LabmateLogger.
 * control all communication with Labmate via LabmateLogger
 */
public class LabmatesHandler implements StaticHandlerFactory.IStaticHandler{

	private static final String TAG = "LabmatesHandler";
	private Context context;

	/**
	 * Listener changes are posted to this handler instead of applied directly. So
	 * list_eventsListeners is only modified inside handleMessage, and a listener that registers or
	 * unregisters from within a callback does not change the set while a dispatch loop is
	 * iterating it.
	 */
	private final StaticHandlerFactory.StaticHandler labmateMsgHandler = StaticHandlerFactory.create(this);
	private static LabmatesHandler m_instance;
	private CDeviceStatus latestLoggerStatus = null;
	private CDeviceStatus previusLoggerStatus = null;
	private int CurrentReconnectAttempt = 0;

	/**
	 * Number of reconnects with logger reset allowed before a communication error is posted.
	 */
	private static final int MaxReconnectAttempts = 1;

	private boolean searchBluetoothDevice = true;
	private Set<MinimalLabmateLoggerEvents> list_eventsListeners= new HashSet<LabmatesHandler.MinimalLabmateLoggerEvents>();
	private boolean b_isLoggerReady = false;	
	private EN_keepAlivePeriod currentKeepAlivePeriod = EN_keepAlivePeriod.NOT_SET;
	private LabmateConnectionManager mLabmateConnManager;
	private boolean mFailedSendingLabmateInfo;
	private ConnectionInitLogic mReconnectionLogic;
	private static Timer timerKeepAlive;

	public static final int RUN_OK = 0;
	public static final int SENSOR_NOT_ON_ANY_CHANNEL = -1;
	public static final int SENSOR_NOT_ON_REQUESTED_RANGE = -2;

	public static final int TIMER_KEEP_ALIVE_LONG_PERIOD_MS = 10000;
	public static final int TIMER_KEEP_ALIVE_SHORT_PERIOD_MS = 2000;

	private static final int MSG_ADD_LISTENER = 1;
	private static final int MSG_REMOVE_LISTENER = 2;
	private static final int MSG_SET_RECONNECTION_LOGIC_LISTENER = 3;
	
	private static final int DOWNLOAD_STUCK = 0;


	public enum EN_keepAlivePeriod {
		NOT_SET,
		LONG_PERIOD,
		SHORT_PERIOD;
	}
	
	public boolean getIsLoggerConnected(){
		// False until initLabMate has created the connection manager.
		if( mLabmateConnManager == null ){
			return false;
		}
		return mLabmateConnManager.getIsConncted();
	}
	
	public void setReconnectionLogic( ConnectionInitLogic reconnectionLogic ){
		Message msg = Message.obtain();
		msg.what = MSG_SET_RECONNECTION_LOGIC_LISTENER;
		msg.obj = reconnectionLogic;
		labmateMsgHandler.sendMessage(msg);
	}

	public static LabmatesHandler getInstance(){
		if( m_instance == null ){
			m_instance = new LabmatesHandler();
		}
		return m_instance;
	}

	private LabmatesHandler() {
	}
	
	/**
	 * Clears the singleton, so the next getInstance() builds a new handler with an empty listener
	 * set.
	 */
	public void release(){
		disconnectLabMate();
		releaseKeepAliveTimer();
		b_isLoggerReady = false;
		m_instance = null;
	}
	
	public void registerEventsListener( MinimalLabmateLoggerEvents listener ){
		if( listener != null){
			Message msg = Message.obtain();
			msg.what = MSG_ADD_LISTENER;
			msg.obj = listener;
			labmateMsgHandler.sendMessage(msg);
		}
	}
	
	public void unregisterEventsListener( MinimalLabmateLoggerEvents listener ){
		if( listener != null){
			Message msg = Message.obtain();
			msg.what = MSG_REMOVE_LISTENER;
			msg.obj = listener;
			labmateMsgHandler.sendMessage(msg);
		}
	}
	
	public boolean isLoggerReady(){
		return b_isLoggerReady;
	}
	
	public void initLabMate(boolean b_resetLogger, Context context) {
		this.context=context;

		if( mLabmateConnManager == null ){
			Log.d(TAG, "init labmate");
			mLabmateConnManager = new LabmateConnectionManager(context, labmateMsgHandler);
		}else if(mLabmateConnManager.getMessageHandler() == null){
			mLabmateConnManager.setMessageHandler(labmateMsgHandler);
			mLabmateConnManager.registerLoggerHandler(labmateMsgHandler);
		}

		// Connecting runs on a separate thread. When already connected, only a status request is
		// sent.
		if (mLabmateConnManager.getIsConncted() == false ) { 
			mLabmateConnManager.supportBT = true;
			t_initReconnectToLabmate = new Thread_initReconnectToLabmate( b_resetLogger, context );
			t_initReconnectToLabmate.start();
		}else{
			Log.d(TAG, "init labmate - already connected");
			sendStatus();
		}
	}

	/**
	 * this methos is sending message to
	 * fragment navigation bar
	 * @param LabmateUpdatedReuqest - one of Fragment_UI_NavigationBar MSG constant numbers
	 */
	void updateNavigationBarView( int LabmateUpdatedReuqest ){
		// Message 8 carrying the info is always sent first, before the requested message and even
		// for an unknown request.
		Message msg2 = Message.obtain();
		msg2.what = 8;
		msg2.obj = getLabmeInfo();
		Fragment_UI_NavigationBar.sendMessage(msg2);
		Message msg = Message.obtain();
		msg.what = LabmateUpdatedReuqest;
		switch( LabmateUpdatedReuqest ){
		case 7: // labmate reconnected
			msg.arg1 = getBattaryLevel();
			if (LabmatesHandler.getInstance().isEinsteinLabmateLoggerChargerConnected()){
				// arg2 carries the charger state as 100 when charging and 101 otherwise.
				msg.arg2 = 100;
			}else{
				msg.arg2 = 101;
			}
			msg.obj = Prefs.getString(context,Prefs.KEY_LAST_USER, "");
			break;
		case 8: // labmate info updated
			msg.obj = getLabmeInfo();
			break;
		case 9: // labmate disconnected
			// When the first info entry is already cleared, this returns without sending a second
			// disconnected message.
			if( ! getLabmeInfo()[0].equals("") ){
				// only if info is not already cleared then reset it
				CLabmateLogger.labmateinfo[0] = "";
				CLabmateLogger.labmateinfo[1] = "";
				CLabmateLogger.labmateinfo[2] = "";
			}else{
				return;
			}
			break;
		default:
			return; // bad message
		}
		
		boolean sendMessage = Fragment_UI_NavigationBar.sendMessage(msg);

		// Only a failed send of the info update (8) is recorded in mFailedSendingLabmateInfo.
		if( sendMessage == false && LabmateUpdatedReuqest == 8 ){
			mFailedSendingLabmateInfo = true;
		}
	}
	
	public void sendStatus(){
		if( mLabmateConnManager != null ){
			mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 1));
		}
	}

	public EN_keepAlivePeriod getCurrentKeepAlivePeriod(){
		return currentKeepAlivePeriod;
	}

	public void setKeepAlivePeriod(EN_keepAlivePeriod en_keepAlivePeriod ){
		// Returns early only when the period is unchanged and a timer exists. Otherwise the period
		// is stored even while disconnected, and the handshake case later starts the timer with
		// it. NOT_SET is stored but neither starts nor cancels a timer.
		if( en_keepAlivePeriod == currentKeepAlivePeriod && timerKeepAlive != null ){ // period already set
			return;
		}

		currentKeepAlivePeriod = en_keepAlivePeriod;

		if( getIsLoggerConnected() == false ){
			return;
		}
		
		if(en_keepAlivePeriod == EN_keepAlivePeriod.LONG_PERIOD){
			setKeepAlivePeriod(TIMER_KEEP_ALIVE_LONG_PERIOD_MS);
		}else if( en_keepAlivePeriod == EN_keepAlivePeriod.SHORT_PERIOD ){
			setKeepAlivePeriod(TIMER_KEEP_ALIVE_SHORT_PERIOD_MS);
		}
	}

	private void setKeepAlivePeriod(int keepAlivePeriodMs ){
		if( timerKeepAlive != null ){
			timerKeepAlive.cancel();
			timerKeepAlive.purge();
		}		

		timerKeepAlive = new Timer();

		TimerTask timerKeepAliveRunnable = new TimerTask() {
			public void run () {
				sendStatus();
			}
		};
		// The zero delay sends the first status request at once. After that it repeats every
		// keepAlivePeriodMs, so SHORT_PERIOD sends a status request every 2000 ms. The task runs
		// on the Timer's own thread, not the handler's.
		timerKeepAlive.schedule(timerKeepAliveRunnable,0,keepAlivePeriodMs);
	}

	public void releaseKeepAliveTimer(){
		if( timerKeepAlive != null ){
			timerKeepAlive.cancel();
			timerKeepAlive.purge();
			timerKeepAlive = null;
		}
	}


	public String[] getLabmeInfo(){
		// Returns the shared array itself, so writes by callers change what every other caller
		// sees.
		return CLabmateLogger.labmateinfo;
	}

	public void setLabeMateInfo( int infoIndex, String str ){
		CLabmateLogger.labmateinfo[infoIndex] = str;
	}

	public void sendSetRange( short channel,int mode,int f1,int f2,int f3){
		Log.d(TAG, "setRange: sensorChannel " + (int) channel);
		CLabMateManager.CommandParameters_setSensorRange CmdParam = new CLabMateManager.CommandParameters_setSensorRange(channel, mode, f1, f2, f3);
		mLabmateConnManager.sendCommandToLabmate(CmdParam);
	}

	public void sendStop( ){
		if (mLabmateConnManager != null) {
			CLabMateManager.CommandParameters CmdParam = new CLabMateManager.CommandParameters((short) 3);
			mLabmateConnManager.sendCommandToLabmate(CmdParam);
		}
	}

	Thread_initReconnectToLabmate t_initReconnectToLabmate;

	@Override
	public void handleMessage(Message msg) {
		switch ( msg.what ) {

		case MSG_ADD_LISTENER:{
			MinimalLabmateLoggerEvents handler = (MinimalLabmateLoggerEvents)msg.obj;
			list_eventsListeners.add(handler);
			break;
		}

		case MSG_REMOVE_LISTENER:{
			MinimalLabmateLoggerEvents handler = (MinimalLabmateLoggerEvents)msg.obj;
			list_eventsListeners.remove(handler);
			// Unregistering the current reconnection logic also clears mReconnectionLogic.
			if( handler == mReconnectionLogic ){
				mReconnectionLogic = null;
			}
			break;
		}
		
		case MSG_SET_RECONNECTION_LOGIC_LISTENER:{
			ConnectionInitLogic handler = (ConnectionInitLogic)msg.obj;
			// The previous reconnection logic is removed from the listeners, so only one is
			// registered at a time. Passing null just removes it.
			if( mReconnectionLogic != null ){
				list_eventsListeners.remove(mReconnectionLogic);
			}
			this.mReconnectionLogic = handler;
			if( handler != null ){
				list_eventsListeners.add(handler);
			}
			break;
		}
		
		case 1000 : { // device status
			Log.i(TAG, "status arrived on handler");
			// Keeps the previous status for comparison. The first status to arrive marks the
			// logger ready.
			previusLoggerStatus = latestLoggerStatus;
			latestLoggerStatus = ((CDeviceStatus) msg.obj);
			b_isLoggerReady = true;
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onStatusArrived(latestLoggerStatus);
			}
			break;
		}
		case 1001: { // run ended
			// Run start, run end and stop acknowledgement all switch the keep-alive to the short
			// period.
			getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.SHORT_PERIOD);
			Log.i(TAG, "run ended on handler");
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onRunEnded();
			}
			break;
		}
		case 1002: { // handshake
			Log.i(TAG, "handshake arrived on handler");
			// Starts the keep-alive with whatever period was stored earlier. Calls made while
			// disconnected only recorded the period.
			setKeepAlivePeriod(currentKeepAlivePeriod);
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onHandShakeArrived(null);
			}
			break;
		}
		case 1003: {// new packet arrived
			Log.i(TAG, "data packet arrived");
			ArrayList<float[]> dataPacket = (ArrayList<float[]>) msg.obj;
			// A null packet is logged and no listener is called.
			if (dataPacket == null) {
				Log.i(TAG, "probobly bad run params - data packet is null!");
				break;
			}
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onDataPacketArrived(dataPacket);
			}
			break;
		}
		case 1004: { // set sensor range
			Log.i(TAG, "set range arrived - next invoke status");
			// Requests status again so listeners see the sensor list after the range change.
			sendStatus();					
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onSetSensorRangeArrived();
			}
			break;
		}		

		// Both error codes disconnect, which also sends the disconnected message to the navigation
		// bar. They stop the keep-alive before listeners are told.
		case 1005:
		case 1006: { // communication error
			b_isLoggerReady = false;
			disconnectLabMate();	
			releaseKeepAliveTimer();
			for (MinimalLabmateLoggerEvents handler : list_eventsListeners) {
				handler.onComFailed();
			}
			break;
		}
		case 1007: { // max resend attempts - reconnect without reset
			// Clearing the counter lets a later 1011 error try one more reconnect with reset.
			CurrentReconnectAttempt=0;
			reconnect(false,context);
			break;
		}
		case 1009: { // run started
			getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.SHORT_PERIOD);
			for( MinimalLabmateLoggerEvents handler : list_eventsListeners ){
				handler.onRunStarted();
			}
			break;
		}
		
		case 1010: { // stop acknowledged
			getInstance().setKeepAlivePeriod(EN_keepAlivePeriod.SHORT_PERIOD);
			Log.i(TAG, "run stopped on handler");
			for( MinimalLabmateLoggerEvents handler : list_eventsListeners ){
				handler.onStopAck();
			}
			break;
		}
		case 1011:{ // connection error - reconnect with logger reset
			// With MaxReconnectAttempts at 1, at most one reconnect with logger reset is made
			// until case 1007 clears the counter.
			if( CurrentReconnectAttempt < MaxReconnectAttempts ){
				CurrentReconnectAttempt++;
				reconnect( true, context );
			}
			break;
		}

		case 1013:{ // reconnect attempt failed - stop searching for a bluetooth device
			// Bluetooth search stays off until setBTsearch(true) is called.
			searchBluetoothDevice = false;
			break;
		}

		default:
			break;
		}
	}

	public boolean shouldStartSearchingBTdevice(){
		return searchBluetoothDevice;
	}

	public void setBTsearch(boolean shouldStart){
		searchBluetoothDevice = shouldStart;
	}

	private void disconnectLabMate(){
		if( mLabmateConnManager != null ){
			mLabmateConnManager.disconnect();
		}
		updateNavigationBarView(9);
	}

	/* Adding reconnect with
	 * input: boolean bResetLogger
	 * output: boolean is reconnect still running
	 */
	public boolean reconnect(boolean bResetLogger, Context context){
		// A new init thread is started only when none is running. The return value says whether
		// that thread is still running.
		if(t_initReconnectToLabmate==null || !t_initReconnectToLabmate.isRunning()){
			disconnectLabMate();
			initLabMate( bResetLogger,context);
		}
		return t_initReconnectToLabmate.isRunning();
	}
	
	public CDeviceStatus getLatestLoggerStatus(){
		return latestLoggerStatus;
	}
	
	public CDeviceStatus getPreviusLoggerStatus(){
		return previusLoggerStatus;
	}

	public boolean isEinsteinLabmateLoggerChargerConnected(){
		boolean isCharging;
		try{
			isCharging = getLatestLoggerStatus().isBatteryCharging();
		}catch(NullPointerException ex){
			isCharging = false;
		}
		return isCharging;
	}

	public int getBattaryLevel(){
		// Stays -1 until a status has arrived.
		int battaryLevel=-1;
		if( getLatestLoggerStatus() != null ){
			battaryLevel = getLatestLoggerStatus().getBatteryLevel();
		}
		return battaryLevel;
	}

	/**
	 * pairs each sensor id with the channel it is connected on, or with
	 * SENSOR_NOT_ON_REQUESTED_RANGE / SENSOR_NOT_ON_ANY_CHANNEL.
	 * matched entries are removed from list_connectedSensorInfo.
	 * @param list_connectedSensorInfo connected sensors
	 * @param arr_sensorIds requested sensor ids, or null for all connected sensors
	 * @return list of {sensor id, channel} pairs
	 */
	public static ArrayList<Pair<Integer,Integer>> getSensorsChannels( ArrayList<CDeviceStatus.ConnectedSensorInfo> list_connectedSensorInfo,int arr_sensorIds[] ){
		ArrayList<Pair<Integer,Integer>> list_idChannelPairs = new ArrayList<Pair<Integer,Integer>>();
		if( arr_sensorIds == null ){
			// With no ids given, every connected sensor is requested. The array is built before
			// any entry is removed.
			arr_sensorIds = new int[list_connectedSensorInfo.size()];
			int i = 0;
			for ( CDeviceStatus.ConnectedSensorInfo sensorInfo :  list_connectedSensorInfo) { // create array from list
				arr_sensorIds[i] = sensorInfo.sensorId;
				++i;
			}
		}

		for( int sensorID : arr_sensorIds ){
			boolean sensorFoundOnChannel = false;
			for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo ) {
				if( sensorInfo.sensorId != sensorID ){
					continue;
				}
				Pair <Integer,Integer> idChannelPair = new Pair<Integer, Integer>(sensorID, sensorInfo.channelNumber);
				list_idChannelPairs.add(idChannelPair);
				// Each matched entry is removed from the caller's list, so a repeated id gets a
				// different channel each time. With ids {5,5} and sensor 5 on channels 1 and 2,
				// the result is (5,1),(5,2). A third 5 finds nothing left on channel. Removing
				// inside the loop is followed by an immediate break.
				list_connectedSensorInfo.remove(sensorInfo);
				sensorFoundOnChannel = true;
				break;

			}
			if (sensorFoundOnChannel == false) {
				boolean multiRangeFound = false;
				ArrayList<Integer> list_rangesIds = CLabMateManager.getSensorMultiRangesIds(sensorID);
				for (int rangeId : list_rangesIds) {
					for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
						if (sensorInfo.sensorId == rangeId) {
							// The sensor is connected under another of its range ids, so no
							// channel is returned. sendRunCmd switches that range before running.
							Pair <Integer,Integer> idChannelPair = new Pair<Integer, Integer>(sensorID, SENSOR_NOT_ON_REQUESTED_RANGE);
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
					Pair <Integer,Integer> idChannelPair = new Pair<Integer, Integer>(sensorID, SENSOR_NOT_ON_ANY_CHANNEL);
					list_idChannelPairs.add(idChannelPair);
				}
			}
		}
		return list_idChannelPairs;
	}

	/**
	 * Reads the full connected list, not the one consumed by getSensorsChannels. Returns the
	 * channel of the first connected range id, or -1 when none is connected.
	 */
	private static int getMultiRangeSensorChannel(CDeviceStatus latestLoggerStatus, int sensorID) {
		ArrayList<CDeviceStatus.ConnectedSensorInfo> list_connectedSensorInfo = latestLoggerStatus.getConnectedSensorList();
		ArrayList<Integer> list_rangesIds = CLabMateManager.getSensorMultiRangesIds(sensorID);
		for (int rangeId : list_rangesIds) {
			for (CDeviceStatus.ConnectedSensorInfo sensorInfo : list_connectedSensorInfo) {
				if (sensorInfo.sensorId == rangeId) {
					return sensorInfo.channelNumber;
				}
			}
		}

		return -1;
	}

	public boolean isExperimentAbleToRun(Context context , ArrayList<Pair<Integer, Integer>> list_sensorIdAndchannel) {
		if( isLoggerReady() == false || getLatestLoggerStatus() == null ){
			return false;
		}

		ArrayList<Integer> list_sensorsWithoutChannel = new ArrayList<Integer>();
		for (Pair<Integer, Integer> sensorIdAndChannelPair : list_sensorIdAndchannel) {
			// Only sensors with no channel at all block the run. SENSOR_NOT_ON_REQUESTED_RANGE
			// passes here and is handled by sendRunCmd.
			if (sensorIdAndChannelPair.second == SENSOR_NOT_ON_ANY_CHANNEL) {
				list_sensorsWithoutChannel.add(sensorIdAndChannelPair.first);
			}
		}

		if( list_sensorsWithoutChannel.size() > 0 ){
			DialogUtils.showUserMissingSensors(context, list_sensorsWithoutChannel);
			return false;
		}
		return true;
	}

	/**
	 * checks whether a requested {sensor id, channel} pair is not in the current sensor list.
	 * matched entries are removed from curSensorList.
	 */
	public static boolean isMissingSensors(ArrayList<Pair<Integer, Integer>> reqSensorsList, ArrayList<CDeviceStatus.ConnectedSensorInfo> curSensorList){
		boolean isFound = false;
		boolean notFound = false;
		if(reqSensorsList==null || reqSensorsList.size()==0){
			return false;
		}
		// A shorter current list returns true without comparing entries. Matched entries are
		// removed from curSensorList, so pass a copy if it is still needed.
		if(curSensorList==null || curSensorList.size()<reqSensorsList.size()){
			return true;
		}
		for(Pair<Integer, Integer> reqList: reqSensorsList)	{
			isFound=false;
			for (CDeviceStatus.ConnectedSensorInfo cSensor : curSensorList) {
				boolean equals=(reqList.first.intValue()==cSensor.sensorId && cSensor.channelNumber == reqList.second.intValue());
				if(equals){
					isFound=true;
					//remove item found..
					curSensorList.remove(cSensor);
					break;
				}
			}	
			// Stops at the first requested pair that has no matching sensor id and channel.
			if(!isFound){
				break;
			}
		}

		notFound = !isFound;
		return  notFound;
	}

	/**
	 * checks whether a sensor of oldList is not in newList.
	 * matched entries are removed from newList.
	 */
	public static boolean isSensorRemoved(ArrayList<CDeviceStatus.ConnectedSensorInfo> oldList, ArrayList<CDeviceStatus.ConnectedSensorInfo> newList){
		boolean retCode = false;
		boolean isFound = false;
		//first check
		if(oldList==null || oldList.size()==0){
			return false;
		}
		// A shorter new list counts as a removal without comparing entries. Matched entries are
		// removed from newList.
		if(newList==null || newList.size()<oldList.size()){
			return true;
		}
		for(CDeviceStatus.ConnectedSensorInfo oldSensor: oldList )	{
			isFound=false;
			for (CDeviceStatus.ConnectedSensorInfo newSensor : newList) {
				boolean equals=(oldSensor.sensorId == newSensor.sensorId && oldSensor.channelNumber == newSensor.channelNumber);
				if(equals){
					isFound=true;
					//remove item found..
					newList.remove(newSensor);
					break;
				}
			}	
			if(!isFound){
				break;
			}
		}
		retCode=!isFound;
		return retCode;
	}


	/**
	 * @param list_sensoridsAndChannels - pair {sensor id,channel id} 
	 * @param samplingPerSec
	 * @param rateUnitType
	 * @param numberOfSamples
	 * @return  RUN_OK, or SENSOR_NOT_ON_REQUESTED_RANGE if a set range command was sent instead
	 */
	public int sendRunCmd(ArrayList<Pair<Integer, Integer>> list_sensoridsAndChannels,int samplingPerSec, int rateUnitType, int numberOfSamples){
		boolean foundSensorNotInRange = false;

		for (Pair<Integer, Integer> sensorIdAndChannelPair : list_sensoridsAndChannels) {
			// When any pair needs a range switch, a set range command is sent for each such sensor
			// and no run command is sent. The caller gets SENSOR_NOT_ON_REQUESTED_RANGE. The set
			// range response (1004) triggers a fresh status request.
			if (sensorIdAndChannelPair.second == SENSOR_NOT_ON_REQUESTED_RANGE) {
				int multirangeChannel = getMultiRangeSensorChannel(latestLoggerStatus, sensorIdAndChannelPair.first);
				if (multirangeChannel != -1) {
					int multirangeIndex = CLabMateManager.getSensorMultiRangeIndex(sensorIdAndChannelPair.first);
					sendSetRange((short) multirangeChannel, (byte) multirangeIndex, 0, 0, 0);
					foundSensorNotInRange = true;
				}
			}
		}
		
		if (!foundSensorNotInRange) {

		CLabMateManager.CommandParameters_run CmdParam = new CLabMateManager.CommandParameters_run();

		CmdParam.samplingRateUnit = (short) rateUnitType;
		CmdParam.samplingRate = samplingPerSec;
		CmdParam.numberOfSamples = numberOfSamples;
		CmdParam.triggerMode = 0;
		CmdParam.triggerChannel = 0;
		CmdParam.triggerLevel = 0;
		
		// Only rate unit 0 above 100 uses more than one sample per packet. For example, 500 gives
		// 500/100 = 5, 150 gives 1, and 100 gives 1.
		CmdParam.numberOfSamplesPerPacket = (short)getNumOfSamplesPerPacket( samplingPerSec, rateUnitType,list_sensoridsAndChannels.size() ); 

		for (Pair<Integer, Integer> idAndChannel : list_sensoridsAndChannels) {
			short sensorType = (short) CLabMateManager.getSensorType(idAndChannel.first);
			short channel = (short) (int) idAndChannel.second;
			CmdParam.addChannel(channel, sensorType, (byte) 1);
		}

			mLabmateConnManager.sendCommandToLabmate(CmdParam);
			return RUN_OK;
		}
		
		return SENSOR_NOT_ON_REQUESTED_RANGE;
	}

	public void sendMeterRunCmd(ArrayList<Pair<Integer, Integer>> list_sensoridsAndChannels, int samplingPerSec) {
		CLabMateManager.CommandParameters_run CmdParam = new CLabMateManager.CommandParameters_run();
		CmdParam.samplingRateUnit = 0;
		CmdParam.samplingRate = samplingPerSec;
		CmdParam.numberOfSamples = 0;
		CmdParam.triggerMode = 0;
		CmdParam.triggerChannel = 0;
		CmdParam.triggerLevel = 0;

		// Meter mode sends one sample per packet with numberOfSamples 0.
		CmdParam.numberOfSamplesPerPacket = 1;

		for (Pair<Integer, Integer> idAndChannel : list_sensoridsAndChannels) {
			short sensorType = (short) CLabMateManager.getSensorType(idAndChannel.first);
			short channel = (short) (int) idAndChannel.second;
			CmdParam.addChannel(channel, sensorType, (byte) 1);
		}

		mLabmateConnManager.sendCommandToLabmate(CmdParam);
	}

	/**
	 * for rate unit type 0, rates above 100 are split into packets of rate/100 samples
	 * @param samplingPerSec
	 * @param rateU8nitType
	 * @return number of samples per packet
	 */
	static short getNumOfSamplesPerPacket(int samplingPerSec,int rateU8nitType,int numOfChannles){
		short numOfSamplesPerPacket = 1;
		if( rateU8nitType == 0 ){
			if( samplingPerSec > 100 ){
				numOfSamplesPerPacket = (short)( samplingPerSec/100 );
			}
		}
		return numOfSamplesPerPacket;
	}

	private class Thread_initReconnectToLabmate extends Thread{
		boolean b_ResetLogger = false;
		private Context mContext;
		private Boolean isRunning = true;
		Thread_initReconnectToLabmate( boolean b_resetLogger, Context context ){
			this.b_ResetLogger = b_resetLogger;
			mContext = context;
		}
		@Override
		public void run() {
			this.setName("ThreadLabeMatesHandler");
			super.run();
			if( mLabmateConnManager != null ){
				mLabmateConnManager.initLabMate(mContext,b_ResetLogger);
				synchronized (isRunning) {
					// report a communication error once the reconnect attempts are used up
					if(mLabmateConnManager.getIsConncted() == false && !mLabmateConnManager.isWaitingUsbPermission){
						// The communication error is posted only once CurrentReconnectAttempt has
						// reached MaxReconnectAttempts. A failed first init posts nothing here,
						// and neither does one left waiting for USB permission.
						if(CurrentReconnectAttempt==LabmatesHandler.MaxReconnectAttempts)
							mLabmateConnManager.mHandler.sendEmptyMessage(1005);
					}					
					isRunning = false;
				}
			}
		}

		public boolean isRunning() {
			synchronized (isRunning) {
				return isRunning;
			}
		}
	}
	/**
	 * Empty implementation of the logger events - handshake, status, stopping, running, data etc..
	 * Subclasses override only the events they need.
	 */
	public static abstract class MinimalLabmateLoggerEvents implements I_LabMateLogger{
		/**
		 * Event for a LabMate Device Handshake
		 * @param handShaked the LabMate Device Handshake
		 */
		public void onHandShakeArrived(CDeviceHandShake handShaked){};
		/**
		 * Event for a LabMate Device Data Packet
		 * @param dataChannels the LabMate Device Data Packet
		 */
		public void onDataPacketArrived( ArrayList<float[]> dataChannels ){};
		/** 
		 * Event for a Logger's Status
		 * @param loggerStatus the Logger's Status
		 */
		public void onStatusArrived(CDeviceStatus loggerStatus){};
		/** 
		 * Event for a set range response from labmate
		 */
		public void onSetSensorRangeArrived(){};
		/**
		 * Event for a LabMate Device Download Header
		 * @param downloadHeader the LabMate Download Header
		 */
		public void onDownloadHeaderArrived(CDeviceDownloadHeader downloadHeader){};
		/**
		 * Event for a LabMate Device Download Ended
		 */
		public void onDownloadEnded(){};
		/**
		 * keep alive base on status request
		 * @param isCharging - if the logger is charging
		 * @param batteryLevel 
		 */
		public void onKeepAliveArrived( boolean isCharging,int batteryLevel ){};
		/**
		 * Event for the logger shutting down
		 */
		public void onShuttingDown(){}
		/**
		 * Event for a LabMate Device Run started
		 */
		public void onRunStarted(){};
		/**
		 * Event for a LabMate Device Run ended
		 */
		public void onRunEnded(){};

		/**
		 * Event for a LabMate Device Stoped Experiment
		 */
		public void onStopAck() {			
		}

		/**
		 * Event for a failed communication with labmate
		 */
		public void onComFailed() {			
		};
		/**
		 * Event for reaching the maximum number of resend attempts
		 */
		public void onMaxResendingAttemptsReached() {
		}
		public void onGoodByeSent() {
		}
		/**
		 * Event for a firmware update - arrives after the update has ended
		 * @param aSuccess true if the update was successful
		 */
		public void OnFirmwareUpdateFinised(boolean aSuccess){};
		/**
		 * Event for a firmware update - arrives after ack has been recived to 'enter dfu mode' command
		 */
		public void onEnterDfuModeAcked(){};
		/**
		 * Event for a firmware update - arrives after ack has been recived to 'jump from dfu mode to application' command
		 */
		public void onJumpFromBootToAppAck(){};
		/**
		 * Event for timing mode - will arrive after a single packet is retreived.
		 * @param aTimingInfo
		 */
		public void onTimingPacketArrived(CTimingInfo aTimingInfo){};
		/**
		 * Event for timing mode - will arrive after timing run start command is acknowledged by the device
		 */
		public void onTimingRunAcked(){};
	};

	
}
