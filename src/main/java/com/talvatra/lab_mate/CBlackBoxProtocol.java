package com.talvatra.lab_mate;

import android.text.format.Time;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

abstract class CBlackBoxProtocol extends CBlackBoxProtocolDef {

	 protected static final int SENSOR_TYPE_DISTANCE   					= 	1<<14;
	private static       final String    TAG 					    = 	CBlackBoxProtocol.class.getName();
	/**
	 * Static, so every protocol instance shares one pool of sample buffers.
	 */
	private static 		 LinkedBlockingQueue<ArrayList<float[]>> que_freeDataBuffers = new LinkedBlockingQueue<ArrayList<float[]>>();
	
	/*
	 *  Messages used for communication between the android phone and the Labmate
	 */
	protected byte[] m_Hello_CmdToEinstein 						= 	null; // will be initialized at buildMessagesTemplates function;
	protected byte[] m_Goodbye_CmdToEinstein 					= 	null;
	protected byte[] m_Stop_CmdToEinstein 						= 	null;
	protected byte[] m_Status_CmdToEinstein 					= 	null;
	protected byte[] m_Range_CmdToEinstein 						= 	null;
	protected byte[] m_DownloadData_CmdToEinstein 				= 	null;
	protected byte[] m_OpenDigitalOut_cmd_To_Einstein 			= 	null;
	protected byte[] m_RenameBlackbox_CmdToEinstein 			= 	null;
	protected byte[] m_KeepAlive_CmdToEinstein 					= 	null;
	protected byte[] m_DataPacketFormat_CmdToEinstein 			= 	null;
	protected byte[] m_EnterBootloaderMode_CmdToEinstein 		= 	null;
	protected byte[] m_EnterDfuMode_CmdToEinstein 				= 	null;
	protected byte[] m_JumpFromBootToApp_CmdToEinstein 			= 	null;
	protected byte[] m_BootloaderInfo_CmdToEinstein 			= 	null;
	protected byte[] m_BootloaderEnd_CmdToEinstein 				= 	null;
	protected byte[] m_TestLoggerII_CmdToEinstein                = null;

	protected byte[] m_LED_CmdToMate                            = null;
	protected byte[] m_Buzzer_CmdToMate                         = null;
	
	/* 
	 * Members that holds the current run parameters
	 */
	protected int 							m_CurrentRunTotalNumberOfSamplesPerSensor     = 0;							//	How many samples per sensor will be transferred during this run
	protected int 							m_currentRunNumberOfSamplePerSensor 		;
	protected int 							m_CurrentRunSamplesPerPacketPerSensor         = 0;							//	How many samples per sensor per each packet
	protected int 							m_CurrentRunTotalNumberOfChannels             = 0;							//	How many channels will be transferred during this run
	protected int 							m_CurrentRunTotalNumberOfSubChannels		  = 0;
	protected int 							m_CurrentRunTotalNumberOfViews				  = 0;
	protected int 							m_NumberOfBytesPerSample                      = 2;							//	How many bytes per sample will be transferred during this run
	protected int 							m_CurrentRunSamplesPerUnit					  ;								//	What is the current run samples per unit
	protected int 							m_CurrentRunRateUnit                          ;								//	What is the current run rate unit (sec/min/hour)
	protected int 							m_samplesPerViewInPacket					  ;
	protected long 							m_bootloaderFileLengthInBytes				  ; 							//  Keeps the current bootloader file size in bytes.
	protected boolean						m_CheckResultBoundaries					      ; 							//  result boundary checking is allowed or not
	protected boolean                       m_IsTriggerModeRun 							  ;								//  run experiment is a trigger mode experiment according to the data set in build_Run_CmdToEinstein
	protected float							currentExp_TimeUntilNextSampleInSec 			 = 0;
	protected ArrayList<LabmatesHandler.ExperimentResultSingleData>
											m_ExperimentResultsOrder 					  ;
	
