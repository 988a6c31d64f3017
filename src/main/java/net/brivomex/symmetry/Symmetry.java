package net.brivomex.symmetry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.brivomex.mobile.util.StringUtil;
import net.brivomex.symmetry.elements.Element;
import net.brivomex.symmetry.elements.ImproperRotation;
import net.brivomex.symmetry.elements.Inversion;
import net.brivomex.symmetry.elements.ProperRotation;
import net.brivomex.symmetry.elements.Reflection;
import net.brivomex.symmetry.elements.Rotation;
import net.brivomex.symmetry.molecule.Atom;
import net.brivomex.symmetry.molecule.Molecule;
import net.brivomex.symmetry.util.Matrix4D;
import net.brivomex.symmetry.util.Point3D;
import net.brivomex.symmetry.util.Profiler;

/**
 * Takes a set of atoms and determines its symmetry elements and point
 * group.  This class handles data processing and storage.
 */
public class Symmetry {
    /**
     * highest rotation degree tested
     */
    public static final int MAX_DEGREE = 6;
    private static final double DEFAULT_TOLERANCE = .1;
    /**
     * Weight used in getFaceRotations to move a two-fold pair midpoint one third of the way toward
     * a third two-fold axis.
     */
    private static final double TRIANGLE_APOTHEM = .3333333333;
    /**
     * Used as a relative limit when comparing moments, and as an absolute limit on the smallest
     * moment and on dot products in findSinglePointGroup.
     */
    private static final double MOMENT_TOLERANCE = .1;
    /**
    * absolute rating for a structure to be considered symmetric
    */
    public static final double GAUSSIAN_SYMMETRY_TOLERANCE = 0.000001;
    /**
     * max angular deviation for atom to be in symmetry element
     */
    public static final double DOT_TOLERANCE = .03473;

    // GLOBALS
    private static Profiler profiler;
    private String name = "";
    private StringBuffer output = new StringBuffer();

    private double tolerance;
    private double[] principalMoments;
    private Point3D[] principalAxes;
    private int degeneracy;
    private Point3D centerOfMass;
    private ArrayList<Atom> atoms;
    private ProperRotation primaryAxis;
    private ArrayList<ProperRotation> rotations;
    private ArrayList<Element> elements;
    private ArrayList<PointGroup> pointGroups;

    // CONSTRUCTORS
    public Symmetry(List<Atom> atoms, double tolerance) {
        // The list is copied, so later changes to the caller's list are not seen; the Atom objects
        // themselves are shared.
        this.atoms = new ArrayList(atoms);
        this.tolerance = tolerance;
        // profiler is static, so each new instance replaces the one used by all instances.
        profiler = new Profiler();
    }

    public Symmetry(List<Atom> atoms, String name) throws InterruptedException {
        this(atoms, name, DEFAULT_TOLERANCE);
    }

    /**
     * This constructor runs the full element and point group search at once; the others only store
     * atoms and tolerance.
     */
    public Symmetry(List<Atom> atoms, String name, double tolerance)
            throws InterruptedException {
        this(atoms, tolerance);
        this.name = name;
        profiler = new Profiler();

        output.append("---------------------------------------------------------\n");
        output.append(this.name + "     Tolerance: " + this.tolerance + "\n");
        output.append("---------------------------------------------------------\n");

        // Find the symmetry elements
        findSymmetryElements();

        // Find the appropriate point groups
        findPointGroups();

        output.append("\n");

        // Collects the five longest running profiles.
        profiler.getLongestProfiles(5);

        output.append("\n\n");
    }

    public Symmetry(Molecule molecule, double tolerance) {
        this(molecule.getAtoms(), tolerance);
    }

    // OTHER METHODS
    /**
     * Streamlined method to return the best Schoenflies point group determined
     * from tolerance.
     *
     * @throws InterruptedException thrown when program is killed by user
     * @return point group name
     */
    public String guessPointGroup() throws InterruptedException {
        // findSinglePointGroup rebuilds elements, so the average below covers only the elements it
        // found.
        String pointGroup = findSinglePointGroup();

        // Use average deviation of all elements found. If difference is too
        // great, calculation is probably not symmetric and should be
        // recalculated with
        // higher accuracy.
        double ad = 0;
        for (Element element : elements) {
            ad += element.getDistance();
        }
        // With no elements, as for a single atom or C1, the average is 0/0 = NaN; the comparison
        // below is then false and no star is added.
        ad /= (double) elements.size();

        // if average deviation too large mark point group with a *
        if (ad > GAUSSIAN_SYMMETRY_TOLERANCE) {
            pointGroup = "*" + pointGroup;
        }
        return pointGroup;
    }

    /**
     * Find multiple point groups by testing the symmetry elements found on the
     * atom set to determine all possible point groups. Returns a hierarchical
     * set of point groups.
     *
     * @return A list of all point groups.
     * @throws InterruptedException
     */
    public ArrayList<PointGroup> findAllPointGroups()
            throws InterruptedException {
        // Fewer than two atoms returns a new empty list and leaves elements and pointGroups
        // unchanged.
        if (atoms.size() < 2)
            return new ArrayList();

        // Find the symmetry elements
        findSymmetryElements();

        // process of finding of point group
        profiler.startTiming("Point Groups:");
        findPointGroups();
        profiler.stopTiming("Point Groups:");

        return pointGroups;
    }

