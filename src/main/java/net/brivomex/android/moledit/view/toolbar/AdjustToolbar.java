/*
 * Builds the Adjust-mode buttons from the current selection. The number of selected atoms decides
 * what the adjust button offers: one atom gives charge, two give bond length, three give angle and
 * four give dihedral. Scan is enabled for two to four atoms, and delete for any selection. Enabled
 * states, labels and the adjust dialog's default value are snapshots taken when updateButtons
 * runs, so it has to be called again after the selection changes. Delete does this itself, and
 * undo and redo re-enter Adjust mode through the master controller.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.fragments.AdjustDialog;
import net.brivomex.android.moledit.fragments.ScanDialog;
import net.brivomex.android.moledit.listener.AdjustModeListener;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;
import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;

/**
 * Set of buttons active while in the Adjust mode.
 */

public class AdjustToolbar extends AbstractTopToolbar {

    /**
     * Default value offered by the adjust dialog, computed in addAdjustButton. Listeners read it
     * at click time, so they see the value from the most recent updateButtons call, not the live
     * selection.
     */
    private String curVal;
    /**
     * Last scan dialog created by the scan button's click. It is replaced on each click.
     */
    private ScanDialog scanDialog;

    public AdjustToolbar(Context context) {
        super(context);
    }

    public AdjustToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewTextButton getUndoButton() {
        return (ViewTextButton) findViewById(R.id.undo_button);
    }

    public ViewTextButton getRedoButton() {
        return (ViewTextButton) findViewById(R.id.redo_button);
    }

