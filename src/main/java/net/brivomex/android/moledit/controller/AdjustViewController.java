/*
 * Applies numeric edits and coordinate scans to the currently selected atoms of the molecule in
 * MasterViewController's MolView. The number of selected atoms picks the quantity: one atom for
 * charge, two for bond length, three for bond angle and four for dihedral angle. Edits made
 * through adjustMolecule archive the model for undo before changing it, then rebuild and redraw
 * the view and refresh the status text. setupScan rebuilds and redraws without an undo entry.
 */
package net.brivomex.android.moledit.controller;

import java.util.ArrayList;

import net.brivomex.android.moledit.view.InfoView;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

public class AdjustViewController {
    MasterViewController mvc;

    public AdjustViewController(MasterViewController mvc) {
        this.mvc = mvc;
    }

    /**
     * Sets up one scan of the internal coordinate given by the selection, from start to end in
     * numSteps, replacing any scan already present. adjustAll is passed through to the Z-matrix
     * unchanged.
     */
    public void setupScan(double start, double end, int numSteps, boolean adjustAll) {
        Molecule mol = mvc.getMolView().getModel().getMolecule();

        ArrayList<Atom> atomList = mol.getSelection(Atom.class);

        ZMatrixDescription zm = mol.getZMatrix();
        if (zm.scanExists())
            zm.deleteScan();

        net.brivomex.applet.zmatrix.ZMatrixEntry zmEntry = null;
        // Looks for an existing Z-matrix entry for the selected length or angle. Any selection
        // size other than 2, 3 or 4 leaves zmEntry null.
        switch (atomList.size()) {
            case 2:
                zmEntry = zm.findBondLengthEntry(atomList.get(0), atomList.get(1));
                break;
            case 3:
                zmEntry = zm.findBondAngleEntry(atomList.get(0), atomList.get(1), atomList.get(2));
                break;
            case 4:
                zmEntry = zm.findDihedralAngleEntry(atomList.get(0), atomList.get(1), atomList.get(2), atomList.get(3));
        }

        // Without a matching entry, the Z-matrix is rebuilt so that it contains the selected
        // coordinate before the scan is set up.
        if (zmEntry == null) {
            zm.constructZMatrixIncludingCoordinate(atomList);
        }

        zm.scanCordinate(atomList, ZMatrixEntry.scan1, start, end, numSteps, adjustAll);

        mvc.getMolView().rebuildView();
        mvc.getMolView().drawView();
    }


    public void adjustMolecule(String newValString) {
        MolView molView = mvc.getMolView();
        InfoView infoView = mvc.getInfoView();
        MoleculeGraph moleculeGraph = molView.getModel().getMolecule().getGraph();
        ArrayList<Atom> a = molView.getModel().getMolecule().getSelection(Atom.class);
        Atom[] ans = new Atom[a.size()];
        for (int i = 0; i < ans.length; i++)
            ans[i] = a.get(i);

        double newVal;
        // Selections of any other size, including none, fall through and change nothing.
        switch (ans.length) {
            case 1:
                updateCharge(ans[0], newValString);
                break;
            case 2:
                // Parsing comes before archiving, so non-numeric text returns without leaving an
                // undo entry. For example, "1.54" sets the length to 1.54, while "abc" does
                // nothing.
                try {
                    newVal = Double.parseDouble(newValString);
                } catch (NumberFormatException e) {
                    return;
                }
                molView.getUndoBuffer().archiveModelForUndo();

                EditUtil.setBondLength(ans[0], ans[1], moleculeGraph, newVal);

                molView.rebuildView();
                molView.drawView();
                infoView.updateStatusText(molView.getModel().getMolecule(), "Adjust");

                break;
            case 3:
                try {
                    newVal = Double.parseDouble(newValString);
                } catch (NumberFormatException e) {
                    return;
                }
                molView.getUndoBuffer().archiveModelForUndo();

                EditUtil.setBondAngle(ans[0], ans[1], ans[2], moleculeGraph, newVal);

                molView.rebuildView();
                molView.drawView();
                infoView.updateStatusText(molView.getModel().getMolecule(), "Adjust");
                break;
            case 4:
                try {
                    newVal = Double.parseDouble(newValString);
                } catch (NumberFormatException e) {
                    return;
                }
                molView.getUndoBuffer().archiveModelForUndo();

                EditUtil.setDihedralAngle(ans[0], ans[1], ans[2], ans[3], moleculeGraph, newVal, false);

                molView.rebuildView();
                molView.drawView();
                infoView.updateStatusText(molView.getModel().getMolecule(), "Adjust");
        }
    }

    /**
     * A leading plus sign is dropped only when more text follows, so "+2" gives 2 and "-1" gives
     * -1. A lone "+" fails to parse. Any parse failure is swallowed, leaving the charge and the
     * undo buffer unchanged.
     */
    private void updateCharge(Atom atom, String str) {
        try {
            if (str.startsWith("+") && str.length() > 1)
                str = str.substring(1);
            int charge = Integer.parseInt(str);

            mvc.getMolView().getUndoBuffer().archiveModelForUndo();
            atom.charge = charge;

            mvc.getMolView().rebuildView();
            mvc.getMolView().drawView();
            mvc.getInfoView().updateStatusText(mvc.getMolView().getModel().getMolecule(), "Adjust");
        } catch (NumberFormatException e) {
        }
    }
}
