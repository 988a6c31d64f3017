/*
 * Abstract controller that carries out a molecule editor's commands on the model owned by a
 * MolViewInterface view: camera framing, undo and redo, selection edits, cleanup and molecular
 * mechanics, point-group detection and symmetrization, file loading and saving, and coordinate
 * animations. Most commands fetch the current molecule from the view's model and turn off its
 * automatic updates or observer notification around bulk changes. Some of them then ask the view
 * to rebuild and redraw. Point groups found by findPointGroup are cached in the model, and the
 * symmetrize methods reuse them. Animations build per-frame coordinate arrays and hand them to the
 * inner AnimationTimerDelegate, whose timerEvent is driven periodically; it writes each frame into
 * the atoms and calls the subclass's redrawOnUIThread.
 */
package net.brivomex.mobile.moledit.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.properties.VibrationalMode;
import net.brivomex.applet.scenery.symmetry.Element;
import net.brivomex.applet.translator.Translator;
import net.brivomex.applet.translator.XYZFormat;
import net.brivomex.applet.util.CleanupUtil;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.util.SerializationUtil;
import net.brivomex.applet.util.SymmetryUtil;
import net.brivomex.mechanics.main.Mechanics;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.misc.UndoBuffer;
import net.brivomex.mobile.moledit.view.OverlayViewHelper;
import net.brivomex.mobile.preferences.Preferences;
import net.brivomex.mobile.util.StringUtil;
import net.brivomex.symmetry.PointGroup;

/**
 * Every command dereferences molView, which this class never assigns, so a subclass has to set it
 * before any command runs; it must also implement redrawOnUIThread(String).
 */
public abstract class MolViewController {

    /**
     * Contract between controller and view: the controller reads the model, perspective and undo
     * buffer through it, and asks it to rebuildView and then drawView after a change.
     */
    public interface MolViewInterface {

        /**
         * Distance that find moves the observer along its z axis after centring, before the
         * extent-based distance is added.
         */
        static final double DEFAULT_OBSERVER_POSITION = 10.0;

        public Model getModel();

        public void setModel(Model model);

        public Molecule getDefaultFragment();

        public void setDefaultFragment(Molecule frag);

        public String getDefaultAtom();

        public void setDefaultAtom(String atom);

        public GLPerspective getPerspective();

        public void setPerspective(GLPerspective perspective);

        public UndoBuffer getUndoBuffer();

        public OverlayViewHelper.OverlayViewInterface getOverlayView();

        // functions
        public void reset();

        public void rebuildView();

        public void drawView();

    }

    // view
    protected MolViewInterface molView;
    /**
     * Last visibility applied by setShowSymmetryElements; it is stored even when the model has no
     * symmetry elements to update.
     */
    protected boolean showSymmetryElements = false;
    /**
     * When true, the cleanup commands call the selection variants in CleanupUtil, and the flag is
     * also passed as the last argument of cleanupGeometryMechanics.
     */
    protected boolean cleanupSelectionOnly = false;

    // animation
    protected final float TIMER_DELAY = (float) (1.0 / (60.0));
    /**
     * One delegate is shared by all animations; doAnimate cancels any running animation before
     * reusing it.
     */
    protected AnimationTimerDelegate animationTimerDelegate = new AnimationTimerDelegate();

    public MolViewController() {
    }

    public MolViewInterface getMolView() {
        return molView;
    }

    public void reset() {
        molView.reset();
    }

    /**
     * Frames the molecule: recentres on the centroid, moves the observer back, and, for shapes
     * that are not point-like, reorients the view along the principal axes and moves back further
     * by a distance based on the larger of the molecule's and the unit cell's extents.
     */
    public void find() {
        final GLPerspective perspective = molView.getPerspective();
        final Molecule mol = molView.getModel().getMolecule();
        final UnitCell cell = molView.getModel().getUnitCell();
        final double MOMENT_TOL = 0.001;
        final double NEAREST_DIST = 5;
        double dist;

        Coordinates centroid = mol.getCentroid();
        perspective.centerOn(centroid);
        perspective.translateObserver(0, 0, MolViewInterface.DEFAULT_OBSERVER_POSITION);
        // The distance is only used inside the orientation branch below; a single atom keeps just
        // the default observer offset.
        dist = Math.max(mol.getExtent(), cell.getExtent());
        // A landscape viewport scales the distance by its aspect ratio, e.g. extent 8 in a
        // 1200×600 viewport gives 16.
        if (perspective.getViewportWidth() > perspective.getViewportHeight()) {
            dist *= (double) perspective.getViewportWidth()
                    / perspective.getViewportHeight();
        }

        // move and rotate observer to be aligned along longest axis of molecule
        Matrix4D axes = new Matrix4D();
        double moments[] = new double[3];
        // Fills moments and the axis matrix; column 0 of axes.matrix pairs with moments[0] and
        // column 1 with moments[1].
        mol.getPrincipalAxes(moments, axes);

        // Orientation is changed only when the first two principal moments are non-negligible.
        // Single atoms keep just the recentred default view.
        if (moments[0] > MOMENT_TOL && moments[1] > MOMENT_TOL) {
            // top lies NEAREST_DIST (5) units from the centroid along the first axis column,
            // neg_dir is that axis reversed, and side_dir is the second column.
            Coordinates top = new Coordinates(centroid.x + NEAREST_DIST
                    * axes.matrix[0][0], centroid.y + NEAREST_DIST
                    * axes.matrix[1][0], centroid.z + NEAREST_DIST
                    * axes.matrix[2][0]);
            Coordinates neg_dir = new Coordinates(-axes.matrix[0][0],
                    -axes.matrix[1][0], -axes.matrix[2][0]);
            Coordinates side_dir = new Coordinates(axes.matrix[0][1],
                    axes.matrix[1][1], axes.matrix[2][1]);
            perspective.reset(centroid, top, neg_dir, side_dir, neg_dir);
            // The two translations add up, so with dist 16 the observer moves 10 + 16 = 26 units
            // along its z axis after the reset.
            perspective.translateObserver(0, 0, MolViewInterface.DEFAULT_OBSERVER_POSITION);
            perspective.translateObserver(0, 0, dist);

            // try to rotate molecule to be oriented better if vertical-looking
            if (perspective.getViewportWidth() < perspective
                    .getViewportHeight()) {
                // A portrait viewport gets a quarter turn (−π/2) with axis arguments (0,0,0) and
                // (0,0,1).
                perspective.rotateObserver(0, 0, 0, 0, 0, 1, -Math.PI / 2);
            }
        }
        molView.rebuildView();
        molView.drawView();
    }

