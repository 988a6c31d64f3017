/*
 * Represents a bond between two atoms with an order code from 0 to LastBondOrder. It draws the
 * bond as one, two or three cylinders, or as a dashed cylinder for the hydrogen order, between the
 * atoms' world positions. For double and triple bonds, paint shifts the extra cylinders along a
 * normal from calcBondNormal. That normal comes from a neighboring substituent found in the owning
 * Molecule's graph, or else from principal axes cached beforehand by cachePrincipalAxes. The
 * normal and the axes live in static buffers shared by every Bond, so the axes must be cached for
 * the molecule being painted before its bonds are drawn.
 */
package net.brivomex.applet.scenery.molecule;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.SelectionManagerScenery;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

/**
 * Class containing Bond information.
 */
public class Bond extends SelectableScenery
{
    /**
     * Order codes double as indexes into bondOrderTypes, so a new order needs a matching label and
     * an updated LastBondOrder.
     */
    public static final int HydrogenBond = 0;
    public static final int SingleBond   = 1;
    public static final int DoubleBond   = 2;
    public static final int TripleBond   = 3;
    public static final int LastBondOrder = 3;

    /**
     * Index i holds the label for order code i.
     */
    public static final String bondOrderTypes[] =
    {
        "H-bond", // definitions must conform to the ints (0 .. LastBondOrder)
        "Single",
        "Double",
        "Triple"
    };

    /**
     * Scratch state shared by all bonds: bondNormal is returned by calcBondNormal and overwritten
     * by the next call, and principalAxes and moments hold whatever the last cachePrincipalAxes
     * call stored, so painting two molecules at once would mix their axes.
     */
    private static Coordinates bondNormal = new Coordinates();
    private static Matrix4D principalAxes = new Matrix4D();
    private static double moments[] = new double[3];

    private Atom atom1, atom2;
    private int bondOrder;

    public Bond(Atom atom1, Atom atom2, int bondOrder,
                SelectionManagerScenery selectionManager)
    {
        super(selectionManager);
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.bondOrder = bondOrder;
    }

    public int getBondOrder()
    {
        return bondOrder;
    }

    public void setBondOrder(int bondOrder)
    {
        // Only a change that touches the hydrogen order re-registers the bond. Single to Double
        // just stores the value, while Single to HydrogenBond stores it and then removes and
        // re-adds the bond.
        if (bondOrder == Bond.HydrogenBond || this.bondOrder == Bond.HydrogenBond)
        {
            // The new order is stored before removeBond and addBond run, so the bond is re-added
            // with it already in place.
            this.bondOrder = bondOrder;

            // when a hydrogen bond is converted to or from another bond type, MoleculeGraph needs to be updated
            //
            if (selectionManager != null && selectionManager instanceof Molecule)
            {
                Molecule molecule = (Molecule)selectionManager;
                // removeBond also drops the bond from selectable scenery and rebuilds the graph
                // when autoUpdate is on. addBond puts the bond back at the end of the molecule's
                // bond list and into the graph.
                molecule.removeBond(this);
                molecule.addBond(this);
            }
        }
        else this.bondOrder = bondOrder;
    }

    public Atom getAtom1()
    {
        return atom1;
    }

    public Atom getAtom2()
    {
        return atom2;
    }

    /**
     * Midpoint of the two atoms' world positions, written into the inherited centroid object.
     * Every call returns that same object.
     */
    public Coordinates getCentroid()
    {
        Coordinates.add(atom1.vert_world, atom2.vert_world, centroid);
        Coordinates.mult(centroid, 0.5, centroid);
        return centroid;
    }

    /**
     * Same midpoint rule as getCentroid, but using the projected positions and the
     * projectedCentroid object.
     */
    public Coordinates getProjectedCentroid()
    {
        Coordinates.add(atom1.vert_projected, atom2.vert_projected, projectedCentroid);
        Coordinates.mult(projectedCentroid, 0.5, projectedCentroid);
        return projectedCentroid;
    }

    /**
     * Nothing is projected here; paint reads the atoms' world coordinates directly.
     */
    public void transform(Perspective perspective) {}

