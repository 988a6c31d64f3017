/*
 * Builds and keeps an ordered list of Z-Matrix rows for a molecule. Each row names an atom and up
 * to three reference atoms, used for its bond length, bond angle and dihedral. update rebuilds the
 * rows from the molecule's bond graph, while updateRestricted reorders the current atoms and picks
 * new references among the rows already placed. The scan methods mark one coordinate with scan
 * flags and a range, and the find methods locate a row by its reference atoms.
 * constructZMatrixIncludingCoordinate reorders the rows so that a chosen coordinate becomes an
 * actual row.
 */
package net.brivomex.applet.zmatrix;

import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;

/**
* Maintains a Z-Matrix description of a molecule. The Z-Matrix itself consists of
* a list of ZMatrixEntry objects and a reference to the actual molecule. This class
* is responsible for managing and updating this information.
*/
public class ZMatrixDescription
{
	private Molecule molecule;
	private ArrayList<ZMatrixEntry> entries;
	/**
	 * Scratch list used by updateHelper and getNextZMatrixAtom; each updateHelper call clears it,
	 * so its contents only hold meaning during that call.
	 */
	private transient ArrayList<Atom> atomsToAvoid;
	/**
	 * Holds the result of the latest toArray call; each call replaces it.
	 */
	private transient Atom[] arrayVal;

	public ZMatrixDescription(Molecule molecule)
		{ this.molecule = molecule; reset(); }

	/**
	 * Replaces the list instead of clearing it, so a list obtained earlier from asList keeps the
	 * old rows.
	 */
	public void reset()
		{ entries = new ArrayList<ZMatrixEntry>(); atomsToAvoid = new ArrayList<Atom>(); }

	public void addEntry(ZMatrixEntry zme)
		{ entries.add(zme); }

	/**
	 * Update the Z-Matrix. This method should be called whenever the associated molecule
	 * changes in such a way that the Z-Matrix becomes invalid, that is if bonds are formed,
	 * or atoms deleted, etc.
	 *
	 * Note that the contents of the optimization fields be preserved before the update, and
	 * restored after the update. Otherwise optimization fields would be reset by this method.
	 */
	public void update()
	{
		MoleculeGraph mgraph = molecule.getGraph();
		ArrayList<net.brivomex.applet.scenery.molecule.Atom> matoms = molecule.getAtoms();

		// With no atoms, the existing rows are left as they are.
		if (matoms.size() == 0) {return;}

		// Maximum atoms for which we attempt to build a sensible Z-Matrix. Above this
		// limit the Z-Matrix is dumb and resembles the atom list.
		final int MAX_ATOMS_FOR_COMPLEX_ZMATRIX = 150;
		if(matoms.size() > MAX_ATOMS_FOR_COMPLEX_ZMATRIX)
		{
			// Resizes the row list to the atom count but reuses the existing row objects, so their
			// optimization and scan settings survive this simple path.
			if (entries.size() > matoms.size())
				for (int i=entries.size()-1; i>=matoms.size(); i--) {entries.remove(i);}
			else
				for (int i=entries.size(); i<matoms.size(); i++) {entries.add(new ZMatrixEntry());}

			Atom atom=null, atom2=null, atom3=null, lastatom=null;
			// Each atom refers to the three atoms just before it in list order, e.g. atom 3 gets
			// atom2 = atom 2, atom3 = atom 1, atom4 = atom 0; atom 0 gets no references and atom 1
			// gets only atom2.
			for (int i=0; i<matoms.size(); i++)
			{
				lastatom = matoms.get(i);
				ZMatrixEntry zme = entries.get(i);
				zme.atom=lastatom; zme.atom2=atom; zme.atom3=atom2; zme.atom4=atom3;

				atom3=atom2; atom2=atom;
				atom=lastatom;
			}

			return;
		}

		// Dive into molecule to determine start atom which has most substituents
		Atom current;
		// Picks the atom with the most substituents; because the test is strict, a tie keeps the
		// earliest atom in list order.
		Atom start = matoms.get(0);
		int substituents = mgraph.getSubstituentCount(start);
		for (int i=1; i<matoms.size(); i++) {
			current = matoms.get(i);
			if (mgraph.getSubstituentCount(current) > substituents) {
				start = current;
				substituents = mgraph.getSubstituentCount(start);
			}
		}

		// Empty zm matrix and refill it
		entries.clear();

		ArrayList<Atom> alreadyConnected = new ArrayList<Atom>();
		// updateHelper only reaches atoms bonded to start; the loop below starts again at the
		// first unvisited atom of each disconnected fragment.
		updateHelper(start, alreadyConnected);

		// Possibly start again at other atoms if not all have been connected
		for (int i=0; i<matoms.size(); i++) {
			current = matoms.get(i);
			if (!alreadyConnected.contains(current)) {
				updateHelper(current, alreadyConnected);
			}
		}
	}

