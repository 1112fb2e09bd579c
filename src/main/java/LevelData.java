//    Id lists and unit type tables (three rows per type)
public final class LevelData {
	public static final int[] idList = {0x1000048, 0x100004A};
    public static final int[] idPairs = {0x1000020, 1, 0x1000022, 1};
    /**
     * There are two unit types, each with three rows: states, parameters, and hitboxes of 8 ints.
     * Unit.initPool halves the hitbox offsets in place.
     */
    public static final int[][] levelTable = {
        {0, 2, 0},
        {1, 50, 0, 0, 1000, 0, 0, 0, 1, 20, 24, 10},
        {0, 2, 0, 99, -10, -10, 9, 9},
        {1, 2, 1},
        {3, 100, 0, 20, 1000, 0, 0, 1, 1, 20, 24, 10},
        {1, 1, 0, 99, -11, -11, 11, 11}
    };
}
