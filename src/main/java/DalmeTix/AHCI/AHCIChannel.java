/*
 * Makes an AHCI port look like a byte-wide IDE register set on top of a SCSI channel. Register
 * writes other than the command register are collected in an accumulator, and writing the command
 * register builds a command block from them and runs it through the attached disk. Register reads
 * first refresh a 32-int port snapshot from the native layer, then return bytes of its task file
 * data or signature. Each command first checks the SATA status: a present device is set up or
 * refreshed as an AHCIDisk, and an absent one is replaced by an unknown-device placeholder, so the
 * command returns ataERR.
 */
package DalmeTix.AHCI;

import DalmeTix.ATACommands;
import DalmeTix.ATADevice;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.System.DQ77KBRecognizerAHCI;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Result;

import dalmetix.Enums.ATADeviceLocation;

public class AHCIChannel extends SCSIChannel
{
	@Override
	public void InitializeDisk()
	{
		// A negative id means no SCSI device was found. In that case the channel registers with
		// Linux, waits 200 ms and tries once more, and returns quietly if the id is still negative
		// or if no disk letters are found.
		int scsiDeviceId = DQ77KBRecognizerAHCI.GetScsiDeviceId(this);
		
		if(scsiDeviceId < 0)
		{
			RegisterInLinux();
			
			Helper.ThreadSleep(200L);
		
			scsiDeviceId = DQ77KBRecognizerAHCI.GetScsiDeviceId(this);
			
			if(scsiDeviceId < 0)
				return;
		}
		
		__DiskLetters = DQ77KBRecognizerAHCI.GetDiskLetters(this);
		
		if(__DiskLetters == null || __DiskLetters.isEmpty())
			return;

			// An existing AHCIDisk is closed and refreshed with the new id and letters, so the
			// same device object stays in slot 0; otherwise a new AHCIDisk is put there.
			if(Device() instanceof AHCIDisk)
			{
				Disk().CloseDevice();
				Disk().UpdateScsiData(scsiDeviceId, __DiskLetters);
			}
			else			
			{
				AHCIDisk aDisk = new AHCIDisk(this, __DiskLetters, scsiDeviceId);
				__Devices[0] = aDisk;
			}
	}
	
	private final long __BaseAddress;
	
	/**
	 * Holds register values written since the last command-register write; WriteB replaces it
	 * after each command so values do not carry over.
	 */
	private ATARegisters __AtaAccumulator;
	
	private byte[] __AtaAccumulatorResult;

	private HBAPort __HBAPort;
	
	public AHCIChannel(AHCIController parentController, int channelNumber, String name)
	{
		super(parentController, channelNumber, name);
			
		__BaseAddress = parentController.BaseAddress();
		
		__AtaAccumulator = new ATARegisters();
		__AtaAccumulatorResult = new byte[0];
		
		// The first snapshot is all zeros, so SataStatus reads 0 until UpdateHBAPortState runs.
		__HBAPort = new HBAPort(new int[32]);
	}
	
	/**
	 * Direction comes from the command byte and the feature byte in ir1; the command runs with an
	 * empty data array, a 20000 ready timeout and a transfer size of 0.
	 */
	private ATAResultWithData ProcessATAAccumulator(byte command)
	{
		__AtaAccumulator.Set(IDERegister.ir7, command); // STATUS-COMMAND.
		
		byte feature = __AtaAccumulator.Get(IDERegister.ir1);
		
		DataDirection direction = ATACommands.DetermineDirection(command, feature);
		
		int transferSize = 0;
		
		ATAResultWithData result = ProcessATACommand(__AtaAccumulator, new byte[0], direction, 20000, transferSize);
		
		return result;
	}
	
	private void UpdateHBAPortState()
	{
		// HBAPort.Update throws unless the native call returns exactly 32 ints.
		int[] buffer = Native.GetPort(__PortNumber);
		
		__HBAPort.Update(buffer);
	}
	
	/**
	 * The device counts as attached when the two low bits of SataStatus are both set: for example
	 * 0x133 & 0b0011 = 3 gives true, and 0x131 gives 1, so false.
	 */
	private boolean IsDeviceAttached()
	{
		UpdateHBAPortState();
		
		// SATA status DET field: device present and communication established
		boolean result = (__HBAPort.SataStatus() & 0b0011) == 0b0011;
		
		return result;
	}
	
