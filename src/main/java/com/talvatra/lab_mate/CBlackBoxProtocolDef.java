/*
 * Holds the byte-level vocabulary of the serial protocol with the device: a sync-byte pair for
 * each direction, command opcodes, byte positions in a frame header, fixed message lengths, and
 * state codes for a receive parser. The class is abstract and has no methods, so its values reach
 * code only through subclasses or by qualified name inside the package. A frame begins with two
 * sync bytes, then a length byte and an opcode at offsets 0 to 3, with any data from offset 4.
 * Opcodes and states are separate number spaces: opcodes fit in a byte, and state codes are ints
 * from 0x64 upward.
 */
package com.talvatra.lab_mate;

abstract class CBlackBoxProtocolDef {
    
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    //***********************                 BLACKBOX COMMANDS            ********************************************
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_1 = (byte)0xBC;
    /**
     * Values above 0x7F need the (byte) cast and are stored as negative bytes, so comparing them
     * with an int read from a stream needs the same cast or a mask with 0xFF.
     */
    protected static final byte APP_TO_EINSTEIN_SYNC_BYTE_2 = (byte)0x9E;
                        
    /**
     * Frames from the device start with a different pair than frames sent to it, so the two
     * leading bytes tell which direction a frame belongs to.
     */
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_1 = (byte)0x3D;   
    protected static final byte EINSTEIN_TO_APP_SYNC_BYTE_2 = (byte)0xB7;
    
    /**
     * Upper bound on a device name in bytes; RENAME_BLACKBOX_TO_EINSTEIN_MSG_SIZE (17) is this
     * plus one.
     */
    protected static final byte BLACKBOX_NAME_MAX_SIZE = 16;
    
    
    /**
     * Opcodes go at MSG_OP_CODE_POS. Every opcode value in this class, including the
     * BLACK_BOX_OPCODE_ ones further down, is distinct, and 0x0A, 0x0E to 0x10 and 0x13 are
     * unused, so a new opcode must avoid all the listed values.
     */
    protected static final byte BLACKBOX_OPCODE_RUN                             = 0x01;
    protected static final byte BLACKBOX_OPCODE_STOP                            = 0x02;
    protected static final byte BLACKBOX_OPCODE_JUMP_FROM_BOOT_TO_APP           = 0x03;
    protected static final byte BLACKBOX_OPCODE_STATUS                          = 0x04;
    protected static final byte BLACKBOX_OPCODE_OPEN_DIGITAL_OUT                = 0x05;
    protected static final byte BLACKBOX_OPCODE_SET_SENSOR_RANGE                = 0x06;
    protected static final byte BLACKBOX_OPCODE_SNAPSHOT                        = 0x07;
    protected static final byte BLACKBOX_OPCODE_HELLO                           = 0x08;
    /**
     * Declared int, unlike its byte neighbours; because 0x09 is below 0x80, it still equals the
     * same value read as a signed byte.
     */
    protected static final int BLACKBOX_OPCODE_STREAMING_DATA_PACKET_HEADER     = 0x09;
    protected static final byte BLACKBOX_OPCODE_GOODBYE                         = 0x0B;
    protected static final byte BLACKBOX_OPCODE_TIMING_BY_TRIGGER               = 0x0C;       
    protected static final byte BLACKBOX_OPCODE_RENAME                          = 0x11;
    
    protected static final byte BLACKBOX_OPCODE_DOWNLOAD                        = 0x12;
    /**
     * Listed before SHUTTING_DOWN although its value is higher; only the values matter.
     */
    protected static final byte BLACKBOX_OPCODE_KEEP_ALIVE                      = 0x15;   
    protected static final byte BLACKBOX_OPCODE_SHUTTING_DOWN                   = 0x14;

    /**
     * Bootloader opcodes occupy 0xF0 and 0xF2 to 0xF5, with 0xF1 unused. As bytes they are
     * negative (0xF0 is -16), so a switch on a received byte must use these constants, since a
     * case label of 0xF0 does not fit in a byte.
     */
    protected static final byte BLACKBOX_OPCODE_ENTER_BOOTLOADER                = (byte) 0xF0;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_INFO                 = (byte) 0xF2;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_FW_DATA_PACKET       = (byte) 0xF3;
    protected static final byte BLACKBOX_OPCODE_BOOTLOADER_END                  = (byte) 0xF4;
    protected static final byte BLACKBOX_OPCODE_ENTER_DFU_MODE                  = (byte) 0xF5;
    
