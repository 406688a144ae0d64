/*
 * Carries a sector command's outcome. Each public constructor passes through the private one,
 * filling only what its kind of result has and leaving the data null and the range zero otherwise.
 * The status bytes and the long result are set after construction.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * Result of a sector command: its SCSI result, data, size, sectors, ATA status bytes, the
 * exception that stopped it, and a long result (the command's time).
 */
public class SCSIResultWithData
{
    private final SCSIResult __SCSIResult;
    private final byte[] __Data;
    private final int __DataSize;
    private final long __LBA;
    private final int __LBCount;
    private final Exception __Exception;
    private byte __Status;
    private byte __Error;
    private long __LongResult;

    /**
     * The only place the final fields are assigned.
     */
    private SCSIResultWithData(SCSIResult scsiResult, byte[] data, int dataSize, long LBA, int LBCount, Exception exception)
    {
        __SCSIResult = scsiResult;
        __Data = data;
        __DataSize = dataSize;
        __LBA = LBA;
        __LBCount = LBCount;
        __Exception = exception;
    }

    public SCSIResultWithData(SCSIResult scsiResult, int dataSize)
    {
        this(scsiResult, null, dataSize, 0, 0, null);
    }

    public SCSIResultWithData(SCSIResult scsiResult, byte[] data, int dataSize)
    {
        this(scsiResult, data, dataSize, 0, 0, null);
    }

    public SCSIResultWithData(SCSIResult scsiResult, int dataSize, long LBA, int LBCount)
    {
        this(scsiResult, null, dataSize, LBA, LBCount, null);
    }

    /**
     * A result made from an exception is always scsiError, with no data, size 0 and range 0.
     */
    public SCSIResultWithData(Exception exception)
    {
        this(SCSIResult.scsiError, null, 0, 0, 0, exception);
    }

    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }

    public Exception Exception()
    {
        return __Exception;
    }

    public void SetStatus(byte status, byte error)
    {
        __Status = status;
        __Error = error;
    }

    /**
     * The Result constructor reads this as microseconds and multiplies by 1000, so 2500 becomes
     * 2,500,000 ns, which ElapsedTime reports as 2 ms.
     */
    public void SetLongResult(long value)
    {
        __LongResult = value;
    }

    public long LongResult()
    {
        return __LongResult;
    }
}