    // -- Undo & Redo --------------------------------------------------

    public void undo() {
        // The selection-indication flag is read before the undo and put back afterwards, so
        // stepping through history does not change whether the selection is shown.
        boolean indicate_selection = molView.getModel().getMolecule()
                .getIndicateSelection();
        molView.getUndoBuffer().undo();
        molView.getModel().getMolecule()
                .setIndicateSelection(indicate_selection);
        molView.rebuildView();
        molView.drawView();
        // Observers are notified only after the view has been rebuilt and drawn from the restored
        // state.
        molView.getModel().getMolecule().notifyObservers();
    }

    public void redo() {
        // Same sequence as undo, with the buffer stepped forward instead.
        boolean indicate_selection = molView.getModel().getMolecule()
                .getIndicateSelection();
        molView.getUndoBuffer().redo();
        molView.getModel().getMolecule()
                .setIndicateSelection(indicate_selection);
        molView.rebuildView();
        molView.drawView();
        molView.getModel().getMolecule().notifyObservers();
    }

    // -- Molecule Editor Commands ---------------------------------------

    public void selectMolecule() {
        Molecule mol = molView.getModel().getMolecule();
        // Each selected atom grows the selection to what is attached to it in the molecule graph;
        // with no atoms selected only the redraw happens.
        ArrayList atom_list = mol.getSelection(Atom.class);
        MoleculeGraph molgr = mol.getGraph();
        for (int i = 0; i < atom_list.size(); i++) {
            Atom a = (Atom) atom_list.get(i);
            EditUtil.selectAttached(a, mol, molgr);
        }
        molView.rebuildView();
        molView.drawView();
    }

    /**
     * Removes every selected atom and bond, then rebuilds the graph once, and rebuilds the
     * Z-matrix too unless the molecule asks to preserve it.
     */
    public void deleteSelection() {
        Molecule mol = molView.getModel().getMolecule();

        // freeze molecule
        mol.setAutoUpdate(false);

        // remove scenery
        ArrayList selection = (ArrayList) mol.getSelection().clone();
        // The loop runs over a clone of the selection, so its indices stay fixed while atoms and
        // bonds are removed from the molecule.
        for (int i = 0; i < selection.size(); i++) {
            SelectableScenery child = (SelectableScenery) selection.get(i);
            // The two type checks are independent; an entry that is neither an Atom nor a Bond is
            // skipped.
            if (child instanceof Atom) {
                mol.removeAtom((Atom) child);
            }
            if (child instanceof Bond) {
                mol.removeBond((Bond) child);
            }
        }

        // unfreeze molecule
        mol.setAutoUpdate(true);
        mol.getGraph().update();
        if (!mol.preserveZMatrix()) {
            mol.getZMatrix().update();
        }
        molView.rebuildView();
        molView.drawView();
    }

    public void invertChiralCenter() {
        Molecule mol = molView.getModel().getMolecule();
        ArrayList sel = mol.getSelection(Atom.class);
        MoleculeGraph molgr = mol.getGraph();
        // Only the first selected atom is inverted; with no atom selected nothing changes and no
        // redraw is requested.
        if (sel.size() > 0) {
            Atom a = (Atom) sel.get(0);
            EditUtil.invertChiralCenter(a, molgr);
            molView.rebuildView();
            molView.drawView();
        }
    }
    
    // -- Molecular Mechanics ---------------------------------------------

