/*
 * Drives the GPIO mediators against a board whose behaviour is set by a key=value settings file
 * named by GPIO_STUB_SETTINGS, and reads state back either through the mediator or with raw bulk
 * commands from Send. The GPIOMediator singleton is shared state: Board writes the settings, drops
 * __Instance, sets the unit-type property and only then calls Instance(), and teardown clears all
 * three, so each test builds its own mediator. Records of the "DalmeTix" logger are captured per
 * test so that Logged can count messages. Recorder extends the forensic mediator to count server
 * commands and to record LED calls instead of sending them.
 */
package DalmeTix.GPIO;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Commands.ScsiReadSectorsCommand;
import DalmeTix.Commands.ScsiWriteSectorsCommand;
import DalmeTix.Enums.IOMode;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.SCSI.SCSIDisk;
import DalmeTix.System.DeviceRecognizer;
import DalmeTix.TestDisks;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import static org.junit.Assert.*;

/**
 * The GPIO board through its mediators, on the board stand-in.
 */
public class GPIOTest
{
    private static final File SETTINGS = new File(System.getenv("GPIO_STUB_SETTINGS"));
    private static final int PID = GPIOMediator.DISKSENSE_GPIO_PRODUCT_ID;

    /**
     * The handler is added in setUp and removed in tearDown, so only the current test's records
     * reach this buffer.
     */
    private final ByteArrayOutputStream __Log = new ByteArrayOutputStream();
    private final StreamHandler __Handler = new StreamHandler(__Log, new SimpleFormatter());

    /** Counts server commands; records operation LED calls, answering "on" slowly. */
    static class Recorder extends ForensicGPIOMediator
    {
        /**
         * Incremented on every RunServerCommand call, resends included, and never reset.
         */
        int __Commands;
        /**
         * Entries are added as LED calls arrive, and the AHCI test polls the size until two have
         * come; Vector's methods are synchronized.
         */
        final Vector<String> __Leds = new Vector<String>();

        Recorder() throws GPIOException, IOException
        {
        }

        @Override
        protected synchronized int RunServerCommand(byte[] command)
        {
            __Commands++;
            return super.RunServerCommand(command);
        }

        @Override
        public void SetOperationLed(int channel, boolean value)
        {
            // Sleeping 100 ms before recording an "on" means the list ends on-then-off only if the
            // off is issued after the on call has returned.
            Helper.ThreadSleep(value ? 100 : 0);
            __Leds.add(channel + "=" + value);
        }
    }

    @Before
    public void setUp()
    {
        Logger.getLogger("DalmeTix").addHandler(__Handler);
    }

    @After
    public void tearDown()
    {
        Logger.getLogger("DalmeTix").removeHandler(__Handler);
        // Clearing the singleton lets the next Instance() build a mediator for whatever unit type
        // the next test sets.
        GPIOMediator.__Instance = null;
        System.clearProperty(DeviceRecognizer.UNIT_TYPE_PROPERTY);
        SETTINGS.delete();
    }

    private static void Settings(String settings) throws IOException
    {
        // The whole file is replaced, so keys from earlier settings, such as service=1, are gone
        // afterwards.
        Files.writeString(SETTINGS.toPath(), settings + "\n");
    }

    private static GPIOMediator Board(boolean forensic, String settings) throws IOException
    {
        Settings(settings);
        // The order matters: Instance() picks GPIOMediator or ForensicGPIOMediator from the unit
        // type, as the first test checks, so the singleton must be dropped and the property set
        // before this call.
        GPIOMediator.__Instance = null;
        System.setProperty(DeviceRecognizer.UNIT_TYPE_PROPERTY, forensic ? DeviceRecognizer.FORENSIC_UNIT_TYPE : "");
        return GPIOMediator.Instance();
    }

    /** Sends a command straight to the board; gives its 16-byte reply. */
    private static byte[] Send(int... bytes)
    {
        // Bytes that are not given stay zero; for example, Send('G','C',0,1,12) sends those five
        // bytes followed by eleven zeros.
        byte[] command = new byte[16];
        for (int i = 0; i < bytes.length; i++)
            command[i] = (byte)bytes[i];
        Native.BulkWrite(PID, 1, command, 16, 1000);
        // The bulk read reuses the command array, and bytes 4 to 19 of its answer are kept;
        // copyOfRange pads with zeros if the answer is shorter than 20 bytes.
        return Arrays.copyOfRange(Native.BulkRead(PID, 0x81, command, 16, 1000), 4, 20);
    }

    /** UNIT STATE reply: 6 ready, 7 power bits, 8..11 LED bytes. */
    private static byte[] UnitState()
    {
        return Send('G', 'C', 0, 1, 12);
    }

