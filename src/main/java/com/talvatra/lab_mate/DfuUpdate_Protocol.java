/*
 * Drives a USB DFU firmware download over an Android UsbDeviceConnection by replaying a fixed
 * script of control transfers, each written as eight hex bytes of setup data paired with the reply
 * expected back. flashBootloader parses a bootloader hex asset chosen by bootFlavour into
 * 2048-byte pages, brings the device back to the DFU idle state, then walks the 450-row script
 * through dfuFlashProc, substituting a parsed page for each row whose expected text is "FF". Every
 * command string is parsed into the single static controlTransferParams instance, whose shared
 * buffer carries both outgoing payloads and incoming replies, so only one transfer can be prepared
 * at a time. GETSTATUS replies are decoded for the device state and the poll timeout, and the
 * thread sleeps for that timeout before the next transfer.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Kept as one instance through getInstance(); the flash script is an instance field, so rows
 * filled with page data persist until release() drops the instance.
 */
class DfuUpdate_Protocol {
	private static DfuUpdate_Protocol m_instance = null;

	/**
	 * Read only when the hex asset is opened in getBootloaderFlashDataList, so it must be set
	 * before flashBootloader runs; values without their own case share the boot_latest asset
	 * through the default label.
	 */
	static DfuUpdate_Enum_BootFlavours bootFlavour = DfuUpdate_Enum_BootFlavours.boot_latest;

	/**
	 * Request codes in the order of the USB DFU class requests; isStatusRequest compares the
	 * parsed request byte against DFU_CMD_GETSTATUS.
	 */
	final static int DFU_CMD_DETACH = 0;
	final static int DFU_CMD_DNLOAD = 1;
	final static int DFU_CMD_UPLOAD = 2;
	final static int DFU_CMD_GETSTATUS = 3;
	final static int DFU_CMD_CLRSTATUS = 4;
	final static int DFU_CMD_GETSTATE = 5;
	final static int DFU_CMD_ABORT = 6;

	// device states
	private final static int STATE_APP_IDLE = 0;
	/**
	 * State codes as found in byte 4 of a six-byte GETSTATUS reply and in the one-byte GETSTATE
	 * reply; dfuFlashProc accepts idle, download busy, download idle and manifest, and handles
	 * STATE_DFU_ERROR separately.
	 */
	private final static int STATE_APP_DETACH = 1;
	private final static int STATE_DFU_IDLE = 2;
	private final static int STATE_DFU_DOWNLOAD_SYNC = 3;
	private final static int STATE_DFU_DOWNLOAD_BUSY = 4;
	private final static int STATE_DFU_DOWNLOAD_IDLE = 5;
	private final static int STATE_DFU_MANIFEST_SYNC = 6;
	private final static int STATE_DFU_MANIFEST = 7;
	private final static int STATE_DFU_MANIFEST_WAIT_RESET = 8;
	private final static int STATE_DFU_UPLOAD_IDLE = 9;
	private final static int STATE_DFU_ERROR = 10;
	
	/**
	 * Results of flashBootloader and dfuFlashProc: zero is success and each failure is negative,
	 * so callers can test the sign.
	 */
	final static int FLASH_SUCCESSFUL = 0;
	final static int FLASH_FAILED_UNKOWN_FAILURE = -1;
	final static int FLASH_FAILED_INVALID_STATE = -2;
	final static int FLASH_FAILED_NULL_PARAMETERS = -3;
	final static int FLASH_FAILED_NO_LOGGER_CONNECTED = -4;
	final static int FLASH_FAILED_INVALID_PARSED_DATA = -5;
	
	/**
	 * Row count of the flash script; generateBootladerSendAndRecive_1_35_zeros fills exactly 450
	 * rows, so adding or removing a row there needs this changed too, or the array overflows or
	 * keeps null rows that fail when split.
	 */
	final static int DFU_TRANSMITIONS_AMOUNT = 450;