	protected ArrayList<CLabMateManager.SubChannelToSample>
											m_RunningSubChannels 						  = new ArrayList<CLabMateManager.SubChannelToSample>();

	/**
	 * C'tor
	 */
	CBlackBoxProtocol()
	{
		// Templates are built once per instance. The setParams_* methods overwrite their parameter
		// bytes in place, so each send reuses and changes the same array.
		buildMessagesTemplates();
	}
	
	/*
	 * Commands Builders
	 * -----------------
	 */
	private int build_CmdToEinstein_Header(byte[] bArr, int payloadSize, byte cmdType)
	{
		int i = 0;
		// Every command starts with the two sync bytes 0xBC 0x9E, then payload size and command
		// type.
		bArr[i++] = (byte)0xbc;
		bArr[i++] = (byte)0x9e;
		bArr[i++] = (byte)payloadSize;
		bArr[i++] = (byte)cmdType;

		return i;
	}
	
	protected byte[] build_Hello_CmdToEinstein()
	{		
	    byte[] bArr = new byte[11];
		int i = build_CmdToEinstein_Header(bArr, 8, (byte) 8); // hello
		i += 6; // date and time bytes, filled by setParams_Hello_CmdToEinstein
		// The wire value is the enum ordinal, so reordering HostTypeEnum changes what the device
		// receives.
		bArr[i++] = (byte)CBlackBoxProtocolDef.HostTypeEnum.MOBILE_ANDROID.ordinal();
		
		return bArr;
	}
	
	protected int setParams_Hello_CmdToEinstein()
	{
		// Writes into the six bytes that build_Hello_CmdToEinstein leaves after the header.
		// Time.month is zero-based, and the year keeps only its low 8 bits.
		int i = 4;
		
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		m_Hello_CmdToEinstein[i++] = (byte)now.monthDay;
		m_Hello_CmdToEinstein[i++] = (byte)now.month;
		m_Hello_CmdToEinstein[i++] = (byte)now.year;
		m_Hello_CmdToEinstein[i++] = (byte)now.hour;
		m_Hello_CmdToEinstein[i++] = (byte)now.minute;
		m_Hello_CmdToEinstein[i++] = (byte)now.second;

		return i;
	}
	
	private byte[] build_Simple_CmdToEinstein(byte cmdType)
	{
		// A simple command has no parameters, so its payload is just the command type byte.
		byte[] bArr = new byte[4];
		build_CmdToEinstein_Header(bArr, 1, cmdType);

		return bArr;		
	}
	