    // RETRIEVE SYMMETRY DATA
    /**
    * Given a list of atoms, find a list of symmetry elements that exist within
    * the tolerance.
    *
    * @throws InterruptedException
    *             thrown when program is killed by user
    */
    private void findSymmetryElements() throws InterruptedException {

        double diff;
        elements = new ArrayList();
        principalMoments = new double[3];
        principalAxes = new Point3D[3];
        Matrix4D matrix = new Matrix4D();
        boolean linear = false;

        // findPrincipalAxes reads the centerOfMass field, so it must be set first.
        centerOfMass = findCenterOfMass(atoms);

        // FIND THE PRINCIPAL MOMENTS OF INERTIA
        findPrincipalAxes(atoms, principalMoments, matrix);

        // Principal axis i is column i of the matrix filled by findPrincipalAxes.
        for (int i = 0; i < 3; i++) {
            principalAxes[i] = new Point3D(matrix.matrix[0][i],
                    matrix.matrix[1][i], matrix.matrix[2][i]);
        }

        /*
         * CHECK TO SEE IF LINEAR, TRIPLY DEGENERATE, DOUBLY DEGENERATE, OR
         * NONDEGENERATE
         */
        degeneracy = 1; // nondegenerate

        double min = Math.min(principalMoments[0],
                Math.min(principalMoments[1], principalMoments[2]));
        double max = Math.max(principalMoments[0],
                Math.max(principalMoments[1], principalMoments[2]));

        diff = (max - min) / max;

        // Example: moments 10, 10.5 and 20 give diff 0.5, so not triply degenerate, but |10 -
        // 10.5|/20 = 0.025 is below 0.1, so doubly degenerate.
        if (diff < MOMENT_TOLERANCE)
            degeneracy = 3; // triply degenerate
        else if (Math.abs(principalMoments[0] - principalMoments[1]) / max < MOMENT_TOLERANCE
                || Math.abs(principalMoments[1] - principalMoments[2]) / max < MOMENT_TOLERANCE
                || Math.abs(principalMoments[0] - principalMoments[2]) / max < MOMENT_TOLERANCE) {

            degeneracy = 2; // doubly degenerate

            // linear molecule
            if (min < MOMENT_TOLERANCE) {
                int axis = 0;

                // The molecular axis is the principal axis whose moment exactly equals min; on a
                // tie index 1 wins over 0 and 2, and index 2 over 0.
                if (principalMoments[1] == min)
                    axis = 1;
                else if (principalMoments[2] == min)
                    axis = 2;

                linear = true;

                double avg = 0;
                // Degree -1 marks the infinite-order axis; its rating is the mean distance of the
                // atoms from the axis, not a testSymmetryElement result.
                ProperRotation rotation = new ProperRotation(centerOfMass,
                        principalAxes[axis], -1);
                for (Atom atom : atoms) {
                    avg += atom.getPosition()
                            .distance(Point3D.closestPointOnAxis(atom
                            .getPosition(), rotation.getPoint(),
                            rotation.getAxis()));
                }
                avg /= atoms.size();

                rotation.setDistance(avg);
                elements.add(rotation);
            }
        }

        if (Main.outputLevel >= 0) {
            output.append("Principal Axes are \n");
            switch (degeneracy) {
            case 1:
                output.append("non-");
                break;
            case 2:
                output.append("doubly ");
                break;
            case 3:
                output.append("triply ");
                break;
            }
            output.append("degenerate\n");
        }

        rotations = new ArrayList();

        // Find symmetry elements
        profiler.startTiming("Inversion:");
        findInversionCenter();
        profiler.stopTiming("Inversion:");

        // Linear sets get only the inversion test and the plane perpendicular to the axis;
        // rotations stays empty.
        if (!linear) {
            profiler.startTiming("Proper Rotations:");
            findProperRotationAxes();
            profiler.stopTiming("Proper Rotations:");

            profiler.startTiming("Improper Rotations:");
            findImproperRotationAxes();
            profiler.stopTiming("Improper Rotations:");

            profiler.startTiming("Reflections:");
            findReflectionPlanes();
            profiler.stopTiming("Reflections:");
        } else {
            findLinearReflectionPlanes();
        }

        if (Main.outputLevel >= 1)
            printElementResults();
    }

    /**
     * Returns the center of mass of the given atoms.
     *
     * @param atoms
     *            list containing all the atoms
     * @return Center of mass for the atoms.
     */
    private Point3D findCenterOfMass(Collection<Atom> atoms) {
        double com[] = new double[3];
        double totalMass = 0;

        // An empty collection or a total mass of zero gives NaN coordinates.
        for (Atom atom : atoms) {
            com[0] += atom.getPosition().x * atom.getMass();
            com[1] += atom.getPosition().y * atom.getMass();
            com[2] += atom.getPosition().z * atom.getMass();

            totalMass += atom.getMass();
        }
        com[0] /= totalMass;
        com[1] /= totalMass;
        com[2] /= totalMass;
        Point3D centerOfMass = new Point3D(com[0], com[1], com[2]);
        return centerOfMass;
    }

    /**
     * Finds the inversion center based on center of mass and checks that atoms
     * are within the tolerance.
     */
    private void findInversionCenter() {
        if (Main.outputLevel >= 2) {
            output.append(StringUtil.getInstance().format(
                    "%n%n + Looking for inversion centers...%n"));
        }
        Inversion inversion = new Inversion(centerOfMass);
        testSymmetryElement(inversion);
        if (addElement(inversion)) {
            if (Main.outputLevel >= 2) {
                output.append(StringUtil.getInstance().format(
                        "%n%s FOUND at %s with a rating of %f", inversion
                        .getName(), inversion.getPosition().toString(),
                        inversion.getDistance()));
            }
        }
    }

