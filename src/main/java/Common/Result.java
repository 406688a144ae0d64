package Common;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Result of a disk command: its SCSI result, sense data, data buffer, elapsed time, and a number,
 * text or bytes that the command sets as its answer.
 */
public class Result
{
    private static final int SENSE_LENGTH = 32;

    /** Starting values for commands that build their result in steps. */
    public static final Result OK = new Result(true);
    public static final Result Error = new Result(false);

    private final SCSIResult __SCSIResult;
    private final byte[] __SenseBuffer;
    private final ByteBuffer __DataBuffer;
    private final int __DataSize;
    private long __ElapsedTimeInNs;
    private long __Number;
    private String __Text = "";
    private byte[] __Bytes = new byte[0];

    public Result(SCSIResult scsiResult, byte[] senseBuffer, ByteBuffer dataBuffer, int dataSize)
    {
        __SCSIResult = scsiResult;
        __SenseBuffer = senseBuffer;
        __DataBuffer = dataBuffer;
        __DataSize = dataSize;
    }

    public Result(SCSIResult scsiResult)
    {
        this(scsiResult, new byte[SENSE_LENGTH], null, 0);
    }

    public Result(boolean ok)
    {
        this(ok ? SCSIResult.scsiOk : SCSIResult.scsiError);
    }

    /**
     * The long result of a sector command is its time in microseconds.
     */
    public Result(SCSIResultWithData resultWithData, ByteBuffer dataBuffer, int dataSize)
    {
        this(resultWithData.SCSIResult(), new byte[SENSE_LENGTH], dataBuffer, dataSize);
        __ElapsedTimeInNs = resultWithData.LongResult() * 1000;
    }

    public Result(SCSIResultWithData resultWithData)
    {
        this(resultWithData, null, 0);
    }

    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }

    public boolean OK()
    {
        return __SCSIResult == SCSIResult.scsiOk;
    }

    public boolean Error()
    {
        return !OK();
    }

    public byte[] SenseBuffer()
    {
        return __SenseBuffer;
    }

    public ATAStatusReturnDescriptor ATAStatusDescriptor()
    {
        return new ATAStatusReturnDescriptor(__SenseBuffer);
    }

    public ByteBuffer DataBuffer()
    {
        return __DataBuffer;
    }

    /**
     * Copies the data out of the buffer, which the next command on the channel reuses.
     */
    public void SetBytesResult()
    {
        __Bytes = new byte[__DataSize];
        Helper.GetBytesFromByteBuffer(__DataBuffer, __Bytes);
    }

    public byte[] Bytes()
    {
        return __Bytes;
    }

    public void SetNumberResult(long number)
    {
        __Number = number;
    }

    public long Number()
    {
        return __Number;
    }

    public void SetTextResult(String text)
    {
        __Text = text;
    }

    public String Text()
    {
        return __Text;
    }

    public void SetElapsedTimeInNs(long elapsedTimeInNs)
    {
        __ElapsedTimeInNs = elapsedTimeInNs;
    }

    public void SetElapsedTime(long elapsedTime, TimeUnit unit)
    {
        __ElapsedTimeInNs = unit.toNanos(elapsedTime);
    }

    public long ElapsedTime(TimeUnit unit)
    {
        return unit.convert(__ElapsedTimeInNs, TimeUnit.NANOSECONDS);
    }
}
