package DalmeTix.SCSI;

import Common.Helper;

/**
 * The 512-byte sector of DEVICE CONFIGURATION IDENTIFY; words 3 to 6 hold the maximum LBA.
 */
public class DeviceConfigurationIdentifySector
{
    private final byte[] __Data;

    public DeviceConfigurationIdentifySector(byte[] data)
    {
        __Data = data;
    }

    public byte[] Data()
    {
        return __Data;
    }

    public long MaxLBA()
    {
        long result = 0;
        for (int i = 13; i >= 6; i--)
        {
            result = (result << 8) | Helper.ToUByte(__Data[i]);
        }
        return result;
    }
}