    public void paint(Graphics3D graphics3D)
    {
        // Element colors are looked up by each atom's symbol; color1 is passed for the atom1 end
        // and color2 for the atom2 end.
        Preferences preferences = Preferences.getInstance();
        int color1 = preferences.atomColors.get(atom1.atomProperties.symbol).getRGB();
        int color2 = preferences.atomColors.get(atom2.atomProperties.symbol).getRGB();
        double radius = preferences.bondSize;
        // offset is the center-to-center spacing of the side cylinders, each shifted by offset/2
        // along the normal. With bondSize 0.1, a double bond has radius 0.1 and its cylinders sit
        // at plus and minus 0.065 from the axis.
        double offset = 1.3 * radius;
        // Computed before the switch for every order; for a single bond it returns (1,0,0) at once
        // without a search.
        Coordinates normal = calcBondNormal();
        switch (bondOrder)
        {
            case HydrogenBond:
                // Hydrogen bonds ignore element colors and use half the bond radius.
                graphics3D.dashedCylinder(0xFF000000, 0xFFFFFFFF, (float)(radius*0.5), 0.2f,
                    (float)atom1.vert_world.x, (float)atom1.vert_world.y, (float)atom1.vert_world.z,
                    (float)atom2.vert_world.x, (float)atom2.vert_world.y, (float)atom2.vert_world.z);
                break;

            case SingleBond:
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)atom1.vert_world.x, (float)atom1.vert_world.y, (float)atom1.vert_world.z,
                            (float)atom2.vert_world.x, (float)atom2.vert_world.y, (float)atom2.vert_world.z);
                break;

