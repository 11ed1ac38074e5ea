package com.talvatra.lab_mate;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * detecting LabMate devices connected over USB or Bluetooth
 */
class CDeviceDetectionManager {
	
	private final static String TAG = CDeviceDetectionManager.class.getCanonicalName();
	
	/**
	 * True once a permission request was sent and the device is not opened yet; tryOpenAsUsbHost
	 * resets it.
	 */
	static boolean sIsWaitingUsbPermission;
	
	UsbDeviceConnection getUsbDeviceConnection() {
		return CSerialPort.getInstance().getUsbDeviceConnection();
	}

    UsbInterface getUsbInterface() {
        return CSerialPort.getInstance().getUsbInterface();
    }

    private BroadcastReceiver mUsbPermissionReciver = null;

	private UsbManager mUsbManager;

	static String deviceName = "";

	final private int LABMATE_PID = 0x5740;
	final private int LABMATE_VID = 0x0483;

	/**
	 * Static, so all instances share one mode, and each new instance sets it back to
	 * en_blackBoxLogger.
	 */
	private static EnumLoggerMode en_loggerMode;

	CDeviceDetectionManager() {

		en_loggerMode = EnumLoggerMode.en_blackBoxLogger;
	}

	BluetoothSocket open_BT_Device(Context context,String deviceNameRequested)
	{
            try {
                if(BluetoothAdapter.getDefaultAdapter()!=null)
                {

                    Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices)
                    {
                        // Only bonded devices with the name prefix qualify. A null requested name
                        // takes the first one whose socket opens; otherwise the name must match
                        // ignoring case.
                        if(bt.getName() != null && bt.getName().startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER)
                           && (deviceNameRequested==null||bt.getName().equalsIgnoreCase(deviceNameRequested))) {
                            if (CSerialPort.getInstance().openBlueToothSocket(context, bt)) {
                            	return CSerialPort.getInstance().getBluetoothSocket();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception during the scan ends it and the method returns null.
                e.printStackTrace();
            }
            return null;
	}

	/********************************************************
	 * Try to open the LabMate device over a USB connection
	 *********************************************************/
    @SuppressLint("NewApi")
    EnumLoggerMode tryOpenAsUsbHost(Context context, CLabMateManager manager) {
        // Reset first so a failed attempt never reports a stale permission wait or mode.
        sIsWaitingUsbPermission = false;
		en_loggerMode = EnumLoggerMode.en_noLoggerConnected;

    	if ( Build.VERSION.SDK_INT < 12 ) {
    		return en_loggerMode; // USB operation only available in API 12 and above 
    	}

    	// ************************* Check for USB devices connected
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (mUsbManager == null) {

			return en_loggerMode;
		}

		// *** check that at least one usb device is attached
		// *** retry a few times before giving up
		boolean bUsbDeviceFound = false;
		// Up to three checks, 300 ms apart, for any attached USB device.
		for (int w = 0; w < 3; w++) {
			if (mUsbManager.getDeviceList().size() != 0) {

				bUsbDeviceFound = true;
				break;
			}
			android.os.SystemClock.sleep(300);
		}

		if (!bUsbDeviceFound)
			return en_loggerMode;

		// *** attemp to connect to the labMate device
		for (int cc = 0; cc < 3; cc++) {
			/* try to connect to device */
			if (USB_connectToLabMate(context, manager)) {

				// Also reached when only a permission request went out; sIsWaitingUsbPermission
				// then tells the caller the device is not open yet.
				en_loggerMode = EnumLoggerMode.en_blackBoxLogger;

				break;
			} else // try to attach again from the start
			{
				// wait a second and start from scratch
				android.os.SystemClock.sleep(1000);
				// Fresh manager before the next of three attempts, one second apart.
				mUsbManager = (UsbManager) context
						.getSystemService(Context.USB_SERVICE);
			}
		}
		return (en_loggerMode);
	}

	@SuppressLint("NewApi")
    private boolean USB_connectToLabMate(Context context, CLabMateManager manager) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

            List<UsbDevice> deviceList_values = new ArrayList<UsbDevice>(deviceList.values());

            // *** it is more probable for the labMate to be at the end of the list ....
            for (int i = deviceList_values.size() - 1; i >= 0; i--) {

                // Scans from the end of the list; the first device matching both ids wins.
                UsbDevice device = deviceList_values.get(i);

                // *** is this the intended PID -> ---> 5740 and Vendor ID -> 0483
                if (device.getProductId() == LABMATE_PID
                        && device.getVendorId() == LABMATE_VID) {

                    /* we have found the wanted device, try to connect to it */

                    if (!mUsbManager.hasPermission(device)) {

                        // Set before the request so callers see the wait as soon as this returns
                        // true.
                        sIsWaitingUsbPermission = true;
                        registerUsbDevicePermissionReciver(context, manager);
                        askPermissionForDevice(device, context);
                        return true;
                    } // *** device not yet trusted by the user -> ask for permission
                    else {

                        return setLabMateDevice(device);
                    }
                }
            }
        return false;
    }

	@SuppressLint("NewApi")
    private void askPermissionForDevice(UsbDevice device, Context context) {

		// The action must match the filter in registerUsbDevicePermissionReciver, or the user's
		// answer never reaches the receiver.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
				"com.android.example.USB_PERMISSION"), 0);

		mUsbManager.requestPermission(device, pi);

	}

	private void registerUsbDevicePermissionReciver(Context context, CLabMateManager manager) {
		IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");

		if (mUsbPermissionReciver == null)
			mUsbPermissionReciver = new BroadCastReciver_UsbDeviceOpenPermission( manager);

		// Unregistering first keeps the same receiver from being registered twice.
		unRegsiterUsbReceiver(context);
		context.registerReceiver(mUsbPermissionReciver, filter);

	}

	void unRegsiterUsbReceiver(Context context) {

		try {
			// Android throws IllegalArgumentException when the receiver is not registered; that
			// case is ignored.
			context.unregisterReceiver(mUsbPermissionReciver);

		} catch (IllegalArgumentException ilg) {

		}
	}

    /**
     * Opens the given USB device and makes it the LabMate connection
     */
    @SuppressLint("NewApi")
    boolean setLabMateDevice(UsbDevice device) {

		if (device != null  && Build.VERSION.SDK_INT >= 12) {

			UsbDeviceConnection deviceConnection = mUsbManager
					.openDevice(device);

			if (deviceConnection != null){ // *** device opened

				// Interface index 1 is used, so the device must expose at least two interfaces. It
				// is stored before claiming because the claim reads it back.
				CSerialPort.getInstance().setUsbInterface(device.getInterface(1));

			} else {
				// A failed open clears any previously stored connection.
				CSerialPort.getInstance().setUsbDeviceConnection(null);
				return false;
			}

			if (deviceConnection != null) {

				// Force true lets Android detach a kernel driver holding the interface. The
				// connection is stored only when the claim succeeds.
				if (deviceConnection.claimInterface(CSerialPort.getInstance().getUsbInterface(),
						true)) {
					CSerialPort.getInstance().setUsbDeviceConnection(deviceConnection);
					deviceName = "";
					return true;
				}
				deviceConnection.close();
			}
		}
		return false;
	}

}
