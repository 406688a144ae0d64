package Common;

/**
 * ATA status and error register bytes, with the bits the callers test.
 */
public class ATAStatus
{
    /** Status bit 0 (ERR): the command failed. */
    public final boolean error;
    /** Error bit 2 (ABRT): the command was aborted. */
    public final boolean erabrt;

    private final byte __Status;
    private final byte __Error;

    public ATAStatus(byte status, byte error)
    {
        __Status = status;
        __Error = error;
        this.error = (status & 0x01) != 0;
        this.erabrt = (error & 0x04) != 0;
    }

    public byte StatusByte()
    {
        return __Status;
    }

    public byte ErrorByte()
    {
        return __Error;
    }
}
