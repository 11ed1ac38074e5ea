/*
 * Runs a firmware upload to a device bootloader as a state machine driven by Handler messages.
 * UpdateBlackBoxFirmware reads the whole stream, checks its length and CRC32 against
 * FileProperties, and registers the CRC with the manager. It then either posts
 * MSG_ALREADY_CONNECTED_TO_BOOTLOADER or sends the enter-bootloader command. Each acknowledgement
 * message advances through connecting, sending file info and sending indexed data packets, then
 * sends the end command once the index passes the end of the file. State, handler and file
 * properties are static, so they are shared by all instances; onFirmwareUpdateEnded resets the
 * flags.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CBlackBoxFirmwareUpdater {

    private static final String TAG =  CBlackBoxFirmwareUpdater.class.getName();

    /**
     * Replaced by every constructor call, so messages reach the most recently constructed updater.
     */
    static msgHandler mHandler = null;
    static boolean isUpdatingFirmware = false;

    Context contextActivity = null;
    byte[] m_wholeBootloaderBuffer = null;

    enum UpdateFirmwareState{
        e_checkIfInBootloader,
        e_connectingToBootloader,
        e_sendingbootloaderInfo,
        e_sendingData,
        e_notUpdating
    }

    static UpdateFirmwareState state = UpdateFirmwareState.e_notUpdating;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructed the updater.
     */
    static class msgHandler extends Handler {

        private CBlackBoxFirmwareUpdater parent = null;

        public msgHandler(CBlackBoxFirmwareUpdater i_parent){
            parent = i_parent;
        }
        public void handleMessage(Message msg) {
            parent.handleMessage(msg);
        }

    }

    /**
     * Negative values are failures returned by UpdateBlackBoxFirmware; -6 and -8 are not returned
     * by it.
     */
    static final int UPDATE_FAILED_UPDATE_FOR_DEVICE_IS_NOT_SUPPORTED = -7;
    static final int UPDATE_FAILED_DEVICE_HANDSHAKE_UNAVAILABLE = -5;
    static final int UPDATE_FAILED_FILE_CRC_INCORRECT = -4;
    static final int UPDATE_FAILED_FILE_LENGTH_INCORRECT = -3;
    static final int UPDATE_FAILED_FILE_READ_FAILED = -2;
    static final int UPDATE_FAILED_FILE_IS_NULL = -1;
    @SuppressWarnings("unused")
    static final int UPDATE_FAILED_CONTEXT_NOT_SET = -6;
    @SuppressWarnings("unused")
    static final int DFU_UPDATE_FAILED_NOT_USB_CONNECTED = -8;
    static final int FILE_CHECKED_OK = 1;
    /**
     * Codes switched on by handleMessage; arg1 is read only for MSG_BOOTLOADER_DATA_PACKET_ACKED.
     */
    static final int MSG_ENTER_BOOTLOADER_ACKED = 0;
    static final int MSG_CONNECT_TO_BOOTLOADER = 1;

    static final int MSG_ALREADY_CONNECTED_TO_BOOTLOADER = 2;
    static final int MSG_CONNECTED_TO_BOOTLOADER_VIA_BROADCAST_RECIVER = 3 ;
    static final int MSG_BOOTLOADER_INFO_ACKED = 4;
    static final int MSG_BOOTLOADER_DATA_PACKET_ACKED = 5;
    static final int MSG_DEVICE_PERMISSION_DENIED = 6;

    private static FileProperties fp ;
    CLabMateManager labmateManager;

    CBlackBoxFirmwareUpdater(CLabMateManager i_labmateManager){

        labmateManager = i_labmateManager;

        mHandler = new msgHandler(CBlackBoxFirmwareUpdater.this);
    }

    int UpdateBlackBoxFirmware(Context i_ActivityContext, InputStream _file_stream, FileProperties i_fileProperties, boolean i_IsAlreadyConnectedToLabmate){

        // These flags stay set on every early failure return below; only onFirmwareUpdateEnded
        // clears them.
        isUpdatingFirmware = true;
        state = UpdateFirmwareState.e_checkIfInBootloader;
        // Stored before the null check, so getFileLength and getFileVersion return 0 when no
        // properties were given.
        fp = i_fileProperties;

        contextActivity = i_ActivityContext;
        if(_file_stream == null){
            return UPDATE_FAILED_FILE_IS_NULL;
        }

        m_wholeBootloaderBuffer = getFileAsByteBuffer(_file_stream);
        if(m_wholeBootloaderBuffer == null){
            return UPDATE_FAILED_FILE_READ_FAILED;
        }

        if(i_fileProperties == null){
            return UPDATE_FAILED_FILE_LENGTH_INCORRECT;
        }

        if(m_wholeBootloaderBuffer.length != i_fileProperties.fileLength){
            return UPDATE_FAILED_FILE_LENGTH_INCORRECT;
        }

        final int caculated_CRC = Utils.calculate_crc32(m_wholeBootloaderBuffer);
        if(caculated_CRC != i_fileProperties.fileCRC){
            return UPDATE_FAILED_FILE_CRC_INCORRECT;
        }

        // The CRC is registered with the manager before any command is sent.
        labmateManager.registerCRCForBootloader(caculated_CRC);

        if(i_IsAlreadyConnectedToLabmate){
            // Skips the enter-bootloader command and goes straight to sending the file info
            // through the handler.
            mHandler.sendEmptyMessage(MSG_ALREADY_CONNECTED_TO_BOOTLOADER);
        }
        else {
            labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_BOOTLOADER_MODE));
        }

        return FILE_CHECKED_OK;
    }

    static byte[] getFileAsByteBuffer(InputStream _file_stream){
        try {
            // The stream is read until its end. The length and CRC
            // checks in UpdateBlackBoxFirmware are what validate the content.
            ByteArrayOutputStream _whole_file_buffer = new ByteArrayOutputStream();
            byte[] _chunk = new byte[4096];
            int _read;
            while ((_read = _file_stream.read(_chunk, 0, _chunk.length)) != -1) {
                _whole_file_buffer.write(_chunk, 0, _read);
            }
            return _whole_file_buffer.toByteArray();
        }
        catch (IOException e){
            // A read error yields null, which the caller reports as
            // UPDATE_FAILED_FILE_READ_FAILED.
            e.printStackTrace();
        }
        return null;
    }

    FileProperties getNewFileProperties(long fileLength,
                               int fileCRC,
                               String fileName,
                               double fileVersion,
                               int maxPacketSize) {
        return new FileProperties(fileLength, fileCRC, fileName, fileVersion, maxPacketSize);
    }

    long getFileLength()
    {
        if(fp == null)
            return 0;
        return fp.fileLength;
    }

    double getFileVersion() {
        if(fp == null)
            return 0;
        return fp.fileVersion;
    }

    private void sendNextDataPacket(int statusCode) {
        int sentPacketIndex = fp.currentPacketIndex;

        // Advances first, then sends; example: a 1000-byte file with 256-byte packets sends
        // packets 0 to 3, and index 4 starts at 1024, past the end, so the end command goes out.
        fp.currentPacketIndex++;
        if(sendDataPacket(fp.currentPacketIndex , fp.maxPacketSize)) {
            sendBootLoaderEndCmd();
        }
	}

    private boolean sendDataPacket(int packetIndex, int maxPacketSize) {
        int startIndex = (packetIndex) * maxPacketSize;
        if (startIndex >= m_wholeBootloaderBuffer.length) {
            return true;
        }

        // The last packet can be shorter; in the example above, packet 3 carries 232 bytes.
        int length = Math.min(m_wholeBootloaderBuffer.length - startIndex, maxPacketSize);
        byte[] bytesToSend = new byte[length];
        System.arraycopy(m_wholeBootloaderBuffer, startIndex, bytesToSend, 0, length);
        labmateManager.sendCmd_withoutCheck((new CLabMateManager.CommandParameters_bootloader_dataPacket(bytesToSend, packetIndex)));
        return false;
    }

    private void sendBootLoaderEndCmd() {
        labmateManager.sendCmd_withoutCheck((new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_END)));
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_ENTER_BOOTLOADER_ACKED:
                // Waits 5000 ms before trying to connect to the bootloader.
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TO_BOOTLOADER, 5000);

                break;

            case MSG_CONNECT_TO_BOOTLOADER:
                state = UpdateFirmwareState.e_connectingToBootloader;
                boolean is_usb_device_connected;

                is_usb_device_connected = labmateManager.USB_connectToFirstLabmate();
                if (is_usb_device_connected) {
                    // The info is sent here only when no USB permission request is pending;
                    // otherwise the state stays e_connectingToBootloader and this case sends
                    // nothing more.
                    if (CDeviceDetectionManager.sIsWaitingUsbPermission == false) {
                        state = UpdateFirmwareState.e_sendingbootloaderInfo;
                        labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_info(getFileLength(), getFileVersion()));
                    }
                }
                break;

            case MSG_ALREADY_CONNECTED_TO_BOOTLOADER:
                //break intentionally omitted - no break;
            case MSG_CONNECTED_TO_BOOTLOADER_VIA_BROADCAST_RECIVER:
                state = UpdateFirmwareState.e_sendingbootloaderInfo;
                labmateManager.sendCmd_withoutCheck(new CLabMateManager.CommandParameters_bootloader_info(getFileLength(), getFileVersion()));
                break;

            case MSG_BOOTLOADER_INFO_ACKED:
                state = UpdateFirmwareState.e_sendingData;
                // Resets the index to 0, overriding the FileProperties default of 1, so the first
                // packet starts at byte 0.
                fp.currentPacketIndex = 0;
                sendDataPacket(fp.currentPacketIndex, fp.maxPacketSize);
                break;

            case MSG_BOOTLOADER_DATA_PACKET_ACKED:

                sendNextDataPacket(message.arg1);
                break;

            default:
                break;
        }
    }

    static void onFirmwareUpdateEnded() {
        state = UpdateFirmwareState.e_notUpdating;
        isUpdatingFirmware = false;
    }

    static class FileProperties {
        final long fileLength;
        final String fileName;
        final double fileVersion;
        final int maxPacketSize;
        final int fileCRC;

        /**
         * Starts at 1 but is set to 0 when the bootloader info is acknowledged.
         */
        int currentPacketIndex = 1;

        FileProperties(long fileLength, int fileCRC, String fileName, double fileVersion, int maxPacketSize) {
            this.fileLength = fileLength;
            this.fileCRC = fileCRC;
            this.fileName = fileName;
            this.fileVersion = fileVersion;
            this.maxPacketSize = maxPacketSize;
        }
    }
}
