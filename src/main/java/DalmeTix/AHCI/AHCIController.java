/*
 * Wraps an AHCI controller at a physical base address. The constructor maps it through the native
 * layer and Close unmaps it, while FindSourceDisk initializes channel 0 and returns its first
 * device.
 */
package DalmeTix.AHCI;

import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import java.io.IOException;

public class AHCIController extends HDDController
{
	public AHCIController(long baseAddress)
	{
		super("SATA AHCI Controller", DeviceRecognizer.AddUnitTypeToName("SATA AHCI Controller"), true);
		__BaseAddress = baseAddress;
		Native.MapController(__BaseAddress);
	}

	private long __BaseAddress;
	
	long BaseAddress()
	{
		return __BaseAddress;
	}
	
	public AHCIChannel Channel(int index)
	{
		return (AHCIChannel)Channels().get(index);
	}

	@Override
	public AHCIDisk FindSourceDisk() throws IOException
	{
			AHCIChannel channel = Channel(0);
			
			channel.Devices()[0].OSDeviceId();
			
			channel.InitializeDisk();
			
			// If InitializeDisk could not put an AHCIDisk in slot 0, this cast throws
			// ClassCastException.
			return (AHCIDisk)channel.Devices()[0];
	}
	
	public void Close()
	{
		Native.UnmapController();
	}
}
