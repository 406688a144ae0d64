/*
 * Checks ATA feature commands of ATAPassThroughDisk against disk images on host 8: host protected
 * area, device configuration overlay, security lock, unlock and erase, SMART status and
 * self-tests, and the write-cache switch. Disk creates an image with the given sector count and
 * settings, builds the disk on that host and requires IDENTIFY to succeed before returning it.
 * After each change the tests call Identify again before reading the sector count or IDENTIFY
 * words.
 */
package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;
import DalmeTix.TestDisks;

import Common.Enums.SCSIResult;
import Common.Result;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * HPA, DCO, security, SMART and write cache of a disk behind SAT ATA PASS-THROUGH (port 8).
 */
public class AtaFeaturesTest
{
    private static ATAPassThroughDisk Disk(String letters, long sectors, String... settings) throws Exception
    {
        TestDisks.Create(letters, 8, sectors, settings);
        ATAPassThroughDisk disk = new ATAPassThroughDisk(TestDisks.Channel(8), letters, 8);
        assertTrue(disk.Identify().OK());
        return disk;
    }

    private static long DcoMax(ATAPassThroughDisk disk)
    {
        // Reads the overlay sector and parses its maximum LBA; for an untouched 2000-sector disk
        // this is 1999.
        return new DeviceConfigurationIdentifySector(disk.ReadDeviceConfigurationOverlay().Bytes()).MaxLBA();
    }

    private static int SelfTest(ATAPassThroughDisk disk)
    {
        // Sends a custom inbound command for one sector and returns byte 2 of the data, masked to
        // 0..255; the self-test checks compare it with the code they expect.
        return disk.ProcessCustomCommand(0xB0, 0xD5, 0xC24F06, 1, null, DataDirection.ddIn).Bytes()[2] & 0xFF;
    }

    @Test
    public void hpaLimitsIdentifyUntilRestored() throws Exception
    {
        ATAPassThroughDisk disk = Disk("ta", 2000);
        // The max address is the last usable LBA, so 999 leaves 1000 sectors, while the native
        // maximum stays at the image's last LBA, 1999, until RestoreHpa.
        assertTrue(disk.SetMaxAddressExt(999, false).OK());
        disk.Identify();
        assertEquals(1000L, disk.SectorCount());
        assertEquals(1999L, disk.ReadNativeMaxAddressExt().Number());
        assertTrue(disk.RestoreHpa().OK());
        disk.Identify();
        assertEquals(2000L, disk.SectorCount());
    }

