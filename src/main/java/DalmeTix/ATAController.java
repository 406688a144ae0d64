package DalmeTix;

import java.util.ArrayList;

/**
 * A disk controller: its names, its channels in access order, and whether its first channel is
 * the source port.
 */
public abstract class ATAController
{
    protected final String __Name;
    protected final String __DisplayName;
    protected final boolean __HasSourcePort;
    protected final ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();

    protected ATAController(String name, String displayName, boolean hasSourcePort)
    {
        __Name = name;
        __DisplayName = displayName;
        __HasSourcePort = hasSourcePort;
    }

    public ArrayList<ATAChannel> Channels()
    {
        return __Channels;
    }

    public String Name()
    {
        return __Name;
    }

    public String DisplayName()
    {
        return __DisplayName;
    }

    public boolean HasSourcePort()
    {
        return __HasSourcePort;
    }
}
