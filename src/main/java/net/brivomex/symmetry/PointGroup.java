package net.brivomex.symmetry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brivomex.symmetry.elements.Element;
import net.brivomex.symmetry.elements.ImproperRotation;
import net.brivomex.symmetry.elements.Inversion;
import net.brivomex.symmetry.elements.ProperRotation;
import net.brivomex.symmetry.elements.Reflection;
import net.brivomex.symmetry.elements.Rotation;
import net.brivomex.symmetry.molecule.Atom;
import net.brivomex.symmetry.util.Point3D;

public class PointGroup {

	/**
	 * Tolerance on axis dot products in symmetrizeMolecule: |dot| within 0.15 of 1 counts as
	 * coincident with the principal axis, below 0.15 as perpendicular, and anything between
	 * matches neither branch and stays in elementsCopy.
	 */
	public static final double SYMMETRIZE_TOLERANCE = 0.15;

	/**
	 * Only set and read through the accessors; the symmetrizing methods take their own distance
	 * argument instead.
	 */
	private double distance;
	private String name;
	private int numExtraElements;
	private int numMissingElements;

	/**
	 * symmetrizeMolecule replaces this list with idealized elements before any atom work runs.
	 */
	private ArrayList<Element> elements;
	private ArrayList<Atom> atoms;
	/**
	 * Stays null until findUniqueAtoms runs, which getUniqueAtoms relies on for lazy computation.
	 */
	private ArrayList<Atom> uniqueAtoms;

	/**
	 * Restricts which elements may become the principal axis in symmetrizeMolecule.
	 */
	private boolean isCubicGroup;

	public PointGroup(ArrayList<Element> elements, ArrayList<Atom> atoms, PointGroups setting) {
		this.elements = elements;
		// The list is copied but the Atom objects are shared, so the flags and positions set later
		// also change the caller's atoms.
		this.atoms = new ArrayList<Atom>(atoms);
		name = setting.toString();
		isCubicGroup = setting.isCubic();
	}

	/**
	 * Splits atoms into orbits, keeping the earliest atom of each orbit, in list order, as unique.
	 * everyAtom works as a queue of assigned atoms, and count2 is its cursor, kept across outer
	 * iterations so each queued atom is expanded once. Images of a queued atom that land on a
	 * not-yet-queued atom mark that atom as non-unique and queue it, so the outer loop later skips
	 * it. atoms must be non-empty, since get(0) fails on an empty list.
	 */
	private void findUniqueAtoms(double distance) {
		uniqueAtoms = new ArrayList<Atom>();
		ArrayList<Atom> everyAtom = new ArrayList<Atom>();
		for (Atom a : atoms)
			a.setSymmetryUnique(true);
		atoms.get(0).setSymmetryUnique(true); // first atom must be symmetry-unique
		int count2 = 0;
		Atom current;
		Atom match;

		for (int count1 = 0; count1 < atoms.size(); count1++) {
			if (atoms.get(count1).isSymmetryUnique()) {
				everyAtom.add(atoms.get(count1));
				for (; count2 < everyAtom.size(); count2++) {
					for (Element e : elements) {
						current = e.doOperation(everyAtom.get(count2));
						for (int count3 = 0; count3 < e.getDegree(); count3++) {
							match = current.findClosestAtom(atoms);
							// An image counts as landing on an atom only within
							// uniquenessThreshold; an image with no atom that close is ignored.
							if (current.distance(match) < uniquenessThreshold(distance)) {
								if (match != current && !everyAtom.contains(match)) {
									match.setSymmetryUnique(false);
									everyAtom.add(match);
								}
							}
							current = match;
						}
					}
				}
			}
		}

		// Build uniqueAtoms
		for (Atom a : everyAtom)
			if (a.isSymmetryUnique())
				uniqueAtoms.add(a);
	}

