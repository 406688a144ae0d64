/*
 * Reads a run of logical blocks from the disk into a CopyBuffer taken from CopyBufferManager and
 * publishes that buffer as __Result. run allocates the buffer, then, holding the disk's
 * LinuxOperationLock, opens the device read-only and calls DoReadSectors into the buffer's
 * ByteBuffer. It decodes the packed return value (status in the low byte, error byte above it,
 * timeout in bit 16) into a SCSIResultWithData stored in the buffer. The finally block closes the
 * device, swaps in a power-off result on IDE bridges, records the last read result, handles
 * timeout recovery or a pending abort, and stamps the elapsed time. Set and IncreaseLBA let one
 * instance be reused for further ranges.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.IDEBridge.IDEBridgeDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class ScsiReadSectorsCommand extends ATADiskCommand
{
  /**
   * Timeout used by the five-argument constructor.
   */
  protected final static int DEFAULT_TIMEOUT = 20000;
  protected long __LBA;
  protected int __LBCount;
  protected int __BytesPerLB;
  protected IOMode __Mode;
  protected boolean __RunRecoveryIfTimeout;

  public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout)
  {
    this(device, LBA, LBCount, bytesPerLB, mode, timeout, false);
  }

  public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode)
  {
    this(device, LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT);
  }

  public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout)
  {
    super(device);

    if (mode == null)
    {
      throw new IllegalArgumentException("mode");
    }

    Set(LBA, LBCount, bytesPerLB, mode, timeOut, runRecoveryIfTimeout);
  }

  public void Set(long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout)
  {
    if (mode == null)
    {
      throw new IllegalArgumentException("mode");
    }

    // Clears the previous result so that a reused command shows no stale buffer before run stores
    // a new one.
    __Result = null;

    // Zero is accepted; only negative counts are rejected.
    if (LBCount < 0)
    {
      throw new IllegalArgumentException("ScsiReadSectorsCommand: LBCount < 0");
    }

    __LBA = LBA;
    __LBCount = LBCount;
    __BytesPerLB = bytesPerLB;
    __Timeout = timeOut;
    __IsNew = true;
    __Mode = mode;
    __RunRecoveryIfTimeout = runRecoveryIfTimeout;
  }

  /**
   * Moves the start forward by a block count and leaves __LBCount unchanged, e.g. LBA 1000
   * advanced by 256 becomes 1256, which is the next chunk when reading 256 blocks at a time.
   */
  public void IncreaseLBA(int LBCount)
  {
    __LBA += LBCount;
  }

  @Override
  public void run()
  {
    CopyBuffer copyBuffer = null;

    try
    {
      // In disk-to-disk copy mode a buffer read in the cache thread is shared by all imaging targets.
      copyBuffer = GetCopyBuffer(__Disk.IsInDiskToDiskCopyMode() && __Disk.IsReadInCacheThread() ?
                                 (int) __Disk.ImagingTargetCount() :
                                 1);
    }
    catch (CopyBufferAllocationException ex)
    {
      // Reached only if allocation also failed after the retry in GetCopyBuffer; run returns
      // before touching the device, and __Result stays as Set left it.
      AtolaLogger.WriteCritical(ex);
      return;
    }

    __Result = copyBuffer;

    // Placeholder result stored in the buffer until the outcome of the read is known.
    SCSIResultWithData res = new SCSIResultWithData(SCSIResult.Postponed, 0);

    copyBuffer.Fill(res, 0);

    boolean isOperationCompleted = false;
    long time = 0;

    // The write command takes the same lock, so open, transfer and close on this disk never
    // interleave with another command that holds it.
    synchronized (__Disk.LinuxOperationLock())
    {
      int deviceId = -1;

      try
      {
        try
        {
          deviceId = OpenDevice(true, false);
        }
        catch (Exception e)
        {
          AtolaLogger.WriteError(e);

          // Report lost power if that is the cause, otherwise the Linux device is disabled.
          SCSIResult powerRes = __Disk.GetPowerOnChannel();
          if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
          {
            res = new SCSIResultWithData(powerRes, 0);
          }
          else
          {
            res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
          }

          // Outside disk-to-disk copy and byte-buffer usage modes the result goes through Fill; in
          // those modes it is written with FillStaticByteBuffer instead.
          if (!__Disk.IsInDiskToDiskCopyMode() && !__Disk.IsInByteBufferUsageMode())
          {
            copyBuffer.Fill(res, 0);
          }
          else
          {
            copyBuffer.FillStaticByteBuffer(res, 0);
          }

          __Result = copyBuffer;
          return;
        }

        // Product of count and block size in bytes, e.g. 256 blocks of 512 bytes need 131072
        // bytes, which must fit in the buffer's capacity.
        int transferSize = __LBCount * __BytesPerLB;
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();

        byteBuffer.position(0);

        if (transferSize > byteBuffer.capacity())
        {
          throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
        }

        __Disk.Channel().TurnOnIRQ();
        __StartTime = System.nanoTime();

        boolean useDMA = __Mode.equals(IOMode.DMA);
        int result = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __BytesPerLB, __Timeout);

        // The cast keeps the low byte as status, and the shift followed by the cast keeps bits 8
        // to 15 as the error byte.
        ATAStatus status = new ATAStatus((byte) (result & 0xFF), (byte) (result >> 8));

        // The timeout bit counts only in a result that is not negative; a negative one is a failed
        // call.
        int timeoutFlag = 1 << 16;
        // For example, 0x10050 is not negative and has bit 16 set, so it is a timeout whatever the
        // status byte says.
        if (result >= 0 && (result & timeoutFlag) == timeoutFlag)
        {
          res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, result, status);

          return;
        }
        else
        {
          if (result < 0)
          {
            res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, result, status);

            return;
          }
        }

        // Set only once the device has answered without a timeout or a failed call; only then is
        // the elapsed time written into the result in finally.
        isOperationCompleted = true;
        time = CalculateCommandTime(__StartTime);

        if (status.error)
        {
          res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, result, status);

          __Disk.Channel().EmulateError(status.ErrorByte());
          SetErrorStatus();

          return;
        }
        else // Error bit is not set. No error.
        {
          // A success carries the buffer's byte data and the full transfer size, together with
          // both status bytes.
          res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
          res.SetStatus(status.StatusByte(), status.ErrorByte());

          copyBuffer.FillStaticByteBuffer(res, transferSize);

          __Result = copyBuffer;
        }
      }
      catch (Exception e)
      {
        // Any exception here, including the capacity check, becomes a result that holds the
        // exception and zero bytes of data.
        AtolaLogger.WriteError(e);

        res = new SCSIResultWithData(e);
        copyBuffer.Fill(res, 0);

        __Result = copyBuffer;
        return;
      }
      finally
      {
        // Runs on every exit path, including the early returns above, so each device opened here
        // is closed.
        if (deviceId != -1)
        {
          CloseDevice(deviceId);
        }

        // On an IDE bridge a failed read may be caused by lost power; report that instead.
        if (__Disk instanceof IDEBridgeDisk &&
            res.SCSIResult() != SCSIResult.scsiOk)
        {
          SCSIResult powerRes = __Disk.GetPowerOnChannel();

          if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
          {
            res = new SCSIResultWithData(powerRes, 0);
            copyBuffer.FillStaticByteBuffer(res, 0);
          }
        }

        // Records the local res, which may already have been replaced by a power-off result just
        // above.
        __Disk.SetLastReadResult(res.SCSIResult());

        if (copyBuffer == null)
        {
          return;
        }

        // A timeout starts recovery only when the command was built with runRecoveryIfTimeout;
        // otherwise a pending abort is cleared and the result is overwritten with scsiAborted.
        if (copyBuffer.Result() != null &&
            copyBuffer.Result().SCSIResult() == SCSIResult.scsiTimeout &&
            __RunRecoveryIfTimeout)
        {
          __Disk.RunAutoRecoveryIfTimeout(true);
        }
        else if (__Disk.IsAborted())
        {
          __Disk.CancelAbortCurrentOperation();

          res = new SCSIResultWithData(SCSIResult.scsiAborted, 0);

          copyBuffer.Fill(res, 0);
        }

        if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult()))
        {
          AtolaLogger.Write(true, __LBA, __LBCount,
                            "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
        }

        // time is in microseconds from CalculateCommandTime.
        if (isOperationCompleted)
        {
          if (copyBuffer.Result() == null)
          {
            throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
          }

          copyBuffer.Result().SetLongResult(time);
        }
      }
    }
  }

  /**
   * Copies transferSize bytes from the buffer's current position into the array, which advances
   * that position, and then records the result for that many bytes.
   */
  protected void FillByteArrayFromByteBuffer(ByteBuffer byteBuffer, CopyBuffer copyBuffer, int transferSize, SCSIResultWithData res)
  {
    byteBuffer.get(copyBuffer.ByteData(), 0, transferSize);
    copyBuffer.FillByteArray(res, transferSize);
  }

  /**
   * Builds a result with no data that keeps the raw read return value and both status bytes,
   * stores it in the buffer and publishes the buffer as __Result.
   */
  protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer, SCSIResult scsiResult, int readCommandResult, ATAStatus status)
  {
    SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
    res.SetStatus(status.StatusByte(), status.ErrorByte());

    copyBuffer.FillStaticByteBuffer(res, 0);

    __Result = copyBuffer;
    return res;
  }

  /**
   * Counts below one are rejected. A failed allocation is retried once after caches are cleared
   * and all buffers are freed; a second failure propagates to the caller.
   */
  protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException
  {
    CopyBuffer buffer;

    if (allocationCount <= 0)
    {
      throw new IllegalArgumentException("allocationCount <= 0");
    }

    try
    {
      buffer = CopyBufferManager.Instance().Allocate(allocationCount);
    }
    catch (CopyBufferAllocationException e)
    {
      // No free buffers: clear caches, release all buffers and try again.
      __Disk.ClearCaches();
      CopyBufferManager.Instance().FreeAll();

      buffer = CopyBufferManager.Instance().Allocate(allocationCount);
    }

    return buffer;
  }

  public long LBA()
  {
    return __LBA;
  }

  public int LBCount()
  {
    return __LBCount;
  }

  public int BytesPerLB()
  {
    return __BytesPerLB;
  }

}
