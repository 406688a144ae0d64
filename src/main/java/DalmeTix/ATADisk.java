package DalmeTix;

import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.SCSIResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * A disk: its IDENTIFY data, sector I/O on the OS descriptor of its block device, verification,
 * its power state on the GPIO board, and the modes the sector commands run in.
 */
public abstract class ATADisk extends ATADevice
{
    private static final int DEFAULT_VERIFY_TIMEOUT = 20000;

    protected byte[] __IdentifyData;
    protected EnumSet<ATADiskMode> __Modes = EnumSet.of(ATADiskMode.Standard);
    protected final boolean __IsMadeFromDisk;
    protected boolean __IsInByteBufferUsageMode;
    protected boolean __IsInDiskToDiskCopyMode;
    protected boolean __IsReadInCacheThread;
    protected long __ImagingTargetCount = 1;
    protected boolean __MustUnreadableSectorsBeWritten;
    protected volatile SCSIResult __LastReadResult;

    /**
     * @param isMadeFromDisk the disk is another view of a disk that is already known
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData, boolean isMadeFromDisk)
    {
        super(channel, location, osDeviceId);
        __IdentifyData = identifyData;
        __IsMadeFromDisk = isMadeFromDisk;
    }

    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData)
    {
        this(channel, location, osDeviceId, identifyData, false);
    }

    public abstract String Model();

    public abstract String SerialNumber();

    public abstract String FirmwareRevision();

    public abstract char DeviceLetter();

    public abstract boolean LBA48Supported();

    public abstract long SectorCount();

    public abstract boolean IsRegisteredInOS();

    public abstract void UnregisterInOS() throws IOException;

    public byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    /**
     * IDENTIFY word 128 bit 2: the security feature set locks the disk.
     */
    public boolean IsLocked()
    {
        return (__IdentifyData != null) && (__IdentifyData.length > 256) && ((__IdentifyData[256] & 0x04) != 0);
    }