	/**
	 * Twice the caller's tolerance with a floor of 0.2: distance 0.05 gives max(0.2, 0.1) = 0.2,
	 * and distance 0.3 gives 0.6.
	 */
	private double uniquenessThreshold(double distance) {
		return Math.max(0.2, distance * 2.0);
	}

	/**
	 * Regenerates the molecule from the unique atoms and returns it in the original atom order.
	 * Each element is applied repeatedly to every symmetrized atom, and any image farther than 0.2
	 * from all existing ones is appended. Indexing by count1 while appending means new images are
	 * also expanded by the same element. orderMap records each atom under the index of its nearest
	 * original atom.
	 */
	private ArrayList<Atom> createSymmetrizedMolecule() {
		ArrayList<Atom> symmetrized = new ArrayList<Atom>(atoms.size());
		// Keep track of order for map
		HashMap<Integer, Atom> orderMap = new HashMap<Integer, Atom>();
		Atom current;
		Atom match;
		symmetrized.addAll(uniqueAtoms);
		// Unique atoms are the original objects, so indexOf gives their own positions in atoms.
		for (Atom a : uniqueAtoms)
			orderMap.put(atoms.indexOf(a), a);

		// Copy unique atoms to their equivalent positions
		for (Element e : elements) {
			for (int count1 = 0; count1 < symmetrized.size(); count1++) {
				current = symmetrized.get(count1);
				// An n-fold operation needs n−1 applications to reach every new image; for
				// example, a C3 applied twice from one atom yields its two partners. A degree-1
				// element is still applied once.
				int max = e.getDegree();
				if (e.getDegree() > 1)
					max--;
				for (int count2 = 0; count2 < max; count2++) {
					current = e.doOperation(current);
					match = current.findClosestAtom(symmetrized);
					if (current.distance(match) > 0.2) { // this atom wasn't covered
						// Add this position to list of atoms
						current.setSymmetryUnique(false);
						symmetrized.add(current);

						match = current.findClosestAtom(atoms);
						// When two images share the same nearest original atom, the later put
						// overwrites the earlier one, leaving an index with no entry.
						orderMap.put(atoms.indexOf(match), current);
					}
				}
			}
		}

		// Rebuild symmetrized, keeping the same atom order
		for (int count = 0; count < symmetrized.size(); count++)
			symmetrized.set(count, orderMap.get(count));

		// Prune all nulls
		ArrayList<Atom> returnVect = new ArrayList<Atom>();
		for (int count = 0; count < symmetrized.size(); count++)
			if (symmetrized.get(count) != null)
				returnVect.add(symmetrized.get(count));

		// A size mismatch means images did not map one-to-one onto the input atoms, so the method
		// throws instead of returning a partial molecule.
		if (returnVect.size() != atoms.size()) {
			System.err.println("The number of generated atoms does not match the initial molecule!");
			throw new RuntimeException("The number of generated atoms does not match the initial molecule!");
		}

		return returnVect;
	}