    public void cleanupAddH() {
        // Unlike the editing commands above, none of the cleanup commands rebuild or redraw the
        // view themselves.
        Molecule mol = molView.getModel().getMolecule();
        mol.setAutoUpdate(false);
        if (cleanupSelectionOnly)
            CleanupUtil.cleanupAddHSelection(mol, mol.getSelection(Atom.class));
        else
            CleanupUtil.cleanupAddH(mol);
        mol.setAutoUpdate(true);
        // update ZMatrix
        mol.getZMatrix().update();
    }

    public void cleanupHybridization() {
        Molecule mol = molView.getModel().getMolecule();
        // Only observer notification is suspended here; automatic updates stay on and the Z-matrix
        // is not refreshed.
        mol.setAutoNotifyObservers(false);
        if (cleanupSelectionOnly)
            CleanupUtil.cleanupHybridizationSelection(mol, mol.getSelection(Atom.class));
        else
            CleanupUtil.cleanupHybridization(mol);
        mol.setAutoNotifyObservers(true);
    }

    public boolean shouldUseMechanics() {
        Molecule mol = molView.getModel().getMolecule();
        return CleanupUtil.shouldUseMechanics(mol);
    }

    /**
     * Returns mechanics results only when the mechanics path ran, otherwise null; selection-only
     * cleanup never uses mechanics.
     */
    public Mechanics.MechanicsResults cleanupGeometry() {
        Molecule mol = molView.getModel().getMolecule();
        mol.setAutoNotifyObservers(false);
        Mechanics.MechanicsResults results = null;
        if (cleanupSelectionOnly)
            CleanupUtil.cleanupGeometrySelection(mol, mol.getSelection(Atom.class));
        else if (shouldUseMechanics()) {
            // This branch is reached only when cleanupSelectionOnly is false, so the last argument
            // is always false here.
            results = CleanupUtil.cleanupGeometryMechanics(mol, true,
                    false,
                    false,
                    cleanupSelectionOnly);
        } else
            CleanupUtil.cleanupGeometry(mol);
        mol.setAutoNotifyObservers(true);
        return results;
    }

    /**
     * Runs hydrogen addition, hybridization and geometry cleanup in that order, on the selection
     * or on the whole molecule, returning mechanics results only for the whole-molecule mechanics
     * path and null otherwise.
     */
    public Mechanics.MechanicsResults cleanupComprehensive() {
        Molecule mol = molView.getModel().getMolecule();

        mol.setAutoUpdate(false);
        Mechanics.MechanicsResults results = null;

        if (cleanupSelectionOnly) {
            ArrayList selectedAtoms = mol.getSelection(Atom.class);
            CleanupUtil.cleanupAddHSelection(mol, selectedAtoms);
            CleanupUtil.cleanupHybridizationSelection(mol, selectedAtoms);
            CleanupUtil.cleanupGeometrySelection(mol, selectedAtoms);
        } else {
            CleanupUtil.cleanupAddH(mol);
            CleanupUtil.cleanupHybridization(mol);
            if (shouldUseMechanics()) {
                // The Z-matrix is refreshed before mechanics runs, because automatic updates are
                // off while hydrogens and hybridization changed the structure.
                mol.getZMatrix().update();
                results = CleanupUtil.cleanupGeometryMechanics(mol, true,
                        false,
                        true,
                        cleanupSelectionOnly);
                if (Preferences.getInstance().symmetrizeAfterMechanics) {
                    // Clearing the cached point groups forces symmetrizeMoleculeIfNearlySymmetric
                    // to search again on the optimized geometry instead of reusing groups from
                    // before optimization.
                    molView.getModel().setCachedPointGroups(null);
                    symmetrizeMoleculeIfNearlySymmetric();
                }
            } else
                CleanupUtil.cleanupGeometry(mol);
        }
        mol.setAutoUpdate(true);
        // A final Z-matrix refresh follows in every branch, after automatic updates are restored.
        mol.getZMatrix().update();

        return results;
    }

    
    /**
     * Unlike cleanupComprehensive, mechanics always runs here, also in selection mode, with
     * optimizeTorsions passed through as the second flag and the third flag set.
     */
    public Mechanics.MechanicsResults cleanupComprehensiveMechanics(boolean optimizeTorsions) {
        Molecule mol = molView.getModel().getMolecule();

        mol.setAutoUpdate(false);
        if (cleanupSelectionOnly) {
            ArrayList selectedAtoms = mol.getSelection(Atom.class);
            CleanupUtil.cleanupAddHSelection(mol, selectedAtoms);
            CleanupUtil.cleanupHybridizationSelection(mol, selectedAtoms);
        } else {
            CleanupUtil.cleanupAddH(mol);
            CleanupUtil.cleanupHybridization(mol);
        }
        mol.getZMatrix().update();
        Mechanics.MechanicsResults results = CleanupUtil.cleanupGeometryMechanics(mol, true,
                optimizeTorsions,
                true,
                cleanupSelectionOnly);
        // Same optional symmetrization as in cleanupComprehensive; the cache is cleared so the
        // search uses the optimized coordinates.
        if (Preferences.getInstance().symmetrizeAfterMechanics) {
            molView.getModel().setCachedPointGroups(null);
            symmetrizeMoleculeIfNearlySymmetric();
        }
        // No Z-matrix refresh follows the mechanics step here, unlike cleanupComprehensive.
        mol.setAutoUpdate(true);
        return results;
    }
    
