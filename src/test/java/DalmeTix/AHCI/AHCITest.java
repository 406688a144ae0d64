/*
 * Tests the AHCI channel, controller and reset helper against a stub setup: an attached-ports file
 * named by AHCI_STUB_ATTACHED, disk images under TestDisks.DIR, and port registers reached through
 * Native at BASE. Each test starts with ports 0 to 5 attached, a freshly created image for host 4
 * and a controller mapped at BASE. Tests set register states by writing them straight through
 * Native, then read them back through the channel or through Native.GetPort. tearDown closes the
 * controller and puts back the attached list, or deletes the file when none existed before.
 */
package DalmeTix.AHCI;

import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.DataDirection;
import DalmeTix.TestDisks;

import Common.ATAResultWithData;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static Common.Enums.ATAResult.*;
import static DalmeTix.Enums.DataDirection.*;
import static DalmeTix.Enums.IDERegister.*;
import static org.junit.Assert.*;

/**
 * The AHCI channel's registers and resets, and the controller's mapping.
 */
public class AHCITest
{
    private static final long BASE = 0xF7E1A000L;
    private static final File ATTACHED = new File(System.getenv("AHCI_STUB_ATTACHED"));

    private String __Saved;
    private AHCIController __Controller;

    @Before
    public void setUp() throws Exception
    {
        // The stub file may be absent, so null records that tearDown must delete it rather than
        // rewrite it.
        __Saved = ATTACHED.exists() ? Files.readString(ATTACHED.toPath()) : null;
        Attach("0,1,2,3,4,5");
        // New and sparse: LBAs above 2^24 exist and hold zeros.
        new File(TestDisks.DIR, "sdha.img").delete();
        // The 0x1000100 sectors reach past 2^24, so LBA 0x1000005 used below lies on the disk.
        TestDisks.Create("ha", 4, 0x1000100L, "model=HOST FOUR");
        __Controller = new AHCIController(BASE);
    }

    @After
    public void tearDown() throws Exception
    {
        __Controller.Close();
        if (__Saved == null)
        {
            ATTACHED.delete();
        }
        else
        {
            Attach(__Saved);
        }
    }

    private static void Attach(String ports) throws Exception
    {
        // The list is comma-separated port numbers; a port left out reads as detached.
        Files.writeString(ATTACHED.toPath(), ports);
    }

    private static long Port(int port)
    {
        // Port register blocks are 0x80 bytes apart from offset 0x100, so port 4 starts at 0x300
        // and port 5 at 0x380.
        return 0x100 + port * 0x80;
    }

    private static void Write(long offset, long value)
    {
        Native.WriteRegisterWithAutoMapping(BASE, offset, value);
    }

