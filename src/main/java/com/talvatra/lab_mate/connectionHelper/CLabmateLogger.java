/*
 * Receives protocol callbacks from the device manager and turns them into Android Messages posted
 * to every registered Handler, with the MSG_ codes below as Message.what. Events that carry a
 * payload (status, data packet, download header, timing packet) put the object in Message.obj; the
 * rest post empty messages. A handshake from a device in bootloader mode is answered through the
 * manager given to setLabmateManager, which must be set before such a handshake. Reconnection
 * detection is then scheduled instead of approving the connection.
 */
package com.talvatra.lab_mate.connectionHelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvatra.lab_mate.CDeviceDownloadHeader;
import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CLabMateManager;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.I_LabMateLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CLabmateLogger implements I_LabMateLogger {

	private static final String TAG = "CLabMateLogger";
	
	//PUBLIC MESSAGES
	
	public static final int MSG_STATUS_ARRIVED = 1000;
	public static final int MSG_RUN_ENDED = 1001;
	public static final int MSG_HAND_SHAKE_ARRIVED = 1002;
	public static final int MSG_DATA_PACKET_ARRIVED = 1003;
	public static final int MSG_SET_RANGE_ARRIVED = 1004;
	public static final int MSG_COM_FAILED = 1005;
	public static final int MSG_LABMATE_OPEN_FAILED_ON_RECIVER = 1006;
	public static final int MSG_START_LOGGER_DETECTION = 1007;
	public static final int MSG_CONNECTION_APPROVED = 1008;
	public static final int MSG_RUN_STARTED = 1009;
	public static final int MSG_RUN_STOPPED = 1010; //after stop command
	public static final int MSG_RESET_AND_RECONNECT = 1011; 
	public static final int MSG_TIMING_RUN_ACKED = 1012;
	public static final int MSG_TIMING_RUN_PACKET_ARRIVED = 1013;
	public static final int MSG_DOWNLOAD_HEADER_ARRIVED = 1014;
	public static final int MSG_DOWNLOAD_ENDED = 1015;
    

	
	/**
	 * A set, so registering the same Handler twice still delivers each message once; the order
	 * among handlers is not fixed.
	 */
	Set<Handler> list_registeredHandlers = new HashSet<Handler>();
	CLabMateManager mLabmateManagerManager;
	int packetCounter = 0;
	int dataCounter = 0;
	
	/**
	 * A null handler is skipped, which leaves the set empty until registerHandler is called.
	 */
	public CLabmateLogger(Handler mHandler) {
		Log.d(TAG, "<init>");
		if  (mHandler != null){
			//first always listen to our messages - 
			registerHandler(mHandler);
		}
	}

	/**
	 * Delay before MSG_START_LOGGER_DETECTION is posted after a bootloader-mode handshake.
	 */
	final private static int RE_LOGGER_DETECTION_DELAY_MS = 2000;

	void registerHandler(Handler handler){
		list_registeredHandlers.add(handler);	
	}
	void unregisterHandler(Handler handler){
		list_registeredHandlers.remove(handler);	
	}
	
	/**
	 * A delay of zero or less posts at once; otherwise each handler gets its own delayed message,
	 * e.g. 2000 posts after two seconds.
	 */
	void sendEmptyMsg(int what,int delayInMs){
			for (Handler iHandler : list_registeredHandlers) {
				if  (delayInMs<=0){
					iHandler.sendEmptyMessage(what);
				}else{
					iHandler.sendEmptyMessageDelayed(what, delayInMs);
				}
			};
	}
	void sendMsg(Message msg){
		for (Handler iHandler : list_registeredHandlers) {
			//need to copy message because can be wiped on use
			Message msgToSend = Message.obtain();
			msgToSend.copyFrom(msg);
	
			iHandler.sendMessage(msgToSend);			
		};
	}
	
	void setLabmateManager(CLabMateManager labmateManagerManager){
		mLabmateManagerManager = labmateManagerManager;
	}
	
	@Override
	public void onComFailed() {
		Log.w(TAG,"com failed");
		sendEmptyMsg(MSG_COM_FAILED,0);
	}

	@Override
	public void onDataPacketArrived(ArrayList<float[]> data) {

		// A null list is only logged, so handlers never receive a data message with a null obj.
		if (data == null){
			Log.d("","data packet is null");
		}else{
			Message msg = Message.obtain();
			msg.what = MSG_DATA_PACKET_ARRIVED;
			msg.obj = data;
			sendMsg(msg);
		}

	}

	@Override
	public void onDownloadEnded() {
		Log.d(TAG, "download ended");
        sendEmptyMsg(MSG_DOWNLOAD_ENDED, 0);

	}

	@Override
	public void onDownloadHeaderArrived(CDeviceDownloadHeader downloadHeader) {
		Log.d(TAG, "download header arrived");
		Message msg = Message.obtain();
		msg.what = MSG_DOWNLOAD_HEADER_ARRIVED;
		msg.obj = downloadHeader;
		sendMsg(msg);
		
	}

	@Override
	public void onGoodByeSent() {
		Log.d(TAG,"goodbye sent");
		
	}

	@Override
	public void onHandShakeArrived(CDeviceHandShake handshakeRes) {
		Log.d(TAG,"handshake arrived 1. isInBoot:"+handshakeRes.getIsOnBootLoaderMode() +
				" HW:"+handshakeRes.getHardWareVersion() +
				" FW:"+handshakeRes.getFirmWareVersion()
				);
		// Bootloader-mode devices are not approved; handlers are told instead to restart detection
		// after the delay.
		if  (handshakeRes.getIsOnBootLoaderMode() == true){
			
			CLabMateManager.CommandParameters aCommandParameters;
		    double bootVersion = Double.valueOf(handshakeRes.getBootVersion());
	        // The comparison is numeric, e.g. 1.3 sends the command and 1.2 does not; detection is
	        // scheduled in both cases.
	        if(bootVersion >= 1.27){
	        	// ask the bootloader to switch the labmate to application mode
	        	aCommandParameters = new CLabMateManager.CommandParameters ((short) 13);
				mLabmateManagerManager.SendCmd(aCommandParameters);
	        }
	        sendEmptyMsg(MSG_START_LOGGER_DETECTION, RE_LOGGER_DETECTION_DELAY_MS);
		}else{
			// Both messages go to each handler with no delay, so each handler receives
			// MSG_CONNECTION_APPROVED before MSG_HAND_SHAKE_ARRIVED.
			sendEmptyMsg(MSG_CONNECTION_APPROVED,0);
			sendEmptyMsg(MSG_HAND_SHAKE_ARRIVED,0);
		}
	}

	@Override
	public void onKeepAliveArrived(boolean isAcked,int signal) {
		Log.d(TAG,"handshake arrived 2");
		
	}

	@Override
	public void onMaxResendingAttemptsReached() {
		Log.d(TAG,"max reseding attempts reached");
		// Running out of resend attempts is reported with the same code as a communication
		// failure, so handlers cannot tell the two apart.
		sendEmptyMsg(MSG_COM_FAILED, 0);		
	}

	@Override
	public void onRunEnded() {

		Log.d(TAG,"run ended");
		sendEmptyMsg(MSG_RUN_ENDED,0);
	}

	@Override
	public void onRunStarted() {
		Log.d(TAG,"run started");
		// The counters start from zero for each run.
		packetCounter = 0;
		dataCounter = 0;			
		this.sendEmptyMsg(MSG_RUN_STARTED, 0);		
	}

	@Override
	public void onSetSensorRangeArrived() {
		Log.d(TAG,"set sensor range arrived");
		// Sent with no payload; obj stays null.
		Message msg = Message.obtain();
		msg.what = MSG_SET_RANGE_ARRIVED;
		sendMsg(msg);
	}

	@Override
	public void onShuttingDown() {
		Log.d(TAG,"shutting down");
		
	}

	@Override
	public void onStatusArrived(CDeviceStatus deviceStatus) {
		Log.d(TAG,"status arrived");
		Message msg = Message.obtain();
		msg.what = MSG_STATUS_ARRIVED;
		msg.obj = deviceStatus;
		sendMsg(msg);
	}

	@Override
	public void onStopAck() {
		Log.d(TAG,"stop ack");
		this.sendEmptyMsg(MSG_RUN_STOPPED,0);		
	}

	@Override
	public void OnFirmwareUpdateFinised(boolean succeeded) {
	}

	@Override
	public void onEnterDfuModeAcked() {
	}

	@Override
	public void onJumpFromBootToAppAck() {
	}

	@Override
	public void onTimingPacketArrived(CTimingInfo aTimingInfo) {
		Log.d(TAG,"onTimingPacketArrived");
		Message msg = Message.obtain();
		msg.what = MSG_TIMING_RUN_PACKET_ARRIVED;
		msg.obj = aTimingInfo;
		sendMsg(msg);		
	}

	@Override
	public void onTimingRunAcked() {
		this.sendEmptyMsg(MSG_TIMING_RUN_ACKED,0);		
	}

}
