package DalmeTix.SCSI;

/**
 * Thrown when a disk on a SCSI channel cannot be brought up.
 */
public class SCSIDeviceException extends Exception
{
    public SCSIDeviceException(String message)
    {
        super(message);
    }
}
