/*
 * Brings disks up on SCSI and AHCI channels from image files and the /sys/class tree, checks which
 * disk class results, and checks how registration with the OS is written to and read from that
 * tree. A disk is created with TestDisks.Create before BringUp or InitializeDisk, because the
 * channel waits for its letters to appear. Hosts left without a disk are used to check the
 * timeout, abort and unknown-device paths.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAUnknownDevice;
import DalmeTix.TestDisks;
import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;

import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.*;

/**
 * Bringing up a disk on a SCSI or AHCI channel from the stand-in sysfs, and registering it in the
 * OS.
 */
public class BringUpTest
{
    @Test
    public void ataVendorGivesPassThroughDiskWithIdentifyData() throws Exception
    {
        // Without a vendor setting, the channel brings up an ATAPassThroughDisk whose model,
        // serial and firmware come from IDENTIFY data.
        TestDisks.Create("ja", 10, 2048, "model=ATA MODEL X", "serial=ATA-SN-1", "firmware=FW42");
        SCSIChannel channel = TestDisks.BringUp(10);
        assertTrue(channel.Disk() instanceof ATAPassThroughDisk);
        assertEquals("ATA MODEL X", channel.Disk().Model());
        assertEquals("ATA-SN-1", channel.Disk().SerialNumber());
        assertEquals("FW42", channel.Disk().FirmwareRevision());
        assertEquals(2048, channel.Disk().SectorCount());
    }

    @Test
    public void otherVendorGivesScsiDiskWithInquiryData() throws Exception
    {
        // With vendor=ACME, the channel gives a plain SCSIDisk filled from INQUIRY data instead.
        TestDisks.Create("jb", 11, 1000, "vendor=ACME", "model=SCSI MODEL", "serial=SCSI-SN-2", "firmware=R7");
        SCSIDisk disk = TestDisks.BringUp(11).Disk();
        assertFalse(disk instanceof ATAPassThroughDisk);
        assertEquals("ACME", disk.VendorId());
        assertEquals("SCSI MODEL", disk.Model());
        assertEquals("SCSI-SN-2", disk.SerialNumber());
        assertEquals("R7", disk.FirmwareRevision());
        assertEquals(1000, disk.SectorCount());
        // a disk that no longer answers has no count
        disk.CloseDevice();
        new File(TestDisks.DIR, "sdjb.img").delete();
        // With the device closed and the image deleted, SectorCount answers 0 instead of failing.
        assertEquals(0, disk.SectorCount());
    }

    @Test
    public void waitRdyEndsWhenLettersAppearOrTimesOutOrAborts() throws Exception
    {
        SCSIChannel channel = TestDisks.Channel(13);
        // Host 13 has no disk, so the wait ends with ataRDYTimeout after 150 ms.
        assertEquals(ATAResult.ataRDYTimeout, channel.WaitRDY(ATADeviceLocation.dlMaster, 150));
        try
        {
            channel.InitializeDisk();
            fail("no letters");
        }
        catch (SCSIDeviceException expected)
        {
        }
        // The abort is set before the wait starts, so the wait reports ataUserAborted instead of a
        // timeout, and the abort flag is cleared once it has been reported.
        channel.AbortCurrentOperation();
        assertEquals(ATAResult.ataUserAborted, channel.WaitRDY(ATADeviceLocation.dlMaster, 5000));
        assertFalse(channel.IsAborted());
        SCSIChannel later = TestDisks.Channel(12);
        // The image for host 12 appears 300 ms later from another thread, so the wait must keep
        // polling and end with ataOk within its 5 s limit; the exception is rethrown unchecked
        // because Runnable cannot throw checked exceptions.
        new Thread(() ->
        {
            try
            {
                Thread.sleep(300);
                TestDisks.Create("jc", 12, 64);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }).start();
        assertEquals(ATAResult.ataOk, later.WaitRDY(ATADeviceLocation.dlMaster, 5000));
    }

    @Test
    public void registeringWritesScanAndDeleteFilesOfTheTree() throws Exception
    {
        TestDisks.Create("jd", 14, 64);
        SCSIChannel channel = TestDisks.BringUp(14);
        SCSIDisk disk = channel.Disk();
        assertTrue(disk.IsRegisteredInOS());
        channel.RegisterInLinux();
        // Registering writes "0 0 0" to the host's scan file.
        assertEquals("0 0 0", Files.readString(Path.of("/sys/class/scsi_host/host14/scan")).trim());
        disk.OpenDevice();
        // Unregistering closes the device opened just before, leaving id -1, and writes "1" to the
        // device's delete file.
        disk.UnregisterInOS();
        assertEquals(-1, disk.OpenedDeviceId());
        assertEquals("1", Files.readString(Path.of("/sys/class/scsi_device/14:0:0:0/device/delete")).trim());
        // Writing the delete file alone does not end registration: the disk counts as registered
        // until the test removes the scsi_device entry itself.
        Files.delete(Path.of("/sys/class/scsi_device/14:0:0:0/device/delete"));
        Files.delete(Path.of("/sys/class/scsi_device/14:0:0:0/device/vendor"));
        Files.delete(Path.of("/sys/class/scsi_device/14:0:0:0/device"));
        Files.delete(Path.of("/sys/class/scsi_device/14:0:0:0"));
        assertFalse(disk.IsRegisteredInOS());
    }

    @Test
    public void ahciChannelBringsUpSourceDiskAndUpdatesItInPlace() throws Exception
    {
        // Recreates disk "b" on host 1, so this test does not depend on another test's setup.
        TestDisks.Create("b", 1, 4096, "model=SOURCE DISK");
        AHCIController controller = new AHCIController(0xF7E1A000L);
        AHCIChannel channel = new AHCIChannel(controller, 1, "Host1");
        channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0));
        controller.Channels().add(channel);
        // FindSourceDisk builds the AHCIDisk for port 1 even though the channel's master is an
        // ATAUnknownDevice.
        AHCIDisk disk = controller.FindSourceDisk();
        disk.Identify();
        assertEquals("SOURCE DISK", disk.Model());
        assertEquals(4096, disk.SectorCount());
        controller.Channel(0).InitializeDisk();
        // InitializeDisk keeps that same object as the channel's device instead of replacing it.
        assertSame(disk, controller.Channel(0).Device());
        controller.Close();
    }

    @Test
    public void ahciChannelOnUnknownPortRegistersItAndKeepsTheSlot() throws Exception
    {
        // Only the host folder exists, with no disk behind it.
        new File("/sys/class/scsi_host/host3").mkdirs();
        AHCIController controller = new AHCIController(0xF7E1A000L);
        AHCIChannel channel = new AHCIChannel(controller, 3, "Host3");
        channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0));
        channel.InitializeDisk();
        // With no disk to find, InitializeDisk still writes the scan request and leaves the
        // ATAUnknownDevice in the master slot.
        assertEquals("0 0 0", Files.readString(Path.of("/sys/class/scsi_host/host3/scan")).trim());
        assertTrue(channel.Device() instanceof ATAUnknownDevice);
        controller.Close();
    }
}
