//    Resource file names with their per-file values
public final class ResourceNames {
	/**
	 * Parallel to resourceTypes by index: entry 0, "/", has type 0, and each .mbf name has type 1.
	 */
	public static final String[] resourcePaths = {"/", "b.mbf", "g.mbf", "c.mbf", "w.mbf", "o.mbf", "p.mbf"};
    public static final int[] resourceTypes = {0, 1, 1, 1, 1, 1, 1};
    /**
     * Index 4 is null, paired with size -1.
     */
    public static final String[] imageNames = {"d.png", "gamemap.gamemap", "glu.png", "ico.png", null, "tmt.png"};
    public static final int[] imageSizes = {374, 369, 340, 236, -1, 482};
}