	/**
	 * Aligns the symmetry elements to the ideal orientations of this group, moves the unique atoms onto nearby
	 * elements and returns the symmetrized atoms generated from them.
	 */
	public ArrayList<Atom> symmetrizeMolecule(double distance) {
		// With no elements, the live original list is returned and unique atoms are never
		// computed.
		if (elements.size() == 0)
			return atoms;

		ArrayList<Element> elementsCopy = new ArrayList<Element>(elements);
		ArrayList<Element> newElements = new ArrayList<Element>();
		// The principal element is the one of highest degree; in cubic groups only proper
		// rotations may replace the first element, so a higher-degree improper axis cannot become
		// principal.
		Element maxElement = elements.get(0);
		for (Element e : elements) {
			// Special handling for spherical groups
			if (e.getDegree() > maxElement.getDegree() && !(isCubicGroup && !(e instanceof ProperRotation)))
				maxElement = e;
		}
		newElements.add(maxElement);
		elementsCopy.remove(maxElement);

		// Type codes are passed on to symmetrizeTetrahedralElements, which adds the extra elements
		// for 3 and 6.
		if (name.equals("T") || name.equals("Th") || name.equals("Td")) {
			int type = 0; // 0:T, 3:Th, 6:Td
			if (name.equals("Th"))
				type = 3;
			else if (name.equals("Td"))
				type = 6;
			// The cast requires the chosen principal element to be a ProperRotation; otherwise a
			// ClassCastException is thrown.
			newElements = symmetrizeTetrahedralElements((ProperRotation) maxElement, type);
			elementsCopy.clear();

		} else if (name.equals("O") || name.equals("Oh")) {
			newElements = symmetrizeOctahedralElements((ProperRotation) maxElement, name.equals("Oh"));
			elementsCopy.clear();

		} else if (name.equals("I") || name.equals("Ih")) {
			newElements = symmetrizeIcosahedralElements((ProperRotation) maxElement, name.equals("Ih"));
			elementsCopy.clear();

		} else if (name.contains("inf")) {
			// Special case: Infinity point groups
			newElements = elements;
			elementsCopy.clear();

		} else if (maxElement.getDegree() > 1) {
			Rotation maxRotation = (Rotation) maxElement;
			Point3D point = maxRotation.getPoint();
			// The spacing between successive perpendicular elements is 2π/n, halved for proper
			// axes. A proper C3 gives π/3, matching the 60° between D3's C2 axes, while an
			// improper S4 gives π/2.
			double angle = (2 * Math.PI) / maxRotation.getDegree();
			if (maxRotation instanceof ProperRotation)
				angle /= 2.0;
			// axis1: last placed perpendicular rotation axis, axis2: last placed perpendicular plane normal
			Point3D axis1 = null;
			Point3D axis2 = null;
			double dot;

			for (int count = 0; count < elementsCopy.size(); count++) {
				Element currentElement = elementsCopy.get(count);

				// Inversion is re-centred on the principal axis point regardless of where it was
				// detected.
				if (currentElement instanceof Inversion) {
					newElements.add(new Inversion(point));
					elementsCopy.remove(currentElement);
					// Each removal shifts the list left, so the index is stepped back to avoid
					// skipping the next element.
					count--;
					continue;
				}

				Point3D tempAxis = null;
				// previously placed axis of the same kind and of the other kind
				Point3D sameAxis = null;
				Point3D otherAxis = null;
				dot = 0;

				// Get the axis of our current element
				if (currentElement instanceof Rotation) {
					tempAxis = ((Rotation) currentElement).getAxis();
					dot = tempAxis.dotProd(maxRotation.getAxis());
					sameAxis = axis1;
					otherAxis = axis2;

				} else if (currentElement instanceof Reflection) {
					tempAxis = ((Reflection) currentElement).getNormal();
					dot = tempAxis.dotProd(maxRotation.getAxis());
					sameAxis = axis2;
					otherAxis = axis1;
				}

				// Determine if this element is coincident, parallel, or orthogonal
				if (Math.abs(1 - Math.abs(dot)) < SYMMETRIZE_TOLERANCE) { // coincident to principal axis

					if (currentElement instanceof ProperRotation)
						newElements.add(new ProperRotation(point, maxRotation.getAxis(),
								((ProperRotation) currentElement).getDegree()));
					else if (currentElement instanceof ImproperRotation)
						newElements.add(new ImproperRotation(point, maxRotation.getAxis(),
								((ImproperRotation) currentElement).getDegree()));
					else if (currentElement instanceof Reflection)
						newElements.add(new Reflection(point, maxRotation.getAxis()));
					elementsCopy.remove(currentElement);
					count--;

				} else if (Math.abs(dot) < SYMMETRIZE_TOLERANCE) { // perpendicular to principal axis
					Point3D newAxis, tempPoint;
					double theta;

					// The first perpendicular element of its kind is tilted within the plane it
					// shares with the principal axis by π/2 − θ, about their cross product; a
					// measured θ of 85° gives a 5° correction toward exactly 90°.
					if (sameAxis == null) {
						tempPoint = point.add(tempAxis);
						// Align axis to x-axis
						theta = tempAxis.angleBetween(maxRotation.getAxis());
						tempPoint = tempPoint.rotate(point, tempAxis.crossProd(maxRotation.getAxis()),
								-(Math.PI / 2 - theta));
						newAxis = tempPoint.sub(point);

						// The result is then snapped to the nearest multiple of angle/2 away from
						// the other kind's axis. With angle π/4 the step is 22.5°, so a measured
						// 40° rounds to 2 × 22.5 = 45° and the axis is rotated by 5° about the
						// principal axis.
						if (otherAxis != null) {
							theta = newAxis.angleBetween(otherAxis);
							double newTheta = (angle / 2);
							long num = Math.round(theta / newTheta);
							newTheta = (num * newTheta) - theta;
							tempPoint = point.add(newAxis);
							tempPoint = tempPoint.rotate(point, maxRotation.getAxis(), newTheta);
							newAxis = tempPoint.sub(point);
						}

					} else {
						// Later elements of the same kind are not measured at all; each is the
						// previous axis of that kind rotated by angle about the principal axis.
						tempPoint = sameAxis.add(point);
						tempPoint = tempPoint.rotate(point, maxRotation.getAxis(), angle);
						newAxis = tempPoint.sub(point);
					}

					if (currentElement instanceof ProperRotation) {
						newElements.add(new ProperRotation(point, newAxis, ((ProperRotation) currentElement).getDegree()));
						axis1 = newAxis;
					} else if (currentElement instanceof ImproperRotation) {
						newElements.add(new ImproperRotation(point, newAxis, ((ImproperRotation) currentElement)
								.getDegree()));
						axis1 = newAxis;
					} else if (currentElement instanceof Reflection) {
						newElements.add(new Reflection(point, newAxis));
						axis2 = newAxis;
					}
					elementsCopy.remove(currentElement);
					count--;
				}
			}
		}

		// Elements matching neither the coincident nor the perpendicular test are left here; they
		// are reported but dropped from the new element list.
		if (elementsCopy.size() != 0) {
			System.err.println("Something went wrong! Not all elements copied correctly!");
		}

		elements = newElements;
		findUniqueAtoms(distance);
		adjustUniqueAtomsToElements(distance);
		return createSymmetrizedMolecule();

	}

