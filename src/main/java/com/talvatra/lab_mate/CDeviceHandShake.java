/*
 * Holds the versions, serial number and error values reported for a device, filled in through
 * package-private setters and read through public getters. Versions are kept as major and minor
 * parts and combined as major + minor/100, so 2 and 5 give 2.05. Firmware and boot parts, serial
 * number and error values start at -1, and the hardware version starts at 0.0 until it is set.
 */
package com.talvatra.lab_mate;

// Info about the Black Box device
public class CDeviceHandShake{
	

	private double hardwareVersion;
	private String string_hardwareVersion;
	private short firmwareVersion_major;
	private short firmwareVersion_minor;
	private short bootVersion_major;
	private short bootVersion_minor;
		
	private int m_SerialNumber;
	private int m_ErrorHigh;
	private int m_ErrorLow;
	
	public String getFirmWareVersion()
	{
		// Gives "major.minor" only when both parts are set: 3 and 7 give "3.7", unlike the double
		// getter's 3.07, and unset parts give "-1".
		if(firmwareVersion_major != -1 && firmwareVersion_minor != -1)
			return (String.valueOf (firmwareVersion_major)+"."+String.valueOf(firmwareVersion_minor));
        else
		    return String.valueOf (firmwareVersion_major);
    }
	
	public double getFirmWareVersion_double()
	{
		// Unset parts give -1 + -1/100, which is -1.01.
		return (double)firmwareVersion_major + (double) firmwareVersion_minor/100;
	}
	
	public String getHardWareVersion_string()
	{
		return string_hardwareVersion;
	}
	
	public double getHardWareVersion_double()
	{
		return hardwareVersion;
	}
	
	public String getBootVersion()
	{
		// Until setBootVersion is called, the result is "-1.01".
		return String.valueOf ((double)bootVersion_major + (double) bootVersion_minor/100);
	}
	
	public int getSerialNumber()
	{
		return m_SerialNumber;
	}
	
	public int getErrorHigh()
	{
		return m_ErrorHigh;
	}
	
	public int getErrorLow()
	{
		return m_ErrorLow;
	}

	
	/**
	 * Starts true and is set again to true in the constructor, so an update counts as required
	 * until a caller clears it.
	 */
	private boolean m_bUpdateFirmwareRequired = true;
	private boolean m_isInBootLoaderMode = false;

	CDeviceHandShake()
	{
		m_bUpdateFirmwareRequired = true;
		m_isInBootLoaderMode = false;

		string_hardwareVersion = "0.0";
		hardwareVersion = 0.0;

		m_SerialNumber = -1;
		m_ErrorHigh = -1;
		m_ErrorLow = -1;

		init();
	}
	
	boolean isInBootLoaderMode()
	{
		return m_isInBootLoaderMode;
	}
	
	
	void setIsInBootloaderMode(boolean bootLoader_mode)
	{
		m_isInBootLoaderMode = bootLoader_mode;
	}
	
	void setIsFirmwareUpdateRequired(boolean isUpdateRequired)
	{
		m_bUpdateFirmwareRequired = isUpdateRequired;
	}
	
	void setSerialNumber(int serialNum)
	{
		m_SerialNumber = serialNum;
	}
		
	void setFirmWareVersion(short firmwareMajor, short firmwareMinor)
	{
		firmwareVersion_major = firmwareMajor;
		firmwareVersion_minor = firmwareMinor;
	}
	
	void setHardWareVersion(short hardwareVersionMajor, short hardwareVersionMinor)
	{
		hardwareVersion = (double)hardwareVersionMajor + (double) hardwareVersionMinor/100;

 					
		// The string is built from the double, so 1 and 10 give 1.1 and therefore "1.1", not
		// "1.10".
		string_hardwareVersion = String.valueOf(hardwareVersion);	
	}
	
	void setErrorValue(int errorHigh, int errorLow)
	{
		m_ErrorHigh = errorHigh;
		m_ErrorLow = errorLow;
	}
	
	void setBootVersion(short bootVersionMajor, short bootVersionMinor)
	{
		bootVersion_major = bootVersionMajor;
		bootVersion_minor = bootVersionMinor;
	
	}
	
	boolean isUpdateFirmwareRequired()
	{
		return m_bUpdateFirmwareRequired;
	}
	
	private void init()
	{
		
		firmwareVersion_major = -1;
		firmwareVersion_minor = -1;

		bootVersion_major = -1;
		bootVersion_minor = -1;

	}

}
