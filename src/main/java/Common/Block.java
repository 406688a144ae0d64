package Common;

/**
 * A run of sectors: its first LBA and how many sectors it holds.
 */
public class Block
{
    private final long __LBA;
    private final long __Count;

    public Block(long LBA, long count)
    {
        __LBA = LBA;
        __Count = count;
    }

    public long LBA()
    {
        return __LBA;
    }

    public long LastLBA()
    {
        return __LBA + __Count - 1;
    }
}