            case DoubleBond:
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)(atom1.vert_world.x+normal.x*offset/2), (float)(atom1.vert_world.y+normal.y*offset/2), (float)(atom1.vert_world.z+normal.z*offset/2),
                            (float)(atom2.vert_world.x+normal.x*offset/2), (float)(atom2.vert_world.y+normal.y*offset/2), (float)(atom2.vert_world.z+normal.z*offset/2));
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)(atom1.vert_world.x-normal.x*offset/2), (float)(atom1.vert_world.y-normal.y*offset/2), (float)(atom1.vert_world.z-normal.z*offset/2),
                            (float)(atom2.vert_world.x-normal.x*offset/2), (float)(atom2.vert_world.y-normal.y*offset/2), (float)(atom2.vert_world.z-normal.z*offset/2));
                break;

            case TripleBond:
                // Three cylinders are fitted by thinning them and spreading them wider. With
                // bondSize 0.1 the radius becomes 0.08 and the offset 0.195, so the outer
                // cylinders sit at plus and minus 0.0975 around the central one.
                radius *= 0.8;
                offset *= 1.5;
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)atom1.vert_world.x, (float)atom1.vert_world.y, (float)atom1.vert_world.z,
                            (float)atom2.vert_world.x, (float)atom2.vert_world.y, (float)atom2.vert_world.z);
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)(atom1.vert_world.x+normal.x*offset/2), (float)(atom1.vert_world.y+normal.y*offset/2), (float)(atom1.vert_world.z+normal.z*offset/2),
                            (float)(atom2.vert_world.x+normal.x*offset/2), (float)(atom2.vert_world.y+normal.y*offset/2), (float)(atom2.vert_world.z+normal.z*offset/2));
                graphics3D.fillCylinder(color1, color2, -1, (float)radius,
                            (float)(atom1.vert_world.x-normal.x*offset/2), (float)(atom1.vert_world.y-normal.y*offset/2), (float)(atom1.vert_world.z-normal.z*offset/2),
                            (float)(atom2.vert_world.x-normal.x*offset/2), (float)(atom2.vert_world.y-normal.y*offset/2), (float)(atom2.vert_world.z-normal.z*offset/2));
                break;
        }
        // draw translucent selection box
        //
        if (isSelected() && indicateSelection())
        {
            // The overlay radius is 1.5 times the radius after any triple-bond scaling. With
            // bondSize 0.1 it is 0.15 for single and double bonds and 0.12 for a triple bond.
            int selectionColor = Graphics3D.getColixTranslucent(0xFF006666, true, 0.3f);
            graphics3D.fillCylinder(selectionColor, selectionColor, -1, (float)(1.5f*radius),
                                    (float)atom1.vert_world.x, (float)atom1.vert_world.y, (float)atom1.vert_world.z,
                                    (float)atom2.vert_world.x, (float)atom2.vert_world.y, (float)atom2.vert_world.z);
        }
  }

    /**
     * Calculate and save the principal axes for the selectionManager, outside the calling loop in
     * paint(), so we don't have to do this over and over again.
     */

    public static void cachePrincipalAxes(Molecule selectionManager)
    {
        // Fills the static moments and principalAxes from the molecule's inertia tensor.
        // calcBondNormal's fallback reads columns 0 and 1 of principalAxes.
        selectionManager.getPrincipalAxes(moments, principalAxes);
    }

    /**
     * Calculate the normal to the plane of the bond, defined by neighboring substituents or
     * failing that by the molecule's principal axes.
     */
    private Coordinates calcBondNormal()
    {
        // special case; easy
        //
        bondNormal.x = 1;
        // (1,0,0) is the default result: it is returned as is for single bonds, and by
        // doCalcBondNormal when the two atoms nearly coincide.
        bondNormal.y = 0;
        bondNormal.z = 0;
        if (bondOrder == SingleBond) return bondNormal;

        // calculate bonded neighbors (called substituents)
        //
        MoleculeGraph graph = ((Molecule)selectionManager).getGraph();
        Atom bonds[], substituent;
        int nbonds, i;
        // atom1's neighbors are searched first. The first neighbor other than atom2 whose angle at
        // atom1 is below 160 defines the plane. Nearly collinear neighbors are skipped because
        // they leave almost no component off the bond axis.
        bonds = graph.getSubstituents(atom1);
        nbonds = graph.getSubstituentCount(atom1);

        for (i=0; i<nbonds; i++)
        {
            substituent = bonds[ i ];
            if (substituent != atom2 &&
                EditUtil.getBondAngle(substituent, atom1, atom2) < 160)
            {
                return doCalcBondNormal(substituent, atom1, atom2);
            }
        }
        // Then atom2's neighbors are searched with the roles swapped, so atom2 is the vertex of
        // the angle.
        bonds = graph.getSubstituents(atom2);
        nbonds = graph.getSubstituentCount(atom2);
        for (i=0; i<nbonds; i++)
        {
            substituent = bonds[ i ];
            if (substituent != atom1 &&
                EditUtil.getBondAngle(substituent, atom2, atom1) < 160)
            {
                return doCalcBondNormal(substituent, atom2, atom1);
            }
        }
        // can't find substituents, so use the molecular axes
        //
        Coordinates   bondAxis = new Coordinates(atom2.vert_world.x - atom1.vert_world.x,
                                                 atom2.vert_world.y - atom1.vert_world.y,
                                                 atom2.vert_world.z - atom1.vert_world.z),

                    principalAxis = new Coordinates(principalAxes.matrix[ 0 ] [ 0 ],
                                                    principalAxes.matrix[ 1 ] [ 0 ],
                                                    principalAxes.matrix[ 2 ] [ 0 ]);


        // A sine below 0.1 means the bond is within about 5.7 degrees of parallel or antiparallel
        // to that axis. The cross product would then be tiny, so the second axis (column 1) is
        // used instead.
        if (Math.sin(Coordinates.angleBetween(bondAxis, principalAxis)) < .1)
        {
            // try the second principal axis
            //
            principalAxis.x = principalAxes.matrix[ 0 ] [ 1 ];
            principalAxis.y = principalAxes.matrix[ 1 ] [ 1 ];
            principalAxis.z = principalAxes.matrix[ 2 ] [ 1 ];
        }
        Coordinates.crossprod(bondAxis, principalAxis, bondNormal);
        // Unit length makes offset in paint an actual distance along the normal.
        bondNormal.unit();
        return bondNormal;
    }

    /**
     * Projects the substituent direction onto the plane perpendicular to the bond, n = v2 -
     * v1(v1·v2)/|v1|², then normalizes it, so the double-bond cylinders lie in the plane of the
     * substituent. Here atom1 is the vertex, which may be the bond's own atom2. For example, with
     * the vertex at the origin, the partner at (1,0,0) and the substituent at (1,1,0), v1·v2 = 1
     * and |v1|² = 1, so n = (0,1,0).
     */
    private Coordinates doCalcBondNormal(Atom substituent, Atom atom1, Atom atom2)
    {
        double bondAxis1[] = new double[ 3 ];

        bondAxis1[ 0 ] = atom2.vert_world.x - atom1.vert_world.x;
        bondAxis1[ 1 ] = atom2.vert_world.y - atom1.vert_world.y;
        bondAxis1[ 2 ] = atom2.vert_world.z - atom1.vert_world.z;

        double distanceSquared = (bondAxis1[ 0 ]*bondAxis1[ 0 ] +
                                  bondAxis1[ 1 ]*bondAxis1[ 1 ] +
                                  bondAxis1[ 2 ]*bondAxis1[ 2 ]);
        // A squared length below 0.01 means the atoms are less than 0.1 apart. The default (1,0,0)
        // set by calcBondNormal is returned untouched.
        if (distanceSquared < .01)
        {
            // atoms in same position; fail
            return bondNormal;
        }
        double bondAxis2[] = new double[ 3 ];
        bondAxis2[ 0 ] = substituent.vert_world.x - atom1.vert_world.x;
        bondAxis2[ 1 ] = substituent.vert_world.y - atom1.vert_world.y;
        bondAxis2[ 2 ] = substituent.vert_world.z - atom1.vert_world.z;

        // remove the component of the substituent direction along the bond axis

        double dotProduct = (bondAxis1[ 0 ]*bondAxis2[ 0 ] +
                             bondAxis1[ 1 ]*bondAxis2[ 1 ] +
                             bondAxis1[ 2 ]*bondAxis2[ 2 ]);

        bondNormal.x = bondAxis2[ 0 ] - (bondAxis1[ 0 ] * dotProduct / distanceSquared);

        bondNormal.y = bondAxis2[ 1 ] - (bondAxis1[ 1 ] * dotProduct / distanceSquared);

        bondNormal.z = bondAxis2[ 2 ] - (bondAxis1[ 2 ] * dotProduct / distanceSquared);

        bondNormal.unit();
        return bondNormal;
    }

}
