package Common;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers: byte conversions, files, shell commands and native libraries.
 */
public final class Helper
{
    private Helper()
    {
    }

    /**
     * Loads lib<name>.so from java.library.path.
     */
    public static void LoadNativeLibrary(String name)
    {
        System.loadLibrary(name);
    }

    /**
     * Runs the command through bash, so pipes work, and returns what it printed, its error output
     * included. A command that cannot be started gives the exception's text.
     */
    public static String RunShellCommand(String command)
    {
        try
        {
            Process process = new ProcessBuilder("/bin/bash", "-c", command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        }
        catch (IOException ex)
        {
            return ex.toString();
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return ex.toString();
        }
    }

    public static String ReadTextFile(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Gives the first entry, in name order, of the folder whose name contains the text, or null.
     */
    public static String GetFirstFile(File folder, String text)
    {
        String[] names = folder.list();
        if (names == null)
        {
            return null;
        }
        Arrays.sort(names);
        for (String name : names)
        {
            if (name.contains(text))
            {
                return name;
            }
        }
        return null;
    }

    public static void ThreadSleep(long millis)
    {
        ThreadSleep(millis, 0);
    }

    public static void ThreadSleep(long millis, int nanos)
    {
        try
        {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static int ToUByte(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Little-endian: the low byte first.
     */
    public static byte[] ConvertToBytes(short value)
    {
        return new byte[] { (byte)(value & 0xFF), (byte)((value >> 8) & 0xFF) };
    }

    /**
     * Reads the bytes as a big-endian number, the most significant byte first.
     */
    public static long ConvertToLongMsb(byte[] bytes)
    {
        long result = 0;
        for (byte b : bytes)
        {
            result = (result << 8) | ToUByte(b);
        }
        return result;
    }

    /**
     * Swaps the two bytes of each 16-bit word in place, as ATA strings need.
     */
    public static void SwapWordBytes(byte[] bytes)
    {
        for (int i = 0; i + 1 < bytes.length; i += 2)
        {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
    }

    /**
     * Fills the array from the buffer's start, whatever its position.
     */
    public static void GetBytesFromByteBuffer(ByteBuffer buffer, byte[] bytes)
    {
        buffer.get(0, bytes);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
    {
        return list.toArray((T[])Array.newInstance(type, list.size()));
    }

    /**
     * scsiOk maps to ataOk, scsiAborted to ataUserAborted, scsiTimeout to ataRDYTimeout and
     * anything else to ataERR. The time is in milliseconds and the data is the result's bytes.
     */
    public static ATAResultWithData ConvertToATAResultWithData(Result result)
    {
        ATAResult ataResult;
        if (result.SCSIResult() == SCSIResult.scsiOk)
        {
            ataResult = ATAResult.ataOk;
        }
        else if (result.SCSIResult() == SCSIResult.scsiAborted)
        {
            ataResult = ATAResult.ataUserAborted;
        }
        else if (result.SCSIResult() == SCSIResult.scsiTimeout)
        {
            ataResult = ATAResult.ataRDYTimeout;
        }
        else
        {
            ataResult = ATAResult.ataERR;
        }
        return new ATAResultWithData(ataResult, result.ElapsedTime(TimeUnit.MILLISECONDS), result.Bytes());
    }
}
