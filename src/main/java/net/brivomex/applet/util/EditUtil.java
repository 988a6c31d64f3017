/*
 * Measures and edits molecular geometry: bond lengths, bond angles and dihedral angles are read
 * from the atoms' vert_world positions. Each setter moves one side of the chosen bond by a
 * Translation or Rotation, spreading it through the MoleculeGraph by depth-first walks that skip
 * atoms already in a shared transformed list. Every setter first calls the matching getter and
 * then reuses the same static scratch vectors, so the getter's result must be taken before those
 * vectors are overwritten, and no two calls may run at once. Each setter that moves atoms ends
 * with notifyObservers on the molecule. The getXYZCoords overloads compute a position for a new
 * atom from one, two or three reference atoms.
 */
package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.transformation.Rotation;
import net.brivomex.applet.j3d.transformation.Translation;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;

// geometrical utility functions used in Molecule Editing

public class EditUtil {

	/**
	 * Radians-to-degrees multiplier; the setters use its inverse, 0.017453292519943295 (pi/180),
	 * written out directly.
	 */
	private static final double RADIANS_TO_DEGREES = (180 / Math.PI);

	// local variables used for temporary storage
	// of info so we don't have to create and destroy
	// temp objects with each call to this class' methods

	private static Coordinates tempCoord = new Coordinates();
	private static Coordinates tempCoord2 = new Coordinates();
	private static Coordinates tempCoord3 = new Coordinates();
	private static Coordinates normal = new Coordinates();
	private static Coordinates normal2 = new Coordinates();
	private static Coordinates normal3 = new Coordinates();

	/**
	 * Reinitialised by each setter and passed down to the recursive helpers, so the helpers apply
	 * exactly the transform already applied to the first atom.
	 */
	private static Translation tempTranslation = new Translation(0.0, 0.0, 0.0);
	private static Rotation tempRotation = new Rotation(0.0, 0.0, 0.0, 0.0, 0.0,
			0.0, 0.0);

	// getBondLength
	public static double getBondLength(Atom atom1, Atom atom2) {
		// Result is in vert_world units; overwrites tempCoord.
		Coordinates.subtract(atom1.vert_world, atom2.vert_world, tempCoord);

		return tempCoord.length();
	}

	// getBondAngle
	public static double getBondAngle(Atom atom1, Atom atom2, Atom atom3) {
		// Both vectors point out from atom2, so the result is the angle at atom2; atoms at
		// (1,0,0), the origin and (0,1,0) give 90.
		Coordinates.subtract(atom1.vert_world, atom2.vert_world, tempCoord);
		Coordinates.subtract(atom3.vert_world, atom2.vert_world, tempCoord2);

		double angle = Coordinates.angleBetween(tempCoord, tempCoord2)
				* RADIANS_TO_DEGREES;
		return angle;
	}

	// getDihedralAngle
	public static double getDihedralAngle(Atom atom1, Atom atom2, Atom atom3,
			Atom atom4) {
		// b1 = a1-a2, b2 = a2-a3 and b3 = a3-a4; normal and normal2 are the normals of the planes
		// (a1,a2,a3) and (a2,a3,a4).
		Coordinates.subtract(atom1.vert_world, atom2.vert_world, tempCoord);
		Coordinates.subtract(atom2.vert_world, atom3.vert_world, tempCoord2);
		Coordinates.subtract(atom3.vert_world, atom4.vert_world, tempCoord3);

		Coordinates.crossprod(tempCoord, tempCoord2, normal);
		Coordinates.crossprod(tempCoord2, tempCoord3, normal2);
		Coordinates.crossprod(normal, normal2, normal3);

		// if not defined (three consecutive atoms collinear), return 0
		if (normal.length() * normal2.length() < 0.001) {
			return 0;
		}

		// The magnitude is the angle between the plane normals, 0 to 180 degrees. normal3 = normal
		// x normal2 is parallel to b2 because both normals are perpendicular to it, so its
		// direction along b2 gives the sign, covering -180 to 180.
		double angle = Coordinates.angleBetween(normal, normal2);

		if (Coordinates.dotprod(tempCoord2, normal3) > 0.0) {
			angle *= -1.0;
		}

		return angle * RADIANS_TO_DEGREES;
	}