    private static int Write(GPIOMediator gpio)
    {
        // Sends sixteen zero bytes only to get the return value, which is -1 when the board is
        // missing.
        return gpio.UsbBulkWrite(PID, 1, new byte[16], 16, 1000);
    }

    private int Logged(String text)
    {
        // StreamHandler buffers records, so it is flushed before the stream is read. With limit
        // -1, split keeps trailing empty pieces, so a match at the very end still counts: "a X b
        // X" splits into three pieces, giving 2.
        __Handler.flush();
        return __Log.toString().split(text, -1).length - 1;
    }

    @Test
    public void instanceFollowsUnitType() throws Exception
    {
        assertEquals(GPIOMediator.class, Board(false, "").getClass());
        assertEquals(ForensicGPIOMediator.class, Board(true, "").getClass());
    }

    @Test
    public void powerReadsBackFromTheBoard() throws Exception
    {
        GPIOMediator gpio = null;
        for (boolean forensic : new boolean[] { false, true })
        {
            gpio = Board(forensic, "");
            gpio.SetSourceDevicePower(true);
            assertTrue(gpio.SourceDevicePower());
            assertFalse(gpio.TargetDevicePower());
            gpio.SetTargetDevicePower(true);
            gpio.SetSourceDevicePower(false);
            assertFalse(gpio.SourceDevicePower());
            assertTrue(gpio.TargetDevicePower());
        }
        // Forensic channels 0..3 are the bits of the UNIT STATE power byte.
        ((ForensicGPIOMediator)gpio).SetPower(3, true);
        ((ForensicGPIOMediator)gpio).SetPower(2, true);
        ((ForensicGPIOMediator)gpio).SetPower(1, false);
        // The loop ended with source power off, and the last call clears bit 1, so only bits 3 and
        // 2 are set: 0b1100, which is 12.
        assertEquals(0b1100, UnitState()[7]);
    }

    @Test
    public void buttonsFollowTheBoard() throws Exception
    {
        GPIOMediator gpio = Board(false, "buttons=2\nservice=1");
        // buttons=2 reports only power-off as pressed, and buttons=5 (4+1, no bit shared with 2)
        // reports power-on and cancel but not power-off.
        assertFalse(gpio.PowerOnPressed());
        assertTrue(gpio.PowerOffPressed());
        assertFalse(gpio.CancelPressed());
        assertTrue(gpio.HardResetButtonPressed());
        // Settings rewrites the file, so service=1 is dropped here too.
        Settings("buttons=5");
        assertTrue(gpio.PowerOnPressed());
        assertFalse(gpio.PowerOffPressed());
        assertTrue(gpio.CancelPressed());
        assertFalse(gpio.HardResetButtonPressed());
        // On the forensic board it is the service button.
        gpio = Board(true, "buttons=2");
        // On the forensic mediator, buttons=2 does not count as a hard reset; only service=1 does.
        assertFalse(gpio.HardResetButtonPressed());
        Settings("service=1");
        assertTrue(gpio.HardResetButtonPressed());
    }

    @Test
    public void unitReadyAndOperationLedOnTheBoard() throws Exception
    {
        ForensicGPIOMediator gpio = (ForensicGPIOMediator)Board(true, "");
        gpio.SetUnitReady(true);
        // Byte 6 of the reply follows SetUnitReady: 1, then 0.
        assertEquals(1, UnitState()[6]);
        gpio.SetUnitReady(false);
        assertEquals(0, UnitState()[6]);
        // Another bit of LED 2, set straight on the board, stays.
        Send('G', 'C', 0, 1, 4, 17, 2, 0, 5);
        gpio.SetOperationLed(2, true);
        assertEquals(7, UnitState()[10]);
        gpio.SetOperationLed(2, false);
        assertEquals(5, UnitState()[10]);
    }

    @Test
    public void ahciDiskLightsItsChannelLedOnForensicUnit() throws Exception
    {
        // The recorder becomes the singleton before the disk exists, so the disk's LED calls reach
        // it.
        Recorder gpio = new Recorder();
        GPIOMediator.__Instance = gpio;
        TestDisks.Create("ga", 14, 64);
        AHCIController controller = new AHCIController(0xF7E1A000L);
        try
        {
            AHCIChannel channel = new AHCIChannel(controller, 14, "");
            controller.Channels().addAll(Arrays.asList(new AHCIChannel(controller, 14, ""), channel));
            AHCIDisk disk = new AHCIDisk(channel, "ga", 14);
            // This Identify runs with the unit type cleared by teardown; the final list holding a
            // single pair shows it lit no LED.
            disk.Identify();
            // Board sets the forensic unit type but also replaces the singleton, so the recorder
            // is put back right after.
            Board(true, "");
            GPIOMediator.__Instance = gpio;
            assertTrue(disk.Identify().OK());
            // LED calls can arrive after Identify returns, so the test waits up to 2 s for two
            // entries and then 200 ms more so that a late extra call would also show. The disk
            // sits on the controller's second channel, index 1, so LED 1 is expected.
            for (int i = 0; i < 200 && gpio.__Leds.size() < 2; i++)
                Thread.sleep(10);
            Thread.sleep(200);
            assertEquals(Arrays.asList("1=true", "1=false"), gpio.__Leds);
        }
        finally
        {
            controller.Close();
        }
    }

