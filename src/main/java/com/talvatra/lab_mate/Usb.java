/*
 * Manages the USB link to an internal logger board on Android: it finds the device by vendor and
 * product ID, asks for permission, opens and claims its first interface, and issues control
 * transfers. setUsbManager must be called before requestPermission or setDevice, since both use
 * the manager without a null check. The broadcast receiver returned by getmUsbReceiver drives the
 * flow: an attach broadcast triggers a permission request, and a granted permission runs setDevice
 * and reports the outcome to the listener. Static helpers toggle the board's power and reset lines
 * by writing fixed byte sequences to /proc files.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

class Usb
{
	// Internal Logger Hardware Params!
	public static final int INTERNAL_LOGGER_VID = 0x483;

	public static final int INTERNAL_LOGGER_PID = 0x5740;

	public static final int INTERNAL_LOGGER_PID_IN_DFU = 0xDF11;

	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final int USB_WRITE_TIMEOUT = 1000;
	// Internal Logger firmware protocol definitions!
	protected static final byte MSG_SYNC_BYTE_1_POS = 0;
	protected static final byte MSG_SYNC_BYTE_2_POS = 1;
	protected static final byte MSG_LEN_POS = 2;
	protected static final byte MSG_OP_CODE_POS = 3;
	protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_1 = (byte) 0xBC;
	protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_2 = (byte) 0x9E;

	// OpCodes
	protected static final byte OPCODE_ENTER_DFU_MODE = (byte) 0xF5;

	// Each command from the app will contain one byte, the opcode
	protected static final byte NO_DATA_ATTACHED_MSG_SIZE = 1;
	private static final String TAG = "com.talvatra.lab_mate.Usb";
	private UsbDeviceConnection mConnection;
	private UsbDevice mDevice;
	private UsbInterface mInterface;
	private int mDeviceVersion;
	private UsbManager mUsbManager;
	private Context mContext;
	private OnUsbChangeListener mOnUsbChangeListener;
	/**
	 * The receiver's synchronized blocks lock the receiver object itself, not this Usb instance,
	 * so they do not exclude controlTransfer.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action))
			{
				synchronized (this)
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A permission result with permission denied or with no device is dropped
					// without telling the listener.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						if (device != null)
						{
							boolean b = setDevice(device);
							if (b)
							{
								if (mOnUsbChangeListener != null)
									mOnUsbChangeListener.onUsbConnected();
							}
							else
							{
								if (mOnUsbChangeListener != null)
									mOnUsbChangeListener.onUsbSetDeviceFailed(device);
							}

						}
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				synchronized (this)
				{
					// Asks only for the application PID, so a board attached under its DFU PID
					// gets no request here; with no matching device nothing happens.
					requestPermission(mContext, INTERNAL_LOGGER_VID, INTERNAL_LOGGER_PID);
				}
			}
		}
	};

	public void setOnUsbChangeListener(OnUsbChangeListener mOnUsbChangeListener)
	{
		this.mOnUsbChangeListener = mOnUsbChangeListener;
	}

	public boolean sendEnterDfuMode()
	{
		// 2 sync bytes and opcode (no data is attached)
		byte[] buf = new byte[NO_DATA_ATTACHED_MSG_SIZE + 3];

		buf[MSG_SYNC_BYTE_1_POS] = APP_TO_EINSTEIN_SYNC_BYTE_1;
		buf[MSG_SYNC_BYTE_2_POS] = APP_TO_EINSTEIN_SYNC_BYTE_2;
		buf[MSG_LEN_POS] = NO_DATA_ATTACHED_MSG_SIZE;
		buf[MSG_OP_CODE_POS] = OPCODE_ENTER_DFU_MODE;

		return true;
	}

	public UsbDevice getUsbDevice()
	{
		return mDevice;
	}


	public Usb(Context context)
	{
		mContext = context;
	}

	public BroadcastReceiver getmUsbReceiver()
	{
		return mUsbReceiver;
	}

	public void setUsbManager(UsbManager usbManager)
	{
		mUsbManager = usbManager;
	}

	public void requestPermission(Context context, int VID, int PID)
	{
		PendingIntent mPermissionIntent;
		// The grant or denial comes back as an ACTION_USB_PERMISSION broadcast, handled by
		// mUsbReceiver if it is registered for that action.
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		UsbDevice device = getUsbDevice(VID, PID);
		if (device != null)
		{
			mUsbManager.requestPermission(device, mPermissionIntent);
		}
	}

	// Turns power for the internal logger on/off
	private static boolean set_internal_logger_power_status(boolean powerOn)
	{
		File newFile = new File("/proc/gpio111");

		// Returns false without writing when the control file does not exist.
		if (!newFile.exists())
		{
			return false;
		}

		byte gpio_cfg[] = new byte[7];
		// Only the first byte differs between on and off; the other six bytes are fixed.
		if (powerOn)
		{
			gpio_cfg[0] = 0x32;
		}
		else
		{
			gpio_cfg[0] = 0x31;
		}
		gpio_cfg[1] = 0x3A;
		gpio_cfg[2] = 0x30;
		gpio_cfg[3] = 0x38;
		gpio_cfg[4] = 0x3A;
		gpio_cfg[5] = 0x31;
		gpio_cfg[6] = 0x38;

		FileOutputStream fop = null;
		try
		{
			fop = new FileOutputStream(newFile);

			fop.write(gpio_cfg);

			// The finally block still closes the stream after this return; a failed write falls
			// through to return false.
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();

		}
		finally
		{
			try
			{
				if (fop != null)
				{
					fop.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return false;
	}

	// Resets the internal logger device.
	static boolean wakeup_togglePowerStatus()
	{
		// Power off, wait 30 ms, power on, wait 30 ms; the first failed write aborts, so a failure
		// on the second leaves power off.
		if (!set_internal_logger_power_status(false))
		{
			return false;
		}

		SystemClock.sleep(30);

		if (!set_internal_logger_power_status(true))
		{
			return false;
		}

		SystemClock.sleep(30);

		return true;
	}

	private static boolean set_internal_logger_reset_status(boolean powerOn)
	{
		File newFile = new File("/proc/gpio_reset");

		if (!newFile.exists())
		{
			return false;
		}

		byte gpio_cfg[] = new byte[7];
		if (powerOn)
		{
			gpio_cfg[0] = 0x32;
		}
		else
		{
			gpio_cfg[0] = 0x31;
		}
		gpio_cfg[1] = 0x3A;
		gpio_cfg[2] = 0x30;
		gpio_cfg[3] = 0x38;
		gpio_cfg[4] = 0x3A;
		gpio_cfg[5] = 0x31;
		gpio_cfg[6] = 0x38;

		FileOutputStream fop;
		try
		{
			fop = new FileOutputStream(newFile);

			fop.write(gpio_cfg);
			fop.close();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	private static boolean toggleResetStatus()
	{
		if (!set_internal_logger_reset_status(true))
		{
			return false;
		}

		SystemClock.sleep(30);

		if (!set_internal_logger_reset_status(false))
		{
			return false;
		}

		// Wait for new r-enum to arrive
		SystemClock.sleep(1000);

		return true;
	}

	private UsbDevice getUsbDevice(int VID, int PID)
	{
		// Returns the first match in the map's iteration order, which HashMap does not define, so
		// with two matching devices either may be chosen; no match gives null.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

		for (UsbDevice device : deviceList.values())
		{
			if (device.getVendorId() == VID && device.getProductId() == PID)
			{
				return device;
			}
		}
		return null;
	}

	public boolean release()
	{
		boolean b = false;
		// With no open connection nothing is released and false is returned; mDevice is kept
		// either way.
		if (mConnection != null)
		{
			b = mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
		return b;
	}

	public boolean setDevice(UsbDevice device)
	{
		// Assigned before the null check, so passing null also clears the stored device.
		mDevice = device;
		if (device == null)
		{
			return false;
		}

		mConnection = mUsbManager.openDevice(device);

		if (mConnection == null)
		{
			return false;
		}

		// TODO what happens if the interface is 3 and not 0?!
		mInterface = device.getInterface(0);

		if (mInterface == null)
		{
			mConnection.close();
			mConnection = null;
			return false;
		}

		// Passing true lets Android detach a kernel driver that holds the interface; on failure
		// the connection is closed and nulled so isConnected reports false.
		if (!mConnection.claimInterface(mInterface, true))
		{
			mConnection.close();
			mConnection = null;
			return false;
		}

		//check if we got 2 end points (in & out)
		if (mInterface.getEndpointCount() < 2)
		{
			// With fewer than two endpoints the device still counts as connected, but the
			// descriptor is not read and mDeviceVersion keeps its earlier value.
			return true;
		}

		byte[] rawDescriptor = mConnection.getRawDescriptors();

		// bcdDevice, little-endian, read as unsigned bytes
		mDeviceVersion = (rawDescriptor[13] & 0xFF) << 8;
		// Example: byte 0x00 at index 12 and 0x02 at index 13 give 0x0200.
		mDeviceVersion |= rawDescriptor[12] & 0xFF;

		return true;
	}


	public boolean isConnected()
	{
		return mConnection != null;
	}


	public String getDeviceInfo(UsbDevice device)
	{
		if (device == null)
		{
			return "No device found.";
		}

		StringBuilder builder = new StringBuilder();

		builder.append("Model: " + device.getDeviceName() + "\n");
		builder.append("ID: " + device.getDeviceId() + " (0x" + Integer.toHexString(device.getDeviceId()) + ")" + "\n");
		builder.append("Class: " + device.getDeviceClass() + "\n");
		builder.append("Subclass: " + device.getDeviceSubclass() + "\n");
		builder.append("Protocol: " + device.getDeviceProtocol() + "\n");
		builder.append("Vendor ID " + device.getVendorId() + " (0x" + Integer.toHexString(device.getVendorId()) + ")" + "\n");
		builder.append("Product ID: " + device.getProductId() + " (0x" + Integer.toHexString(device.getProductId()) + ")" + "\n");
		// This is the version of the last device set through setDevice, not necessarily of the
		// device passed in.
		builder.append("Device Ver: 0x" + Integer.toHexString(mDeviceVersion) + "\n");
		builder.append("Interface count: " + device.getInterfaceCount() + "\n");

		for (int i = 0; i < device.getInterfaceCount(); i++)
		{
			UsbInterface intf = device.getInterface(i);
			builder.append("Interface: " + intf.toString() + "\n");
			builder.append("Endpoint Count: " + intf.getEndpointCount() + "\n");

			for (int j = 0; j < intf.getEndpointCount(); j++)
			{
				UsbEndpoint endp = intf.getEndpoint(j);
				builder.append("Endpoint: " + endp.toString() + "\n");
			}
		}
		return builder.toString();
	}

	public int getDeviceVersion()
	{
		return mDeviceVersion;
	}

	public int controlTransfer(int requestType, int request, int value,
			int index, byte[] buffer, int offset, int length)
	{
		synchronized (this)
		{
			// Throws a NullPointerException when called before a successful setDevice or after
			// release; otherwise returns the transferred byte count, or a negative value on
			// failure.
			return mConnection.controlTransfer(requestType, request, value, index, buffer, offset, length);
		}
	}

	public interface OnUsbChangeListener
	{
		void onUsbConnected();

		void onUsbSetDeviceFailed(UsbDevice device);
	}
}
