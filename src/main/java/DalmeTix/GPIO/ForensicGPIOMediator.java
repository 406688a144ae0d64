/*
 * Adds a unit-state query, per-channel power switching and per-channel LED control on channels 0
 * to 3 to the base GPIO mediator's USB command path. Power reads fetch the unit state and test one
 * bit of the response. Power and LED writes build a set-feature command and send it with one
 * retry. The source and target devices map to channels 0 and 1.
 */
package DalmeTix.GPIO;

import java.io.IOException;

/*
 * Wrapper for basic GPIO functionality
 */
public class ForensicGPIOMediator extends GPIOMediator
{
    private static final byte UNIT_STATE_COMMAND = 12;
    private static final byte SERVICE_BUTTON_FEATURE = 15;
    private static final byte CHANGE_POWER_FEATURE = 16;
    private static final byte CHANGE_LED_FEATURE = 17;

    public ForensicGPIOMediator() throws GPIOException, IOException
    {
        super(true);        
    }

    /**
     * Sends the command and, if the count returned by the read-back differs from the buffer length
     * (16), sends it once more and returns the second count as is.
     */
    private int RunWithRetry(byte[] command)
    {
        int byteCount = RunServerCommand(command);
        if (byteCount != command.length)
            byteCount = RunServerCommand(command);
        return byteCount;
    }

    private byte[] GetUnitState()
    {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = UNIT_STATE_COMMAND;
        
        // RunServerCommand writes the array and then reads the reply back into it, so the returned
        // array holds the device's response rather than the request.
        RunWithRetry(command);
        return command;
    }

    private boolean IsPowerOn(int channelIndex)
    {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");
        byte[] executedCommand = GetUnitState();
        // Byte 7 of the response holds one power bit per channel; for channelIndex 1 and a byte of
        // 6 (binary 110), (6 >> 1) & 1 is 1, so the channel reads as on.
        return ((executedCommand[7] >> channelIndex) & 1) == 1;
    }

    @Override
    public boolean HardResetButtonPressed()
    {
        // The reply overwrites the per-thread buffer, and GetCommandResult then reads its byte 6.
        byte[] cmd = GetFeatureCommand(SERVICE_BUTTON_FEATURE, __ThreadToSourcePowerCommandMap);
        RunServerCommand(cmd);
        byte result = GetCommandResult(cmd);
        return result == 1;
    }

    @Override
    public boolean SourceDevicePower()
    {
        return IsPowerOn(0);
    }

    @Override
    public boolean TargetDevicePower()
    {
        return IsPowerOn(1);
    }

    @Override
    public void SetSourceDevicePower(boolean value)
    {
        SetPower(0, value);
    }

    @Override
    public void SetTargetDevicePower(boolean value)
    {
        SetPower(1, value);
    }

    public void SetPower(int channelIndex, boolean value)
    {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");

        byte[] cmd = SetFeatureCommand(CHANGE_POWER_FEATURE);
        cmd[6] = (byte)channelIndex;
        cmd[7] = (byte)(value ? 1 : 0);

        RunWithRetry(cmd);
    }

    public void SetOperationLed(int channelIndex, boolean value)
    {
        if (channelIndex < 0 || channelIndex > 3)
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");

        byte[] cmd = SetFeatureCommand(CHANGE_LED_FEATURE);

        // Both bytes carry the value 2 in opposite slots: true sends clear 0 and set 2, while
        // false sends clear 2 and set 0.
        byte clearState = (byte)(value ? 0 : 2);
        byte setState = (byte)(value ? 2 : 0);

        cmd[6] = (byte)channelIndex;
        cmd[7] = clearState;
        cmd[8] = setState;

        RunWithRetry(cmd);
    }
}
