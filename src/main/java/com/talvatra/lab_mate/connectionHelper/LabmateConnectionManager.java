/*
 * Finds the device and starts communication over Bluetooth first, then over USB when Bluetooth did
 * not connect. It creates the logger and the manager, links them, tracks the link in isConnected
 * and sends a handshake once communication starts. USB permission is requested asynchronously; the
 * answer reaches the inner broadcast receiver, which retries the device and posts
 * MSG_LABMATE_OPEN_FAILED_ON_RECIVER to mHandler on any failure. Static helpers write to /proc
 * files to power-cycle and reset an internal logger.
 */
package com.talvatra.lab_mate.connectionHelper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.talvatra.lab_mate.CLabMateManager;
import com.talvatra.lab_mate.R;
import com.albeBex.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LabmateConnectionManager {

    private static final String TAG = "LabmateConnectionManager";

	/**
	 * The same handler is also registered with the logger in the constructor; setMessageHandler
	 * and deattach change only this field, not the logger's handler set.
	 */
	public Handler mHandler;
	
    private final int LABMATE_PID = 22336;  //0x5740;
    private final int LABMATE_VID = 1155;     //0x0483; //usb id:  0x483/0x5740 
    
    
    private CLabmateLogger mLabMateLogger;
    private CLabMateManager mLabMateManager; 
    
    public boolean isWaitingUsbPermission = false;
    
    private UsbManager mUsbManager = null; 
    public boolean supportBT = true;
    private boolean isConnected =false;

    private BroadCastReciver_UsbDeviceOpenPermission mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission();
    
	public LabmateConnectionManager(Context context,Handler  messageHandler){
		Log.d(TAG,"<init>");
				
		// The logger is created first because the manager's constructor takes it; it then gets the
		// manager back so it can answer bootloader handshakes.
		mLabMateLogger = new CLabmateLogger(messageHandler);				
		mLabMateManager = new CLabMateManager(mLabMateLogger);
		
		mLabMateManager.setSendDataAsRaw(false);
		mLabMateManager.monitorExpRawData(false);
		mLabMateManager.setAllowProtocolStateLogging(false);
		
		mLabMateLogger.setLabmateManager(mLabMateManager);
		
	    mHandler = messageHandler;
	    
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	}

	void registerLoggerHandler(Handler handler){
		mLabMateLogger.registerHandler(handler);
	}
	void unRegisterLoggerHandler(Handler handler){
		mLabMateLogger.unregisterHandler(handler);
	}
	
	boolean getIsConncted(){
		return isConnected;
	}

    public void sendDataAsRaw(boolean inSendDataAsRaw)
    {
    	if  (mLabMateLogger!=null){
	    	mLabMateManager.setSendDataAsRaw(inSendDataAsRaw);		
    	}
    }
    
    public void setMessageHandler(Handler  messageHandler)
    {    	
	    mHandler = messageHandler;
    }    
    
    public Handler getMessageHandler(){
    	return mHandler;
    }
    
    /**
     * sends goodbye to the labmate and stops the communication
     */
    public synchronized void disconnect(){
    	
    	Log.d(TAG,"disconnect");
		sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 5));
    	isConnected = false;
		
    	mLabMateManager.stopCom(true);
    }
    
    public void deattach(){
    	Log.d(TAG,"deattach");
    	mHandler = null;
    }
    
    /**
     * Returns the name from initLabMateBT even when the USB path is used. When Bluetooth did not
     * connect and resetLogger is set, the reset blocks the calling thread for at least 3 s before
     * USB setup.
     */
    public String initLabMate(Context context,boolean resetLogger ){
    	Log.d(TAG,"init labmate");
    	String btName = initLabMateBT();
    	if  (isConnected == false){
    		if(resetLogger)
    			resetInnerLogger();
    		initLabMateUSB(context);
    	}
    	
    	return btName;
    }

    @SuppressLint("NewApi")
	public void initLabMateUSB(Context context){
    	
    	Log.d(TAG,"init LabMate USB");
    	
    	isConnected = false;

		if (mUsbManager == null){
			Log.w(TAG,"initLabMateUSB failed - usb manager is null");
			return;
		}
			
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.d("global", "deviceList size: " + deviceList.size());
        List<UsbDevice> connectedDevicesList = new ArrayList<UsbDevice>(deviceList.values());
        
        if  (connectedDevicesList.size() == 0){
        	// With no USB devices attached at all, mHandler gets MSG_RESET_AND_RECONNECT at once.
        	mHandler.sendEmptyMessage(CLabmateLogger.MSG_RESET_AND_RECONNECT);
        }else{
	        // Walks the list from the end and does not stop at the first match, so every attached
	        // device with the matching IDs is tried.
	        for(int i = connectedDevicesList.size() -1; i>=0; i--) {
	            UsbDevice device = connectedDevicesList.get(i);
	            if  ((device.getProductId() == LABMATE_PID ) && 
	            	 (device.getVendorId() == LABMATE_VID)){
	            
		            // Any false result leads to a permission request, and the answer arrives later
		            // at the broadcast receiver.
		            if(setUSBLabMateDevice(context, device) == false) {
		       			isWaitingUsbPermission = true;
		       			registerUSBDevicePermissionReciver(context);
		            	askPermissionForUSBDevice(context, device);
		            }else if(isConnected){
		            	setConnected ();
		            }
	            }else{
	            	Log.d("initLabMateUSB","connected device is not labmate: "+"pid="+device.getProductId() +
	            			" vid="+device.getVendorId());
	            }
	        }
        }
        
    }
    
    private void setConnected(){
    	Log.d(TAG,"labmate connected");
    	
		// Set before the handshake because sendCommandToLabmate drops commands while isConnected
		// is false.
		isConnected  = true;
		sendHandShake();
    	
    }
    
    @SuppressLint("NewApi")
	private void askPermissionForUSBDevice(Context context,UsbDevice device){
    	Log.d(TAG,"ask premission for usb device");
    	// The intent action must match the filter registered in
    	// registerUSBDevicePermissionReciver, or the answer never reaches the receiver.
    	PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(BroadCastReciver_UsbDeviceOpenPermission.ACTION_USB_PERMISSION), 0);
    	mUsbManager.requestPermission(device, mPermissionIntent);
    }

    @SuppressLint("NewApi")
	private boolean setUSBLabMateDevice(Context context,UsbDevice device){
    	
    	Log.d(TAG,"set labmate usb device");
    	
    	UsbDeviceConnection connection = mUsbManager.openDevice(device);
    	if(connection != null){
            UsbInterface inter;
            try {
            	// Uses the device's second interface; on failure the opened connection is closed
            	// before the exception propagates.
            	inter = device.getInterface(1);
            } catch (RuntimeException e) {
            	connection.close();
            	throw e;
            }

            // Claims with force set, which detaches a kernel driver from the interface if one is
            // bound.
            if(connection.claimInterface(inter, true)) {
            	
            	mLabMateManager.USB_useConnectedDevice(connection, inter);
            	isConnected = mLabMateManager.startCom();
            	if(!isConnected){
            		Utils.showToast(context, R.string.failed_to_start_com);
            		Log.w(TAG,"start com failed");
            	}else{
            		Log.d(TAG,"set labmate device - success");
            		Log.d(TAG,"start com: "+isConnected);
            	}
            	// Returns true whenever the interface was claimed, even if startCom failed; the
            	// start result is left in isConnected.
            	return true; //succeed
            }
            // Reached only when claiming failed; the connection is closed and false is returned.
            connection.close();
    	}
    	
		Log.d(TAG,"set labmate usb device - failed");
    	return false; //faild
    }

    private void registerUSBDevicePermissionReciver(Context context){

    	Log.d(TAG,"registering usb device receiver");
    	
    	IntentFilter filter = new IntentFilter(BroadCastReciver_UsbDeviceOpenPermission.ACTION_USB_PERMISSION);
    	
        try{
        	// Unregistering first keeps the receiver from being registered twice; the
        	// IllegalArgumentException when it was not registered is expected.
        	context.unregisterReceiver(mUsbReceiver);
        }catch (IllegalArgumentException ex){
        	Log.d(TAG,"unregister failed - ok just check before register");
        }
		context.registerReceiver(mUsbReceiver, filter);
    }

    public void unRegsiterUsbReceiver(Context context){
    	
    	Log.d(TAG,"unregistering usb device receiver");
    	
    	try{
    		context.unregisterReceiver(mUsbReceiver);
    	}catch(IllegalArgumentException ex){
    		Log.w(TAG,"unregister failed");
    	}
    }
    
    //return connected bluetooth device name
    public String initLabMateBT(){
    	
    	// With Bluetooth support off, returns null and leaves isConnected false.
    	if  (supportBT   == false){
    		Log.w(TAG,"init lab mate exit - bt is not enabled");
    		isConnected = false;
    		return null;
    	}
    	isConnected = false;
    	
    	//returns true if connection established
    	boolean connectResult = mLabMateManager.BT_connect_toFirstAvailable();
    	isConnected = false;
    	String blueToothName= mLabMateManager.getBlueToothName();
    	
    	if (connectResult == false){
    		Log.w(TAG,"connect to first available result failed");
    	}else{
    		Log.d(TAG,"connect to first available result: "+connectResult);
    	}
    	
    	if  ((connectResult == true)){
    		// startCom runs only after a successful connect, and its result decides whether the
    		// handshake is sent.
    		isConnected = mLabMateManager.startCom();
    		if(!isConnected){
    			Log.w(TAG,"start com failed");
    		}else{
    			Log.d(TAG,"start com: "+isConnected);
    		}
    	}
    	
		if  (isConnected == true){
			setConnected ();
		}
    	// The name is read after the connect attempt, whatever its result.
    	return blueToothName;
    }

    public void sendHandShake(){
        sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 0));
    }
    
    public void sendStatus(){
        sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 1));    	
    }
    
    public void sendCommandToLabmate(CLabMateManager.CommandParameters aCMD){
		Log.d(TAG,"send command to labmate: "+aCMD.toString());
    	// While disconnected, commands are dropped with a warning, so callers get no error.
    	if  ((mLabMateManager!=null) && (isConnected == true)){    		
    		mLabMateManager.SendCmd(aCMD);
    	}else{
    		Log.w(TAG,"will not send command to labmate - disconnected, "+aCMD.toString());
    	}
    }
    
    public int getInternalSensorChannel(int sensitive_id){
    	   
    	return (mLabMateManager.getInternalSensorChannel(sensitive_id));
    }	
    
    
    /**
     * Powers the internal logger off and on, then asserts and releases reset, and finally waits 3
     * s for boot. It pauses 300 ms after each power write that succeeded, and after both reset
     * writes when asserting succeeded. With both /proc files present it sleeps 4 × 300 + 3000 =
     * 4200 ms; with neither present it sleeps 3000 ms and returns false.
     */
    boolean resetInnerLogger()
    {
    	Log.d("","logger is being reset.");
    	if(set_internal_logger_power_status(false))
    		SystemClock.sleep(300);
    	if(set_internal_logger_power_status(true))
    		SystemClock.sleep(300);
    	boolean status = set_internal_logger_reset_status(true);
    	if(status)
    		SystemClock.sleep(300);
    	set_internal_logger_reset_status(false);
    	if(status)
    		SystemClock.sleep(300);
    	SystemClock.sleep(3000); // Delay for Logger to boot.
    	return status;
    }
    
    
    /**
     * Writes a fixed 7-byte command, whose first byte depends on status, to /proc/gpio_reset.
     * Returns true only when the file exists and the write completes; a missing file gives false
     * without an exception.
     */
    public static boolean set_internal_logger_reset_status(boolean status)
    {
    	boolean success = false;
		File gppio_reset = new File("/proc/gpio_reset");
		if (gppio_reset.exists())
		{
			{
				try
				{
					byte buf[] = new byte[7];
					if(status)
						buf[0]=(byte)0x32;
					else
						buf[0]=(byte)0x31;
					buf[1]=(byte)0x3A;
					buf[2]=(byte)0x30;
					buf[3]=(byte)0x38;
					buf[4]=(byte)0x3A;
					buf[5]=(byte)0x31;
					buf[6]=(byte)0x38;
					FileOutputStream f1 = new FileOutputStream(gppio_reset);
					try {
						f1.write(buf);
					} finally {
						f1.close();
					}
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();					
				}
			}
		}
		return success;    	
    }
    
        /**
         * Writes the same command format to /proc/gpio111. On an I/O error it prints the error and
         * returns false; the stream is closed in finally if it was opened.
         */
        public static boolean set_internal_logger_power_status(boolean status)
        {
    		boolean success = false;
    		File gppio_reset = new File("/proc/gpio111");
    		if (gppio_reset.exists())
    		{
    			{
    				FileOutputStream f1 = null;
    				try
    				{
    					byte buf[] = new byte[7];
    					if(status)
    						buf[0]=(byte)0x32;
    					else
    						buf[0]=(byte)0x31;
    					buf[1]=(byte)0x3A;
    					buf[2]=(byte)0x30;
    					buf[3]=(byte)0x38;
    					buf[4]=(byte)0x3A;
    					buf[5]=(byte)0x31;
    					buf[6]=(byte)0x38;
    					f1 = new FileOutputStream(gppio_reset);
    					f1.write(buf);
    					success = true;
    				}
    				catch (IOException e)
    				{
    					e.printStackTrace();					
    				}
    				finally
    				{
    					try
    					{
    						if(f1 != null)
    							f1.close();
    					}
    					catch (IOException e)
    					{
    						e.printStackTrace();
    					}
	
    				}
    			}
    		}
    		return success;
        }

    
     
	private class BroadCastReciver_UsbDeviceOpenPermission  extends BroadcastReceiver {
	
		static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";


		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			Log.i("BroadCastReciver_UsbDeviceOpenPermission","onReceive()");
			boolean isOpenFailed = true;
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Synchronized on the receiver instance, so overlapping broadcasts handle the
				// device one at a time.
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						if(device != null)
						{
							// setUSBLabMateDevice runs first and sets isConnected from startCom,
							// so the result is true only when the interface was claimed and
							// communication started.
							isConnected = setUSBLabMateDevice(context, device) && isConnected;
							if  (isConnected==true){
								isOpenFailed = false;
								setConnected();
							}
						}

					}else
					{
						isConnected = false;
						Log.d(TAG,"receiver: permission denied for device " + device);
					}
				}
			}
			
			// isOpenFailed stays true for another action, a denied permission, a null device or a
			// failed start, so each of these reports a failure when mHandler is set.
			if(isOpenFailed && mHandler != null)
			{
				mHandler.sendEmptyMessage(CLabmateLogger.MSG_LABMATE_OPEN_FAILED_ON_RECIVER);
			}
		}
	}

}