	/**
	 * Names for the status byte (0..15) and state byte (0..10) of a GETSTATUS reply, filled by the
	 * constructor and looked up in dfu_parseStatusResponse.
	 */
	private SparseArray<String> DFU_STATUS_MAP = new SparseArray<>();
	private SparseArray<String> DFU_STATE_MAP = new SparseArray<>();

	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Expected replies compared as hex text with the bytes actually received; only trailing spaces
	 * are trimmed from them, so spacing and letter case must match the output of Utils.bytesToHex
	 * exactly.
	 */
	private final static String shortStatusRes = "09 02 36 00 01 01 00 C0 32";
	private final static String longStatusRes = "09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01";

	private static final String TAG = "DfuUpdate_Protocol";

	private static final boolean printIO = false;

	// ///////////////////////////////////////////////////////////////////
	private static controlTransferParams ctp = new controlTransferParams();

	/**
	 * Holds one control transfer's setup fields and a 2048-byte buffer used both for payload sent
	 * to the device and for bytes read back; 2048 matches the largest transfer in the script, a
	 * 0x800-byte page.
	 */
	private static class controlTransferParams {
		int requestType, request, value, index, dataLength, timeOut;
		byte[] buff = new byte[2048];

		private void setTransferParams(int requestType, int request, int value,
				int index, int dataLength, int timeOut) {
			this.requestType = requestType;
			this.request = request;
			this.value = value;
			this.index = index;
			this.dataLength = dataLength;
			this.timeOut = timeOut;
		}

		/**
		 * Sends the transfer up to ATTEMPTS (5) times, stopping at the first non-negative result;
		 * below API level HONEYCOMB_MR1 nothing is sent and the result stays -1. The bytes are
		 * then turned into hex text and, when expectedRes is non-null, compared with it, giving
		 * -10 on any mismatch; a null expectedRes skips the check and returns the raw transfer
		 * result.
		 */
		int sendContolTrasfer(UsbDeviceConnection usbDeviceConnection,
				String expectedRes) {
			int actualRes = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				for (int i = 0; i < ATTEMPTS; i++) {
					// A zero-length transfer passes no buffer, so the shared buffer is neither
					// read nor written.
					if (dataLength == 0)
						actualRes = usbDeviceConnection.controlTransfer(
								requestType, request, value, index, null,
								dataLength, timeOut);
					else
						actualRes = usbDeviceConnection.controlTransfer(
								requestType, request, value, index, buff,
								dataLength, timeOut);

					if (actualRes >= 0) {
						break;
					}
				}
			}

			String str = "";

			// For an OUT transfer the buffer still holds the payload just sent, so the text
			// reflects those bytes, and a download row's payload string then doubles as its
			// expected reply.
			if (actualRes > 0)
				str = Utils.bytesToHex(Arrays.copyOf(buff, actualRes));

			if (expectedRes != null) {
				// The length check keeps charAt from being called on an empty expectation.
				if (expectedRes.length() > 0) {
					while (expectedRes.charAt(expectedRes.length() - 1) == ' ')
						expectedRes = expectedRes.substring(0,
								expectedRes.length() - 1);
				}

				// -10 is below zero, so callers that test for a negative result treat a mismatched
				// reply as a failed transfer.
				if (!expectedRes.equals(str)) {
					return -10;
				}
			}