	/**
	 * Builds the full tetrahedral element set around the principal point. When the principal axis
	 * is a C3, the scan swaps it for the first C2 found. A later C2 nearly perpendicular to that
	 * one (|dot| < 0.1) then fixes perp. Without such a match, perp stays the cross product with
	 * z.
	 */
	private ArrayList<Element> symmetrizeTetrahedralElements(ProperRotation maxRotation, int type) {
		// type: 0:T, 3:Th, 6:Td
		ArrayList<Element> newElements = new ArrayList<Element>();
		ArrayList<Point3D> axisList = new ArrayList<Point3D>();
		Point3D center = maxRotation.getPoint();
		Point3D perp = (new Point3D(0, 0, 1)).crossProd(maxRotation.getAxis()); // arbitrary initial

		// Try to determine orientation of other axes
		for (Element e : elements) {
			if (e instanceof ProperRotation) {
				ProperRotation rotation = (ProperRotation) e;
				if (rotation.getDegree() == 2) {
					double dot = rotation.getAxis().dotProd(maxRotation.getAxis());
					if (maxRotation.getDegree() == 3)
						maxRotation = rotation;
					else if (Math.abs(dot) < 0.1) {
						perp = rotation.getAxis().crossProd(maxRotation.getAxis());
						break;
					}
					// Note: If maxRotation is degree 2, we must keep iterating
				}
			}
		}
		perp.unit();

		// C2 along the chosen principal axis
		newElements.add(new ProperRotation(center, maxRotation.getAxis(), 2));
		if (type == 6) // Also S4 for Td
			newElements.add(new ImproperRotation(center, maxRotation.getAxis(), 4));
		else if (type == 3) // Sigma-h for Th
			newElements.add(new Reflection(center, maxRotation.getAxis()));
		// Runs four times for a C2, turning perp 45° about the principal axis each pass. Passes 0
		// and 2 place the two other C2 axes at 90°. Passes 1 and 3 each place two C3 axes whose
		// polar angles sum to π, so the result has three C2 and four C3 axes.
		for (int count = 0; count < maxRotation.getDegree() * 2; count++) { // rotate around initial C2
			if (count % 2 == 0) { // Even, C2
				Point3D axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI / 2);
				newElements.add(new ProperRotation(center, axis, 2));
				if (type == 3)
					newElements.add(new Reflection(center, axis)); // Sigma-h for Th
				else if (type == 6)
					newElements.add(new ImproperRotation(center, axis, 4)); // S4 for Td

			} else { // Odd, C3
				Point3D axis = maxRotation.getAxis().rotate(Point3D.O, perp, 0.9553166181254631);
				newElements.add(new ProperRotation(center, axis, 3));
				if (type == 3)
					newElements.add(new ImproperRotation(center, axis, 6)); // S6 for Th
				axisList.add(axis);

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.18627603546433);
				newElements.add(new ProperRotation(center, axis, 3));
				if (type == 3)
					newElements.add(new ImproperRotation(center, axis, 6)); // S6 for Th
				axisList.add(axis);
			}

