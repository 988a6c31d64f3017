/*
 * Links the applet's Atom and Molecule types to the separate symmetry package. Atoms are converted
 * to symmetry-package atoms from their atomic number and centroid and analysed by a Symmetry
 * object. Results come back as point groups, updated coordinates, symmetry-unique atoms or scene
 * symmetry elements. Each analysis stores its Symmetry in the static molecularSymmetry field and,
 * when it completes, sets the static output that getOutput returns, so all callers share and
 * overwrite that state. symmetrizeMolecule and getUniqueAtoms pair results with atoms by index, so
 * they expect the same atom order that was analysed.
 */
package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.symmetry.Element;
import net.brivomex.symmetry.PointGroup;
import net.brivomex.symmetry.Symmetry;
import net.brivomex.symmetry.elements.ImproperRotation;
import net.brivomex.symmetry.elements.Inversion;
import net.brivomex.symmetry.elements.ProperRotation;
import net.brivomex.symmetry.elements.Reflection;
import net.brivomex.symmetry.util.Point3D;

/**
 * Functions for dealing with molecular symmetry.
 * <p>
 * This class acts as the interface by which this package makes use of the core
 * algorithms found in the net.brivomex.symmetry package. It contains translation
 * methods to convert the applet's atoms and coordinates into and from the
 * types used by the <i>brivomex.symmetry</i> package.
 * 
 * @see net.brivomex.symmetry.Symmetry
 */
public class SymmetryUtil {
    public static final double CLOSE_SYMMETRY_TOLERANCE = 0.005;
    /**
     * guessPointGroup analyses at this tolerance, including its nested full search.
     */
    public static final double GUESS_SYMMETRY_TOLERANCE = 0.10;
    /**
     * A guessed group whose distance is at or above this value gets a leading '*' marking it as
     * approximate.
     */
    public static final double GAUSSIAN_SYMMETRY_TOLERANCE = 0.000001;

    /**
     * Replaced on every findPointGroups or guessPointGroup call, even when that call is then
     * interrupted.
     */
    public static Symmetry molecularSymmetry;
    /**
     * Text from the last analysis that finished; an interrupted run leaves the previous text in
     * place.
     */
    private static String output;

    public static ArrayList<PointGroup> findPointGroups(Molecule molecule,
            double threshold) {
        return findPointGroups(molecule.getAtoms(), threshold);
    }

    public static String getOutput() {
        return output;
    }

    /**
     * Returns null if the search is interrupted; otherwise returns a new list holding the found
     * PointGroup objects in the order the search produced them.
     */
    public static ArrayList<PointGroup> findPointGroups(ArrayList<Atom> atoms,
            double threshold) {
        Symmetry symm = (molecularSymmetry = new Symmetry(
                translateAtoms(atoms), threshold));

        ArrayList<net.brivomex.symmetry.PointGroup> symmPointGroups;
        try {
            symmPointGroups = symm.findAllPointGroups();
        } catch (InterruptedException e) {
            return null;
        }

        ArrayList<PointGroup> pointGroups = new ArrayList<PointGroup>();
        for (int i = 0; i < symmPointGroups.size(); ++i)
            pointGroups.add(symmPointGroups.get(i));

        output = molecularSymmetry.getOutput();
        return pointGroups;
    }

    public static String guessPointGroup(Molecule molecule) {
        return guessPointGroup(molecule.getAtoms());
    }

    /**
     * Returns the guessed group name, or an empty string if the guess is interrupted.
     */
    public static String guessPointGroup(ArrayList<Atom> atoms) {
        Symmetry symm = (molecularSymmetry = new Symmetry(
                translateAtoms(atoms), GUESS_SYMMETRY_TOLERANCE));

        String symmetryStr;
        try {
            symmetryStr = symm.guessPointGroup();
        } catch (InterruptedException e) {
            return "";
        }

        // For a "cubic" guess on fewer than 20 atoms, a full search runs at the same tolerance and
        // the first group found replaces the label. For example, a 12-atom molecule guessed cubic
        // gets that group's name, with a '*' prefix when its distance is 0.000001 or more. A
        // 20-atom molecule keeps "cubic".
        if (symmetryStr.equals("cubic") && atoms.size() < 20) {
            ArrayList<PointGroup> pointGroups = findPointGroups(atoms,
                    GUESS_SYMMETRY_TOLERANCE);
            if (pointGroups == null)
                return "";
            PointGroup mostLikely = pointGroups.get(0);
            symmetryStr = mostLikely.toString();
            // Mark groups that are only approximate
            if (mostLikely.getDistance() >= GAUSSIAN_SYMMETRY_TOLERANCE)
                symmetryStr = "*" + symmetryStr;
        }

        // The nested findPointGroups call replaces molecularSymmetry, so after the cubic branch
        // this output comes from the full search, not from symm.
        output = molecularSymmetry.getOutput();
        return symmetryStr;
    }

    public static ArrayList<Atom> symmetrizeMolecule(Molecule molecule,
            PointGroup pGroup, double tol) {
        return symmetrizeMolecule(molecule.getAtoms(), pGroup, tol);
    }

