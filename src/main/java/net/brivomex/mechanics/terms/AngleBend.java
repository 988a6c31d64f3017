package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.util.TransformUtil;

/**
 * Class defining an angle bend
 *
 */
public class AngleBend extends MechanicsTerm {

	//
	// Private data.
	//
	
	private static double radian = 180.0 / Math.PI;
	
	/**
	 * This is either a shared entry of forceField.AngleBendParams or a private fallback built in
	 * init().
	 */
	private ForceField.AngleBendParam param;
	private Atom firstAtom;
	private Atom centralAtom;
	private Atom lastAtom;
	/**
	 * Counts the hydrogens on the central atom besides the two angle ends. It selects which of the
	 * three ideal angles evaluate() uses, so it must stay between 0 and 2.
	 */
	private int hydrogenCount;

	/**
	 * Main constructor.
	 * 
	 * @param firstAtom     first atom.
	 * @param centralAtom   central atom.
	 * @param lastAtom      last atom.
	 */
	public AngleBend(Atom firstAtom, Atom centralAtom, Atom lastAtom) {

		this.firstAtom   = firstAtom;
		this.centralAtom = centralAtom;
		this.lastAtom    = lastAtom;

		// init() needs all three atoms set, because it reads their classes and the central atom's
		// substituents.
		init();
	}

	//
	// Public methods.
	//
	
	/**
	 * Getter.
	 * 
	 * @return AngleBendParam.
	 */
	public ForceField.AngleBendParam getParam() {

		return param;
	}

	/**
	 * Nullify parameters.
	 */
	public void ignore() {

		// A copy of its own, so the shared entry of the cached force field keeps its force.
		ForceField.AngleBendParam shared = param;
		param = forceField.new AngleBendParam();
		param.ideal = shared.ideal;
		param.force = 0.0;
	}

	//
	// Private methods.
	//
	
	/**
	 * Initialize this object.
	 */
	private void init() {

		int[] atom_class = new int[3];
		atom_class[0] = firstAtom.atom_class;
		atom_class[1] = centralAtom.atom_class;
		atom_class[2] = lastAtom.atom_class;

		int ringsize = getRingSizeContaining(firstAtom, centralAtom, lastAtom, null);

		boolean use_substitute = false;
		// Lookup order: exact classes first, then substitutes for either end atom, keeping the one
		// with the smaller distance. The central atom is substituted only if neither end yields a
		// match.
		int nparam = is_valid_angle(atom_class, ringsize);
		if (nparam < 0) {
			use_substitute = true;
			double best = Double.MAX_VALUE;
			double[] distance = new double[1];
			for (int i = 0; i < 3; i += 2) {
				int n = find_valid_angle(atom_class, ringsize, i, distance);
				if ((n >= 0) && (distance[0] < best)) {
					best = distance[0];
					nparam = n;
				}
			}
			// Central substitution is the last resort. Since no end matched, best is still
			// Double.MAX_VALUE, so any hit is taken.
			if (nparam < 0) {
				int n = find_valid_angle(atom_class, ringsize, 1, distance);
				if ((n >= 0) && (distance[0] < best)) {
					best = distance[0];
					nparam = n;
				}
			}

		}

		if (nparam >= 0) {

			param = forceField.AngleBendParams.get(nparam);

		} else {

			param = forceField.new AngleBendParam();
			param.class_a = atom_class[0];
			param.class_b = atom_class[1];
			param.class_c = atom_class[2];
			param.ring_size = ringsize;
			// Fallback when no substitute exists: force 0.45 and one ideal angle taken from the
			// central atom's substituent count. For example, 3 gives 120, 6 gives 90, and anything
			// else gives 109.45.
			param.force = 0.45;
			param.ideal = new double[3];

			double ideal = 109.45;
			int valence = molecule.getGraph().getSubstituentCount(centralAtom);
			switch (valence) {
			case 3: ideal = 120.0; break;
			case 4: ideal = 109.45; break;
			case 6: ideal = 90.0; break;
			}

			param.ideal[0] = ideal;
			param.ideal[1] = ideal;
			param.ideal[2] = ideal;

			use_substitute = true;
		}

		if (use_substitute) {
			System.err.println("Warning: using substituted parameters for angle bend; atom classes " +
				firstAtom.atom_class + " " + centralAtom.atom_class + " " + lastAtom.atom_class);
		}

		// Counts substituents other than the angle ends whose class has atomic value 1. Class < 0
		// is skipped before it could index forceField.atomic.
		hydrogenCount = 0;
		Atom[] substituent = molecule.getGraph().getSubstituents(centralAtom);
		for (int i = 0; i < substituent.length; i++) {
			if (substituent[i] == firstAtom) continue;
			if (substituent[i] == lastAtom) continue;
			if (substituent[i].atom_class < 0) continue;
			if (forceField.atomic[ substituent[i].atom_class ] != 1) continue;
			hydrogenCount++;
		}
	}

