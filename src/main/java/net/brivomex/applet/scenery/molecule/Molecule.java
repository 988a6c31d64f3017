/*
 * Holds a molecule's atoms and bonds, keeps its MoleculeGraph and ZMatrixDescription in step with
 * edits, and acts as an observable scene node that draws itself. Atom edits set structureChanged
 * and notify observers, but bond edits do neither. The Z-matrix is rebuilt only while autoUpdate
 * is on, and for bond edits only when structureChanged is already set. Painting draws scan
 * highlights, caches principal axes for the bond normals, then draws bonds, then atoms; labels are
 * drawn from a z-sorted copy of the atom list. The principal axes come from a unit-mass inertia
 * tensor about the mean atom position, which also drives the degrees-of-freedom count.
 */
package net.brivomex.applet.scenery.molecule;

import java.util.ArrayList;
import java.util.Observer;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.misc.QuickSort;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.SelectionManagerScenery;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class Molecule extends SelectionManagerScenery
{
/**
 * Orders atoms by projected z, largest first, so labels of smaller-z atoms are painted later and
 * land on top; equal z compares as 0.
 */
static private QuickSort<Atom> zSort = new QuickSort<Atom>()
        {
            protected int compare(Atom a, Atom b)
            {
                if (a.vert_projected.z == b.vert_projected.z) return 0;
                return(a.vert_projected.z > b.vert_projected.z) ? -1 : 1;
            }
        };

    /**
     * atoms keeps insertion order, and zSortedAtoms holds the same atoms reordered in place by
     * paintLabel. addAtom and removeAtom change both lists together.
     */
    protected ArrayList<Atom>      atoms;
    private transient ArrayList<Atom> zSortedAtoms;
    protected ArrayList<Bond>      bonds;
    private transient MoleculeGraph graph;
    private ZMatrixDescription  zMatrix;
    /**
     * Set by atom additions and removals, and cleared only by reset or setStructureChanged;
     * preserveZMatrix returns its negation.
     */
    private transient boolean structureChanged;
    /**
     * autoUpdate gates the graph and Z-matrix rebuilds; autoNotifyObservers gates notifyObservers.
     */
    protected transient boolean autoUpdate;
    protected transient boolean autoNotifyObservers;
    protected transient boolean displayAtoms;

    public Molecule()
    {
        // The constructor relies on reset to create every list and helper.
        reset();
    }

    public void reset()
    {
        atoms = new ArrayList<Atom>(10);
        zSortedAtoms = new ArrayList<Atom>(10);
        bonds  = new ArrayList<Bond>(10);
        graph  = new MoleculeGraph(this);
        zMatrix = new ZMatrixDescription(this);
        displayAtoms = true;
        structureChanged = false;
        autoUpdate = true;
        autoNotifyObservers = true;
    }

    public ArrayList<Atom> getAtoms()
    {
        return atoms;
    }

    public ArrayList<Bond> getBonds()
    {
        return bonds;
    }

    public MoleculeGraph getGraph()
    {
        return graph;
    }

    public ZMatrixDescription getZMatrix()
    {
        return zMatrix;
    }

    public void setStructureChanged(boolean b)
    {
        structureChanged = b;
    }

    public boolean hasStructureChanged()
    {
        return structureChanged;
    }

    public boolean preserveZMatrix()
    {
        return !structureChanged;
    }

    /**
     * The Z-matrix update runs after structureChanged is set, and observers are notified last.
     */
    public Atom addAtom(Atom atom)
    {
        atoms.add(atom);
        zSortedAtoms.add(atom);
        graph.addAtom(atom);
        structureChanged = true;
        if (autoUpdate) zMatrix.update();
        notifyObservers();
        return atom;
    }

    public Atom addAtom(String symbol, double x, double y, double z)
    {
        Atom atom = new Atom(symbol, this);
        atom.vert_world.x = x;
        atom.vert_world.y = y;
        atom.vert_world.z = z;
        // The position is set before addAtom, so the graph, the Z-matrix update and the observers
        // all see the placed atom.
        return addAtom(atom);
    }

    /**
     * Linear scan of world distances: ties keep the earlier atom, and an empty molecule gives
     * null.
     */
    public Atom getAtomNearest(Coordinates coords)
    {
        int i = 0, size = atoms.size();
        if (size == 0) return null;
        Atom nearest = atoms.get(i++);
        double nearestDistance = nearest.vert_world.distanceFrom(coords);
        while (i < size)
        {
            Atom atom = atoms.get(i++);
            double distance = atom.vert_world.distanceFrom(coords);
            if (distance < nearestDistance)
            {
                nearest = atom;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Bonds are filtered over a clone because bonds is modified inside the loop. The graph is not
     * told about each removed bond; it is rebuilt by graph.update only when autoUpdate is on.
     */
    public void removeAtom(Atom atom)
    {
        atoms.remove(atom);
        zSortedAtoms.remove(atom);
        structureChanged = true;
        removeFromSelectableScenery(atom);

        // remove bonds connected to the removed atom
        //
        ArrayList<Bond> connectedBonds = (ArrayList<Bond>)bonds.clone();
        for (int i = 0; i < connectedBonds.size(); i++)
        {
            Bond bond = connectedBonds.get(i);
            if (bond.getAtom1() == atom || bond.getAtom2() == atom)
            {
                bonds.remove(bond);
                removeFromSelectableScenery(bond);
            }
        }
        if (autoUpdate)
        {
            graph.update();
            zMatrix.update();
        }
        notifyObservers();
    }

    /**
     * Swaps only the element properties and notifies; structureChanged, the graph and the Z-matrix
     * are not touched.
     */
    public void replaceAtom(Atom atom, String substituteSymbol)
    {
        atom.atomProperties = AtomProperties.getStockAtomProperties(substituteSymbol);
        notifyObservers();
    }

    /**
     * Always adds the bond to the graph. It neither sets structureChanged nor notifies observers.
     */
    public Bond addBond(Bond bond)
    {
        bonds.add(bond);
        graph.addBond(bond);
        if (!preserveZMatrix() && autoUpdate) zMatrix.update();
        return bond;
    }

    public Bond addBond(Atom atom1, Atom atom2, int bondOrder)
    {
        // The molecule is passed as the bond's selection manager, which Bond.setBondOrder and the
        // cast in calcBondNormal depend on.
        return addBond(new Bond(atom1, atom2, bondOrder, this));
    }

    public void removeBond(Bond bond)
    {
        bonds.remove(bond);
        removeFromSelectableScenery(bond);
        // With autoUpdate off, the graph is not rebuilt here.
        if (autoUpdate) graph.update();
        if (!preserveZMatrix() && autoUpdate) zMatrix.update();
    }

    /**
     * Matches either atom order and returns the first bond found, or null when none is found.
     */
    public Bond getBondBetween(Atom atom1, Atom atom2)
    {
        Bond bond;
        for (int i = 0; i < bonds.size(); i++)
        {
            bond = bonds.get(i);
            if ((bond.getAtom1() == atom1 || bond.getAtom2() == atom1) && (bond.getAtom1() == atom2 || bond.getAtom2() == atom2))
            {
                return bond;
            }
        }
        return null;
    }

    // returns the size of the molecule as determined by calculating the minimum
    // axis-aligned box that could contain the molecule.  returns the longest edge.
    //
    public double getExtent()
    {
        // Longest side of the bounding box. For atoms at (0,0,0), (2,1,0) and (1,3,1) the spans
        // are 2, 3 and 1, so the result is 3; an empty molecule gives 0.
        if (atoms.size() == 0) return 0;

        Atom atom = atoms.get(0);
        double minX, minY, minZ;
        minX = atom.vert_world.x;
        minY = atom.vert_world.y;
        minZ = atom.vert_world.z;
        double maxX, maxY, maxZ;
        maxX = minX;
        maxY = minY;
        maxZ = minZ;
        for (int i = 1; i < atoms.size(); i++)
        {
            atom = atoms.get(i);
            minX = Math.min(minX, atom.vert_world.x);
            minY = Math.min(minY, atom.vert_world.y);
            minZ = Math.min(minZ, atom.vert_world.z);
            maxX = Math.max(maxX, atom.vert_world.x);
            maxY = Math.max(maxY, atom.vert_world.y);
            maxZ = Math.max(maxZ, atom.vert_world.z);
        }
        return Math.max(Math.max(maxX - minX, maxY - minY), maxZ - minZ);
    }

    /**
     * Sets both flags together. Turning autoUpdate on only notifies observers; it does not run
     * graph.update or zMatrix.update for edits made while it was off.
     */
    public void setAutoUpdate(boolean autoUpdate)
    {
        this.autoUpdate = autoUpdate;
        autoNotifyObservers = autoUpdate;
        if (autoUpdate) notifyObservers();
    }

    public void setAutoNotifyObservers(boolean autoNotifyObservers)
    {
        this.autoNotifyObservers = autoNotifyObservers;
        if (autoNotifyObservers) notifyObservers();
    }

    public void setDisplayAtoms(boolean displayAtoms)
    {
        // atoms stay visible when there are no bonds to display
        //
        if (!displayAtoms && bonds.size() > 0)
            this.displayAtoms = false;
        else
            this.displayAtoms = true;
    }

    /**
     * Builds a fresh list on each call, atoms first and then bonds.
     */
    protected ArrayList<SelectableScenery> getSelectableScenery()
    {
        ArrayList<SelectableScenery> selectableScenery = new ArrayList<SelectableScenery>(atoms.size() + bonds.size());
        for (int i = 0; i < atoms.size(); i++)
        {
            selectableScenery.add(atoms.get(i));
        }
        for (int i = 0; i < bonds.size(); i++)
        {
            selectableScenery.add(bonds.get(i));
        }
        return selectableScenery;
    }


    /**
     * Bond.transform is empty, so only the atom loop has any effect.
     */
    public void transform(Perspective perspective)
    {
        int i;
        for (i = 0; i < atoms.size(); i++)
        {
            atoms.get(i).transform(perspective);
        }
        for (i = 0; i < bonds.size(); i++)
        {
            bonds.get(i).transform(perspective);
        }
    }

    /**
     * Mean of the atom centroids, written into the inherited centroid object; an empty molecule
     * gives the origin.
     */
    public Coordinates getCentroid()
    {
        centroid.x = 0;
        centroid.y = 0;
        centroid.z = 0;
        if (atoms.size() == 0) return centroid;
        for (int i = 0; i < atoms.size(); i++)
        {
            Coordinates.add(atoms.get(i).getCentroid(), centroid, centroid);
        }
        Coordinates.mult(centroid, 1.0 / atoms.size(), centroid);
        return centroid;
    }

    public Coordinates getProjectedCentroid()
    {
        projectedCentroid.x = 0;
        projectedCentroid.y = 0;
        projectedCentroid.z = 0;
        if (atoms.size() == 0) return projectedCentroid;
        for (int i = 0; i < atoms.size(); i++)
        {
            Coordinates.add(atoms.get(i).getProjectedCentroid(), projectedCentroid, projectedCentroid);
        }
        Coordinates.mult(projectedCentroid, 1.0 / atoms.size(), projectedCentroid);
        return projectedCentroid;
    }

    /**
     * Inertia tensor with unit mass per atom about the mean position: diagonals sum the squared
     * coordinates off each axis, and off-diagonals are negated cross products. diag then yields
     * the moments and the axis columns. For two atoms at (±1,0,0), xx = 0 and yy = zz = 2, so one
     * moment is zero.
     */
    public void getPrincipalAxes(double[] moments, Matrix4D matrixPrincipalAxes)
    {
        Matrix4D inertia = new Matrix4D();
        inertia.identity();
        double xx=0, xy=0, xz=0, yy=0, yz=0, zz=0;
        for (int i=0; i<atoms.size(); i++)
        {
            Atom a = atoms.get(i);
            double x, y, z;
            // getCentroid() is recomputed for each coordinate of each atom.
            x = a.getCentroid().x - getCentroid().x;
            y = a.getCentroid().y - getCentroid().y;
            z = a.getCentroid().z - getCentroid().z;
            xx += y*y + z*z;
            yy += z*z + x*x;
            zz += x*x + y*y;
            xy -= x*y;
            xz -= x*z;
            yz -= y*z;
        }
        inertia.matrix[0][0] = xx;
        inertia.matrix[0][1] = xy;
        inertia.matrix[0][2] = xz;
        inertia.matrix[1][0] = xy;
        inertia.matrix[1][1] = yy;
        inertia.matrix[1][2] = yz;
        inertia.matrix[2][0] = xz;
        inertia.matrix[2][1] = yz;
        inertia.matrix[2][2] = zz;
        inertia.diag(moments, matrixPrincipalAxes);
    }

    public int getTranslationalRotationalDOF()
    {
        // A single atom has only translation, giving 3. Three moments above 0.001 mean a nonlinear
        // body, giving 6; a zero moment means linear, giving 5, as with the two-atom example
        // above.
        if (getAtoms().size() == 1) return 3;
        double moments[] = new double[3];
        Matrix4D axes = new Matrix4D();
        getPrincipalAxes(moments, axes);
        if (moments[0] > .001 && moments[1] > .001 && moments[2] > .001)
            return 6;
        else return 5;
    }

    public void paint(Graphics3D graphics3D)
    {
        if (zMatrix.scanExists() && displayAtoms)
        {
            paintScannedCoordinate(graphics3D, zMatrix.getScannedCoordinate(), 0xFFFFA500);
        }
        if (zMatrix.scan2Exists() && displayAtoms)
        {
            paintScannedCoordinate(graphics3D, zMatrix.getScanned2Coordinate(), 0xFF00FF00);
        }
        // Must precede the bond loop, because Bond's normal fallback reads the axes cached here.
        Bond.cachePrincipalAxes(this);
        int i;
        for (i = 0; i < bonds.size(); i++)
        {
            bonds.get(i).paint(graphics3D);
        }
        if (displayAtoms)
        {
            for (i = 0; i < atoms.size(); i++)
            {
                atoms.get(i).paint(graphics3D);
            }
        }
    }

    /**
     * Draws a cylinder between each consecutive pair in the list at 1.2 times the bond size. Four
     * atoms give three segments; fewer than two atoms draw nothing.
     */
    private void paintScannedCoordinate(Graphics3D graphics3D, ArrayList<Atom> atoms, int color)
    {
        Preferences preferences = Preferences.getInstance();
        float radius = (float)(preferences.bondSize * 1.2);
        for (int i = 0; i < atoms.size()-1; i++)
        {
            Atom atom1 = atoms.get(i);
            Atom atom2 = atoms.get(i+1);
            graphics3D.fillCylinder(color, color, 0, radius,
                                     (float)atom1.vert_world.x, (float)atom1.vert_world.y, (float)atom1.vert_world.z,
                                     (float)atom2.vert_world.x, (float)atom2.vert_world.y, (float)atom2.vert_world.z);
        }
    }

    public void paintLabel(Graphics2D<?> g2D)
    {
        if (displayAtoms)
        {
            // Re-sorted on every call because projected z changes as the view changes.
            zSort.sort(zSortedAtoms);
            for (int i = 0; i < zSortedAtoms.size(); i++)
            {
                zSortedAtoms.get(i).paintLabel(g2D);
            }
        }
    }

    /**
     * Notifications are suppressed while autoNotifyObservers is false. setChanged is required
     * because java.util.Observable only notifies once its changed flag is set.
     */
    public void notifyObservers()
    {
        if (autoNotifyObservers)
        {
            super.setChanged();
            super.notifyObservers();
        }
    }

    public void addObserver(Observer observer)
    {
        super.addObserver(observer);
    }

}
