package DalmeTix;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A device slot whose device has not been identified yet.
 */
public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        super(channel, location, osDeviceId);
    }
}
