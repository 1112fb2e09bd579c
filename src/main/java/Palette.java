/**
 * Maps six codes to display colours by shared index, so both arrays must keep the same length and
 * order.
 */
public interface Palette {

    /** Colours as 0xRRGGBB, parallel to codes. */
    int[] colours = {
        0x00009900,
        0x00CC7700,
        0x00BB0000,
        0x001133DD,
        0x00BB0000,
        0x00666666,
    };

    int[] codes = {
        0x14D,
        0x149,
        0x148,
        0x14A,
        0x14C,
        0x14B,
    };
}
