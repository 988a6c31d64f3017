/*
 * Models the cell of a structure periodic in zero to three directions as an origin plus three
 * direct lattice vectors. Each reset stores these and calls init, which rebuilds the eight corner
 * vertices, the reciprocal vectors and the inverse matrix used for fractional coordinates; only
 * then are observers notified. Conversions between Cartesian and fractional coordinates drive the
 * bound tests (inSuperCell, inUnitCell), which supercell, slab and trim operations use to filter
 * translated atom copies. Supercell resizing and slab generation rewrite the cell vectors and call
 * init again, so later conversions use the new cell. toDirectCoord and toUnitCell share the
 * scratch field.
 */
package net.brivomex.applet.scenery;

import java.util.ArrayList;
import java.util.Iterator;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.j3d.transformation.Rotation;
import net.brivomex.applet.j3d.transformation.Transformation;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.properties.MillerPlane;
import net.brivomex.applet.util.CleanupUtil;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class UnitCell extends Scenery {
  /**
   * Direct lattice vectors, held by reference as passed to reset and later scaled or overwritten
   * in place by supercell resizing and slab generation.
   */
  private Coordinates a1, a2, a3;
  /**
   * Reciprocal vectors rebuilt by init, each scaled by 2π over the cell volume a1·(a2×a3).
   */
  private transient Coordinates reciprocalVector1;
  private transient Coordinates reciprocalVector2;
  private transient Coordinates reciprocalVector3;
  /**
   * Number of periodic directions, taken in order a1, a2, a3; paint, the bound tests and supercell
   * checks branch on 0 to 3.
   */
  private int nperiodic;
  private Coordinates origin_world;
  /**
   * Inverse of the matrix whose columns are a1, a2, a3; maps a Cartesian offset from the origin to
   * fractional coordinates.
   */
  private transient Transformation toDirectCoord;
  /**
   * Corner indices: 0 origin, 1 +a1, 2 +a2, 3 +a3, 4 a1+a2, 5 a1+a3, 6 a2+a3, 7 a1+a2+a3.
   */
  private transient Coordinates[] vert_projected;
  private transient Coordinates[] vert_world;
  private transient MillerPlane millerPlane = null;
  private boolean displayMillerPlane = false;
  /**
   * Buffer shared by toDirectCoord (origin-relative offset) and toUnitCell (fractional point), so
   * each call overwrites what the other left there.
   */
  private Coordinates scratch = new Coordinates();
  /**
   * Tolerance for the fractional bound tests, and for the length cut in generateSlab.
   */
  private final double eps = 0.000001;
  
  /**
   * Listed in the same order as the array returned by getCellParameters.
   */
  public enum CellParam {A, B, C, ALPHA, BETA, GAMMA};

  /**
   * Non-periodic cell at the origin with unit vectors along x, y and z.
   */
  public UnitCell() {
    reset(0, new Coordinates(0.0, 0.0, 0.0),
        new Coordinates(1.0, 0.0, 0.0),
        new Coordinates(0.0, 1.0, 0.0),
        new Coordinates(0.0, 0.0, 1.0));
  }

  public UnitCell(int nperiodic, Coordinates origin, double a, double b,
      double c, double alpha, double beta, double gamma) {
    // The parameter-based reset reads the current lattice to get its reference axes, so unit axes
    // must be in place first; observers are therefore notified twice.
    reset(0, new Coordinates(0.0, 0.0, 0.0),
        new Coordinates(1.0, 0.0, 0.0),
        new Coordinates(0.0, 1.0, 0.0),
        new Coordinates(0.0, 0.0, 1.0));
    reset(nperiodic, origin, a, b, c, alpha, beta, gamma);
  }  
  
  public UnitCell(int nperiodic, Coordinates origin_world,
      Coordinates vect1, Coordinates vect2, Coordinates vect3) {
    reset(nperiodic, origin_world, vect1, vect2, vect3);
  }

  /**
   * Stores the arguments without copying, then derives all transient data before notifying
   * observers so they never see stale vertices or matrices.
   */
  public void reset(int np, Coordinates origin, Coordinates vect1,
      Coordinates vect2, Coordinates vect3) {
    nperiodic = np;
    origin_world = origin;
    a1 = vect1;
    a2 = vect2;
    a3 = vect3;
    init();
    super.setChanged();
    super.notifyObservers();
  }
 
  /**
   * Builds vectors with lengths a, b, c and angles alpha (b,c), beta (a,c), gamma (a,b) in the
   * current frame; alpha and beta go to Math.cos, so they are radians.
   */
  public void reset(int np, Coordinates origin, double a, double b,
      double c, double alpha, double beta, double gamma)
      throws RuntimeException {
    // we start from a set of basis vectors that follows the existing
    // coordinate system (which is known to be right handed)
    int i;
    Coordinates n;
    Transformation transform;

    Coordinates vect1 = new Coordinates(getDirectLattice()[0]);
    vect1.unit();
    Coordinates vect2 = new Coordinates(getDirectLattice()[1]);
    vect2.unit();
    Coordinates vect3 = new Coordinates();

    n = new Coordinates();
    // Normal of the current a-b plane, the axis used to turn the a direction by gamma into the new
    // b direction within that plane.
    Coordinates.crossprod(vect2, vect1, n);
    n.unit();

    Rotation rotate = new Rotation(0, 0, 0, n.x, n.y, n.z, gamma);
    rotate.transform(vect1, vect2);
    Coordinates.crossprod(vect1, vect2, vect3);

    // Keeps the new third axis on the same side as the existing a3 so the handedness of the frame
    // is preserved.
    if (Coordinates.dotprod(vect3, getDirectLattice()[2]) < 0.0) {
      System.out.println("WARNING: Left-handed coordinate system!");
      Coordinates.mult(vect3, -1.0, vect3);
    }

    // now we have the cell parameters of the existing system
    transform = new Transformation();
    transform.initRows(vect1, vect2, vect3);
    // Rows are the new a, b and normal directions. When gamma makes a and b parallel the normal is
    // zero, the matrix is singular, and the failure is reported as a RuntimeException.
    try {
      transform.invert();
    } catch (Exception e) {
      throw new RuntimeException("Invalid coordinate system");
    }

    // the new vector must be of the correct length
    n = new Coordinates();
    
    // this calculation of n follows from the definition of alpha and beta:
    // alpha is the angle between b and c; beta is the angle between a and c

    // first the cross product t = a X b along with its length
    Coordinates.crossprod(vect1, vect2, n);
    n.unit();

    Coordinates vect3norm = new Coordinates(1.0, 0.0, 0.0);
    Coordinates diff = new Coordinates(0.0, 0.0, 0.0);
    // Fixed-point iteration: c must satisfy a·c = cos(beta)|c| and b·c = cos(alpha)|c| with the
    // third row fixing scale, and |c| is on the right side, so n is solved repeatedly until
    // successive values differ by under 1e-12 or 500 passes. For alpha = beta = 90° with
    // orthogonal axes it solves to (0,0,1) and stops on the second pass.
    for (i = 0; vect3norm.length() > 1.0e-12 && i < 500; ++i) {
      vect3norm.x = Math.cos(beta) * n.length();
      vect3norm.y = Math.cos(alpha) * n.length();
      vect3norm.z = 1.0;
      transform.transform(vect3norm, n);
      Coordinates.subtract(n, diff, vect3norm);
      diff.x = n.x;
      diff.y = n.y;
      diff.z = n.z;
    }

    // Only the direction of the solved vector is kept; the final lengths come from a, b and c.
    n.unit();
    Coordinates.mult(vect1, a, vect1);
    Coordinates.mult(vect2, b, vect2);
    Coordinates.mult(n, c, n);
    reset(np, origin, vect1, vect2, n);
  }

  private void init() {
    vert_world = new Coordinates[8];
    vert_projected = new Coordinates[8];
    for (int i = 0; i < vert_world.length; i++) {
      vert_world[i] = new Coordinates();
      vert_projected[i] = new Coordinates();
    }

    // Vertex 0 becomes origin_world itself, so moving the origin in place moves vertex 0 but not
    // the other corners until init runs again.
    Coordinates.add(vert_world[0] = origin_world, a1, vert_world[1]);
    Coordinates.add(origin_world, a2, vert_world[2]);
    Coordinates.add(origin_world, a3, vert_world[3]);
    Coordinates.add(vert_world[1], a2, vert_world[4]);
    Coordinates.add(vert_world[1], a3, vert_world[5]);
    Coordinates.add(vert_world[2], a3, vert_world[6]);
    Coordinates.add(vert_world[4], a3, vert_world[7]);

    reciprocalVector1 = new Coordinates();
    reciprocalVector2 = new Coordinates();
    reciprocalVector3 = new Coordinates();

    // For the unit cube K is 2π, giving reciprocal vectors (2π,0,0), (0,2π,0) and (0,0,2π).
    Coordinates.crossprod(a2, a3, reciprocalVector1);
    //K = 2.0 * pi / (a . (b X c));
    double K = 2.0 * Math.PI
        / Coordinates.dotprod(a1, reciprocalVector1);
    Coordinates.mult(reciprocalVector1, K, reciprocalVector1);

    Coordinates.crossprod(a3, a1, reciprocalVector2);
    Coordinates.mult(reciprocalVector2, K, reciprocalVector2);

    Coordinates.crossprod(a1, a2, reciprocalVector3);
    Coordinates.mult(reciprocalVector3, K, reciprocalVector3);

    // we are starting with a direct lattice, so we need
    // the inverse to go from Cartesian to fractional coordinates.
    toDirectCoord = new Transformation();
    // A fractional point (u,v,w) maps to u·a1 + v·a2 + w·a3; the inverse undoes this. With a1 =
    // (2,0,0), an offset (1,0,0) gives u = 0.5.
    toDirectCoord.initColumns(a1, a2, a3);
    toDirectCoord.invert();
  }

  public int getNPeriodic() {
    return nperiodic;
  }

  /**
   * The array is new but its elements are the cell's own vectors, so changing them changes the
   * cell.
   */
  public Coordinates[] getDirectLattice() {
    return new Coordinates[] { a1, a2, a3 };
  }

  public Coordinates[] getReciprocalLattice() {
    return new Coordinates[] { reciprocalVector1, reciprocalVector2,
        reciprocalVector3 };
  }

  /**
   * Lengths, then angles in degrees: alpha between a2 and a3, beta between a1 and a3, gamma
   * between a1 and a2.
   */
  public double[] getCellParameters() {
    return new double[] { a1.length(), a2.length(),
        a3.length(),
        Coordinates.angleBetween(a2, a3) * 180.0 / Math.PI,
        Coordinates.angleBetween(a1, a3) * 180.0 / Math.PI,
        Coordinates.angleBetween(a1, a2) * 180.0 / Math.PI };
  }

  @Override
  public void transform(Perspective perspective) {
    // Projects all eight corners; the Miller plane is projected only when it exists and is marked
    // for display.
    for (int i = 0; i < vert_world.length; i++)
      perspective.transform(vert_world[i], vert_projected[i]);
    if (millerPlane != null && displayMillerPlane)
      millerPlane.transform(perspective);
  }

  @Override
  public Coordinates getCentroid() {
    // Uses the origin corner rather than the geometric center; getAtomNearest relies on this to
    // cancel the origin.
    return vert_world[0];
  }

  @Override
  public Coordinates getProjectedCentroid() {
    return vert_projected[0];
  }

  @Override
  public void paint(Graphics3D g) {
    // Edges are cylinders and endpoints are spheres of half the bond size, drawn at world
    // positions.
    Preferences preferences = Preferences.getInstance();
    float r = (float) (preferences.bondSize * 0.5);
    int color = preferences.unitCellColor.getRGB();

    // A 3D cell draws eight edges here and falls through to the four base edges, twelve in all; a
    // 2D cell draws only the base parallelogram; a 1D cell marks the two ends of a1; nperiodic 0
    // draws nothing.
    switch (nperiodic) {
    case 3:
      g.fillCylinder(color, color, 0, r,
          (float) vert_world[0].x, (float) vert_world[0].y,
          (float) vert_world[0].z, (float) vert_world[3].x,
          (float) vert_world[3].y, (float) vert_world[3].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[1].x, (float) vert_world[1].y,
          (float) vert_world[1].z, (float) vert_world[5].x,
          (float) vert_world[5].y, (float) vert_world[5].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[2].x, (float) vert_world[2].y,
          (float) vert_world[2].z, (float) vert_world[6].x,
          (float) vert_world[6].y, (float) vert_world[6].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[3].x, (float) vert_world[3].y,
          (float) vert_world[3].z, (float) vert_world[5].x,
          (float) vert_world[5].y, (float) vert_world[5].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[3].x, (float) vert_world[3].y,
          (float) vert_world[3].z, (float) vert_world[6].x,
          (float) vert_world[6].y, (float) vert_world[6].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[4].x, (float) vert_world[4].y,
          (float) vert_world[4].z, (float) vert_world[7].x,
          (float) vert_world[7].y, (float) vert_world[7].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[5].x, (float) vert_world[5].y,
          (float) vert_world[5].z, (float) vert_world[7].x,
          (float) vert_world[7].y, (float) vert_world[7].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[6].x, (float) vert_world[6].y,
          (float) vert_world[6].z, (float) vert_world[7].x,
          (float) vert_world[7].y, (float) vert_world[7].z);
      // fall through: a 3D cell also draws the edges of the base face
    case 2:
      g.fillCylinder(color, color, 0, r,
          (float) vert_world[0].x, (float) vert_world[0].y,
          (float) vert_world[0].z, (float) vert_world[1].x,
          (float) vert_world[1].y, (float) vert_world[1].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[0].x, (float) vert_world[0].y,
          (float) vert_world[0].z, (float) vert_world[2].x,
          (float) vert_world[2].y, (float) vert_world[2].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[1].x, (float) vert_world[1].y,
          (float) vert_world[1].z, (float) vert_world[4].x,
          (float) vert_world[4].y, (float) vert_world[4].z);

      g.fillCylinder(color, color, 0, r,
          (float) vert_world[2].x, (float) vert_world[2].y,
          (float) vert_world[2].z, (float) vert_world[4].x,
          (float) vert_world[4].y, (float) vert_world[4].z);
      break;
    case 1:
      g.setColix(color);
      g.fillSphere(r, (float) vert_world[0].x, (float) vert_world[0].y,
          (float) vert_world[0].z);
      g.fillSphere(r, (float) vert_world[1].x, (float) vert_world[1].y,
          (float) vert_world[1].z);
      break;
    }
  }

  /**
   * Returns a new molecule but resizes this cell, so the cell afterwards spans the whole
   * supercell.
   */
  public Molecule generateSupercell(Molecule structure, int amin, int amax,
      int bmin, int bmax, int cmin, int cmax, boolean trim, boolean generateBonds) {
    Molecule tempMol = new Molecule();
    generateSupercell(structure, tempMol, true, amin, amax, bmin, bmax, cmin,
        cmax, trim, generateBonds);
    return tempMol;
  }

  /**
   * Fills superCell with copies of every atom of structure shifted by whole lattice vectors over
   * the given index ranges; with resize the cell itself grows to the supercell.
   */
  public void generateSupercell(Molecule structure, Molecule superCell,
      boolean resize, int amin, int amax, int bmin, int bmax, int cmin,
      int cmax, boolean trim, boolean generateBonds) {
    int i, N;
    int a, b, c;
    Coordinates[] latticeVector;
    Atom tempAtom, newAtom;
    Coordinates scratch = new Coordinates();

    // Ranges along non-periodic directions must be zero; for example nperiodic 2 with cmax 1
    // throws, and nperiodic 0 always throws.
    if (nperiodic < 3 && (cmin != 0 || cmax != 0))
        throw new RuntimeException("Invalid attempt to generate supercell");
    if (nperiodic < 2 && (bmin != 0 || bmax != 0))
        throw new RuntimeException("Invalid attempt to generate supercell");
    if (nperiodic < 1 && (amin != 0 || amax != 0))
        throw new RuntimeException("Invalid attempt to generate supercell");
    if (nperiodic == 0)
        throw new RuntimeException("Invalid attempt to generate supercell");
    
    superCell.reset();
    // Automatic updates stay off during the bulk additions and are turned back on after bonding.
    superCell.setAutoUpdate(false);
    
    ArrayList<Atom> atoms = structure.getAtoms();
    N = atoms.size();
    latticeVector = getDirectLattice();
    for (i = 0; i < N; ++i) {
      tempAtom = atoms.get(i);
      // Periodic counts run to max+1 so images landing on the far faces can be kept. Those images are added
      // only when trim is set and they lie within eps of the bounds. Copies with every count at or
      // below max are always added.
      for (a = amin; a <= amax + 1; ++a)
        for (b = bmin; b <= bmax + (nperiodic > 1 ? 1 : 0); ++b)
          for (c = cmin; c <= cmax + (nperiodic > 2 ? 1 : 0); ++c) {
            newAtom = new Atom(tempAtom);
            Coordinates.add(newAtom.vert_world, latticeVector[0], a,
                newAtom.vert_world);
            Coordinates.add(newAtom.vert_world, latticeVector[1], b,
                newAtom.vert_world);
            Coordinates.add(newAtom.vert_world, latticeVector[2], c,
                newAtom.vert_world);
            if (a != amax + 1 && b != bmax + 1 && c != cmax + 1) {
              superCell.addAtom(newAtom);
              newAtom.setSelectionManager(superCell);
            } else if (trim && inSuperCell(amin, amax + 1, bmin, bmax + 1,
                        cmin, cmax + 1, newAtom.vert_world, scratch)) {
              superCell.addAtom(newAtom);
              newAtom.setSelectionManager(superCell);
            }
          }
    }
    // Example: amin = -1, amax = 1 moves the origin by -a1 and triples a1; a3 is multiplied by 1
    // when c ranges are zero.
    if (resize) {
      Coordinates tempCoord = new Coordinates();
      Coordinates.mult(a1, amin, tempCoord);
      Coordinates.add(origin_world, tempCoord, origin_world);
      Coordinates.mult(a2, bmin, tempCoord);
      Coordinates.add(origin_world, tempCoord, origin_world);
      Coordinates.mult(a3, cmin, tempCoord);
      Coordinates.add(origin_world, tempCoord, origin_world);
      Coordinates.mult(a1, amax - amin + 1, a1);
      Coordinates.mult(a2, bmax - bmin + 1, a2);
      Coordinates.mult(a3, cmax - cmin + 1, a3);
      init();
    }
    if (generateBonds) CleanupUtil.generateBonds(superCell);
    superCell.setAutoUpdate(true);
  }

  /**
   * Replaces a1 and a2 with lattice vectors lying in the (hkl) plane, using copies of the old
   * vectors. All three indices nonzero: a1 = l(h·L1 − k·L0) and a2 = k(h·L2 − l·L0), so (1,1,1)
   * gives L1 − L0 and L2 − L0. Two nonzero: a1 combines the two axes with nonzero index and a2 is
   * the zero-index axis, so (1,1,0) gives L1 − L0 and L2. One nonzero: the two zero-index axes, so
   * (0,0,1) gives L0 and L1. All zero throws.
   */
  private void calculateSurfaceVectors(Coordinates[] latticeVector, int h,
      int k, int l) {
    int[] miller = { h, k, l };
    int i, non0count = 0;
    for (i = 0; i < 3; ++i)
      if (miller[i] != 0)
        ++non0count;
    if (non0count == 3) {
      Coordinates.mult(latticeVector[1], h * l, a1);
      Coordinates.add(a1, latticeVector[0], -k * l, a1);
      Coordinates.mult(latticeVector[2], h * k, a2);
      Coordinates.add(a2, latticeVector[0], -k * l, a2);
    } else if (non0count == 2) {
      int i0, i1, i2;
      i0 = i1 = i2 = -1;
      for (i = 0; i < 3; ++i)
        if (miller[i] == 0)
          i2 = i;
        else if (i0 >= 0)
          i1 = i;
        else
          i0 = i;
      Coordinates.mult(latticeVector[i1], miller[i0], a1);
      Coordinates.add(a1, latticeVector[i0], -miller[i1],
          a1);
      a2 = latticeVector[i2];
    } else if (non0count == 1) {
      int i0, i1;
      i0 = i1 = -1;
      for (i = 0; i < 3; ++i)
        if (miller[i] == 0)
          if (i0 >= 0)  {
            i1 = i;
          } else i0 = i;
      a1 = latticeVector[i0];
      a2 = latticeVector[i1];
    } else {
      throw new RuntimeException("Invalid Miller plane specified");
    }
  }

  /**
   * Picks as a3 the combination of lattice vectors with coefficients in {0, ±1, ±2} whose
   * direction is closest to the surface normal. The strict comparison keeps the first best, so for
   * a cubic (0,0,1) surface L2 wins over 2·L2. If none has a nonzero cosine, a3 is left unchanged.
   */
  private void calculateSurfaceNormal(Coordinates[] latticeVector) {
    Coordinates normal = new Coordinates();
    Coordinates.crossprod(a1, a2, normal);
    normal.unit();
    int[] c = { 0, 1, -1, 2, -2 };
    Coordinates temp = new Coordinates();
    double c2 = 0.0;
    for (int a = 0; a < 5; ++a)
      for (int b = 0; b < 5; ++b)
        for (int d = 0; d < 5; ++d) {
          if (a == 0 && b == 0 && d == 0)
            continue;
          Coordinates.mult(latticeVector[0], c[a], temp);
          Coordinates.add(temp, latticeVector[1], c[b], temp);
          Coordinates.add(temp, latticeVector[2], c[d], temp);
          double ccos = Math.abs(Coordinates.dotprod(normal, temp)
              / temp.length());
          if (ccos > c2) {
            c2 = ccos;
            a3 = new Coordinates(temp);
          }
        }
  }

  /**
   * Finds the atom of m closest to pt under the minimum-image rule of this cell and writes that
   * distance to n[0]. An empty molecule gives null and Double.MAX_VALUE.
   */
  public Atom getAtomNearest(Coordinates pt, double[] n, Molecule m) {
    ArrayList<Atom> atoms = m.getAtoms();
    int natoms = atoms.size();
    Coordinates pt2 = new Coordinates();
    Coordinates pt3 = new Coordinates();
    Coordinates temp = new Coordinates();
    double distance;
    double nearest_dist = Double.MAX_VALUE;
    Atom nearest_atom = null;
    Atom atom;
    toDirectCoord(pt, pt2);
    for (int i = 0; i < natoms; ++i) {
      atom = atoms.get(i);
      toDirectCoord(atom.vert_world, pt3);
      pt3.x = pt2.x - pt3.x;
      pt3.y = pt2.y - pt3.y;
      pt3.z = pt2.z - pt3.z;
      // Rounding each fractional difference to the nearest integer picks the nearest periodic
      // image, for example 0.9 becomes −0.1.
      pt3.x -= Math.round(pt3.x);
      pt3.y -= Math.round(pt3.y);
      pt3.z -= Math.round(pt3.z);
      toCartesianCoord(pt3, temp);
      // Converting adds the origin back, so subtracting the origin corner leaves the Cartesian
      // separation vector.
      Coordinates.subtract(temp, getCentroid(), temp);
      distance = temp.length();
      if (distance < nearest_dist) {
        nearest_dist = distance;
        nearest_atom = atom;
      }
    }
    n[0] = nearest_dist;
    return nearest_atom;
  }
  
  /**
   * Builds a 3D slab cut along (hkl). The surface vectors and normal replace this cell's vectors,
   * atom images are collected into the new cell without duplicates, and then a gap of the given
   * length is opened along the new a3 above height oldd.
   */
  public Molecule generateSlab(Molecule structure, int h, int k, int l,
      double oldd, final double length, boolean generateBonds) {
    if (nperiodic != 3)
      throw new RuntimeException(
          "Attempting to generate slab model when nperiodic != 3");
    Molecule molecule = new Molecule();
    molecule.reset();
    molecule.setAutoUpdate(false);
    int i, N, a, b, c;
    Coordinates[] latticeVector = new Coordinates[3];
    // Copies are needed because calculateSurfaceVectors overwrites a1 and a2 while still reading
    // the old vectors.
    for (i = 0; i < 3; ++i)
      latticeVector[i] = new Coordinates(getDirectLattice()[i]);
    calculateSurfaceVectors(latticeVector, h, k, l);
    calculateSurfaceNormal(latticeVector);
    // Rebuilds the transforms so the bound tests below use the new surface cell.
    init();
    ArrayList<Atom> atoms = structure.getAtoms();
    N = atoms.size();
    Atom atom;
    Coordinates pt1 = new Coordinates();
    Coordinates pt2 = new Coordinates();
    double[] d = new double[1];
    for (i = 0; i < N; ++i) {
      atom = atoms.get(i);
      // Tries every image within ±5 old lattice translations, 1331 per atom, keeping those inside
      // the new cell.
      for (a = -5; a <= 5; ++a) {
        for (b = -5; b <= 5; ++b) {
          for (c = -5; c <= 5; ++c) {
            pt1.x = atom.vert_world.x;
            pt1.y = atom.vert_world.y;
            pt1.z = atom.vert_world.z;
            Coordinates.add(pt1, latticeVector[0], a, pt1);
            Coordinates.add(pt1, latticeVector[1], b, pt1);
            Coordinates.add(pt1, latticeVector[2], c, pt1);
            if (!inUnitCell(pt1, pt2))
              continue;
            getAtomNearest(pt1, d, molecule);
            // An image within 0.1 of an atom already added, under the new cell's periodicity, is
            // taken as a duplicate of a boundary or periodic copy.
            if (d[0] < 0.1)
              continue;
            molecule.addAtom(atom.atomProperties.symbol, pt1.x, pt1.y, pt1.z);
          }
        }
      }
    }
    for (Iterator<Atom> ai = molecule.getAtoms().iterator(); ai.hasNext();) {
      atom = ai.next();
      toDirectCoord(atom.vert_world, pt2);
      // Height is fraction times |a3|. Example: |a3| = 10, oldd = 5, length = 15 turns fraction
      // 0.7 into 2.2 of the old a3, which is 0.88 of the new 25-long a3, while fraction 0.3 stays.
      if (pt2.z * a3.length() > oldd + eps) {
        pt2.z += length / a3.length();
        toCartesianCoord(pt2, atom.vert_world);
      }
    }
    // Stretches a3 by length, keeping its direction, so shifted atoms stay within the cell and a
    // gap of that length opens.
    Coordinates.mult(a3, (a3.length() + length)
        / a3.length(), a3);
    init();
    if (generateBonds) CleanupUtil.generateBonds(molecule);
    
    molecule.setAutoUpdate(true);
    molecule.getGraph().update();
    molecule.getZMatrix().update();
    return molecule;
  }

  public void trim(Molecule molecule) {
    molecule.setAutoUpdate(false);
    ArrayList<Atom> atoms = molecule.getAtoms();
    int i, N = atoms.size();
    Atom tempAtom;
    Coordinates direct = new Coordinates();
    // Walks from the last index down, so when removeAtom edits the list returned by getAtoms the
    // indices still to visit stay the same.
    for (i = N-1; i >= 0; --i) {
      tempAtom = atoms.get(i);
      if (!inUnitCell(tempAtom.vert_world, direct))
        molecule.removeAtom(tempAtom);
    }
    
    molecule.setAutoUpdate(true);
    molecule.getGraph().update();
    molecule.getZMatrix().update();
  }

  /**
   * Computes origin + x·a1 + y·a2 + z·a3; for example (0.5,0,0) with a1 = (2,0,0) and the origin
   * at zero gives (1,0,0).
   */
  public void toCartesianCoord(Coordinates direct, Coordinates pt) {
    pt.x = origin_world.x;
    pt.y = origin_world.y;
    pt.z = origin_world.z;
    Coordinates.add(pt, a1, direct.x, pt);
    Coordinates.add(pt, a2, direct.y, pt);
    Coordinates.add(pt, a3, direct.z, pt);
  }

  public void toDirectCoord(Coordinates cartesian, Coordinates direct) {
    toDirectCoord(cartesian, direct, true);
  }

  private void toDirectCoord(Coordinates cartesian, Coordinates direct,
      boolean fAbsolute) {
    // The absolute form measures from the origin; the other form treats the input as a
    // displacement and skips the shift.
    if (fAbsolute) {
      scratch.x = cartesian.x - origin_world.x;
      scratch.y = cartesian.y - origin_world.y;
      scratch.z = cartesian.z - origin_world.z;
      toDirectCoord.transform(scratch, direct);
    } else {
      toDirectCoord.transform(cartesian, direct);
    }
  }

  public boolean inUnitCell(Coordinates cartesian, Coordinates direct) {
    return inSuperCell(0, 1, 0, 1, 0, 1, cartesian, direct);
  }

  /**
   * Bounds are inclusive, widened by eps, and tested only for the first nperiodic axes, so a 2D
   * cell ignores the third fraction and nperiodic 0 always returns false. With bounds 0 to 1, a
   * fraction of 1.0000005 passes and 1.00001 fails. The fractional point is left in direct for the
   * caller.
   */
  public boolean inSuperCell(int amin, int amax, int bmin, int bmax, int cmin,
      int cmax, Coordinates cartesian, Coordinates direct) {
    toDirectCoord(cartesian, direct);
    if (nperiodic == 1 && (direct.x > amin - eps) && (direct.x < amax + eps))
      return true;
    if (nperiodic == 2 && (direct.x > amin - eps) && (direct.x < amax + eps)
        && (direct.y > bmin - eps) && (direct.y < bmax + eps))
      return true;
    if (nperiodic == 3 && (direct.x > amin - eps) && (direct.x < amax + eps)
        && (direct.y > bmin - eps) && (direct.y < bmax + eps)
        && (direct.z > cmin - eps) && (direct.z < cmax + eps))
      return true;
    return false;
  }

  public void toUnitCell(Coordinates cartesian, Coordinates newcartesian) {
    toDirectCoord(cartesian, scratch);
    // Wraps every axis to [0,1) regardless of nperiodic; −0.25 becomes 0.75.
    scratch.x -= Math.floor(scratch.x);
    scratch.y -= Math.floor(scratch.y);
    scratch.z -= Math.floor(scratch.z);
    // Values within 1e-6 of 1 snap to 0 so a point on a far face maps onto the near face instead
    // of a second copy.
    if(scratch.x > 0.999999) scratch.x = 0.0;
    if(scratch.y > 0.999999) scratch.y = 0.0;
    if(scratch.z > 0.999999) scratch.z = 0.0;
    toCartesianCoord(scratch, newcartesian);
  }

  /**
   * Only a 3D cell may carry a Miller plane; it is drawn by transform only after
   * setDisplayMillerPlane(true).
   */
  public void setMillerPlane(int h, int k, int l) {
    if (nperiodic != 3)
      throw new RuntimeException("Attempting to set Miller plane when nperiodic != 3");
    millerPlane = new MillerPlane(this, h, k, l);
    Coordinates pt = new Coordinates();
    Coordinates.add(pt, reciprocalVector1, h, pt);
    Coordinates.add(pt, reciprocalVector2, k, pt);
    Coordinates.add(pt, reciprocalVector3, l, pt);
  }
  
  /**
   * Null until setMillerPlane has been called.
   */
  public MillerPlane getMilerPlane() {
    return millerPlane;
  }
  
  public boolean getDisplayMillerPlane() {
    return displayMillerPlane; 
  }
  
  public void setDisplayMillerPlane(boolean yesno) {
    displayMillerPlane = yesno;
  }
  
  /**
   * Length of the longest periodic lattice vector, or 0 for a non-periodic cell; for example a 2D
   * cell with |a1| = 3 and |a2| = 4 gives 4 and ignores a3.
   */
  public double getExtent() {
    if (nperiodic == 0)
      return 0;
    if (nperiodic == 1)
      return a1.length();
    double d = Math.max(a1.length(), a2.length());
    if (nperiodic == 2)
      return d;
    return Math.max(d, a3.length());
  }
}
