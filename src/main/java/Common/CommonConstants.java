package Common;

/**
 * Constants shared by all packages.
 */
public final class CommonConstants
{
    public static final String NEW_LINE = "\n";

    private CommonConstants()
    {
    }
}