    /**
     * Stores the moments of inertia and the principal axis vectors.
     *
     * @param atoms
     *            A list of all the atoms in the structure.
     * @param moments
     *            A list of dimension 3 to store the moments.
     * @param axes
     *            A matrix to store the axes.
     */
    private void findPrincipalAxes(Collection<Atom> atoms, double[] moments,
            Matrix4D axes) {
        Matrix4D matrix = new Matrix4D();
        matrix.identity();

        // Inertia tensor about the center of mass: diagonal terms sum m(y² + z²) and so on,
        // off-diagonal terms are negated mass-weighted coordinate products.
        double xx = 0.0, yy = 0.0, zz = 0.0;
        double xy = 0.0, zx = 0.0, yz = 0.0;
        double mass;
        Point3D position;
        for (Atom atom : atoms) {
            position = atom.getPosition();
            mass = atom.getMass();
            xx += (Math.pow(position.y - centerOfMass.y, 2) + Math
                    .pow(position.z - centerOfMass.z, 2))
                    * mass;
            yy += (Math.pow(position.z - centerOfMass.z, 2) + Math
                    .pow(position.x - centerOfMass.x, 2))
                    * mass;
            zz += (Math.pow(position.x - centerOfMass.x, 2) + Math
                    .pow(position.y - centerOfMass.y, 2))
                    * mass;

            xy -= (position.x - centerOfMass.x) * mass
                    * (position.y - centerOfMass.y);
            zx -= (position.z - centerOfMass.z) * mass
                    * (position.x - centerOfMass.x);
            yz -= mass * (position.y - centerOfMass.y)
                    * (position.z - centerOfMass.z);
        }

        matrix.matrix[0][0] = xx;
        matrix.matrix[1][1] = yy;
        matrix.matrix[2][2] = zz;
        matrix.matrix[0][1] = matrix.matrix[1][0] = xy;
        matrix.matrix[0][2] = matrix.matrix[2][0] = zx;
        matrix.matrix[1][2] = matrix.matrix[2][1] = yz;

        matrix.diag(moments, axes);
    }

    /**
     * Method that calls subroutines that finds symmetry elements.
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void findProperRotationAxes() throws InterruptedException {
        rotations = new ArrayList();

        // generate possible rotation axes
        getPrincipalAxisRotations();
        // getFaceRotations below reads the two-fold axes placed in rotations by these searches, so
        // it must run after them.
        getAtomRotations();
        getMidpointRotations();

        if (degeneracy == 3)
            getFaceRotations();

        // determine the rotation axis of highest degree
        if (degeneracy == 3)
            primaryAxis = null;
        else if (primaryAxis == null) {
            for (Element element : elements) {
                if (Thread.interrupted())
                    throw new InterruptedException("Aborted");
                if (element instanceof ProperRotation) {
                    ProperRotation rotation = (ProperRotation) element;
                    if (primaryAxis == null
                            || rotation.getDegree() > primaryAxis.getDegree())
                        primaryAxis = rotation;
                }
            }
        }
    }

    /**
     * Given a list of three vector axis, this method tests rotations from 2
     * fold to 6 fold at tolerance. If found, rotations are added to the
     * elements list and the rotations list.
     */
    private void getPrincipalAxisRotations() {
        for (int i = 0; i < 3; i++) {
            Point3D axis = principalAxes[i];
            ProperRotation rotation;
            for (int j = 2; j <= MAX_DEGREE; j++) {
                rotation = new ProperRotation(centerOfMass, axis, j);

                testSymmetryElement(rotation);
                if (addElement(rotation)) {
                    if (Main.outputLevel >= 2) {
                        output.append(StringUtil.getInstance().format(
                                "%n%s FOUND in the direction of %s"
                                + " with a rating of %f", rotation.getName(),
                                rotation.getAxis().toString(),
                                rotation.getDistance()));
                    }
                    if (primaryAxis == null
                            || rotation.getDegree() > primaryAxis.getDegree()) {
                        primaryAxis = rotation;
                    }
                    rotations.add(rotation);
                }
            }
            // treat each principal axis as a C1 rotation
            rotations.add(new ProperRotation(centerOfMass, axis, 1));
        }
    }