    public Mechanics.MechanicsResults mechanicsEnergy() {
        Molecule mol = molView.getModel().getMolecule();
        // The only call here that passes false as the first flag; updates and notifications are
        // not suspended.
        return CleanupUtil.cleanupGeometryMechanics(mol, false,
                false,
                false,
                false);
    }
    
    /**
     * Runs mechanics regardless of shouldUseMechanics, with both automatic updates and
     * notifications suspended and restored in reverse order.
     */
    public Mechanics.MechanicsResults cleanupGeometryMechanics() {
        Molecule mol = molView.getModel().getMolecule();

        mol.setAutoUpdate(false);
        mol.setAutoNotifyObservers(false);

        Mechanics.MechanicsResults results = CleanupUtil.cleanupGeometryMechanics(mol, true,
                false,
                false,
                cleanupSelectionOnly);
        mol.setAutoNotifyObservers(true);
        mol.setAutoUpdate(true);
        return results;
    }

    public void generateBonds() {
        Molecule mol = molView.getModel().getMolecule();
        // Bonds are generated with automatic updates off, then the Z-matrix is rebuilt once to
        // match the new bonds.
        mol.setAutoUpdate(false);
        CleanupUtil.generateBonds(mol);
        mol.setAutoUpdate(true);
        mol.getZMatrix().update();
    }

    // -- Selection commands ---------------------------------------------

    public boolean getCleanupSelectionOnly() {
        return cleanupSelectionOnly;
    }

    public void setCleanupSelectionOnly(boolean value) {
        cleanupSelectionOnly = value;
    }

    public boolean getShowSymmetryElements() {
        return showSymmetryElements;
    }

    /**
     * With no symmetry elements in the model the flag is still stored, but the view is neither
     * rebuilt nor redrawn.
     */
    public void setShowSymmetryElements(boolean value) {
        showSymmetryElements = value;
        ArrayList<Element> elements = molView.getModel().getSymmetryElements();
        if (elements == null) {
            return;
        }
        Iterator<Element> it = elements.iterator();
        while (it.hasNext()) {
            Element e = it.next();
            e.setVisible(value);
        }
        // Element sizes are refreshed before the rebuild so newly visible elements match the
        // current molecule size.
        updateSymmetryGirth();
        molView.rebuildView();
        molView.drawView();
    }

    /**
     * Scales every symmetry element to 0.75 of the molecule's extent, e.g. extent 6 gives a size
     * factor of 4.5; does nothing when the model has no elements.
     */
    public void updateSymmetryGirth() {
        ArrayList<Element> elements = molView.getModel().getSymmetryElements();
        if (elements == null) {
            return;
        }
        double scale = molView.getModel().getMolecule().getExtent();
        Iterator<Element> it = elements.iterator();
        while (it.hasNext()) {
            Element e = it.next();
            e.setSizeFactor(scale * 0.75);
        }
    }

    // -- Symmetry commands ---------------------------------------------

    public String findPointGroup() {
        Model model = molView.getModel();
        Molecule mol = model.getMolecule();
        if (mol.getAtoms().size() > 0) {
            // The search uses a tolerance of 0.1; the first group in the result is taken as the
            // main one.
            ArrayList<PointGroup> groups = SymmetryUtil.findPointGroups(mol, 0.1);
            if (groups == null) {
                // With no groups found the cache is cleared and an empty name is returned; the
                // stored symmetry elements are left as they were.
                model.setCachedPointGroups(null);
                return "";
            }
            PointGroup main = groups.get(0);
            // Both the cached groups and the displayed symmetry elements come from this same
            // result, so symmetrizeMolecule can later reuse it without searching again.
            model.setCachedPointGroups(groups);
            model.setSymmetryElements(SymmetryUtil
                    .getSymmetryElements(groups.get(0)));
            // The infinity token in the group name is shown as the ∞ sign, e.g. C_infinity_v
            // becomes C∞v.
            String s = main.getName().replace("_infinity_", "\u221e");
            // Any group whose distance exceeds 1e-6 is labelled approximate; an empty molecule
            // returns "" without touching the cache.
            if (main.getDistance() > 1.e-6) {
                s += " (approx.)";
            }
            return s;
        } else {
            return "";
        }
    }

    /**
     * Moves atoms onto the symmetry of pg within the tolerance equiv, then notifies observers; the
     * view is not redrawn here.
     */
    public void symmetrizeMolecule(PointGroup pg, double equiv) {
        Molecule mol = molView.getModel().getMolecule();
        SymmetryUtil.symmetrizeMolecule(mol, pg, equiv);
        mol.notifyObservers();
    }

