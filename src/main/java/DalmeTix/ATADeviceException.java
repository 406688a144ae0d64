package DalmeTix;

/**
 * Thrown when a device or controller cannot be driven or recognized.
 */
public class ATADeviceException extends Exception
{
    public ATADeviceException(String message)
    {
        super(message);
    }

    public ATADeviceException(Throwable cause)
    {
        super(cause);
    }
}