    protected static final byte BLACKBOX_OPCODE_TEST_LOGGER_II                  = (byte) 0x60;


    
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    //***********************                 END   BLACKBOX COMMANDS             *************************************
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    
    
    //*****************************************************************************************************************
    //******************************  BLACKBOX PACKET OBSERVATION - HEADER  *******************************************
    //*****************************************************************************************************************
    
    protected final static byte MSG_SYNC_BYTE_1_POS    = 0x00;
    /**
     * Offsets within a frame: sync bytes at 0 and 1, length at 2, opcode at 3, and data from 4
     * onward.
     */
    protected final static byte MSG_SYNC_BYTE_2_POS    = 0x01;
    protected final static byte MSG_LEN_POS            = 0x02;
    protected final static byte MSG_OP_CODE_POS        = 0x03;
    protected final static int MSG_DATA_START_POS      = 0x04;

    /**
     * Equals the number of bytes before MSG_OP_CODE_POS, namely both sync bytes and the length
     * byte; the opcode itself is not counted.
     */
    protected final static byte MSG_HEADER_SIZE        = 0x03;
    
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    //******************************    END  BLACKBOX PACKET OBSERVATION - HEADER   ***********************************
    //*****************************************************************************************************************
    //*****************************************************************************************************************

    protected static final byte NO_DATA_ATTACHED_MSG_SIZE  = 0x01;
    /**
     * Fixed message lengths for commands sent to the device. A command without data uses
     * NO_DATA_ATTACHED_MSG_SIZE, which is 1.
     */
    protected static final byte RANGE_TO_EINSTEIN_MSG_SIZE = 0x03;
    protected static final byte OPEN_DIGITAL_OUT_TO_EINSTEIN_MSG_SIZE= 0x03;
    protected static final byte HELLO_TO_EINSTEIN_MSG_SIZE = 0x08;
    
    protected static final byte BOOTLOADER_END_TO_EINSTEIN_MSG_SIZE = 0x03;
    protected static final byte BOOTLOADER_INFO_TO_EINSTEIN_MSG_SIZE = 0x07;
    /**
     * Only the fixed part of a firmware data packet's size; the name marks it as static, like the
     * run and snapshot sizes below.
     */
    protected static final byte FW_DATA_PACKET_TO_EINSTEIN_STATIC_SIZE = 0x05;
    
    /**
     * Lengths for LED and buzzer messages: 0x1A is 26 bytes and the buzzer is 4.
     */
    protected static final byte LED_TO_MATE_MSG_SIZE        = 0x1A;
    protected static final byte BUZZER_TO_MATE_MSG_SIZE     = 0x04;
    
    
    /**
     * Run and snapshot have equal values (fixed 0x10, that is 16, and 2 per channel) but separate
     * constants, so changing one leaves the other as it is.
     */
    protected final static byte RUN_TO_EINSTEIN_MSG_STATIC_SIZE =  0x10;
    protected final static byte RUN_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 0x02;
    
    protected final static byte SNAPSHOT_TO_EINSTEIN_MSG_STATIC_SIZE =  0x10;
    protected final static byte SNAPSHOT_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 0x02;
    
   
    /**
     * Timing-by-trigger has a smaller fixed part (6) but a larger per-channel part (4) than run or
     * snapshot.
     */
    protected final static byte TIMING_BY_TRIGGER_TO_EINSTEIN_MSG_STATIC_SIZE = 0x06;
    protected final static byte TIMING_BY_TRIGGER_TO_EINSTEIN_CHANNEL_SIZE_PAYLOAD = 0x04;
    
    protected final static byte RENAME_BLACKBOX_TO_EINSTEIN_MSG_SIZE = 17;
   
    /**
     * Trigger modes, like the sampling-rate units further down, have no access modifier, so only
     * classes in this package see them. Both sets use 0 to 2, so an int holding one cannot be told
     * apart from the other by value.
     */
    static final int TRIGGER_MODE_NONE    = 0;
    static final int TRIGGER_MODE_RISING  = 1;
    static final int TRIGGER_MODE_FALLING = 2;
    
    //*****************************************************************************************************************
    //*****************************************************************************************************************
    //***********************                 BLACKBOX RECIVE ORDER            ****************************************
    //*****************************************************************************************************************
    //*****************************************************************************************************************
  
    