    public String symmetrizeMolecule() throws RuntimeException {
        Model model = molView.getModel();
        Molecule mol = model.getMolecule();
        if (mol.getAtoms().size() > 0) {
            // Reuses the cached groups when present, so a result from an earlier findPointGroup
            // call is applied without a new search.
            ArrayList<PointGroup> groups = model.getCachedPointGroups();
            if (groups == null) {
                findPointGroup();
                groups = model.getCachedPointGroups();
            }
            PointGroup main = groups.get(0);
            double equiv = 0.1;
            // The main group is always applied, with the same 0.1 tolerance the search uses, and
            // its raw name (without the ∞ replacement) is returned.
            symmetrizeMolecule(main, equiv);
            return main.getName();
        } else {
            return "";
        }
    }

    public String symmetrizeMoleculeIfNearlySymmetric() throws RuntimeException {
        Model model = molView.getModel();
        Molecule mol = model.getMolecule();
        if (mol.getAtoms().size() > 0) {
            ArrayList<PointGroup> groups = model.getCachedPointGroups();
            if (groups == null) {
                findPointGroup();
                groups = model.getCachedPointGroups();
            }
            PointGroup main = groups.get(0);
            double equiv = 0.1;
            // Symmetrizes only when the main group is within 0.005, e.g. a distance of 0.003 moves
            // the atoms while 0.02 leaves them; the group name is returned either way.
            if (main.getDistance() < 0.005) {
                symmetrizeMolecule(main, equiv);
            }
            return main.getName();
        } else {
            return "";
        }
    }

    // -- File I/O commands --------------------------------------------

