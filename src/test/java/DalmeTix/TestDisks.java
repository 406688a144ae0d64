package DalmeTix;

import DalmeTix.SCSI.SCSIChannel;

import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Stand-in disks for tests: an image with its settings in $DALMETIX_DISK_DIR, and its tree in the
 * stand-in sysfs that the tests run inside (stubs/sysfs/run.sh).
 */
public final class TestDisks
{
    public static final File DIR = new File(System.getenv("DALMETIX_DISK_DIR"));

    private TestDisks()
    {
    }

    /**
     * Makes sd<letters>.img of the given size on SCSI host port, with "key=value" settings, and
     * lays its sysfs tree.
     */
    public static File Create(String letters, int port, long sectors, String... settings) throws IOException
    {
        DIR.mkdirs();
        File image = new File(DIR, "sd" + letters + ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw"))
        {
            file.setLength(sectors * 512);
        }
        Files.writeString(new File(DIR, "sd" + letters + ".conf").toPath(), "host=" + port + "\n" + String.join("\n", settings) + "\n");
        Helper.RunShellCommand("bash stubs/sysfs/run.sh --lay-only");
        return image;
    }

    /**
     * A channel on port of a controller whose channel 0 is the source.
     */
    public static SCSIChannel Channel(int port)
    {
        HDDController controller = new HDDController("SATA", "SATA", true);
        SCSIChannel channel = new SCSIChannel(controller, port, "Port" + port);
        controller.Channels().add(channel);
        return channel;
    }

    /**
     * Brings up the disk of a new channel on port as the program does: wait for its letters, then
     * initialize it.
     */
    public static SCSIChannel BringUp(int port) throws Exception
    {
        SCSIChannel channel = Channel(port);
        if (channel.WaitRDY(ATADeviceLocation.dlMaster, 1000) != Common.Enums.ATAResult.ataOk)
        {
            throw new IllegalStateException("no disk on port " + port);
        }
        channel.InitializeDisk();
        return channel;
    }
}
