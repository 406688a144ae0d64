package DalmeTix.SCSI.Commands;

import DalmeTix.Commands.ScsiWriteSectorsCommand;
import DalmeTix.SCSI.SCSIDisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes LBCount blocks from the CopyBuffer's ByteBuffer. The device stays open only after a
 * successful write.
 */
public class NewWriteSectorsCommand extends ScsiWriteSectorsCommand {

    public NewWriteSectorsCommand(SCSIDisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB) {
        super(disk, copyBuffer, LBA, LBCount, bytesPerLB);
    }

    @Override
    public void run() {
        // Default result return
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        // After this check, disk is to be not null
        if (!(__Disk instanceof SCSIDisk)) {
            // This return precedes the try block, so no device is opened or closed.
            return;
        }
        SCSIDisk disk = (SCSIDisk)__Disk;
        try {
            int deviceId;
            try {
                // Open ATA device
                deviceId = disk.OpenDevice();
            } catch (Exception ex) {
                // Write an error message into a log
                AtolaLogger.WriteError(ex);
                // Form output data
                SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
                // Put result into copy buffer
                if (disk.IsInDiskToDiskCopyMode() || disk.IsInByteBufferUsageMode())
                    __CopyBuffer.FillStaticByteBuffer(res, 0);
                else
                    __CopyBuffer.Fill(res, 0);
                __Result = __CopyBuffer;
                return; // Finish. Disk is to be closed
            }
            // Write to disk
            int transferSize = __LBCount * __BytesPerLB;
            ByteBuffer byteBuffer = __CopyBuffer.ByteBuffer();
            // The buffer must hold LBCount * bytesPerLB bytes.
            if (transferSize > byteBuffer.capacity())
                throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
            int errorCode = disk.DoWriteSectors(byteBuffer, deviceId, disk.LBA48Supported(), __LBA, __LBCount, __BytesPerLB);
            // Analyze operation result. Disk is to be closed in case of error
            SCSIResult scsiResult;
            // Only 0 counts as success; any other code is an error.
            if (errorCode == 0) {
                scsiResult = SCSIResult.scsiOk;
            } else {
                scsiResult = SCSIResult.scsiError;
                // Set error status
                SetErrorStatus();
            }
            __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
        }
        // Handle possible fatal error
        catch (Exception ex) {
            // Write an error message into a log
            AtolaLogger.WriteError(ex);
            // Form output data
            __Result = new SCSIResultWithData(ex);
            return; // Finish. Disk is to be closed.
        }
        // No code is to be run here except the finally block
        finally {
            // CLose disk in case of error
            SCSIResultWithData res = (SCSIResultWithData) __Result;
            if (res.SCSIResult() != SCSIResult.scsiOk)
                disk.CloseDevice();
        }
    }
}
