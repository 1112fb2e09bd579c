//    Small constant tables
public interface ObjectTables {
    /**
     * Filled once, when the interface is first initialized, by calling the nested builder; row 0
     * has 16 ints and rows 1 to 3 have 18.
     */
    int[][] layoutTable = Builders.buildLayoutTable();
    /**
     * Holds the same array object as layoutTable, not a copy, so a write through either name is
     * seen by both.
     */
    int[][][] layoutTables = {layoutTable};
	/**
	 * Indexes 0 and 1 hold the same id; only index 2 differs.
	 */
	int[] soundIds = {0x1000045, 0x1000045, 0x1000046};
    /**
     * Each row is id/number pairs read two at a time; rows hold three, two and one pair, e.g. row
     * 0 pairs 0x1000010 with 30.
     */
    int[][] spriteInfo = {
        { 0x1000010, 30, 0x100000F, 100, 0x1000011, 500 },
        { 0x1000010, 0, 0x1000010, 0 },
        { 0x1000012, 0 }
    };
    /**
     * Three entries, as many as spriteInfo has rows.
     */
    byte[] flagBytes = {0, 0, 1};

    /**
     * Built once at interface initialization; yields 13 id/flag pairs in which only the first,
     * second and tenth pairs carry 1.
     */
    int[] spriteIds = Builders.buildSpriteIds();

    int[] spriteOrder = {6, 2, 3, 7, 5};
    /**
     * These two-element arrays hold small plain ints rather than the 0x1000000-based ids used
     * above.
     */
    int[] paletteIds = {14, 16};
    int[] effectIds = {20, 21};
    int[] trackIds = {22, 23};
    int[] bonusIds = {26, 27};
    int[] textIds = {28, 29};

    // A class, not interface methods, so the tables load in MicroEmulator (CLDC before Java 8).
    final class Builders {
    /**
     * Each call allocates a new table, so repeated calls never share rows.
     */
    static int[][] buildLayoutTable() {
        int[] defaults = {7, 0, 0, 0, 0, 0};
        return new int[][]{
            { 1, 0x100004C, -1, 0, 0x1000026, -1, 0x1000024, -1, 0x1000025, -1, 0, 0, 0, 0, 0, 0 },
            { 0, 0, -17, -36, -5, -24, 1, 2, 0, -37, 51, -32, 3, 3, 0, -37, 24, -32 },
            { 0, 0, -19, -22, -6, -10, 1, 2, 0, -22, 50, -16, 3, 3, 0, -22, 24, -16 },
            { 0, 0, -17, -36, -5, -24, 1, 2, 0, -36, 49, -31, 3, 3, 0, -36, 24, -31 }
        };
    }

    static int[] buildSpriteIds() {
        byte type1 = 2;
        byte type2 = 2;
        byte type3 = 2;
        byte type4 = 1;
        byte type5 = 1;
        byte type6 = 1;
        byte type7 = 2;
        byte type8 = 2;
        byte type9 = 1;
        byte type10 = 2;
        byte type11 = 2;
        byte type12 = 2;
        byte type13 = 2;
        byte type14 = 1;
        byte type15 = 2;
        byte type16 = 2;
        byte type17 = 3;
        byte type18 = 1;
        byte type19 = 2;
        byte type20 = 2;
        byte type21 = 2;
        byte type22 = 1;
        byte type23 = 1;
        short anim1 = 6;
        short frame1 = 0;
        short slot1 = 2;
        short data1 = 0;
        short arg1 = 0xE;
        short arg2 = 200;
        short arg3 = 0x3;
        short arg4 = 0x5;
        short arg5 = 0x6;
        short arg6 = 0x1;
        short anim2 = 6;
        short frame2 = 0;
        short slot2 = 2;
        short data2 = 0;
        short arg7 = 0x15;
        short arg8 = 0x13;
        short arg9 = 200;
        short arg10 = 0x6;
        short arg11 = 0x1;
        short anim3 = 6;
        short frame3 = 0;
        short slot3 = 2;
        short data3 = 0;
        short arg12 = 0x13;
        short arg13 = 200;
        short arg14 = 0x6;
        short arg15 = 0x1;
        short anim4 = 2;
        short frame4 = 0x1;

        return new int[]{0x100001E, 1, 0x100001F, 1, 0x100001B, 0, 0x1000019, 0, 0x100001C, 0, 0x1000016, 0, 0x100001A, 0, 0x1000018, 0, 0x1000017, 0, 0x100001D, 1, 0x1000015, 0, 0x1000013, 0, 0x1000014, 0};
    }
    }
}
