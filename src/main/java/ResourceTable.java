/**
 * Holds constant lookup tables for packaged resources, as parallel arrays indexed by ID.
 * bundleFiles and bundleFlags both have seven entries: ID 0 is the root path "/" with flag 0, and
 * IDs 1 to 6 are .mbf file names with flag 1. resourceNames and resourceSizes both have 39
 * entries, and a name and size at the same index describe one resource, such as ID 14, "tmt.png",
 * with size 482. Each null name is paired with a size of -1, so unused IDs show in either array.
 * Index order must stay aligned across each pair of arrays when entries are added.
 */
public final class ResourceTable
{
	// ========================================================================
	// Bundle (MBF) file paths, indexed by bundle ID.
	// ========================================================================
	public static final String[] bundleFiles = {
		"/",	    // 0
		"b.mbf",	// 1
		"g.mbf",	// 2
		"c.mbf",	// 3
		"w.mbf",	// 4
		"o.mbf",	// 5
		"p.mbf",	// 6
	};

	// ========================================================================
	// Bundle type flags, indexed by bundle ID.
	// ========================================================================
	public static final int[] bundleFlags = {
		0,	// 0
		1,	// 1
		1,	// 2
		1,	// 3
		1,	// 4
		1,	// 5
		1,	// 6
	};

	// ========================================================================
	// Resource names, indexed by resource ID (0..38).
	// ========================================================================
	public static final String[] resourceNames = {
		"b0.mid",	// 0
		"b2.mid",	// 1
		"b3.mid",	// 2
		"b4.mid",	// 3
		"b5.mid",	// 4
		"b6.mid",	// 5
		"b7.mid",	// 6
		"b8.mid",	// 7
		"b9.mid",	// 8
		"d.png",	// 9
		"gamemap.gamemap",	// 10
		"glu.png",	// 11
		"ico.png",	// 12
		null,	// 13
		"tmt.png",	// 14
		null,	// 15
		"b1.mid",	// 16
		"b10.mid",	// 17
		"b11.mid",	// 18
		"b12.mid",	// 19
		"b13.mid",	// 20
		"b14.mid",	// 21
		"b15.mid",	// 22
		"b16.mid",	// 23
		null,	// 24
		null,	// 25
		null,	// 26
		null,	// 27
		null,	// 28
		null,	// 29
		null,	// 30
		null,	// 31
		"TRAD_english.loc",	// 32
		"TRAD_french.loc",	// 33
		"TRAD_german.loc",	// 34
		"TRAD_italian.loc",	// 35
		"TRAD_spanish.loc",	// 36
		"TRAD_portuguese.loc",	// 37
		"TRAD.lang",	// 38
	};

	// ========================================================================
	// Resource sizes, indexed by resource ID; -1 where no size is given.
	// ========================================================================
	public static final int[] resourceSizes = {
		7186,	// 0
		2798,	// 1
		3427,	// 2
		2813,	// 3
		6308,	// 4
		5609,	// 5
		5386,	// 6
		5062,	// 7
		5258,	// 8
		374,	// 9
		1024,	// 10
		703,	// 11
		213,	// 12
		-1,	// 13
		482,	// 14
		-1,	// 15
		5688,	// 16
		5654,	// 17
		8457,	// 18
		4632,	// 19
		972,	// 20
		7768,	// 21
		6335,	// 22
		9373,	// 23
		-1,	// 24
		-1,	// 25
		-1,	// 26
		-1,	// 27
		-1,	// 28
		-1,	// 29
		-1,	// 30
		-1,	// 31
		4135,	// 32
		4780,	// 33
		4635,	// 34
		4591,	// 35
		4836,	// 36
		4602,	// 37
		80,	// 38
	};
}
