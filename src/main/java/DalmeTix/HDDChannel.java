package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

/**
 * A hard disk channel at its command block (base) and control block (alt) ports. This layer has
 * no port I/O of its own: the status and error registers hold what the last command emulated,
 * and subclasses that reach the device override the register access.
 */
public class HDDChannel extends ATAChannel
{
    private static final byte STATUS_READY = 0x50;
    private static final int STATUS_BUSY = 0x80;
    private static final int STATUS_DRDY = 0x40;

    protected final int __BasePort;
    protected final int __AltPort;
    protected final int __ChannelIndex;
    private volatile byte __EmulatedStatus = STATUS_READY;
    private volatile byte __EmulatedError;

    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation portCommutation, int channelIndex)
    {
        super(controller, portCommutation);
        __BasePort = basePort;
        __AltPort = altPort;
        __ChannelIndex = channelIndex;
    }

    public HDDChannel(ATAController controller, PortCommutation portCommutation)
    {
        this(controller, 0, 0, portCommutation, 0);
    }

    public int BasePort()
    {
        return __BasePort;
    }

    /**
     * Interrupts stay on for channels that the OS drives; the command about to run starts from a
     * ready status, so an error emulated for an earlier command does not carry into it.
     */
    @Override
    public void TurnOnIRQ()
    {
        __EmulatedStatus = STATUS_READY;
        __EmulatedError = 0;
    }

    @Override
    public void EmulateStatus(byte status)
    {
        __EmulatedStatus = status;
    }

    @Override
    public void EmulateError(byte error)
    {
        __EmulatedError = error;
    }

    /**
     * Polls the alternate status every 50 ms until the device is ready (DRDY set, BSY clear).
     */
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        long deadline = System.currentTimeMillis() + millis;
        while ((ReadB(IDERegister.irAlt) & (STATUS_BUSY | STATUS_DRDY)) != STATUS_DRDY)
        {
            if (IsAborted())
            {
                CancelAbortCurrentOperation();
                return ATAResult.ataUserAborted;
            }
            if (System.currentTimeMillis() > deadline)
            {
                return ATAResult.ataRDYTimeout;
            }
            Helper.ThreadSleep(50L);
        }
        return ATAResult.ataOk;
    }

    @Override
    public byte ReadB(IDERegister reg)
    {
        switch (reg)
        {
            case ir1:
                return __EmulatedError;
            case ir6:
                return GetDeviceSelectionCode(ATADeviceLocation.dlMaster);
            case ir7:
            case irAlt:
                return __EmulatedStatus;
            default:
                throw new UnsupportedOperationException(reg.name());
        }
    }

    /**
     * Task-file registers are 8 bits wide; the word carries the byte in its low half.
     */
    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        return (short)Helper.ToUByte(ReadB(reg));
    }

    @Override
    public void WriteB(IDERegister reg, byte value)
    {
        throw new UnsupportedOperationException("WriteB: no port I/O");
    }

    @Override
    public void WriteW(IDERegister reg, short value)
    {
        throw new UnsupportedOperationException("WriteW: no port I/O");
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        throw new UnsupportedOperationException("WriteSectorDirect: no port I/O");
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSizePerDataInSectors)
    {
        throw new UnsupportedOperationException("ProcessATACommand: no port I/O");
    }

    /**
     * A reset leaves the device ready with no error.
     */
    @Override
    public void Reset(ATADeviceLocation deviceLocation)
    {
        TurnOnIRQ();
    }
}
