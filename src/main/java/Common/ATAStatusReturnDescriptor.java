package Common;

/**
 * The ATA Status Return sense descriptor (code 0x09) that starts at byte 8 of descriptor-format
 * sense data: error at +3, count at +4/+5, LBA bytes at +6 to +11, device at +12, status at +13.
 */
public class ATAStatusReturnDescriptor
{
    private static final int DESCRIPTOR_OFFSET = 8;

    private final byte[] __Descriptor = new byte[14];

    public ATAStatusReturnDescriptor(byte[] senseBuffer)
    {
        System.arraycopy(senseBuffer, DESCRIPTOR_OFFSET, __Descriptor, 0, __Descriptor.length);
    }

    public ATAStatus Status()
    {
        return new ATAStatus(__Descriptor[13], __Descriptor[3]);
    }

    /**
     * 48-bit LBA when the extend bit is set; otherwise bits 27-24 come from the device register.
     */
    public long LBA()
    {
        long lba = (long)Helper.ToUByte(__Descriptor[7])
                | ((long)Helper.ToUByte(__Descriptor[9]) << 8)
                | ((long)Helper.ToUByte(__Descriptor[11]) << 16);
        if ((__Descriptor[2] & 0x01) != 0)
        {
            lba |= ((long)Helper.ToUByte(__Descriptor[6]) << 24)
                    | ((long)Helper.ToUByte(__Descriptor[8]) << 32)
                    | ((long)Helper.ToUByte(__Descriptor[10]) << 40);
        }
        else
        {
            lba |= (long)(__Descriptor[12] & 0x0F) << 24;
        }
        return lba;
    }
}