    /**
     * Takes symmetrised positions from pGroup, which works from the atoms it was found for, and
     * writes position i into the Coordinates returned by atoms.get(i).getCentroid(). The list must
     * therefore match that analysis in order and must not be longer. The same list is returned.
     */
    public static ArrayList<Atom> symmetrizeMolecule(ArrayList<Atom> atoms,
            PointGroup pGroup, double tol) {
        ArrayList<net.brivomex.symmetry.molecule.Atom> symmetricAtoms;
        symmetricAtoms = pGroup.symmetrizeMolecule(tol);

        for (int i = 0; i < atoms.size(); ++i) {
            Atom atom = atoms.get(i);

            Coordinates centroid = atom.getCentroid();
            Point3D pos = symmetricAtoms.get(i).getPosition();
            centroid.x = pos.x;
            centroid.y = pos.y;
            centroid.z = pos.z;
        }

        return atoms;
    }

    /**
     * Keeps the molecule's atoms whose counterpart at the same index is marked symmetry-unique
     * after symmetrising at tol.
     */
    public static ArrayList<Atom> getUniqueAtoms(Molecule molecule,
            PointGroup pGroup, double tol) {
        ArrayList<net.brivomex.symmetry.molecule.Atom> symAtoms;
        symAtoms = pGroup.symmetrizeMolecule(tol);

        // A raw list, so each element is cast to Atom when it is added.
        ArrayList atoms = molecule.getAtoms();
        ArrayList<Atom> uniqueAtoms = new ArrayList();
        for (int i = 0; i < atoms.size(); ++i) {
            net.brivomex.symmetry.molecule.Atom symAtom = symAtoms
                    .get(i);
            if (symAtom.isSymmetryUnique())
                uniqueAtoms.add((Atom) atoms.get(i));
        }

        return uniqueAtoms;
    }

    /**
     * Converts inversion, reflection, proper-rotation and improper-rotation elements into their
     * scene counterparts, with positions and axes turned into Coordinates. Elements of any other
     * class are left out.
     */
    public static ArrayList<Element> getSymmetryElements(PointGroup pGroup) {
        ArrayList<Element> elements = new ArrayList<Element>();
        ArrayList<net.brivomex.symmetry.elements.Element> elementList = pGroup
                .getElements();
        for (int i = 0; i < elementList.size(); ++i) {
            net.brivomex.symmetry.elements.Element element = elementList
                    .get(i);

            if (element instanceof Inversion) {
                Inversion i_element = (Inversion) element;
                elements.add(new net.brivomex.applet.scenery.symmetry.Inversion(
                        translateCoords(i_element.getPosition())));
            } else if (element instanceof Reflection) {
                Reflection r_element = (Reflection) element;
                elements
                        .add(new net.brivomex.applet.scenery.symmetry.Reflection(
                                translateCoords(r_element.getPoint()),
                                translateCoords(r_element.getNormal())));
            } else if (element instanceof ProperRotation) {
                ProperRotation r_element = (ProperRotation) element;
                elements
                        .add(new net.brivomex.applet.scenery.symmetry.ProperRotation(
                                translateCoords(r_element.getPoint()),
                                translateCoords(r_element.getAxis()),
                                r_element.getDegree()));
            } else if (element instanceof ImproperRotation) {
                ImproperRotation r_element = (ImproperRotation) element;
                elements
                        .add(new net.brivomex.applet.scenery.symmetry.ImproperRotation(
                                translateCoords(r_element.getPoint()),
                                translateCoords(r_element.getAxis()),
                                r_element.getDegree()));
            }
        }

        return elements;
    }

    /**
     * Reports exact symmetry when the guessed label has no leading '*'. The empty string that an
     * interrupted guess returns is turned back into an InterruptedException.
     */
    public static boolean hasExactSymmetry(Molecule currentMolecule)
            throws InterruptedException {
        String symmetryStr = guessPointGroup(currentMolecule);
        if (symmetryStr.length() == 0)
            throw new InterruptedException();
        return (symmetryStr.charAt(0) != '*');
    }

    /**
     * Builds one symmetry-package atom per input atom from its atomic number and centroid, keeping
     * list order so results can be matched by index.
     */
    private static ArrayList<net.brivomex.symmetry.molecule.Atom> translateAtoms(
            ArrayList<Atom> atoms) {
        ArrayList<net.brivomex.symmetry.molecule.Atom> translatedAtoms;
        translatedAtoms = new ArrayList<net.brivomex.symmetry.molecule.Atom>();

        for (int i = 0; i < atoms.size(); ++i) {
            int atomicNumber = atoms.get(i).atomProperties.atomicNumber;
            Coordinates centroid = atoms.get(i).getCentroid();

            translatedAtoms.add(new net.brivomex.symmetry.molecule.Atom(
                    atomicNumber, centroid.x, centroid.y, centroid.z));
        }

        return translatedAtoms;
    }

    private static Coordinates translateCoords(Point3D pos) {
        return new Coordinates(pos.x, pos.y, pos.z);
    }
}