    /**
     * Looks up every button by id on each call, so the inflated layout must contain all eight ids.
     * Each setOnClickListener call replaces the listener left by the previous call.
     */
    @Override
    public void updateButtons() {
        ViewTextButton adjustButton = (ViewTextButton) findViewById(R.id.adjust_button);
        ViewTextButton scanButton = (ViewTextButton) findViewById(R.id.scan_button);
        ViewTextButton deleteButton = (ViewTextButton) findViewById(R.id.delete_button);
        ViewTextButton findButton = (ViewTextButton) findViewById(R.id.find_button);
        ViewTextButton selectButton = (ViewTextButton) findViewById(R.id.select_button);
        ViewTextButton undoButton = (ViewTextButton) findViewById(R.id.undo_button);
        ViewTextButton redoButton = (ViewTextButton) findViewById(R.id.redo_button);
        ViewTextButton settingsButton = (ViewTextButton) findViewById(R.id.settings_button);

        addAdjustButton(adjustButton);
        addScanButton(scanButton);
        addDeleteButton(deleteButton);

        // Find is available only on tablets. On other devices the button is hidden with GONE and
        // gets no listener.
        if (AndroidUtil.isTablet()) {
            findButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    molViewController.find();
                }
            });
        } else {
            hideView(findButton);
        }

        // The button state mirrors the selection-box flag held by the view's listener, and each
        // click stores the toggled result back. Both casts fail unless molView's current listener
        // is an AdjustModeListener.
        selectButton.setState(((AdjustModeListener) molView.getListener()).isSelectionBoxEnabled());
        selectButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ((ViewTextButton) view).setState(((AdjustModeListener) molView.getListener()).toggleSelectionBoxEnabled());
            }
        });

        undoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                molViewController.undo();
                // Runs after the model has been restored, so Adjust mode is entered again against
                // the undone state.
                mvc.enterAdjustMode();
            }
        });

        redoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Same order as undo: the model changes first, then Adjust mode is re-entered.
                molViewController.redo();
                mvc.enterAdjustMode();
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getContext()).toggleDrawer();
            }
        });
    }

    /**
     * Copies the selected atoms out of the untyped list in selection order and branches on their
     * count. For example, three selected atoms take case 3: the label becomes "Adjust Angle" and
     * curVal is getBondAngle(atoms[0], atoms[1], atoms[2]) passed through formatDecimal with 3.
     */
    private void addAdjustButton(ViewTextButton adjustButton) {
        Molecule mol = molView.getModel().getMolecule();
        ArrayList atomList = mol.getSelection(Atom.class);

        int len = atomList.size();
        Atom[] atoms = new Atom[len];
        for (int i = 0; i < len; i++)
            atoms[i] = ((Atom) atomList.get(i));

        switch (len) {
            case 1:    // Adust Atom
                curVal = Integer.toString(atoms[0].charge);

                // On small phones the text is left unchanged, so it keeps whatever was last set,
                // such as "Adjust" from the default branch.
                if (!AndroidUtil.isSmallPhone())
                    adjustButton.setText("Adjust Charge");

                // The listener only opens the dialog with curVal as its starting text. The dialog
                // itself applies the value.
                adjustButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AdjustDialog dialog = new AdjustDialog();
                        dialog.setContents("Adjust charge", "Enter formal change for atom:", curVal);
                        dialog.show(((MainActivity) getContext()).getFragmentManager(), "Adjust");
                    }
                });

                adjustButton.setEnabled(true);
                break;
            case 2:    // Adjust Bond
                curVal = FormatUtil.formatDecimal(EditUtil.getBondLength(atoms[0], atoms[1]), 3);

                if (!AndroidUtil.isSmallPhone())
                    adjustButton.setText("Adjust Length");

                adjustButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AdjustDialog dialog = new AdjustDialog();
                        dialog.setContents("Adjust bond length", "Enter new bond length:", curVal);
                        dialog.show(((MainActivity) getContext()).getFragmentManager(), "Adjust");
                    }
                });
                adjustButton.setEnabled(true);
                break;
            case 3:    // Adust Angle
                curVal = FormatUtil.formatDecimal(EditUtil.getBondAngle(atoms[0], atoms[1], atoms[2]), 3);

                if (!AndroidUtil.isSmallPhone())
                    adjustButton.setText("Adjust Angle");

                adjustButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AdjustDialog dialog = new AdjustDialog();
                        dialog.setContents("Adjust bond angle", "Enter new bond angle:", curVal);
                        dialog.show(((MainActivity) getContext()).getFragmentManager(), "Adjust");
                    }
                });

                adjustButton.setEnabled(true);
                break;
            case 4:    // Adust Dihedral
                curVal = FormatUtil.formatDecimal(EditUtil.getDihedralAngle(atoms[0], atoms[1], atoms[2], atoms[3]), 3);

                if (!AndroidUtil.isSmallPhone())
                    adjustButton.setText("Adjust Dihedral");

                adjustButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AdjustDialog dialog = new AdjustDialog();
                        dialog.setContents("Adjust dihedral angle", "Enter new dihedral angle:", curVal);
                        dialog.show(((MainActivity) getContext()).getFragmentManager(), "Adjust");
                    }
                });

                adjustButton.setEnabled(true);
                break;
            // Zero atoms or five or more: the label goes back to "Adjust" and the button is
            // disabled. Any listener from an earlier selection stays attached, but it cannot fire
            // while the button is disabled.
            default:
                adjustButton.setText("Adjust");
                adjustButton.setEnabled(false);
        }
    }

    /**
     * Enabled only for two, three or four selected atoms, the same counts that give the click a
     * start value.
     */
    private void addScanButton(ViewTextButton scanButton) {
        Molecule mol = molView.getModel().getMolecule();
        // Enabling counts only selected atoms, the same as the click does.
        int size = mol.getSelection(Atom.class).size();

        if (size == 2 || size == 3 || size == 4)
            scanButton.setEnabled(true);
        else
            scanButton.setEnabled(false);

        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Molecule mol = molView.getModel().getMolecule();

                // The click re-reads the selection instead of trusting the enabled state. If the
                // count is no longer 2 to 4 it returns without opening a dialog.
                double startVal = 0;
                ArrayList selAtoms = mol.getSelection(Atom.class);
                switch (selAtoms.size()) {
                    case 2:
                        startVal = EditUtil.getBondLength((Atom) selAtoms.get(0), (Atom) selAtoms.get(1));
                        break;
                    case 3:
                        startVal = EditUtil.getBondAngle((Atom) selAtoms.get(0), (Atom) selAtoms.get(1),
                                (Atom) selAtoms.get(2));
                        break;
                    case 4:
                        startVal = EditUtil.getDihedralAngle((Atom) selAtoms.get(0), (Atom) selAtoms.get(1),
                                (Atom) selAtoms.get(2), (Atom) selAtoms.get(3));
                        break;
                    default:
                        return;
                }

                scanDialog = new ScanDialog();
                String startStep = FormatUtil.formatDecimal(startVal, 3);
                // Both the first and second arguments get the current measurement as text, and the
                // third is the literal "10". The last argument reports whether the molecule's
                // z-matrix already holds a scan.
                scanDialog.setContents(startStep, startStep, "10", mol.getZMatrix().scanExists());
                scanDialog.show(((MainActivity) getContext()).getFragmentManager(), "Scan");
            }
        });
    }

    /**
     * Uses getSelection() with no class filter, so any selected object enables delete, not only
     * atoms. A listener is attached only when the button is enabled.
     */
    private void addDeleteButton(ViewTextButton deleteButton) {
        Molecule mol = molView.getModel().getMolecule();
        if (mol.getSelection().size() == 0)
            deleteButton.setEnabled(false);
        else {
            deleteButton.setEnabled(true);
            deleteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Save model for undo
                    molView.getUndoBuffer().archiveModelForUndo();

                    // Delete selection, set status bar, and add buttons
                    molViewController.deleteSelection();
                    // The status text is rebuilt from the model after deletion, so it reflects the
                    // molecule with the selection removed.
                    infoView.updateStatusText(molView.getModel().getMolecule(), "Adjust");
                    // After the delete the selection is gone, so this pass disables delete and
                    // leaves adjust in its default disabled state.
                    updateButtons();
                }
            });

        }
    }
}
