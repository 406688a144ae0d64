/*
 * Implements an ATA pass-through disk on an AHCI channel, limited to the Standard mode. Sector
 * reads and command execution switch a forensic operation LED on first and off in a finally block,
 * so the LED is turned off even when the operation throws. Sector writes pass through without the
 * LED. Uninstall stops threads, clears caches and then unregisters from Linux.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.GPIO.ForensicGPIOMediator;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaThreadPool;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class AHCIDisk extends ATAPassThroughDisk
{
	public AHCIDisk(ATAChannel channel, String driveLetters, int osDeviceId)
	{
		super(channel, driveLetters, osDeviceId);
		
		__Modes = EnumSet.of(ATADiskMode.Standard);
	}
	
	void Reset()
	{
		__Channel.Reset(__Location);
	}
	
	AHCIChannel AHCIChannel()
	{
		return (AHCIChannel)__Channel;
	}
	
	@Override
	public void Uninstall()
	{
		StopAllThreads();
		ClearCaches();
		
		UnregisterFromLinux();
	}
	

	
	@Override
	public void Stop()
	{
		super.Stop();
	}

	@Override
	public void RegisterInLinux()
	{
		// Registration goes through the channel only when the disk is not already registered in
		// the OS.
		if(!IsRegisteredInOS())
			AHCIChannel().RegisterInLinux();
	}
	
	@Override
	public void UnregisterFromLinux()
	{
		super.UnregisterFromLinux();
	}
	
	@Override
	public void UnregisterInOS() throws IOException
	{
		super.UnregisterInOS();
	}
	
	/**
	 * The array itself is stored, not a copy, so later changes made by the caller show through.
	 */
	public void SetDeviceInfo(byte[] identifyData)
	{
		if(identifyData == null)
			throw new IllegalArgumentException("identifyData");
		
		if(identifyData.length != 512)
			throw new IllegalArgumentException("identifyData.length != 512");
		
		__IdentifyData = identifyData;
	}
	
	public boolean IsIdentified()
	{
		// The disk counts as identified only when the data is 512 bytes long and both the model
		// and the serial number are non-empty.
		return __IdentifyData.length == 512 && !Model().isEmpty() && !SerialNumber().isEmpty();
	}
	
	public void SetForensicOperationLed(final boolean enabled)
	{
		
		
		// On non-forensic units the method returns before anything is queued.
		if(!DeviceRecognizer.IsForensicUnit())
			return;
		
		// The switch runs on the shared pool, so the caller does not wait on the GPIO; the LED is
		// chosen by the channel's index.
		AtolaThreadPool.Instance().Run(new Runnable(){
			@Override
			public void run()
			{
				 ForensicGPIOMediator gpio = (ForensicGPIOMediator)GPIOMediator.Instance();
				 gpio.SetOperationLed(AHCIChannel().Index(), enabled);			
			}			
		});
	}
	
	@Override	
	public int DoReadSectors(ByteBuffer readData, int callerThreadId, boolean LBA48BitMode, boolean useDMA, final long LBAStart, final int LBACount, final int bytesPerLBA, int timeoutInSeconds)
	{
		// A null buffer is rejected before the LED is switched on.
		if(readData == null)
			throw new IllegalArgumentException("buffer");
		
		int result;
		
		try
		{
			SetForensicOperationLed(true);
			
			result = super.DoReadSectors(readData, callerThreadId, LBA48BitMode, useDMA, LBAStart, LBACount, bytesPerLBA, timeoutInSeconds);
		}
		finally
		{
			SetForensicOperationLed(false);
		}
				
		return result;
	}
	
	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48BitMode, final long LBAStart, final int LBACount, final int bytesPerLBA)
	{
		if(buffer == null)
			throw new IllegalArgumentException("buffer");
		
			int result = super.DoWriteSectors(buffer, deviceId, LBA48BitMode, LBAStart, LBACount, bytesPerLBA);
		
		return result;
	}
	
	@Override
	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int timeoutInSeconds)
	{
		Result result;
		
		try
		{
			SetForensicOperationLed(true);
			
			result = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, timeoutInSeconds);
		}
		finally
		{
			SetForensicOperationLed(false);
		}

		return result;	}
}
