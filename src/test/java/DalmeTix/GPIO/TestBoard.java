package DalmeTix.GPIO;

/**
 * Tests' access to the board: a fresh start (all power off) that reads the write-protect switch.
 */
public final class TestBoard
{
    public static GPIOMediator Fresh()
    {
        GPIOMediator gpio = GPIOMediator.Instance();
        gpio.Initialize();
        gpio.RunServerCommand(gpio.CreateGetFeatureCommand((byte)6));
        return gpio;
    }
}
