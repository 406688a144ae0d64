/*
 * Drives a disk through its Linux /dev/sd node by sending SCSI command blocks (CDBs) through a
 * native call and wrapping the returned status and sense bytes in Result objects. Most commands go
 * through ExecuteCommand, which opens one shared device handle on first use, times the native call
 * with a shared stopwatch and passes the raw status to CreateResult; CreateResult classifies it
 * and stores it as the last operation result. Other methods build specific CDBs (inquiry, log
 * pages, diagnostics, capacity, verify, format, trim), and some run smartctl, sdparm or
 * sg_reassign against the same device path. Sector reads and writes are handed to command objects
 * that run on the calling thread. The identity strings come from inquiry data that only
 * ScsiInquiry caches, so they stay empty until it succeeds.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.Commands.NewReadSectorsCommand;
import DalmeTix.SCSI.Commands.NewWriteSectorsCommand;

import Common.ATAResultWithData;
import Common.ATAStatusReturnDescriptor;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class SCSIDisk extends ATADisk
{
    /**
     * Data direction codes passed to the native command call; ExecuteCommand maps each
     * DataDirection value onto one of these three.
     */
    protected final static int SCSI_DATA_NONE = -1;
    protected final static int SCSI_DATA_TO_DEVICE = -2;
    protected final static int SCSI_DATA_FROM_DEVICE = -3;


    /**
     * Number of sense bytes CreateResult copies from the native status array, starting at its
     * offset 1, so that array must hold at least 33 bytes.
     */
    protected final static int SENSE_BUFFER_LENGTH = 32;
    /**
     * The ATA Status Return descriptor code; for pass-through commands, a sense byte 8 with any
     * other value is classified as an error.
     */
    private static final int SENSE_ATA_RETURN = 0x09;



    /**
     * The device letters are appended to this prefix, so "b" gives /dev/sdb; the shell-tool
     * methods use the same path.
     */
    protected final static String DEV_SD = "/dev/sd";
    /**
     * May hold more than one letter, such as "ab" for /dev/sdab, which is why DeviceLetter()
     * cannot return it as a single char.
     */
    protected String __DeviceLetters;
    /**
     * -1 while no handle is open; OpenDevice and CloseDevice change it only while holding
     * __OpenedDeviceLock.
     */
    protected int __OpenedDeviceID;
    private final Object __OpenedDeviceLock = new Object();

    /**
     * Empty until ScsiInquiry succeeds, so Model, FirmwareRevision and VendorId return "" before
     * that.
     */
    protected byte[] __InquiryData = {};
    /**
     * Null until ScsiInquiry runs; SerialNumber checks for null before reading it.
     */
    protected byte[] __SerialNumberData;

    /**
     * Overwritten by every CreateResult call; LastCommandResult exposes it, and it is null until
     * the first command or ClearLastCommandResult.
     */
    private Result __LastOperationResult;

    /**
     * Shared by every ExecuteCommand call, which resets and restarts it around each native call.
     */
    protected final Stopwatch __StopWatch;

    /**
     * The location is always master and the identify data starts empty; the device handle starts
     * closed and opens on the first command.
     */
    public SCSIDisk(final ATAChannel channel, final String deviceLetters, final int linuxDeviceId)
    {
        super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[] {});
        __DeviceLetters = deviceLetters;


        SetByteBufferUsageMode();

        __OpenedDeviceID = -1;
        __StopWatch = new Stopwatch();
    }

    /**
     * Takes the channel and OS device id from an existing ATADisk, and builds the letter string
     * from that disk's single DeviceLetter().
     */
    public SCSIDisk(ATADisk disk)
    {
        super(disk.Channel(), ATADeviceLocation.dlMaster, disk.OSDeviceId(), new byte[] {}, true);

        __DeviceLetters = String.valueOf(disk.DeviceLetter());

        SetByteBufferUsageMode();

        __OpenedDeviceID = -1;
        __StopWatch = new Stopwatch();
    }



    
    /**
     * The cast throws ClassCastException if the channel this disk was built with is not a
     * SCSIChannel.
     */
    protected SCSIChannel SCSIChannel()
    {
        return (SCSIChannel)__Channel;
    }
    

    /**
     * Spin-up is refused with an aborted result, and nothing is sent, when identify data is
     * missing, is not 512 bytes long, or the disk is locked; spin-down is always sent. Byte 1 sets
     * the IMMED bit so status returns before the motor finishes, and bit 0 of byte 4 selects start
     * (1) or stop (0). The 20000 timeout is in milliseconds, which is the unit CreateResult
     * compares it against.
     */
    protected Result StartStopUnit(final boolean startDevice)
    {
        if (startDevice && ((IdentifyData() == null) || (IdentifyData().length != 512) || IsLocked()))
        {
            return new Result(SCSIResult.scsiAborted);
        }

        final byte ImmedBit = 1;
        final byte start = startDevice ? (byte)1 : (byte)0;
        byte control = 0;

        byte[] cdb = new byte[6];
        cdb[0] = SCSICommands.START_STOP_UNIT;
        cdb[1] = ImmedBit; //Immediately return status
        cdb[4] = start;
        cdb[5] = control;

        Result result = ExecuteCommand(cdb, 20000);
        return result;
    }

    /**
     * Wraps a result produced by a command object and records it as the last operation result,
     * like every CreateResult overload.
     */
    protected Result CreateResult(final SCSIResultWithData resWithData)
    {
        Result result = new Result(resWithData);
        __LastOperationResult = result;
        return result;
    }
    protected Result CreateResult(final SCSIResultWithData resWithData, final ByteBuffer byteBuffer, final int dataBufferSize)
    {
        Result result = new Result(resWithData, byteBuffer, dataBufferSize);
        __LastOperationResult = result;
        return result;
    }
    
    /**
     * Classifies a native status array. For ATA pass-through (12/16), sense byte 8 must equal
     * SENSE_ATA_RETURN, or the result is an error. If the descriptor's ATA status has its error
     * bit set, an abort bit makes it a timeout when the elapsed milliseconds exceed the timeout,
     * and otherwise aborted; any other error stays an error, and a clear error bit means OK. For
     * other commands, bit 0 of status byte 0 (check condition) decides: clear means OK, set means
     * timeout or error by elapsed time.
     */
    protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs)
    {
        if (scsiCommandResult == null) throw new IllegalArgumentException("scsiCommandResult");



        final byte[] senseBuffer = new byte[SENSE_BUFFER_LENGTH];
        // Byte 0 of the native result carries the status flags; the sense data follows from offset
        // 1.
        System.arraycopy(scsiCommandResult, 1, senseBuffer, 0, SENSE_BUFFER_LENGTH);




        SCSIResult scsiResult;

        // Integer division truncates, so 20000999999 ns gives 20000 ms, which is not greater than
        // a 20000 timeout and therefore counts as error, not timeout.
        long commandTimeInMs = commandTimeInNs / 1000000;


        //ATA pass-through (16) and (12) commands
        if ((cdb[0] == SCSICommands.SAT_ATA_PASSTHROUGH_16) || (cdb[0] == SCSICommands.SAT_ATA_PASSTHROUGH_12))
        {
            ATAStatusReturnDescriptor statusDesc = new ATAStatusReturnDescriptor(senseBuffer);

            if (senseBuffer[8] != SENSE_ATA_RETURN)
            {
                scsiResult = SCSIResult.scsiError;
            }
            else if (statusDesc.Status().error)
            {
                if (statusDesc.Status().erabrt)
                {
                    // Example: an aborted pass-through that ran 25000 ms against a 20000 ms
                    // timeout is reported as scsiTimeout; one that ran 300 ms is reported as
                    // scsiAborted.
                    scsiResult = (commandTimeInMs > timeout) ? SCSIResult.scsiTimeout : SCSIResult.scsiAborted;
                }
                else
                {
                    scsiResult = SCSIResult.scsiError;
                }
            }
            else
            {
                scsiResult = SCSIResult.scsiOk;
            }
        }
        else if ((scsiCommandResult[0] & 0x01) == 0) //check 'check condition' flag
        {
            scsiResult = SCSIResult.scsiOk;
        }
        else
        {
            scsiResult = (commandTimeInMs > timeout) ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
        }




        Result result = new Result(scsiResult, senseBuffer, dataBuffer, dataBufferSize);

        result.SetElapsedTimeInNs(commandTimeInNs);
        // Only inbound transfers mark the result as carrying bytes, so its data buffer is treated
        // as payload.
        if (dataDirection == DataDirection.ddIn) result.SetBytesResult();

        __LastOperationResult = result;

        return result;
    }


    /**
     * Keeps the caller's array reference; null is rejected so the identity getters can rely on a
     * non-null array.
     */
    void SetInquiryData(final byte[] data)
    {
        if (data == null) throw new IllegalArgumentException("data");

        __InquiryData = data;
    }
    /**
     * Same contract as SetInquiryData, for the Unit Serial Number VPD page.
     */
    void SetSerialNumberData(final byte[] data)
    {
        if (data == null) throw new IllegalArgumentException("data");

        __SerialNumberData = data;
    }

    @Override
    public String Model()
    {
        // Standard INQUIRY layout: bytes 8-15 vendor, 16-31 product, 32-35 revision. The model
        // needs at least 32 bytes and is decoded with the platform default charset, with padding
        // spaces trimmed.
        if ((__InquiryData != null) && (__InquiryData.length >= 8 + 8 + 16))
        {
            byte[] bytes = new byte[16];
            System.arraycopy(__InquiryData, 8 + 8, bytes, 0, bytes.length);

            String result = new String(bytes).trim();

            return result;
        }
        else
        {
            return "";
        }
    }

    @Override
    public String FirmwareRevision()
    {
        // The revision occupies bytes 32-35, so at least 36 bytes of inquiry data are required.
        if ((__InquiryData != null) && (__InquiryData.length >= 8 + 8 + 16 + 4))
        {
            byte[] bytes = new byte[4];
            System.arraycopy(__InquiryData, 8 + 8 + 16, bytes, 0, bytes.length);

            String result = new String(bytes).trim();

            return result;
        }
        else
        {
            return "";
        }
    }

    @Override
    public String SerialNumber()
    {
        // Takes a fixed 20 bytes starting after the 4-byte VPD page header, so at least 24 bytes
        // are required; surrounding spaces are trimmed.
        if ((__SerialNumberData != null) && (__SerialNumberData.length >= 24))
        {
            byte[] serialNumberBytes = new byte[16 + 4];
            System.arraycopy(__SerialNumberData, 4, serialNumberBytes, 0, serialNumberBytes.length);

            String result = new String(serialNumberBytes).trim();
            return result;
        }
        else
        {
            return "";
        }
    }

    public String VendorId()
    {
        // The vendor id is bytes 8-15, so 16 bytes of inquiry data are enough.
        if ((__InquiryData != null) && (__InquiryData.length >= 8 + 8))
        {
            byte[] bytes = new byte[8];
            System.arraycopy(__InquiryData, 8, bytes, 0, bytes.length);

            String result = new String(bytes).trim();

            return result;
        }
        else
        {
            return "";
        }
    }

    /**
     * Throws because this disk is addressed by the letter string in __DeviceLetters, which may be
     * longer than one char.
     */
    @Override
    public char DeviceLetter()
    {
        throw new UnsupportedOperationException("This method can't be used for SCSIDisk");
    }


    /**
     * Fixed at true, which also makes ReadUsingPassThroughCommand always return false.
     */
    @Override
    public boolean LBA48Supported() {
        return true;
    }

    /**
     * The read and write flags are ignored; the shared handle is always opened for both reading
     * and writing.
     */
    @Override
    public int OpenDevice(final boolean readMode, final boolean writeMode)
    {
        return OpenDevice();
    }

    /**
     * Opens the node once and returns the cached id on later calls. A negative id from
     * Native.OpenDevice leaves the field below zero, so the next call tries again.
     */
    public int OpenDevice()
    {
        synchronized (__OpenedDeviceLock)
        {
            if (__OpenedDeviceID < 0)
            {
                __OpenedDeviceID = Native.OpenDevice(DEV_SD + __DeviceLetters, true, true);
            }
        }

        return __OpenedDeviceID;
    }

    /**
     * The handle that a command opened is the shared one, so closing it closes that.
     */
    @Override
    public void Close(int deviceId)
    {
        CloseDevice();
    }

    /**
     * Closes only a positive id and then resets the field to -1, so the next command reopens the
     * current device path.
     */
    public void CloseDevice()
    {
        synchronized (__OpenedDeviceLock)
        {
            if (__OpenedDeviceID > 0)
            {
                super.Close(__OpenedDeviceID);
                __OpenedDeviceID = -1;
            }
        }
    }

    /**
     * Sends with LUN 0 and this disk's location; CreateResult makes the outcome the last operation
     * result.
     */
    public Result WriteSectors(final CopyBuffer buffer, final long LBA, final int LBCount) throws ATADeviceException
    {
        if (buffer == null) throw new IllegalArgumentException("buffer");
        if (LBA < 0) throw new IllegalArgumentException("LBA < 0");
        if (LBCount < 1) throw new IllegalArgumentException("LBCount < 1");

        SCSIResultWithData resWithData = WriteSectors(buffer, (byte)0, __Location, LBA, LBCount);
        Result result = CreateResult(resWithData);
        return result;
    }
    /**
     * Copies the bytes into the channel's shared copy buffer from position 0; data larger than
     * that buffer makes ByteBuffer.put throw BufferOverflowException.
     */
    public Result WriteSectors(final byte[] byteData, final long LBA, final int LBCount) throws ATADeviceException
    {
        if (byteData == null) throw new IllegalArgumentException("byteData");
        if (LBA < 0) throw new IllegalArgumentException("LBA < 0");
        if (LBCount < 1) throw new IllegalArgumentException("LBCount < 1");

        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        buffer.ByteBuffer().position(0);
        buffer.ByteBuffer().put(byteData);
        SCSIResultWithData resWithData = WriteSectors(buffer, (byte)0, __Location, LBA, LBCount);
        Result result = CreateResult(resWithData);
        return result;
    }

    /**
     * Runs the write command synchronously on the calling thread; an exception the command
     * captured in its result is rethrown wrapped in ATADeviceException instead of being returned.
     */
    public SCSIResultWithData WriteSectors(final CopyBuffer copyBuffer, final byte LUN, final ATADeviceLocation location, final long LBA, final int LBCount)  throws ATADeviceException
    {
        if (location == null) throw new IllegalArgumentException("location");
        if (copyBuffer == null) throw new IllegalArgumentException("copyBuffer");
        if (LBA < 0) throw new IllegalArgumentException("LBA < 0");
        if (LBCount < 1) throw new IllegalArgumentException("LBCount < 1");

        // LUN and location are not used; sectors are always 512 bytes.
        NewWriteSectorsCommand command = new NewWriteSectorsCommand(this, copyBuffer, LBA, LBCount, 512);
        command.run();

        // Assumes the write command always stores a SCSIResultWithData as its result.
        SCSIResultWithData resultWithData = (SCSIResultWithData)command.Result();

        if (resultWithData.Exception() != null)
        {
            throw new ATADeviceException(resultWithData.Exception());
        }
        else
        {
            return resultWithData;
        }



    }



    /**
     * Runs the read synchronously on the calling thread; LUN and location are not passed to the
     * command. The data size assumes 512-byte sectors, so 8 sectors give 4096 bytes. The result is
     * recorded as the last operation result and marked as carrying bytes.
     */
    public Result ReadSectorsTimeout(final CopyBuffer copyBuffer, final byte LUN, final ATADeviceLocation location, final long LBA, final int LBCount, final IOMode mode, final int timeOut) throws ATADeviceException
    {
        if (LBA < 0) throw new IllegalArgumentException("LBA < 0");
        if (LBCount < 1) throw new IllegalArgumentException("LBCount < 1");

        NewReadSectorsCommand command = new NewReadSectorsCommand(copyBuffer, this, LBA, LBCount, mode, timeOut);
        command.run();

        CopyBuffer cb = (CopyBuffer)command.Result();
        Result result = CreateResult(cb.Result(), cb.ByteBuffer(), LBCount * 512);
        result.SetBytesResult();
        return result;
    }
    /**
     * Reads into the channel's shared copy buffer, so a later command that uses that buffer
     * overwrites the data.
     */
    public Result ReadSectorsTimeout(final long LBA, final int LBCount, final IOMode mode, final int timeOut) throws ATADeviceException
    {
        if (mode == null) throw new IllegalArgumentException("mode");

        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        return ReadSectorsTimeout(buffer, (byte)0, __Location, LBA, LBCount, mode, timeOut);
    }

    /**
     * Byte 2 holds the page control in bits 7-6 and the page code in bits 5-0. With PC = 1 the
     * shift already gives 0x40, so page 0x2F becomes 0x40 | 0x40 | 0x2F = 0x6F. A positive
     * knownRespLen is used directly as the allocation length; otherwise the page length is learned
     * first.
     */
    public Result ScsiLogSense(final byte pageCode, final byte subpageCode, final int knownRespLen)
    {
        final byte INS_LOG_SENSE = 0x4d;
        final byte LOG_SENSE_PAGE_SPECIFIED = 0x40;

        final byte LOG_SENSE_PAG_CTRL_CUMULATIVE = 1;
        final byte  LOG_SENSE_PAG_CODE_SIZE = 0x40;
        final byte LOG_SENSE_PAG_CODE_MASK = LOG_SENSE_PAG_CODE_SIZE - 1;
        final byte PC = LOG_SENSE_PAG_CTRL_CUMULATIVE; // 0..3: 0 current and savedthreshold 1 current and savedcumulative 2 default and saved threshold 3 default and saved cumulative
        byte[] cdb = new byte[10];

        cdb[0] = INS_LOG_SENSE;
        cdb[1] = 0;
        cdb[2] = (byte)(LOG_SENSE_PAGE_SPECIFIED|(PC << 6) |  (pageCode&LOG_SENSE_PAG_CODE_MASK));
        cdb[3] = subpageCode;
        cdb[4] = 0;
        cdb[5] = 0;
        cdb[6] = 0;
        cdb[9] = 0;

        int bufLen;
        if (knownRespLen > 0)
        {
            bufLen = knownRespLen;
        }
        else
        {
            //query the page header first to learn the response length
            bufLen = 4;
            cdb[7] = (byte)((bufLen >> 8) & 0xff);
            cdb[8] = (byte)(bufLen & 0xff);
            Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);
            // The page length is big-endian in header bytes 2-3 and excludes the 4-byte header:
            // bytes 0x00,0x1C give 28 + 4 = 32.
            bufLen = (Helper.ToUByte(result.DataBuffer().get(2)) << 8) + Helper.ToUByte(result.DataBuffer().get(3)) + 4;
            // A zero page length falls back to 252 bytes, and an odd total is rounded up by one,
            // so 33 becomes 34.
            if (4 == bufLen) bufLen = 252;
            if (bufLen % 2 == 1) bufLen++;
        }
        // Allocation length, big-endian, in bytes 7-8.
        cdb[7] = (byte)((bufLen >> 8) & 0xff);
        cdb[8] = (byte)(bufLen & 0xff);
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);

        return result;
    }

    /**
     * Byte 1 carries PCR in bit 1 and SP in bit 0; byte 2 carries the page control in bits 7-6 and
     * the page code masked to 6 bits. The parameter list length is 0, so although the direction is
     * outbound, no data is transferred and the command acts only through these flags.
     */
    public Result ScsiLogSelect(final boolean pcr, final boolean sp, byte pc, final byte pageCode, final byte subpageCode)
    {
        final byte INS_LOG_SELECT = 0x4c;
        byte[] cdb = new byte[10];

        int bufLen = 0;
        cdb[0] = INS_LOG_SELECT;
        cdb[1] = (byte)((pcr ? 2 : 0) | (sp ? 1 :0));
        cdb[2] = (byte)((pc << 6 & 0xc0) | (pageCode & 0x3f));
        cdb[3] = subpageCode;
        cdb[4] = 0;
        cdb[5] = 0;
        cdb[6] = 0;
        cdb[7] = (byte)((bufLen >> 8) & 0xff);
        cdb[8] = (byte)(bufLen & 0xff);
        cdb[9] = 0;

        Result result = ExecuteCommand(cdb, DataDirection.ddOut, bufLen, 20000);

        return result;
    }

    /**
     * Asks for 18 bytes, the length of fixed-format sense data, and returns it in the result's
     * data buffer.
     */
    public Result ScsiRequestSense()
    {
        final byte INS_REQUEST_SENSE = 0x03;
        byte[] cdb = new byte[6];
        int bufLen = 18;
        cdb[0] = INS_REQUEST_SENSE;
        cdb[1] = 2;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = (byte)bufLen;
        cdb[5] = 0;


        Result res = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);
        return res;
    }

    /**
     * Byte 1 chooses the test. The default self-test sets the SelfTest bit (4); the -2 code sets
     * PF (16) and sends an 8-byte parameter list from the shared copy buffer. Any other code
     * except no-self-test goes in bits 7-5, so code 2 gives 0x40. No-self-test sends PF alone.
     * Both timeouts are 43200000 ms, which is 12 hours, leaving room for foreground tests.
     */
    public Result ScsiSendDiagnostic(final byte functionCode)
    {
        final byte INS_SEND_DIAGNOSTIC = 0x1d;
        CopyBuffer buffer = SCSIChannel().CopyBuffer();

        byte[] cdb = new byte[6];
        cdb[0] = INS_SEND_DIAGNOSTIC;
        cdb[2] = 0;
        cdb[3] = 0;//len byte, 0 = no data
        cdb[4] = 0;//len byte - no data to transfer
        cdb[5] = 0;//Control byte
        // SCSI_DIAG_DEF_SELF_TEST is byte 0xFF; a byte 0xFE compares equal to -2 after
        // promotion, so callers pass 0xFE to select the page below.
        if (SCSICommands.SCSI_DIAG_DEF_SELF_TEST == functionCode) //self test
        {
            cdb[1] = 4;
        }
        else if (-2 == functionCode)
        {
            cdb[1] = 16;
            cdb[3] = 0;
            cdb[4] = 8;//len byte

            buffer.ByteBuffer().put(0, (byte)0x80);
            buffer.ByteBuffer().put(1, (byte)0x0);
            buffer.ByteBuffer().put(2, (byte)0x0);
            buffer.ByteBuffer().put(3, (byte)0x4);
            buffer.ByteBuffer().put(4, (byte)0x03);
            buffer.ByteBuffer().put(5, (byte)0x0);
            buffer.ByteBuffer().put(6, (byte)0x0);
            buffer.ByteBuffer().put(7, (byte)0x0);
        }
        else if (SCSICommands.SCSI_DIAG_NO_SELF_TEST != functionCode)
        {
            cdb[1] = (byte)((functionCode&0x07) << 5);
        }
        else
        {
            cdb[1] = 16;//default function
        }

        Result res;

        // Only the -2 case has a parameter list; every other case transfers no data.
        if (-2 != functionCode)
        {
            res = ExecuteCommand(cdb, DataDirection.ddNone, 0, 43200000);
        }
        else
        {
            res = ExecuteCommand(cdb, DataDirection.ddOut, 8, 43200000);
        }

        return res;
    }

    /**
     * pageCodeValid is written to byte 1 unchanged, so callers pass the PCV bit value itself; the
     * response is capped at 252 bytes.
     */
    public Result ScsiReceiveDiagnostic(final byte pageCodeValid, final byte pageCode)
    {
        final byte INS_RECV_DIAGNOSTIC = 0x1c;
        final int bufLen = 252;
        byte[] cdb = new byte[6];
        cdb[0] = INS_RECV_DIAGNOSTIC;
        cdb[1] = pageCodeValid;
        cdb[2] = pageCode;
        cdb[3] = (byte)((bufLen >> 8) & 0xff) ;//LEN H byte
        cdb[4] = (byte)(bufLen & 0xff) ;//LEN L byte
        cdb[5] = 0;//Control byte

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);
        return result;
    }

    //Smartmontools functions for scsi
    public Result SmartStatus()
    {
        // Runs smartctl -H. When the health-status label appears, everything after it, to the end
        // of the output, becomes the text result; otherwise any "PASSED" in the output is reported
        // as "GOOD"; anything else fails.
        final String dev = DEV_SD + __DeviceLetters;
        final String script = "smartctl -H " + dev;

        String out = Helper.RunShellCommand(script);

        Result res;
        String smartRes = "SMART Health Status: ";
        if (out.contains(smartRes))
        {
            res = new Result(true);

            String status = out.substring(out.indexOf(smartRes)+smartRes.length());
            res.SetTextResult(status);
        }
        else if (out.contains("PASSED"))
        {
            res = new Result(true);
            String status = "GOOD";
            res.SetTextResult(status);
        }
        else
        {
            res = new Result(false);
        }

        return res;
    }

    /**
     * Maps the two flags to one of four self-test codes and sends it through ScsiSendDiagnostic.
     */
    public Result SmartTest(final boolean foreground, final boolean extended)
    {
        byte testCode;

        if (foreground)
        {
            if (extended)
            {
                testCode = SCSICommands.SCSI_DIAG_FG_EXTENDED_SELF_TEST;
            }
            else
            {
                testCode = SCSICommands.SCSI_DIAG_FG_SHORT_SELF_TEST;
            }
        }
        else
        {
            if (extended)
            {
                testCode = SCSICommands.SCSI_DIAG_BG_EXTENDED_SELF_TEST;
            }
            else //short test
            {
                testCode = SCSICommands.SCSI_DIAG_BG_SHORT_SELF_TEST;
            }
        }

        Result res = ScsiSendDiagnostic(testCode);
        return res;
    }

    /**
     * The first matching phrase decides. Each failure replaces the text with a short message; the
     * missing-device case blanks it, so no text result is set. Success keeps the whole smartctl
     * output as the text result. A null argument throws NullPointerException.
     */
    public Result CheckSmartEnabled(String smartctlOut)
    {
        Result res;

        if (smartctlOut.contains("Device does not support SMART"))
        {
            res = new Result(false);
            smartctlOut = "Smart unsupported";
        }
        else if (smartctlOut.contains("failed: No such device"))
        {
            res = new Result(false);
            smartctlOut = "";
        }
        else if (smartctlOut.contains("SMART Disabled"))
        {
            res = new Result(false);
            smartctlOut = "Smart disabled";
        }
        else
        {
            res = new Result(true);
        }

        if (smartctlOut.length() > 0) res.SetTextResult(smartctlOut);

        return res;
    }

    /**
     * Filters smartctl banner and hint lines through a shell pipeline. Each extra argument is
     * appended verbatim with no separator, so it must begin with its own " | ..." to form a valid
     * pipe stage.
     */
    public String Smartctl(String cmd, String ...grep)
    {
        final String dev = DEV_SD + __DeviceLetters;
        String script = cmd + " " + dev + " | grep -v smartctl | grep -v Copyright | grep -v === | grep -v 'Try an additional '";
        for(String g: grep)
        {
            script += g;
        }

        final String out = Helper.RunShellCommand(script);
        return out;
    }

    /**
     * Runs the full smartctl report; when SMART is enabled the filtered report becomes the text
     * result.
     */
    public Result ReadSmart()
    {
        String out = Smartctl("smartctl -a");

        Result res = CheckSmartEnabled(out);
        return res;
    }

    public Result SmartErrors()
    {
        final String out = Smartctl("smartctl -l error");

        Result res = CheckSmartEnabled(out);
        return res;
    }

    public Result SwitchSmart(final boolean status)
    {
        // Passes "on" or "off" to smartctl's --smart option for this device.
        final String dev = DEV_SD + __DeviceLetters;
        final String setState = (status ? "on " : "off ") + dev;
        final String script = "smartctl --smart=" + setState;

        final String res = Helper.RunShellCommand(script);
        //success output reports SMART as enabled/disabled
        if (res.contains("abled")) return new Result(true);
        return new Result(false);
    }

    /**
     * WCE is the write cache enable bit of the caching mode page. The sdparm output is ignored, so
     * this returns OK even when the change fails.
     */
    public Result SwitchWriteCache(final boolean status)
    {
        final String dev = DEV_SD + __DeviceLetters;
        final String setState = (status ? "--set=WCE " : "--clear=WCE ") + dev;
        final String script = "sdparm " + setState;

        Helper.RunShellCommand(script);
        //TBC the Success parsing should be performed
        return new Result(true);
    }

    /**
     * Sends a standard INQUIRY for 96 bytes and, only if it succeeds, caches the data and repeats
     * the command for the serial-number page. The serial data is cached whatever the status of the
     * second command, and the returned result is that second command's result.
     */
    public Result ScsiInquiry()
    {
        final byte INS_INQUIRY = 0x12;
        byte control = 0;
        final byte UNIT_SERIAL_NUMBER_PAGE = (byte)0x80;
        final byte allocationLength = 96;

        byte[] cdb = new byte[6];
        cdb[0] = INS_INQUIRY; //Inquiry
        cdb[1] = 0; //EVPD BIT
        cdb[2] = 0; //PAGE CODE
        cdb[3] = 0; //Length H byte
        cdb[4] = allocationLength; //Length L byte
        cdb[5] = control;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
        if (result.SCSIResult() == SCSIResult.scsiOk)
        {
            byte[] inquiryData = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), inquiryData);
            SetInquiryData(inquiryData);
            // Setting bit 0 of byte 1 requests vital product data, and page code 0x80 selects the
            // Unit Serial Number page.
            cdb[1] = 1; //EVPD BIT
            cdb[2] = UNIT_SERIAL_NUMBER_PAGE; //PAGE CODE
            result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
            byte[] serialNumberData = new byte[allocationLength];
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), serialNumberData);
            SetSerialNumberData(serialNumberData);
        }



        return result;
    }

    /**
     * Carries no data; the result is OK when the status byte has no check condition.
     */
    Result ScsiTestUnitReady()
    {
        final byte INS_TEST_UNIT_READY = 0x00;
        byte control = 0;

        byte[] cdb = new byte[6];
        cdb[0] = INS_TEST_UNIT_READY;
        cdb[1] = 0;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = 0;
        cdb[5] = control;

        Result result = ExecuteCommand(cdb, 20000);
        return result;
    }


    /**
     * Byte 1 layout: FMTPINFO in bits 7-6, LONGLIST 0x20, FMTDATA 0x10, CMPLST 0x08 and the defect
     * list format in bits 2-0; for example fmtpinfo 0 with fmtdata and cmplst set and format 0
     * gives 0x18. The command is sent with no data transfer and a 12-hour timeout.
     */
    Result ScsiFormatUnit (final byte fmtpinfo, final boolean longlist, final boolean fmtdata, final boolean cmplst, final byte dlist_format)
    {
        final byte INS_FORMAT_UNIT = 0x04;


        byte[] cdb = new byte[6];
        cdb[0] = INS_FORMAT_UNIT;
        cdb[1] = (byte)((fmtpinfo<<6) | (dlist_format & 0x7) ); //fmtpin & PROLIST Format
        if (longlist) cdb[1] |= 0x20;
        if (fmtdata) cdb[1] |= 0x10;
        if (cmplst) cdb[1] |= 0x08;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = 0;
        cdb[5] = 0;



        Result result = ExecuteCommand(cdb, 43200000);
        return result;
    }

    //reassigning defects via sg_reassign
    public Result Reassign(final long lba)
    {
        // Runs sg_reassign -a; only empty output counts as success, and any output becomes the
        // text of the failed result.
        final String dev = DEV_SD + __DeviceLetters;
        final String script = "sg_reassign -a " + lba + " " + dev;

        String res = Helper.RunShellCommand(script);

        Result result;

        if (res.isEmpty())
        {
            result = new Result(true);
        }
        else
        {
            result = new Result(false);
            result.SetTextResult(res);
        }

        return result;
    }

    public Result PList()
    {
        // Runs sg_reassign -p and reports the primary defect count as the number result.
        final String dev = DEV_SD + __DeviceLetters;

        //text version
        final String script = "sg_reassign -p " + dev;

        String res = Helper.RunShellCommand(script);

        final String mark = ">> Elements in primary defect list: ";

        if (res.contains(mark))
        {
            Result result = new Result(true);

            // The count is read from the marker's length onward, so the output must begin with the
            // marker; non-numeric text there makes Long.parseLong throw NumberFormatException.
            long pcount = Long.parseLong(res.substring(mark.length()).trim());
            result.SetNumberResult(pcount);
            return result;
        }
        else
        {
            return new Result(false);
        }
    }

    public Result GList()
    {
        // Runs sg_reassign -g and reports the grown defect count in the same way as PList.
        final String dev = DEV_SD + __DeviceLetters;

        final String script = "sg_reassign -g " + dev;

        String res = Helper.RunShellCommand(script);

        final String mark = ">> Elements in grown defect list: ";

        if (res.contains(mark))
        {
            Result result = new Result(true);

            // Same precondition as PList: the output must start with the marker for the number to
            // parse.
            long gcount = Long.parseLong(res.substring(mark.length()).trim());
            result.SetNumberResult(gcount);
            return result;
        }
        else
        {
            return new Result(false);
        }
    }








    /**
     * Throws for every call; the verify path for this disk type is ReadVerifyLBA48.
     */
    @Override
    public ATAResultWithData VerifySectors(final ATADeviceLocation location, final long LBA, final short LBCount) throws ATADeviceException {
        throw new UnsupportedOperationException("Use SCSIVerifySectors instead");
    }

    /**
     * Sends READ CAPACITY (16), service action 0x10, with a 32-byte allocation in bytes 10-13. The
     * first 8 response bytes hold the last LBA, big-endian. They are read back through
     * SCSIChannel().CopyBuffer(), which is also where this ExecuteCommand overload gets its data
     * buffer. The number is set whatever the command's status.
     */
    public Result ScsiReadCapacity()
    {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        final byte INS_READ_CAPACITY = (byte)0x9E;
        final byte serviceAction = 0x10;
        final int allocationLength = 0x20;

        byte[] cdb = new byte[16];
        cdb[0] = INS_READ_CAPACITY;
        cdb[1] = serviceAction;
        cdb[10] = 0; //allocation length
        cdb[11] = 0; //allocation length
        cdb[12] = 0; //allocation length
        cdb[13] = allocationLength;
        byte pmi = 0;
        cdb[14] = (byte)(pmi & 0x1);

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength);
        byte[] maxLbaBytes = new byte[8];
        buffer.ByteBuffer().position(0);
        buffer.ByteBuffer().get(maxLbaBytes, 0, maxLbaBytes.length);
        long maxLba = Helper.ConvertToLongMsb(maxLbaBytes);
        result.SetNumberResult(maxLba);

        return result;
    }

    public Result SpinDown() {return StartStopUnit(false);}

    /**
     * May return aborted without sending anything, through the identify-data and lock checks in
     * StartStopUnit.
     */
    public Result SpinUp() {return StartStopUnit(true);}

    public boolean SecurityEraseSupported() {return false;}

    /**
     * -1 while no handle is open.
     */
    public int OpenedDeviceId()
    {
        return __OpenedDeviceID;
    }

    @Override
    public long SectorCount()
    {
        // READ CAPACITY gives the last LBA; the count is one more, and 0 when the command fails.
        Result capacity = ScsiReadCapacity();
        // For example, a last LBA of 1953525167 gives 1953525168 sectors.
        return capacity.OK() ? capacity.Number() + 1 : 0;
    }

    /**
     * Returns the shared result object itself, which later commands replace, not a copy.
     */
    public Result LastCommandResult()
    {
        return __LastOperationResult;
    }

    public boolean ReadUsingPassThroughCommand()
    {
        return !LBA48Supported(); //!!! WARNING: PERFORM here real check whether D2H register is supported
    }

    /**
     * Replaces the last result with a fresh OK result, so LastCommandResult no longer returns null
     * or a stale failure.
     */
    public void ClearLastCommandResult()
    {
        __LastOperationResult = new Result(true);
    }






    /**
     * Treats the channel's port number as the SCSI host and checks only target 0, LUN 0; port 3
     * gives /sys/class/scsi_device/3:0:0:0.
     */
    @Override
    public boolean IsRegisteredInOS()
    {
        SCSIChannel channel = (SCSIChannel)__Channel;
        String devicePath = String.format("%s%d:0:0:0", "/sys/class/scsi_device/", channel.PortNumber());

        File classFile = new File(devicePath);
        boolean result = classFile.exists();
        return result;
    }



    /**
     * Holds the shared Linux operation lock and closes the handle before asking the kernel to
     * delete the device, so no handle stays open on the removed node. The shell's exit status is
     * not checked. An interrupt while waiting is logged and the thread's interrupt flag is set
     * again.
     */
    @Override
    public void UnregisterInOS() throws IOException
    {
        synchronized (LinuxOperationLock())
        {
            CloseDevice();

            //remove the device by writing '1' to its sysfs 'delete' entry
            SCSIChannel channel = (SCSIChannel)__Channel;
            String devicePath = String.format("%s%d:0:0:0", "/sys/class/scsi_device/", channel.PortNumber());
            final String command = String.format("echo 1 > %s/device/delete", devicePath);
            Process p = Runtime.getRuntime().exec(new String[]{ "/bin/bash", "-c", command });
            try
            {
                p.waitFor();
            }
            catch (InterruptedException ex)
            {
                AtolaLogger.WriteError("SCSIDisk.UnregisterInOS: " + ex.toString());
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Does not touch an open handle; commands keep using the old node until CloseDevice runs.
     */
    void SetDiskLetters(final String diskLetters)
    {
        __DeviceLetters = diskLetters;
    }

    
    
    /**
     * Rejects a size below 0 or above the buffer's capacity, so 600 with a 512-byte buffer throws.
     * Opens the device if needed, rewinds the buffer to 0, maps the direction to the native flag
     * and times only the native call. A null native status makes CreateResult throw.
     */
    public Result ExecuteCommand(final byte[] cdb, final DataDirection dataDirection, final ByteBuffer buffer, final int dataBufferSize, final int timeout)
    {
        if ((dataBufferSize < 0) || (dataBufferSize > buffer.capacity())) throw new IllegalArgumentException("dataBufferSize");
        
        final int deviceId = OpenDevice();

        buffer.position(0);
        
        final int dataTransferFlag;
        if (dataDirection == DataDirection.ddIn)
        {
            dataTransferFlag = SCSI_DATA_FROM_DEVICE;
        }
        else if (dataDirection == DataDirection.ddOut)
        {
            dataTransferFlag = SCSI_DATA_TO_DEVICE;
        }
        else
        {
            dataTransferFlag = SCSI_DATA_NONE;
        }


        __StopWatch.reset();
        __StopWatch.start();

        byte[] cmdResult = Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, buffer, dataBufferSize, timeout);

        __StopWatch.stop();
        long commandTime = __StopWatch.elapsed(TimeUnit.NANOSECONDS);
        
        Result result = CreateResult(cdb, cmdResult, dataDirection, buffer, dataBufferSize, timeout, commandTime);

        return result;
    }

    /**
     * Uses the channel's shared copy buffer, so inbound data lands there and can be overwritten by
     * the next command.
     */
    public Result ExecuteCommand(final byte[] cdb, final DataDirection dataDirection, final int dataBufferSize, final int timeout)
    {
        return ExecuteCommand(cdb, dataDirection, SCSIChannel().CopyBuffer().ByteBuffer(), dataBufferSize, timeout);
    }


    /**
     * No data phase, with the caller's timeout in milliseconds.
     */
    public Result ExecuteCommand(final byte[] cdb, final int timeout)
    {
        if (cdb == null) throw new IllegalArgumentException("cdb");

        return ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
    }

    /**
     * No data phase, with the default 20000 ms timeout.
     */
    public Result ExecuteCommand(final byte[] cdb)
    {
        if (cdb == null) throw new IllegalArgumentException("cdb");

        return ExecuteCommand(cdb, DataDirection.ddNone, 0, 20000);
    }

    /**
     * Same as the full overload, using the channel buffer and a 20000 ms timeout.
     */
    public Result ExecuteCommand(final byte[] cdb, final DataDirection dataDirection, final int dataBufferSize)
    {
        return ExecuteCommand(cdb, dataDirection, dataBufferSize, 20000);
    }




    /**
     * Updates the OS id and device path without reopening; an already open handle still refers to
     * the old node until CloseDevice.
     */
    public void UpdateScsiData(final int linuxDeviceId, final String diskLetters)
    {
        __OSDeviceId = linuxDeviceId;
        __DeviceLetters = diskLetters;
    }




    /**
     * Fills a 512-byte list of up to 64 eight-byte entries and sends one data set management
     * command per list until the block is covered. It stops at the first failure and returns that
     * result with the total elapsed time; an abort returns immediately with no time set. One list
     * covers at most 64 x 65535 = 4194240 sectors.
     */
    public Result Trim(final Block block)
    {
        if (block == null) throw new IllegalArgumentException("block");

        final int MAX_TRIM_RANGE = (1 << 16) - 1;
        final int BUFFER_SIZE = 512;
        final int RANGE_COUNT = BUFFER_SIZE / 8;
        
        Result result = new Result(true);
        
        long lba = block.LBA();
        CopyBuffer buffer = new CopyBuffer(BUFFER_SIZE);
        buffer.SetStaticByteBufferType();
        buffer.ByteBuffer().position(0);

        long totalTime = 0L;

        // When LastLBA is below LBA, no command is sent and an OK result is returned.
        while (lba <= block.LastLBA())
        {
            // Writes 64 zero longs to clear the whole buffer, so entries not filled in this pass
            // are zero. This relies on the position being 0 here, which ExecuteCommand's rewind
            // guarantees after each pass.
            for(int i = 0; i < RANGE_COUNT; ++i) buffer.ByteBuffer().putLong(0L);
            buffer.ByteBuffer().position(0);

            //each range entry: 6 bytes LBA followed by 2 bytes sector count
            for(int range = 0; range < RANGE_COUNT; ++range)
            {
                long difference = block.LastLBA() - lba + 1L;

                // Each entry covers at most 65535 sectors. Example: LBA 0 to 199999 fills entries
                // of 65535, 65535, 65535 and 3395 sectors, then lba reaches 200000 and the loop
                // ends, so a single command is sent.
                long lbCount = (difference <= MAX_TRIM_RANGE) ? difference : MAX_TRIM_RANGE;
                // The 48-bit LBA is written little-endian in the first six bytes, followed by the
                // 16-bit count, also little-endian.
                buffer.ByteBuffer().put((byte)(lba & 0xFF));
                buffer.ByteBuffer().put((byte)((lba >> 8) & 0xFF));
                buffer.ByteBuffer().put((byte)((lba >> 16) & 0xFF));
                buffer.ByteBuffer().put((byte)((lba >> 24) & 0xFF));
                buffer.ByteBuffer().put((byte)((lba >> 32) & 0xFF));
                buffer.ByteBuffer().put((byte)((lba >> 40) & 0xFF));

                buffer.ByteBuffer().put((byte)(lbCount & 0xFF));
                buffer.ByteBuffer().put((byte)((lbCount >> 8) & 0xFF));

                lba += lbCount;

                if (lba > block.LastLBA()) break; //exit from cycle but not from procedure
            }

            final boolean lba48Aware = true;
            byte[] cdb = SCSIChannel.Create48BitCommand((byte)0x06, DataDirection.ddOut, lba48Aware, 0L, 1); //DATA SET MANAGEMENT
            // The abort flag is checked once per list, just before that list is sent.
            if (IsAborted()) return new Result(SCSIResult.scsiAborted);
            cdb[4] = 1;
            Result res = ExecuteCommand(cdb, DataDirection.ddOut, buffer.ByteBuffer(), BUFFER_SIZE, 20000);
            totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);

            if (!res.OK())
            {
                result = res;
                break;
            }
        }

        result.SetElapsedTimeInNs(totalTime);
        return result;
    }


    @Override
    public ATAResultWithData ReadVerifyLBA48(ATADeviceLocation Location, long LBA, short sectorCount, int timeout)
    {
        // Sends VERIFY (16) directly through the native call instead of ExecuteCommand, timing it
        // with its own stopwatch, with no data transfer. Location is ignored. The LBA is
        // big-endian in bytes 2-9 and the sector count in bytes 10-13. The outcome still goes
        // through CreateResult, so it becomes the last operation result before being converted to
        // an ATA result.
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        byte[] cdb = new byte[16];
        cdb[0] = (byte)0x8F; //VERIFY (16)
        cdb[2] = (byte)((LBA >> 56) & 0xFF);
        cdb[3] = (byte)((LBA >> 48) & 0xFF);
        cdb[4] = (byte)((LBA >> 40) & 0xFF);
        cdb[5] = (byte)((LBA >> 32) & 0xFF);
        cdb[6] = (byte)((LBA >> 24) & 0xFF);
        cdb[7] = (byte)((LBA >> 16) & 0xFF);
        cdb[8] = (byte)((LBA >> 8) & 0xFF);
        cdb[9] = (byte)(LBA & 0xFF);
        cdb[10] = (byte)((sectorCount >> 24) & 0xFF); //Length in sectors
        cdb[11] = (byte)((sectorCount >> 16) & 0xFF); //Length in sectors
        cdb[12] = (byte)((sectorCount >> 8) & 0xFF); //Length in sectors
        cdb[13] = (byte)(sectorCount & 0xFF); //Length in sectors
        cdb[14] = 0;

        int deviceId = OpenDevice();

        Stopwatch watch = new Stopwatch();
        watch.start();
        byte[] cmdResult = Native.ExecuteCommand(deviceId, cdb, cdb.length, SCSI_DATA_NONE, buffer.ByteBuffer(), 0, timeout);
        watch.stop();
        Result res = CreateResult(cdb, cmdResult, DataDirection.ddNone, buffer.ByteBuffer(), 0, timeout, watch.elapsed(TimeUnit.NANOSECONDS));
        ATAResultWithData result = Helper.ConvertToATAResultWithData(res);
        return result;
    }
}
