/*
 * Checks that each board recognizer turns the lspci and lsusb text, written to the files named by
 * LSPCI_LISTING and LSUSB_LISTING, into the expected controllers, and that the unit-type system
 * property sets the forensic flag and the name suffix. Before each test, setup creates disk "a" on
 * host 0 and disk "b" on host 1 and empties both listings, so a test sees only the listing it
 * writes itself. Teardown clears the unit-type property so no test inherits another's setting.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAController;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.TestDisks;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.System.DQ67EPRecognizer;
import DalmeTix.System.DQ77KBRecognizerAHCI;
import DalmeTix.System.DQ77KBRecognizerIDE;
import DalmeTix.System.DeviceRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.*;

/**
 * Recognition of each board's controllers from the stand-in lspci and lsusb listings, and the
 * unit type.
 */
public class BoardRecognitionTest
{
    /**
     * Blocks in lspci -v form, each ended by a blank line, which the tests concatenate to build a
     * board's listing; the ISA and SMBus blocks sit around the disk controller in each listing.
     */
    private static final String ISA = "00:1f.0 ISA bridge: LPC Controller (rev 04)\n\tFlags: bus master, medium devsel, latency 0\n\n";
    private static final String SMBUS = "00:1f.3 SMBus: SMBus Controller (rev 04)\n\tI/O ports at f040 [size=32]\n\n";
    /**
     * The Memory line carries the base address that the AHCI test expects the controller to
     * report, 0xF7E1A000.
     */
    private static final String AHCI = "00:1f.2 SATA controller: SATA Controller [AHCI mode] (rev 04)\n"
            + "\tI/O ports at f070 [size=8]\n\tMemory at f7e1a000 (32-bit, non-prefetchable) [size=2K]\n\n";
    /**
     * Four of the five port ranges form two pairs, f0b0/f0a0 and f090/f080; the IDE test expects
     * one channel for each pair, with the f090 pair first.
     */
    private static final String IDE = "00:1f.2 IDE interface: SATA Controller [IDE mode] (rev 04)\n"
            + "\tI/O ports at f0b0 [size=8]\n\tI/O ports at f0a0 [size=4]\n\tI/O ports at f090 [size=8]\n"
            + "\tI/O ports at f080 [size=4]\n\tI/O ports at f060 [size=16]\n\n";

    @Before
    public void LayDisks() throws Exception
    {
        TestDisks.Create("a", 0, 64);
        TestDisks.Create("b", 1, 4096, "model=SOURCE DISK");
        Listings("", "");
    }

    @After
    public void ClearUnitType()
    {
        System.clearProperty(DeviceRecognizer.UNIT_TYPE_PROPERTY);
    }

    /**
     * Both files are overwritten in full, so each call replaces what an earlier call wrote; an
     * empty string gives a listing with no devices.
     */
    private static void Listings(String lspci, String lsusb) throws Exception
    {
        Files.writeString(Path.of(System.getenv("LSPCI_LISTING")), lspci);
        Files.writeString(Path.of(System.getenv("LSUSB_LISTING")), lsusb);
    }

    @Test
    public void ahciBoardGivesOneControllerWithChannels1032() throws Exception
    {
        Listings(ISA + AHCI + SMBUS, "");
        // Only the SATA block becomes a controller; the ISA and SMBus blocks give none.
        ATAController[] controllers = new DQ77KBRecognizerAHCI().Recognize();
        assertEquals(1, controllers.length);
        AHCIController controller = (AHCIController)controllers[0];
        assertEquals(0xF7E1A000L, controller.BaseAddress());
        int[] ports = new int[4];
        for (int i = 0; i < 4; i++)
        {
            ports[i] = ((SCSIChannel)controller.Channels().get(i)).PortNumber();
        }
        // Ports come out swapped in pairs, 1,0,3,2, not in the order 0..3.
        assertArrayEquals(new int[] { 1, 0, 3, 2 }, ports);
        assertFalse(controller.Channel(0).IsTarget(dalmetix.Enums.ATADeviceLocation.dlMaster));
        controller.Close();
    }

