/*
 * Runs the SCSI sector read and write commands against disk image files and checks the results
 * they report, including how the GPIO board's power and write-protect state changes them. Board
 * writes the file named by GPIO_STUB_SETTINGS before TestBoard.Fresh initializes the board, so the
 * settings are in place when the board is read. Disk creates an image on host 6 with vendor ACME
 * before it builds the SCSIDisk. Read and Write run a command on the calling thread and unwrap its
 * result.
 */
package DalmeTix.Commands;

import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.GPIO.TestBoard;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.TestDisks;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static Common.Enums.SCSIResult.*;
import static DalmeTix.Enums.IOMode.DMA;
import static DalmeTix.SCSI.SectorIOTest.Data;
import static DalmeTix.SCSI.SectorIOTest.Image;
import static org.junit.Assert.*;

/**
 * The sector read and write commands, with the GPIO board's power and write protection.
 */
public class SectorCommandsTest
{
    private static GPIOMediator Board(String settings) throws Exception
    {
        Files.writeString(Path.of(System.getenv("GPIO_STUB_SETTINGS")), settings);
        return TestBoard.Fresh();
    }

    /** A channel of a controller without a source port: a target. */
    private static SCSIChannel Target()
    {
        return new SCSIChannel(new HDDController("", "", false), 6, "");
    }

    private static SCSIDisk Disk(String letters, SCSIChannel channel) throws Exception
    {
        TestDisks.Create(letters, 6, 64, "vendor=ACME");
        return new SCSIDisk(channel, letters, 6);
    }

    private static CopyBuffer Read(SCSIDisk disk, long lba, int count)
    {
        // Reads count sectors of 512 bytes from lba in DMA mode; run() is called directly, so the
        // result is ready when it returns.
        ScsiReadSectorsCommand command = new ScsiReadSectorsCommand(disk, lba, count, 512, DMA);
        command.run();
        return (CopyBuffer)command.Result();
    }

    private static SCSIResult Write(SCSIDisk disk, byte[] data, long lba)
    {
        // The sector count comes from the array length, so 1024 bytes write 2 sectors.
        ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(disk, data, lba, data.length / 512, 512);
        command.run();
        return ((SCSIResultWithData)command.Result()).SCSIResult();
    }

    @Test
    public void readCommandReadsTheImageIntoManagedBuffers() throws Exception
    {
        SCSIDisk disk = Disk("km", TestDisks.Channel(6));
        byte[] data = Image("km", 4, 4, Data(4));
        // Nothing frees the buffers, so the manager runs out of its 8 and must free them
        for (int i = 0; i < 9; i++)
        {
            CopyBuffer buffer = Read(disk, 4, 4);
            assertEquals(scsiOk, buffer.Result().SCSIResult());
            assertTrue(buffer.Result().LongResult() > 0);
            byte[] read = new byte[data.length];
            // After the copy is taken, zeros are written back into the managed buffer, so a later
            // read that gets the same buffer cannot pass on old data it failed to overwrite.
            buffer.ByteBuffer().get(0, read).put(0, new byte[data.length]);
            assertArrayEquals(data, read);
        }
        // LBA 63 plus 2 sectors runs past the 64-sector image, so the read fails; register 1 then
        // holds 0x10 and register 7 holds 1.
        assertEquals(scsiError, Read(disk, 63, 2).Result().SCSIResult());
        assertEquals(0x10, disk.Channel().ReadB(IDERegister.ir1));
        assertEquals(1, disk.Channel().ReadB(IDERegister.ir7));
        // each read closes what it opened
        assertEquals(-1, disk.OpenedDeviceId());
        // a failed native call is no timeout
        assertEquals(scsiLinuxDeviceDisabled, Read(disk, -1, 1).Result().SCSIResult());
    }

    @Test
    public void readErrorStatusIsNotTheStatusOfALaterWrite() throws Exception
    {
        SCSIDisk disk = Disk("kn", TestDisks.Channel(6));
        assertEquals(scsiError, Read(disk, 63, 2).Result().SCSIResult());
        // The write that follows a failed read must report scsiOk, so error state left in the
        // registers by the read is not taken as the write's status.
        assertEquals(scsiOk, Write(disk, Data(1), 0));
    }

    @Test
    public void unopenableDiskOnAPoweredPortIsDisabled() throws Exception
    {
        GPIOMediator gpio = Board("present=1\n");
        gpio.SetSourceDevicePower(true);
        gpio.SetTargetDevicePower(true);
        // The image is deleted while both ports are powered, so the read gets past the power check
        // to the device open; both the source channel and the target channel report
        // scsiLinuxDeviceDisabled.
        new File(TestDisks.DIR, "sdkz.img").delete();
        for (SCSIChannel channel : new SCSIChannel[] { TestDisks.Channel(6), Target() })
        {
            assertEquals(scsiLinuxDeviceDisabled, Read(new SCSIDisk(channel, "kz", 6), 0, 1).Result().SCSIResult());
        }
        // Fresh starts the board again with all power off, so the power switched on here does not
        // carry into other tests.
        TestBoard.Fresh();
    }

    @Test
    public void writeCommandWritesAllButAProtectedSource() throws Exception
    {
        SCSIDisk source = Disk("ko", TestDisks.Channel(6));
        SCSIDisk target = Disk("kp", Target());
        byte[] data = Data(2);
        try
        {
            Board("write_protect=1\n");
            byte[] kept = Image("ko", 2, 2, null);
            // With write_protect=1, the write to the source returns Postponed and leaves the two
            // sectors at LBA 2 as they were, while the target on the controller without a source
            // port is still written.
            assertEquals(Postponed, Write(source, data, 2));
            assertArrayEquals(kept, Image("ko", 2, 2, null));
            assertEquals(scsiOk, Write(target, data, 2));
            assertArrayEquals(data, Image("kp", 2, 2, null));
        }
        finally
        {
            // This is restored in finally so that a failed assertion does not leave write
            // protection on for later tests.
            Board("present=1\n");
        }
        assertEquals(scsiOk, Write(source, data, 2));
        assertArrayEquals(data, Image("ko", 2, 2, null));
        // a transfer larger than the buffer fails with its exception
        ScsiWriteSectorsCommand tooLarge = new ScsiWriteSectorsCommand(source, new byte[512], 0, 4097, 512);
        tooLarge.run();
        assertTrue(((SCSIResultWithData)tooLarge.Result()).Exception() instanceof UnsupportedOperationException);
    }
}
