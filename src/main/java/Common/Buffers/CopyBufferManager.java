package Common.Buffers;

import Common.CopyBufferAllocationException;

/**
 * A fixed set of 2 MiB copy buffers that sector reads take in turn until they are freed.
 */
public final class CopyBufferManager
{
    private static final int BUFFER_COUNT = 8;
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final CopyBuffer[] __Buffers = new CopyBuffer[BUFFER_COUNT];

    private CopyBufferManager()
    {
    }

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    /**
     * Takes a free buffer for the given number of users; buffers are made on first need.
     */
    public synchronized CopyBuffer Allocate(int userCount) throws CopyBufferAllocationException
    {
        if (userCount <= 0)
        {
            throw new IllegalArgumentException("userCount <= 0");
        }
        for (int i = 0; i < __Buffers.length; i++)
        {
            if (__Buffers[i] == null)
            {
                __Buffers[i] = new CopyBuffer(BUFFER_SIZE);
                return __Buffers[i];
            }
            if (__Buffers[i].State() == CopyBufferState.Free)
            {
                __Buffers[i].SetState(CopyBufferState.Allocated);
                return __Buffers[i];
            }
        }
        throw new CopyBufferAllocationException("No free copy buffer");
    }

    public CopyBuffer Allocate() throws CopyBufferAllocationException
    {
        return Allocate(1);
    }

    public synchronized void FreeAll()
    {
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer != null)
            {
                buffer.SetState(CopyBufferState.Free);
            }
        }
    }
}
