package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Device I/O on an OS descriptor: open, close and positioned sector reads and writes.
 */
class Native
{
	/**
	 * The library loads on first use of this class, before any native method runs.
	 */
	static
	{
		Helper.LoadNativeLibrary("ATADisk");
	}

	/**
	 * @return the OS descriptor, or -1 when the device cannot be opened
	 */
	static native int OpenDevice(String devicePath, boolean readMode, boolean writeMode);

	static native void Close(int deviceId);

	/**
	 * Reads into the direct buffer from its start. The result holds the status in the low byte,
	 * the error in the next, bit 16 when the timeout (ms) passed; negative when the call fails.
	 */
	static native int ReadSectors(int deviceId, ByteBuffer buffer, long LBA, int LBCount, int bytesPerLB, int timeout);

	/**
	 * Writes from the direct buffer's start. 0 on success, otherwise the layout of ReadSectors.
	 */
	static native int WriteSectors(int deviceId, ByteBuffer buffer, long LBA, int LBCount, int bytesPerLB);
}
