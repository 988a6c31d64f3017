/*
 * A Molecule filled once at construction by the reference UnitCell, which repeats the reference
 * molecule over the given a, b and c cell index ranges. Auto-update and notifications are then
 * switched off. Its paint draws only bonds and atoms, with no scan highlights, without caching
 * principal axes and without reflections.
 */
package net.brivomex.applet.scenery.molecule;

import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class SuperCell extends Molecule
{
    private int na_lo, na_hi;
    private int nb_lo, nb_hi;
    private int nc_lo, nc_hi;
    private boolean showRedundantEdgeAtoms;
    private boolean generateBonds;

    private static final double DISPLAY_SCALE_FACTOR = 1.0;

    public SuperCell(Molecule refMolecule, UnitCell refUnitCell,
                     int na_lo, int na_hi,
                     int nb_lo, int nb_hi,
                     int nc_lo, int nc_hi,
                     boolean showRedundantEdgeAtoms,
                     boolean generateBonds)
    {
        this.na_lo = na_lo;
        this.na_hi = na_hi;
        this.nb_lo = nb_lo;
        this.nb_hi = nb_hi;
        this.nc_lo = nc_lo;
        this.nc_hi = nc_hi;
        this.showRedundantEdgeAtoms = showRedundantEdgeAtoms;
        this.generateBonds = generateBonds;
        // Runs before generateSupercell, so no observers registered so far receive the
        // notifications raised while atoms are added.
        deleteObservers();
        refUnitCell.generateSupercell(refMolecule, this, false, na_lo, na_hi, nb_lo, nb_hi, nc_lo, nc_hi, showRedundantEdgeAtoms, generateBonds);
        // setAutoUpdate(false) also turns off notifications, so later edits neither rebuild the
        // graph or Z-matrix nor notify anyone.
        setAutoUpdate(false);  // supercell remains static
    }

    public int[] getBounds()
    {
        // Order is a low/high, b low/high, c low/high, in a new array each call.
        return new int[] {na_lo, na_hi, nb_lo, nb_hi, nc_lo, nc_hi};
    }

    public boolean getShowRedundantEdgeAtoms()
    {
        return showRedundantEdgeAtoms;
    }

    public boolean getGenerateBonds()
    {
        return generateBonds;
    }

    public void paint(Graphics3D graphics3D)
    {
        // temporarily scale atom and bond sizes solely for the superCell display
        //
        Preferences preferences = Preferences.getInstance();
        double tmpAtomSize  = preferences.atomSize;
        double tmpBondSize = preferences.bondSize;
        // With a factor of 1.0 the sizes are unchanged; the saved values are restored after
        // drawing.
        preferences.atomSize *= DISPLAY_SCALE_FACTOR;
        preferences.bondSize *= DISPLAY_SCALE_FACTOR;

        // Clearing the selection on each paint means isSelected is false during drawing, so no
        // selection overlay is drawn.
        deselectAll();          // clear the selection
        setIndicateSelection(true); // show highlighted

        float reflectivity = graphics3D.getReflectivity();
        graphics3D.setReflectivity(0);  // paint without reflections
        int i;
        // Bond.cachePrincipalAxes is not called here, so bond normals that fall back to principal
        // axes use whatever axes were cached last.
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
        // Restores the caller's reflectivity after both loops.
        graphics3D.setReflectivity(reflectivity);

        // reset atom and bond sizes
        //
        preferences.atomSize = tmpAtomSize;
        preferences.bondSize = tmpBondSize;
    }
}
