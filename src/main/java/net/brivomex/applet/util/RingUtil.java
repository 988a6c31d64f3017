package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.misc.QuickSort;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Molecule;

public class RingUtil {

	/**
	 * Scratch vertex that amotry writes into. cleanupRing must size it to the current ring before
	 * any amotry call, and every call shares it.
	 */
	private static Atom trialConformation[];	

	// force constants of the ring energy terms
	private static final double k1 = 6.482;
	private static final double k2 = 299.14f;
	private static final double k3 = 0.001;
	private static final double k4 = 0.01f;

	public static void cleanupRings(Molecule molecule) {
		cleanupRingsSelection(molecule, molecule.getAtoms());
	}

	public static void cleanupRingsSelection(Molecule molecule, ArrayList<Atom> atoms) {
		MoleculeGraph graph = molecule.getGraph();

		ArrayList<Atom> fixedAtoms = new ArrayList<Atom>();
		ArrayList<Atom> anchorAtoms = new ArrayList<Atom>();

		ArrayList<MoleculeGraph.Ring> rings = graph.getRings();

		// sort rings: unique rings first, then by decreasing centrality index
		new RingSort().sort(rings);

		for (int i = 0; i < rings.size(); i++) {
			ArrayList<Atom> ring = rings.get(i);

			// check if we should ignore this ring or not	
			boolean ignoreRing = false;
			for (int j = 0; j < ring.size(); j++) {
				// Only rings lying wholly inside the selection are cleaned.
				if (!atoms.contains(ring.get(j))) {
					ignoreRing = true;
				}
			}
			if (ignoreRing) {
				continue;
			}


			// aromatic rings handled differently
			if (!isAromatic(ring)) {
				double e1 = cleanupRing(ring, graph, fixedAtoms, anchorAtoms);

				double e2 = 0.0;
				// Each call restarts the simplex from the geometry the last call applied. Retries
				// continue while the relative energy change exceeds 1e-4, up to 100 times.
				for (int k = 0; k < 100; k++) {
					e2 = cleanupRing(ring, graph, fixedAtoms, anchorAtoms);
					if ((e1 != -1) && (e2 != -1) && (Math.abs(e1 - e2) / Math.abs(e1 + e2) > 0.0001)) {
						e1 = e2;
					} else {
						
						break;
					}
				}
			} else {
				cleanupAromaticRing(ring, graph, fixedAtoms, anchorAtoms);
			}

			// find atoms that have an anchor atom
			for (int j = 0; j < ring.size(); j++) {
				Atom atom1 = ring.get(j);
				fixedAtoms.add(atom1);

				// Collect anchor atoms (for dihedral calculations)
				int nsubs = graph.getSubstituentCount(atom1);
				Atom[] subs = graph.getSubstituents(atom1);

				// anchorAtoms stays parallel to fixedAtoms. Each ring atom adds one entry, null
				// until a substituent found only in this ring replaces it.
				anchorAtoms.add(null); // assume no anchor atoms

				for (int k = 0; k < nsubs; k++) {
					// Check if the substituent is in this ring and that it appears in no other rings
					if (ring.contains(subs[k])) {
						boolean unique = true;
						for (int m = 0; m < rings.size(); m++) {
							ArrayList ring2 = rings.get(m);
							if ((ring2 != ring) && (ring2.contains(subs[k]))) {
								// found it in another ring
								unique = false; 
							}
						}	
						if (unique) {
							anchorAtoms.remove(anchorAtoms.size() - 1);	
							anchorAtoms.add(subs[k]);
							break;
						}
					} 
				}
			}
		}	
	}

	public static boolean isAromatic(ArrayList<Atom> ring) {
		for (int i = 0; i < ring.size(); i++) {
			// An empty ring counts as aromatic.
			if (ring.get(i).hybridization != 2) {
				return false;
			}
		}
		return true;
	}

