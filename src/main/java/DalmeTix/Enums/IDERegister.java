package DalmeTix.Enums;

/**
 * Task-file registers by offset from the command block (ir0 data to ir7 status/command), and the
 * alternate status register of the control block.
 */
public enum IDERegister
{
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    irAlt
}
