package DalmeTix;

import dalmetix.Enums.ATADeviceLocation;

/**
 * A device at a location of a channel, with the id the OS gave it.
 */
public abstract class ATADevice
{
    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected int __OSDeviceId;

    protected ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
    {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = osDeviceId;
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    public Object LinuxOperationLock()
    {
        return __Channel.LinuxOperationLock(__Location);
    }

    public boolean IsAborted()
    {
        return __Channel.IsAborted();
    }

    public void CancelAbortCurrentOperation()
    {
        __Channel.CancelAbortCurrentOperation();
    }

    /**
     * Releases what the device holds before its slot is given to another; a device that is not
     * known yet holds nothing.
     */
    public void Uninstall()
    {
    }
}