	private static double getEnergy(Atom atoms[], Atom atoms2[], ArrayList<Atom> fixedAtoms, ArrayList<Atom> anchorAtoms) {
		double energy = 0;
		int counts = atoms.length;
		
		for (int i = 0; i < counts; i++) {
			// Neighbours wrap around the ring. Pairing each atom only with its previous one counts
			// every ring bond once.
			int k = i - 1;
			if (k < 0) {
				k = counts - 1; 
			}	

			int m = i + 1;
			if (m >= counts) {
				m = 0; 
			}	

			Atom atomA = atoms[i];
			Atom atomB = atoms[k];
			Atom atomC = atoms[m];

			// Bond length energy
			double radiusSum = atomA.atomProperties.covalentRadius + atomB.atomProperties.covalentRadius;
			double currentLength = EditUtil.getBondLength(atomA, atomB);
			double diff = Math.abs(radiusSum - currentLength);
			energy += (k2 * diff * diff + k1 * diff);

			// Take bond angle between atoms into account; other hybridizations have no angle terms
			double theta = 120;
			switch (atomA.hybridization) {
				case 1: theta = 180.0; break;
				case 2: theta = 120.0; break;
				case 3: theta = 109.471220634; break;
				// This skips the anchor term too, not just the angle term.
				default: continue;
			}	

			double angle = EditUtil.getBondAngle(atomB, atomA, atomC);
			double diff2 = Math.abs(theta - angle);
			energy += ((k4 * diff2 * diff2) - (k3 * diff2));

			// dihedral-like term using the anchor atom of this ring atom
			int index = fixedAtoms.indexOf(atoms2[i]);

			if (index != -1) {
				Atom anchorAtom = anchorAtoms.get(index);	
				if (anchorAtom != null) {
					double angle2 = EditUtil.getBondAngle(anchorAtom, atomA, atomC);
					double diff3 = Math.abs(theta - angle2);
					energy += ((k4 * diff3 * diff3) - (k3 * diff3));
				}		
			}
		}

		return energy;
	}

	private static double cleanupRing(ArrayList<Atom> ring, MoleculeGraph graph, ArrayList<Atom> fixedAtoms, ArrayList<Atom> anchorAtoms) {
		int counts = ring.size();
		
		Atom atoms2[] = new Atom[counts];
		ring.toArray(atoms2);

		int alpha = 1; // reflection coefficient
		int beta = 2; // expansion coefficient
		double gamma = 0.5; // contraction coefficient
		double delta = 0.5; // shrinkage coefficient

		int calls = 0;
		int maxCalls = 1000;

		// Simplex over 3 coordinates per ring atom, so it needs 3*counts+1 vertices. For a
		// 6-membered ring that is 19 vertices of 6 atom copies each.
		Atom atoms[][] = new Atom[counts * 3 + 1][counts];

		trialConformation = new Atom[counts];
		
		double e[] = new double[counts * 3 + 1];

		for (int i = 0; i < counts; i++) { 
			trialConformation[i] = new Atom(atoms2[i]);
		}	

		// Make the initial atoms
		for (int i = 0; i < counts * 3 + 1; i++) {
			for (int j = 0; j < counts; j++) {
				atoms[i][j] = new Atom(atoms2[j]);
			}
		}
		
		// Displace each non-fixed atom along x, y and z, each in its own vertex of the simplex
		for (int i = 1; i < counts + 1; i++) { 
			if (!fixedAtoms.contains(atoms2[i - 1])) {
				atoms[i * 3 - 2][i - 1].vert_world.x += 0.3f; 
				atoms[i * 3 - 1][i - 1].vert_world.y += 0.3f; 
				atoms[i * 3][i - 1].vert_world.z += 0.3f; 
			}
		}

		// Calculate energies
		for (int i = 0; i < counts * 3 + 1; i++) {
			e[i] = getEnergy(atoms[i], atoms2, fixedAtoms, anchorAtoms);
		}	

		while (true) {
			int iteration = ++calls;

			if (iteration >= maxCalls) {
				break;
			}
	
			// Find indices of the best and worst energies
			int worst;
			int ua;
			if (e[0] > e[1]) {
				worst = 0;
				ua = 1;
			} else {
				worst = 1;
				ua = 0;
			}
			
			int best = 0;
			for (int i = 0; i < counts * 3 + 1; i++) {
				if (e[i] <= e[best]) {
					best = i;
				}
				if (e[i] > e[worst]) {
					ua = worst; // Next worst
					worst = i; // Worst value
				} else if ((e[i] > e[ua]) && (i != worst)) {
					ua = i; // Next to the worst value
				}
			}

			// Calculate fraction
			double derr = Math.abs((e[worst] - e[best]) * 2.0f / Math.abs(e[worst] + e[best]));
			// Converges when the relative spread between best and worst energy is below 1e-4. Only
			// then is the best geometry copied onto the real atoms.
			if (derr < 0.0001f) {
				// Done, apply new geometry
				for (int i = 0; i < counts; i++) {
					atoms2[i].vert_world.x = atoms[best][i].vert_world.x;
					atoms2[i].vert_world.y = atoms[best][i].vert_world.y;
					atoms2[i].vert_world.z = atoms[best][i].vert_world.z;
				}
				return e[best];
			}

			// Try reflected point
			double test = amotry(atoms, atoms2, e, counts, worst, -alpha, fixedAtoms, anchorAtoms);
			if (test < e[best]) {
				// The reflected point has already replaced the worst vertex, so beta=2 extends
				// beyond it.
				test = amotry(atoms, atoms2, e, counts, worst, beta, fixedAtoms, anchorAtoms);
			} else if (test >= e[worst]) {
				double save1 = e[worst];
				test = amotry(atoms, atoms2, e, counts, worst, gamma, fixedAtoms, anchorAtoms);
				if (test >= save1) { 
					// Can't seem to get rid of that high point. Better contract around the lowest (best) point
					for (int j = 0; j < counts * 3 + 1; j++) {
						if (j != best) {
							for (int m = 0; m < counts; m ++) {
								// delta=0.5 moves every vertex halfway toward the best one.
								atoms[j][m].vert_world.x = (atoms[j][m].vert_world.x + atoms[best][m].vert_world.x) * delta;  
								atoms[j][m].vert_world.y = (atoms[j][m].vert_world.y + atoms[best][m].vert_world.y) * delta;  
								atoms[j][m].vert_world.z = (atoms[j][m].vert_world.z + atoms[best][m].vert_world.z) * delta;  
							}
							e[j] = getEnergy(atoms[j], atoms2, fixedAtoms, anchorAtoms) ;
						}
					} 
				}
			}
		}

		// After maxCalls iterations the real atoms stay unchanged, and -1 tells the caller to stop
		// retrying.
		return -1;
	}

