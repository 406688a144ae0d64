/*
 * Holds an ATA command's outcome, its time and the bytes it read; only the time can change after
 * construction. Helper.ConvertToATAResultWithData fills it with the time in milliseconds.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Result of an ATA command, its time and the data it read.
 */
public class ATAResultWithData
{
    private final ATAResult __Result;
    private final byte[] __Data;
    private long __Time;

    public ATAResultWithData(ATAResult result, long time)
    {
        // Commands without data get an empty array rather than null.
        this(result, time, new byte[0]);
    }

    public ATAResultWithData(ATAResult result, long time, byte[] data)
    {
        __Result = result;
        __Time = time;
        __Data = data;
    }

    public ATAResult ATAResult()
    {
        return __Result;
    }

    public byte[] Data()
    {
        return __Data;
    }

    public long Time()
    {
        return __Time;
    }

    public void SetTime(long time)
    {
        __Time = time;
    }
}
