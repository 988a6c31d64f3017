/*
 * Wires the Lookup-mode buttons after inflation. Info and databases work only when the molecule
 * has atoms, and both first pass verifyPremiumAccess. Import and settings are always active. Info
 * and import go through the lookup controller, databases opens a popup anchored at its button, and
 * settings toggles the main activity's drawer.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.popup.DatabasesPopup;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;

/**
 * Lookup buttons displayed while the app is in Lookup mode.
 */
public class LookupToolbar extends AbstractTopToolbar {

    public LookupToolbar(Context context) {
        super(context);
    }

    public LookupToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookupToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void updateButtons() {
        ViewTextButton infoButton = (ViewTextButton) findViewById(R.id.info_button);
        final ViewTextButton databasesButton = (ViewTextButton) findViewById(R.id.databases_button);
        ViewTextButton importButton = (ViewTextButton) findViewById(R.id.import_button);
        ViewTextButton settingsButton = (ViewTextButton) findViewById(R.id.settings_button);

        // An empty molecule disables info and databases, and their listeners are attached only
        // when there is at least one atom. A later updateButtons call is needed for them to follow
        // changes to the molecule.
        if (molView.getModel().getMolecule().getAtoms().size() == 0) {
            infoButton.setEnabled(false);
            databasesButton.setEnabled(false);
        } else {
            infoButton.setEnabled(true);
            databasesButton.setEnabled(true);
            infoButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (mvc.getMainActivity().verifyPremiumAccess())
                        mvc.getLookupViewController().showMoleculeInfo(molView.getModel());
                }
            });

            databasesButton.setOnClickListener(new OnClickListener() {
                public void onClick(View button) {
                    if (mvc.getMainActivity().verifyPremiumAccess())
                        new DatabasesPopup(getContext(), databasesButton).show();
                }
            });
        }

        // Import is wired whatever the molecule's size, so a structure can be brought into an
        // empty view.
        importButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                mvc.getLookupViewController().importMolecularStructure();
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getContext()).toggleDrawer();
            }
        });
    }

    /**
     * Runs updateButtons once the children exist, so the buttons are wired as soon as the layout
     * is inflated.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtons();
    }
}