	protected byte[] build_Run_CmdToEinstein( CommandParameters_run.RunParams runParams)
	{
		/*
		 * The buildRunCmd message convention:
		 * bc 9e 0f < sampling rate units 1 byte >  < sample number per time unit - 3 bytes > <total number of samples to run - 3 bytes  ><number of samples per packet 2 bytes> <number of channels 1 byte> < channel id 1 byte> <channel type 1 byte>...<channel id 1 byte> <channel type 1 byte>
		 * (for download at the end of the experiment the sample per packet value is total number of samples (the same value as the total number of samples)
		 *==========================================================================
		 *new convention with sub-channels AND TRIGGER!!!:
		 * bc 9e 0f 01<00> <samples per unit 3 byte> <runModeInt :en_runOffline/en_runContinuous/en_runTrigger> <numberOfSamplesPerRun 3B> 	<triggerMode 0:noTrigger/1:byChannelAscending/2:byChannelDescending 1B> <+ (triggerMode!=0): triggerChannelParams 1B; triggerValue:2B> <numberOfSamplesPerPacket 2B> <numberOfChannelsToSample 1B><ch id 1B><ch type 1B> <subch/repeat 1B> <ch id 1B><ch type 1B> <subch/repeat 1B>
		 *
		 * the sub channel representation is a bit wise from bit 3 to bit 0
		 */

		m_CurrentRunTotalNumberOfChannels = runParams.m_list_channelsToSample.size();

		// create an array with the size:
		//
		// 			the header (4)
		//			+ rateUnits(1) + samplesPerUnit(3) + runMode(1) + totalNumOfSamples(3) + triggerMode(1) + triggerParams(3, always reserved)
		//			+ packetSize(2) + numberOfChannels(1) + channels/subChannels(2*numberOfChannels)
		//
		byte[] byteArrayToSend = new byte[ 4 +  1   + 3   + 1 +   3    +  1 + 3 + 2    + 1   + ( m_CurrentRunTotalNumberOfChannels * 2 )];
		// The payload size counts everything after the size byte, i.e. the command type plus
		// parameters, so it is length - 3. Here that is 16 + 2 * channels. It is cast to one byte.
		int position = build_CmdToEinstein_Header(byteArrayToSend, byteArrayToSend.length - 3, (byte) 1); // run

		m_CurrentRunSamplesPerUnit = runParams.m_SamplesNumPerTimeUnit;
		m_CurrentRunRateUnit = runParams.m_samplingRateUnitType.getVal();

		// set rate units
		byteArrayToSend[position++] = (byte)m_CurrentRunRateUnit;

		// set samples per time unit
		byte[] samplesPerUnitArr = ByteBuffer.allocate(4).putInt(m_CurrentRunSamplesPerUnit).array();
		// Keeps the low three bytes of the big-endian int, e.g. 1000 is sent as 00 03 E8. Values
		// above 0xFFFFFF lose their top byte.
		System.arraycopy(samplesPerUnitArr, 1, byteArrayToSend, position, 3);
		position += 3;

		setCurrentExpRate(m_CurrentRunSamplesPerUnit, m_CurrentRunRateUnit);


		// set total number of samples per sensor. this is later checked when the data arrives to the phone, so in order to prevent floating point errors,
		// the number of samples of the labmate needs to be a bit bigger than what is calculated at the phone side
		m_CurrentRunTotalNumberOfSamplesPerSensor = runParams.m_numberOfSamples;
		int samplesToSend = m_CurrentRunTotalNumberOfSamplesPerSensor;
		if(samplesToSend != 0)
		{
			// Rounds the count sent to the device up to a whole number of packets, e.g. 1000
			// samples at 64 per packet gives 1000 % 64 = 40, so 1000 + 24 = 1024. An exact
			// multiple still gains a full packet (1024 becomes 1088). Zero means no sample limit
			// and is sent unchanged. A packet size of zero with a non-zero count throws
			// ArithmeticException.
			samplesToSend += runParams.m_numberOfSamplesPerPacket - (m_CurrentRunTotalNumberOfSamplesPerSensor % runParams.m_numberOfSamplesPerPacket);
		}
		byte[] totalNumberOfSamples = ByteBuffer.allocate(4).putInt(samplesToSend).array();
		
		// set run mode (1 for offline run, 0 otherwise)
		
		byteArrayToSend[position++] = (byte) (runParams.m_runningMode == EnumRunMode.en_runOffline?0x1:0x0);

		// set total number of samples (three bytes)
		System.arraycopy(totalNumberOfSamples, 1, byteArrayToSend, position, 3);
		position += 3;

		// set trigger mode
		byteArrayToSend[position++] = (byte)runParams.m_triggerMode.getVal();

		// set trigger mode parameters
		if( runParams.m_triggerMode != EnumTriggerMode.noTrigger)
		{
			m_IsTriggerModeRun = true;
			
			// Bits 0-4 hold the channel, bit 5 marks a serial sensor and bits 6-7 hold the sub
			// channel, e.g. channel 3, serial, sub channel 2 gives 3 + 32 + 128 = 0xA3. Sub
			// channels above 3 fall outside the byte.
			int triggerChannelParams = runParams.m_triggerChannel &  0x1F ; // 5 lsbs are reserved for channel
			if (runParams.m_isTriggeringSerialSensor)
			{
				// bit 5 marks a serial sensor, the bits above it hold the sub channel
				triggerChannelParams += 32;
				triggerChannelParams += runParams.m_triggerSubChannel << 6;
			}
			
			byteArrayToSend[position++] = (byte) triggerChannelParams;
			byte[] rPrams = ByteBuffer.allocate(4).putInt(runParams.m_triggerLevel).array();
			// Only the low two bytes of the trigger level are sent, high byte first.
			System.arraycopy(rPrams, 2, byteArrayToSend, position, 2);
			position +=2;
		}
		else
			{
				m_IsTriggerModeRun = false;
				// The three trigger parameter bytes stay zero but are still reserved, so packet
				// size and channel fields keep fixed offsets.
				position += 3;
			}

		// set number of samples per packets (two bytes)
		m_CurrentRunSamplesPerPacketPerSensor = runParams.m_numberOfSamplesPerPacket;
		// Values above 0xFFFF are truncated by the short cast.
		byte[] samplesPerPacket = ByteBuffer.allocate(2).putShort((short) runParams.m_numberOfSamplesPerPacket).array();
		System.arraycopy(samplesPerPacket, 0, byteArrayToSend, position, 2);
		position +=2;

		// set how many channels we are sampling  (one byte)
		byteArrayToSend[position++] = (byte) m_CurrentRunTotalNumberOfChannels;  // limit the protocol to 127 channels


		// set the channels and subchannel that should be sampled
		CLabMateManager.SensorToSample currentChannelSensorType;
		m_RunningSubChannels.clear();
		m_CurrentRunTotalNumberOfSubChannels = 0;
		for (int channelNumber = 0; channelNumber < m_CurrentRunTotalNumberOfChannels; ++channelNumber) {

			currentChannelSensorType = runParams.m_list_channelsToSample.get(channelNumber);
			int sensorType = currentChannelSensorType.sensorType;

			// set the channel id
			byteArrayToSend[position++] = (byte) currentChannelSensorType.sensorChannel;
			// set the channels sensor type
			if (sensorType == 4) {
				int tempSubChannel = runParams.m_list_channelsToSample.get(channelNumber).bitwiseEnabledSubChannels;
				// Type 4 carries its enabled sub channel mask in the upper nibble, e.g. mask
				// 0b0101 gives 4 + 0x50 = 0x54 and adds sub channels 0 and 2 to the running list.
				sensorType += (tempSubChannel<<4);
				for (int subchannel = 0; subchannel < 4; subchannel++) {
					if (isBitEnabled(tempSubChannel,subchannel)) {
						m_CurrentRunTotalNumberOfSubChannels++;
						m_RunningSubChannels.add(new CLabMateManager.SubChannelToSample(currentChannelSensorType.sensorChannel, subchannel, 4));
					}
				}
			}
			else{
				// SENSOR_TYPE_DISTANCE (1<<14) does not fit in the one-byte type field, so it goes
				// on the wire as 3.
				if(sensorType == SENSOR_TYPE_DISTANCE) {
					sensorType = 3;
				}
				m_CurrentRunTotalNumberOfSubChannels++;
				m_RunningSubChannels.add(new CLabMateManager.SubChannelToSample(currentChannelSensorType.sensorChannel, 0, (short) sensorType));
			}

			byteArrayToSend[position++] = (byte) sensorType;

		}
		
		ArrayList<ConnectedSensorParameters> currentConnectedSensorList = LabmatesHandler.getInstance().getConnectedSensorList();
		
		// Relies on m_RunningSubChannels being in the same order as the channels written above. A
		// filter is set or cleared only when a connected sensor is found. A null match leaves the
		// previous filter in place.
		for (int channelNumber = 0; channelNumber < m_RunningSubChannels.size(); ++channelNumber) {
			
			ConnectedSensorParameters csp = LabmatesHandler.getConnectedSensorParameters(
					currentConnectedSensorList,
					EnumSensors.EMPTY,
					m_RunningSubChannels.get(channelNumber).getChannelNumber(), 
					m_RunningSubChannels.get(channelNumber).getSubChannelNumber());

			m_RunningSubChannels.get(channelNumber).setConnectedSensorInfo(csp);
			
			if(csp != null)
			{
				double filterFreq = csp.getSensorInfo().getBWFilterFreq();
				// -1 means the sensor has no Butterworth filter.
				if(filterFreq != -1)
				{
					ButterWorthFilterFactory.ButterWorthFilter butterWorthFilter = ButterWorthFilterFactory.createFilter(filterFreq, LabmatesHandler.getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit));
					m_RunningSubChannels.get(channelNumber).setFilter(butterWorthFilter);
				}
				else
				{
					m_RunningSubChannels.get(channelNumber).setFilter(null);
				}
			}
		}

