package Common.Enums;

/**
 * Outcome of a command sent through the SCSI layer. Postponed marks a result not filled in yet.
 */
public enum SCSIResult
{
    scsiOk,
    scsiError,
    scsiTimeout,
    scsiAborted,
    scsiLinuxDeviceDisabled,
    sourcePowerOff,
    targetPowerOff,
    Postponed
}
