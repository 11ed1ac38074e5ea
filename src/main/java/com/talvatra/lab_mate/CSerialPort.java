/*
 * Keeps the app's serial link state: a Bluetooth RFCOMM socket, the device it is connected to, and
 * a USB connection and interface stored by callers. Opening first asks LabmatesHandler to close
 * existing connections, then tries an insecure RFCOMM socket on channel 1 and falls back to a
 * secure one, both created through reflection. The socket and current device are read and written
 * under m_BluetoothSocketSync, while the USB fields are plain setters and getters.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CSerialPort
{
	private static final String TAG = CSerialPort.class.getName();

	private static CSerialPort m_serialPort = null;
	
	private BluetoothSocket m_BluetoothSocket = null;
	/**
	 * Lock guarding m_BluetoothSocket and sCurrentDevice across open, close and the getters.
	 */
	private Object m_BluetoothSocketSync = new Object();
	private static final String METHOD_createRfcommSocket = "createRfcommSocket";
	private static final String METHOD_createInsecureRfcommSocket = "createInsecureRfcommSocket";
	private UsbDeviceConnection m_UsbDeviceConnection;
	private UsbInterface m_UsbInterface;

	public static CSerialPort getInstance()
	{
		if(m_serialPort == null)
		{
			m_serialPort = new CSerialPort();
		}
		
		return(m_serialPort);
	}
	
	CSerialPort()
	{
	}

	boolean openBlueToothSocket(Context applicationContext, BluetoothDevice device)
	{
		boolean ret = false;
		
		synchronized(m_BluetoothSocketSync)
		{
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false); // closing the BLE connection if open.
			// connect() blocks until it succeeds or fails, so this lock is held for the whole
			// connection attempt.
			m_BluetoothSocket = connectToPairedDevice(applicationContext, device);
			if (m_BluetoothSocket != null)
				sCurrentDevice = device;
			else
				sCurrentDevice = null;

			if(m_BluetoothSocket != null)
			{
				ret = true;
			}
		}
		
		return(ret);
	}

	boolean closeBluetoothSocket()
	{
		boolean ret = false;
		
		synchronized(m_BluetoothSocketSync)
		{
			sCurrentDevice = null;
			
			// Returns true only when no socket was open; after a real close the result stays
			// false, and if closing throws, the socket reference is kept.
			if(m_BluetoothSocket == null)
			{
				ret = true;
			}
			
			else
			{
				boolean isAndroid43 = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
				if(isAndroid43)
				{
					m_BluetoothSocket = null;	//below API 17 the socket is only dropped, not closed
				}
				
				else
				{
					try
					{
						// Both streams are closed before the socket itself.
						if(m_BluetoothSocket.getInputStream() != null)
						{
							m_BluetoothSocket.getInputStream().close();
						}
						if(m_BluetoothSocket.getOutputStream() != null)
						{
							m_BluetoothSocket.getOutputStream().close();
						}
						m_BluetoothSocket.close();
						m_BluetoothSocket = null;
					}
					catch(Throwable e)
					{	
						e.printStackTrace();
					}
				}
			}
		}
		
		return(ret);
	}
	
	/**
	 * Static, so it is shared by every CSerialPort instance; it is set only after a successful
	 * open.
	 */
	private static BluetoothDevice sCurrentDevice = null;
	
	String getBluetoothDeviceName()
	{
		synchronized(m_BluetoothSocketSync)
		{
			if (sCurrentDevice == null)
				return("");
			return(sCurrentDevice.getName());
		}
	}
	
	BluetoothSocket getBluetoothSocket()
	{
		synchronized(m_BluetoothSocketSync)
		{
			return(m_BluetoothSocket);
		}
	}

	void setUsbDeviceConnection(UsbDeviceConnection connection)
	{
		m_UsbDeviceConnection = connection;
	}

	UsbDeviceConnection getUsbDeviceConnection()
	{
		return(m_UsbDeviceConnection);
	}

	UsbInterface getUsbInterface()
	{
		return(m_UsbInterface);
	}
	
	void setUsbInterface(UsbInterface ui)
	{
		m_UsbInterface = ui;
	}
	
	private BluetoothSocket connectToPairedDevice(Context context, BluetoothDevice device) {
		BluetoothSocket socket = connectUsingReflection(context, device, METHOD_createInsecureRfcommSocket); // Always try Insecure connection first.
		if (socket == null)
			socket = connectUsingReflection(context, device, METHOD_createRfcommSocket);
		return socket;
	}

	private BluetoothSocket connectUsingReflection(Context context, BluetoothDevice device, String methodName) {
		Method m = null;
		BluetoothSocket tmp;

		try {
			// Looks up a public method with one int parameter by name; any lookup or call failure
			// returns null, so connectToPairedDevice can try the other method.
			m = device.getClass().getMethod(methodName, new Class[] { int.class });
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		}

		try {
			tmp = (BluetoothSocket) m.invoke(device, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}

		/* Discovery can be (VERY) slow, so cancel it before attempting to connect. */
		if (Build.VERSION.SDK_INT <= 17) {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); // Discovery can slow or even stop the connection process, so cancel it if necessary.
		} else if (context != null) {
			// From API 18 the adapter comes from BluetoothManager; with a null context, discovery
			// is left running.
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if ((bluetoothManager != null) && (bluetoothManager.getAdapter() != null)) {
				bluetoothManager.getAdapter().cancelDiscovery();
			}
		}

		try {
			// If connect fails, the socket is closed and null is returned, which lets the caller
			// fall back to the secure method.
			tmp.connect();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				tmp.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			return null;
		}

		return (tmp);
	}
}