    /** As the recognizer makes it: an unknown master until a disk is initialized. */
    private AHCIChannel Channel(int port)
    {
        AHCIChannel channel = new AHCIChannel(__Controller, port, "Host" + port);
        channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0));
        __Controller.Channels().add(channel);
        return channel;
    }

    private static ATAResultWithData Run(AHCIChannel channel, ATARegisters regs, byte[] data, DataDirection direction)
    {
        // The 20000 is the ready timeout, and 512 is the transfer size per data-in.
        return channel.ProcessATACommand(regs, data, direction, 20000, 512);
    }

    private static ATAResultWithData Identify(AHCIChannel channel)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(ir7, (byte)0xEC);
        // 0xEC is IDENTIFY DEVICE; the empty buffer is filled by the command, and its data comes
        // back in the result.
        return Run(channel, regs, new byte[0], ddIn);
    }

    /** Low byte of IDENTIFY word 85: bit 0 SMART on, bit 5 write cache on. */
    private static int Word85(AHCIChannel channel)
    {
        channel.AHCIDisk().Identify();
        // Word 85 starts at byte 170 (85 × 2); Identify is run first so the flags show the disk's
        // current state.
        return channel.AHCIDisk().IdentifyData()[170];
    }

    @Test
    public void writeBIssuesTheCollectedRegistersOnIr7()
    {
        AHCIChannel channel = Channel(4);
        channel.WriteB(ir1, (byte)0x82);
        // Set Features subcommand 0x82 turns the write cache off, so bit 5 must read 0 afterwards.
        channel.WriteB(ir7, (byte)0xEF);
        assertEquals(0, Word85(channel) & 0x20);
    }

    @Test
    public void eachCommandStartsAFreshRegisterSet()
    {
        // SMART DISABLE must not reuse the LBA signature of the SMART ENABLE before it.
        AHCIChannel channel = Channel(4);
        channel.WriteB(ir4, (byte)0x4F);
        channel.WriteB(ir5, (byte)0xC2);
        channel.WriteB(ir1, (byte)0xD8);
        channel.WriteB(ir7, (byte)0xB0);
        channel.WriteB(ir1, (byte)0xD9);
        channel.WriteB(ir7, (byte)0xB0);
        // SMART stays on only if the disable lacked 0x4F/0xC2 and was refused.
        assertEquals(1, Word85(channel) & 1);
    }

    @Test
    public void processATACommandReturnsTheDisksData()
    {
        ATAResultWithData result = Identify(Channel(4));
        assertEquals(ataOk, result.ATAResult());
        byte[] model = Arrays.copyOfRange(result.Data(), 54, 94);
        // IDENTIFY strings store two characters per word high byte first, so bytes 54 to 93 (words
        // 27 to 46) are swapped before reading.
        Helper.SwapWordBytes(model);
        assertEquals("HOST FOUR", new String(model).trim());
    }

    @Test
    public void lbaComesFromTheRegistersTheCommandUses() throws Exception
    {
        AHCIChannel channel = Channel(4);
        byte[] marker = new byte[512];
        Arrays.fill(marker, (byte)0x5A);
        // 48-bit: bits 24-31 are the byte written to ir3 before its last write.
        ATARegisters write = new ATARegisters();
        write.Set(ir2, (byte)1);
        write.Set(ir3, (byte)1);
        // ir3 now holds 5 with 1 as its previous value, so the 48-bit LBA of WRITE SECTORS EXT
        // (0x34) is 0x01000005.
        write.Set(ir3, (byte)5);
        write.Set(ir7, (byte)0x34);
        assertEquals(ataOk, Run(channel, write, marker, ddOut).ATAResult());
        byte[] image = new byte[512];
        try (RandomAccessFile file = new RandomAccessFile(new File(TestDisks.DIR, "sdha.img"), "r"))
        {
            file.seek(0x1000005L * 512);
            file.readFully(image);
        }
        assertArrayEquals(marker, image);
        // 28-bit: bits 24-27 are the low nibble of ir6.
        ATARegisters read = new ATARegisters();
        read.Set(ir2, (byte)1);
        read.Set(ir3, (byte)5);
        read.Set(ir6, (byte)0xE1);
        // READ SECTORS (0x20) with ir6 0xE1 gives bits 24 to 27 the value 1, so it reads the same
        // LBA 0x1000005.
        read.Set(ir7, (byte)0x20);
        assertArrayEquals(marker, Run(channel, read, new byte[0], ddIn).Data());
        // A missing register set is rejected instead of being sent.
        assertThrows(IllegalArgumentException.class, () -> Run(channel, null, new byte[0], ddIn));
    }

    @Test
    public void readBGivesStatusErrorAndSignatureBytes()
    {
        AHCIChannel channel = Channel(4);
        // After a port reset the status reads ready (0x50).
        Native.ComReset(4);
        assertEquals(0x50, channel.ReadB(ir7));
        // Each read takes the port's current registers.
        Write(Port(4) + 0x20, 0x0451);
        Write(Port(4) + 0x24, 0x44332211);
        // 0x0451 at offset 0x20 yields status 0x51 for both ir7 and irAlt and error 0x04 for ir1;
        // 0x44332211 at 0x24 is read low byte first into ir2 to ir5.
        assertArrayEquals(new byte[] { 0x51, 0x51, 0x04, 0x11, 0x22, 0x33, 0x44 },
                new byte[] { channel.ReadB(ir7), channel.ReadB(irAlt), channel.ReadB(ir1), channel.ReadB(ir2),
                        channel.ReadB(ir3), channel.ReadB(ir4), channel.ReadB(ir5) });
        assertThrows(UnsupportedOperationException.class, () -> channel.ReadB(ir0));
    }

    @Test
    public void detachedPortUninstallsTheDisk() throws Exception
    {
        AHCIChannel channel = Channel(4);
        File delete = new File("/sys/class/scsi_device/4:0:0:0/device/delete");
        // Clearing the file first means the "1" checked below can only come from the uninstall.
        delete.delete();
        assertEquals(ataOk, Identify(channel).ATAResult());
        Attach("0,1,2,3,5");
        // With port 4 left out of the list, the command fails, and the channel goes back to an
        // unknown master.
        assertEquals(ataERR, Identify(channel).ATAResult());
        assertTrue(channel.Device() instanceof ATAUnknownDevice);
        assertEquals("1", Files.readString(delete.toPath()).trim());
    }

    @Test
    public void attachedPortKeepsItsDiskObject()
    {
        AHCIChannel channel = Channel(4);
        Identify(channel);
        AHCIDisk disk = channel.AHCIDisk();
        assertEquals(ataOk, Identify(channel).ATAResult());
        assertSame(disk, channel.AHCIDisk());
    }

    @Test
    public void resetComResetsOnlyItsPort()
    {
        Write(Port(4) + 0x30, 0x0400);
        Write(Port(5) + 0x30, 0x0400);
        Channel(4).Reset(ATADeviceLocation.dlMaster);
        // Index 12 of GetPort is the dword at offset 0x30 (12 × 4), so 0 shows that this port was
        // reset and 0x0400 that port 5 was left alone.
        assertEquals(0, Native.GetPort(4)[12]);
        assertEquals(0x0400, Native.GetPort(5)[12]);
    }

    @Test
    public void hardResetPulsesSctlAtTheListedBase() throws Exception
    {
        // The SATA entry lists memory at f7e1a000, which is BASE; the USB entry's region is not
        // the one the checks below look at.
        Files.writeString(new File(System.getenv("LSPCI_LISTING")).toPath(), "00:14.0 USB\n\tMemory at f7e00000 [size=64K]\n\n"
                + "00:1f.2 SATA\n\tMemory at f7e1a000 (32-bit, non-prefetchable) [size=2K]\n");
        Write(Port(0) + 0x30, 0x0400);
        Write(Port(1) + 0x30, 0x0400);
        // the other control fields, here IPM, stay as they were
        Write(0x1AC, 0x0300);
        new AHCIHelper().HardReset(false);
        // Port 1's dword at 0x2C (0x1AC) keeps 0x0300 while HardReset(false) clears port 1's dword
        // at 0x30 and leaves port 0's as written.
        assertEquals(0x0300, Native.ReadRegisterWithAutoMapping(BASE, 0x1AC));
        assertEquals(0, Native.GetPort(1)[12]);
        assertEquals(0x0400, Native.GetPort(0)[12]);
        new AHCIHelper().HardReset(true);
        // HardReset(true) clears port 0's dword at 0x2C (0x12C) and its dword at 0x30 as well.
        assertEquals(0, Native.ReadRegisterWithAutoMapping(BASE, 0x12C));
        assertEquals(0, Native.GetPort(0)[12]);
    }

    @Test
    public void controllerMapsItsBase()
    {
        Native.WriteRegisterWithAutoMapping(0xF7E2A000L, Port(4) + 0x30, 0x22);
        Write(Port(4) + 0x30, 0x11);
        AHCIController controller = new AHCIController(0xF7E2A000L);
        // GetPort reads through the newest controller's mapping, so 0x22 from the second base
        // shows, not BASE's 0x11.
        assertEquals(0x22, Native.GetPort(4)[12]);
        controller.Close();
        try
        {
            // Once that controller is closed nothing is mapped, so GetPort throws.
            Native.GetPort(4);
            fail("unmapped");
        }
        catch (IllegalStateException expected)
        {
        }
        // Remapping BASE brings back its 0x11, and storing it in __Controller makes it the one
        // tearDown closes.
        __Controller = new AHCIController(BASE);
        assertEquals(0x11, Native.GetPort(4)[12]);
    }
}
