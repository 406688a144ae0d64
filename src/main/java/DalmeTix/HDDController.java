package DalmeTix;

import java.io.IOException;

/**
 * A controller of hard disk channels.
 */
public class HDDController extends ATAController
{
    public HDDController(String name, String displayName, boolean hasSourcePort)
    {
        super(name, displayName, hasSourcePort);
    }

    /**
     * The source disk is the master of channel 0 on a controller with a source port; null when
     * there is none or it is not a disk.
     */
    public ATADisk FindSourceDisk() throws IOException
    {
        if (!__HasSourcePort || __Channels.isEmpty())
        {
            return null;
        }
        ATADevice device = __Channels.get(0).Devices()[0];
        return (device instanceof ATADisk) ? (ATADisk)device : null;
    }
}
