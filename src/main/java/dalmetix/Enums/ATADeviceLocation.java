package dalmetix.Enums;

/**
 * Position of a device on its channel.
 */
public enum ATADeviceLocation
{
    dlMaster,
    dlSlave
}
