/*
 * Wires the Build-mode buttons once the layout has been inflated. The four element buttons act as
 * a radio group through setElement: it sets molView's default atom, turns on only the button whose
 * text matches, and tells the info view. These buttons respond only on tablets. The periodic-table
 * button starts a separate activity, and its result is delivered to MainActivity rather than to
 * this toolbar. New asks for confirmation before it resets the view.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.activity.PeriodicActivity;
import net.brivomex.android.moledit.popup.CleanupPopup;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;
import net.brivomex.android.util.AndroidUtil;

/**
 * Set of buttons active while in the Build mode.
 */

public class BuildToolbar extends AbstractTopToolbar {

    /**
     * Rebuilt on every updateButtons call. setElement and initializeElementButtons iterate it, so
     * updateButtons must run first, which onFinishInflate ensures. On phones the buttons are still
     * in the list while hidden, so their state keeps being updated.
     */
    private ArrayList<ViewTextButton> elementButtons;

    public BuildToolbar(Context context) {
        super(context);
    }

    public BuildToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BuildToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ViewTextButton getUndoButton() {
        return (ViewTextButton) findViewById(R.id.undo_button);
    }

    public ViewTextButton getRedoButton() {
        return (ViewTextButton) findViewById(R.id.redo_button);
    }

    @Override
    public void updateButtons() {
        elementButtons = new ArrayList<>();
        ViewTextButton newButton = (ViewTextButton) findViewById(R.id.new_button);
        ViewTextButton ptableButton = (ViewTextButton) findViewById(R.id.ptable_button);
        ViewTextButton carbonButton = (ViewTextButton) findViewById(R.id.C);
        elementButtons.add(carbonButton);
        ViewTextButton oxygenButton = (ViewTextButton) findViewById(R.id.O);
        elementButtons.add(oxygenButton);
        ViewTextButton nitrogenButton = (ViewTextButton) findViewById(R.id.N);
        elementButtons.add(nitrogenButton);
        ViewTextButton hydrogenButton = (ViewTextButton) findViewById(R.id.H);
        elementButtons.add(hydrogenButton);

        final ViewTextButton cleanup = (ViewTextButton) findViewById(R.id.cleanup_button);
        ViewTextButton findButton = (ViewTextButton) findViewById(R.id.find_button);
        ViewTextButton undoButton = (ViewTextButton) findViewById(R.id.undo_button);
        ViewTextButton redoButton = (ViewTextButton) findViewById(R.id.redo_button);
        ViewTextButton settingsButton = (ViewTextButton) findViewById(R.id.settings_button);

        // The dialog is not cancelable, so only Discard or Cancel closes it. Discard resets
        // molView directly, with no undo archive made here.
        newButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage("Discard molecule?")
                        .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                molView.reset();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        // The current default element goes out under the extra "Element". The chosen element comes
        // back to MainActivity under ELEMENT_CODE.
        ptableButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PeriodicActivity.class);
                // The current default element is passed in. The chosen element comes back to
                // MainActivity under ELEMENT_CODE.
                intent.putExtra("Element", molView.getDefaultAtom());
                ((MainActivity) getContext()).startActivityForResult(intent, MainActivity.ELEMENT_CODE);
            }
        });

        // Tablets get working element buttons whose states are synced to the current default atom.
        // Elsewhere the four buttons are hidden and have no listeners.
        if (AndroidUtil.isTablet()) {
            carbonButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    setElement("C");
                }
            });
            oxygenButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    setElement("O");
                }
            });
            nitrogenButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    setElement("N");
                }
            });
            hydrogenButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    setElement("H");
                }
            });

            initializeElementButtons();
        } else {
            for (ViewTextButton elementButton : elementButtons) {
                hideView(elementButton);
            }
        }

        cleanup.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                new CleanupPopup(getContext(), cleanup).show();
            }
        });

        findButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                molViewController.find();
            }
        });

        // Unlike in Adjust mode, undo and redo here do not re-enter a mode afterwards.
        undoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                molViewController.undo();
            }
        });

        redoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                molViewController.redo();
            }
        });

        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getContext()).toggleDrawer();
            }
        });
    }

    /**
     * The child views exist only after inflation finishes, so this is the earliest point at which
     * the findViewById calls in updateButtons can succeed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtons();
    }


    /**
     * The match is an exact comparison between the button text and the element string. For
     * example, "O" turns oxygen on and carbon, nitrogen and hydrogen off. An element with no
     * button, such as one picked from the periodic table, leaves all four off.
     */
    public void setElement(String element) {
        molView.setDefaultAtom(element);
        for (ViewTextButton button : elementButtons) {
            if (!(button).getText().equals(element))
                button.setState(false);
            else
                button.setState(true);
        }

        infoView.enterBuildMode(element);
    }

    /**
     * Sets each button's state from the view's default atom, the same text comparison setElement
     * uses, but without changing the default atom or the info view.
     */
    private void initializeElementButtons() {
        for (ViewTextButton button : elementButtons)
            button.setState(button.getText().equals(molView.getDefaultAtom()));
    }
}