    /**
     * User-addressable sectors from IDENTIFY: words 100-103 with 48-bit addressing, else words
     * 60-61.
     */
    protected long SectorCountInternal()
    {
        if ((__IdentifyData == null) || (__IdentifyData.length < 512))
        {
            throw new UnsupportedOperationException("SectorCountInternal: no identify data");
        }
        int firstByte = LBA48Supported() ? 200 : 120;
        int byteCount = LBA48Supported() ? 8 : 4;
        long result = 0;
        for (int i = byteCount - 1; i >= 0; i--)
        {
            result = (result << 8) | Helper.ToUByte(__IdentifyData[firstByte + i]);
        }
        return result;
    }

    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        return Native.OpenDevice("/dev/sd" + DeviceLetter(), readMode, writeMode);
    }

    public void Close(int deviceId)
    {
        Native.Close(deviceId);
    }

    /**
     * Reads through the OS descriptor, which chooses the addressing and transfer mode itself.
     * The result holds the status in the low byte, the error in the next and bit 16 on timeout;
     * it is negative when the call fails.
     */
    public int DoReadSectors(ByteBuffer readData, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int bytesPerLB, int timeout)
    {
        return Native.ReadSectors(deviceId, readData, LBA, LBCount, bytesPerLB, timeout);
    }

    /**
     * @return 0 on success, otherwise the layout of DoReadSectors
     */
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int bytesPerLB)
    {
        return Native.WriteSectors(deviceId, buffer, LBA, LBCount, bytesPerLB);
    }

    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        return LBA48Supported() ? ReadVerifyLBA48(location, LBA, LBCount, DEFAULT_VERIFY_TIMEOUT) : ReadVerifyLBA28(location, LBA, LBCount, DEFAULT_VERIFY_TIMEOUT);
    }

    public ATAResultWithData ReadVerifyLBA28(ATADeviceLocation location, long LBA, short sectorCount, int timeout)
    {
        return ReadVerify((byte)0x40, location, LBA, sectorCount, timeout, false);
    }

    public ATAResultWithData ReadVerifyLBA48(ATADeviceLocation location, long LBA, short sectorCount, int timeout)
    {
        return ReadVerify((byte)0x42, location, LBA, sectorCount, timeout, true);
    }

    /**
     * READ VERIFY SECTORS (EXT) through the channel's registers; 48-bit commands write the high
     * bytes first.
     */
    private ATAResultWithData ReadVerify(byte command, ATADeviceLocation location, long LBA, short sectorCount, int timeout, boolean isLba48)
    {
        ATARegisters regs = new ATARegisters();
        if (isLba48)
        {
            regs.Set(IDERegister.ir2, (byte)(sectorCount >> 8));
            regs.Set(IDERegister.ir3, (byte)(LBA >> 24));
            regs.Set(IDERegister.ir4, (byte)(LBA >> 32));
            regs.Set(IDERegister.ir5, (byte)(LBA >> 40));
        }
        regs.Set(IDERegister.ir2, (byte)sectorCount);
        regs.Set(IDERegister.ir3, (byte)LBA);
        regs.Set(IDERegister.ir4, (byte)(LBA >> 8));
        regs.Set(IDERegister.ir5, (byte)(LBA >> 16));
        regs.Set(IDERegister.ir6, (byte)(__Channel.GetDeviceSelectionCode(location) | (isLba48 ? 0 : (LBA >> 24) & 0x0F)));
        regs.Set(IDERegister.ir7, command);
        return __Channel.ProcessATACommand(regs, new byte[0], DataDirection.ddNone, timeout, 0);
    }

    /**
     * The alternate status, which a read leaves as it is.
     */
    public ATAStatus ReadStatusImmediate()
    {
        return new ATAStatus(__Channel.ReadB(IDERegister.irAlt), __Channel.ReadB(IDERegister.ir1));
    }

    /**
     * Asks the GPIO board whether the port of this disk has power: sourcePowerOff or
     * targetPowerOff when it has none, scsiOk otherwise or when there is no board.
     */
    public SCSIResult GetPowerOnChannel()
    {
        GPIOMediator gpio = GPIOMediator.Instance();
        if (gpio == null)
        {
            return SCSIResult.scsiOk;
        }
        if (__Channel.IsTarget(__Location))
        {
            return gpio.TargetDevicePower() ? SCSIResult.scsiOk : SCSIResult.targetPowerOff;
        }
        return gpio.SourceDevicePower() ? SCSIResult.scsiOk : SCSIResult.sourcePowerOff;
    }

    public void SetLastReadResult(SCSIResult result)
    {
        __LastReadResult = result;
    }

    /**
     * Recovers from a timed-out command by resetting the disk's channel.
     */
    public void RunAutoRecoveryIfTimeout(boolean runRecovery)
    {
        if (runRecovery)
        {
            __Channel.Reset(__Location);
        }
    }

    public void RegisterInLinux()
    {
        throw new UnsupportedOperationException("RegisterInLinux");
    }

    public void UnregisterFromLinux()
    {
        if (IsRegisteredInOS())
        {
            try
            {
                UnregisterInOS();
            }
            catch (IOException ex)
            {
                AtolaLogger.WriteError(ex);
            }
        }
    }

    /**
     * This layer keeps no sector caches and starts no threads of its own; subclasses that do
     * release them here.
     */
    public void ClearCaches()
    {
    }

    public void StopAllThreads()
    {
    }

    /**
     * Stops the disk's threads and asks its running operation to stop.
     */
    public void Stop()
    {
        StopAllThreads();
        __Channel.AbortCurrentOperation();
    }

    public void SetByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = false;
    }

    public boolean IsInByteBufferUsageMode()
    {
        return __IsInByteBufferUsageMode;
    }

    public boolean IsInDiskToDiskCopyMode()
    {
        return __IsInDiskToDiskCopyMode;
    }

    public boolean IsReadInCacheThread()
    {
        return __IsReadInCacheThread;
    }

    public long ImagingTargetCount()
    {
        return __ImagingTargetCount;
    }

    public boolean MustUnreadableSectorsBeWritten()
    {
        return __MustUnreadableSectorsBeWritten;
    }
}
