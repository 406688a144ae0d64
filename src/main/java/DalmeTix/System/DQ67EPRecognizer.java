package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;

import Common.AtolaLogger;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Recognizer for a board whose SATA controller appears under the phrase "00:1f.2". It also adds an
 * IDE bridge when lsusb shows one.
 */
public class DQ67EPRecognizer extends DefaultRecognizer {

    /***** Constants *****/
    protected final static String CONTROLLER_PHRAZE = "00:1f.2";

    @Override
    protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException {
        // Find the place of controller id in the device info
        int controllerIndex = deviceInfo.indexOf(controllerPhraze);
        // The controller is returned even when the phrase is absent, but then it has no channels.
        HDDController result = new HDDController("SATA Controller", "SATA Controller", true);
        if (controllerIndex >= 0) {
            // Take substring, controller starts with controller info, ends with first CRLF
            deviceInfo = TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            // Slot name
            String slotName = GetSlotName(deviceInfo);
            // Cut trailing information
            deviceInfo = deviceInfo.substring(slotName.length());
            // No need to read data of channels within controllers, we know exactly how many SATA channels are available on the motherboard
            CreateSataChannels(result, slotName, deviceInfo);
        }
        return result;
    }

    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
        ArrayList<ATAController> list = new ArrayList<>();
        try {
            // SATA controller
            HDDController sataController = null;
            // The phrase is checked here, so CreateController always finds it when called from
            // this method.
            if (deviceInfo.contains(CONTROLLER_PHRAZE)) {
                sataController = CreateController(CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            }
            if (sataController != null) {
                list.add(sataController);
            }
            // IDE-bridge
            HDDController ideController = null;
            // Find bridges
            String lsUsbOutput = RunLsUsbCommand();
            // The IDE bridge is detected from lsusb output, independently of the SATA controller.
            if (IsIdeBridgePresent(lsUsbOutput))
                ideController = CreateIDEBridgeController();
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

    /**
     * Master and slave share the channel's ports and take their ids as passed in.
     */
    protected HDDChannel CreateSataChannel(HDDController controller, int basePort, int altPort, int masterId, int slaveId, int channelIndex) {
        HDDChannel channel = new HDDChannel(controller, basePort, altPort, PortCommutation.SATA, channelIndex);
        // Master ATA device
        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, masterId);
        // Slave ATA device
        ATAUnknownDevice slave = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, slaveId);
        // Set devices
        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        return channel;
    }

    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName) {
        // Open folder
        File file = new File("/sys/devices/pci0000:00/0000:" + slotName);
        // Get all subfolders, they are to be named self-describing
        String[] children = file.list();
        ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
        for (int i = 0; i < children.length; ++i) {
            String childFile = children[i];
            // Only entries named hostN count, e.g. "host3" gives id 3.
            if (childFile.startsWith("host")) {
                childFile = childFile.substring("host".length());
                try {
                    // Get device id (at this moment controllers are really in order, that's why we can relay on this approach)
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                } catch (NumberFormatException ex) {
                    // Here HostX folder contains not integer Id
                }
            }
        }
        Integer[] deviceIds = Helper.ConvertToArray(deviceIdList, Integer.class);
        // Ascending order makes index 0 the lowest host number, e.g. host2 and host0 give [0, 2].
        Arrays.sort(deviceIds);
        return deviceIds;
    }

    protected void CreateSataChannels(HDDController controller, String slotName, String deviceInfo) {
        // No need to read data of channels within controllers, we know exactly how many SATA channels are available on the motherboard
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        // LOG: Display standard Ids in log
        for (Integer id : deviceIds)
            AtolaLogger.Write(id.toString());
        // Two device identifiers are needed for two channels
        if (deviceIds.length >= 2) {
            // Create the first channel
            HDDChannel primaryChannel = CreateSataChannel(controller, 0x1F0, 0x3F6, deviceIds[0], deviceIds[0], 0);
            controller.Channels().add(primaryChannel);
            // Create the second channel
            HDDChannel secondaryChannel = CreateSataChannel(controller, 0x170, 0x376, deviceIds[1], deviceIds[1], 1);
            controller.Channels().add(secondaryChannel);
        }
    }
}
