package DalmeTix.Enums;

/**
 * Transfer mode of sector reads.
 */
public enum IOMode
{
    PIO,
    DMA
}
