/*
 * Base for the disk commands: it keeps the target disk, a timeout and a start time, and wraps
 * opening and closing the disk device so that a failed open becomes an exception. Subclasses
 * override run, which here only throws. GetByteBuffer and GetArrayBuffer hand out 2 MiB scratch
 * buffers. A thread with the special name shares one static pair, and every other thread gets its
 * own pair, created on first use and kept in static tables until RemoveBuffers drops it.
 * CalculateCommandTime turns a nanoTime start into elapsed microseconds.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Enums.SCSIResult;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public abstract class ATADiskCommand extends CommandBase
{
  /**
   * A thread whose name equals this string gets the shared static buffers instead of its own; the
   * match is by name, not by thread object.
   */
  public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";

  /**
   * Default for __Timeout; SetTimeout or a subclass Set replaces it.
   */
  private static int DEFAULT_COMMAND_TIMEOUT = 600000;
  protected ATADisk __Disk;
  protected boolean __IsNew;
  protected int __Timeout;

  protected long __StartTime;

  /**
   * Keyed by the Thread object, so a thread's buffers stay reachable until RemoveBuffers is called
   * for it; Hashtable synchronizes each get and put.
   */
  protected static final Hashtable<Thread, byte[]> __ThreadToArrayBufferMap = new Hashtable<Thread, byte[]>();
  protected static final Hashtable<Thread, ByteBuffer> __ThreadToByteBufferMap = new Hashtable<Thread, ByteBuffer>();

  protected static byte[] __CommonArrayBuffer = new byte[2 * 1024 * 1024];
  protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);


  public ATADiskCommand(ATADisk device)
  {
    if (device == null)
    {
      throw new IllegalArgumentException("device");
    }
    __Disk = device;

    __Timeout = DEFAULT_COMMAND_TIMEOUT;

    __StartTime = 0;

  }

  /**
   * Only the sign of operationResult decides: -5 gives scsiError, while 0 or 7 gives scsiOk; time
   * does not affect the result.
   */
  protected SCSIResult DetermineSCSIResult(int operationResult, long time)
  {
    SCSIResult result = SCSIResult.scsiOk;

    if (operationResult < 0)
    {
      result = SCSIResult.scsiError;
    }

    return result;
  }

  protected int OpenDevice(boolean readMode, boolean writeMode)
  {
    int deviceId = __Disk.OpenDevice(readMode, writeMode);

    // The disk signals a failed open with -1; throwing here lets callers handle it in one catch
    // block instead of checking the id.
    if (deviceId == -1)
    {
      throw new UnsupportedOperationException("Open device error: sd" + __Disk.DeviceLetter());
    }

    return deviceId;
  }

  protected void CloseDevice(int deviceId)
  {
    __Disk.Close(deviceId);
  }

  protected ByteBuffer GetByteBuffer()
  {
    Thread currentThread = Thread.currentThread();

    if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    {
      return __CommonByteBuffer;
    }

    ByteBuffer result = __ThreadToByteBufferMap.get(currentThread); // Get byte buffer associated with the thread.

    if (result == null) // Create one if it is not associated yet.
    {
      // Allocated once per thread on its first call, then returned again on every later call from
      // that thread.
      result = ByteBuffer.allocateDirect(2 * 1024 * 1024);
      __ThreadToByteBufferMap.put(currentThread, result);
    }

    return result;
  }

  protected byte[] GetArrayBuffer()
  {
    Thread currentThread = Thread.currentThread();

    if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS))
    {
      return __CommonArrayBuffer;
    }

    byte[] result = __ThreadToArrayBufferMap.get(currentThread); // Get byte array associated with the thread.

    if (result == null) // Create one if it is not associated yet.
    {
      result = new byte[2 * 1024 * 1024];
      __ThreadToArrayBufferMap.put(currentThread, result);
    }

    return result;
  }

  protected void SetErrorStatus()
  {
    __Disk.Channel().EmulateStatus((byte) 0x01);
  }

  @Override
  public void run()
  {
    throw new UnsupportedOperationException("Implement in child classes.");
  }

  public boolean IsNew()
  {
    return __IsNew;
  }

  public void MakeOld()
  {
    __IsNew = false;
  }

  // Drops the per-thread buffers associated with the given thread.
  public static void RemoveBuffers(Thread thread)
  {
    __ThreadToArrayBufferMap.remove(thread);
    __ThreadToByteBufferMap.remove(thread);
  }

  public int Timeout()
  {
    return __Timeout;
  }

  public void SetTimeout(int timeout)
  {
    __Timeout = timeout;
  }

  /**
   * Divides the nanosecond difference by 1000, so a start 2,500,000 ns ago gives 2500
   * microseconds.
   */
  public static long CalculateCommandTime(long startTime)
  {
    return (System.nanoTime() - startTime) / 1000;
  }

}
