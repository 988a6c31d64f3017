/*
 * Builds the Calculate-mode buttons from the atom count and from symmetry state pushed in by
 * setters. At least one atom enables orbitals and at least two enable vibrations. Symmetry depends
 * only on the flag set through setSymmetryEnabled. The orbital, vibration and symmetry actions
 * first pass verifyPremiumAccess on the main activity. A setter change shows on screen only after
 * updateButtons runs again.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.popup.OrbitalsPopup;
import net.brivomex.android.moledit.popup.SymmetryPopup;
import net.brivomex.android.moledit.popup.VibrationSelectPopup;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;

/**
 * Set of buttons active while in the Calculate mode.
 */

public class CalculateToolbar extends AbstractTopToolbar {

    /**
     * Label shown on the symmetry button while symmetry is enabled. When it is disabled the label
     * falls back to "Symmetry".
     */
    private String symmetryButtonText = "Symmetry";
    private boolean symmetryEnabled = false;

    public CalculateToolbar(Context context) {
        super(context);
    }

    public CalculateToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalculateToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateButtons() {
        final ViewTextButton orbitalButton = (ViewTextButton) findViewById(R.id.orbital_button);
        final ViewTextButton symmetryButton = (ViewTextButton) findViewById(R.id.symmetry_button);
        final ViewTextButton vibrationButton = (ViewTextButton) findViewById(R.id.vibrations_button);
        ViewTextButton resetButton = (ViewTextButton) findViewById(R.id.reset_button);
        ViewTextButton settingsButton = (ViewTextButton) findViewById(R.id.settings_button);

        // The counts come from every atom in the molecule, not from the selection. One atom
        // enables orbitals only. Two or more enable orbitals and vibrations.
        int size = molView.getModel().getMolecule().getAtoms().size();
        if (size > 0) {
            orbitalButton.setEnabled(true);
            orbitalButton.setOnClickListener(new OnClickListener() {
                public void onClick(View button) {
                    if (mvc.getMainActivity().verifyPremiumAccess()) {
                        try {
                            // The wavefunction is computed before the popup opens. A
                            // RuntimeException skips the popup and is reported through the lookup
                            // controller with its message.
                            mvc.getCalculateViewController().calculateHuckelWavefunction(molView.getModel().getMolecule());
                            new OrbitalsPopup(getContext(), orbitalButton).show();
                        } catch (RuntimeException error) {
                            mvc.getLookupViewController().showErrorMessage("Error calculating orbitals:", error.getMessage());
                        }
                    }
                }
            });
        } else
            orbitalButton.setEnabled(false);

        if (size > 1) {
            vibrationButton.setEnabled(true);
            vibrationButton.setOnClickListener(new OnClickListener() {
                public void onClick(View button) {
                    if (mvc.getMainActivity().verifyPremiumAccess()) {
                        // Any running animation is stopped first. If the model has no vibrations,
                        // the user is told to optimize with mechanics cleanup, and the popup is
                        // not shown.
                        mvc.getMolViewController().stopAnimation();

                        if (!mvc.getCalculateViewController().hasVibrations(mvc.getMolView().getModel())) {
                            mvc.getLookupViewController().showErrorMessage("Error calculating vibrations:",
                                    "Must optimize first with Cleanup : Comprehensive - Mechanics");
                            return;
                        }

                        new VibrationSelectPopup(getContext(), vibrationButton).show();
                    }
                }
            });
        } else
            vibrationButton.setEnabled(false);

        // With symmetry disabled, the label goes back to "Symmetry" and the button is disabled, so
        // any stored text is hidden until it is enabled again.
        if (symmetryEnabled) {
            symmetryButton.setEnabled(true);
            symmetryButton.setText(symmetryButtonText);
            symmetryButton.setOnClickListener(new OnClickListener() {
                public void onClick(View button) {
                    if (mvc.getMainActivity().verifyPremiumAccess()) {
                        new SymmetryPopup(getContext(), symmetryButton).show();
                    }
                }
            });
        } else {
            symmetryButton.setText("Symmetry");
            symmetryButton.setEnabled(false);
        }

        resetButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Resets the molecule through the master controller, then calls find on the
                // molecule view controller.
                mvc.resetMolecule();
                molViewController.find();
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getContext()).toggleDrawer();
            }
        });
    }

    /**
     * Stored only. The label changes on the next updateButtons call, and only while symmetry is
     * enabled.
     */
    public void setSymmetryButtonText(String symmetryButtonText) {
        this.symmetryButtonText = symmetryButtonText;
    }

    /**
     * Stored only. The button's enabled state and listener change on the next updateButtons call.
     */
    public void setSymmetryEnabled(boolean symmetryEnabled) {
        this.symmetryEnabled = symmetryEnabled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtons();
    }
}
