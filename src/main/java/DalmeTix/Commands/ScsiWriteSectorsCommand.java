/*
 * Writes a run of logical blocks to the disk from either a byte array or a CopyBuffer, leaving the
 * outcome in __Result. run returns early for a write-protected source that is not the channel's
 * target. Otherwise, under the disk's LinuxOperationLock, it opens the device write-only and
 * copies the data into a direct ByteBuffer, unless the disk mode means the buffer is already
 * filled. It then calls DoWriteSectors and classifies the return value. The finally block closes
 * the device, substitutes a power-off result on IDE bridges, builds the final result unless an
 * exception was recorded, and starts recovery after a timeout. Set re-targets the same instance
 * with new data.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferState;
import Common.Enums.SCSIResult;
import Common.LargeByteArrayPool;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class ScsiWriteSectorsCommand extends ATADiskCommand
{
  protected long __LBA;
  protected int __LBCount;
  protected int __BytesPerLB;
  protected byte[] __ByteData;
  protected CopyBuffer __CopyBuffer;

  public ScsiWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int bytesPerLB)
  {
    super(device);

    __ByteData = byteData;
    __CopyBuffer = null;

    // The byte-array path leaves byte-buffer usage mode, so run copies the array into the direct
    // buffer before writing.
    __Disk.ClearByteBufferUsageMode();

    SetStandardValues(LBA, LBCount, bytesPerLB);
  }

  public ScsiWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
  {
    super(device);
    __ByteData = copyBuffer.ByteData();

    __CopyBuffer = copyBuffer;
    SetStandardValues(LBA, LBCount, bytesPerLB);
  }

  private void SetStandardValues(long LBA, int LBCount, int bytesPerLB)
  {
    __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);

    __LBA = LBA;
    __LBCount = LBCount;
    __BytesPerLB = bytesPerLB;
    __IsNew = true;
  }

  /**
   * On an IDE bridge, a result other than scsiOk is replaced by the channel's power-off result
   * when the channel reports one.
   */
  private SCSIResult UpdateResultIfLostPowerForIdeBridgeDisk(SCSIResult res)
  {
    if(__Disk instanceof IDEBridgeDisk)
    {
      if(res != SCSIResult.scsiOk)
      {
        SCSIResult powerRes = __Disk.GetPowerOnChannel();

        if(powerRes == SCSIResult.sourcePowerOff ||
                powerRes == SCSIResult.targetPowerOff)
        {
          res = powerRes;
        }
      }
    }

    return res;
  }

  /**
   * With a CopyBuffer the write uses that buffer's own ByteBuffer; otherwise it uses the
   * per-thread or shared buffer from the base class.
   */
  @Override
  protected ByteBuffer GetByteBuffer()
  {
    if (__CopyBuffer != null)
    {
      return __CopyBuffer.ByteBuffer();
    }

    return super.GetByteBuffer();
  }

  @Override
  public void run()
  {
    SCSIResult scsiResult = SCSIResult.Postponed;
    __Result = new SCSIResultWithData(SCSIResult.Postponed, 0);

    // The result stays Postponed and the device is never opened.
    if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget(__Disk.Location()))
    {
      return;
    }

    // Byte count of the write, e.g. 8 blocks of 512 bytes give 4096.
    int transferSize = __LBCount * __BytesPerLB;

    int deviceId = -1;

    synchronized (__Disk.LinuxOperationLock())
    {
      try
      {
        try
        {
          deviceId = OpenDevice(false, true);
        }
        catch (Exception e)
        {
          AtolaLogger.WriteError(e);

          SCSIResult powerRes = __Disk.GetPowerOnChannel();
          if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff)
          {
            scsiResult = powerRes;
          }
          else
          {
            scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
          }

          __Result = new SCSIResultWithData(scsiResult, 0);

          return;
        }

        ByteBuffer byteBuffer = GetByteBuffer();

        if (transferSize > byteBuffer.capacity())
        {
          throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
        }

        byteBuffer.position(0);

        if (!__Disk.IsInDiskToDiskCopyMode() && !__Disk.IsInByteBufferUsageMode()) // Otherwise already filled.
        {
          byte[] byteData = __CopyBuffer == null ? __ByteData : __CopyBuffer.ByteData();
          byteBuffer.put(byteData, 0, transferSize);

          // The array goes back to LargeByteArrayPool once its bytes are in the direct buffer, so
          // it must not be read again for this write.
          LargeByteArrayPool.Free(byteData); // Return writing to buffer pool.
        }

        __Disk.Channel().TurnOnIRQ();

        // If the copy buffer was already freed, nothing is written; finally still builds a
        // Postponed result.
        if (__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free))
        {
          // Do nothing. Data buffer is released.
          scsiResult = SCSIResult.Postponed;
          return;
        }

        int jniResult;
        // Do not write unreadable blocks in disk-to-disk copy mode unless it was explicitly requested by user
        if (__Disk.IsInDiskToDiskCopyMode() && __CopyBuffer != null && __CopyBuffer.Result() != null && __CopyBuffer.Result().SCSIResult() != SCSIResult.scsiOk && !__Disk.MustUnreadableSectorsBeWritten())
        {
          // A skipped unreadable block counts as written, so the status read below decides the
          // result.
          jniResult = 0;
        }
        else
        {
          jniResult = __Disk.DoWriteSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount, __BytesPerLB);
        }

        if (__Disk instanceof IDEBridgeDisk)
        {
          // The bridge returns a packed value, which is reduced here to the same 0, 1 or other
          // codes used for other disks.
          jniResult = ExtractResultForIDEBridge(jniResult);
        }

        if (jniResult == 0)
        {
          ATAStatus status = __Disk.ReadStatusImmediate();
          scsiResult = status.error ? SCSIResult.scsiError : SCSIResult.scsiOk;
        }
        else if (jniResult == 1)
        {
          scsiResult = SCSIResult.scsiTimeout;
        }
        else
        {
          scsiResult = SCSIResult.scsiError;

          SetErrorStatus();
        }
      }
      catch (Exception e)
      {
        AtolaLogger.WriteError(e);

        __Result = new SCSIResultWithData(e);
        return;
      }
      finally
      {
        if (deviceId != -1)
        {
          CloseDevice(deviceId);
        }

        scsiResult = UpdateResultIfLostPowerForIdeBridgeDisk(scsiResult);

        // The result of an exception caught above is kept.
        if (((SCSIResultWithData)__Result).Exception() == null)
        {
          __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
        }

        // Unlike the read command, recovery is started after every timeout, with no option to
        // disable it.
        if (scsiResult == SCSIResult.scsiTimeout)
        {
          __Disk.RunAutoRecoveryIfTimeout(true);
        }
      }
    }
  }

  public long LBA()
  {
    return __LBA;
  }

  public int LBCount()
  {
    return __LBCount;
  }

  /**
   * Falls back to the copy buffer's data only when no byte array is held.
   */
  public byte[] ByteData()
  {
    return __ByteData == null && __CopyBuffer != null ? __CopyBuffer.ByteData() : __ByteData;
  }

  public int BytesPerLB()
  {
    return __BytesPerLB;
  }

  public void Set(byte[] byteData, long LBA, int LBCount, int bytesPerLB)
  {
    if (byteData == null)
    {
      throw new IllegalArgumentException("byteData");
    }

    __ByteData = byteData;
    __CopyBuffer = null;
    SetStandardValues(LBA, LBCount, bytesPerLB);
  }

  public void Set(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
  {
    if (copyBuffer == null)
    {
      throw new IllegalArgumentException("copyBuffer");
    }

    __ByteData = copyBuffer.ByteData();
    __CopyBuffer = copyBuffer;
    SetStandardValues(LBA, LBCount, bytesPerLB);
  }

  public CopyBuffer CopyBuffer()
  {
    return __CopyBuffer;
  }

  // Maps a raw IDE bridge result to 0 (ok), 1 (timeout) or the raw value on error.
  public int ExtractResultForIDEBridge(int jniResult)
  {
    ATAStatus tempStatus = new ATAStatus((byte) (jniResult & 0xFF), (byte) (jniResult >> 8));
    int result;
    // The timeout bit takes precedence over the error bit: 0x10000 returns 1 whatever the status
    // byte holds.
    if (((jniResult >> 16) & 1) == 1)
    {
      result = 1;
    }
    else if (tempStatus.error)
    {
      result = jniResult;
    }
    else
    {
      result = 0;
    }

    return result;
  }
}
