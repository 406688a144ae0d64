package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.HDDController;

import Common.Helper;

import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds a board's controllers in the text of `lspci -v`, and the USB IDE bridge in that of lsusb.
 * Each board's recognizer says how its controllers and channels are made.
 */
public abstract class DefaultRecognizer
{
    /** USB id of the IDE bridge as lsusb prints it. */
    protected static final String IDE_BRIDGE_USB_ID = "152d:2338";
    protected static final String IDE_BRIDGE_NAME = "IDE Bridge";
    private static final String PCI_DEVICES_PATH = "/sys/devices/pci0000:00/0000:";

    /**
     * Runs `lspci -v` and makes the controllers that its text shows.
     */
    public ATAController[] Recognize() throws ATADeviceException
    {
        return CreateControllers(Helper.RunShellCommand("lspci -v"));
    }

    protected abstract ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException;

    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException;

    /**
     * Boards whose recognizer reads IDE port pairs make their channels from them; the others have
     * none to read.
     */
    protected void CreateChannels(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation portCommutation) throws ATADeviceException
    {
        throw new ATADeviceException("CreateChannels: this board has no IDE port channels");
    }

    /**
     * The SCSI host numbers of the slot's ATA ports (ataN/hostM folders), in ascending order.
     */
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
        ArrayList<Integer> deviceIds = new ArrayList<Integer>();
        File[] ataFolders = new File(PCI_DEVICES_PATH + slotName).listFiles((dir, name) -> name.startsWith("ata"));
        for (File ataFolder : (ataFolders == null) ? new File[0] : ataFolders)
        {
            String host = Helper.GetFirstFile(ataFolder, "host");
            if ((host != null) && host.substring("host".length()).matches("\\d+"))
            {
                deviceIds.add(Integer.parseInt(host.substring("host".length())));
            }
        }
        Integer[] result = Helper.ConvertToArray(deviceIds, Integer.class);
        Arrays.sort(result);
        return result;
    }

    /**
     * A device's text runs from its id to the end; later lines are read from it.
     */
    protected String TakeSubstringStartingFromId(String deviceInfo, int index)
    {
        return deviceInfo.substring(index);
    }

    /**
     * The slot is the device's id up to the first space, such as "00:1f.2".
     */
    protected String GetSlotName(String deviceInfo)
    {
        return deviceInfo.substring(0, deviceInfo.indexOf(' '));
    }

    /**
     * Keeps the command (size 8) and control (size 4) port blocks of an IDE channel; deviceInfo
     * starts just after the port's address.
     */
    protected boolean IsPortSizeOK(String deviceInfo)
    {
        String line = deviceInfo.split("\n", 2)[0];
        return line.contains("[size=8]") || line.contains("[size=4]");
    }

    protected String RunLsUsbCommand()
    {
        return Helper.RunShellCommand("lsusb");
    }

    protected boolean IsIdeBridgePresent(String lsUsbOutput)
    {
        return lsUsbOutput.contains(IDE_BRIDGE_USB_ID);
    }

    protected HDDController CreateIDEBridgeController()
    {
        return new HDDController(IDE_BRIDGE_NAME, DeviceRecognizer.AddUnitTypeToName(IDE_BRIDGE_NAME), false);
    }
}