	private static double amotry(Atom atoms[][], Atom atoms2[], double e[], int counts, int ihi, double fac, ArrayList<Atom> fixedAtoms, ArrayList<Atom> anchorAtoms) {
		// Extrapolates by a factor from the worst point
		int buffer = 3 * counts;

		// The sum includes the worst vertex, so trial = (1-fac)*centroid(others) + fac*worst.
		// fac=-1 reflects (2*centroid - worst), 0.5 takes the midpoint, and 2 extends past the
		// worst vertex.
		double fac1 = (1.0 - fac) / buffer;
		double fac2 = fac1 - fac;

		for (int j = 0; j < counts; j++) {
			double sum1 = 0.0;
			double sum2 = 0.0;
			double sum3 = 0.0;

			for (int i = 0; i < buffer + 1; i++) {
				sum1 += atoms[i][j].vert_world.x;
				sum2 += atoms[i][j].vert_world.y;
				sum3 += atoms[i][j].vert_world.z;
			}

			trialConformation[j].vert_world.x = sum1 * fac1 - atoms[ihi][j].vert_world.x * fac2;
			trialConformation[j].vert_world.y = sum2 * fac1 - atoms[ihi][j].vert_world.y * fac2;
			trialConformation[j].vert_world.z = sum3 * fac1 - atoms[ihi][j].vert_world.z * fac2;
		}

		// Evaluate the function of the trial point;
		double ftry = getEnergy(trialConformation, atoms2, fixedAtoms, anchorAtoms);

		// The trial replaces the worst vertex only if it is lower. Its energy is returned either
		// way, so the caller can choose expansion, contraction or shrink.
		if (ftry < e[ihi]) { 
			// Replace is better than the worst
			e[ihi] = ftry;
			for (int j = 0; j < counts; j++) {
				atoms[ihi][j].vert_world.x = trialConformation[j].vert_world.x;
				atoms[ihi][j].vert_world.y = trialConformation[j].vert_world.y;
				atoms[ihi][j].vert_world.z = trialConformation[j].vert_world.z;
			}
		}

		return ftry;	
	}