    /**
     * Tests rotation about each atom from 2 fold to MAX_DEGREE fold. If the
     * rotation is a symmetry element within TOLERANCE, the rotation is added to
     * elements and rotations
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void getAtomRotations() throws InterruptedException {
        Atom atom;
        Point3D axis;
        for (Iterator iter = atoms.iterator(); iter.hasNext();) {
            atom = (Atom) iter.next();
            if (Thread.interrupted())
                throw new InterruptedException("Aborted");

            axis = atom.getPosition().sub(centerOfMass);
            if (isInertiallyAllowed(axis)) {
                for (int i = 2; i <= MAX_DEGREE; i++) {
                    ProperRotation rotation = new ProperRotation(
                            centerOfMass, axis, i);

                    /*
                     * check if rotation is symmetry element
                     */
                    testSymmetryElement(rotation);
                    if (addElement(rotation)) {
                        if (Main.outputLevel >= 2) {
                            output
                                    .append(StringUtil.getInstance().format(
                                            "%n%s FOUND in the direction of"
                                            + " %s with a rating of %f",
                                            rotation.getName(),
                                            rotation.getAxis().toString(),
                                            rotation.getDistance()));
                        }
                        // An element equal to a stored rotation replaces it rather than adding a
                        // second entry.
                        if (rotations.contains(rotation)) {
                            rotations.set(rotations.indexOf(rotation), rotation);
                        } else {
                            rotations.add(rotation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Generates possible rotation axes through the midpoints of like atom pairs
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void getMidpointRotations() throws InterruptedException {
        for (int i = 0; i < atoms.size() - 1; i++) {
            if (Thread.interrupted())
                throw new InterruptedException("Aborted");

            Atom a = atoms.get(i);
            for (int j = i + 1; j < atoms.size(); j++) {
                Atom b = atoms.get(j);

                // ensure atoms are the same type and check limitations from
                // degeneracy
                if (b.getNumber() == a.getNumber()
                        && (degeneracy != 3 || b.distance(a) < 5)) {
                    Point3D midPoint = b.getPosition().add(
                            a.getPosition()).mult(0.5);
                    Point3D axis = midPoint.sub(centerOfMass);

                    // check that axis to midpoint has a favorable inertial
                    // moment
                    if (isInertiallyAllowed(axis)) {
                        /*
                         * do only even rotations since odd ones can also found
                         * by rotating for atoms
                         */
                        for (int k = 2; k <= MAX_DEGREE; k += 2) {
                            ProperRotation rotation = new ProperRotation(
                                    centerOfMass, axis, k);

                            /*
                             * check if rotation is symmetry element
                             */
                            testSymmetryElement(rotation);
                            if (addElement(rotation)) {
                                if (Main.outputLevel >= 2) {
                                    output
                                            .append(StringUtil
                                            .getInstance()
                                            .format(
                                                    "%n%s FOUND in the direction of %s"
                                                    + " with a rating of %f",
                                                    rotation.getName(),
                                                    rotation.getAxis()
                                                    .toString(),
                                                    rotation.getDistance()));
                                }
                                if (rotations.contains(rotation)) {
                                    rotations.set(rotations.indexOf(rotation),
                                            rotation);
                                } else {
                                    rotations.add(rotation);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This method finds the C3 and C5 rotation axes in the direction normal to
     * the planes of faces for cubic groups
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void getFaceRotations() throws InterruptedException {
        // ROTATION LOGIC FOR T AND C
        Point3D d, v1, v2, n;
        ProperRotation rotation;

        int[] degree = new int[] { 3, 5 };
        ArrayList<ProperRotation> twofolds = new ArrayList();
        for (ProperRotation pr : rotations) {
            if (pr.getDegree() == 2) {
                twofolds.add(pr);
            }
        }

        // Exactly three two-fold axes is handled as the T case; any other count uses cross
        // products of two-fold pairs as candidates. The two-fold axes come from every earlier
        // rotation search.
        if (twofolds.size() == 3) { // T and C groups
            for (int i = 0; i < twofolds.size() - 1; i++) {
                if (Thread.interrupted())
                    throw new InterruptedException("Aborted");

                for (int j = i; j < twofolds.size(); j++) {
                    for (int k = -1; k < 2; k += 2) {
                        // Example: with two-fold axes along x, y and z, i = x and j = y give d =
                        // ±(0.5, 0.5, 0); with l = z and k = 1, n = d - (d - z)/3 = (1/3, 1/3,
                        // 1/3), a cube body diagonal.
                        d = twofolds.get(i).getAxis().add(twofolds.get(j).getAxis()).mult(0.5 * k);
                        for (int l = 0; l < twofolds.size(); l++) {
                            n = d.sub(d.sub(twofolds.get(l).getAxis()).mult(
                                    TRIANGLE_APOTHEM));

                            rotation = new ProperRotation(centerOfMass, n, 3);
                            testSymmetryElement(rotation);
                            if (addElement(rotation)) {
                                if (Main.outputLevel >= 2) {
                                    output
                                            .append(StringUtil
                                                    .getInstance()
                                                    .format(
                                                            "%n%s FOUND in the direction of %s"
                                                            + " with a rating of %f",
                                                            rotation.getName(),
                                                            rotation.getAxis()
                                                            .toString(),
                                                            rotation.getDistance()));
                                }
                                if (rotations.contains(rotation)) {
                                    rotations.set(rotations.indexOf(rotation),
                                            rotation);
                                } else {
                                    rotations.add(rotation);
                                }
                            }
                        }
                    }
                }
            }
        } else { // other cubic groups
            for (int i = 0; i < twofolds.size() - 1; i++) {
                if (Thread.interrupted())
                    throw new InterruptedException("Aborted");

                for (int j = i; j < twofolds.size(); j++) {
                    v1 = twofolds.get(i).getAxis();
                    v2 = twofolds.get(j).getAxis();
                    // The cross product of two two-fold axes is the normal of the plane they span;
                    // each normal is tried as both C3 and C5.
                    n = v1.crossProd(v2);
                    for (int k = 0; k < 2; k++) {
                        rotation = new ProperRotation(centerOfMass, n,
                                degree[k]);
                        testSymmetryElement(rotation);
                        if (addElement(rotation)) {
                            if (Main.outputLevel >= 2) {
                                output
                                        .append(StringUtil.getInstance().format(
                                        "%n%s FOUND in the direction of %s"
                                        + " with a rating of %f", rotation
                                        .getName(),
                                        rotation.getAxis().toString(),
                                        rotation.getDistance()));
                            }
                            if (rotations.contains(rotation)) {
                                rotations.set(rotations.indexOf(rotation),
                                        rotation);
                            } else {
                                rotations.add(rotation);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generates improper rotations of single and double degree along all
     * rotation axes. If a rotation is found, it is added to elements.
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void findImproperRotationAxes() throws InterruptedException {
        ImproperRotation rotation;

        if (Main.outputLevel >= 2)
        {
            output.append(StringUtil.getInstance().format(
                    "%n%n + Looking for improper rotation axes...%n"));
        }

        // test each rotation axis for improper rotations above degree 2
        for (Rotation rot : rotations) {
            if (Thread.interrupted())
                throw new InterruptedException("Aborted");

            for (int i = 1; i <= 2; i++) {
                // A Cn axis is tested for S_n and S_2n; e.g. C3 gives S3 and S6, C2 gives S4 only,
                // C1 gives nothing.
                int degree = i * rot.getDegree();
                if (degree <= 2)
                    continue;
                rotation = new ImproperRotation(rot.getPoint(), rot.getAxis(),
                        degree);
                testSymmetryElement(rotation);
                if (addElement(rotation)) {
                    if (Main.outputLevel >= 2) {
                        output
                                .append(StringUtil.getInstance().format(
                                "%n%s FOUND in the direction of %s"
                                + " with a rating of %f", rotation.getName(),
                                rotation.getAxis().toString(),
                                rotation.getDistance()));
                    }
                }
            }
        }
    }

    /**
     * Generates reflection planes for appropriate symmetry elements. If one is
     * found, it is added to elements.
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void findReflectionPlanes() throws InterruptedException {
        Rotation rot;
        boolean containsSix = false;

        // if an S6 element exists, keep only the two-fold rotations
        if (degeneracy == 3) {
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                Element e = (Element) iter.next();
                if (Thread.interrupted())
                    throw new InterruptedException("Aborted");

                if (e.getName().contains("S6")) {
                    containsSix = true;
                    break;
                }
            }
            // This pruning runs after findImproperRotationAxes, so it limits only the reflection
            // candidates.
            if (containsSix) {
                for (int i = 0; i < rotations.size(); i++) {
                    if (Thread.interrupted())
                        throw new InterruptedException("Aborted");

                    rot = (Rotation) rotations.get(i);
                    if (rot.getDegree() != 2) {
                        rotations.remove(i);
                        // Steps back so the entry shifted into the removed slot is also checked.
                        i--;
                    }
                }
            }
        }

        // generate possible reflection planes
        getRotationNormals();
        // With an S6 in a triply degenerate set, only planes normal to the remaining two-fold axes
        // are tested.
        if (degeneracy != 3 || !containsSix) {
            getMidpointNormals();
        }
    }

    /**
     * For molecules with linear geometry, tests for the reflection plane
     * perpendicular to the molecular axis
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void findLinearReflectionPlanes() throws InterruptedException {
        Reflection rotation;

        double min = Math.min(principalMoments[0],
                Math.min(principalMoments[1], principalMoments[2]));
        int axis;
        if (min < MOMENT_TOLERANCE) {
            if (principalMoments[1] == min)
                axis = 1;
            else if (principalMoments[2] == min)
                axis = 2;
            else
                axis = 0;

            Point3D vec = principalAxes[axis];
            // The normal is the molecular axis, so this is the plane perpendicular to it.
            rotation = new Reflection(centerOfMass, vec);
            testSymmetryElement(rotation);
            if (addElement(rotation)) {
                if (Main.outputLevel >= 2) {
                    output
                            .append(StringUtil.getInstance().format(
                            "%n%s FOUND with normal pointing %s"
                            + " with a rating of %f", rotation.getName(),
                            rotation.getNormal().toString(),
                            rotation.getDistance()));
                }
            }
        }
    }

    /**
     * For each rotation axis, test a reflection perpendicular to the axis. If
     * one is found, it is added to elements.
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void getRotationNormals() throws InterruptedException {
        for (ProperRotation rotation : rotations) {
            if (Thread.interrupted())
                throw new InterruptedException("Aborted");

            Reflection reflection = new Reflection(rotation.getPoint(),
                    rotation.getAxis());
            testSymmetryElement(reflection);
            if (addElement(reflection)) {
                if (Main.outputLevel >= 2) {
                    output
                            .append(StringUtil.getInstance().format(
                            "%n%s FOUND with normal pointing %s"
                            + " with a rating of %f", reflection.getName(),
                            reflection.getNormal().toString(),
                            reflection.getDistance()));
                }
            }
        }
    }

    /**
     * Generates reflection planes between all pairs of like atoms. If
     * successful, the reflections are added to elements.
     *
     * @throws InterruptedException
     *             thrown when program is killed by user
     */
    private void getMidpointNormals() throws InterruptedException {
        Reflection reflection;
        for (int i = 0; i < atoms.size() - 1; i++) {
            if (Thread.interrupted())
                throw new InterruptedException("Aborted");

            Atom a = atoms.get(i);
            Point3D vecA = a.getPosition().sub(centerOfMass);

            for (int j = i + 1; j < atoms.size(); j++) {
                Atom b = atoms.get(j);
                Point3D vecB = b.getPosition().sub(centerOfMass);

                // ensure atoms are alike and check D limitations
                if (b.getNumber() == a.getNumber()
                        && (degeneracy != 3 || b.distance(a) < 5)) {
                    Point3D vecC = vecB.add(vecA).mult(0.5);
                    // By the vector triple product, (A × B) × C = B(A·C) - A(B·C); with C the
                    // midpoint and |A| = |B| this is a multiple of B - A, so the plane is the
                    // perpendicular bisector of the pair through the center of mass.
                    Point3D normal = (vecA.crossProd(vecB)).crossProd(vecC);
                    // The length check drops pairs whose vectors from the center are parallel,
                    // where the cross product vanishes.
                    if (isInertiallyAllowed(normal) && normal.length() > 1e-3) {
                        reflection = new Reflection(centerOfMass, normal);
                        testSymmetryElement(reflection);

                        if (addElement(reflection)) {
                            if (Main.outputLevel >= 2) {
                                output
                                        .append(StringUtil
                                        .getInstance()
                                        .format(
                                                "%n%s FOUND with normal pointing (%f,%f,%f) with a rating of %f",
                                                reflection.getName(),
                                                reflection.getNormal().x,
                                                reflection.getNormal().y,
                                                reflection.getNormal().z,
                                                reflection.getDistance()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes in the symmetry elements found and determines the single
     * Schoenflies point group as the molecule may have no symmetry whatsoever.
     *
     * @return str containing the Schoenflies point group
     */
    private String findSinglePointGroup() {
        // Overwrites the tolerance given to the constructor and rebuilds elements, so later
        // readers see only this pass's elements.
        tolerance = DEFAULT_TOLERANCE;
        elements = new ArrayList();
        double diff;
        principalMoments = new double[3];

        Matrix4D matrix = new Matrix4D();
        principalAxes = new Point3D[3];

        // CHECK FOR SINGLE ATOM SYSTEM
        if (atoms.size() == 1)
            return "R3";

        centerOfMass = findCenterOfMass(atoms);

        // FIND THE PRINCIPAL MOMENTS OF INERTIA
        findPrincipalAxes(atoms, principalMoments, matrix);

        // CHECK TO SEE IF LINEAR, TRIPLY DEGENERATE, DOUBLY DEGENERATE, OR
        // NONDEGENERATE
        double min = Math.min(principalMoments[0],
                Math.min(principalMoments[1], principalMoments[2]));
        double max = Math.max(principalMoments[0],
                Math.max(principalMoments[1], principalMoments[2]));

        diff = (max - min) / max;

        // number of two-fold axes perpendicular to the primary axis
        int maxAtomValence = 0;
        // number of mirror planes containing the primary axis
        int verticalPlanes = 0;

        // test for linear point groups
        Reflection sigma;
        ProperRotation rotation = null;
        // No degeneracy check is needed here: the smallest moment below 0.1 alone leads to D∞h or
        // C∞v, decided by the plane perpendicular to the axis.
        if (min < MOMENT_TOLERANCE) {
            int axis;
            if (principalMoments[1] == min)
                axis = 1;
            else if (principalMoments[2] == min)
                axis = 2;
            else
                axis = 0;

            Point3D vec = new Point3D(matrix.matrix[0][axis],
                    matrix.matrix[1][axis], matrix.matrix[2][axis]);
            sigma = new Reflection(centerOfMass, vec);
            testSymmetryElement(sigma);
            if (addElement(sigma)) {
                return "D\u221eh";
            } else {
                return "C\u221ev";
            }

        }
        else if (diff < MOMENT_TOLERANCE) {
            // cubic point groups are not resolved further
            return "cubic";
        } else {
            for (int i = 0; i < 3; i++) {
                Point3D vec = new Point3D(matrix.matrix[0][i],
                        matrix.matrix[1][i], matrix.matrix[2][i]);
                principalAxes[i] = vec;

                // test on principal axis of inertia, keeping the rotation of
                // highest degree
                for (int j = 2; j <= MAX_DEGREE; j++) {
                    ProperRotation test = new ProperRotation(centerOfMass, vec, j);
                    testSymmetryElement(test);
                    if (addElement(test)) {
                        if (rotation == null
                                || test.getDegree() > rotation
                                .getDegree()) {
                            rotation = test;
                        }
                    }
                }

                sigma = new Reflection(centerOfMass, vec);
                testSymmetryElement(sigma);
                addElement(sigma);
            }
        }

        // test for C1
        if (rotation == null) {
            // test for Cs and Ci
            if (elements.size() == 1) {
                if (elements.get(0) instanceof Reflection) {
                    return "Cs";
                }
            } else if (elements.size() == 0) {
                Inversion i = new Inversion(centerOfMass);
                testSymmetryElement(i);
                if (addElement(i)) {
                    return "Ci";
                }
                return "C1";
            }
        } else if (rotation != null) {
            // remove all symmetry elements that do not coincide with primary
            // axis
            for (int j = 0; j < elements.size(); j++) {
                Element e = elements.get(j);
                if (e instanceof ProperRotation) {
                    ProperRotation pr = (ProperRotation) e;
                    if (pr.getAxis().equals(rotation.getAxis()) == false) {
                        elements.remove(e);
                    } else
                        continue;
                } else
                    elements.remove(j);
                j--;
            }

            // count new two-fold axes perpendicular to the primary axis and
            // new mirror planes containing it, through atoms and midpoints of
            // like atom pairs
            for (int i = 0; i < atoms.size(); i++) {
                Atom a = atoms.get(i);
                Point3D vec = a.getPosition().sub(centerOfMass);

                // need C2 perpendicular to main axis
                if (Math.abs(vec.dotProd(rotation.getAxis())) < MOMENT_TOLERANCE) {
                    ProperRotation c2 = new ProperRotation(centerOfMass, vec, 2);
                    testSymmetryElement(c2);
                    // addElement also returns true when it swaps in a better copy of an existing
                    // element, so the size comparison is what limits the count to axes not already
                    // in the list.
                    int before = elements.size();
                    if (addElement(c2) && before != elements.size()) {
                        maxAtomValence++;
                    }
                }

                // test for vertical reflection planes that contain the main
                // axis
                Point3D normal = vec.crossProd(rotation.getAxis());
                sigma = new Reflection(centerOfMass, normal);
                testSymmetryElement(sigma);
                int size = elements.size();
                // Same size check as for the two-fold axes: only planes new to the list count as
                // vertical planes.
                if (addElement(sigma) && size != elements.size()) {
                    verticalPlanes++;
                }

                for (int j = i + 1; j < atoms.size(); j++) {
                    Atom b = atoms.get(j);
                    if (b.getNumber() == a.getNumber()) {
                        vec = b.getPosition().add(a.getPosition()).mult(0.5);
                        vec = vec.sub(centerOfMass);

                        if (Math.abs(vec.dotProd(rotation.getAxis())) < MOMENT_TOLERANCE) {
                            ProperRotation c2 = new ProperRotation(centerOfMass, vec, 2);
                            testSymmetryElement(c2);
                            int before = elements.size();
                            if (addElement(c2) && before != elements.size()) {
                                maxAtomValence++;
                            }
                        }

                        normal = vec.crossProd(rotation.getAxis());
                        sigma = new Reflection(centerOfMass, normal);
                        testSymmetryElement(sigma);
                        int before = elements.size();
                        if (addElement(sigma) && before != elements.size()) {
                            verticalPlanes++;
                        }
                    }
                }
            }
            // test for normal pointing to the principal axis of inertia and the
            // primary axis
            for (int i = 0; i < 3; i++) {
                Point3D normal = rotation.getAxis().crossProd(
                        principalAxes[i]);
                sigma = new Reflection(centerOfMass, normal);
                testSymmetryElement(sigma);
                int size = elements.size();
                if (addElement(sigma) && size != elements.size()) {
                    verticalPlanes++;
                }
            }

            String pgName = "";
            // check for D or C group
            if (maxAtomValence == rotation.getDegree()) {
                pgName = "D" + rotation.getDegree();
            } else {
                pgName = "C" + rotation.getDegree();
            }

            // check for horizontal mirror plane
            Reflection h = new Reflection(centerOfMass, rotation.getAxis());
            testSymmetryElement(h);
            if (addElement(h)) {
                return pgName + "h";
            } // check for vertical mirror planes
            else if (verticalPlanes == rotation.getDegree()) {
                if (pgName.contains("D")) {
                    return pgName + "d";
                } else {
                    return pgName + "v";
                }
            } else if (verticalPlanes == 0) {
                // test for possibility of S axis, S4, S6, S8
                for (int i = 4; i < 10; i += 2) {
                    ImproperRotation s = new ImproperRotation(centerOfMass,
                            rotation.getAxis(), i);
                    testSymmetryElement(s);

                    if (addElement(s)) {
                        return "S" + s.getDegree();
                    }
                }
            }
            return pgName;
        }
        return "C1";
    }

    /**
     * For each of the normative point groups, check if the given set of
     * symmetry elements matches it. If so, add it to the array and continue
     * testing. When all groups have been tested, store a sorted list of
     * matched point groups.
     */
    private void findPointGroups() {
        PointGroup.PointGroups[] types = PointGroup.PointGroups.values();
        pointGroups = new ArrayList();

        for (PointGroup.PointGroups type : types) {
            ArrayList queue = new ArrayList(elements);
            ArrayList storage = new ArrayList();

            // initialize default primary axis
            ProperRotation pgAxis = primaryAxis;
            boolean found = false;
            int missed = 0, extra = 0;

            // Cubic types ignore direction: there is no reference axis, and found is preset so no
            // matched rotation is promoted to one.
            if (type.isCubic()) {
                pgAxis = null;
                found = true;
            }

            // iterate through list of operations
            for (PointGroup.PointGroups.Operation operation : type
                    .getOperations()) {
                // count starts at 1 and grows by each matched element's unique operations until it
                // passes the required number; e.g. a requirement of 2 met by an element with 2
                // unique operations moves count from 1 to 3 after one match.
                int min = operation.getNumber();
                int count = 1;
                boolean match = true;
                boolean alt = true;
                // Candidates are first sought parallel to the reference axis (alt true); after the
                // first miss the search switches once to perpendicular elements, and a second miss
                // ends this operation.
                while (count <= min && match) {
                    Element match2 = null;
                    for (int i = 0; i < queue.size(); i++) {
                        Element e = (Element) queue.get(i);
                        // Among elements with the required name the lowest rating wins; elements
                        // that are neither rotations nor reflections skip the direction check.
                        if (e.getName().equals(operation.getElementType())
                                && (match2 == null || e.getDistance() < match2
                                .getDistance())) {
                            if (pgAxis != null) {
                                Point3D axis = null;
                                if (e instanceof Rotation) {
                                    axis = ((Rotation) e).getAxis();
                                } else if (e instanceof Reflection) {
                                    axis = ((Reflection) e).getNormal();
                                }
                                if (axis != null) {
                                    if (alt) {
                                        // 1 - |cos θ| below DOT_TOLERANCE holds for angles up to
                                        // about 15 degrees between the element's axis or normal
                                        // and the reference axis.
                                        if (!(1d - Math.abs(
                                                axis
                                                        .dotProd(pgAxis.getAxis())) < DOT_TOLERANCE))
                                            continue;
                                    } else {
                                        // |cos θ| below DOT_TOLERANCE means within about 2 degrees
                                        // of perpendicular.
                                        if (!(Math.abs(axis.dotProd(pgAxis
                                                .getAxis())) < DOT_TOLERANCE))
                                            continue;
                                    }
                                }
                            }
                            match2 = e;
                        }
                    }

                    if (match2 != null) {

                        // update the primary axis if only the nonprimary is
                        // found
                        if (match2 instanceof ProperRotation && !found) {
                            pgAxis = (ProperRotation) match2;
                            found = true;
                        }
                        // Taking the match out of the queue stops it from satisfying a second
                        // operation; whatever is left in the queue is counted as extra.
                        queue.remove(match2);
                        storage.add(match2);
                        count += match2.getNumUniqueOperations();
                        match = true;
                    } else {
                        if (alt) {
                            alt = false;
                            match = true;
                        } else {
                            match = false;
                        }
                    }

                    if (!match) {
                        // Adds the operations still unmatched; e.g. a requirement of 3 with one
                        // operation matched (count 2) adds 2.
                        missed += min - count + 1;
                    }
                }
            }
            for (Element e : (ArrayList<Element>) queue) {
                extra += e.getNumUniqueOperations();
            }

            PointGroup group = new PointGroup(storage, atoms, type);
            double avg = 0;
            for (Element e : (ArrayList<Element>) storage) {
                avg += e.getDistance();
            }
            // An empty storage divides by 1, giving a rating of 0.
            group.setDistance(avg / ((double) storage.size() == 0 ? 1
                    : storage.size()));
            group.setNumExtraElements(extra);
            group.setNumMissingElements(missed);

            if (missed == 0) {
                // add the group to our array
                int k = 0;
                // Insertion keeps pointGroups ordered by fewest extra elements, then by lowest
                // rating; a new group goes ahead of existing ones with the same extra count and an
                // equal rating.
                for (int i = 0; i < pointGroups.size(); i++) {
                    if (extra <= pointGroups.get(i).getNumExtraElements()) {
                        if (extra != pointGroups.get(i).getNumExtraElements())
                            break;
                        if (!(group.getDistance() > pointGroups.get(i)
                                .getDistance()))
                            continue;
                    }
                    k++;
                }
                pointGroups.add(k, group);
            }
        }

        // print the point groups detail
        if (Main.outputLevel >= 0)
            printPointGroupResults();
    }

    /**
     * Compares the given vector with the allowed inertially meaningful axes and
     * returns whether the vector fits with molecular framework
     *
     * @param vector
     *            -- Vector to test
     * @return -- A boolean whether vector does not violate inertial framework
     */
    private boolean isInertiallyAllowed(Point3D vector) {
        return isInertiallyAllowed(vector, principalAxes, degeneracy);
    }

    private boolean isInertiallyAllowed(Point3D vec, Point3D[] axes,
            int degeneracy) {
        if (degeneracy == 3) {
            // any axis is allowed for triply degenerate systems
            return true;
        }

        double[] dotets = new double[3];
        double min = 1;
        double max = 0;
        // Works on a unit copy, so the caller's vector is not changed and the dot products are
        // cosines.
        Point3D vector = new Point3D(vec);
        vector.unit();

        for (int i = 0; i < 3; i++) {
            dotets[i] = Math.abs(vector.dotProd(axes[i]));
            if (dotets[i] > max)
                max = dotets[i];
            if (dotets[i] < min)
                min = dotets[i];
        }

        // the vector is perpendicular to at least one of the axes
        if (Math.abs(min) < DOT_TOLERANCE) {
            if (degeneracy == 2)
                return true;
            else {
                // if nondegenerate, the vector must be parallel to one of the
                // axes
                if (Math.abs(1d - max) < DOT_TOLERANCE) {
                    return true;
                }
            }
        }
        return false;
    }

    // TEST SYMMETRY ELEMENTS
    /**
    * Determines how well a given symmetry element fits the molecular geometry
    * and stores the rating in the element.
    *
    * @param element
    *            -- Symmetry element to test
    * @return the rating (deviation) of the symmetry element
    */
    private double testSymmetryElement(Element element) {
        Atom a, b;
        Point3D pos;
        double avg = 0;
        double dist;
        // An element of degree n gets n - 1 passes over the atoms, e.g. 5 for a C6; degree 1 or
        // less gets one pass.
        int count = 1;
        double max = 0;

        if (element.getDegree() > 1) {
            // avoid double checking of atoms
            count = element.getDegree() - 1;
        }

        // do rotations to check if symmetry element exists
        for (int i = 0; i < count; i++) {
            for (Iterator iter = atoms.iterator(); iter.hasNext();) {
                // find the atom and calculate deviation from symmetry element
                a = (Atom) iter.next();
                b = element.doOperation(a);
                Atom c = b.findClosestAtom(atoms);

                dist = b.distance(c);
                pos = c.getPosition();

                // distance of the matched atom from the symmetry element
                double offset;
                Point3D point;
                if (element instanceof Inversion) {
                    offset = pos.distance(centerOfMass);
                } else if (element instanceof Reflection) {
                    Reflection s = (Reflection) element;
                    point = Point3D.closestPointInPlane(pos, s.getPoint(), s.getNormal());
                    offset = pos.distance(point);
                } else if (element instanceof Rotation) {
                    Rotation r = (Rotation) element;
                    point = Point3D.closestPointOnAxis(pos, r.getPoint(), r.getAxis());
                    offset = pos.distance(point);
                } else {
                    offset = 1.0;
                }
                // deviations of atoms far from the element are scaled down
                if (offset > 1)
                    dist /= offset;
                max = Math.max(max, dist);
            }
            // The first pass whose worst deviation exceeds tolerance stops the test and stores
            // that worst value instead of an average, so a failed element always rates above
            // tolerance and addElement rejects it.
            if (max > tolerance) {
                element.setDistance(max);
                return max;
            }
            avg += max;
        }
        avg /= (double) count;
        element.setDistance(avg);
        return avg;
    }

    /**
    * Add the symmetry elements that exists to the list of possible
    * symmetry elements. If the element already exist, it is only updated if
    * the distance is better. If it is to be added, it is only added if the
    * score is under the tolerance.
    *
    * @param element
    *            -- The symmetry element to add or skip.
    * @return Boolean whether the symmetry element was added.
    */
    private boolean addElement(Element element) {
        // Only elements rating strictly below tolerance are kept. When an equal element is already
        // stored, the new one replaces it only if it rates better, and the call then returns true
        // though the list size does not change; a worse duplicate returns false.
        if (element.getDistance() < tolerance) {
            boolean found = false;
            for (Element e : elements) {
                if (element.equals(e)) {
                    found = true;
                    if (element.getDistance() < e.getDistance()) {
                        elements.remove(e);
                        return elements.add(element);
                    }
                }
            }
            if (!found)
                return elements.add(element);
        }

        if (!elements.contains(element) && element.getDistance() < tolerance)
            return elements.add(element);
        return false;
    }

    // PRINT METHODS
    /**
    * Append the elements found to the output.
    */
    private void printElementResults() {
        if (elements.size() > 0) {
            output.append("\n\n + ELEMENTS FOUND:\n\n");
            for (Element e : elements) {
                output.append(e.getName() + " with a rating of "
                        + e.getDistance() + "\n");
            }
        } else {
            output.append("\n\n --- NO ELEMENTS FOUND! --- \n\n");
        }
    }

    /**
     * Append the point group results to the output.
     */
    private void printPointGroupResults() {
        HashMap map = new HashMap();
        for (Element element : elements) {
            int number = element.getNumUniqueOperations();
            if (map.containsKey(element.getName()))
                map.put(element.getName(), (Integer) map.get(element.getName())
                        + number);
            else
                map.put(element.getName(), number);
        }

        output.append("\nPOINT GROUP FOUND:\n\n{ E");
        // HashMap has no iteration order, so element names may print in any order.
        for (String value : (Set<String>) map.keySet()) {
            if ((Integer) map.get(value) <= 1) {
                output.append(",  " + value);
            } else
                output.append(", " + map.get(value) + value);
        }
        output.append(" }\n\n");

        // The first entry has the fewest extra elements because the list is kept sorted; it is
        // starred only when it has none.
        PointGroup pg = pointGroups.get(0);
        if (pg.getNumExtraElements() == 0) {
            output.append("***************************\n1. " + pg.getName()
                    + ":  " + pg.getDistance() + "\n***************************\n");
        } else {
            output.append("1. " + pg.getName() + ":  " + pg.getDistance() + "\n");
        }

        if (Main.outputLevel >= 1) {
            for (int i = 1; i < pointGroups.size(); i++) {
                pg = pointGroups.get(i);
                output.append((i + 1) + ". " + pg.getName() + ":  "
                        + pg.getDistance());
                if (Main.outputLevel == 2) {
                    output.append(" - " + pg.getNumMissingElements() + " M, "
                            + pg.getNumExtraElements() + " E\n");
                } else
                    output.append("\n");
            }
        }
        output.append("\n");
    }

    // ******* GETTER METHODS ******* //
    /**
     * Getter for symmetry elements.
     *
     * @return List of symmetry elements
     */
    public ArrayList<Element> getElements()
    {
        // Returns the live list, not a copy; it is null until an element search has run.
        return elements;
    }

    /**
     * Getter for the point groups
     *
     * @return List of point groups
     */
    public ArrayList<PointGroup> getPointGroups()
    {
        return pointGroups;
    }

    /**
     * Getter for the atoms
     *
     * @return List of atoms
     */
    public ArrayList<Atom> getAtoms()
    {
        return atoms;
    }

    /**
     * Getter for result output
     *
     * @return String output
     */
    public String getOutput()
    {
        return output.toString();
    }
}