    public boolean saveToFile(String absoluteFileName) {
        FileOutputStream ostr = null;
        try {
            ostr = new FileOutputStream(absoluteFileName);
            ostr.write(SerializationUtil.modelToByteBuffer(molView.getModel(),
                    molView.getPerspective()).array());
            ostr.close();
            return true;
        } catch (IOException e) {
            System.out.println(e.toString());
            return false;
        } finally {
            // Closes the stream when an exception skipped the first close; closing an already
            // closed FileOutputStream has no effect.
            if (ostr != null) {
                try {
                    ostr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Text export through a Translator; any exception is printed and reported as false, and the
     * writer is neither flushed nor closed here.
     */
    public boolean saveToWriter(Writer writer, Translator translator) {
        try {
            translator.save(writer, molView.getModel());
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    public boolean saveToFile(String absoluteFileName, Translator translator) {
        try {
            FileWriter writer = new FileWriter(absoluteFileName);
            return saveToWriter(writer, translator);
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Reads the whole file into a byte array sized from the file length and replaces the view's
     * model with the one decoded from it.
     */
    public boolean loadFromFile(String absoluteFileName) {
        FileInputStream istr = null;
        try {
            File file = new File(absoluteFileName);
            byte buffer[] = new byte[(int) file.length()];
            istr = new FileInputStream(file);
            istr.read(buffer);
            istr.close();
            Model model = SerializationUtil.byteBufferToModel(ByteBuffer
                    .wrap(buffer));
            // Unlike loadFromReader, this hands the view a new Model object rather than filling
            // the existing one.
            molView.setModel(model);
            return true;
        } catch (IOException e) {
            System.out.println(e.toString());
            return false;
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean loadFromReader(Reader reader, Translator translator) {
        try {
            // The translator loads into the model the view already holds, so its existing object
            // identity is kept.
            translator.load(reader, molView.getModel());
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    public boolean loadFromFile(String absoluteFileName, Translator translator) {
        try {
            FileReader reader = new FileReader(absoluteFileName);
            return loadFromReader(reader, translator);
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Lets format text held in memory go through the same translator path as files.
     */
    public boolean loadFromString(String str, Translator translator) {
        StringReader reader = new StringReader(str);
        return loadFromReader(reader, translator);
    }

    // -- animation commands --------------------------------------------

    // -- animation with nframe copies of the coordinates (atom positions)
    // given as XYZ blocks in the text, separated by blank lines; a block
    // may start with a '!' caption line
    public void animateGeometrySequence(String text, int loop, int fps) {
        float delay = (float) (1.0 / fps);

        int i;
        int nat, iframe, nframe;
        Atom[] atoms;
        double coordinates[][];
        String[] captions;
        ArrayList<String> list;
        Molecule mol;

        Model model = molView.getModel();
        mol = model.getMolecule();
        // Every frame must contain exactly as many atoms as the molecule on screen, since the
        // coordinates are written back atom by atom in list order.
        nat = mol.getAtoms().size();
        atoms = new Atom[nat];

        text = text.trim();

        String lineSeparator = StringUtil.getInstance().getLineSeparator();
        // split by two platform line separators in a row
        // or by two newlines in a row
        if (text.contains(lineSeparator)) {
            // first check for line separator
            list = FormatUtil.split(text, lineSeparator + lineSeparator);
        } else {
            // and then grep text in case the newlines are different
            list = FormatUtil.split(text, "\n\n");
        }

        // One frame per block, so three blocks separated by blank lines give nframe 3.
        nframe = list.size();

        captions = new String[nframe];
        coordinates = new double[nframe][3 * nat];
        // Frames are parsed into a separate Model, so the displayed atoms are not altered until
        // the animation writes coordinates into them.
        model = new Model();
        XYZFormat xyzFormat = new XYZFormat();
        // load nframe XYZ formats separately from iterable list
        for (iframe = 0; iframe < nframe; iframe++) {
            String s = list.get(iframe);
            StringReader reader = new StringReader(s);
            BufferedReader bReader = new BufferedReader(reader);
            try {
                // One character is peeked: after a '!' the rest of that line becomes the caption,
                // otherwise the reader is reset so the XYZ parser sees the whole block and the
                // caption becomes e.g. "Frame 2/5".
                bReader.mark(1);
                if (bReader.read() == '!') {
                    captions[iframe] = bReader.readLine();
                } else {
                    captions[iframe] = "Frame " + (iframe + 1) + "/" + nframe;
                    bReader.reset();
                }
                
            } catch (IOException e) {
                // A failure while reading the caption is only printed; parsing of the block still
                // goes ahead.
                System.out.println(e.toString());
            }
            try {
                xyzFormat.load(bReader, model);
            } catch (IOException e) {
                System.out.println(e.toString());
                // A parse failure or an atom-count mismatch in any frame ends the method without
                // starting an animation.
                return;
            }
            if (model.getMolecule().getAtoms().size() != nat) {
                System.out.println("Frame " + (iframe + 1) + " atom count differs");
                return;
            }
            // Coordinates are stored flat, three per atom, so atom 2 occupies indices 6, 7 and 8
            // of its frame row.
            model.getMolecule().getAtoms().toArray(atoms);
            for (i = 0; i < nat; i++) {
                coordinates[iframe][3 * i + 0] = atoms[i].vert_world.x;
                coordinates[iframe][3 * i + 1] = atoms[i].vert_world.y;
                coordinates[iframe][3 * i + 2] = atoms[i].vert_world.z;
            }
        }
        this.doAnimate(coordinates, captions, nframe, delay, loop);
    }

    // -- animation with 20 copies of the coordinates (atom positions)
    // transformed
    // with a given eigenvector and its frequency from a normal mode analysis
    public void animateVibrationalMode(String vectors, int mode, double freq,
            double scaleFactor, int fps) {
        double coef;
        float delay = (float) (1f / ((double) fps));
        int nframe = 20;
        int nat, iatom, iframe;
        double[][] coordinates;
        String caption = "Vibrational Mode " + mode + " - "
                + FormatUtil.formatDecimal(freq, 1) + " cm-1";

        // parse eigenvector data of the mode
        Molecule mol = molView.getModel().getMolecule();
        // The vector text is parsed against the molecule with the given scale; the loop below
        // reads one displacement per atom, in atom-list order.
        VibrationalMode nm = new VibrationalMode(vectors, mol, scaleFactor);
        ArrayList<Coordinates> eig = nm.getVectors();

        ArrayList<Atom> alist = mol.getAtoms();
        nat = alist.size();
        Atom[] acarray = new Atom[nat];
        alist.toArray(acarray);

        double[] save_coordinates;
        // Current positions are the rest geometry that every frame is offset from.
        save_coordinates = new double[3 * nat];
        for (iatom = 0; iatom < nat; iatom++) {
            save_coordinates[3 * iatom + 0] = acarray[iatom].vert_world.x;
            save_coordinates[3 * iatom + 1] = acarray[iatom].vert_world.y;
            save_coordinates[3 * iatom + 2] = acarray[iatom].vert_world.z;
        }

        // move the molecule back and forth to display the mode
        coordinates = new double[nframe][3 * nat];
        for (iframe = 0; iframe < nframe; iframe++) {
            // The coefficient runs from 0.5 at frame 0 through about 0 midway to −0.5 at frame 19,
            // since cos(19π/19) = −1.
            coef = 0.5 * Math
                    .cos((double) iframe * Math.PI / (double) (nframe - 1));
            for (iatom = 0; iatom < nat; iatom++) {
                Coordinates cv = eig.get(iatom);
                coordinates[iframe][3 * iatom + 0] = save_coordinates[3
                        * iatom + 0]
                        + coef * cv.x;
                coordinates[iframe][3 * iatom + 1] = save_coordinates[3
                        * iatom + 1]
                        + coef * cv.y;
                coordinates[iframe][3 * iatom + 2] = save_coordinates[3
                        * iatom + 2]
                        + coef * cv.z;
            }
        }
        // Loop mode 2 makes the motion swing from +0.5 to −0.5 of the displacement and back.
        this.doAnimate(coordinates, caption, nframe, delay, 2);
    }

    // animation with only one string to put around for each of the frames
    // loop is used to determine given mode
    // 0: play forwards once and stop on the last frame
    // 1: play forwards repeatedly, pausing a second between passes
    // 2: oscillate back and forth
    protected void doAnimate(double[][] coordinates, String caption,
            int numframes, float delay, int loop) {
        // Every frame gets the same caption, which redrawOnUIThread shows for each tick.
        String[] captions = new String[numframes];
        for (int i = 0; i < numframes; i++)
            captions[i] = caption;
        doAnimate(coordinates, captions, numframes, delay, loop);
    }

    // -- actual method to run the animation
    protected void doAnimate(double coordinates[][], String captions[],
            int nframe, float delay, int loop) {
        // Cancelling first puts the atoms back at their saved positions, so the delegate captures
        // the real geometry, not a frame from the previous animation, as its originals.
        if (animationTimerDelegate.isAnimating) {
            cancelAnimation();
        }
        animationTimerDelegate.initAnimation(
                molView.getModel().getMolecule(), coordinates, captions,
                nframe, loop, delay);
    }

    // -- cancel, stop(rewind), and pause animation
    public void cancelAnimation() {
        if (!isAnimating())
            return;
        animationTimerDelegate.isAnimating = false;
        animationTimerDelegate.animationCanceled = true;
        animationTimerDelegate.resetOriginalCoordinates();
        redrawOnUIThread();
    }

    /**
     * Unlike cancelAnimation, isAnimating stays true, so resume plays again from frame 0 with the
     * original coordinates shown meanwhile.
     */
    public void stopAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        animationTimerDelegate.animationPaused = true;
        animationTimerDelegate.animationCurrentFrame = 0;
        animationTimerDelegate.resetOriginalCoordinates();
        redrawOnUIThread();
    }

    public void rewindAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        // The stepped flag makes the next timer tick draw frame 0 even though the animation is
        // paused.
        pauseAnimation();
        animationTimerDelegate.animationCurrentFrame = 0;
        animationTimerDelegate.animationStepped = true;
    }

    public void pauseAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        animationTimerDelegate.animationPaused = true;
    }

    public void resumeAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        animationTimerDelegate.animationPaused = false;
        // Resuming from the last frame, as left by loop mode 0, restarts playback from frame 0.
        if (animationTimerDelegate.animationCurrentFrame == animationTimerDelegate.nframe - 1)
            animationTimerDelegate.animationCurrentFrame = 0;
    }

    public void stepForwardAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        pauseAnimation();
        // The frame counter stops at nframe − 1; the stepped flag makes the next tick draw that
        // frame without advancing.
        if (animationTimerDelegate.animationCurrentFrame < animationTimerDelegate.nframe - 1)
            animationTimerDelegate.animationCurrentFrame++;
        animationTimerDelegate.animationStepped = true;
    }

    public void stepBackwardAnimation() {
        if (!animationTimerDelegate.isAnimating)
            return;
        pauseAnimation();
        // The counter stops at 0; the next tick draws the frame without moving on.
        if (animationTimerDelegate.animationCurrentFrame > 0)
            animationTimerDelegate.animationCurrentFrame--;
        animationTimerDelegate.animationStepped = true;
    }

    public void setAnimationFrame(int frame) {
        if (!animationTimerDelegate.isAnimating)
            return;
        pauseAnimation();
        // The frame is used directly as a counter and becomes an index into the coordinates
        // (reversed when playing backwards), so it must lie between 0 and nframe − 1.
        animationTimerDelegate.animationCurrentFrame = frame;
        animationTimerDelegate.animationStepped = true;
    }

    // -- get animation state
    public boolean isAnimationPlaying() {
        // Playing means an animation exists and is not paused; a stopped or stepped animation
        // counts as not playing.
        if (animationTimerDelegate == null) {
            return false;
        }
        return (!animationTimerDelegate.animationPaused)
                && animationTimerDelegate.isAnimating;
    }

    public boolean isAnimating() {
        return animationTimerDelegate.isAnimating;
    }

    public boolean isRecordingFinished() {
        // Becomes true once a full pass finishes as defined by the loop mode, and is reset by
        // initAnimation.
        return animationTimerDelegate.recordingFinished;
    }

    // -- draw on threads
    protected void redrawOnUIThread() {
        redrawOnUIThread("");
    }

    /**
     * Called with the caption of each drawn frame from timerEvent, and with an empty title from
     * cancel and stop.
     */
    protected abstract void redrawOnUIThread(String title);
    
    // -- animation timer described by an atoms and coordinate arrays
    public class AnimationTimerDelegate {
        private boolean isAnimating = false;
        private boolean animationCanceled;
        private boolean animationPaused;
        /**
         * Set by the control methods so the next tick draws the current frame while paused, then
         * cleared without advancing.
         */
        private boolean animationStepped;
        private boolean recordingFinished;
        private boolean animationForward;
        private float animationDelay;
        private int animationCurrentFrame;
        /**
         * nskip is the number of timer ticks per frame and iskip counts ticks.
         */
        private int nframe, iskip, nskip;
        private int natom, loop;
        /**
         * Live Atom objects of the animated molecule; their world coordinates are overwritten on
         * every drawn frame.
         */
        private Atom[] atoms;
        private double[][] coordinates;
        /**
         * Positions at start, three per atom, restored by resetOriginalCoordinates.
         */
        private double[] orig_coordinates;
        private String[] captions;
        private boolean doPause = false;

        protected AnimationTimerDelegate() {
        }

        // -- start animation
        public void initAnimation(Molecule mol, double coordinates[][],
                String captions[], int nframe, int loop, float animationDelay) {
            int i;
            // isAnimating stays false while the fields are replaced and is set true only after all
            // of them are ready.
            isAnimating = false;
            ArrayList<Atom> alist = mol.getAtoms();
            // Each coordinates row must hold 3 × natom values for the atom count captured here.
            atoms = new Atom[natom = alist.size()];
            alist.toArray(atoms);

            // copy array references
            this.coordinates = coordinates;
            // The arrays are kept by reference, not copied.
            this.captions = captions;
            this.nframe = nframe;
            this.loop = loop;

            // save coordinates
            orig_coordinates = new double[3 * natom];
            // The current geometry is saved before any frame is written, so stop and cancel can
            // restore it.
            for (i = 0; i < natom; i++) {
                orig_coordinates[3 * i + 0] = atoms[i].vert_world.x;
                orig_coordinates[3 * i + 1] = atoms[i].vert_world.y;
                orig_coordinates[3 * i + 2] = atoms[i].vert_world.z;
            }

            // a negative delay plays the frames backwards
            animationForward = (animationDelay < 0f) ? false : true;
            // The absolute delay is kept; the direction lives in animationForward.
            if (animationDelay < 0f)
                animationDelay = -animationDelay;
            this.animationDelay = animationDelay;

            // reset animation state
            animationCurrentFrame = 0;
            animationCanceled = false;
            animationPaused = false;
            animationStepped = false;
            recordingFinished = false;
            // With TIMER_DELAY 1/60 s, fps 30 gives delay 1/30 s and nskip 2, fps 60 gives 1, and
            // fps 200 rounds 0.3 to 0 so every tick draws.
            nskip = Math.round(animationDelay / TIMER_DELAY);
            iskip = 0;
            doPause = false;
            isAnimating = true;
        }

        /**
         * Restores the positions saved at initAnimation into the atoms captured then, whatever
         * molecule the view holds now.
         */
        public void resetOriginalCoordinates() {
            for (int i = 0; i < natom; i++) {
                atoms[i].vert_world.x = orig_coordinates[3 * i + 0];
                atoms[i].vert_world.y = orig_coordinates[3 * i + 1];
                atoms[i].vert_world.z = orig_coordinates[3 * i + 2];
            }
        }

        // -- this will be called periodically to draw the next
        // frame of the animation
        public void timerEvent() {
            // A stepped frame is drawn even while paused; otherwise ticks while stopped or paused
            // do nothing.
            if (!animationStepped) {
                if ((!isAnimating) || (animationPaused)) {
                    return;
                }
            }

            // need to cancel and revert to original coordinates
            if (animationCanceled) {
                // A pending cancellation restores the original coordinates and redraws instead of
                // drawing a frame.
                cancelAnimation();
                return;
            }

            // With nskip 3, ticks where iskip is 0, 3, 6, … draw and the others return, so at 60
            // ticks per second frames change 20 times a second.
            if (nskip > 0) // only draw every nskip-th tick to honour the frame delay
                if ((iskip++ % nskip) != 0)
                    return;

            // pause a second before continuing
            if (doPause) {
                try {
                    // This sleep blocks whichever thread calls timerEvent for one second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                ;
                doPause = false;
            }
            // copy real coordinates to model
            int i;
            // Backwards playback mirrors the counter, e.g. with 20 frames counter 3 draws frame
            // 16.
            int iframe = (animationForward) ? animationCurrentFrame
                    : nframe - animationCurrentFrame - 1;
            for (i = 0; i < natom; i++) {
                atoms[i].vert_world.x = coordinates[iframe][3 * i + 0];
                atoms[i].vert_world.y = coordinates[iframe][3 * i + 1];
                atoms[i].vert_world.z = coordinates[iframe][3 * i + 2];
            }
            // The caption follows the frame actually drawn, so it is also mirrored when playing
            // backwards.
            redrawOnUIThread(captions[iframe]);

            // A stepped tick draws without advancing, so the counter set by the step methods stays
            // put.
            if (animationStepped) {
                animationStepped = false;
            } else {
                animationCurrentFrame++; // next frame
            }

            // The end of a pass is detected after drawing, once the counter reaches nframe.
            if (animationCurrentFrame >= nframe) {
                switch (loop) {
                case 0:
                    // pause on last frame
                    animationCurrentFrame = nframe - 1;
                    // The last frame stays on screen paused; resumeAnimation restarts from frame
                    // 0.
                    animationPaused = true;
                    recordingFinished = true;
                    break;
                case 1:
                    // pause a second on last frame and then start over
                    try {
                        // After the last frame is drawn the calling thread sleeps one second, then
                        // playback restarts at frame 0.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    ;
                    animationCurrentFrame = 0;
                    recordingFinished = true;
                    break;
                case 2:
                    // go backwards and forwards constantly
                    animationForward = !animationForward;
                    animationCurrentFrame = 0;
                    if (animationForward) {
                        recordingFinished = true;
                    }
                    break;
                }
            }
        }
    }
}
