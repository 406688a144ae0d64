package Communication;

/**
 * Reads binary replies step by step: a cursor moves over the data as values are taken.
 * Integers are little-endian.
 */
public class BinaryDataFormatter
{
    private int __DeserializationCursor;

    public int TakeIntegerBytes(byte[] data)
    {
        int result = 0;
        for (int i = 3; i >= 0; i--)
        {
            result = (result << 8) | (data[__DeserializationCursor + i] & 0xFF);
        }
        __DeserializationCursor += 4;
        return result;
    }

    public void IncreaseDeserializationCursor(int count)
    {
        __DeserializationCursor += count;
    }

    public void Reinitialize()
    {
        __DeserializationCursor = 0;
    }
}
