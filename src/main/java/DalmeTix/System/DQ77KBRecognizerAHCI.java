package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;

import Common.AtolaLogger;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds one AHCI controller with PORT_COUNT channels, plus an IDE bridge when lsusb shows one.
 */
public class DQ77KBRecognizerAHCI extends DefaultRecognizer {

    /***** Constants *****/
    protected final static int PORT_COUNT = 4;
    protected final static String CONTROLLER_PHRAZE = "00:1f.2";
    /**
     * For example, port 2 gives /sys/class/scsi_host/host2/device.
     */
    private final static String SCSI_DEVICE_ID_PATH = "/sys/class/scsi_host/host%d/device";

    /**
     * @param channel channel
     * @return Path to AHCI channel device folder (e.g. /sys/class/scsi_host/host0/device)
     */
    private static String DevicePath(SCSIChannel channel) {
        return String.format(SCSI_DEVICE_ID_PATH, channel.PortNumber());
    }

    /**
     * Creates new AHCI controller
     * NOTE: deviceInfo must contain line
     *       "Memory at XXXXXXXX (32-bit, non-prefetchable) [size=XXXX]"
     * @param controllerPhraze controller phraze
     * @param deviceInfo device info
     * @param portCommutation port commutation type
     * @return New AHCIController
     * @throws ATADeviceException 
     */
    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException {
        //deviceInfo contains line like
        //Memory at 90600000 (32-bit, non-prefetchable) [size=2K]
        //Memory address starts after "Memory at" plus width of 1 character (space)
        int memStartIndex = deviceInfo.indexOf("Memory at") + "Memory at".length() + 1;
        //Take a substring with beginning location
        String resultString = deviceInfo.substring(memStartIndex, memStartIndex + 8);
        //Address is hexadecimal
        long baseAddress = Long.parseLong(resultString, 16);
        //Create new controller
        AHCIController result = new AHCIController(baseAddress);
        CreateSataChannels(result);
        return result;
    }

    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
        ArrayList<ATAController> list = new ArrayList<>();
        try {
            // SATA controller
            HDDController sataController = null;
            int controllerPhrazeIndex = deviceInfo.indexOf(CONTROLLER_PHRAZE);
            if (controllerPhrazeIndex >= 0) {
                // Cut left information rest
                deviceInfo = deviceInfo.substring(controllerPhrazeIndex);
                sataController = CreateController(CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            }
            if (sataController != null) {
                list.add(sataController);
            }
            // IDE-bridge
            HDDController ideController = null;
            // Find bridges
            String lsUsbOutput = RunLsUsbCommand();
            if (IsIdeBridgePresent(lsUsbOutput)) {
                ideController = CreateIDEBridgeController();
            }
            if (ideController != null) {
                list.add(ideController);
            }
        }
        // Handle device detection error
        catch (Exception ex) {
            // Log error
            AtolaLogger.WriteCritical(ex);
        }
        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);
        return result;
    }

    protected HDDChannel CreateSataChannel(AHCIController controller, int hostId) {
        // hostId becomes the channel's port number, which DevicePath uses to find the sysfs
        // folder.
        AHCIChannel channel = new AHCIChannel(controller, hostId, "Host" + hostId);
        // Each channel gets only a master device, with id 0.
        channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0));
        return channel;
    }

    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName) {
        // Always null; CreateSataChannels numbers channels by loop index instead.
        return null;
    }

    protected void CreateSataChannels(AHCIController controller) {
        // Ports are inserted in the order 1, 0, 3, 2. Starting from an empty list: [0], then
        // [1,0], then [1,0,2], then [1,0,3,2].
        for (int i = 0; i < PORT_COUNT; ++i) {
            SCSIChannel channel = (SCSIChannel)CreateSataChannel(controller, i);
            // Change order of access to SCSI drives
            if (i == 1)
                controller.Channels().add(0, channel);
            else if (i == 3)
                controller.Channels().add(2, channel);
            else
                controller.Channels().add(channel);
        }
    }

    /**
     * @param channel Channel
     * @return SCSI device id or -1 if it is not found
     */
    public static int GetScsiDeviceId(SCSIChannel channel) {
        if (channel == null)
            throw new IllegalArgumentException("channel");
        String devicePath = DevicePath(channel);
        File file = new File(devicePath);
        // Each missing sysfs step returns -1.
        if (!file.exists())
            return -1;
        String targetDir = Helper.GetFirstFile(file, "target");
        if (targetDir == null)
            return -1;
        String number = targetDir.replaceAll("target", devicePath);
        int index = number.indexOf(':');
        if (index <= 0)
            return -1;
        // Only the one character before the first ':' is read, e.g. "target3:0:0" gives 3. A
        // non-digit there makes the parse throw NumberFormatException.
        number = number.substring(index - 1, index);
        return Integer.parseInt(number);
    }

    /**
     * Deteremines what is the disk letter
     * @param channel Channel
     * @return disk letters (i.e. "ab" for sdab)
     */
    public static String GetDiskLetters(SCSIChannel channel) {
        // Follows device/targetX:0/X:0:0:0/block/sdNN, and any missing step returns an empty
        // string.
        String devicePath = DevicePath(channel);
        File file = new File(devicePath);
        if (!file.exists())
            return "";
        // Get folder target:X:0
        String targetDir = Helper.GetFirstFile(file, "target");
        if (targetDir == null)
            return "";
        File targetFolder = new File(devicePath + "/" + targetDir);
        // Get folder X:0:0:0
        String diskDir = Helper.GetFirstFile(targetFolder, ":");
        if (diskDir == null)
            return "";
        // Get folder block
        File diskFolder = new File(targetFolder.getAbsolutePath() + "/" + diskDir + "/block");
        if (!diskFolder.exists())
            return "";
        String sdName = Helper.GetFirstFile(diskFolder, "sd");
        if (sdName != null && sdName.startsWith("sd")) {
            // Returns the letters after "sd", e.g. "sdab" gives "ab".
            return sdName.substring(2);
        }
        return "";
    }
}