	public int size()
		{ return entries.size(); }

	public ZMatrixEntry getEntry(int number)
		{ return entries.get(number); }

	/**
	 * Compares by reference identity and returns -1 when the atom has no row.
	 */
	public int indexOf(Atom atom)
	{
		for (int i=0; i<entries.size(); i++) {
			if (entries.get(i).atom == atom) {return i;}
		}
		return -1;
	}

	/**
	 * Returns the live list, so changes made through it change this description.
	 */
	public ArrayList<ZMatrixEntry> asList()
		{ return entries; }

	public Atom[] toArray()
	{
		// Returns null rather than an empty array when there are no rows.
		if (entries.size() == 0) {return null;}
		arrayVal = new Atom[entries.size()];

		for (int i=0; i<entries.size(); i++) {
			arrayVal[i] = entries.get(i).atom;
		}

		return arrayVal;
	}

	public void optAll()
	{
		for (ZMatrixEntry zme : entries) {
			zme.opt_length = zme.opt_angle = zme.opt_dihedral = ZMatrixEntry.optimize;
		}
	}

	public void fixAll()
	{
		for (ZMatrixEntry zme : entries) {
			zme.opt_length = zme.opt_angle = zme.opt_dihedral = ZMatrixEntry.fix;
		}
	}

	/**
	 * Adds the atom to connected, picks its references among atoms visited earlier, appends its
	 * row, then recurses depth-first into unvisited substituents, so row order is visit order.
	 */
	private void updateHelper(Atom atom, ArrayList<Atom> connected)
	{
		MoleculeGraph mgraph = molecule.getGraph();

		connected.add(atom);
		atomsToAvoid.clear();
		// The avoid list starts with the atom itself so that it can never be its own reference.
		if (connected.size() > 0) {atomsToAvoid.add(atom);}

		Atom bond=null, angle=null, dihedral=null;
		// connected includes the current atom, so the second visited atom gets only a bond
		// reference, the third a bond and angle, and the fourth onward all three.
		if (connected.size() > 1) {
			bond = getNextZMatrixAtom(atom, connected, atomsToAvoid);
			atomsToAvoid.add(bond);
		}
		if (connected.size() > 2) {
			// The angle reference is searched around the bond atom, and later the dihedral
			// reference around the angle atom, forming a chain atom-bond-angle-dihedral.
			angle = getNextZMatrixAtom(bond, connected, atomsToAvoid);

			// Try to prevent nearly linear arrangements here
			final double straightAngle = 180.0;
			final double tolerance = 1e-2;
			// If atom, bond and angle lie within 0.01 degrees of a straight line, a dihedral built
			// on them is undefined, so another candidate is tried with the first one blocked; if
			// none exists, the original is kept.
			if (Math.abs(EditUtil.getBondAngle(atom, bond, angle)-straightAngle) < tolerance)
			{
				atomsToAvoid.add(angle);
				Atom angle2 = getNextZMatrixAtom(bond, connected, atomsToAvoid);
				// Unblocked here so that only the candidate finally chosen is added to the avoid
				// list below.
				atomsToAvoid.remove(angle);
				if (angle2 != null) {angle = angle2;}
			}

			atomsToAvoid.add(angle);
		}
		if (connected.size() > 3) {
			dihedral = getNextZMatrixAtom(angle, connected, atomsToAvoid);
			atomsToAvoid.add(dihedral);
		}

		ZMatrixEntry current = new ZMatrixEntry();
		current.atom = atom; current.atom2 = bond; current.atom3 = angle; current.atom4 = dihedral;
		entries.add(current);

		int substituents = mgraph.getSubstituentCount(atom);
		Atom[] substituentList = mgraph.getSubstituents(atom);
		// Recursion depth grows with the length of the bonded path, which update caps at 150
		// atoms.
		for (int i=0; i<substituents; i++) {
			if (!connected.contains(substituentList[i])) {
				updateHelper(substituentList[i], connected);
			}
		}
	}

