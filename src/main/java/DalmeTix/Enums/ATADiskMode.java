package DalmeTix.Enums;

/**
 * Operating modes a disk offers.
 */
public enum ATADiskMode
{
    Standard
}
