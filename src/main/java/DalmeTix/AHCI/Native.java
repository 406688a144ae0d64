/*
 * Provides JNI bindings into the native library "AHCI", which is loaded once when the class
 * initializes, for mapping the controller, reading a port's register block, resetting a port and
 * raw register access.
 */
package DalmeTix.AHCI;

import Common.Helper;

class Native
{
	static
	{
		Helper.LoadNativeLibrary("AHCI");
	}
	
	static native void MapController(long baseAddress);
	
	static native void UnmapController();
	
	static native int[] GetPort(int portNumber);
	
	static native void ComReset(int portNumber);
	
	static native long ReadRegisterWithAutoMapping(long baseAddress, long registerOffset);
	
	static native long WriteRegisterWithAutoMapping(long baseAddress, long registerOffset, long value);
}
