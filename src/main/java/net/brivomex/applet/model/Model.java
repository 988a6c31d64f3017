/*
 * Holds everything the viewer shows for one structure: a molecule and unit cell that always exist
 * after construction, an optional supercell, and optional overlays (dipole moment, vibrational
 * mode, partial charges, wavefunction, symmetry elements). The model observes the molecule and the
 * unit cell it is given. On any change it rebuilds the supercell from the current molecule and
 * unit cell, keeping the old supercell's bounds and flags, and then notifies its own observers. A
 * frame is drawn by calling transform with the current perspective, then paint and paintLabels,
 * each of which visits only the parts that are present.
 */
package net.brivomex.applet.model;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.molecule.SuperCell;
import net.brivomex.applet.scenery.properties.DipoleMoment;
import net.brivomex.applet.scenery.properties.PartialCharge;
import net.brivomex.applet.scenery.properties.VibrationalMode;
import net.brivomex.applet.scenery.properties.Wavefunction;
import net.brivomex.applet.scenery.symmetry.Element;
import net.brivomex.cubegen.CalculationProgress;
import net.brivomex.cubegen.WavefunctionRepresentation;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;
import net.brivomex.symmetry.PointGroup;

public class Model extends Observable implements Observer {
    private Molecule molecule = null;
    private UnitCell unitCell = null;
    private SuperCell superCell = null;

    private DipoleMoment dipoleMoment = null;
    private VibrationalMode vibrationalMode = null;
    private PartialCharge partialCharge = null;
    private ArrayList<Element> symmetryElements = null;
    /**
     * Only stored and returned here; transform and paint never read it, and Java serialization
     * skips it because it is transient.
     */
    private transient ArrayList<PointGroup> cachedPointGroups = null;

    private Wavefunction wavefunction = null;
    private String moleculeName = "";

    public Model() {
        this.molecule = new Molecule();
        unitCell = new UnitCell();

        molecule.addObserver(this); // lets changes in the children reach the Model's observers
        unitCell.addObserver(this);
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        // Registering makes later edits to this molecule call update, and the direct update call
        // rebuilds any supercell and notifies observers at once.
        molecule.addObserver(this);
        update(null, null);
    }

    public UnitCell getUnitCell() {
        return unitCell;
    }

    public void setUnitCell(UnitCell unitCell) {
        this.unitCell = unitCell;
        unitCell.addObserver(this);
        update(null, null);
    }

    public SuperCell getSuperCell() {
        return superCell;
    }

    public void setSuperCell(SuperCell superCell) {
        // Stores the supercell without observing it or notifying anyone; update replaces it
        // through this setter each time the molecule or unit cell changes.
        this.superCell = superCell;
    }

    public DipoleMoment getDipoleMoment() {
        return dipoleMoment;
    }

    public VibrationalMode getVibrationalMode() {
        return vibrationalMode;
    }

    public PartialCharge getPartialCharge() {
        return partialCharge;
    }

    public Wavefunction getWavefunction() {
        return wavefunction;
    }

    public ArrayList<Element> getSymmetryElements() {
        return symmetryElements;
    }

    /**
     * An empty string clears the dipole; other text is parsed against the molecule current at this
     * call, and a later setMolecule does not rebuild it.
     */
    public void setDipoleMoment(String data) {
        if ("".equals(data)) {
            dipoleMoment = null;
        } else {
            dipoleMoment = new DipoleMoment(data, molecule);
        }
    }

    public void setVibrationalMode(String data, double multiplier) {
        if ("".equals(data)) {
            vibrationalMode = null;
        } else {
            // The multiplier is handed to the vibrational mode unchanged; an empty string clears
            // the mode and ignores the multiplier.
            vibrationalMode = new VibrationalMode(data, molecule, multiplier);
        }
    }

    /**
     * Partial charges and atoms are shown as alternatives: setting charges hides the molecule's
     * atoms, and clearing them with an empty string shows the atoms again.
     */
    public void setPartialCharge(String data) {
        if ("".equals(data)) {
            partialCharge = null;
            molecule.setDisplayAtoms(true);
        } else {
            partialCharge = new PartialCharge(data, molecule);
            molecule.setDisplayAtoms(false);
        }
    }

    public void setWavefunction(WavefunctionRepresentation data) {
        setWavefunction(data, new CalculationProgress());
    }

    /**
     * A null representation clears the wavefunction; otherwise it is built from the data and
     * reports through the given progress object.
     */
    public void setWavefunction(WavefunctionRepresentation data, CalculationProgress calculationProgress) {
        if (data == null) {
            wavefunction = null;
        } else {
            wavefunction = new Wavefunction(data, calculationProgress);
        }
    }

    public void setWavefunction(Wavefunction waveFunction) {
        this.wavefunction = waveFunction;
    }