    @Test
    public void ideBoardGivesReversedChannelsFromPortPairs() throws Exception
    {
        // a third host id leaves room for the ports of the device that follows
        TestDisks.Create("c", 2, 64);
        Listings(ISA + IDE + "00:1f.5 IDE interface: SATA Controller [IDE mode] (rev 04)\n"
                + "\tI/O ports at f0f0 [size=8]\n\tI/O ports at f0e0 [size=4]\n\n" + SMBUS, "");
        // Although the listing also has an IDE function at 00:1f.5, one controller with two
        // channels is expected.
        ATAController[] controllers = new DQ77KBRecognizerIDE().Recognize();
        assertEquals(1, controllers.length);
        assertEquals(2, controllers[0].Channels().size());
        HDDChannel first = (HDDChannel)controllers[0].Channels().get(0);
        HDDChannel second = (HDDChannel)controllers[0].Channels().get(1);
        // The channel order is reversed against the listing: the first channel uses the second
        // pair (0xF090) and its master is OS device 1, while the second channel uses the first
        // pair (0xF0B0) and its slave is OS device 0.
        assertEquals(0xF090, first.BasePort());
        assertEquals(1, first.Devices()[0].OSDeviceId());
        assertEquals(0xF0B0, second.BasePort());
        assertEquals(0, second.Devices()[1].OSDeviceId());
    }

    @Test
    public void dq67epBoardGivesTwoChannelsFromHostFolders() throws Exception
    {
        Listings(ISA + IDE, "");
        ATAController[] controllers = new DQ67EPRecognizer().Recognize();
        assertEquals(1, controllers.length);
        assertEquals(2, controllers[0].Channels().size());
        // With the same IDE block, this recognizer gives the first channel base 0x1F0 instead of a
        // listed port, and the second channel's master is OS device 1, which is disk "b".
        assertEquals(0x1F0, ((HDDChannel)controllers[0].Channels().get(0)).BasePort());
        assertEquals(1, controllers[0].Channels().get(1).Devices()[0].OSDeviceId());
    }

    @Test
    public void ideBridgeIsAddedWhenLsusbShowsItAndNoControllerWithoutListing() throws Exception
    {
        // No disk controller is listed in lspci, only a USB-to-IDE line in lsusb, so the single
        // controller is the bridge, and it has no source port.
        Listings(SMBUS, "Bus 001 Device 003: ID 152d:2338 USB to IDE Bridge\n");
        ATAController[] controllers = new DQ67EPRecognizer().Recognize();
        assertEquals(1, controllers.length);
        assertEquals("IDE Bridge", controllers[0].Name());
        assertFalse(((HDDController)controllers[0]).HasSourcePort());
        // The same lspci text without the lsusb line gives no controller from either DQ77KB
        // recognizer.
        Listings(SMBUS, "");
        assertEquals(0, new DQ77KBRecognizerAHCI().Recognize().length);
        assertEquals(0, new DQ77KBRecognizerIDE().Recognize().length);
    }

    @Test
    public void unitTypeAnswersFromTheSetting()
    {
        // This relies on teardown having cleared the property: while it is unset, the unit is not
        // forensic and names pass through unchanged; once it is set to "Forensic", " (Forensic)"
        // is appended.
        assertFalse(DeviceRecognizer.IsForensicUnit());
        assertEquals("SATA AHCI Controller", DeviceRecognizer.AddUnitTypeToName("SATA AHCI Controller"));
        System.setProperty(DeviceRecognizer.UNIT_TYPE_PROPERTY, "Forensic");
        assertTrue(DeviceRecognizer.IsForensicUnit());
        assertEquals("SATA AHCI Controller (Forensic)", DeviceRecognizer.AddUnitTypeToName("SATA AHCI Controller"));
    }
}
