/*
 * Holds the byte constants used to build SCSI CDBs: operation codes, the SAT ATA PASS-THROUGH
 * opcodes, log page codes and self-test codes. SCSIChannel puts SAT_ATA_PASSTHROUGH_16 into byte 0
 * of its CDBs.
 */
package DalmeTix.SCSI;

public final class SCSICommands
{    
        
    //Standart commands
    public static final byte INQUIRY = 0x12;
    public static final byte START_STOP_UNIT = 0x1B;
    public static final byte TEST_UNIT_READY = 0x00;
           
    public static final byte FORMAT_UNIT = 0x04;
    public static final byte REASSIGN_BLOCKS = 0x07;
            
    public static final byte LOG_SELECT = 0x4C;
    public static final byte LOG_SENSE  = 0x4D;

    public static final byte MODE_SENSE = 0x1A;
    public static final byte MODE_SENSE_10 = 0x5A;
    public static final byte MODE_SELECT = 0x15;
    public static final byte MODE_SELECT_10 = 0x55;
    
    public static final byte REQUEST_SENSE = 0x03;
    public static final byte RECEIVE_DIAGNOSTIC = 0x1C;
    public static final byte SEND_DIAGNOSTIC = 0x1D;
    public static final byte READ_DEFECT_10 = 0x37;
    
    //SAT commands
    public static final byte SAT_ATA_PASSTHROUGH_12 = (byte)0xA1;
    /**
     * Written as byte 0 of every 16-byte CDB built by SCSIChannel.CreateATACommandHeader.
     */
    public static final byte SAT_ATA_PASSTHROUGH_16 = (byte)0x85;
    
    //Extended commands
    public static final byte READ_CAPACITY_16 = (byte)0x9E;
    
    // Log pages
    public static final byte SUPPORTED_LPAGES = 0x0;
	/**
	 * Log page codes, passed as page codes with LOG_SENSE or LOG_SELECT.
	 */
	public static final byte BUFFER_OVERRUN_LPAGE = 0x1;
	public static final byte WRITE_ERROR_COUNTER_LPAGE = 0x2;
	public static final byte READ_ERROR_COUNTER_LPAGE = 0x3;
	public static final byte READ_REVERSE_ERROR_COUNTER_LPAGE = 0x4;
	public static final byte VERIFY_ERROR_COUNTER_LPAGE = 0x5;
	public static final byte NON_MEDIUM_ERROR_LPAGE = 0x6;
	public static final byte LAST_N_ERROR_LPAGE = 0x7;
	public static final byte FORMAT_STATUS_LPAGE = 0x8;
	public static final byte TEMPERATURE_LPAGE = 0xD;
	public static final byte STARTSTOP_CYCLE_COUNTER_LPAGE = 0xE;
	public static final byte APPLICATION_CLIENT_LPAGE = 0xF;
	public static final byte SELFTEST_RESULTS_LPAGE = 0x10;
	public static final byte BACKGROUND_RESULTS_LPAGE = 0x15;
	public static final byte PROTOCOL_SPECIFIC_LPAGE = 0x18;
	public static final byte IE_LPAGE = 0x2F;
    
    //Test codes
    public static final byte SCSI_DIAG_NO_SELF_TEST = 0x0;
    /**
     * 0xFF is stored as -1 after the cast; compare by bit pattern or through the constant, not
     * with the int 255.
     */
    public static final byte SCSI_DIAG_DEF_SELF_TEST = (byte) 0xFF;
    public static final byte SCSI_DIAG_BG_SHORT_SELF_TEST = 0x1;
    public static final byte SCSI_DIAG_BG_EXTENDED_SELF_TEST = 0x2;
    public static final byte SCSI_DIAG_FG_SHORT_SELF_TEST = 0x5;
    public static final byte SCSI_DIAG_FG_EXTENDED_SELF_TEST = 0x6;
    public static final byte SCSI_DIAG_ABORT_SELF_TEST = 0x4;
    
    /**
     * Expected byte length of the self-test results log page response, used to size that read.
     */
    public static final int LOG_RESP_SELF_TEST_LEN = 404;	
}