    @Test
    public void lba28HpaCarriesBits27To24InTheDeviceRegister() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tb", 20000000);
        // 17,000,000 is 0x1036640, so bits 27 to 24 hold 1; without them the limit would be
        // 0x036640 = 222,784 and the count could not be 17,000,001.
        assertTrue(disk.SetMaxAddress(17000000, false).OK());
        disk.Identify();
        assertEquals(17000001L, disk.SectorCount());
        // The native maximum stays 19,999,999, the last LBA of the 20,000,000-sector image.
        assertEquals(19999999L, disk.ReadNativeMaxAddress().Number());
    }

    @Test
    public void dcoSetMovesNativeMaxAndRestoreUndoesIt() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tc", 2000);
        assertEquals(1999L, DcoMax(disk));
        // a blank sector: signature and checksum come from the code
        DeviceConfigurationIdentifySector dco = new DeviceConfigurationIdentifySector(new byte[512]);
        // Bytes 6 and 7 are word 3 of the sector in little-endian order: 0xE7 + 0x03 × 256 = 999,
        // the new maximum LBA.
        dco.Data()[6] = (byte)0xE7;
        dco.Data()[7] = 0x03;
        assertTrue(disk.SetDeviceConfigurationOverlay(dco).OK());
        assertEquals(999L, DcoMax(disk));
        // Setting the overlay moves the native maximum itself, not only the IDENTIFY count; the
        // restore brings back 1999.
        assertEquals(999L, disk.ReadNativeMaxAddressExt().Number());
        disk.Identify();
        assertEquals(1000L, disk.SectorCount());
        assertTrue(disk.RestoreDeviceConfigurationOverlay().OK());
        assertEquals(1999L, disk.ReadNativeMaxAddressExt().Number());
    }

    @Test
    public void eraseTimesComeFromIdentifyElseFromDcoMaximum() throws Exception
    {
        ATAPassThroughDisk disk = Disk("td", 20000000, "erase_time=7");
        // erase_time=7 gives 14 for both normal and enhanced erase, twice the stored value.
        assertEquals(14, disk.SecurityEraseTime());
        assertEquals(14, disk.EnhancedEraseTime());
        TestDisks.Create("td", 8, 20000000); // words 89/90 now zero
        // The HPA at 999,999 makes IDENTIFY report 1,000,000 sectors, while the overlay maximum
        // stays at the full image.
        assertTrue(disk.SetMaxAddressExt(999999, false).OK());
        disk.Identify();
        // 20,000,000 sectors of the DCO maximum at 80 MB/s, not the 1,000,000 of IDENTIFY
        assertEquals(2, disk.SecurityEraseTime());
        assertEquals(2, disk.EnhancedEraseTime());
    }

    @Test
    public void securityLockSetsPasswordAndLevel() throws Exception
    {
        ATAPassThroughDisk disk = Disk("te", 100);
        // Status is 0 with no password; a password set with the last argument false gives 1, and
        // the same call with it true gives 2.
        assertEquals(0L, disk.SecurityStatus().Number());
        assertTrue(disk.SecurityLock("pw", false, false).OK());
        assertEquals(1L, disk.SecurityStatus().Number());
        assertTrue(disk.SecurityLock("pw", false, true).OK());
        assertEquals(2L, disk.SecurityStatus().Number());
        // Setting a password does not lock the disk.
        assertFalse(disk.IsLocked());
    }

    @Test
    public void unlockNeedsTheRightPassword() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tf", 100, "password=secret");
        assertTrue(disk.IsLocked());
        // The password setting makes the image start locked; a wrong password fails and leaves it
        // locked, and after the right one the status is 1.
        assertFalse(disk.SecurityUnlock("wrong", false, false).OK());
        assertTrue(disk.IsLocked());
        assertTrue(disk.SecurityUnlock("secret", false, false).OK());
        assertFalse(disk.IsLocked());
        assertEquals(1L, disk.SecurityStatus().Number());
    }

    @Test
    public void permanentUnlockDisablesAMaximumLevelPassword() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tg", 100, "password=secret", "level=maximum");
        assertEquals(2L, disk.SecurityStatus().Number());
        // With the last argument true, the unlock also removes the password, so the status drops
        // from 2 to 0 instead of staying set as a plain unlock leaves it.
        assertTrue(disk.SecurityUnlock("secret", false, true).OK());
        assertFalse(disk.IsLocked());
        assertEquals(0L, disk.SecurityStatus().Number());
    }

    @Test
    public void securityEraseZeroesTheDisk() throws Exception
    {
        ATAPassThroughDisk disk = Disk("th", 100);
        File image = new File(TestDisks.DIR, "sdth.img");
        assertTrue(disk.SecurityEraseSupported());
        assertTrue(disk.SecurityLock("user", false, false).OK());
        assertTrue(disk.SecurityLock("master", true, false).OK());
        try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
        {
            // Byte 0 of sector 50 (offset 25,600) is marked with 0x5A, so an erase can be seen in
            // the same image file the disk uses.
            file.seek(512 * 50);
            file.write(0x5A);
            // a wrong password leaves the data
            assertFalse(disk.PerformSecurityErase("other", false).OK());
            file.seek(512 * 50);
            assertEquals(0x5A, file.read());
            // The erase succeeds with the master password set earlier and the flag that marks it
            // as master, and it zeroes the marked byte.
            assertTrue(disk.PerformSecurityErase("master", true).OK());
            file.seek(512 * 50);
            assertEquals(0, file.read());
        }
    }

    @Test
    public void lockedDiskIsErasedWithItsPassword() throws Exception
    {
        ATAPassThroughDisk disk = Disk("ti", 100, "password=secret");
        File image = new File(TestDisks.DIR, "sdti.img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
        {
            // Marks offset 0 of the locked image; erasing with the user password zeroes it, and
            // the Identify that follows shows the disk unlocked.
            file.write(0x5A);
            assertTrue(disk.PerformSecurityErase("secret", false).OK());
            file.seek(0);
            assertEquals(0, file.read());
        }
        disk.Identify();
        assertFalse(disk.IsLocked());
    }

    @Test
    public void smartStatusReportsThresholdExceeded() throws Exception
    {
        assertEquals("SMART status: OK", Disk("tj", 100).SmartStatus().Text());
        // A failing SMART status comes back as scsiError together with the threshold text.
        Result failing = Disk("tk", 100, "smart=fail").SmartStatus();
        assertEquals(SCSIResult.scsiError, failing.SCSIResult());
        assertEquals("SMART status: Threshold exceeded", failing.Text());
    }

    @Test
    public void smartTestSendsTheMappedSubcommand() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tl", 100);
        assertTrue(disk.SmartTest(true, (byte)2).OK());
        // Expected codes: (true, 2) gives 0x82 and (false, 1) gives 0x01, so for these codes the
        // flag adds 0x80; code 0 gives 0x7F and code 5 gives 0x00 with the flag set.
        assertEquals(0x82, SelfTest(disk));
        disk.SmartTest(false, (byte)1);
        assertEquals(0x01, SelfTest(disk));
        disk.SmartTest(true, (byte)0);
        assertEquals(0x7F, SelfTest(disk));
        disk.SmartTest(true, (byte)5);
        assertEquals(0x00, SelfTest(disk));
    }

    @Test(expected = IllegalArgumentException.class)
    public void smartTestRejectsCodesAbove5() throws Exception
    {
        // No image is created for this call: code 6 must be rejected with
        // IllegalArgumentException.
        new ATAPassThroughDisk(TestDisks.Channel(8), "tl", 8).SmartTest(false, (byte)6);
    }

    @Test
    public void switchSmartTurnsSmartOffAndOn() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tm", 100);
        assertTrue(disk.SwitchSmart(false).OK());
        disk.Identify();
        // Byte 170 is the low byte of IDENTIFY word 85 (2 × 85); bit 0x01 follows the SMART
        // switch, and SmartStatus fails while SMART is off.
        assertEquals(0, disk.IdentifyData()[170] & 0x01);
        assertFalse(disk.SmartStatus().OK());
        assertTrue(disk.SwitchSmart(true).OK());
        disk.Identify();
        assertEquals(1, disk.IdentifyData()[170] & 0x01);
        assertTrue(disk.SmartStatus().OK());
    }

    @Test
    public void switchWriteCacheFollowsIdentifyWord85() throws Exception
    {
        ATAPassThroughDisk disk = Disk("tn", 100);
        assertTrue(disk.SwitchWriteCache(false).OK());
        disk.Identify();
        // Bit 0x20 of the same byte follows the write-cache switch.
        assertEquals(0, disk.IdentifyData()[170] & 0x20);
        assertTrue(disk.SwitchWriteCache(true).OK());
        disk.Identify();
        assertEquals(0x20, disk.IdentifyData()[170] & 0x20);
    }
}
