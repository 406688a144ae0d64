package DalmeTix.Commands;

/**
 * A command run on a disk; its result is a CopyBuffer or a SCSIResultWithData, as the command
 * sets it.
 */
public abstract class CommandBase implements Runnable
{
    protected Object __Result;

    public Object Result()
    {
        return __Result;
    }
}
