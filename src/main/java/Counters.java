/**
 * Holds three package-visible static int counters, each starting at zero.
 */
public final class Counters {
	static int valueA;
	static int valueB;
	static int valueC;
}
