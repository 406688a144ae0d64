/*
 * Static log front end over one java.util.logging logger named "DalmeTix". Write and WriteInfo log
 * at INFO, WriteWarning at WARNING, and WriteError and WriteCritical both at SEVERE, so the log
 * cannot tell those two apart. Throwable overloads pass the exception to the logger, so its stack
 * trace is logged under its toString text.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The layer's log, written through java.util.logging under the logger named "DalmeTix".
 */
public final class AtolaLogger
{
    private static final Logger __Logger = Logger.getLogger("DalmeTix");

    /**
     * Only static members, so no instance is ever made.
     */
    private AtolaLogger()
    {
    }

    public static void Write(String message)
    {
        __Logger.info(message);
    }

    /**
     * Logs a sector operation's message with its range, as a warning when isError is set.
     */
    public static void Write(boolean isError, long LBA, int LBCount, String message)
    {
        // For example, Write(true, 100, 8, "Read failed") logs the warning "Read failed (LBA 100,
        // count 8)".
        __Logger.log(isError ? Level.WARNING : Level.INFO, message + " (LBA " + LBA + ", count " + LBCount + ")");
    }

    public static void WriteInfo(String message)
    {
        __Logger.info(message);
    }

    public static void WriteWarning(String message)
    {
        __Logger.warning(message);
    }

    public static void WriteWarning(Throwable ex)
    {
        __Logger.log(Level.WARNING, ex.toString(), ex);
    }

    public static void WriteError(String message)
    {
        __Logger.severe(message);
    }

    public static void WriteError(Throwable ex)
    {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }

    public static void WriteCritical(String message)
    {
        __Logger.severe(message);
    }

    public static void WriteCritical(Throwable ex)
    {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }
}