	/**
	 * Searches in three tiers for an atom that is already connected and not avoided: first the
	 * neighbors of atom, then the neighbors of avoided atoms, then any atom in molecule order.
	 * Returns null only when all three tiers fail.
	 */
	private Atom getNextZMatrixAtom(Atom atom, ArrayList<Atom> connected, ArrayList<Atom> avoid)
	{
		MoleculeGraph mgraph = molecule.getGraph();
		ArrayList<net.brivomex.applet.scenery.molecule.Atom> matoms = molecule.getAtoms();

		int substituents = mgraph.getSubstituentCount(atom);
		Atom[] substituentList = mgraph.getSubstituents(atom);
		for (int i=0; i<substituents; i++) {
			if (substituentList[i] != atom)
			{
				if ( connected.contains(substituentList[i]) && !avoid.contains(substituentList[i]) )
					{return substituentList[i];}
			}
		}

		// Walks the avoid list backwards, so neighbors of the most recently chosen reference are
		// tried first; e.g. with avoid [atom, bond, angle], neighbors of angle come before those
		// of bond.
		for (int i=avoid.size()-1; i>=0; i--) {
			Atom newAtom = avoid.get(i);
			substituents = mgraph.getSubstituentCount(newAtom);
			substituentList = mgraph.getSubstituents(newAtom);
			for (int j=0; j<substituents; j++) {
				if (substituentList[j] != atom)
				{
					if ( connected.contains(substituentList[j]) && !avoid.contains(substituentList[j]) )
						{return substituentList[j];}
				}
			}
		}

		for (int i=0; i<matoms.size(); i++) {
			Atom anyAtom = matoms.get(i);
			if (anyAtom != atom)
			{
				if ( connected.contains(anyAtom) && !avoid.contains(anyAtom) )
					{return anyAtom;}
			}
		}

		return null;
	}

	/**
	* Performs a restricted Z-Matrix update.
	* @param mapping Gives the new ordering of the (old) Z-Matrix atom set. The indices therein
	* start from 1.
	*/
	public void updateRestricted(int[] mapping)
	{
		// The shallow copy keeps the old order for the 1-based mapping while entries is refilled.
		// Rows are added one by one because each new row picks its references only from rows
		// already added. E.g. mapping {3,1,2} puts the old third atom first. An index of 0 or
		// above the old size throws.
		ArrayList oldEntries = (ArrayList)entries.clone();
		entries.clear();

		for (int i=0; i<mapping.length; i++)
		{
			ZMatrixEntry oldZme = (ZMatrixEntry)oldEntries.get(mapping[i]-1);
			entries.add(getNextRestrictedZMatrixEntry(oldZme.atom));
		}
	}

	/**
	 * Chooses atom2 as the first placed atom bonded to atom, else the first row's atom. Chooses
	 * atom3 as the first placed neighbor of atom2, and atom4 as the first placed neighbor of atom2
	 * other than atom3. Each has a fallback to any placed atom that differs.
	 */
	private ZMatrixEntry getNextRestrictedZMatrixEntry(Atom atom)
	{
		MoleculeGraph mgraph = molecule.getGraph();
		ZMatrixEntry current = new ZMatrixEntry();
		current.atom = atom;
		current.atom4 = current.atom3 = current.atom2 = null;

		// The first row of the new order has no references.
		if (entries.size() <= 0) {return current;}

		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry ziter = entries.get(i);

			int substituents = mgraph.getSubstituentCount(ziter.atom);
			Atom[] substituentList = mgraph.getSubstituents(ziter.atom);
			for (int j=0; j<substituents; j++) {
				if (substituentList[j] == current.atom)
					{ current.atom2 = ziter.atom; }
			}

			if (current.atom2 != null) {break;}
		}
		if (current.atom2 == null) {current.atom2 = entries.get(0).atom;}

