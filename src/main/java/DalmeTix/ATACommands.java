package DalmeTix;

import DalmeTix.Enums.DataDirection;

/**
 * Rules of the ATA command set: the data direction of a command and whether it addresses sectors
 * with 28-bit LBA.
 */
public final class ATACommands
{
    // Commands that read data; SMART (0xB0) and DEVICE CONFIGURATION (0xB1) depend on the feature.
    private static final int[] DATA_IN_COMMANDS = { 0x20, 0x21, 0x24, 0x25, 0x29, 0x2F, 0x47, 0xC4, 0xC8, 0xE4, 0xEC, 0xA1 };
    private static final int[] DATA_OUT_COMMANDS = { 0x06, 0x30, 0x31, 0x34, 0x35, 0x39, 0x3F, 0x57, 0x92, 0xC5, 0xCA, 0xE8, 0xF1, 0xF2, 0xF4, 0xF6 };
    private static final int[] SMART_DATA_IN_FEATURES = { 0xD0, 0xD1, 0xD5 };
    private static final int SMART_WRITE_LOG_FEATURE = 0xD6;
    private static final int DCO_IDENTIFY_FEATURE = 0xC2;
    private static final int DCO_SET_FEATURE = 0xC3;
    // Commands of the 48-bit feature set, whose LBA and count take two bytes per register.
    private static final int[] LBA48_COMMANDS = { 0x06, 0x24, 0x25, 0x26, 0x27, 0x29, 0x2A, 0x2B, 0x2F, 0x34, 0x35, 0x36, 0x37, 0x39, 0x3A, 0x3B, 0x3D, 0x3F, 0x42, 0x47, 0x57, 0x60, 0x61 };

    private ATACommands()
    {
    }

    private static boolean Contains(int[] codes, byte code)
    {
        for (int c : codes)
        {
            if (c == (code & 0xFF))
            {
                return true;
            }
        }
        return false;
    }

    public static DataDirection DetermineDirection(byte command, byte feature)
    {
        if (command == (byte)0xB0)
        {
            if (Contains(SMART_DATA_IN_FEATURES, feature))
            {
                return DataDirection.ddIn;
            }
            return (feature & 0xFF) == SMART_WRITE_LOG_FEATURE ? DataDirection.ddOut : DataDirection.ddNone;
        }
        if (command == (byte)0xB1)
        {
            if ((feature & 0xFF) == DCO_IDENTIFY_FEATURE)
            {
                return DataDirection.ddIn;
            }
            return (feature & 0xFF) == DCO_SET_FEATURE ? DataDirection.ddOut : DataDirection.ddNone;
        }
        if (Contains(DATA_IN_COMMANDS, command))
        {
            return DataDirection.ddIn;
        }
        return Contains(DATA_OUT_COMMANDS, command) ? DataDirection.ddOut : DataDirection.ddNone;
    }

    public static boolean IsLba28(byte command)
    {
        return !Contains(LBA48_COMMANDS, command);
    }
}
