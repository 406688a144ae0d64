package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;

import Common.AtolaLogger;
import Common.CommonConstants;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.ArrayList;

/**
 * Builds legacy-port SATA channels for controller 00:1f.2, in reverse order, plus an IDE bridge
 * when lsusb shows one.
 */
public class DQ77KBRecognizerIDE extends DefaultRecognizer {

    /***** Constants *****/
    protected final static String CONTROLLER_1F2 = "00:1f.2";
    protected final static String CONTROLLER_1F5 = "00:1f.5";

    /***** Variables *****/
    private boolean __AddChannelsInReverseOrder = false;

    @Override
    protected HDDController CreateController(String controllerId, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException {
        if (portCommutation == null)
            throw new IllegalArgumentException("portCommutation");
        if (deviceInfo == null)
            throw new IllegalArgumentException("deviceInfo");
        if (controllerId == null)
            throw new IllegalArgumentException("controllerId");
        // Find the place of controller id in the device info
        int controllerIndex = deviceInfo.indexOf(controllerId);
        // The third argument is true only for CONTROLLER_1F2.
        HDDController result = new HDDController("SATA Controller", "SATA Controller", controllerId.equals(CONTROLLER_1F2));
        // MANY channels (IDE)
        while (controllerIndex >= 0) {
            // Take substring, controller starts with controller info, ends with first CRLF
            deviceInfo = TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            // Slot name
            String slotName = GetSlotName(deviceInfo);
            // Cut trailing information
            deviceInfo = deviceInfo.substring(slotName.length());
            // Read ports
            int nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
            int ioPortsIndex = -1;
            // Array of ports
            ArrayList<String> ports = new ArrayList<String>();
            while (((ioPortsIndex = deviceInfo.indexOf("I/O ports at")) >= 0) && (ioPortsIndex < nextDeviceIndex)) {
                // Cut trash
                deviceInfo = deviceInfo.substring(ioPortsIndex + "I/O ports at".length() + 1);
                // We have found string similar to
                // I/O ports at 0170 [size=8]
                int firstSpaceIndex = deviceInfo.indexOf(" ");
                if (firstSpaceIndex < 0)
                    throw new ATADeviceException("firstSpaceIndex < 0");
                // Save port Hex number
                String port = deviceInfo.substring(0, firstSpaceIndex);
                // Cut
                deviceInfo = deviceInfo.substring(port.length());
                // Keep port only if its size is acceptable
                if (IsPortSizeOK(deviceInfo)) {
                    ports.add(port);
                }
                // The end of this device moves as its text is cut
                nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE + CommonConstants.NEW_LINE);
            }
            // Create channels. NOTE: 2 ports == 1 channel
            CreateChannels(result, ports, slotName, portCommutation);
            // Find another controller
            controllerIndex = deviceInfo.indexOf(controllerId);
        }
        return result;
    }

    @Override
    protected void CreateChannels(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation portCommutation) throws ATADeviceException {
        if ((slotName == null) || (slotName.isEmpty()))
            throw new IllegalArgumentException("slotName");
        if (ports == null)
            throw new IllegalArgumentException("ports");
        if (controller == null)
            throw new IllegalArgumentException("controller");
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        // Ports are taken in pairs (base, alt), and a trailing odd port is ignored, e.g. 5 ports
        // give 2 channels.
        for (int i = 0; i < ports.size() - 1; i +=2) {
            // Parse different IO ports of this channel and create HDDChannel object.
            String basePortString = ports.get(i);
            String altPortString = ports.get(i + 1);
            // Example: try to make 0x1f0, 0x3f6 based on 1f0, 3f4
            int basePort = Integer.parseInt(basePortString, 16);
            // The alt port is raised by 2: "3f4" gives 0x3F6 (1014).
            int altPort = Integer.parseInt(altPortString, 16) + 2;
            int channelIndex = 0;
            // The index is 1 only when the controller has a source port and reverse order is on;
            // otherwise it is 0.
            if (controller.HasSourcePort())
                channelIndex = (__AddChannelsInReverseOrder) ? 1 : 0;
            HDDChannel channel = new HDDChannel(controller, basePort, altPort, portCommutation, channelIndex);
            // Create and save transport drivers for channel
            int deviceIndex = i / 2;
            // A channel is kept only if an id exists for its pair index i / 2; otherwise it is
            // dropped.
            if (deviceIds.length > deviceIndex) {
                // Prepending makes the last port pair the first channel.
                if (__AddChannelsInReverseOrder)
                    controller.Channels().add(0, channel);
                else
                    controller.Channels().add(channel);
                // Master ATA device exists
                int deviceId = deviceIds[deviceIndex];
                ATAUnknownDevice masterDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, deviceId);
                channel.SetMasterDevice(masterDevice);
                // LOG
                AtolaLogger.WriteInfo("Master device with Id=" + deviceId + " was added to channel with port " +
                   channel.BasePort());
                // Slave ATA device exists
                ATAUnknownDevice slaveDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, deviceId);
                channel.SetSlaveDevice(slaveDevice);
                // LOG
                AtolaLogger.WriteInfo("Slave device with Id=" + deviceId + " was added to channel with port " +
                   channel.BasePort());
            }
        }
    }

    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException {
        if (deviceInfo == null)
            throw new IllegalArgumentException("deviceInfo");
        ArrayList<ATAController> list = new ArrayList<>();
        try {
            // Channels are added in reverse order
            __AddChannelsInReverseOrder = true;
            // 1) SATA controller, it can be absent
            AddSataControllerIfFound(CONTROLLER_1F2, deviceInfo, list);
            // 2) IDE-bridge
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

    /**
     * Add sata controller to existing list if it is found
     * @param controllerId Identifier of controller
     * @param deviceInfo Identifier info
     * @param list Already found controlles
     * @throws ATADeviceException Thrown from CreateController function
     */
    protected void AddSataControllerIfFound(String controllerId, String deviceInfo, ArrayList<ATAController> list) throws ATADeviceException {
        if (list == null)
            throw new IllegalArgumentException("list");
        if (deviceInfo == null)
            throw new IllegalArgumentException("deviceInfo");
        if (controllerId == null)
            throw new IllegalArgumentException("controllerId");
        HDDController sataController = null;
        if (deviceInfo.contains(controllerId)) {
            sataController = CreateController(controllerId, deviceInfo, PortCommutation.SATA);
        }
        if (sataController != null) {
            list.add(sataController);
        }        
    }
}