		if (entries.size() > 1)
		{
			for (int i=0; i<entries.size(); i++)
			{
				ZMatrixEntry ziter = entries.get(i);

				int substituents = mgraph.getSubstituentCount(ziter.atom);
				Atom[] substituentList = mgraph.getSubstituents(ziter.atom);
				for (int j=0; j<substituents; j++) {
					if (substituentList[j] == current.atom2 && ziter.atom != current.atom2)
						{ current.atom3 = ziter.atom; }
				}

				if (current.atom3 != null) {break;}
			}
			if (current.atom3 == null)
			{
				for (int i=0; i<entries.size(); i++)
				{
					ZMatrixEntry ziter = entries.get(i);
					// This loop does not break, so the last matching row wins, unlike the neighbor
					// searches above.
					if (ziter.atom != current.atom2)
						{ current.atom3 = ziter.atom; }
				}
			}

			if (entries.size() > 2)
			{
				for (int i=0; i<entries.size(); i++)
				{
					ZMatrixEntry ziter = entries.get(i);

					int substituents = mgraph.getSubstituentCount(ziter.atom);
					Atom[] substituentList = mgraph.getSubstituents(ziter.atom);
					for (int j=0; j<substituents; j++) {
						if (substituentList[j] == current.atom2 && ziter.atom != current.atom2 && ziter.atom != current.atom3)
							{ current.atom4 = ziter.atom; }
					}

					if (current.atom4 != null) {break;}
				}
				if (current.atom4 == null)
				{
					for (int i=0; i<entries.size(); i++)
					{
						ZMatrixEntry ziter = entries.get(i);
						if ( ziter.atom != current.atom2 && ziter.atom != current.atom3 )
							{ current.atom4 = ziter.atom; }
					}
				}
			}
		}

