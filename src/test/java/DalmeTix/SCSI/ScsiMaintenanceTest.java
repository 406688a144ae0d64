/*
 * Exercises a plain SCSI disk on port 9 and two ATA pass-through disks: spin control, LOG SENSE
 * and LOG SELECT, self-test codes read back from log page 0x10, diagnostics, sense data after a
 * failed command, and FORMAT UNIT on the backing image. Each test makes its own image under its
 * own letters through TestDisks, so tests share no disk state. The last two tests reach the
 * smartctl, sdparm and sg_reassign jobs only through their failure results and through the text
 * mapping of CheckSmartEnabled.
 */
package DalmeTix.SCSI;

import DalmeTix.TestDisks;

import Common.Enums.SCSIResult;
import Common.Result;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * SCSI maintenance commands and self-tests of a plain SCSI disk, and the jobs that run smartctl,
 * sdparm and sg_reassign (no /dev node exists for the stand-in disks).
 */
public class ScsiMaintenanceTest
{
    /**
     * Builds the SCSIDisk straight on a new channel without BringUp; the vendor setting makes the
     * image answer as a plain SCSI disk.
     */
    private static SCSIDisk Disk(String letters) throws Exception
    {
        TestDisks.Create(letters, 9, 64, "vendor=ACME");
        return new SCSIDisk(TestDisks.Channel(9), letters, 9);
    }

    /**
     * Reads 12 bytes of log page 0x10 and keeps the top three bits of byte 8, the first entry's
     * self-test code; for example 0xC0 gives 6 and 0x00 gives 0.
     */
    private static int SelfTestCode(SCSIDisk disk)
    {
        return (disk.ScsiLogSense((byte)0x10, (byte)0, 12).Bytes()[8] & 0xFF) >> 5;
    }

    @Test
    public void broughtUpPlainDiskStopsAndRefusesSpinUp() throws Exception
    {
        TestDisks.Create("sa", 9, 64, "vendor=ACME");
        // BringUp picks the disk class from the port, and with a vendor set it must yield a plain
        // SCSIDisk rather than the pass-through class.
        SCSIDisk disk = TestDisks.BringUp(9).Disk();
        assertFalse(disk instanceof ATAPassThroughDisk);
        assertTrue(disk.ScsiTestUnitReady().OK());
        assertTrue(disk.SpinDown().OK());
        // After SpinDown, TEST UNIT READY fails with scsiError, which is how the stopped state
        // shows.
        assertEquals(SCSIResult.scsiError, disk.ScsiTestUnitReady().SCSIResult());
        // no identify data: refused without a command, so the disk stays stopped
        assertEquals(SCSIResult.scsiAborted, disk.SpinUp().SCSIResult());
        assertFalse(disk.ScsiTestUnitReady().OK());
    }

    @Test
    public void spinUpIsRefusedWhileLocked() throws Exception
    {
        // "host=" leaves these ATA disks out of port 9's sysfs tree, whose vendor BringUp reads
        TestDisks.Create("sg", 9, 64, "host=", "password=pw");
        TestDisks.Create("sh", 9, 64, "host=");
        ATAPassThroughDisk locked = new ATAPassThroughDisk(TestDisks.Channel(9), "sg", 9);
        ATAPassThroughDisk open = new ATAPassThroughDisk(TestDisks.Channel(9), "sh", 9);
        for (ATAPassThroughDisk disk : new ATAPassThroughDisk[] { locked, open })
        {
            // Identify runs first because, as the plain disk above shows, SpinUp is refused
            // without identify data; that leaves the password as the only difference between the
            // two disks.
            assertTrue(disk.Identify().OK());
            assertTrue(disk.SpinDown().OK());
        }
        // The locked disk aborts SpinUp and stays stopped, while the open one, given the same
        // steps, becomes ready.
        assertEquals(SCSIResult.scsiAborted, locked.SpinUp().SCSIResult());
        assertFalse(locked.ScsiTestUnitReady().OK());
        assertTrue(open.SpinUp().OK());
        assertTrue(open.ScsiTestUnitReady().OK());
    }