    /**
     * Resets the four overlays but leaves symmetry elements, the supercell and the cached point
     * groups alone; the cast is needed because a bare null matches both single-argument
     * setWavefunction overloads.
     */
    public void clearProperties() {
        setPartialCharge("");
        setDipoleMoment("");
        setVibrationalMode("", 1.0);
        setWavefunction((Wavefunction) null);
    }

    public void setSymmetryElements(ArrayList<Element> symmetryElements) {
        this.symmetryElements = symmetryElements;
    }

    public void setCachedPointGroups(ArrayList<PointGroup> cachedPointGroups) {
        this.cachedPointGroups = cachedPointGroups;
    }

    public ArrayList<PointGroup> getCachedPointGroups() {
        return cachedPointGroups;
    }

    public String getMoleculeName() {
        return moleculeName;
    }

    public void setMoleculeName(String moleculeName) {
        this.moleculeName = moleculeName;
    }


    /**
     * Projects every present part with the same perspective before painting; the molecule is not
     * null-checked, and the wavefunction is not given the perspective here.
     */
    public void transform(Perspective perspective) {
        molecule.transform(perspective);
        if (unitCell != null) {
            unitCell.transform(perspective);
        }
        if (superCell != null) {
            superCell.transform(perspective);
        }

        if (partialCharge != null) {
            partialCharge.transform(perspective);
        }

        if (dipoleMoment != null) {
            dipoleMoment.transform(perspective);
        }

        if (vibrationalMode != null) {
            vibrationalMode.transform(perspective);
        }

        if (symmetryElements != null) {
            for (int i = 0; i < symmetryElements.size(); i++) {
                symmetryElements.get(i).transform(perspective);
            }
        }
    }

    /**
     * Draws in a fixed order: molecule, unit cell, supercell, overlays, wavefunction slice,
     * isosurface, Miller plane, symmetry elements. The molecule, unit cell and isosurface also
     * depend on their Preferences switches, while the slice and the Miller plane use their own
     * display flags.
     */
    public void paint(Graphics3D g3d) {

        if (Preferences.getInstance().displayMolecule) {
            molecule.paint(g3d);
        }
        if (unitCell != null && Preferences.getInstance().displayUnitCell) {
            unitCell.paint(g3d);
        }
        if (superCell != null) {
            superCell.paint(g3d);
        }

        if (partialCharge != null) {
            partialCharge.paint(g3d);
        }
        if (dipoleMoment != null) {
            dipoleMoment.paint(g3d);
        }
        if (vibrationalMode != null) {
            vibrationalMode.paint(g3d);
        }

        if (wavefunction != null && wavefunction.getDisplaySlice()) {
            wavefunction.getSlice().paint(g3d);
        }

        if (wavefunction != null && Preferences.getInstance().displayIsosurface) {
            wavefunction.paint(g3d);
        }

        if (unitCell != null && unitCell.getMilerPlane() != null && unitCell.getDisplayMillerPlane()) {
            unitCell.getMilerPlane().paint(g3d);
        }

        if (symmetryElements != null) {
            for (int i = 0; i < symmetryElements.size(); i++) {
                symmetryElements.get(i).paint(g3d);
            }
        }
    }

    /**
     * Only the molecule, when displayed, partial charges and symmetry elements draw 2D labels;
     * other parts have none here.
     */
    public void paintLabels(Graphics2D<?> g2d) {
        if (Preferences.getInstance().displayMolecule) {
            molecule.paintLabel(g2d);
        }
        // TODO: isosurface labels?
        if (partialCharge != null) {
            partialCharge.paintLabel(g2d);
        }

        if (symmetryElements != null) {
            for (int i = 0; i < symmetryElements.size(); i++) {
                symmetryElements.get(i).paintLabel(g2d);
            }
        }
    }

    /**
     * Observable ignores notifyObservers unless setChanged was called first, so marking the change
     * here makes every call reach the observers.
     */
    @Override
    public void notifyObservers() {
        super.setChanged();
        super.notifyObservers();
    }

    @Override
    public void update(Observable o, Object arg) {
        // the model is observable and both its children (molecule and unitCell) are observable too
        // update supercell (with molecule and unitcell's new states included)
        if (unitCell != null && superCell != null) {
            // create a new supercell, based on the old one but with the current molecule
            // and unit cell:
            boolean showRedundantEdgeAtoms = superCell.getShowRedundantEdgeAtoms();
            boolean generateBonds = superCell.getGenerateBonds();
            // The six bounds of the old supercell are passed through in order, so a change to the
            // molecule or unit cell keeps the same extent, for example the same repeat ranges.
            SuperCell tempSuperCell = new SuperCell(molecule, unitCell, superCell.getBounds()[0], superCell.getBounds()[1], superCell.getBounds()[2], superCell.getBounds()[3], superCell.getBounds()[4], superCell.getBounds()[5], showRedundantEdgeAtoms, generateBonds);
            setSuperCell(tempSuperCell);
        }
        // either way, alert my own observers
        notifyObservers();
    }


}
