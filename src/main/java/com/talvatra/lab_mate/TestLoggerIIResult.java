/*
 * Holds one test run's outcome for a logger board: pass flags for four com ports and four digital
 * lines, two ADC readings per port, environmental readings, firmware and hardware versions, a
 * serial number and two byte arrays. Other code fills it through the setters and reads it back,
 * and nothing here talks to a device or checks values. areComPortsOk folds the eight flags into
 * one verdict, the version getters turn byte pairs into decimal numbers, and getUIDFormat renders
 * the UID for display. All fields start at Java defaults, so flags are false and readings zero
 * until set.
 */
package com.talvatra.lab_mate;

public class TestLoggerIIResult
{
	/**
	 * Pass flags, false until set; areComPortsOk needs all eight of them true.
	 */
	private boolean mIsComPort_1_Ok;
	private boolean mIsComPort_2_Ok;
	private boolean mIsComPort_3_Ok;
	private boolean mIsComPort_4_Ok;
	private boolean mIsDigital_1_Ok;
	private boolean mIsDigital_2_Ok;
	private boolean mIsDigital_3_Ok;
	private boolean mIsDigital_4_Ok;
	private boolean mIsInBootloader;

	/**
	 * Stored exactly as passed in, with no scaling or range check.
	 */
	private int mPort_1_Analog_1_ADC;
	private int mPort_1_Analog_2_ADC;
	private int mPort_2_Analog_1_ADC;
	private int mPort_2_Analog_2_ADC;
	private int mPort_3_Analog_1_ADC;
	private int mPort_3_Analog_2_ADC;
	private int mPort_4_Analog_1_ADC;
	private int mPort_4_Analog_2_ADC;
	private int mTemperature;
	private int mHumidity;
	private int mLight;
	private int mPressure;


	private int mResult;

	/**
	 * Versions are kept as signed bytes, so a value above 127 passed in as a cast byte reads back
	 * negative in the double getters.
	 */
	private byte mBootFwVersionMajor;
	private byte mBootFwVersionMinor;
	private byte mAppFwVersionMajor;
	private byte mAppFwVersionMinor;
	private byte mHwVersionMajor;
	private byte mHwVersionMinor;

	/**
	 * Held as a long so the unsigned 32-bit serial from setSerialNumber never reads as negative.
	 */
	private long mSerialNumber;

	/**
	 * Both arrays start as twelve zero bytes; the setters replace the reference and do not enforce
	 * that length.
	 */
	private byte mUID[] = new byte[12];
	private byte mSpare[] = new byte[12];


	public boolean areComPortsOk()
	{
		// Stops at the first false flag; a new object returns false because every flag starts
		// false.
		return mIsComPort_1_Ok && mIsComPort_2_Ok && mIsComPort_3_Ok && mIsComPort_4_Ok &&
			   mIsDigital_1_Ok && mIsDigital_2_Ok && mIsDigital_3_Ok && mIsDigital_4_Ok;
	}

	public void setIsInBootloader(boolean isInBootloader)
	{
		this.mIsInBootloader = isInBootloader;
	}

	public boolean isInBootloader()
	{
		return this.mIsInBootloader;
	}


	public void setAppFwVersion(byte major, byte minor)
	{
		this.mAppFwVersionMajor = major;
		this.mAppFwVersionMinor = minor;
	}

	public String getAppFirmwareVersion()
	{
		// String.valueOf drops trailing zeros, so major 2 and minor 10 read back as "2.1", and
		// major 3 with minor 0 as "3.0".
		return String.valueOf(getAppFirmWareVersion_double());
	}

	public double getAppFirmWareVersion_double()
	{
		double major = (double) this.mAppFwVersionMajor;
		double minor = (double) this.mAppFwVersionMinor;
		// Minor counts hundredths: major 2 and minor 5 give 2.05, minor 50 gives 2.5, so minors 0
		// to 99 map one-to-one, while minor 100 would equal the next major.
		return major + minor/100;
	}


	public void setBootFwVersion(byte major, byte minor)
	{
		this.mBootFwVersionMajor = major;
		this.mBootFwVersionMinor = minor;
	}

	public String getBootFwVersion()
	{
		return String.valueOf(getBootFwVersion_double());
	}

	public double getBootFwVersion_double()
	{
		double major = (double) this.mBootFwVersionMajor;
		double minor = (double) this.mBootFwVersionMinor;
		// Same hundredths rule as the app firmware version.
		return major + minor/100;
	}

	public void setHwVersion(byte major, byte minor)
	{
		this.mHwVersionMajor = major;
		this.mHwVersionMinor = minor;
	}

	public String getHwVersion()
	{
		// Same string form as the app version: major 1 and minor 0 give "1.0".
		return String.valueOf(getHwVersion_double());
	}

	public double getHwVersion_double()
	{
		double major = (double) this.mHwVersionMajor;
		double minor = (double) this.mHwVersionMinor;
		return major + minor/100;
	}


	public void setSerialNumber(int serialNumber)
	{
		// Masking after widening keeps the 32 bits unsigned: an int of -1 becomes 4294967295
		// instead of -1.
		this.mSerialNumber = ((long) serialNumber) & 0xFFFFFFFFL;
	}

	public long getSerialNumber()
	{
		return this.mSerialNumber;
	}




	public boolean isComPort_1_Ok()
	{
		return mIsComPort_1_Ok;
	}

	public void setIsComPort_1_Ok(boolean isComPort_1_Ok)
	{
		this.mIsComPort_1_Ok = isComPort_1_Ok;
	}

	public boolean isComPort_2_Ok()
	{
		return mIsComPort_2_Ok;
	}