    @Test
    public void logSenseAsksForTheKnownOrTheReportedLength() throws Exception
    {
        SCSIDisk disk = Disk("sb");
        // A length passed by the caller is requested as is. 16 bytes come back, with the page code
        // in byte 0 and a page length of 12 (16 minus the 4-byte header) in byte 3.
        Result known = disk.ScsiLogSense((byte)0x0D, (byte)0, 16);
        assertTrue(known.OK());
        assertEquals(16, known.Bytes().length);
        assertEquals(0x0D, known.Bytes()[0]);
        assertEquals(12, known.Bytes()[3]);
        // header first: page length 7 + 4, rounded up to even
        assertEquals(12, disk.ScsiLogSense((byte)0x2F, (byte)0, 0).Bytes().length);
        // Page 0x0F asked with length 0 comes back OK at 252 bytes rather than as a header alone.
        Result empty = disk.ScsiLogSense((byte)0x0F, (byte)0, 0);
        assertTrue(empty.OK());
        assertEquals(252, empty.Bytes().length);
    }

    @Test
    public void logSelectWithPcrClearsSelfTestResults() throws Exception
    {
        SCSIDisk disk = Disk("sc");
        // SmartTest(false, true) records code 2. LOG SELECT with the first flag false leaves it,
        // and the same call with the flag true makes the entry read 0.
        assertTrue(disk.SmartTest(false, true).OK());
        assertTrue(disk.ScsiLogSelect(false, false, (byte)1, (byte)0x10, (byte)0).OK());
        assertEquals(2, SelfTestCode(disk));
        assertTrue(disk.ScsiLogSelect(true, false, (byte)1, (byte)0x10, (byte)0).OK());
        assertEquals(0, SelfTestCode(disk));
    }

    @Test
    public void selfTestsSendTheirCodes() throws Exception
    {
        SCSIDisk disk = Disk("sd");
        // The flags map to codes as 4 for the first plus 2 or 1 for the second: (true, true) gives
        // 6, (true, false) 5, (false, false) 1, and (false, true) 2 in the test above.
        assertTrue(disk.SmartTest(true, true).OK());
        assertEquals(6, SelfTestCode(disk));
        disk.SmartTest(true, false);
        assertEquals(5, SelfTestCode(disk));
        disk.SmartTest(false, false);
        assertEquals(1, SelfTestCode(disk));
        // A positive code is sent as is and recorded, here 2.
        assertTrue(disk.ScsiSendDiagnostic((byte)2).OK());
        assertEquals(2, SelfTestCode(disk));
        // -1 is the default self-test and 0 the default function, not a code: nothing recorded
        assertTrue(disk.ScsiSendDiagnostic((byte)-1).OK());
        assertTrue(disk.ScsiSendDiagnostic((byte)0).OK());
        assertEquals(2, SelfTestCode(disk));
        // -2 sends the 8-byte page that the command announces
        assertTrue(disk.ScsiSendDiagnostic((byte)-2).OK());
    }

    @Test
    public void receiveDiagnosticAsks252Bytes() throws Exception
    {
        // RECEIVE DIAGNOSTIC RESULTS always asks 252 bytes here, whatever page comes back; byte 3
        // of this answer reads 1.
        Result result = Disk("se").ScsiReceiveDiagnostic((byte)0, (byte)0);
        assertTrue(result.OK());
        assertEquals(252, result.Bytes().length);
        assertEquals(1, result.Bytes()[3]);
    }

