package Common;

/**
 * Thrown when no copy buffer is free.
 */
public class CopyBufferAllocationException extends Exception
{
    public CopyBufferAllocationException(String message)
    {
        super(message);
    }
}
