package Common;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps large arrays that their users gave back, up to a limit, so they can be used again.
 */
public final class LargeByteArrayPool
{
    private static final int MAX_POOLED_ARRAYS = 16;

    private static final ConcurrentLinkedQueue<byte[]> __Arrays = new ConcurrentLinkedQueue<byte[]>();

    private LargeByteArrayPool()
    {
    }

    public static void Free(byte[] array)
    {
        if ((array != null) && (__Arrays.size() < MAX_POOLED_ARRAYS))
        {
            __Arrays.add(array);
        }
    }
}