    @Test
    public void requestSenseAndLastResultFollowAFailedCommand() throws Exception
    {
        SCSIDisk disk = Disk("sf");
        // a page code (byte 2) is refused
        Result failed = disk.ScsiReceiveDiagnostic((byte)1, (byte)0x40);
        assertEquals(SCSIResult.scsiError, failed.SCSIResult());
        assertEquals(0x05, failed.SenseBuffer()[2]);
        assertSame(failed, disk.LastCommandResult());
        // REQUEST SENSE returns the 18-byte fixed-format sense of that failure, key 0x05 and
        // additional sense code 0x24 in byte 12. The second call already reads key 0, so the
        // pending sense is handed out once.
        Result sense = disk.ScsiRequestSense();
        assertEquals(18, sense.Bytes().length);
        assertEquals(0x05, sense.Bytes()[2]);
        assertEquals(0x24, sense.Bytes()[12]);
        assertEquals(0, disk.ScsiRequestSense().Bytes()[2]);
        // Clearing replaces the stored failure with an OK result.
        disk.ClearLastCommandResult();
        assertTrue(disk.LastCommandResult().OK());
    }

    @Test
    public void formatUnitZeroesTheImageUnlessFmtpinfoIsSet() throws Exception
    {
        // A marker byte at offset 5000, inside sector 9, shows whether the format touched the
        // data.
        SCSIDisk disk = Disk("si");
        File image = new File(TestDisks.DIR, "sdsi.img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
        {
            file.seek(5000);
            file.write(0x5A);
        }
        // With the first argument 1 the format is refused and the marker survives. With 0 it
        // succeeds, zeroes the data and keeps the image at 64 sectors of 512 bytes.
        assertEquals(SCSIResult.scsiError, disk.ScsiFormatUnit((byte)1, false, true, true, (byte)0).SCSIResult());
        assertEquals(0x5A, Files.readAllBytes(image.toPath())[5000]);
        assertTrue(disk.ScsiFormatUnit((byte)0, false, true, true, (byte)0).OK());
        assertEquals(0, Files.readAllBytes(image.toPath())[5000]);
        assertEquals(64 * 512, image.length());
    }

    @Test
    public void toolJobsFailWithoutTheDevice()
    {
        // No image or bring-up here. Each job below that needs the device fails; SwitchWriteCache
        // is the exception.
        SCSIDisk disk = new SCSIDisk(TestDisks.Channel(9), "sj", 9);
        assertFalse(disk.SmartStatus().OK());
        // A failed ReadSmart carries empty text, while Reassign's failure text names sg_reassign.
        Result smart = disk.ReadSmart();
        assertFalse(smart.OK());
        assertEquals("", smart.Text());
        assertFalse(disk.SmartErrors().OK());
        assertFalse(disk.SwitchSmart(true).OK());
        // sdparm's answer is not parsed
        assertTrue(disk.SwitchWriteCache(true).OK());
        Result reassign = disk.Reassign(100);
        assertFalse(reassign.OK());
        assertTrue(reassign.Text().contains("sg_reassign"));
        assertFalse(disk.PList().OK());
        assertFalse(disk.GList().OK());
    }

    @Test
    public void smartctlTextsMapToResults()
    {
        SCSIDisk disk = new SCSIDisk(TestDisks.Channel(9), "sj", 9);
        // The mapping traced by this test: a no-support message and "SMART Disabled" give failures
        // with fixed texts, and a failed open gives a failure with empty text. A health report
        // comes back OK with the output unchanged as its text.
        Result unsupported = disk.CheckSmartEnabled("Device does not support SMART");
        assertFalse(unsupported.OK());
        assertEquals("Smart unsupported", unsupported.Text());
        Result disabled = disk.CheckSmartEnabled("SMART support is: Available\nSMART Disabled. Use option -s");
        assertFalse(disabled.OK());
        assertEquals("Smart disabled", disabled.Text());
        Result missing = disk.CheckSmartEnabled("Smartctl open device: /dev/sdsj failed: No such device");
        assertFalse(missing.OK());
        assertEquals("", missing.Text());
        String report = "SMART Health Status: OK\n";
        Result ok = disk.CheckSmartEnabled(report);
        assertTrue(ok.OK());
        assertEquals(report, ok.Text());
    }
}
