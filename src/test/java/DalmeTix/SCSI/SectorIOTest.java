/*
 * Checks sector I/O against the image files. Data written through a SCSIDisk or ATAPassThroughDisk
 * must appear at lba × 512 in the image, reads must match the image, and reads, writes, verifies
 * or trims past the last sector must fail. The Image helper opens the same file the disk uses, so
 * tests seed or inspect the image directly around disk calls. ATA disks sit on port 7 and SCSI
 * disks on port 6, and each test uses its own letters so images never overlap.
 */
package DalmeTix.SCSI;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IDERegister;
import DalmeTix.TestDisks;

import Common.Block;
import Common.Buffers.CopyBuffer;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import static Common.Enums.ATAResult.*;
import static Common.Enums.SCSIResult.*;
import static DalmeTix.Enums.DataDirection.*;
import static DalmeTix.Enums.IOMode.DMA;
import static dalmetix.Enums.ATADeviceLocation.dlMaster;
import static org.junit.Assert.*;

/**
 * Sector reads, writes, verification, trimming and custom ATA commands.
 */
public class SectorIOTest
{
    /**
     * Random content, 512 bytes per sector, so a match cannot come from zeroed or leftover bytes.
     */
    public static byte[] Data(int sectors)
    {
        byte[] data = new byte[sectors * 512];
        new Random().nextBytes(data);
        return data;
    }

    /** Writes data to the image at lba, or with null data reads sectors from it. */
    public static byte[] Image(String letters, long lba, int sectors, byte[] data) throws Exception
    {
        // Opening read-write lets one helper serve both directions; seeking to lba × 512 matches
        // the 512-byte sectors the images are sized in.
        try (RandomAccessFile file = new RandomAccessFile(new File(TestDisks.DIR, "sd" + letters + ".img"), "rw"))
        {
            file.seek(lba * 512);
            if (data == null)
            {
                // readFully throws instead of returning short data when the range runs past the
                // end of the image.
                file.readFully(data = new byte[sectors * 512]);
            }
            else
            {
                file.write(data);
            }
            return data;
        }
    }

    /**
     * Every ATA disk in these tests is identified before the test uses it.
     */
    private static ATAPassThroughDisk Ata(String letters, long sectors) throws Exception
    {
        TestDisks.Create(letters, 7, sectors);
        ATAPassThroughDisk disk = new ATAPassThroughDisk(TestDisks.Channel(7), letters, 7);
        assertTrue(disk.Identify().OK());
        return disk;
    }

    private static SCSIDisk Scsi(String letters, long sectors) throws Exception
    {
        // The vendor setting makes the image a plain SCSI disk on port 6.
        TestDisks.Create(letters, 6, sectors, "vendor=ACME");
        return new SCSIDisk(TestDisks.Channel(6), letters, 6);
    }

    @Test
    public void writtenSectorsReachTheImageAndReadBack() throws Exception
    {
        SCSIDisk disk = Scsi("ka", 64);
        byte[] data = Data(3);
        assertTrue(disk.WriteSectors(data, 5, 3).OK());
        assertArrayEquals(data, Image("ka", 5, 3, null));
        // 2048 bytes is exactly the 4 sectors written from the buffer.
        CopyBuffer buffer = new CopyBuffer(2048);
        buffer.FillByteBuffer(data = Data(4));
        assertTrue(disk.WriteSectors(buffer, 8, 4).OK());
        assertArrayEquals(data, Image("ka", 8, 4, null));
        // A new channel, so the data is not what the writes left in the channel's buffer
        disk = new SCSIDisk(TestDisks.Channel(6), "ka", 6);
        // Seven sectors from LBA 5 span both writes: 5-7 and 8-11.
        assertArrayEquals(Image("ka", 5, 7, null), disk.ReadSectorsTimeout(5, 7, DMA, 20000).Bytes());
    }

    @Test
    public void passThroughWritesGoInChunksAndFailPastTheEnd() throws Exception
    {
        // On 3000 sectors, 2500 from LBA 100 end at 2599 and fit, while 2500 from LBA 1000 would
        // end at 3499 and do not, so DoWriteSectors returns -1.
        ATAPassThroughDisk disk = Ata("kb", 3000);
        byte[] data = Data(2500);
        assertTrue(disk.WriteSectors(data, 100, 2500).OK());
        assertArrayEquals(data, Image("kb", 100, 2500, null));
        // The first chunk fits, the second does not
        assertEquals(-1, disk.DoWriteSectors(disk.SCSIChannel().CopyBuffer().ByteBuffer(), disk.OpenDevice(), true, 1000, 2500, 512));
    }