			return actualRes;
		}
	}

	// ///////////////////////////////////////////////////////////////////
	static DfuUpdate_Protocol getInstance() {
		// Creating the instance also builds the 450-row script through the field initialiser, so
		// the first call does that work.
		if (m_instance == null)
			m_instance = new DfuUpdate_Protocol();
		return m_instance;
	}

	/**
	 * The next getInstance() builds a fresh script whose page rows hold "FF" markers again.
	 */
	static void release() {
		m_instance = null;
	}

	/**
	 * constructor
	 */
	private DfuUpdate_Protocol() {

		DFU_STATUS_MAP.clear();
		DFU_STATUS_MAP.put(0, "DFU_STATUS_OK");
		DFU_STATUS_MAP.put(1, "DFU_STATUS_ERROR_TARGET");
		DFU_STATUS_MAP.put(2, "DFU_STATUS_ERROR_FILE");
		DFU_STATUS_MAP.put(3, "DFU_STATUS_ERROR_WRITE");
		DFU_STATUS_MAP.put(4, "DFU_STATUS_ERROR_ERASE");
		DFU_STATUS_MAP.put(5, "DFU_STATUS_ERROR_CHECK_ERASED");
		DFU_STATUS_MAP.put(6, "DFU_STATUS_ERROR_PROG");
		DFU_STATUS_MAP.put(7, "DFU_STATUS_ERROR_VERIFY");
		DFU_STATUS_MAP.put(8, "DFU_STATUS_ERROR_ADDRESS");
		DFU_STATUS_MAP.put(9, "DFU_STATUS_ERROR_NOTDONE");
		DFU_STATUS_MAP.put(10, "DFU_STATUS_ERROR_FIRMWARE");
		DFU_STATUS_MAP.put(11, "DFU_STATUS_ERROR_VENDOR");
		DFU_STATUS_MAP.put(12, "DFU_STATUS_ERROR_USBR");
		DFU_STATUS_MAP.put(13, "DFU_STATUS_ERROR_POR");
		DFU_STATUS_MAP.put(14, "DFU_STATUS_ERROR_UNKNOWN");
		DFU_STATUS_MAP.put(15, "DFU_STATUS_ERROR_STALLEDPKT");

		DFU_STATE_MAP.clear();
		DFU_STATE_MAP.put(0, "STATE_APP_IDLE");
		DFU_STATE_MAP.put(1, "STATE_APP_DETACH");
		DFU_STATE_MAP.put(2, "STATE_DFU_IDLE");
		DFU_STATE_MAP.put(3, "STATE_DFU_DOWNLOAD_SYNC");
		DFU_STATE_MAP.put(4, "STATE_DFU_DOWNLOAD_BUSY");
		DFU_STATE_MAP.put(5, "STATE_DFU_DOWNLOAD_IDLE");
		DFU_STATE_MAP.put(6, "STATE_DFU_MANIFEST_SYNC");
		DFU_STATE_MAP.put(7, "STATE_DFU_MANIFEST");
		DFU_STATE_MAP.put(8, "STATE_DFU_MANIFEST_WAIT_RESET");
		DFU_STATE_MAP.put(9, "STATE_DFU_UPLOAD_IDLE");
		DFU_STATE_MAP.put(10, "STATE_DFU_ERROR");
	}

	/**
	 * Sends request type 0x21, DFU_CMD_DNLOAD with length 0, and ignores whether the status checks
	 * that follow succeed.
	 */
	void exitDfuMode(UsbDeviceConnection usbDeviceConnection) {
		sendDfuCmd(usbDeviceConnection, "21 01 00 00 00 00 00 00");
	}

	/**
	 * Sends cmd with no reply check, then needs two GETSTATUS replies in turn: first
	 * STATE_DFU_DOWNLOAD_BUSY, then STATE_DFU_DOWNLOAD_IDLE; any other state or a failed send
	 * gives false. Each status read also sleeps for the poll timeout the device reports.
	 */
	private boolean sendDfuCmd(UsbDeviceConnection usbDeviceConnection,
			String cmd) {
		int ret = stringToTransferParams(cmd).sendContolTrasfer(
				usbDeviceConnection, null);

		if (ret < 0)
			return false;

		if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_DOWNLOAD_BUSY)
			return false;

		if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_DOWNLOAD_IDLE)
			return false;

		return true;
	}

	/**
	 * dfuFlashProc calls this before each row is sent, passing the row index, which runs 0..449
	 * for the flash script.
	 */
	interface I_DfuProtocolEvents {
		void onTransmissionEnded(int blockIndex);
	}

	/**
	 * Returns FLASH_FAILED_NULL_PARAMETERS or FLASH_FAILED_INVALID_PARSED_DATA before touching the
	 * device, otherwise runs the script up to four times. Each round first recovers the idle
	 * state, failing the whole call with FLASH_FAILED_UNKOWN_FAILURE if that fails, and a failed
	 * round is closed with the end-of-transmission script before retrying. dfuProtocolEvents may
	 * be null.
	 */
	int flashBootloader(Context context,
			UsbDeviceConnection usbDeviceConnection,
			I_DfuProtocolEvents dfuProtocolEvents) {
		int status = FLASH_SUCCESSFUL;

		if (context == null || usbDeviceConnection == null)
			return FLASH_FAILED_NULL_PARAMETERS;

		// Pages are taken from the front of this list as "FF" rows are reached, and the rows keep
		// the strings they took, so a retry resends already filled pages from the script and draws
		// only pages not yet taken.
		ArrayList<String> arrayList = getBootloaderFlashDataList(context);

		if(arrayList == null)
			return FLASH_FAILED_INVALID_PARSED_DATA;

		// numOfTries counts failed rounds; after the fourth failure it reaches 4 > 3 and the loop
		// stops, returning that round's status.
		for (int numOfTries = 0;;) {
			
			if (recoverBackToIdleState(usbDeviceConnection) == false)
				return FLASH_FAILED_UNKOWN_FAILURE;
			
			status = dfuFlashProc(usbDeviceConnection,
					DeviceSendAndRecive_bootloader_padded_withZeros,
					dfuProtocolEvents, arrayList);

			if (status == 0)
				break;

			// Its result is ignored; the next round's recoverBackToIdleState checks the state
			// anyway.
			dfuFlashProc(usbDeviceConnection, DeviceSendAndRecive_endDataTransmission,
					null, null);
			
			if (status == 0 || ++numOfTries > 3)
				break;
		}

		return status;
	}

	/**
	 * will try by all means to get the dfu protocol to be on idle state, so it
	 * will be possible to start flash transactions
	 * 
	 * @param usbDeviceConnection
	 * @return <code>false</code> if all efforts failed to recover.
	 */
	private boolean recoverBackToIdleState(UsbDeviceConnection usbDeviceConnection) {
		
		// Escalates only while the state is not STATE_DFU_IDLE: clear error and clear status, then
		// abort, then the end-of-transmission script followed by another clear. A failed status
		// transfer reads as STATE_DFU_ERROR, so an unresponsive device runs every step and gives
		// false; each status read sleeps for the reported poll timeout.
		if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_IDLE) {
			sendRequst_clrError(usbDeviceConnection);
			sendRequst_clrStatus(usbDeviceConnection);
			if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_IDLE) {
				sendRequst_abort(usbDeviceConnection);
				if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_IDLE) {
					dfuFlashProc(usbDeviceConnection,
							DeviceSendAndRecive_endDataTransmission, null, null);
					sendRequst_clrError(usbDeviceConnection);
					sendRequst_clrStatus(usbDeviceConnection);
					if (sendRequst_getStatus(usbDeviceConnection) != STATE_DFU_IDLE) {
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Runs the rows in order and stops at the first failure. A row's first string is the setup
	 * data; its second is the expected reply and, for an OUT request with data, also the payload,
	 * with "FF" meaning the next parsed page. Returns FLASH_FAILED_INVALID_STATE for an unexpected
	 * state and FLASH_FAILED_UNKOWN_FAILURE when a transfer fails, mismatches or moves a different
	 * byte count than requested.
	 */
	private int dfuFlashProc(UsbDeviceConnection usbDeviceConnection,
			String[][] bootLoaderSendAndRecive,
			I_DfuProtocolEvents dfuProtocolEvents, ArrayList<String> arrayList) {
		// The local shadows the static field but holds the same instance, since
		// stringToTransferParams always returns it.
		controlTransferParams ctp;
		final int length = bootLoaderSendAndRecive.length;
		for (int i = 0; i < length; i++) {
			if (dfuProtocolEvents != null)
				send_dfu_transmissionNotificationToClient(dfuProtocolEvents, i);

			ctp = stringToTransferParams(bootLoaderSendAndRecive[i][0]);

			// Only class OUT rows with a data stage carry a payload; for example "21 01 02 00 00
			// 00 00 08" parses to length 0x0800, so 2048 hex tokens are written into the buffer.
			if (ctp.requestType == 0x21 && ctp.dataLength > 0) {
				String actualDataString[] = bootLoaderSendAndRecive[i][1]
						.split(" ");
				// "FF" marks a block whose data is taken from the parsed hex file
				if (actualDataString.length == 1
						&& actualDataString[0].equals("FF")) {
					// The row is overwritten in place, so it takes no new page again while this
					// instance lives; once the list is empty, get(0) throws
					// IndexOutOfBoundsException.
					bootLoaderSendAndRecive[i][1] = arrayList.get(0);
					actualDataString = bootLoaderSendAndRecive[i][1].split(" ");
					arrayList.remove(0);
				}
				// The payload string must hold at least dataLength tokens, or the index runs past
				// the split array.
				for (int j = 0; j < ctp.dataLength; j++) {
					int val = Integer.valueOf(actualDataString[j], 16);
					ctp.buff[j] = (byte) val;
				}
			}

			// Cleared so that a status request that receives nothing is not parsed from earlier bytes.
			if (isStatusRequest(ctp))
				Arrays.fill(ctp.buff, 0, ctp.dataLength, (byte) 0);

			// Status rows must match every byte, poll timeout included; for example "00 70 03 00
			// 04 00" passes only if the device reports a 0x000370 (880 ms) timeout in state 4.
			int ret = ctp.sendContolTrasfer(usbDeviceConnection, bootLoaderSendAndRecive[i][1]);

			if (isStatusRequest(ctp)) {
				// This parse, and its sleep, happens even when the reply did not match, because
				// the result is checked only after it.
				final int stateResponse = dfu_parseStatusResponse(ctp.buff,	ctp.dataLength);
				if (stateResponse == STATE_DFU_ERROR) { // if device state is
														// 'ERROR' , try to send
														// sendRequst_clrError
					sendRequst_clrError(usbDeviceConnection);
				} else if (stateResponse != STATE_DFU_IDLE
						&& stateResponse != STATE_DFU_DOWNLOAD_BUSY
						&& stateResponse != STATE_DFU_DOWNLOAD_IDLE
						&& stateResponse != STATE_DFU_MANIFEST)
						return FLASH_FAILED_INVALID_STATE;
			}

			// ret must equal the requested length; ctp is the shared instance, so if
			// sendRequst_clrError ran above, dataLength now holds that request's length of zero.
			if (ret < 0 || ret != ctp.dataLength) {
				return FLASH_FAILED_UNKOWN_FAILURE;
			}
		}
		return FLASH_SUCCESSFUL;
	}

	/**
	 * The caller checks dfuDelegate for null before calling.
	 */
	static void send_dfu_transmissionNotificationToClient(
			I_DfuProtocolEvents dfuDelegate, int blockIndex) {
		dfuDelegate.onTransmissionEnded(blockIndex);
	}

	/**
	 * Picks the hex asset from bootFlavour and splits it into pages with DfuUpdate_hexParser; any
	 * exception, including a missing asset, is printed and gives null, which flashBootloader
	 * reports as FLASH_FAILED_INVALID_PARSED_DATA.
	 */
	private ArrayList<String> getBootloaderFlashDataList(Context context) {
		ArrayList<String> arrayList = null;
		try {
			context.getResources();
			InputStream fileInputStream;

			switch (bootFlavour) {
			case boot_latest:
			default:
				fileInputStream = context.getAssets().open(
						"stand_alone_rev3_boot_ver1_41_8ms_delay_zero_padded.hex");
				break;

			// 37_49
			case boot_1_37_fw_2_49:
				fileInputStream = context.getAssets().open(
						"stand_alone_boot_1_37_all_but_boot_zeros.hex");
				break;

			// 31_25, 31_31
			case boot_1_31_fw_2_25:
			case boot_1_31_fw_2_31:
				fileInputStream = context.getAssets()
						.open("old_boot_1_31.hex");
				break;

			// 27_07, 27_13
			case boot_1_27_fw_2_07:
			case boot_1_27_fw_2_13:
				fileInputStream = context.getAssets()
						.open("old_boot_1_27.hex");
				break;

			// 25
			case boot_1_25_fw_2_07:
				fileInputStream = context.getAssets()
						.open("old_boot_1_25.hex");
				break;

			// 21
			case boot_1_21_fw_2_01:
			case boot_1_21_fw_2_07:
				fileInputStream = context.getAssets()
						.open("old_boot_1_21.hex");
				break;
			}

			// 0x800 = 2048 bytes, the same as each page row's transfer length and the size of the
			// shared buffer.
			int pageSize = 0x800;
			DfuUpdate_hexParser hexParser = DfuUpdate_hexParser.getInstance();
			arrayList = hexParser.parseFile(fileInputStream, pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * Parses to request type 0xA1, request 3, length 6; a failed transfer is reported as
	 * STATE_DFU_ERROR so callers treat an unreachable device like an error state, while a
	 * successful one sleeps for the poll timeout inside dfu_parseStatusResponse.
	 */
	private int sendRequst_getStatus(
			UsbDeviceConnection usbDeviceConnection) {
		final controlTransferParams controlTransferParams = stringToTransferParams("A1 03 00 00 00 00 06 00");
		final int ret = controlTransferParams.sendContolTrasfer(usbDeviceConnection, null);
		if (ret < 0) return STATE_DFU_ERROR;
		return dfu_parseStatusResponse(controlTransferParams.buff, controlTransferParams.dataLength);
	}

	/**
	 * Sends request type 0xA1, request 4 with no data stage; only the transfer's success is
	 * reported, not the resulting state.
	 */
	private boolean sendRequst_clrStatus(UsbDeviceConnection usbDeviceConnection) {
		 int ret = stringToTransferParams("A1 04 00 00 00 00 00 00").sendContolTrasfer(usbDeviceConnection, null);
		 if (ret >= 0) return true;
		 
		 return false;
	}

	/**
	 * Sends request type 0x21, request 4 (DFU_CMD_CLRSTATUS) with no data; true when the transfer
	 * succeeds.
	 */
	boolean sendRequst_clrError(UsbDeviceConnection usbDeviceConnection) {
		int ret = stringToTransferParams("21 04 00 00 00 00 00 00").sendContolTrasfer(usbDeviceConnection, null);
		if (ret >= 0) return true;
		
		return false;
	}

	/**
	 * Sends request type 0xA1, request 6 (DFU_CMD_ABORT) with no data; true when the transfer
	 * succeeds.
	 */
	boolean sendRequst_abort(UsbDeviceConnection usbDeviceConnection) {
		int ret = stringToTransferParams("A1 06 00 00 00 00 00 00").sendContolTrasfer(usbDeviceConnection, null);
		if (ret >= 0) return true;
		
		return false;
	}

	/**
	 * Fills and returns the shared static ctp, so any reference returned earlier changes too.
	 * Tokens are hex: two single bytes, then value, index and length, each as low byte then high
	 * byte, so "A1 03 00 00 00 00 06 00" gives requestType 0xA1, request 3, value 0, index 0,
	 * length 6; fewer than eight tokens throw.
	 */
	private controlTransferParams stringToTransferParams(String str) {
		String[] sArr = str.split(" ");
		ctp.requestType = Integer.valueOf(sArr[0], 16);
		ctp.request = Integer.valueOf(sArr[1], 16);
		ctp.value = Integer.valueOf(sArr[2], 16) + (Integer.valueOf(sArr[3], 16) << 8);
		ctp.index = Integer.valueOf(sArr[4], 16) + (Integer.valueOf(sArr[5], 16) << 8);
		ctp.dataLength = Integer.valueOf(sArr[6], 16) + (Integer.valueOf(sArr[7], 16) << 8);
		// The buffer is not cleared here, so a reading transfer that returns fewer bytes leaves
		// older bytes after them.
		ctp.timeOut = DEFAULT_TIMEOUT;
		return ctp;

	}

	/*
	 * waits for mSec received from status response
	 */
	private int dfu_parseStatusResponse(byte[] res, int len) {
		int stateResponse;
		// Only a six-byte reply is decoded; any other length gives STATE_DFU_ERROR without
		// waiting.
		if (len == 6) {
			int status = res[0];
			// 24-bit little-endian poll timeout with byte 3 high and byte 1 low; the masks stop
			// sign extension, so bytes 0x70 0x03 0x00 give 0x370 = 880 ms, and the sleep can last
			// up to 0xFFFFFF ms.
			int timeout = ((res[3] & 0xff) << 16) | ((res[2] & 0xff) << 8) | (res[1] & 0xff);
			SystemClock.sleep(timeout);
			// res[4] is a signed byte; state codes 0..10 come through unchanged, e.g. 4 is
			// STATE_DFU_DOWNLOAD_BUSY.
			stateResponse = res[4];

			String statusString = "", stateString = "";

			statusString = DFU_STATUS_MAP.get(status);
			stateString = DFU_STATE_MAP.get(stateResponse);
		} else {
			stateResponse = STATE_DFU_ERROR;
		}

		return stateResponse;
	}

	/*
	 * check whether controlTransferParams cmd is status request. if so can
	 * parse response by calling dfu_parseStatusResponse(res, len)
	 */
	private boolean isStatusRequest(controlTransferParams ctp) {
		// Matches the parsed form of "A1 03 00 00 00 00 06 00"; a GETSTATUS of any other length is
		// not parsed as a status reply.
		if (ctp.requestType == 0xA1 && ctp.request == DFU_CMD_GETSTATUS
				&& ctp.dataLength == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Retry count per transfer and the timeout in milliseconds used for every transfer.
	 */
	private final static int ATTEMPTS = 5;
	private static final int DEFAULT_TIMEOUT = 20000;

	/**
	 * Built once per instance during construction; dfuFlashProc overwrites its "FF" rows with page
	 * data.
	 */
	private String[][] DeviceSendAndRecive_bootloader_padded_withZeros = generateBootladerSendAndRecive_1_35_zeros();

	/**
	 * Builds the 450-row flash script: descriptor reads and setup requests with exact replies,
	 * status and state checks, two five-byte downloads, an end-of-transmission pair, a repeat of
	 * the setup, then runs of 8, 8, 8, 8, 32 and 64 page rows, each run preceded by a five-byte
	 * download and two status checks, and finally the closing rows.
	 */
	private String[][] generateBootladerSendAndRecive_1_35_zeros() {
		int transmissions = DFU_TRANSMITIONS_AMOUNT;
		int i = 0;
		// Rows are written by index i, which must end at exactly DFU_TRANSMITIONS_AMOUNT.
		String[][] dfuActions = new String[transmissions][2];

		// device detection before switch to DFU
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"00 09 00 00 00 00 00 00", "");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"00 09 01 00 00 00 00 00", "");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"01 0B 00 00 00 00 00 00", "");

		// get_status x2 and get_state
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "02");

		// A five-byte download whose payload is its expected string, then status checks expecting
		// state 4 with an 880 ms poll timeout and then state 5.
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "41 00 00 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 70 03 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "41 00 40 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 70 03 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// end data transmission
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 06 00 00 00 00 00 00", "");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		// init
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"00 09 00 00 00 00 00 00", "");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 09 00", shortStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"80 06 00 02 00 00 36 00", longStatusRes);

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"00 09 01 00 00 00 00 00", "");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"01 0B 00 00 00 00 00 00", "");

		// get_status x2 and get_state
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "02");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 00 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// data blocks ("FF" is replaced by the parsed hex data)
		for (int j = 2; j <= 9; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 40 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// write
		for (int j = 2; j <= 9; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 80 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		for (int j = 2; j <= 9; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 C0 00 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		for (int j = 2; j <= 9; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 00 01 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// Blocks 2..33, giving 32 page rows.
		for (int j = 2; j <= 33; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 05 00 00 00 00 01 00", "05");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 01 00 00 00 00 05 00", "21 00 00 02 08");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// Blocks 2..65 (0x02..0x41), 64 page rows; with the four runs of 8 and the run of 32 this
		// makes 128 page rows, so the parsed list needs at least 128 entries.
		for (int j = 2; j <= 65; j++) {
			String sendVar = String.format("%02X", j);
			enterStringArrToIndexIn2DimArr(dfuActions, i++, "21 01 "
					+ sendVar + " 00 00 00 00 08", "FF");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 40 00 00 04 00");

			enterStringArrToIndexIn2DimArr(dfuActions, i++,
					"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");
		}

		// The last four script rows: two status checks expecting state 5, the no-data request type
		// 0x21 request 6, then a status expecting state 2.
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		// end data transmission
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 05 00");

		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"21 06 00 00 00 00 00 00", "");

		// get_status status
		enterStringArrToIndexIn2DimArr(dfuActions, i++,
				"A1 03 00 00 00 00 06 00", "00 00 00 00 02 00");

		return dfuActions;
	}

	/**
	 * Run after a failed round and in the last recovery step: two status checks expecting state 5,
	 * request type 0x21 request 6 with no data, then a status expecting state 2; it has no page
	 * rows, so it needs no list.
	 */
	String[][] DeviceSendAndRecive_endDataTransmission = {
			{ "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" },
			{ "A1 03 00 00 00 00 06 00", "00 00 00 00 05 00" },
			{ "21 06 00 00 00 00 00 00", "" },
			{ "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" } };

	/**
	 * Same row format: descriptor reads, two status checks and a GETSTATE expecting state 2, a
	 * zero-length download, then a status expecting state 7, STATE_DFU_MANIFEST, with a 1 ms poll
	 * timeout.
	 */
	String[][] DeviceSendAndRecive_exitDfu = {

			{ "80 06 00 02 00 00 09 00", "09 02 36 00 01 01 00 C0 32" },
			{
					"80 06 00 02 00 00 36 00",
					"09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01" },
			{ "80 06 00 02 00 00 09 00", "09 02 36 00 01 01 00 C0 32" },
			{
					"80 06 00 02 00 00 36 00",
					"09 02 36 00 01 01 00 C0 32 09 04 00 00 00 FE 01 02 04 09 04 00 01 00 FE 01 02 05 09 04 00 02 00 FE 01 02 06 09 04 00 03 00 FE 01 02 07 09 21 0B FF 00 00 08 1A 01" },
			// end dfu
			{ "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" },
			{ "A1 03 00 00 00 00 06 00", "00 00 00 00 02 00" },
			{ "A1 05 00 00 00 00 01 00", "02" },
			{ "21 01 00 00 00 00 00 00", "" },
			{ "A1 03 00 00 00 00 06 00", "00 01 00 00 07 00" } };

	/**
	 * Stores a command and its expected reply at row i; an index at or past the array length
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void enterStringArrToIndexIn2DimArr(String[][] dfuActions, int i,
			String str1, String str2) {
		dfuActions[i][0] = str1;
		dfuActions[i][1] = str2;
	}

}
