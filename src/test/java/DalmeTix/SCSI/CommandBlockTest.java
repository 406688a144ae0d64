/*
 * Checks byte by byte the 16-byte blocks that SCSIChannel's Create methods build from a command,
 * direction, LBA and count, and the direction and LBA28 rules that ATACommands derives from a
 * command and feature byte.
 */
package DalmeTix.SCSI;

import DalmeTix.ATACommands;
import DalmeTix.Enums.DataDirection;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The 16-byte SAT ATA PASS-THROUGH blocks that SCSIChannel builds, and ATACommands' rules.
 */
public class CommandBlockTest
{
    @Test
    public void lba48DmaInBlockCarriesEveryRegister()
    {
        // Traced: byte 1 is protocol 10 shifted left one plus the extend bit. The count 0x1234
        // goes high byte first into bytes 5 and 6. LBA 0xA1B2C3D4E5F6 fills bytes 7, 9 and 11 with
        // bits 31-24, 39-32 and 47-40 (0xC3, 0xB2, 0xA1). Bytes 8, 10 and 12 get bits 7-0, 15-8
        // and 23-16 (0xF6, 0xE5, 0xD4).
        byte[] cdb = SCSIChannel.Create48BitCommand((byte)0x25, DataDirection.ddIn, true, 0x0000A1B2C3D4E5F6L, 0x1234);
        assertArrayEquals(new byte[] { (byte)0x85, (10 << 1) | 1, 0x2E, 0, 0, 0x12, 0x34,
                (byte)0xC3, (byte)0xF6, (byte)0xB2, (byte)0xE5, (byte)0xA1, (byte)0xD4, (byte)0xE0, 0x25, 0 }, cdb);
    }

    @Test
    public void lba28PutsBits27To24InTheDeviceByte()
    {
        // The 28-bit form has no extend bit. Bits 27-24 of LBA 0x01234567 (value 1) are ORed into
        // device byte 0xE0, giving 0xE1. Byte 2 is 0x26 for data out, against 0x2E for data in.
        byte[] cdb = SCSIChannel.Create28BitCommand((byte)0xCA, DataDirection.ddOut, true, 0x01234567L, 8);
        assertEquals(11 << 1, cdb[1]);
        assertEquals(0x26, cdb[2]);
        assertEquals((byte)0xE1, cdb[13]);
        assertArrayEquals(new byte[] { 0x67, 0x45, 0x23 }, new byte[] { cdb[8], cdb[10], cdb[12] });
    }

    @Test
    public void pioAndNoDataProtocols()
    {
        byte[] in = SCSIChannel.Create48BitCommand((byte)0xB1, 0xC2, DataDirection.ddIn, 1);
        assertEquals((4 << 1) | 1, in[1]);
        assertEquals((byte)0xC2, in[4]);
        byte[] out = SCSIChannel.Create28BitCommand((byte)0x30, DataDirection.ddOut, 1);
        assertEquals(5 << 1, out[1]);
        assertEquals(0x26, out[2]);
        // With no data the protocol is 3 and byte 2 keeps only 0x20.
        byte[] none = SCSIChannel.Create28BitCommand((byte)0xE7);
        assertEquals(3 << 1, none[1]);
        assertEquals(0x20, none[2]);
    }

    @Test
    public void callersDeviceByteReplacesTheComputedOne()
    {
        // LBA 0x0F000000 would put 0xF into the computed device byte; the passed 0xA0 is used
        // instead.
        byte[] cdb = SCSIChannel.CreateATACommandBlock((byte)0x20, 0, DataDirection.ddIn, 0x0F000000L, 1, false, (byte)0xA0);
        assertEquals((byte)0xA0, cdb[13]);
        assertEquals(4 << 1, cdb[1]);
    }

    @Test
    public void directionFollowsCommandAndFeature()
    {
        // For most commands the opcode alone decides the direction; for 0xB0 and 0xB1 the feature
        // byte picks in, out or none.
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xEC, (byte)0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection((byte)0x35, (byte)0));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection((byte)0xE7, (byte)0));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xB0, (byte)0xD0));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection((byte)0xB0, (byte)0xDA));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection((byte)0xB1, (byte)0xC2));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection((byte)0xB1, (byte)0xC3));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection((byte)0xB1, (byte)0xC0));
    }

    @Test
    public void lba28RuleSeparatesTheExtCommands()
    {
        assertTrue(ATACommands.IsLba28((byte)0xC8));
        assertTrue(ATACommands.IsLba28((byte)0xF9));
        assertFalse(ATACommands.IsLba28((byte)0x25));
        assertFalse(ATACommands.IsLba28((byte)0x37));
        assertFalse(ATACommands.IsLba28((byte)0x06));
    }
}
