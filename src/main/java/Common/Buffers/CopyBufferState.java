package Common.Buffers;

/**
 * Whether a copy buffer is in use.
 */
public enum CopyBufferState
{
    Free,
    Allocated
}
