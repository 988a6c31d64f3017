/*
 * Runs Hückel calculations for the molecule shown in MasterViewController's MolView and passes the
 * results to the UI. getCachedWavefunction hands the current molecule to the inherited
 * calculateHuckelWavefunction, and getMOs and isUnoccupied read orbitals from the result.
 * displayHuckelMO and displayHuckelProperty build a wavefunction representation in a background
 * task behind a progress dialog, store it on the model, and redraw when the task ends; cancelling
 * clears the model's wavefunction. symmetrize applies symmetry through the molecule view
 * controller and shows the point group on the CalculateToolbar.
 */
package net.brivomex.android.moledit.controller;

import java.util.ArrayList;

import net.brivomex.android.moledit.fragments.AsyncTaskProgressDialog;
import net.brivomex.android.moledit.view.toolbar.CalculateToolbar;
import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.util.HuckelUtil;
import net.brivomex.cubegen.CalculationProgress;
import net.brivomex.cubegen.MOFileReader;
import net.brivomex.cubegen.MolecularOrbital;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.cubegen.WavefunctionRepresentation;

public class CalculateViewController extends net.brivomex.mobile.moledit.controller.CalculateViewController {
    private MasterViewController mvc;

    public CalculateViewController(MasterViewController mvc) {
        this.mvc = mvc;
    }

    public void symmetrize() {
        try {
            String symGroup = mvc.getMolViewController().symmetrizeMolecule();
            // If getToolBar returns anything other than a CalculateToolbar, the cast throws
            // ClassCastException. That is a RuntimeException, so it also ends in the error status
            // below.
            CalculateToolbar tb = ((CalculateToolbar)mvc.getToolBar());

            // Tablets show the group with a "Symmetry: " prefix, and other devices show only the
            // group name.
            if (AndroidUtil.isTablet())
                tb.setSymmetryButtonText("Symmetry: " + symGroup);
            else
                tb.setSymmetryButtonText(symGroup);

            tb.updateButtons();

        } catch (RuntimeException e) {
            mvc.getInfoView().setStatusText("Error symmetrizing molecule");
        }
    }

    public ArrayList<String> getMOs() {
        // Builds one label per orbital, numbered from 1 while the indices start at 0. Orbital
        // index 0 with occupancy 2 becomes "(1)   " followed by its energy formatted in eV, then "
        // eV   2e-".
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < getCachedWavefunction().getNumMolecularOrbitals(); i++) {
            MolecularOrbital mo = getCachedWavefunction().getMolecularOrbital(i);
            list.add("(" + Integer.toString(i + 1) + ")   " + FormatUtil.formatDecimal(mo.getEnergyAs(Wavefunction.EnergyUnits.eV), 2) + " eV   " + Integer.toString(mo.getOccupancy()) + "e-");
        }
        return list;
    }

    @Override
    public Wavefunction getCachedWavefunction() {
        return calculateHuckelWavefunction(mvc.getMolView().getModel().getMolecule());
    }

    /**
     * Takes the same 0-based index as getMolecularOrbital, which is one less than the number shown
     * by getMOs.
     */
    public boolean isUnoccupied(int i) {
        MolecularOrbital molecularOrbital = getCachedWavefunction().getMolecularOrbital(i);
        return (molecularOrbital.getOccupancy() == 0);
    }

    public void displayHuckelMO(final int moIndex) {
        final Model molModel = mvc.getMolView().getModel();
        AsyncTaskProgressDialog asyncTaskDialog = new AsyncTaskProgressDialog(mvc.getContext()) {
            // Set on the background thread and read in onPostExecute after the work ends. An
            // exception there is caught so that the failure is reported on the UI side.
            private boolean failed = false;

            @Override
            protected void doInBackground() {
                try {
                    molModel.setWavefunction(
                            HuckelUtil.getRepresentation(molModel.getMolecule(),
                                    getCachedWavefunction(),
                                    MOFileReader.FileType.MO,
                                    moIndex));
                } catch (Exception e) {
                    System.out.println(e.toString());
                    failed = true;
                }
            }

            @Override
            protected void onCancelled() {
                molModel.setWavefunction((WavefunctionRepresentation) null);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // On failure the model's wavefunction is cleared before the redraw, so the
                // previous surface is not drawn again.
                if (failed) {
                    molModel.setWavefunction((WavefunctionRepresentation) null);
                    mvc.getInfoView().setStatusText("Error rendering wavefunction");
                }

                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
            }
        };

        asyncTaskDialog.setMessage("Rendering wavefunction...");
        asyncTaskDialog.setIndeterminate(true);
        asyncTaskDialog.show();
    }

    public void displayHuckelProperty(final MOFileReader.FileType propType) {
        final Model molModel = mvc.getMolView().getModel();

        // The molecule is reset on the calling thread before the task starts.
        this.mvc.resetMolecule();

        AsyncTaskProgressDialog asyncTaskDialog = new AsyncTaskProgressDialog(mvc.getContext()) {
            @Override
            protected void doInBackground() {
                CalculationProgress calculationProgress = new CalculationProgress() {
                    @Override
                    public void setCalculationProgress(int i) {
                        super.setCalculationProgress(i);

                        double prog = getCalculationProgress();
                        double len = getCalculationLength();
                        // Converts progress to a whole percentage: 30 of 120 steps gives
                        // round(25.0) = 25.
                        int pct = (int) Math.round((prog / len) * 100d);
                        setProgress(pct);
                    }
                };

                molModel.setWavefunction(
                        HuckelUtil.getRepresentation(molModel.getMolecule(),
                                getCachedWavefunction(),
                                propType,
                                0), calculationProgress);
            }

            @Override
            protected void onCancelled() {
                molModel.setWavefunction((WavefunctionRepresentation) null);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // The mapped property range is computed on the new representation before the
                // redraw uses it.
                molModel.getWavefunction().calculateMappedPropertyRange(true);

                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
            }
        };

        asyncTaskDialog.setMessage("Rendering wavefunction...");
        asyncTaskDialog.show();

    }
}