	private static void cleanupAromaticRing(ArrayList<Atom> ring, MoleculeGraph graph, ArrayList<Atom> fixedAtoms, ArrayList<Atom> anchorAtoms) {
		if (ring.size() < 4) {
			// Currently only handle rings of 4 or more atoms
			return;
		}

		Atom atomA = null; 
		Atom atomB = null;
		Atom anchorAtomA = null; 
		int fixedAtomIndex1 = 0;

		boolean anchorFound = false;

		// Find the first and last fixed atoms that will act as starting fulcrums
		for (int i = 0; i < ring.size(); i++) {
			Atom atom = ring.get(i);
			if (fixedAtoms.contains(atom)) {
				if (atomA == null) {
					fixedAtomIndex1 = i;
					atomA = atom;
				} else {
					fixedAtomIndex1 = Math.max(i, fixedAtomIndex1);

					anchorAtomA = anchorAtoms.get(fixedAtoms.indexOf(atom));
					atomB = atom;

					if (anchorAtomA != null) {
						anchorFound = true;
					}
				}
			}
		}

		// Now we know the two atoms, move the rest of them into place
		int counts = ring.size();
		// Equals the carbon covalent radius times 1.85.
		double length = AtomProperties.C.covalentRadius * 2 * 1.85 / 2;
		// Interior angle of a regular polygon: 120 for 6 atoms, 108 for 5.
		double angle = 180.0 * (counts - 2) / counts;

		// Place the remaining atoms one after another around the ring
		for (int i = 0; i < counts; i++) {
			// Walks the ring starting just after the last fixed atom, so atoms are placed against
			// ones already in position.
			int k = (fixedAtomIndex1 + i + 1) % counts;

			Atom atomD = ring.get(k);
			int l = k - 1;
			if (l < 0) {
				// Wraps a negative index, e.g. k=0 gives l = counts-1.
				l = counts - Math.abs(l);
			}	
	
			Atom atomO = ring.get(l);

			l = k - 2;
			if (l < 0) {
				l = counts - Math.abs(l);
			}	
	
			Atom atomN = ring.get(l);

			l = k - 3;
			if (l < 0) {
				l = counts - Math.abs(l);
			}	
	
			Atom atomH = ring.get(l);

			// Skip setting fixed atoms
			if (fixedAtoms.contains(atomD)) {
				continue;	
			}	

			// Make sure bond length is set
			EditUtil.setBondLength(atomD, atomO, graph, length);

			// Set the ring bond angles
			EditUtil.setBondAngle(atomD, atomO, atomN, graph, angle);

			if (anchorFound) {
				double dh = EditUtil.getDihedralAngle(atomD, atomA, atomB, anchorAtomA);
				double a = Math.abs(dh);

				// Snaps the dihedral to whichever of 0 or 180 is nearer, keeping the ring planar
				// relative to the anchor.
				if ((180.0 - a) < a) {
					a = 180.0;
				} else {
					a = 0.0; 
				}	
				EditUtil.setDihedralAngle(atomD, atomA, atomB, anchorAtomA, graph, a, true);
			} else {
				EditUtil.setDihedralAngle(atomD, atomO, atomN, atomH, graph, 0.0, true);
			}
		}
	}

	private static class RingSort extends QuickSort<MoleculeGraph.Ring> {
		@Override
		protected int compare(MoleculeGraph.Ring ring1, MoleculeGraph.Ring ring2) {
			// Unique rings come first, then rings in decreasing centrality index.
			if ((ring1.isUnique()) && (!ring2.isUnique())) {
				return -1;
			}

			if ((ring2.isUnique()) && (!ring1.isUnique())) {
				return 1;
			}

			if (ring1.getCentralityIndex() == ring2.getCentralityIndex()) {
				return 0;
			} else if (ring1.getCentralityIndex() > ring2.getCentralityIndex()) {
				return -1;
			} else {
				return 1;
			}
		}
	}

}
