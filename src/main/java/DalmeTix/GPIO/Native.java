package DalmeTix.GPIO;

import Common.Helper;

/**
 * Native calls to the unit's USB GPIO board.
 */
class Native
{
	/**
	 * The library loads on first use of this class, before any native method runs.
	 */
	static
	{
		Helper.LoadNativeLibrary(GPIOMediator.C_LIBRARY_NAME);
	}

	/**
	 * @return 0 when the board with these ids was found and opened
	 */
	static native int Initialize(int productId, int vendorId);

	/**
	 * @return the number of bytes sent, negative on failure
	 */
	static native int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeOut);

	/**
	 * @return a 4-byte length N, N reply bytes, then a 4-byte result; null on failure
	 */
	static native byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeOut);

	static native void Close(int productId);
}
