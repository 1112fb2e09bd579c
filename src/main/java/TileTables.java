/**
 * Holds constant tables as interface fields for other classes to read; MapLoader.placeTile, for
 * instance, reads tileFlags for placement types from 170 and flagsB from 190. tileGroups, layers,
 * commandTable and commandSets hold references to other arrays declared here, so changing one
 * shared array changes every table that holds it. Three static helpers build baseTiles, shortsB
 * and shortsC during initialization, each returning only the array in its return statement.
 */
public interface TileTables {
    /**
     * Fields initialize in declaration order, so this call runs before tileGroups reads baseTiles.
     */
    int[] baseTiles = initBaseTiles();
    int[] waterTiles = {16777441, 16777239};
    int[] grassTiles = {16777439, 16777236};
    int[] wallTiles = {16777440, 16777237, 16777238};
    int[] doorTiles = {16777443, 16777242, 16777243};
    int[] stoneTiles = {16777440, 16777237, 16777238};
    int[] treeTiles = {16777442, 16777240, 16777241};
    int[] emptyTiles = new int[0];
    int[] bushTiles = {16777442, 16777240, 16777241};
    int[] emptyPorts = new int[0];
    int[][][] tileGroups = {{stoneTiles}, {wallTiles}, {bushTiles, emptyPorts}, {baseTiles}, {treeTiles, emptyTiles}, {doorTiles}};
    /**
     * Indexed by placement type minus 170 and written into DOSMidlet.collisionMap.
     */
    byte[] tileFlags = {1, 1, 1, 1, 1, 1, 4, 4, 4, 1, 1, 1, 4, 1, 1, 1};
    /**
     * Indexed by placement type minus 190 and written into DOSMidlet.collisionMap.
     */
    byte[] flagsB = {1, 1, 1, 1, 4, 4};
    int[][] layerRows = {{1, 16777503, -1, 0, 16777402, -1, 16777400, -1, 16777401, -1, 0, 0, 0, 0, 0, 0}, {0, 0, -17, -36, -5, -24, 1, 2, 0, -37, 51, -32, 3, 3, 0, -37, 24, -32}, {0, 0, -19, -22, -6, -10, 1, 2, 0, -22, 50, -16, 3, 3, 0, -22, 24, -16}, {0, 0, -17, -36, -5, -24, 1, 2, 0, -36, 49, -31, 3, 3, 0, -36, 24, -31}};
    int[][][] layers = {layerRows};
    int[] layerIds = {16777484, 16777484, 16777485, 16777486};
    int[][] objectSlots = {{16777343, 30, 16777341, 100, 16777344, 500}, {16777349, 30, 16777346, 100, 16777348, 200}, {16777352, 0, 16777350, 1, 16777351, 2}, {16777353, 18, 16777354, 20}};
    byte[] slotFlags = {0, 0, 1, 1};
    short[][] slotCounts = {{113, 115, 116}, {121, 121}, {109, 0, 0}, {122, 123}};
    byte[] slotKinds = {2, 2, 2, 1, 1, 1, 2, 2, 1, 2, 2, 2, 2, 1, 2, 2, 3, 1, 2, 2, 2, 1, 1, 1};
    short[] shortsA = {6, 0, 2, 0, 14, 200, 3, 5, 6, 1};
    /**
     * Both helpers run here, before commandSets is built from their results.
     */
    short[] shortsB = initShortsB();
    short[] shortsC = initShortsC();
    /**
     * Even rows are distinct arrays; every odd row is the same shortsA array.
     */
    short[][] commandTable = {{16, 12, 0}, shortsA, {18, 1, 0}, shortsA, {3, 0, 0}, shortsA};
    /**
     * Entry 6 is shortsC; every other entry is the same shortsB array.
     */
    short[][] commandSets = {shortsB, shortsB, shortsB, shortsB, shortsB, shortsB, shortsC, shortsB, shortsB};
    int[] keyCodes = {16777374, 1, 16777376, 1, 16777375, 0, 16777364, 0, 16777368, 0, 16777366, 0, 16777371, 0, 16777362, 0, 16777360, 0, 16777357, 0, 16777358, 0, 16777355, 0, 16777359, 0, 16777356, 0, 16777361, 0, 16777372, 0, 16777373, 0, 16777369, 0, 16777370, 0, 16777367, 0, 16777365, 0, 16777363, 0};
    int[] keyMap = {6, 2, 3, 7, 5};
    /**
     * Same order as languageIds and menuTitles, six entries each.
     */
    String[] languageNames = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"};
    int[] languageIds = {8, 9, 10, 11, 12, 13};
    String[] menuTitles = {"SELECT LANGUAGE", "CHOIX DE LA LANGUE", "SPRACHAUSWAHL", "SELEZIONA LINGUA", "SELECCIONA EL IDIOMA", "SELECCIONAR IDIOMA"};
    int[] optionIdsA = {14, 16};
    int[] optionIdsB = {18, 19};
    int[] optionIdsC = {20, 21};
    int[] optionIdsD = {22, 23};
    int[] optionIdsE = {26, 27};
    int[] optionIdsF = {28, 29};

    static int[] initBaseTiles() {
        int[] values = {20, 0, 0, 0, 0, 0};
        return new int[]{16777442, 16777240, 16777241};
    }

    static short[] initShortsB() {
        short[] unusedA = {6, 0, 2, 0, 21, 19, 200, 6, 1};
        short[] unusedB = {6, 0, 2, 0, 19, 200, 6, 1};
        return new short[]{2, 1, 23};
    }

    static short[] initShortsC() {
        short[] unusedC = {6, 0, 9, 200, 10, -1, 3, 5, 6, 1};
        return new short[]{6, 0, 18, 1};
    }
}
