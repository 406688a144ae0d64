package Common.Enums;

/**
 * Outcome of an ATA command or of waiting on a channel.
 */
public enum ATAResult
{
    ataOk,
    ataERR,
    ataRDYTimeout,
    ataUserAborted
}
