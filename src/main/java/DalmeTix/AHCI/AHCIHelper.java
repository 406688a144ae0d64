package DalmeTix.AHCI;

import Common.Helper;

public class AHCIHelper
{
	private long GetBaseAddress()
	{
		// Reads the controller's memory base address from the lspci output
		final String MEMORY_MARKER = "Memory at";
		String lspciResult = Helper.RunShellCommand("lspci -s 1f.2 -v");
		// Skips the marker and one space, then takes 8 hex digits, e.g. "Memory at f7e1a000" gives
		// 0xf7e1a000.
		int memStartIndex = lspciResult.indexOf(MEMORY_MARKER) + MEMORY_MARKER.length() + 1;
		String resultString = lspciResult.substring(memStartIndex, memStartIndex + 8);
		
		long result = Long.parseLong(resultString, 16);
		
		return result;
	}
	
	public void HardReset(boolean isTarget)
	{
		long baseAddress = GetBaseAddress();
		
		// The register offset depends on whether the target port is reset.
		long registerOffset = isTarget ? 0x12c : 0x1ac;
				
		// Setting DET (bits 0-3) to 1, holding it at least 1 ms, then clearing it pulses COMRESET;
		// the other control fields keep their values.
		long control = Native.ReadRegisterWithAutoMapping(baseAddress, registerOffset) & ~0xFL;
		Native.WriteRegisterWithAutoMapping(baseAddress, registerOffset, control | 1);
		Helper.ThreadSleep(1L);
		Native.WriteRegisterWithAutoMapping(baseAddress, registerOffset, control);
	}
}
