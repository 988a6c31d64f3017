package net.brivomex.mechanics.util;

/**
 * Stand-in MM2 atom classes for a class that has no parameter of its own.
 */
public class TransformUtil
{
	/**
	 * Rows of {class, substitute, distance}; a smaller distance is a closer stand-in, and the rows
	 * of one class are in rising distance.
	 */
	private static final double[][] SUBSTITUTES = {
		{ 2, 3, 1 },	// alkene C <-> carbonyl C
		{ 3, 2, 1 },
		{ 4, 2, 2 },	// alkyne C
		{ 22, 1, 1 },	// cyclopropane C
		{ 29, 2, 1 },	// radical C
		{ 29, 1, 2 },
		{ 30, 2, 1 },	// carbocation
		{ 38, 2, 1 },	// cyclopropene C
		{ 50, 2, 1 },	// aromatic C
		{ 50, 3, 2 },
		{ 21, 5, 1 },	// polar hydrogens
		{ 23, 5, 1 },
		{ 24, 21, 1 },
		{ 24, 5, 2 },
		{ 28, 23, 1 },
		{ 28, 5, 2 },
		{ 36, 5, 1 },	// deuterium
		{ 44, 5, 1 },
		{ 48, 23, 1 },
		{ 48, 5, 2 },
		{ 41, 6, 1 },	// furan O
		{ 49, 6, 1 },	// epoxy O
		{ 47, 7, 1 },	// carboxylate O
		{ 9, 8, 1 },	// amide N
		{ 37, 9, 1 },	// pyridine N
		{ 37, 8, 2 },
		{ 39, 8, 1 },	// ammonium
		{ 40, 9, 1 },	// pyrrole N
		{ 40, 8, 2 },
		{ 46, 9, 1 },	// nitro N
		{ 16, 15, 1 },	// sulfonium, sulfoxide, sulfone, thiophene S
		{ 17, 15, 1 },
		{ 18, 15, 1 },
		{ 42, 15, 1 },
		{ 27, 26, 1 },	// tetrahedral B
	};

	/**
	 * Gives the next stand-in for atomClass after cursor[0] in substituteOut[0], its distance in
	 * distanceOut[0], and advances cursor[0]; start with cursor[0] = 0. Returns false when no
	 * stand-in is left.
	 */
	public static boolean transform(int atomClass, int[] cursor, int[] substituteOut,
		double[] distanceOut)
	{
		for ( int i=cursor[0]; i<SUBSTITUTES.length; i++ )
		{
			if ( SUBSTITUTES[i][0] == atomClass )
			{
				substituteOut[0] = (int)SUBSTITUTES[i][1];
				distanceOut[0] = SUBSTITUTES[i][2];
				cursor[0] = i+1;
				return true;
			}
		}
		cursor[0] = SUBSTITUTES.length;
		return false;
	}
}
