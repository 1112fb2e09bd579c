/**
 * Shared static data tables. The lists named idsNN begin with the id
 * 0x1000000 + NN, followed by their entries.
 */
public interface GameTables {

    /**
     * Each field is implicitly public, static and final. Fields are set once, in declaration
     * order, when the interface is first initialized, and the init methods below run during that
     * step.
     */
    int[] pool1 = initPool1();
    /**
     * Header 16777281 is 0x1000041, so under the idsNN scheme this list carries id 65, followed by
     * eleven entries.
     */
    int[] pool2 = {16777281, 137, 138, 130, 131, 139, 140, 134, 135, 136, 132, 133};
    int[] pool5 = initPool5();
    int[] ids58 = {16777274, 79};
    int[] ts5 = initTs5();
    int[] ids49 = {16777265, 26};
    int[] ids50 = {16777266, 27};
    int[] ids54 = {16777270, 59, 60, 55, 56, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 57, 58, 53, 54};
    int[] ids66 = {16777282, 152, 153, 147, 146, 149, 148, 151, 150, 142, 143, 144, 145, 141};
    int[] ids55 = {16777271, 65, 67, 64, 63, 66, 61, 62};
    int[] poolB = initPoolB();
    int[] poolD = {16777268, 30, 35, 36, 34, 31, 33, 32, 38, 37};
    int[] ids61 = {16777277, 104, 105, 97, 96, 99, 98, 102, 103, 100, 101};
    int[] ids62 = {16777278, 111, 112, 113, 114, 106, 115, 116, 107, 108, 109, 110};
    int[] poolC = {16777279, 118, 119, 120, 121, 124, 122, 123, 117, 125};

    /** Groups of the id lists above. */
    int[][][] idSets = {{pool2, pool1}, {ids55}, {ids54}, {ids62, poolC}, {pool5}, {poolB, poolD}, {ids66},
            {ids61}};

    byte[] ts1 = {1, 1, 1, 1, 1, 1, 4, 4, 4, 1, 1, 1, 4, 1, 1, 1};
    byte[] ts2 = {1, 1, 1, 1, 4, 4};
    short[] indexOrder = {89, 91, 93, 92, 94, 97, 98, 100};

    /**
     * Row 0 holds 16 values and rows 1 to 3 hold 18 each, so a column index that is valid in one
     * row is not valid in every row.
     */
    int[][] layoutRows = {{1, 16777379, -1, 0, 410, -1, 408, -1, 409, -1, 0, 0, 0, 0, 0, 0},
            {0, 0, -17, -36, -5, -24, 1, 2, 0, -37, 51, -32, 3, 3, 0, -37, 24, -32},
            {0, 0, -19, -22, -6, -10, 1, 2, 0, -22, 50, -16, 3, 3, 0, -22, 24, -16},
            {0, 0, -17, -36, -5, -24, 1, 2, 0, -36, 49, -31, 3, 3, 0, -36, 24, -31}};
    /**
     * layoutSets[0] is the same array object as layoutRows, not a copy.
     */
    int[][][] layoutSets = {layoutRows};

    static final int[] PIECE_EFFECTOR = new int[]{16777359, 16777359, 16777360, 16777361};

    /**
     * Rows hold flattened pairs, such as 348 with 30 in row 0. The first three rows have three
     * pairs each and the last row has two.
     */
    int[][] hinge = {{348, 30, 346, 100, 349, 500}, {354, 30, 351, 100, 353, 200}, {357, 0, 355, 1, 356, 2}, {358, 18, 359, 20}};

    /**
     * Parallel with entryIndices, four entries each.
     */
    byte[] entryFlags = {0, 0, 1, 1};
    short[][] entryIndices = {{113, 115, 116}, {121, 121}, {109, 0, 0}, {122, 123}};
    byte[] typeCodes = {2, 2, 2, 1, 1, 1, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 3, 1, 2, 2, 2, 1, 1, 1};

    short[] shorts6 = {6, 0, 2, 0, 14, 200, 3, 5, 6, 1};
    short[] shorts12 = initShorts12();
    short[] shorts5 = {6, 0, 9, 200, 10, -1, 3, 5, 6, 1};
    short[] shorts3 = {6, 0, 18, 1};
    /**
     * Three-value rows alternate with shared arrays. shorts6 appears four times by reference, so
     * changing one of its elements changes every slot that holds it.
     */
    short[][] scriptTable = {{10, 13, 0}, shorts6, {29, 12, 0}, shorts6, {31, 1, 0}, shorts6, {11, 5, 0},
            shorts5, {16, 0, 0}, shorts6};
    /**
     * Every slot except index 6 points at the one shorts12 array.
     */
    short[][] pieceFlag = {shorts12, shorts12, shorts12, shorts12, shorts12, shorts12, shorts3, shorts12, shorts12};

    /**
     * Flattened id/flag pairs, 22 in all. Even indices hold ids and odd indices hold flags, and
     * only 379 and 381 have flag 1.
     */
    int[] idFlagPairs = {379, 1, 381, 1, 380, 0, 369, 0, 373, 0, 371, 0, 376, 0, 367, 0, 365, 0, 362, 0, 363, 0, 360, 0,
            364, 0, 361, 0, 366, 0, 377, 0, 378, 0, 374, 0, 375, 0, 372, 0, 370, 0, 368, 0};
    int[] order = {6, 2, 3, 7, 5};
    /**
     * Matched by position with languageIndices and titles, six each. For example, index 2 pairs
     * DEUTSCH with 10 and SPRACHAUSWAHL.
     */
    String[] languages = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS"};
    int[] languageIndices = {8, 9, 10, 11, 12, 13};
    String[] titles = {"SELECT LANGUAGE", "CHOIX DE LA LANGUE", "SPRACHAUSWAHL", "SELEZIONA LINGUA", "SELECCIONA EL IDIOMA", "SELECCIONAR IDIOMA"};
    int[] pair14 = {14, 16};
    int[] pair18 = {18, 19};
    int[] pair20 = {20, 21};
    int[] pair22 = {22, 23};
    int[] pair26 = {26, 27};
    int[] pair28 = {28, 29};

    /**
     * Returns a new list headed by 16777280 (id 64), followed by 126 to 129.
     */
    static int[] initPool1() {
        int[] pool0 = {20, 0, 0, 0, 0, 0};
        return new int[]{16777280, 126, 127, 128, 129};
    }

    static int[] initPool5() {
        int[] pool3 = {16777276, 93, -1, 92, 91, 94, 95};
        int[] pool4 = {16777283, 156, 157, 158, 159, 155, 154};
        return new int[]{16777269, 41, 42, 39, 40};
    }

    static int[] initTs5() {
        int[] pool6 = {16777284, 160, 161, 162};
        int[] pool7 = {16777273, 72, -1, 75, 76, 73, 74, 77, 78};
        int[] pool8 = {16777272, 68, 69, 70};
        int[] pool9 = {16777273, 71};
        return new int[]{16777264, 23};
    }

    static int[] initPoolB() {
        int[] poolA = {16777275, 83, 84, 85, 86, 87, 88, 89, 90, 80, 81, 82};
        return new int[]{16777267, 28, 29};
    }

    /**
     * Returns {2, 1, 23}, and pieceFlag stores this single array eight times.
     */
    static short[] initShorts12() {
        short[] shorts4 = {6, 0, 2, 0, 21, 19, 200, 6, 1};
        short[] shorts11 = {6, 0, 2, 0, 19, 200, 6, 1};
        return new short[]{2, 1, 23};
    }
}