    @Test
    public void failuresGiveErrorResultsAndTheErrorStatus() throws Exception
    {
        SCSIDisk disk = Scsi("kc", 16);
        // Sectors 15 and 16 of a 16-sector disk: the second is past the end, so the read fails and
        // the channel's ir7 register reads 1.
        assertEquals(scsiError, disk.ReadSectorsTimeout(15, 2, DMA, 20000).SCSIResult());
        assertEquals(1, disk.Channel().ReadB(IDERegister.ir7));
        // No image: the open gives -1
        new File(TestDisks.DIR, "sdkz.img").delete();
        disk = new SCSIDisk(TestDisks.Channel(6), "kz", 6);
        // The same missing image gives scsiError for both write and read on a plain SCSIDisk, but
        // scsiLinuxDeviceDisabled on the pass-through class.
        assertEquals(scsiError, disk.WriteSectors(new byte[512], 0, 1).SCSIResult());
        assertEquals(1, disk.Channel().ReadB(IDERegister.ir7));
        assertEquals(scsiError, disk.ReadSectorsTimeout(0, 1, DMA, 20000).SCSIResult());
        disk = new ATAPassThroughDisk(TestDisks.Channel(6), "kz", 6);
        assertEquals(scsiLinuxDeviceDisabled, disk.ReadSectorsTimeout(0, 1, DMA, 20000).SCSIResult());
    }

    @Test
    public void verifyPassesUpToTheLastSectorOnly() throws Exception
    {
        ATAPassThroughDisk ata = Ata("ke", 100);
        // Ten sectors from 90 end at 99, the last sector of a 100-sector disk. From 91 they would
        // need sector 100, so the verify fails with ataERR.
        assertEquals(ataOk, ata.ReadVerifyLBA28(dlMaster, 90, (short)10, 0).ATAResult());
        assertEquals(ataERR, ata.ReadVerifyLBA28(dlMaster, 91, (short)10, 0).ATAResult());
        // The LBA48 form is checked on both disk classes with the same bounds.
        for (ATADisk disk : new ATADisk[] { Scsi("kd", 100), ata })
        {
            assertEquals(ataOk, disk.ReadVerifyLBA48(dlMaster, 90, (short)10, 20000).ATAResult());
            assertEquals(ataERR, disk.ReadVerifyLBA48(dlMaster, 91, (short)10, 20000).ATAResult());
        }
    }

    @Test
    public void trimZeroesRangesOfAtMost65535Sectors() throws Exception
    {
        ATAPassThroughDisk disk = Ata("kf", 140000);
        // The LBAs sit on both sides of each range edge: 99/100 at the start, 65634/65635 where a
        // first 65535-sector range would end, and 70099/70100 at the end.
        long[] lbas = { 99, 100, 65634, 65635, 70099, 70100 };
        byte[] data = Data(1);
        for (long lba : lbas)
        {
            Image("kf", lba, 1, data);
        }
        // Block(100, 70000) covers 100-70099. Because 70000 exceeds 65535, it needs two ranges:
        // 65535 sectors (100-65634) and 4465 sectors (65635-70099).
        assertTrue(disk.Trim(new Block(100, 70000)).OK());
        for (long lba : lbas)
        {
            // Only sectors inside the block are zeroed; their neighbours keep the random data.
            assertArrayEquals(lba >= 100 && lba < 70100 ? new byte[512] : data, Image("kf", lba, 1, null));
        }
        // 139990 + 20 passes the 140000-sector end, so the trim fails.
        assertFalse(disk.Trim(new Block(139990, 20)).OK());
    }

    @Test
    public void customCommandsMoveDataInOutOrNone() throws Exception
    {
        ATAPassThroughDisk disk = Ata("kg", 64);
        // Seeds two random sectors at LBA 7 and keeps them to compare with what command 0x20 reads
        // back.
        byte[] data = Image("kg", 7, 2, Data(2));
        assertArrayEquals(data, disk.ProcessCustomCommand(0x20, 0, 7, 2, null, ddIn).Bytes());
        // Arguments run command, feature, LBA, count, data, direction; with ddOut the given data
        // is written, here to LBA 20.
        assertTrue(disk.ProcessCustomCommand(0x30, 0, 20, 2, data = Data(2), ddOut).OK());
        assertArrayEquals(data, Image("kg", 20, 2, null));
        // Bit 0x20 of byte 170 in the 0xEC identify data is set before command 0xEF with feature
        // 0x82 and reads 0 after it.
        assertEquals(0x20, disk.ProcessCustomCommand(0xEC, 0, 0, 1, null, ddIn).Bytes()[170] & 0x20);
        assertTrue(disk.ProcessCustomCommand(0xEF, 0x82, 0, 0, null, ddNone).OK());
        assertEquals(0, disk.ProcessCustomCommand(0xEC, 0, 0, 1, null, ddIn).Bytes()[170] & 0x20);
    }
}
