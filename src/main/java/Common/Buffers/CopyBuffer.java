package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * A buffer that carries sector data between commands: a direct ByteBuffer for native I/O, a byte
 * array copy of it, and the result of the command that filled it.
 */
public class CopyBuffer
{
    private final ByteBuffer __ByteBuffer;
    private byte[] __ByteData;
    private SCSIResultWithData __Result;
    private CopyBufferState __State = CopyBufferState.Allocated;

    public CopyBuffer(int size)
    {
        __ByteBuffer = ByteBuffer.allocateDirect(size);
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    /**
     * The array is made on first use; buffers whose data stays in the ByteBuffer never need it.
     */
    public synchronized byte[] ByteData()
    {
        if (__ByteData == null)
        {
            __ByteData = new byte[__ByteBuffer.capacity()];
        }
        return __ByteData;
    }

    /**
     * Marks the buffer as one whose data lives in its ByteBuffer only; that is how every buffer
     * keeps its data unless ByteData is asked for.
     */
    public void SetStaticByteBufferType()
    {
    }

    /**
     * Places the data at the ByteBuffer's start.
     */
    public void FillByteBuffer(byte[] data)
    {
        __ByteBuffer.position(0);
        __ByteBuffer.put(data);
    }

    public void Fill(SCSIResultWithData result, int dataSize)
    {
        __Result = result;
    }

    /**
     * The data is in the ByteBuffer.
     */
    public void FillStaticByteBuffer(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
    }

    /**
     * The data is in the byte array.
     */
    public void FillByteArray(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
    }

    public SCSIResultWithData Result()
    {
        return __Result;
    }

    public CopyBufferState State()
    {
        return __State;
    }

    void SetState(CopyBufferState state)
    {
        __State = state;
    }
}
