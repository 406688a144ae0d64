package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;

/**
 * A channel of a controller: its master and slave devices, the locks that serialize OS
 * operations, the abort flag of the current operation, and access to its ATA registers.
 */
public abstract class ATAChannel
{
    /** One daemon timer that every channel's waits count on. */
    protected static final Timer __Timer = new Timer("ATAChannel timer", true);

    protected final ATAController __Controller;
    protected final PortCommutation __PortCommutation;
    protected final ATADevice[] __Devices = new ATADevice[2];
    protected volatile int __Counter;

    private final Object[] __LinuxOperationLocks = { new Object(), new Object() };
    private volatile boolean __IsAborted;

    protected ATAChannel(ATAController controller, PortCommutation portCommutation)
    {
        __Controller = controller;
        __PortCommutation = portCommutation;
    }

    public ATADevice[] Devices()
    {
        return __Devices;
    }

    public void SetMasterDevice(ATADevice device)
    {
        __Devices[0] = device;
    }

    public void SetSlaveDevice(ATADevice device)
    {
        __Devices[1] = device;
    }

    public Object LinuxOperationLock(ATADeviceLocation location)
    {
        return __LinuxOperationLocks[location.ordinal()];
    }

    public boolean IsAborted()
    {
        return __IsAborted;
    }

    /**
     * Asks the running operation to stop; it reports ataUserAborted or scsiAborted and clears the
     * request.
     */
    public void AbortCurrentOperation()
    {
        __IsAborted = true;
    }

    public void CancelAbortCurrentOperation()
    {
        __IsAborted = false;
    }

    /**
     * The source is the master of channel 0 on a controller with a source port; every other
     * device is a target.
     */
    public boolean IsTarget(ATADeviceLocation location)
    {
        return !(__Controller.HasSourcePort() && (__Controller.Channels().indexOf(this) == 0) && (location == ATADeviceLocation.dlMaster));
    }

    /**
     * Device register value selecting the device, with LBA addressing.
     */
    public byte GetDeviceSelectionCode(ATADeviceLocation location)
    {
        return (byte)(location == ATADeviceLocation.dlSlave ? 0xF0 : 0xE0);
    }

    protected static long GetLBA28FromRegisters(ATARegisters regs)
    {
        return Helper.ToUByte(regs.Get(IDERegister.ir3))
                | (Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8)
                | (Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16)
                | ((regs.Get(IDERegister.ir6) & 0x0F) << 24);
    }

    /**
     * The high-order bytes are those written to each LBA register before its last write.
     */
    protected static long GetLBA48FromRegisters(ATARegisters regs)
    {
        return Helper.ToUByte(regs.Get(IDERegister.ir3))
                | (Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8)
                | (Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16)
                | ((long)Helper.ToUByte(regs.GetPrevious(IDERegister.ir3)) << 24)
                | ((long)Helper.ToUByte(regs.GetPrevious(IDERegister.ir4)) << 32)
                | ((long)Helper.ToUByte(regs.GetPrevious(IDERegister.ir5)) << 40);
    }

    public abstract ATAResult WaitRDY(ATADeviceLocation location, int millis);

    public abstract byte ReadB(IDERegister reg);

    public abstract short ReadW(IDERegister reg, ATADeviceLocation location);

    public abstract void WriteB(IDERegister reg, byte value);

    public abstract void WriteW(IDERegister reg, short value);

    public abstract int WriteSectorDirect(byte[] data);

    public abstract void Reset(ATADeviceLocation deviceLocation);

    /**
     * Readies the channel for the command about to run.
     */
    public abstract void TurnOnIRQ();

    public abstract void EmulateStatus(byte status);

    public abstract void EmulateError(byte error);

    public abstract ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSizePerDataInSectors);
}