    protected final static int BLACK_BOX_STATE_SYNC_BYTES                   = 0x064;
    /**
     * State codes: SYNC_BYTES is 0x64 (100), and the rest cover 0x6E to 0x86 without repeats but
     * not in listing order (KEEP_ALIVE 0x75 and SHUTTING_DOWN 0x76 follow GOOD_BYE 0x77 and
     * DOWNLOAD 0x78). A new state must take a value not already in that set.
     */
    protected final static int BLACK_BOX_STATE_OP_CODE                      = 0x06E;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_HELLO             = 0x06F;    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_STATUS            = 0x070;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_RUN               = 0x071;
    protected final static int BLACK_BOX_STATE_STREAMING_DATA_PACKET_HEADER = 0x072;
    protected final static int BLACK_BOX_STATE_STREAMING_DATA_PACKET_DATA   = 0x073;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_STOP              = 0x074;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_GOOD_BYE          = 0x077;    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_DOWNLOAD          = 0x078;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_KEEP_ALIVE        = 0x075;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_BLACKBOX_SHUTTING_DOWN = 0x076;
    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_RUN_ENDED         = 0x079;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_SET_SENSOR_RANGE  = 0x07A;

    protected final static int BLACK_BOX_STATE_RESPOND_TO_ENTER_BOOTLOADER          = 0x07B;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_INFO           = 0x07C;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_FW_DATA_PACKET            = 0x07D;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_BOOTLOADER_END            = 0x07E;
    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_ENTER_DFU_MODE            = 0x07F;
    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_JUMP_FROM_BOOT_TO_APP = 0x080;
    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_SNAPSHOT              = 0x081;
    
    protected final static int BLACK_BOX_STATE_TIMING_TRIGGER_DATA              = 0x082;    
    /**
     * An opcode placed among the states; 0x0D sits next to TIMING_BY_TRIGGER's 0x0C in the opcode
     * space.
     */
    protected final static byte BLACK_BOX_OPCODE_TIMING_DATA_PACKET_ARRIVED     = 0x0D;
    
    protected final static int BLACK_BOX_STATE_RESPOND_TO_TIMING_RUN            = 0x083;

    protected final static int BLACK_BOX_STATE_MATE_BUTTON_PRESSED              = 0x084;
    protected final static int BLACK_BOX_STATE_RESPOND_TO_LED                   = 0x085;

    protected final static int BLACK_BOX_STATE_RESPOND_TO_TEST_LOGGER_II        = 0x086;
    
    
    /**
     * LED, buzzer and button opcodes at 0x50 to 0x52; the LED and buzzer lengths are
     * LED_TO_MATE_MSG_SIZE and BUZZER_TO_MATE_MSG_SIZE above.
     */
    protected final static byte BLACK_BOX_OPCODE_LED      = (byte) 0x50;
    protected final static byte BLACK_BOX_OPCODE_BUZZER   = (byte) 0x51;
    protected final static byte BLACK_BOX_OPCODE_MATE_BUTTON = (byte)0x52;
    
    /**
     * Declared int like the streaming-data header opcode; 0x16 is below 0x80, so it matches the
     * same value read as a byte.
     */
    protected final static int BLACK_BOX_OPCODE_RUN_ENDED = 0x16;
    protected final static byte BLACK_BOX_OPCODE_SEND_LOG 	  = (byte) 0x27;
    
    /**
     * UART bridge opcodes take the consecutive values 0x22 to 0x24.
     */
    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_OPEN                = (byte) 0x22;
    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_CLOSE               = (byte) 0x23;
    protected static final byte BLACK_BOX_OPCODE_UART_BRIDGE_SEND                = (byte) 0x24;
    
    /**
     * A nested enum is implicitly static, so it is used as CBlackBoxProtocolDef.HostTypeEnum
     * without any instance.
     */
    enum HostTypeEnum{
			DESKTOP , MOBILE_ANDROID , MOBILE_IOS ,TEST
		};
    
    /**
     * Sampling-rate units 0 to 2; these are the same numbers the trigger modes use.
     */
    final static int SAMPLING_RATE_UNIT_SECONDS = 0;
    final static int SAMPLING_RATE_UNIT_MINUTES = 1;
    final static int SAMPLING_RATE_UNIT_HOURS = 2;
    
}
