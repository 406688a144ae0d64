package DalmeTix;

import DalmeTix.Enums.IDERegister;

/**
 * Task-file register values for one command. As on a device, each register keeps the value
 * written before its last write, which 48-bit commands use as the high-order byte.
 */
public class ATARegisters
{
    private final byte[] __Values = new byte[IDERegister.values().length];
    private final byte[] __PreviousValues = new byte[IDERegister.values().length];

    public void Set(IDERegister reg, byte value)
    {
        __PreviousValues[reg.ordinal()] = __Values[reg.ordinal()];
        __Values[reg.ordinal()] = value;
    }

    public byte Get(IDERegister reg)
    {
        return __Values[reg.ordinal()];
    }

    public byte GetPrevious(IDERegister reg)
    {
        return __PreviousValues[reg.ordinal()];
    }
}