    @Test
    public void writeProtectionChangesAreLoggedOnce() throws Exception
    {
        GPIOMediator gpio = Board(false, "");
        for (int on : new int[] { 1, 1, 0 })
        {
            Settings("write_protect=" + on);
            // Each pass reads the switch with get-feature command 6, the same request TestBoard
            // sends; the repeated 1 is not a change, so it must log nothing new.
            gpio.RunServerCommand(gpio.CreateGetFeatureCommand((byte)6));
            assertEquals(on == 1, gpio.IsWriteProtectedSource());
        }
        assertEquals(1, Logged("Write protection is ON"));
        assertEquals(1, Logged("Write protection is OFF"));
    }

    @Test
    public void absentBoardLogsOnceAndReadsThrow() throws Exception
    {
        GPIOMediator gpio = Board(false, "present=0");
        // Both writes fail with -1, but the not-initialized message is logged only once.
        assertEquals(-1, Write(gpio));
        assertEquals(-1, Write(gpio));
        assertEquals(1, Logged("GPIO is not initialized"));
        // Reading power state throws instead of returning an error value as writes do.
        assertThrows(UnsupportedOperationException.class, gpio::SourceDevicePower);
    }

    @Test
    public void removedBoardReloadsOnThirdFailedWrite() throws Exception
    {
        GPIOMediator gpio = Board(false, "");
        // The board was initialized while present and is removed afterwards; the mediator counts
        // itself initialized through two failed writes and drops that state on the third.
        Settings("present=0");
        assertEquals(-1, Write(gpio));
        assertEquals(-1, Write(gpio));
        assertTrue(gpio.IsInitialized());
        assertEquals(-1, Write(gpio));
        assertFalse(gpio.IsInitialized());
    }

    @Test
    public void forensicCommandIsSentAgainWhenTheCountDiffers() throws Exception
    {
        // This is set before the constructor runs, so the reply count differs from the first
        // command onwards.
        Settings("reply_count=8");
        Recorder gpio = new Recorder();
        gpio.SetPower(2, true);
        // With reply_count=8, one SetPower costs two server commands, because a differing count
        // makes the mediator send the command again; once the setting is cleared, the next
        // SetPower costs one, taking the count from 2 to 3.
        assertEquals(2, gpio.__Commands);
        Settings("");
        gpio.SetPower(2, false);
        assertEquals(3, gpio.__Commands);
    }

    @Test
    public void sectorCommandsReportPowerOffFromTheBoard() throws Exception
    {
        GPIOMediator gpio = Board(false, "");
        // true gives a controller with a source port; the two power-off results show that the
        // first channel added acts as the source and the second as the target.
        HDDController controller = new HDDController("SATA", "SATA", true);
        SCSIChannel source = new SCSIChannel(controller, 14, "");
        SCSIChannel target = new SCSIChannel(controller, 14, "");
        controller.Channels().addAll(Arrays.asList(source, target));
        ScsiReadSectorsCommand read = new ScsiReadSectorsCommand(new SCSIDisk(source, "gz", 14), 0, 1, 512, IOMode.DMA);
        read.run();
        // Board switched no power on, so the read on the source stops at sourcePowerOff; no image
        // "gz" was ever created.
        assertEquals(SCSIResult.sourcePowerOff, ((CopyBuffer)read.Result()).Result().SCSIResult());
        ScsiWriteSectorsCommand write = new ScsiWriteSectorsCommand(new SCSIDisk(target, "gz", 14), new byte[512], 0, 1, 512);
        write.run();
        assertEquals(SCSIResult.targetPowerOff, ((SCSIResultWithData)write.Result()).SCSIResult());
        // Powered: the missing image is a disabled device.
        gpio.SetTargetDevicePower(true);
        // The same command object runs again; with target power on, it now reaches the missing
        // image and reports scsiLinuxDeviceDisabled instead of targetPowerOff.
        write.run();
        assertEquals(SCSIResult.scsiLinuxDeviceDisabled, ((SCSIResultWithData)write.Result()).SCSIResult());
    }
}