	// setBondLength
	public static void setBondLength(Atom atom1, Atom atom2, MoleculeGraph m,
			double length) {
		// Ratio of target to current length, so atom1 and atom2 must not coincide. Example: atom1
		// at the origin, atom2 at (2,0,0), length 1.5 gives factor 0.75 and shift (2,0,0)*0.25 =
		// (0.5,0,0), putting atom1 at (0.5,0,0), 1.5 from atom2.
		double scale_factor = length / getBondLength(atom1, atom2);

		Coordinates.subtract(atom2.vert_world, atom1.vert_world, tempCoord);
		Coordinates.mult(tempCoord, 1.0 - scale_factor, tempCoord);

		tempTranslation.initTranslation(tempCoord.x, tempCoord.y, tempCoord.z);

		// Only atom1's side moves; atom2 keeps its position.
		tempTranslation.transform(atom1.vert_world, atom1.vert_world);

		// now let's recursively transform subsequent atoms

		int substituent_count = m.getSubstituentCount(atom1);
		Atom[] substituents = m.getSubstituents(atom1);
		// Keeps the walk on atom1's side: a substituent is followed only if it is farther in the
		// graph from atom2 than atom1 is and shares no ring with atom2. When distanceBetween
		// returns -1, every substituent not yet listed is followed.
		int distance = m.distanceBetween(atom1, atom2);
		// Seeding atom1 and atom2 stops the helper from moving them again and from crossing the
		// bond into atom2's side.
		ArrayList<Atom> transformed = new ArrayList<Atom>();
		transformed.add(atom1);
		transformed.add(atom2);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])
					&& (distance == -1
							|| ((m.distanceBetween(substituents[i], atom2) > distance) && !m
									.inSameRing(substituents[i], atom2)))) {
				setBondLengthHelper(substituents[i], m, transformed,
						tempTranslation);
			}
		}
		m.getMolecule().notifyObservers();
	}

	/**
	 * Marks the atom before recursing so that rings end the walk. It then shifts the atom and
	 * everything reachable from it that is not already listed; the list is shared by all branches
	 * of one call, so each atom moves at most once.
	 */
	private static void setBondLengthHelper(Atom atom, MoleculeGraph m,
			ArrayList<Atom> transformed, Translation translation) {

		transformed.add(atom);
		translation.transform(atom.vert_world, atom.vert_world);

		int substituent_count = m.getSubstituentCount(atom);
		Atom[] substituents = m.getSubstituents(atom);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])) {
				setBondLengthHelper(substituents[i], m, transformed, translation);
			}
		}
	}

	// setBondAngle

	public static void setBondAngle(Atom atom1, Atom atom2, Atom atom3,
			MoleculeGraph m, double angle) {
		// Degrees still to go from the current angle; converted to radians when the rotation is
		// built.
		double angleChange = angle - getBondAngle(atom1, atom2, atom3);

		Coordinates.subtract(atom1.vert_world, atom2.vert_world, tempCoord);
		Coordinates.subtract(atom3.vert_world, atom2.vert_world, tempCoord2);
		// The normal of the three-atom plane through atom2 is the axis, so rotating atom1 about it
		// opens or closes the angle while keeping the atom1-atom2 distance.
		Coordinates.crossprod(tempCoord, tempCoord2, normal);

		if (!normal.unit()) {
			// if normal isn't defined, try crossprod with (1,1,1)
			if (tempCoord.length() == 0.0) {
				System.err.println("Error setting bond angle: two atoms at same location");
				return;
			}
			// Crossing with (1,1,1) gives an axis perpendicular to the atom2-atom1 bond unless
			// that bond runs along (1,1,1).
			Coordinates.crossprod(tempCoord, new Coordinates(1.0, 1.0, 1.0),
					normal);
		}

		tempRotation.initRotation(atom2.vert_world.x, atom2.vert_world.y,
				atom2.vert_world.z, normal.x, normal.y, normal.z, angleChange
						* 0.017453292519943295);

		// atom2 lies on the axis and atom3 is kept out of the walk below, so only atom1's side
		// turns.
		tempRotation.transform(atom1.vert_world, atom1.vert_world);

		// now let's recursively transform subsequent atoms

		int substituent_count = m.getSubstituentCount(atom1);
		Atom[] substituents = m.getSubstituents(atom1);
		int distance = m.distanceBetween(atom1, atom2);
		ArrayList<Atom> transformed = new ArrayList<Atom>();
		transformed.add(atom1);
		transformed.add(atom2);
		// atom3 is seeded so the walk never enters its branch; the ring test is made against
		// atom3. The rotation walker shared with setDihedralAngle does the recursion.
		transformed.add(atom3);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])
					&& (distance == -1
							|| ((m.distanceBetween(substituents[i], atom2) > distance) && !m
									.inSameRing(substituents[i], atom3)))) {
				setDihedralAngleHelper(substituents[i], m, transformed,
						tempRotation);
			}
		}
		m.getMolecule().notifyObservers();
	}

	// setDihedralAngle
	public static void setDihedralAngle(Atom atom1, Atom atom2, Atom atom3,
			Atom atom4, MoleculeGraph m, double desiredAngle,
			boolean terminalOnly) {
		double angleChange = desiredAngle
				- getDihedralAngle(atom1, atom2, atom3, atom4);
		// rotation axis along the central bond
		Coordinates.subtract(atom3.vert_world, atom2.vert_world, tempCoord);

		// When unit() fails, atom2 and atom3 coincide; returning here leaves every atom where it
		// was, so no notify is needed.
		if (!tempCoord.unit()) {
			System.out.println("Error setting dihedral angle: two atoms at same location");
			return;
		}

		// The axis passes through atom2 along the bond, so atom2 and atom3 stay fixed; a current
		// dihedral of 60 with target 180 turns atom1's side by 120 degrees.
		tempRotation.initRotation(atom2.vert_world.x, atom2.vert_world.y,
				atom2.vert_world.z, tempCoord.x, tempCoord.y, tempCoord.z,
				angleChange * 0.017453292519943295);

		tempRotation.transform(atom1.vert_world, atom1.vert_world);

		// now let's recursively transform subsequent atoms

		int substituent_count = m.getSubstituentCount(atom1);
		Atom[] substituents = m.getSubstituents(atom1);
		int distance = m.distanceBetween(atom1, atom2);
		ArrayList<Atom> transformed = new ArrayList<Atom>();
		transformed.add(atom1);
		transformed.add(atom2);
		transformed.add(atom3);
		// All four defining atoms are seeded, so the first walk covers only atom1's branch.
		transformed.add(atom4);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])
					&& (distance == -1
							|| ((m.distanceBetween(substituents[i], atom2) > distance) && !m
									.inSameRing(substituents[i], atom3)))) {
				setDihedralAngleHelper(substituents[i], m, transformed,
						tempRotation);
			}
		}

		// With terminalOnly, or when atom2-atom3 and atom3-atom4 are both ring pairs, atom2's
		// other substituents stay in place.
		if (terminalOnly || // only transform terminal atom's branch
				(m.inSameRing(atom2, atom3) && m.inSameRing(atom3, atom4))) { // if
																				// in
																				// ring
			m.getMolecule().notifyObservers();
			return;
		}

		// now let's recursively transform the fragment attached to atom2

		if (m.distanceBetween(atom2, atom3) + m.distanceBetween(atom3, atom4) != m
				.distanceBetween(atom2, atom4)) { // if not linear
			m.getMolecule().notifyObservers();
			return;
		}

		// Reached only when atom3 lies on a shortest graph path from atom2 to atom4. Every other
		// substituent of atom2 that is not atom3, not yet moved and not in a ring with atom2 is
		// then rotated with its whole branch, so the fragment on atom2's side turns together with
		// atom1.
		substituent_count = m.getSubstituentCount(atom2);
		substituents = m.getSubstituents(atom2);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])
					&& substituents[i] != atom3
					&& !m.inSameRing(substituents[i], atom2)) {
				setDihedralAngleHelper(substituents[i], m, transformed,
						tempRotation);
			}
		}
		m.getMolecule().notifyObservers();
	}

	/**
	 * Same depth-first walk as setBondLengthHelper, but applies a Rotation; setBondAngle uses it
	 * too.
	 */
	private static void setDihedralAngleHelper(Atom atom, MoleculeGraph m,
			ArrayList<Atom> transformed, Rotation rotation) {

		transformed.add(atom);
		rotation.transform(atom.vert_world, atom.vert_world);

		int substituent_count = m.getSubstituentCount(atom);
		Atom[] substituents = m.getSubstituents(atom);

		for (int i = 0; i < substituent_count; i++) {
			if (!transformed.contains(substituents[i])) {
				setDihedralAngleHelper(substituents[i], m, transformed, rotation);
			}
		}
	}

	// useful for a new atom bonded to newly created, isolated atom atom1
	public static void getXYZCoords(Coordinates newCoords, Atom atom1,
			double targetBondLength) {
		// Puts the new atom along +x from atom1; atom1 at (1,2,3) with length 1.5 gives (2.5,2,3).
		newCoords.x = atom1.vert_world.x + targetBondLength;
		newCoords.y = atom1.vert_world.y;
		newCoords.z = atom1.vert_world.z;
	}

	// useful for a new atom bonded to newly created atom1 and atom2
	// targetBondAngle in degrees
	public static void getXYZCoords(Coordinates newCoords, Atom atom1,
			double targetBondLength, Atom atom2, double targetBondAngle) {
		Coordinates.subtract(atom2.vert_world, atom1.vert_world, tempCoord);

		// Works only in the xy plane: the target angle is added to the azimuth of atom1->atom2,
		// and z is copied from atom1. Atom1 at the origin, atom2 at (1,0,0), 120 degrees and
		// length L give (-0.5L, 0.866L, 0).
		double angle = (targetBondAngle * 0.017453292519943295)
				+ Math.atan2(tempCoord.y, tempCoord.x);

		newCoords.x = atom1.vert_world.x + targetBondLength * Math.cos(angle);
		newCoords.y = atom1.vert_world.y + targetBondLength * Math.sin(angle);
		newCoords.z = atom1.vert_world.z;
	}

	// useful for a new atom bonded to newly created atom1, atom2, and atom3
	// targetBondAngle and targetDihedralAngle in degrees
	public static void getXYZCoords(Coordinates newCoords, Atom atom1,
			double targetBondLength, Atom atom2, double targetBondAngle,
			Atom atom3, double targetDihedralAngle) {
		// Places the new atom targetBondLength from atom1, at targetBondAngle to atom2 measured at
		// atom1, with its torsion about the atom1-atom2 bond measured from atom3.
		double desiredBond = targetBondAngle * 0.017453292519943295;
		double desiredTorsion = 0.017453292519943295 * targetDihedralAngle;
		double dx = atom2.vert_world.x - atom1.vert_world.x;
		double dy = atom2.vert_world.y - atom1.vert_world.y;
		double dz = atom2.vert_world.z - atom1.vert_world.z;
		double dy2 = dy * dy;
		double dxy2 = dx * dx + dy2;
		double dz2 = dz * dz;
		double dist2 = dxy2 + dz2;
		if (dist2 < 1.0E-4) {
			return;
		} // Nothing done if atoms overlap
		double vecDistInv = 1.0 / Math.sqrt(dist2);

		double cosBond = Math.cos(desiredBond);
		double sinBond = Math.sin(desiredBond);
		// Within about 0.08 degrees of 0 or 180 there is no torsion to set. scale carries the sign
		// of cosBond, so 180 puts the new atom on the far side of atom1 from atom2.
		if (Math.abs(cosBond) >= 0.999999) {
			// new atom lies on the atom1-atom2 axis
			double scale = targetBondLength * vecDistInv * cosBond;
			newCoords.x = atom1.vert_world.x + dx * scale;
			newCoords.y = atom1.vert_world.y + dy * scale;
			newCoords.z = atom1.vert_world.z + scale * dz;
		} else {
			double ax = atom3.vert_world.x - atom1.vert_world.x;
			double ay = atom3.vert_world.y - atom1.vert_world.y;
			double az = atom3.vert_world.z - atom1.vert_world.z;
			double negSinTorsion = -Math.sin(desiredTorsion);
			double cosTorsion = Math.cos(desiredTorsion);
			// In a frame whose z axis runs along atom1->atom2, the new atom has axial part
			// L*cos(bond) and radial part L*sin(bond), which the torsion splits into px and py.
			double axial = cosBond * targetBondLength;
			double radial = sinBond * targetBondLength;
			double px = cosTorsion * radial;
			double py = radial * negSinTorsion;
			double a = Math.sqrt(dxy2);
			double vx, vz;
			boolean nearlyCollinear;
			// When the bond's xy projection is under 0.1 its azimuth is ill-conditioned, so x and
			// z are exchanged (x' = z, z' = -x), and the result is mapped back at the end.
			if (a < 0.1) {
				// bond nearly along the z axis: work in a rotated frame
				double negAx = -ax;
				a = Math.sqrt(dz2 + dy2);
				vz = -dx;
				nearlyCollinear = true;
				ax = az;
				az = negAx;
				vx = dz;
			} else {
				vz = dz;
				nearlyCollinear = false;
				vx = dx;
			}
			// phi is the bond's azimuth and theta its angle from z. t1, t2 and t3 give
			// atom1->atom3 in the frame turned by phi and then theta, so t2 and t3 are atom3's
			// components across the bond.
			double cosPhi = vx / a;
			double sinPhi = dy / a;
			double t1 = cosPhi * ax + sinPhi * ay;
			double t2 = ay * cosPhi - ax * sinPhi;
			double cosTheta = vz * vecDistInv;
			double sinTheta = Math.sqrt(1.0 - cosTheta * cosTheta);
			double t3 = az * sinTheta - t1 * cosTheta;
			double norm = Math.sqrt(t2 * t2 + t3 * t3);
			// With atom3 on the bond axis (norm near 0), the torsion is measured from the frame's
			// own axes instead.
			if (norm > 1e-10) {
				// orient the torsion relative to atom3
				double c = t2 / norm;
				double s = t3 / norm;
				double tmp = c * px - s * py;
				py = c * py + s * px;
				px = tmp;
			}
			// Rotate back by theta and then by phi to reach world axes.
			double u = sinTheta * axial - cosTheta * py;
			double w = sinTheta * py + cosTheta * axial;
			double ox = cosPhi * u - sinPhi * px;
			double oy = cosPhi * px + sinPhi * u;
			// Undo the exchange: world x = -z' and world z = x'.
			if (nearlyCollinear) {
				newCoords.x = atom1.vert_world.x - w;
				newCoords.y = atom1.vert_world.y + oy;
				newCoords.z = atom1.vert_world.z + ox;
			} else {
				newCoords.x = atom1.vert_world.x + ox;
				newCoords.y = atom1.vert_world.y + oy;
				newCoords.z = atom1.vert_world.z + w;
			}
		}
	}

	/**
	 * Depth-first selection of every atom and bond reachable from atom. An atom's selected flag
	 * stops the recursion, so atoms selected beforehand cut off the walk beyond them. The start
	 * atom is selected as well when it has a neighbour, because it is reached back from that
	 * neighbour. getBondBetween must return a bond for every substituent pair.
	 */
	public static void selectAttached(Atom atom, Molecule m, MoleculeGraph g) {
		int num = g.getSubstituentCount(atom);
		Atom[] substituents = g.getSubstituents(atom);

		for (int i = 0; i < num; i++) {
			m.getBondBetween(atom, substituents[i]).setSelected(true);

			if (!substituents[i].isSelected()) {
				substituents[i].setSelected(true);
				selectAttached(substituents[i], m, g);
			}
		}
	}

	/**
	 * Takes the first four non-ring substituents in getSubstituents order; with fewer than four,
	 * nothing changes. a1 and a2 swap places about the atom-a3 axis by each taking the other's
	 * dihedral relative to a4, with terminalOnly set so only their own branches move.
	 */
	public static void invertChiralCenter(Atom atom, MoleculeGraph g) {
		int num = g.getSubstituentCount(atom);
		Atom[] substituents = g.getSubstituents(atom);
		Atom a1 = null;
		Atom a2 = null;
		Atom a3 = null;
		Atom a4 = null;

		for (int i = 0; i < num; i++) {
			if (!g.inRing(substituents[i])) {
				if (a1 == null) {
					a1 = substituents[i];
				} else if (a2 == null) {
					a2 = substituents[i];
				} else if (a3 == null) {
					a3 = substituents[i];
				} else if (a4 == null) {
					a4 = substituents[i];
				}
			}
		}

		if (a1 != null && a2 != null && a3 != null && a4 != null) {
			// now swap a1 and a2
			double angle1 = getDihedralAngle(a1, atom, a3, a4);
			double angle2 = getDihedralAngle(a2, atom, a3, a4);
			setDihedralAngle(a1, atom, a3, a4, g, angle2, true);
			setDihedralAngle(a2, atom, a3, a4, g, angle1, true);
		}
	}

}
