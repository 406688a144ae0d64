package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A disk behind the USB IDE bridge. The sector commands check for it to report lost power on the
 * bridge's port.
 */
public abstract class IDEBridgeDisk extends ATADisk
{
    protected IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData)
    {
        super(channel, location, osDeviceId, identifyData);
    }
}
