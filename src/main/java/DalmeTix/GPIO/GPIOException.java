package DalmeTix.GPIO;

/**
 * Thrown when the GPIO board cannot be used.
 */
public class GPIOException extends Exception
{
    public GPIOException(String message)
    {
        super(message);
    }
}
