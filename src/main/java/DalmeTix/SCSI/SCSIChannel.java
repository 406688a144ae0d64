/*
 * Manages one SCSI/SATA port on Linux and builds 16-byte ATA PASS-THROUGH CDBs for its disk.
 * RegisterInLinux asks the kernel to rescan the port's host. WaitRDY then polls
 * DQ77KBRecognizerAHCI until disk letters appear. InitializeDisk reads those letters and stores
 * either a SCSIDisk or an ATAPassThroughDisk in device slot 0, choosing by the sysfs vendor
 * string. So the calls must run in that order. The static Create*Command helpers fill the CDB
 * header through CreateATACommandHeader and then lay the ATA registers into fixed byte positions.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.DataDirection;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizerAHCI;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.TimerTask;

public class SCSIChannel extends HDDChannel
{    
    // ATA Vendor ID
    private static final String ATA_VENDOR_ID  = "ATA";
    
    // ATA input register indexes- for 16-bytes CDBs
    protected static final int FEATURES_HIGH_CDB_INDEX      = 3;
    protected static final int FEATURES_LOW_CDB_INDEX       = 4;
    protected static final int SECTOR_COUNT_HIGH_CDB_INDEX  = 5;
    protected static final int SECTOR_COUNT_LOW_CDB_INDEX   = 6;
    /**
     * For LBA the CDB alternates pairs: each pair has the 48-bit extension byte first (bytes 7, 9,
     * 11 hold bits 31:24, 39:32, 47:40) and then its low byte (bytes 8, 10, 12 hold bits 7:0,
     * 15:8, 23:16).
     */
    protected static final int ATA_LBA_31_24_CDB_INDEX      = 7;
    protected static final int ATA_LBA_7_0_CDB_INDEX        = 8;
    protected static final int ATA_LBA_39_32_CDB_INDEX      = 9;
    protected static final int ATA_LBA_15_8_CDB_INDEX       = 10;    
    protected static final int ATA_LBA_47_40_CDB_INDEX      = 11;
    protected static final int ATA_LBA_23_16_CDB_INDEX      = 12;
    protected static final int DEVICE_CDB_INDEX             = 13;
    protected static final int COMMAND_CDB_INDEX            = 14;

    // Templates
    protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected static final String BASH_COMMAND              = "/bin/bash";
    protected static final String BASH_COMMAND_OPTION       = "-c";
    
    // SCSI specific fields
    protected final int __PortNumber;
    /**
     * Written by WaitRDY and required to be non-empty by InitializeDisk; UpdateDiskLetters pushes
     * it to the current disk.
     */
    protected       String __DiskLetters;    
    protected final ByteBuffer __SectorBuffer;  
    protected       String __Name;
    protected final CopyBuffer __Buffer;

    public SCSIChannel(ATAController controller, int portNumber, String name)
    {
        // Every channel of this kind reports SATA commutation to the base class, whatever the
        // port.
        super(controller, PortCommutation.SATA);
        __PortNumber = portNumber;
        // One 512-byte direct buffer per channel, sized for a single sector.
        __SectorBuffer = ByteBuffer.allocateDirect(512);
        __Name = name;
        // Created once per channel and shared with callers through CopyBuffer().
        __Buffer = new CopyBuffer(2097152);
    }
            
    // Private methods
    private boolean IsAtaPassThroughDisk(SCSIDisk disk)
    {
        // Reads the vendor attribute of SCSI address port:0:0:0, so the sysfs host number is taken
        // to equal __PortNumber.
        String fileName = String.format("/sys/class/scsi_device/%d:0:0:0/device/vendor", __PortNumber, disk.OSDeviceId());
        File file = new File(fileName);
        // A missing file or an unreadable one (logged as a warning) both count as not
        // pass-through, so the caller falls back to a plain SCSIDisk.
        if (!file.exists())
        {
            return false;
        }        
        String text = "";
        try 
        {
            text = Helper.ReadTextFile(file);
        }
        catch (IOException ex) 
        {
            AtolaLogger.WriteWarning(ex);
            return false;
        }
        return (text.contains(ATA_VENDOR_ID));                
    }
        
    public void RegisterInLinux()
    {
        // The lock is the one the base class gives for the master location, so the rescan is
        // serialized with other Linux operations that take the same lock.
        synchronized(LinuxOperationLock(ATADeviceLocation.dlMaster))
        {
            // Writing "0 0 0" to the host's scan file asks the Linux kernel to probe channel 0,
            // target 0, LUN 0; port 2 yields host2.
            String command = String.format(REGISTER_COMMAND_TEMPLATE, __PortNumber);            
            try 
            {
                // Runs through bash -c because the redirection needs a shell; waitFor blocks until
                // the write finishes, and failures are only logged, never thrown.
                Process p = Runtime.getRuntime().exec(new String[]{BASH_COMMAND, BASH_COMMAND_OPTION, command});   
                p.waitFor();
            }
            catch (Exception ex) 
            {            
                AtolaLogger.WriteError("SCSIChannel.RegisterInLinux: " + ex.toString());
            }            
        }
    }
        
    public final int PortNumber()
    {
        return __PortNumber;
    }
    
    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis) 
    {
        // __Timer and __Counter are inherited; the lock keeps two waits from resetting and
        // counting the same counter at once.
        synchronized(__Timer)
        {
            __Counter = 0;
            // The task adds one to __Counter every millisecond, so __Counter approximates the
            // elapsed milliseconds that are compared with millis.
            TimerTask t = new TimerTask()
            {                                
                @Override
                public void run()
                {
                    __Counter++;
                    
                }
            };
            
            __Timer.schedule(t, 0, 1);
            __DiskLetters = DQ77KBRecognizerAHCI.GetDiskLetters(this);

            try 
            {
                // Polls every 50 ms until letters appear or the count passes millis; with millis =
                // 5000 that is about 100 polls at most.
                while ((__DiskLetters == null || __DiskLetters.isEmpty()) && (__Counter <= millis))
                {
                    if (IsAborted())
                    {
                        // Clears the abort flag before returning so the next operation on this
                        // channel is not aborted too.
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                    Helper.ThreadSleep(50L);
                    __DiskLetters = DQ77KBRecognizerAHCI.GetDiskLetters(this);
                }

                // Letters found on the last poll win over an expired count, so a late success
                // still returns ataOk.
                if ((__Counter > millis) && ((__DiskLetters == null) || (__DiskLetters.isEmpty())))
                {
                    return ATAResult.ataRDYTimeout;
                }
            }
            finally
            {
                // Runs on every exit, including abort, so no tick task stays scheduled on the
                // shared timer.
                t.cancel();
                __Timer.purge();
            }
        }
        
        return ATAResult.ataOk;
    }
    
    public void InitializeDisk() throws SCSIDeviceException
    {
        if ((__DiskLetters == null) || (__DiskLetters.isEmpty()))
        {
            throw new SCSIDeviceException("Initialization error: Disk letter is empty");
        }
        
        // Requires a prior successful WaitRDY, since the disk letters it set are the key for both
        // objects created here.
        int linuxDeviceId = DQ77KBRecognizerAHCI.GetScsiDeviceId(this);
        SCSIDisk disk = new SCSIDisk(this, __DiskLetters, linuxDeviceId);
        // The plain disk is stored before ScsiInquiry so that slot 0 is filled even if the inquiry
        // or vendor check ends early.
        __Devices[0] = disk;
        disk.ScsiInquiry();
        if (IsAtaPassThroughDisk(disk))
        {
            // If the vendor string contains "ATA", a pass-through object replaces the first one in
            // slot 0 and is identified through ATA commands.
            ATAPassThroughDisk atpDisk = new ATAPassThroughDisk(this, __DiskLetters, linuxDeviceId);
            atpDisk.Identify();
            __Devices[0] = atpDisk;
            if (atpDisk.IsLocked())
            {                
                atpDisk.SpinUp();
            }                   
        }
        else
        {            
            disk.SpinUp();
        }
    } 
    
    public ATADevice Device()
    {
        return __Devices[0];
    }
    
    public SCSIDisk Disk()
    {
        return (SCSIDisk)Device();
    }
    
    public String Name()
    {
        return __Name;
    }
    
    public void SetName(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name");
        }
        __Name = name;
    }
    
    public byte Index()
    {
        // SCSIControllers and SCSIContollers' channels are the same
        for (int i = 0; i < __Controller.Channels().size(); i++)
        {
            SCSIChannel channel = (SCSIChannel) __Controller.Channels().get(i);            
            if (this == channel)
            {
                return (byte)i;
            }
        }
        // Not found returns -1 as a byte.
        return -1;        
    }

    public void ClearDisk()
    {
        // Slot 0 is replaced with an unknown device at location -1, so Disk() no longer returns
        // the previous disk.
        __Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1);
    }
    
    @Override
    public String toString()
    {
        return "Port: " + __PortNumber;
    }
    
    public char PortLetter()
    {        
        // Maps port numbers to letters from 'A': port 0 gives 'A', port 3 gives 'D'.
        return (char)(__PortNumber + 'A');
    }
    
    public void UpdateDiskLetters()
    {        
        Disk().SetDiskLetters(__DiskLetters);
    }
    
    //------------------------- ATA-SATA PASS-THROUGH COMMANDS ---------------------------\\
    
    public static byte[] Create28BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount)
    {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, false, useDMA);
    }
    
    // 28 bit PIO
    public static byte[] Create28BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount)
    {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, 0L, sectorCount, false, false);
    }
    
    /**
     * With a primitive byte and an int 0, this call boxes into the (Byte, DataDirection, Integer)
     * overload, giving a non-data command with LBA 0.
     */
    public static byte[] Create28BitCommand(byte ataCommand)
    {        
        return Create28BitCommand(ataCommand, DataDirection.ddNone, 0);
    }
       
    /**
     * Resolves like the 28-bit version, to the boxed (Byte, DataDirection, Integer) overload with
     * the extend bit set.
     */
    public static byte[] Create48BitCommand(byte ataCommand)
    {
        return Create48BitCommand(ataCommand, DataDirection.ddNone, 0);
    }
    
    public static byte[] Create48BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba, int sectorCount)
    {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, true, useDMA);
    }
        
    // 48 bit PIO in/out
    public static byte[] Create48BitCommand(Byte ataCommand, Integer features, DataDirection dataDirection, Integer sectorCount)
    {
        return CreateATACommandBlock(ataCommand, features, dataDirection, 0L, sectorCount, true, false);
    }
        
    public static byte[] Create48BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount)
    {
        return CreateATACommandBlock(ataCommand, 0, dataDirection, 0L, sectorCount, true, false);
    }
    
    /**
     * Boxed features, lba and sectorCount are unboxed, so a null one throws NullPointerException.
     * Example: sectorCount 0x0102 gives byte 5 = 0x01 and byte 6 = 0x02; 48-bit lba 0x0123456789AB
     * gives bytes 7..12 = 45 AB 23 89 01 67.
     */
    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba, Integer sectorCount, boolean isLba48, boolean useDMA)
    {                       
        byte[] cdb = CreateATACommandHeader(dataDirection, isLba48, useDMA);                
        cdb[FEATURES_HIGH_CDB_INDEX    ] = (byte)((features    & 0x0000FF00) >> 8 );
        cdb[FEATURES_LOW_CDB_INDEX     ] = (byte)( features    & 0x000000FF);
        cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte)((sectorCount & 0x0000FF00) >> 8);
        cdb[SECTOR_COUNT_LOW_CDB_INDEX ] = (byte)( sectorCount & 0x000000FF);
        cdb[ATA_LBA_31_24_CDB_INDEX    ] = (byte)((lba         & 0xFF000000) >> 24);
        cdb[ATA_LBA_7_0_CDB_INDEX      ] = (byte)( lba         & 0x000000FF);
        cdb[ATA_LBA_39_32_CDB_INDEX    ] = (byte)((lba         & 0x000000FF00000000L) >> 32);
        cdb[ATA_LBA_15_8_CDB_INDEX     ] = (byte)((lba         & 0x0000FF00) >> 8);
        cdb[ATA_LBA_47_40_CDB_INDEX    ] = (byte)((lba         & 0x0000FF0000000000L) >> 40);
        cdb[ATA_LBA_23_16_CDB_INDEX    ] = (byte)((lba         & 0x00FF0000) >> 16);
        // 0xE0 sets the device byte's bits 7, 6 and 5; bit 6 selects LBA addressing.
        cdb[DEVICE_CDB_INDEX           ] = (byte)0xE0;
        if (!isLba48)
        {            
            // In 28-bit mode LBA bits 27:24 go into the low nibble of the device byte: lba
            // 0x0ABCDEF0 gives 0xE0 | 0x0A = 0xEA.
            cdb[DEVICE_CDB_INDEX] |= (byte)((lba & 0x0F000000) >> 24);
        }
        cdb[COMMAND_CDB_INDEX          ] = ataCommand;
                                        
        return cdb;                
    }
    
    public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba, Integer sectorCount, boolean isLba48, byte register6)
    {                       
        byte[] cdb = CreateATACommandBlock(ataCommand, features, dataDirection, lba, sectorCount, isLba48, false);           
        // Overwrites the whole device byte, dropping the 0xE0 default and any 28-bit LBA nibble;
        // DMA is always off on this path.
        cdb[DEVICE_CDB_INDEX] = register6;                                                                    
        return cdb;                
    }
    
    /**
     * Fills only bytes 0 to 2; the caller must set the register bytes.
     */
    public static byte[] CreateATACommandHeader(DataDirection dataDirection, boolean isLba48, boolean useDma) throws UnsupportedOperationException
    {
        int protocol, t_dir, byte_block, t_length;
        if (dataDirection == DataDirection.ddIn)
        {
            // These follow the SAT protocol field: 4 is PIO data-in and 10 is UDMA data-in.
            protocol = useDma ? 10 : 4;        
            t_dir = 1;
            byte_block = 1;
            // t_length 2 means the transfer length is the sector count field, and byte_block 1
            // means it is counted in blocks.
            t_length = 2;
        }
        else if (dataDirection == DataDirection.ddOut)
        {
            protocol = useDma ? 11 : 5;
            t_dir = 0;
            byte_block = 1;
            t_length = 2;
        }        
        else if (dataDirection == DataDirection.ddNone)
        {
            protocol = 3;
            t_dir = 0;
            byte_block = 0;
            t_length = 0;
        }
        else
        {
            throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
        }
        
        // ck_cond = 1 asks the device to return the ATA registers in sense data even on success.
        int ck_cond = 1;        
        int extend = isLba48 ? 1 : 0;

        byte[] cdb = new byte[16];    
        cdb[0] = SCSICommands.SAT_ATA_PASSTHROUGH_16;
        // Example: data-in with DMA and 48-bit gives (10 << 1) | 1 = 0x15; PIO-in with 28-bit
        // gives 0x08.
        cdb[1] = (byte) (((protocol) << 1) | extend);
        // For data-in this is 0x20 | 0x08 | 0x04 | 2 = 0x2E; for a non-data command only ck_cond
        // remains, giving 0x20.
        cdb[2] = (byte) ((ck_cond << 5) | (t_dir << 3) | (byte_block << 2) | t_length);                      
        return cdb;            
    }
    
    public CopyBuffer CopyBuffer()
    {
        return __Buffer;
    }
}
