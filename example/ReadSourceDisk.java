import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizerAHCI;

import Common.Result;

/**
 * Recognizes the AHCI board, brings up its source disk, and prints its model, serial, capacity
 * and the first bytes of sector 0.
 */
public class ReadSourceDisk
{
    public static void main(String[] args) throws Exception
    {
        AHCIController controller = (AHCIController)new DQ77KBRecognizerAHCI().Recognize()[0];
        AHCIDisk disk = controller.FindSourceDisk();
        disk.Identify();
        System.out.println("Model:    " + disk.Model());
        System.out.println("Serial:   " + disk.SerialNumber());
        System.out.println("Capacity: " + disk.SectorCount() + " sectors");
        Result sector = disk.ReadSectorsTimeout(0, 1, IOMode.DMA, 20000);
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 16; i++)
        {
            bytes.append(String.format("%02x ", sector.Bytes()[i]));
        }
        System.out.println("Sector 0: " + bytes + "(" + sector.SCSIResult() + ")");
        controller.Close();
    }
}