	public void setIsComPort_2_Ok(boolean isComPort_2_Ok)
	{
		this.mIsComPort_2_Ok = isComPort_2_Ok;
	}

	public boolean isComPort_3_Ok()
	{
		return mIsComPort_3_Ok;
	}

	public void setIsComPort_3_Ok(boolean isComPort_3_Ok)
	{
		this.mIsComPort_3_Ok = isComPort_3_Ok;
	}

	public boolean isComPort_4_Ok()
	{
		return mIsComPort_4_Ok;
	}

	public void setIsComPort_4_Ok(boolean isComPort_4_Ok)
	{
		this.mIsComPort_4_Ok = isComPort_4_Ok;
	}

	public boolean isDigital_1_Ok()
	{
		return mIsDigital_1_Ok;
	}

	public void setIsDigital_1_Ok(boolean isDigital_1_Ok)
	{
		this.mIsDigital_1_Ok = isDigital_1_Ok;
	}

	public boolean isDigital_2_Ok()
	{
		return mIsDigital_2_Ok;
	}

	public void setIsDigital_2_Ok(boolean isDigital_2_Ok)
	{
		this.mIsDigital_2_Ok = isDigital_2_Ok;
	}

	public boolean isDigital_3_Ok()
	{
		return mIsDigital_3_Ok;
	}

	public void setIsDigital_3_Ok(boolean isDigital_3_Ok)
	{
		this.mIsDigital_3_Ok = isDigital_3_Ok;
	}

	public boolean isDigital_4_Ok()
	{
		return mIsDigital_4_Ok;
	}

	public void setIsDigital_4_Ok(boolean isDigital_4_Ok)
	{
		this.mIsDigital_4_Ok = isDigital_4_Ok;
	}

	public int getPort_1_Analog_1_ADC()
	{
		return mPort_1_Analog_1_ADC;
	}

	public void setPort_1_Analog_1_ADC(int port_1_Analog_1_ADC)
	{
		this.mPort_1_Analog_1_ADC = port_1_Analog_1_ADC;
	}

	public int getPort_1_Analog_2_ADC()
	{
		return mPort_1_Analog_2_ADC;
	}

	public void setPort_1_Analog_2_ADC(int port_1_Analog_2_ADC)
	{
		this.mPort_1_Analog_2_ADC = port_1_Analog_2_ADC;
	}

	public int getPort_2_Analog_1_ADC()
	{
		return mPort_2_Analog_1_ADC;
	}

	public void setPort_2_Analog_1_ADC(int port_2_Analog_1_ADC)
	{
		this.mPort_2_Analog_1_ADC = port_2_Analog_1_ADC;
	}

	public int getPort_2_Analog_2_ADC()
	{
		return mPort_2_Analog_2_ADC;
	}

	public void setPort_2_Analog_2_ADC(int port_2_Analog_2_ADC)
	{
		this.mPort_2_Analog_2_ADC = port_2_Analog_2_ADC;
	}

	public int getPort_3_Analog_1_ADC()
	{
		return mPort_3_Analog_1_ADC;
	}

	public void setPort_3_Analog_1_ADC(int port_3_Analog_1_ADC)
	{
		this.mPort_3_Analog_1_ADC = port_3_Analog_1_ADC;
	}

	public int getPort_3_Analog_2_ADC()
	{
		return mPort_3_Analog_2_ADC;
	}

	public void setPort_3_Analog_2_ADC(int port_3_Analog_2_ADC)
	{
		this.mPort_3_Analog_2_ADC = port_3_Analog_2_ADC;
	}

	public int getPort_4_Analog_1_ADC()
	{
		return mPort_4_Analog_1_ADC;
	}

	public void setPort_4_Analog_1_ADC(int port_4_Analog_1_ADC)
	{
		this.mPort_4_Analog_1_ADC = port_4_Analog_1_ADC;
	}

	public int getPort_4_Analog_2_ADC()
	{
		return mPort_4_Analog_2_ADC;
	}

	public void setPort_4_Analog_2_ADC(int port_4_Analog_2_ADC)
	{
		this.mPort_4_Analog_2_ADC = port_4_Analog_2_ADC;
	}

	public int getTemperature()
	{
		return mTemperature;
	}

	public void setTemperature(int temperature)
	{
		this.mTemperature = temperature;
	}

	public int getHumidity()
	{
		return mHumidity;
	}

	public void setHumidity(int humidity)
	{
		this.mHumidity = humidity;
	}

	public void setLight(int light)
	{
		this.mLight = light;
	}

	public int getLight()
	{
		return mLight;
	}

	public int getPressure()
	{
		return mPressure;
	}

	public void setPressure(int mPressure)
	{
		this.mPressure = mPressure;
	}

	public int getResult()
	{
		return mResult;
	}

	public void setResult(int mResult)
	{
		this.mResult = mResult;
	}

	public byte[] getUID()
	{
		// Returns the stored array itself, so changes made by the caller alter this result.
		return mUID;
	}


	public String getUIDFormat()
	{
		// format UID to be presented on one line
		StringBuilder uid = new StringBuilder();
		for(byte single : this.mUID)
		{
			// Each byte becomes two uppercase hex digits and a space, with negative bytes printed
			// as unsigned (byte -1 gives "FF "), so twelve bytes give 36 characters ending in a
			// space.
			uid.append(String.format("%02X ", single));
		}

		return uid.toString();
	}


	public void setUID(byte[] mUID)
	{
		// Keeps the caller's array by reference; a null here makes getUIDFormat throw.
		this.mUID = mUID;
	}

	public byte[] getSpare()
	{
		return mSpare;
	}

	public void setSpare(byte[] mSpare)
	{
		// Stored by reference like the UID, with no length check.
		this.mSpare = mSpare;
	}



}