		return byteArrayToSend;
	}

	private boolean isBitEnabled(int tempSubChannel, int subchannel) {


		// Valid for bits 0-3, the only ones called here.
		if( (tempSubChannel & (1 << subchannel )) > 0)
			return true;

		// bit is not set
		else 
			return false;
	}

	protected byte[] build_Range_CmdToEinstein()
	{
		byte[] bArr = new byte[6];
		build_CmdToEinstein_Header(bArr, 3, (byte) 6); // range

		return bArr;
	}
	
	protected byte[] setParams_Range_CmdToEinstein(CLabMateManager.CommandParameters_setSensorRange params )
	{
		m_Range_CmdToEinstein[4] = (byte)params.sensorChannel;
		m_Range_CmdToEinstein[5] = (byte)params.rangeId;

		return m_Range_CmdToEinstein;	
	}
	
	protected byte[] build_OpenDigitalOut_CmdToEinstein()
	{
		byte[] bArr = new byte[6];
		build_CmdToEinstein_Header(bArr, 3,
				(byte) 5); // open digital out

		return bArr;
	}
	
	protected int setParams_OpenDigitalOut_CmdToEinstein(int chNumber, byte value )
	{
		int i = 4;
		m_OpenDigitalOut_cmd_To_Einstein[i++] = (byte) chNumber;
		m_OpenDigitalOut_cmd_To_Einstein[i++] = value;

		return i;	
	}

	protected byte[] build_TimingByTrigger_CmdToEinstein(CommandParameters_timingTrigger params)
	{

		int numOfChannels = params.m_list_channelsToSample.size();
		// 4 header + 4 zero bytes + 1 channel count + 4 bytes per channel (id, type, two-byte
		// trigger value).
		byte[] byteArrayToSend = new byte[ 4 + 4 +  1  + 4 * numOfChannels];

		int position = build_CmdToEinstein_Header(byteArrayToSend, byteArrayToSend.length - 3, (byte) 12); // trigger event
		position += 4; // four bytes after the header are left zero

		byteArrayToSend[position++] = (byte)numOfChannels;

		int sensorType;

		CommandParameters_timingTrigger.ChannelTypeTrigger currentChannelSensorType;
		for (int channelNumber = 0; channelNumber < numOfChannels; ++channelNumber) {

			currentChannelSensorType = params.m_list_channelsToSample.get(channelNumber);
			sensorType = (int)currentChannelSensorType.m_sensorType;

			// set the channel id
			byteArrayToSend[position++] = (byte) currentChannelSensorType.m_sensorChannel;
			// set the channels sensor type
			if (sensorType == 4)	{
				// Here the upper nibble holds m_triggerSubChannel as given, not a mask built from
				// enabled bits.
				int tempSubChannel = currentChannelSensorType.m_triggerSubChannel;
				sensorType += (tempSubChannel<<4);
			}
			else{
				if(sensorType == SENSOR_TYPE_DISTANCE) {
					sensorType = 3;
				}
			}

			byteArrayToSend[position++] = (byte) sensorType;

			// set trigger value
			byte[] triggerValue = ByteBuffer.allocate(2).putShort((short) currentChannelSensorType.m_triggerValue).array();
			byteArrayToSend[position++] = triggerValue[0];
			byteArrayToSend[position++] = triggerValue[1];
		}
		return byteArrayToSend;
	}

	protected byte[] build_RenameBlackbox_CmdToEinstein()
	{
		byte[] bArr = new byte[20];
		build_CmdToEinstein_Header(bArr,  17, (byte) 17); // rename

		return bArr;
	}

	protected byte[] setParams_RenameBlackbox_CmdToEinstein(String newName)
	{
		int i = 4;//position after header
		byte[] temp = newName.getBytes();
		// Names are sent as getBytes() bytes and cut at 16. Multi-byte characters take more than
		// one slot. Longer names skip the zero fill because the loop starts past the end.
		System.arraycopy(temp, 0, m_RenameBlackbox_CmdToEinstein, i, Math.min(temp.length,16)); // at most 16 bytes (128 bits) for name
		for(i = temp.length + 4 ; i < 4 + 16 ; i++)//if name is not 16 bytes long put zeroes
		{
			m_RenameBlackbox_CmdToEinstein[i] = 0;
		}
		return m_RenameBlackbox_CmdToEinstein;	
	}	
	
	protected byte[] build_BootloaderInfo_CmdToEinstein()
	{
		byte[] bArr = new byte[10];
		build_CmdToEinstein_Header(bArr, 7, (byte) -14); // bootloader info

		return bArr;
	}
	
	protected byte[] setParams_BootloaderInfo_CmdToEinstein(CLabMateManager.CommandParameters_bootloader_info params)
	{
		m_bootloaderFileLengthInBytes = params.getFileLength();
		double versionNumber = params.getFileVersion();
		byte bootloaderFriVersionNumberBeforePoint = (byte)versionNumber;
		// Keeps two decimal places, e.g. version 1.25 gives 1 and 25.
		byte bootloaderFriVersionNumberAfterPoint = (byte)Math.round((versionNumber - bootloaderFriVersionNumberBeforePoint) * 100); // works for version x.xx
		int i = 4;
		
		m_BootloaderInfo_CmdToEinstein[i++] = bootloaderFriVersionNumberBeforePoint;
		m_BootloaderInfo_CmdToEinstein[i++] = bootloaderFriVersionNumberAfterPoint;
		// File length is cast to int and sent as four big-endian bytes.
		byte[] temp = ByteBuffer.allocate(4).putInt((int)m_bootloaderFileLengthInBytes).array();
		System.arraycopy(temp, 0, m_BootloaderInfo_CmdToEinstein, i, 4);
		
		return m_BootloaderInfo_CmdToEinstein;
	}

	protected byte[] build_BootLoaderFwDataPacket_CmdToEinstein(CLabMateManager.CommandParameters_bootloader_dataPacket params)
	{
		int i;
		// 4 header bytes + 2 for the packet number + 2 for the data length, then the data itself.
		byte[] bArr = new byte[params.m_buffer.length + 8];
		// The payload size byte is 0 here. The real data length travels in the two-byte length
		// field that follows.
		i = build_CmdToEinstein_Header(bArr, 0, (byte) -13); // bootloader data packet
		
		byte[] packetNumber = ByteBuffer.allocate(2).putShort((short)params.currentPacketNumber).array();
		System.arraycopy(packetNumber, 0, bArr, i, 2);
		i += 2;
		byte[] packetLength = ByteBuffer.allocate(2).putShort((short)params.m_buffer.length).array();
		System.arraycopy(packetLength, 0, bArr, i, 2);
		i+=2;
		System.arraycopy(params.m_buffer, 0, bArr, i, params.m_buffer.length);
		
		return bArr;
	}
	
	protected byte[] build_BootloaderEnd_CmdToEinstein()
	{
		byte[] bArr = new byte[6];
		build_CmdToEinstein_Header(bArr,  3, (byte) -12); // bootloader end

		return bArr;
	}
	
	protected byte[] setParams_BootloaderEnd_CmdToEinstein(short CRC)
	{
		byte[] temp = ByteBuffer.allocate(2).putShort(CRC).array();
		System.arraycopy(temp, 0, m_BootloaderEnd_CmdToEinstein, 4, 2);

		return m_BootloaderEnd_CmdToEinstein;	
	}

    protected byte[] build_LED_CmdToMate(){

        // 4 header + 1 LED mask + three 8-byte colour sequences (red, green, blue).
        byte[] bArr = new byte[29];
        build_CmdToEinstein_Header(bArr, 26, (byte) 80); // LED

        return bArr;
    }

    protected byte[] setParams_LED_CmdToMate(CLabMateManager.CommandParameters_LedSequence params){
        int i = 4;
        m_LED_CmdToMate[i++] = (byte) params.getParticipatingLeds();
        System.arraycopy(params.getRedSequence().getLedColorSequenceBytes(), 0, m_LED_CmdToMate, i, 8);
        i+=8;
        System.arraycopy(params.getGreenSequence().getLedColorSequenceBytes(), 0, m_LED_CmdToMate, i, 8);
        i+=8;
        System.arraycopy(params.getBlueSequence().getLedColorSequenceBytes(), 0, m_LED_CmdToMate, i, 8);

        return m_LED_CmdToMate;
    }

    protected byte[] build_Buzzer_CmdToMate(){

        // 4 header + on period, off period and repetitions, one byte each, so larger values wrap.
        byte[] bArr = new byte[7];
        build_CmdToEinstein_Header(bArr, 4, (byte) 81); // buzzer

        return bArr;
    }

    protected byte[] setParams_Buzzer_CmdToMate(CLabMateManager.CommandParameters_Buzzer params){

        int i = 4;
        m_Buzzer_CmdToMate[i++] = (byte) params.getOnPeriod();
        m_Buzzer_CmdToMate[i++] = (byte) params.getOffPeriod();
        m_Buzzer_CmdToMate[i++] = (byte) params.getRepetitions();

        return m_Buzzer_CmdToMate;
    }

	/**
	 * buildMessagesTemplates
	 * 
	 * Initialize all the messages that are going to be sent to the labmate
	 */
	private void buildMessagesTemplates()
	{
		m_Goodbye_CmdToEinstein			= build_Simple_CmdToEinstein((byte) 11);				
		m_Stop_CmdToEinstein			= build_Simple_CmdToEinstein((byte) 2);					
		m_Status_CmdToEinstein			= build_Simple_CmdToEinstein((byte) 4);				
		m_DownloadData_CmdToEinstein	= build_Simple_CmdToEinstein((byte) 18);		
		m_KeepAlive_CmdToEinstein		= build_Simple_CmdToEinstein((byte) 21);			
		m_EnterBootloaderMode_CmdToEinstein	=build_Simple_CmdToEinstein((byte) -16);
		m_EnterDfuMode_CmdToEinstein		=build_Simple_CmdToEinstein((byte) -11);
		m_TestLoggerII_CmdToEinstein		= build_Simple_CmdToEinstein((byte) 96);
		m_JumpFromBootToApp_CmdToEinstein	= build_Simple_CmdToEinstein((byte) 3);
		
		m_Hello_CmdToEinstein 			= build_Hello_CmdToEinstein();
		m_Range_CmdToEinstein 			= build_Range_CmdToEinstein();
		m_OpenDigitalOut_cmd_To_Einstein	=	build_OpenDigitalOut_CmdToEinstein();
		m_RenameBlackbox_CmdToEinstein	= build_RenameBlackbox_CmdToEinstein();
		m_BootloaderInfo_CmdToEinstein	= build_BootloaderInfo_CmdToEinstein();
		m_BootloaderEnd_CmdToEinstein	= build_BootloaderEnd_CmdToEinstein();
		
		m_LED_CmdToMate                 = build_LED_CmdToMate();
		m_Buzzer_CmdToMate              = build_Buzzer_CmdToMate();
	}
	
	private void setCurrentExpRate(int samplesPerUnit, int rateUnits) {
        /*
        * rate_unit_second = 0x00,
        *   rate_unit_minute = 0x01,
        *   rate_unit_hour = 0x02,
        */

		float Capture_period_sec = 1.0f / samplesPerUnit;

		switch (rateUnits) {
			case 0x01:
				Capture_period_sec *= 60;
				break;
			case 0x02:
				Capture_period_sec *= 3600;
				break;
			default:
				break;
		}


		currentExp_TimeUntilNextSampleInSec = Capture_period_sec;
	}

	void initBeforeRunExperiment(EnumRunMode runningMode, boolean checkResultBoundaries, short samplesPerView, int numberOfViews, ArrayList<LabmatesHandler.ExperimentResultSingleData> experimentResultsOrder)
	{
		// The channel count per buffer set comes from the results order. numberOfViews only sets
		// how many sets are preallocated.
		m_CurrentRunTotalNumberOfViews = experimentResultsOrder.size();
		// init all the data required to perform a good assembling/separation of data packets
		m_samplesPerViewInPacket = samplesPerView;
		m_ExperimentResultsOrder = experimentResultsOrder;
		m_CheckResultBoundaries = checkResultBoundaries;
		// Each run starts a fresh pool. Semi-offline runs preallocate one buffer set per view;
		// other modes start with one and grow on demand in getDataBuffersForPacket.
		que_freeDataBuffers.clear();
		// Semi-offline runs need one buffer set per view up front; other modes reuse a single set.
		if (runningMode == EnumRunMode.en_runSemiOffline) {
			for (int i = 0; i < numberOfViews; i++) {
				que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews,m_samplesPerViewInPacket));
			}
		} else {
			//initial number of que_freeDataBuffers is 1
			que_freeDataBuffers.add(createNewPacketDataBuffers(m_CurrentRunTotalNumberOfViews,m_samplesPerViewInPacket));
		}
		//find the index of the trigger sensor in the experiment results order
		if(CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex == -1)
		{
			for (int i = 0; i < experimentResultsOrder.size(); i++) {
				if (experimentResultsOrder.get(i).getSensorId() == CBlackBoxDataConverter.DataTrigger.sTriggerSensorId) {
					CBlackBoxDataConverter.DataTrigger.sTriggerResultOrderIndex = i;
				}
			}
		}
	}

	int getNumberOfSamplesPerExp()
	{
		return m_CurrentRunTotalNumberOfSamplesPerSensor;
	}
	
	/*
	 *  ------------------------------------------------------------
	 *   DATA PACKET FORMAT SPECIFIC FUNCTIONS
	 *  ------------------------------------------------------------
	 */
	private static ArrayList<float[]> createNewPacketDataBuffers(int numOfChannels, int samplesPerPacket) {
		ArrayList<float[]> bArr = new ArrayList<float[]>(numOfChannels);
		for(int i = 0; i < numOfChannels; ++i)
		{
			bArr.add(new float[samplesPerPacket]);
		}
		return bArr;
	}

	static ArrayList<float[]> getDataBuffersForPacket
			(int numOfChannels, int samplesPerPacket) {
		// Pooled buffers keep the sizes they were created with, which may differ from the
		// arguments. Only a new set uses numOfChannels and samplesPerPacket.
		ArrayList<float[]> bArr = que_freeDataBuffers.poll();
		if (bArr == null)
		{
			bArr = createNewPacketDataBuffers(numOfChannels, samplesPerPacket);
		}
		return bArr;
	}
	
	static void recycleDataPacketBuffers(ArrayList<float[]> dataBuffer)
	{
		// The buffers go back with their old contents. The next user must overwrite every sample
		// it reads.
		que_freeDataBuffers.add(dataBuffer);
	}
	
	
}
