//    Constant id lists and per-type data tables
public final class GameConstants {
    /**
     * Four ids, with the last two entries equal, so indexes 2 and 3 give the same value.
     */
    public static final int[] itemIds = {
        0x100003D, 0x100003F, 0x100003E, 0x100003E
    };

    /**
     * Flat pairs read two ints at a time: an id at each even index, followed by the value 1, four
     * pairs in all.
     */
    public static final int[] itemData = {
        0x1000007, 1, 0x100000C, 1,
        0x100000A, 1, 0x100000B, 1
    };

    /**
     * Row lengths differ (5, 36, 24 or 8 ints), so indexing past a short row throws; each 5-int
     * row holds row / 3 at offsets 0, 2 and 4, e.g. row 9 gives 3.
     */
    public static final int[][] levelData = {
        /* 0 */ { 0, 2, 0, 3, 0 },
        /* 1 */ { 3, 5, 8, 0, -200, -20, 10, 0, 200, 3000, 20, 30, 2000, 4, -40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 4, 2 },
        /* 2 */ { 0, 1, 0, 99, -36, -5, 10, 0, 0, 4, 0, 99, -80, -100, 100, 0, 0, 8, 0, 99, -60, -80, 80, 0 },
        /* 3 */ { 1, 2, 1, 3, 1 },
        /* 4 */ { 4, 3, 10, 0, -240, -24, 0, 0, 200, 400, 24, 30, 2400, 0, -30, 0, 0, 0, 0, 0, 10, -15, 0, 0, 1000, 400, 10, 0, 0, 0, 5, 20, 4, 7, 66, 3 },
        /* 5 */ { 1, 1, 0, 99, -22, -9, 14, 0, 1, 2, 0, 99, -2, 8, 16, 0, 1, 4, 0, 99, -80, -80, 80, 80 },
        /* 6 */ { 2, 2, 2, 3, 2 },
        /* 7 */ { 3, 50, 20, 10, -200, -20, 10, 0, 1000, 2000, 20, 30, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 4, 0, 0, 0 },
        /* 8 */ { 2, 2, 0, 99, 0, -12, 10, 12 },
        /* 9 */ { 3, 2, 3, 3, 3 },
        /* 10 */ { 3, 50, 20, 10, -220, -22, 10, 0, 1000, 2200, 22, 30, 2200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0 },
        /* 11 */ { 3, 2, 0, 99, -14, -12, 12, 0 },
    };
}