	private void UninstallDisk()
	{
		Device().Uninstall();
		
		// The placeholder sits in slot 0 with id -1, so ProcessATACommand returns ataERR until a
		// device is attached again.
		__Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1);		
	}
	
	// ********************************************************************************************** //
	@Override
	public byte ReadB(IDERegister reg)
	{
		UpdateHBAPortState();
		
		byte result;
		
		// For ir1, bits 8-15 of TaskFileData are returned; ir2 to ir5 return the signature bytes
		// from low to high, so 0x12345678 gives 0x78, 0x56, 0x34, 0x12. ir7 and irAlt both return
		// the low byte of TaskFileData.
		switch (reg)
		{
			case ir0:
				throw new UnsupportedOperationException("ir0");
			case ir1:
				result = (byte)((__HBAPort.TaskFileData() >> 8) & 0xFF);
				break;
			case ir2:
				result = (byte)(__HBAPort.Signature() & 0xFF);
				break;
			case ir3:
				result = (byte)((__HBAPort.Signature() >> 8) & 0xFF);
				break;
			case ir4:
				result = (byte)((__HBAPort.Signature() >> 16) & 0xFF);
				break;
			case ir5:
				result = (byte)((__HBAPort.Signature() >> 24) & 0xFF);
				break;
			case ir6:
				result = GetDeviceSelectionCode(ATADeviceLocation.dlMaster);		
				break;
			case ir7:
			case irAlt:
				result = (byte)(__HBAPort.TaskFileData() & 0xFF);			
				break;
			
			default:
				throw new UnsupportedOperationException(reg.name());
		}
		
		return result;
	}
	
	@Override
	public short ReadW(IDERegister reg, ATADeviceLocation location)
	{
		UpdateHBAPortState();
		
		return super.ReadW(reg, location);
	}
	
	@Override
	public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSizePerDataInSectors)
	{
		if(regs == null)
			throw new IllegalArgumentException("regs");	
		
		// Attachment is rechecked on every command, so a device plugged in or removed between
		// commands is picked up here.
		if(IsDeviceAttached())
			InitializeDisk();
		else
		{
			UninstallDisk();
		}
		
		if(!(Device() instanceof AHCIDisk))
			return new ATAResultWithData(ATAResult.ataERR, 0);
			
		byte ataCommand = regs.Get(IDERegister.ir7);
		// A command that is not a 28-bit one is treated as LBA48, and the LBA is read from the
		// matching register set.
		boolean isLba48 = !ATACommands.IsLba28(ataCommand);
		int ataFeatures = Helper.ToUByte(regs.Get(IDERegister.ir1));
		// For command byte 0xB1 the count is fixed at 1; otherwise ir2 is read as unsigned, so
		// 0xFF gives 255.
		int ataSectorCount = ataCommand == (byte)0xB1 ? 1 : Helper.ToUByte(regs.Get(IDERegister.ir2));
		
		long lba = isLba48 ? GetLBA48FromRegisters(regs) : GetLBA28FromRegisters(regs);
				
		byte register6 = regs.Get(IDERegister.ir6);
		
		byte[] cdb = CreateATACommandBlock(ataCommand, ataFeatures, direction, lba, ataSectorCount, isLba48, register6);

		// Outgoing data is copied into the channel buffer before the disk executes the command.
		if(direction == DataDirection.ddOut)
			__Buffer.FillByteBuffer(data);
		
		Result result = AHCIDisk().ExecuteCommand(cdb, direction, transferSizePerDataInSectors);
		
		if(direction == DataDirection.ddIn)
		{
			result.SetBytesResult();
		}
		
		return Helper.ConvertToATAResultWithData(result);
	}

	@Override
	public void WriteB(IDERegister reg, byte value)
	{
		// The result of the command is dropped, and the accumulator is reset even if the command
		// fails.
		if(reg == IDERegister.ir7)
		{
			ProcessATAAccumulator(value);
			
			__AtaAccumulator = new ATARegisters();
		}
		else
			__AtaAccumulator.Set(reg, value);
	}
	
	@Override
	public void WriteW(IDERegister reg, short value)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int WriteSectorDirect(byte[] data)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void Reset(ATADeviceLocation deviceLocation)
	{
		// The location argument is ignored; the reset targets this channel's port number.
		Native.ComReset(__PortNumber);
	}
	
	/**
	 * Throws UnsupportedOperationException when slot 0 holds anything other than an AHCIDisk;
	 * ProcessATACommand calls this only after checking for that type.
	 */
	public AHCIDisk AHCIDisk()
	{
		ATADevice device = Device();
		
		if(!(device instanceof AHCIDisk))
			throw new UnsupportedOperationException("!(device instanceof AHCIDisk)");
		
		return (AHCIDisk)device;
	}
}