	/**
	 * The specified atom class was not valid; search equivalent classes
	 * for a valid entry.  The distance of the substitution is returned in distance.
	 * 
	 * @param atom_class - atom class.
	 * @param ringsize - ring size.
	 * @param toChange - index of the atom class to substitute.
	 * @param distance - distance.
	 * @return index of a valid parameter, or -1.
	 */
	private int find_valid_angle(int[] atom_class, int ringsize, int toChange, double[] distance) {

		int nparam = -1;
		int[]   index  = new int[1];
		int[]   result = new int[1];
		int[]   tmp_atom_class = {atom_class[0], atom_class[1], atom_class[2]};

		index[0] = 0;
		// transform is called with the same index holder until it returns false; each true call
		// yields one candidate class in result[0]. The first valid candidate ends the search, so
		// distance holds that candidate's value.
		while (TransformUtil.transform(atom_class[toChange], index, result, distance)) {
			tmp_atom_class[toChange] = result[0];
			nparam = is_valid_angle(tmp_atom_class, ringsize);
			if (nparam >= 0) break;
		}

		return nparam;
	}

	/**
	 * Tests to see if a specified atom combination is valid.
	 * 
	 * @param atom_class - atom class.
	 * @param ringsize - ring size.
	 * @return index of the matching parameter, or -1.
	 */
	private int is_valid_angle(int[] atom_class, int ringsize) {

		ArrayList<ForceField.AngleBendParam> paramList = forceField.AngleBendParams;
		// Side effect: this clears param, which init() then reassigns.
		param = null;

		// Pass 0 matches the real ring size and pass 1 retries with ring size 0. Each pass also
		// accepts the classes in reversed end order.
		for (int i = 0; i < 2; i++) {

			for (int j = 0; j < paramList.size(); j++) {

				ForceField.AngleBendParam ptmp = paramList.get(j);

				if ((ptmp.class_a == atom_class[0])
						&& (ptmp.class_b == atom_class[1])
						&& (ptmp.class_c == atom_class[2])
						&& (ptmp.ring_size == ringsize)) {
					return j;
				} else if ((ptmp.class_c == atom_class[0])
						&& (ptmp.class_b == atom_class[1])
						&& (ptmp.class_a == atom_class[2])
						&& (ptmp.ring_size == ringsize)) {
					return j;
				}
			}

			ringsize = 0;
		}

		return -1;
	}

	/**
	 * Evaluate the angle bend energy between the given atoms.
	 * 
	 * @return energy.
	 */
	@Override
	public double evaluate() {

		double energy = 0.0;

		double a0, KS;
		a0 = param.ideal[hydrogenCount];
		KS = param.force * 0.02191418;


		double dbx = this.firstAtom.x - this.centralAtom.x;
		double dby = this.firstAtom.y - this.centralAtom.y;
		double dbz = this.firstAtom.z - this.centralAtom.z;
		double dcx = this.lastAtom.x - this.centralAtom.x;
		double dcy = this.lastAtom.y - this.centralAtom.y;
		double dcz = this.lastAtom.z - this.centralAtom.z;

		double dot1 = dbx * dcx + dby * dcy + dbz * dcz;

		double p1x = dcy * dbz - dcz * dby;
		double p1y = dcz * dbx - dcx * dbz;
		double p1z = dcx * dby - dcy * dbx;

		double lb2, lc2;
		lb2 = dbx * dbx + dby * dby + dbz * dbz;
		lc2 = dcx * dcx + dcy * dcy + dcz * dcz;

		double l1 = Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
		// Collinear atoms make the cross product zero; this floor keeps mp and mq finite.
		l1 = Math.max(l1, 1e-06);

		// The ratio is clamped because rounding can push it just outside [-1, 1], where acos
		// returns NaN.
		double cosine = Math.min(1.0, Math.max(-1.0, dot1 / Math.sqrt(lb2 * lc2)));

		// radian converts acos's radians to degrees, so delta and a0 are both in degrees.
		double delta = radian * Math.acos(cosine) - a0;
		double d2 = delta * delta;
		double d4 = d2 * d2;
		// Only the sextic correction term is nonzero
		energy = KS * d2 * (1.0 + 7e-08 * d4);

		// This is the derivative of KS·(delta² + 7e-08·delta⁶), which is KS·delta·(2 +
		// 4.2e-07·delta⁴), times radian to go from per-degree to per-radian.
		double deddt = KS * delta * radian * (2.0 + 4.2e-07 * d4);
		double mp = -deddt / (lb2 * l1);
		double mq = deddt / (lc2 * l1);
		double p2x = mp * (dby * p1z - dbz * p1y);
		double p2y = mp * (dbz * p1x - dbx * p1z);
		double p2z = mp * (dbx * p1y - dby * p1x);
		double q2x = mq * (dcy * p1z - dcz * p1y);
		double q2y = mq * (dcz * p1x - dcx * p1z);
		double q2z = mq * (dcx * p1y - dcy * p1x);

		this.firstAtom.fx -= p2x;
		this.firstAtom.fy -= p2y;
		this.firstAtom.fz -= p2z;
		// The central atom takes minus the sum of the end forces, so the three forces add to zero.
		this.centralAtom.fx -= -p2x-q2x;
		this.centralAtom.fy -= -p2y-q2y;
		this.centralAtom.fz -= -p2z-q2z;
		this.lastAtom.fx -= q2x;
		this.lastAtom.fy -= q2y;
		this.lastAtom.fz -= q2z;

		return(energy);
	}
}