		return current;
	}

	/**
	 * First resets every flag that is not scan1, including scan2, to optimize or fix. It then sets
	 * the flag and range on the row describing the coordinate: 2 atoms for a bond, 3 for an angle,
	 * 4 for a dihedral. Other sizes only reset flags. The coordinate must match an existing row,
	 * since the find methods return null when none matches.
	 */
	public void scanCordinate(ArrayList<Atom> coord, int scanType, double start, double stop, int steps, boolean skipOldFixed)
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);

			if (skipOldFixed)
			{
				if (zme.opt_length != ZMatrixEntry.scan1) {zme.opt_length = ZMatrixEntry.optimize;}
				if (zme.opt_angle != ZMatrixEntry.scan1) {zme.opt_angle = ZMatrixEntry.optimize;}
				if (zme.opt_dihedral != ZMatrixEntry.scan1) {zme.opt_dihedral = ZMatrixEntry.optimize;}
			}
			else
			{
				if (zme.opt_length != ZMatrixEntry.scan1) {zme.opt_length = ZMatrixEntry.fix;}
				if (zme.opt_angle != ZMatrixEntry.scan1) {zme.opt_angle = ZMatrixEntry.fix;}
				if (zme.opt_dihedral != ZMatrixEntry.scan1) {zme.opt_dihedral = ZMatrixEntry.fix;}
			}
		}

		switch (coord.size()) {
			case 2:
			{
				ZMatrixEntry bond = findBondLengthEntry(coord.get(0), coord.get(1));
				bond.opt_length = scanType;
				bond.lengthScan_start = start;
				bond.lengthScan_stop = stop;
				bond.lengthScan_steps = steps;
				break;
			}
			case 3:
			{
				ZMatrixEntry angle = findBondAngleEntry(coord.get(0), coord.get(1), coord.get(2));
				angle.opt_angle = scanType;
				angle.angleScan_start = start;
				angle.angleScan_stop = stop;
				angle.angleScan_steps = steps;
				break;
			}
			case 4:
			{
				ZMatrixEntry dihe = findDihedralAngleEntry(coord.get(0), coord.get(1), coord.get(2), coord.get(3));
				dihe.opt_dihedral = scanType;
				dihe.dihedralScan_start = start;
				dihe.dihedralScan_stop = stop;
				dihe.dihedralScan_steps = steps;
				break;
			}
		}
	}

	public void deleteScan()
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			// Only scan flags go back to optimize; fixed coordinates stay fixed.
			if (zme.opt_length == ZMatrixEntry.scan1 || zme.opt_length == ZMatrixEntry.scan2) {zme.opt_length = ZMatrixEntry.optimize;}
			if (zme.opt_angle == ZMatrixEntry.scan1 || zme.opt_angle == ZMatrixEntry.scan2) {zme.opt_angle = ZMatrixEntry.optimize;}
			if (zme.opt_dihedral == ZMatrixEntry.scan1 || zme.opt_dihedral == ZMatrixEntry.scan2) {zme.opt_dihedral = ZMatrixEntry.optimize;}
		}
	}

	public boolean scanExists()
	{
		ZMatrixEntry zme = findScanEntry();
		return zme != null;
	}

	public boolean scan2Exists()
	{
		ZMatrixEntry zme = findScan2Entry();
		return zme != null;
	}

	/**
	 * The atom count follows from which field holds scan1: length gives 2 atoms, angle gives 3,
	 * dihedral gives 4.
	 */
	public ArrayList<Atom> getScannedCoordinate()
	{
		ArrayList<Atom> list = new ArrayList<Atom>();

		ZMatrixEntry zme = findScanEntry();
		if (zme == null) {return null;}

		list.add(zme.atom);
		list.add(zme.atom2);
		if (zme.opt_length != ZMatrixEntry.scan1) {list.add(zme.atom3); if (zme.opt_angle != ZMatrixEntry.scan1) {list.add(zme.atom4);}}

		return list;
	}

	public ArrayList<Atom> getScanned2Coordinate()
	{
		ArrayList<Atom> list = new ArrayList<Atom>();

		ZMatrixEntry zme = findScan2Entry();
		if (zme == null) {return null;}

		list.add(zme.atom);
		list.add(zme.atom2);
		if (zme.opt_length != ZMatrixEntry.scan2) {list.add(zme.atom3); if (zme.opt_angle != ZMatrixEntry.scan2) {list.add(zme.atom4);}}

		return list;
	}

	/**
	 * Returns the first row in order with scan1 in any field, checking length, then angle, then
	 * dihedral.
	 */
	public ZMatrixEntry findScanEntry()
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			if (zme.opt_length == ZMatrixEntry.scan1) {return zme;}
			if (zme.opt_angle == ZMatrixEntry.scan1) {return zme;}
			if (zme.opt_dihedral == ZMatrixEntry.scan1) {return zme;}
		}
		return null;
	}

	public ZMatrixEntry findScan2Entry()
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			if (zme.opt_length == ZMatrixEntry.scan2) {return zme;}
			if (zme.opt_angle == ZMatrixEntry.scan2) {return zme;}
			if (zme.opt_dihedral == ZMatrixEntry.scan2) {return zme;}
		}
		return null;
	}

	/**
	 * Matches the two atoms in either order; findBondAngleEntry also accepts the reversed triple,
	 * but findDihedralAngleEntry needs the exact order.
	 */
	public ZMatrixEntry findBondLengthEntry(Atom atom1, Atom atom2)
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			if (zme.atom == atom1 && zme.atom2 == atom2) {return zme;}
			if (zme.atom == atom2 && zme.atom2 == atom1) {return zme;}
		}
		return null;
	}

	public ZMatrixEntry findBondAngleEntry(Atom atom1, Atom atom2, Atom atom3)
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			if (zme.atom == atom1 && zme.atom2 == atom2 && zme.atom3 == atom3) {return zme;}
			if (zme.atom == atom3 && zme.atom2 == atom2 && zme.atom3 == atom1) {return zme;}
		}
		return null;
	}

	public ZMatrixEntry findDihedralAngleEntry(Atom atom1, Atom atom2, Atom atom3, Atom atom4)
	{
		for (int i=0; i<entries.size(); i++)
		{
			ZMatrixEntry zme = entries.get(i);
			if (zme.atom == atom1 && zme.atom2 == atom2 && zme.atom3 == atom3 && zme.atom4 == atom4) {return zme;}
		}
		return null;
	}

	/**
	 * Places the coordinate atoms first in reverse order, then all other atoms in current order;
	 * e.g. coord [A,B,C] gives rows C, B, A, and then the rest. Every coordinate atom must already
	 * have a row, and coord must not be longer than the matrix.
	 */
	public ZMatrixEntry constructZMatrixIncludingCoordinate(ArrayList<Atom> coord)
	{
		int[] arr = new int[entries.size()];
		int settled = 0;
		for (settled=0; settled<coord.size(); settled++)
			{ arr[coord.size()-settled-1] = indexOf(coord.get(settled)) + 1; }
		for (int i=0; i<entries.size(); i++)
			{ if (!coord.contains(entries.get(i).atom)) {arr[settled] = i + 1; settled++;} }

		updateRestricted(arr);

		// updateRestricted may choose other neighbors, so the row of the first coordinate atom is
		// forced to refer to the remaining coordinate atoms in order.
		if (coord.size() == 3)
		{
			ZMatrixEntry zme = entries.get(2);
			zme.atom2 = coord.get(1); zme.atom3 = coord.get(2);
		}
		if (coord.size() == 4)
		{
			ZMatrixEntry zme = entries.get(3);
			zme.atom2 = coord.get(1); zme.atom3 = coord.get(2); zme.atom4 = coord.get(3);
		}

		// Row coord.size()-1 holds the first coordinate atom, so its references describe the
		// requested coordinate.
		return entries.get(coord.size()-1);
	}
}
