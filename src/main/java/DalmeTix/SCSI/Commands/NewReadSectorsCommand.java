package DalmeTix.SCSI.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Commands.ScsiReadSectorsCommand;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Reads sectors of a fixed 512 bytes into the caller's CopyBuffer. Every outcome, including
 * errors, is left in __Result, and the device is closed unless the read succeeds.
 */
public class NewReadSectorsCommand extends ScsiReadSectorsCommand {

    /***** Constants *****/
    private static final int SCSI_ABORTED = -11;
    /***** Variables *****/
    private CopyBuffer __CopyBuffer;
    private int __RawResult;
    private ATAStatus __Status;

    public NewReadSectorsCommand(CopyBuffer copyBuffer, ATADisk disk, long LBA, int LBCount, IOMode mode, int timeOut) {
        // Bytes per logical block is fixed at 512, so a transfer is LBCount * 512 bytes.
        super(disk, LBA, LBCount, 512, mode, timeOut);
        __CopyBuffer = copyBuffer;
        // Placeholder status until PerformReading replaces it with the driver's result.
        __Status = new ATAStatus((byte)0xFF, (byte)0xFF);
        // Stays -1 until PerformReading stores the driver's return value.
        __RawResult = -1;
    }

    private void PerformReading(
            SCSIDisk disk,
            int deviceId,
            boolean useDMA,
            CopyBuffer copyBuffer,
            int transferSize)
    {
        ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
        byteBuffer.position(0);
        // The whole transfer must fit the buffer, e.g. 256 sectors need 131072 bytes of capacity.
        if (transferSize > byteBuffer.capacity())
            throw new UnsupportedOperationException("CossackReadSectorsCommand: transferSize > byteBuffer.capacity()");
        // Read data
        __RawResult = disk.DoReadSectors(
                byteBuffer,
                deviceId,
                disk.LBA48Supported(),
                useDMA,
                __LBA,
                __LBCount,
                __BytesPerLB,
                __Timeout
        );
        // Split raw result into status (low byte) and error (next byte)
        int status = __RawResult & 0x000000FF;
        // The shift is arithmetic, and the byte cast keeps only the low 8 bits. A raw 0x0451 gives
        // status 0x51 and error 0x04, and a raw -1 gives 0xFF for both.
        int error = __RawResult >> 8;
        __Status = new ATAStatus((byte)status, (byte)error);
    }

    /**
     * Maps SCSI_ABORTED to 4 and every other code to 64.
     */
    protected int ConvertJniReadError(int result) {
        int error;
        if (result == SCSI_ABORTED)
            error = 4;
        else
            error = 64;
        return error;
    }

    @Override
    public void run() {
        // Default result is an error
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        CopyBuffer copyBuffer = __CopyBuffer;
        // Prefill an error result so the early return below still leaves a result in __Result.
        copyBuffer.Fill(res, 0);
        __Result = copyBuffer;
        // After this check, disk is to be not null
        if (!(__Disk instanceof SCSIDisk)) {
            // Returns before the lock and try block, so the finally block does not run and nothing
            // is closed.
            return;
        }
        SCSIDisk disk = (SCSIDisk)__Disk;
        long time = 0;
        boolean isOperationCompleted = false;
        int deviceId = -1;
        // Lock operations for every device
        synchronized (disk.LinuxOperationLock()) {
            try {
                // Open ATA device
                try {
                    deviceId = disk.OpenDevice();
                } catch (Exception ex) {
                    // Write an error message into a log
                    AtolaLogger.WriteError(ex);
                    // Form output data
                    res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                    copyBuffer.Fill(res, 0);
                    __Result = copyBuffer;
                    // The finally block still runs: it closes the device, logs the disabled result
                    // and skips the time, since isOperationCompleted is false.
                    return; // Finish. Disk is to be closed
                }
                int transferSize;
                boolean useDMA;
                // Prepeare to read from a disk
                transferSize = __LBCount * __BytesPerLB;
                // Start measure command execution time (as close as possible to the subject)
                __StartTime = System.nanoTime();
                // Define transfer mode
                useDMA = (__Mode.equals(IOMode.DMA));
                // Read sectors into byte buffer
                PerformReading(disk, deviceId, useDMA, copyBuffer, transferSize);
                // Execution time is to be stored in the result in a finally block
                isOperationCompleted = true;
                // Calculate execution time
                time = CalculateCommandTime(__StartTime);
                // The timeout comparison uses time / 1000, so __Timeout must be in that unit.
                long timeToCompare = time / 1000;
                // Error reading
                if ((__RawResult < 0) && disk.ReadUsingPassThroughCommand()) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, __RawResult, __Status);
                    return; // Finish. Disk is to be closed.
                }
                // Error reading
                if (__Status.error) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, __RawResult, __Status);
                    // Set error status
                    SetErrorStatus();
                    return; // Finish. Disk is to be closed.
                }
                // Check timeout
                if (timeToCompare >= __Timeout) {
                    res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, __RawResult, __Status);
                    return; // Finish. Disk is to be closed.
                }
                // Ok. Fill answer with data
                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
                // Fill copyBuffer object with desired result
                copyBuffer.FillStaticByteBuffer(res, transferSize);
                // res is scsiOk here, so the finally block leaves the device open.
                __Result = copyBuffer;
            }
            // Handle possible fatal error
            catch (Exception ex) {
                // Write an error message into a log
                AtolaLogger.WriteError(ex);
                // Form output data
                res = new SCSIResultWithData(ex);
                // Put result into copy buffer
                copyBuffer.Fill(res, 0);
                __Result = copyBuffer;
                // The finally block still runs, with res built from the exception.
                return; // Finish. Disk is to be closed.
            }
            // No code is to be run here except the finally block
            finally {
                // CLose disk in case of error
                if (res.SCSIResult() != SCSIResult.scsiOk)
                    disk.CloseDevice();
                // Log errors
                if (SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult())) {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + SCSIResult.scsiLinuxDeviceDisabled.name());
                }
                // The time is stored only once the read call has returned, including when a later
                // step throws.
                if (isOperationCompleted) {
                    if (copyBuffer.Result() == null) {
                        // Throwing from finally replaces any exception already leaving the block.
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
                    }
                    copyBuffer.Result().SetLongResult(time);
                }
            }
        }
    }
}