			perp = perp.rotate(Point3D.O, maxRotation.getAxis(), Math.PI / 4);
		}

		if (type == 3)
			newElements.add(new Inversion(center));
		else if (type == 6) { // sigma-d for Td
			// Crossing every pair of C3 axes gives mirror normals; the pairs where count1 equals
			// count2 produce a zero normal, which is tested against the origin before adding.
			for (int count1 = 0; count1 < axisList.size() - 1; count1++) {
				for (int count2 = count1; count2 < axisList.size(); count2++) {
					Reflection r = new Reflection(center, axisList.get(count1).crossProd(axisList.get(count2)));
					if (!r.getNormal().equals(new Point3D(0, 0, 0)))
						newElements.add(r);
				}
			}
		}

		return newElements;
	}

	/**
	 * Builds the octahedral set around a C4 principal axis; perp comes from the last C2 whose dot
	 * with it lies between 0.1 and 0.9.
	 */
	private ArrayList<Element> symmetrizeOctahedralElements(ProperRotation maxRotation, boolean centrosymmetric) {
		ArrayList<Element> newElements = new ArrayList<Element>();
		Point3D center = maxRotation.getPoint();
		Point3D perp = new Point3D(0, 0, 1).crossProd(maxRotation.getAxis()); // initial guess for perpendicular

		// Try to determine orientation of other axes; set perp
		for (Element e : elements) {
			if (e instanceof ProperRotation) {
				ProperRotation rotation = (ProperRotation) e;
				double dot = rotation.getAxis().dotProd(maxRotation.getAxis());
				if (dot > 0.1 && dot < 0.9 && rotation.getDegree() == 2) {
					perp = rotation.getAxis().crossProd(maxRotation.getAxis());
				}
			}
		}
		perp.unit();

		newElements.add(new ProperRotation(center, maxRotation.getAxis(), 2));
		newElements.add(new ProperRotation(center, maxRotation.getAxis(), 4));
		if (centrosymmetric) {
			newElements.add(new ImproperRotation(center, maxRotation.getAxis(), 4));
			newElements.add(new Reflection(center, maxRotation.getAxis())); // sigma-h
		}
		// Four passes with perp turned 45° each time. The even passes give two more C4 axes and
		// four C2 axes; the odd passes give four C3 axes and two C2 axes. Together with the
		// principal axis that makes three C4, four C3 and six extra C2 axes.
		for (int count = 0; count < maxRotation.getDegree(); count++) {
			if (count % 2 == 0) {
				Point3D axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI / 4);
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI / 2); // Cube C2
				newElements.add(new ProperRotation(center, axis, 2));
				newElements.add(new ProperRotation(center, axis, 4)); // Cube C4
				if (centrosymmetric) {
					newElements.add(new ImproperRotation(center, axis, 4)); // Cube S4
					newElements.add(new Reflection(center, axis));
				}

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 3 * Math.PI / 4);
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));
			} else { // Cube C3 and S6
				Point3D axis = maxRotation.getAxis().rotate(Point3D.O, perp, 0.955316618172587);
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI / 2);
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.186276035417206);
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));
			}
			perp = perp.rotate(Point3D.O, maxRotation.getAxis(), Math.PI / 4);
		}

		if (centrosymmetric)
			newElements.add(new Inversion(center));

		return newElements;
	}

	/**
	 * Builds the icosahedral set around a C5 principal axis; perp comes from a C5 whose dot is
	 * near the cosine of the same polar angle used for the C5 in case 2.
	 */
	private ArrayList<Element> symmetrizeIcosahedralElements(ProperRotation maxRotation, boolean centrosymmetric) {
		ArrayList<Element> newElements = new ArrayList<Element>();
		Point3D center = maxRotation.getPoint();
		Point3D perp = new Point3D(0, 0, 1).crossProd(maxRotation.getAxis()); // initial guess for perpendicular

		// Try to determine orientation of other axes; set perp
		for (Element e : elements) {
			if (e instanceof ProperRotation) {
				ProperRotation rotation = (ProperRotation) e;
				double dot = rotation.getAxis().dotProd(maxRotation.getAxis());
				if (Math.abs(Math.cos(1.107148717394026) - dot) < 0.1 && rotation.getDegree() == 5) {
					perp = rotation.getAxis().crossProd(maxRotation.getAxis());
				}
			}
		}
		perp.unit();

		newElements.add(new ProperRotation(center, maxRotation.getAxis(), 5));
		if (centrosymmetric) {
			newElements.add(new ImproperRotation(center, maxRotation.getAxis(), 10));
		}
		// Ten passes with perp turned π/10 (18°) each time. Cases 0 (passes 0, 4, 8) and 2 (passes
		// 2, 6) place tilted axes, and the default (odd passes) places five perpendicular C2 axes.
		// This totals six C5, ten C3 and fifteen C2 axes.
		for (int count = 0; count < maxRotation.getDegree() * 2; count++) {
			switch (count % 4) {
			case 2:
				Point3D axis = maxRotation.getAxis().rotate(Point3D.O, perp, 0.553574358697013); // C2
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 1.107148717394026); // C5
				newElements.add(new ProperRotation(center, axis, 5));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 10));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 1.7595068575335737); // C3
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.1243706854919093); // C2
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.4892345134502447); // C3
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));

				break;
			// axis is reused here because it was declared in case 2, and a switch body shares one
			// scope.
			case 0:

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI - 2.4892345134502447); // C3
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 1.0172219680978836); // C2
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 1.3820857960562192); // C3
				newElements.add(new ProperRotation(center, axis, 3));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 6));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.034443936195767); // C5
				newElements.add(new ProperRotation(center, axis, 5));
				if (centrosymmetric)
					newElements.add(new ImproperRotation(center, axis, 10));

				axis = maxRotation.getAxis().rotate(Point3D.O, perp, 2.5880182948927803); // C2
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

				break;
			default: // C2 perpendicular to the principal axis
				axis = maxRotation.getAxis().rotate(Point3D.O, perp, Math.PI / 2);
				newElements.add(new ProperRotation(center, axis, 2));
				if (centrosymmetric)
					newElements.add(new Reflection(center, axis));

			}
			perp = perp.rotate(Point3D.O, maxRotation.getAxis(), (Math.PI / 2) / 5);
		}

		if (centrosymmetric)
			newElements.add(new Inversion(center));

		return newElements;
	}

	/**
	 * Pulls each unique atom onto any rotation axis, mirror plane or inversion centre within
	 * uniquenessThreshold. Elements are applied in list order, each projection starting from the
	 * position left by the previous one, and the shared Atom objects are modified in place.
	 */
	private void adjustUniqueAtomsToElements(double distance) {
		Point3D temp;
		for (Atom a : uniqueAtoms) {
			for (Element e : elements) {
				if (e instanceof Rotation) {
					Rotation e2 = (Rotation) e;
					temp = Point3D.closestPointOnAxis(a.getPosition(), e2.getPoint(), e2.getAxis());
					if (a.getPosition().distance(temp) < uniquenessThreshold(distance))
						a.setPosition(temp);
				} else if (e instanceof Reflection) {
					Reflection e2 = (Reflection) e;
					temp = Point3D.closestPointInPlane(a.getPosition(), e2.getPoint(), e2.getNormal());
					if (a.getPosition().distance(temp) < uniquenessThreshold(distance))
						a.setPosition(temp);
				} else if (e instanceof Inversion) {
					Inversion e2 = (Inversion) e;
					if (a.getPosition().distance(e2.getPosition()) < uniquenessThreshold(distance))
						a.setPosition(e2.getPosition());
				}
			}
		}
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setNumExtraElements(int numExtraElements) {
		this.numExtraElements = numExtraElements;
	}

	public void setNumMissingElements(int numMissingElements) {
		this.numMissingElements = numMissingElements;
	}


	public double getDistance() {
		return distance;
	}

	public String getName() {
		return name;
	}

	public int getNumExtraElements() {
		return numExtraElements;
	}

	public int getNumMissingElements() {
		return numMissingElements;
	}

	public ArrayList<Element> getElements() {
		return elements;
	}

	public ArrayList<Atom> getAtoms() {
		return atoms;
	}

	/**
	 * Computed once; after that, the distance argument is ignored until symmetrizeMolecule
	 * recomputes the unique atoms.
	 */
	public ArrayList<Atom> getUniqueAtoms(double distance) {
		if (uniqueAtoms == null)
			findUniqueAtoms(distance);
		return uniqueAtoms;
	}

	public String toString() {
		// Infinite groups print the first and last letters around ∞, so "C_infinity_v" becomes
		// "C∞v".
		if (name.contains("inf"))
			return name.substring(0, 1) + "\u221e" + name.substring(name.length() - 1, name.length());
		return name;
	}

	/**
	 * Each constant's text lists the group's classes of operations after the identity, written as
	 * an optional count, a symbol and an optional degree.
	 */
	public enum PointGroups {
		C1("E"), Cs("E, sigma"), Ci("E, i"),

		C2("E, C2"), C3("E, 2C3"), C4("E, 2C4, C2"), C5("E, 4C5"), C6("E, 2C6, 2C3, C2"), C7("E, 6C7"), C8(
				"E, 4C8, 2C4, C2"),

		D2("E, 3C2"), D3("E, 2C3, 3C2"), D4("E, 2C4, 5C2"), D5("E, 4C5, 5C2"), D6("E, 2C6, 2C3, 7C2"),

		C2v("E, C2, 2sigma"), C3v("E, 2C3, 3sigma"), C4v("E, 2C4, C2, 4sigma"), C5v("E, 4C5, 5sigma"), C6v(
				"E, 2C6, 2C3, C2, 6sigma"),
		D2d("E, 3C2, 2S4, 2sigma"), D3d("E, 2C3, 3C2, i, 2S6, 3sigma"), D4d("E, 2C4, 5C2, 4S8, 4sigma"), D5d(
				"E, 4C5, 5C2, i, 4S10, 5sigma"), D6d("E, 2C6, 2C3, 7C2, 4S12, 2S4, 6sigma"),
		C2h("E, C2, i, sigma"), C3h("E, 2C3, sigma, 2S3"), C4h("E, 2C4, C2, i, 2S4, sigma"), C5h("E, 4C5, 4S5, sigma"), C6h(
				"E, 2C6, 2C3, C2, i, 2S3, 2S6, sigma"),
		D2h("E, 3C2, i, 3sigma"), D3h("E, 2C3, 3C2, 2S3, 4sigma"), D4h("E, 2C4, 5C2, i, 2S4, 5sigma"), D5h(
				"E, 4C5, 5C2, 4S5, 6sigma"), D6h("E, 2C6, 2C3, 7C2, i, 2S3, 2S6, 7sigma"),

		S4("E, C2, 2S4"), S6("E, 2C3, i, 2S6"), S8("E, 2C4, C2, 4S8"),

		T("E, 8C3, 3C2"), Th("E, 8C3, 3C2, i, 8S6, 3sigma"), Td("E, 8C3, 3C2, 6S4, 6sigma"),

		O("E, 6C4, 8C3, 9C2"), Oh("E, 6C4, 8C3, 9C2, i, 8S6, 6S4, 9sigma"),

		I("E, 24C5, 20C3, 15C2"), Ih("E, 24C5, 20C3, 15C2, i, 24S10, 20S6, 15sigma"),

		C_infinity_v("E, C-1"), D_infinity_h("E, C-1, i, sigma");

		/**
		 * Each entry yields an optional count, letters and an optional signed degree; ", 8S6"
		 * gives count 8, type S and degree 6. Field initializers run before the constructor body,
		 * so the pattern is ready when parseElementText runs.
		 */
		private final Pattern format = Pattern.compile(", (\\d*)([a-zA-Z]+)(-?\\d*)");
		private ArrayList<Operation> operations;

		private PointGroups(String text) {
			operations = parseElementText(text);
		}

		public ArrayList<Operation> getOperations() {
			return operations;
		}

		public boolean isCubic() {
			return this == T || this == Th || this == Td || this == O || this == Oh || this == I || this == Ih;
		}

		// Parse point-group rotation elements
		private ArrayList<Operation> parseElementText(String text) {
			// Dropping the leading "E" leaves entries that each start with ", ", so the identity
			// never becomes an Operation and C1 gives an empty list.
			text = text.substring(1);
			int number;
			String type;
			int degree;
			operations = new ArrayList<Operation>();

			Matcher matcher = format.matcher(text);
			while (matcher.find()) {
				// Entries without a degree, such as "i" or "sigma", keep degree 1 and their bare
				// letters as the type.
				degree = 1; // default degree
				if (matcher.group(1).equals(""))
					number = 1;
				else
					number = Integer.parseInt(matcher.group(1));
				type = matcher.group(2);
				if (!matcher.group(3).equals("")) { // element with a degree
					degree = Integer.parseInt(matcher.group(3));
					// A degree of -1 marks an infinite axis: "C-1" becomes type "C-infinity" with
					// degree -1.
					if (degree == -1)
						type += "-infinity"; // infinite-order axis
					else
						type += degree; // proper/improper rotation (e.g. C2 or S4)
				}
				operations.add(new Operation(number, type, degree));
			}
			return operations;
		}

		/**
		 * One class of operations from the group text: how many there are, the type string, such
		 * as "S6" or "sigma", and the degree.
		 */
		public class Operation {
			private int number; // number of this element (e.g. "2C3")
			private String elementType; // type of this element (e.g., C3)
			private int degree; // degree of rotation/gyration

			public Operation(int number, String elementType, int degree) {
				this.number = number;
				this.elementType = elementType;
				this.degree = degree;
			}

			public int getNumber() {
				return number;
			}

			public String getElementType() {
				return elementType;
			}

			public int getDegree() {
				return degree;
			}
		}
	}

}
