package dalmetix.Enums;

/**
 * How a channel's port is connected.
 */
public enum PortCommutation
{
    SATA
}
