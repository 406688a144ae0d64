package DalmeTix.Enums;

/**
 * Direction of a command's data phase, seen from the host.
 */
public enum DataDirection
{
    ddIn,
    ddOut,
    ddNone
}
