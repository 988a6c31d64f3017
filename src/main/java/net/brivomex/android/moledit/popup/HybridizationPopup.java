/*
 * Popup window that shows a radio list for the selected scenery item: hybridization choices plus a
 * charge entry for an atom, or bond orders for a bond. Each button's id is its position in the
 * resource string array. After archiving the model for undo, that index is written directly as the
 * atom's hybridization or the bond's order. initView must run before the window is shown to build
 * its content, and every dismissal rebuilds and redraws the molecule view.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.fragments.AdjustDialog;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;

public class HybridizationPopup extends PopupWindow
{
    private Context context;

    /**
     * Ordinals line up with the radio button ids built from the atom menu array; in this class
     * only CHARGE.ordinal(), which is 6, is compared, to pick out the charge entry.
     */
    public enum Buttons
    {
        NONE,
        SP,
        SP2,
        SP3,
        DSP3,
        D2SP3,
        CHARGE
    }

    public HybridizationPopup(Context context)
    {
        super(context);
        this.context = context;
    }

    public void initView(SelectableScenery scenery)
    {
        RadioGroup radioGroup = new RadioGroup(context);
        // Scenery that is neither an atom nor a bond leaves the group without buttons, so the
        // window shows an empty panel.
        if (scenery instanceof Atom)
        {
            Atom atom = (Atom)scenery;
            prepRadioGroupForAtom(radioGroup, atom);
        } else if (scenery instanceof Bond)
        {
            Bond bond = (Bond)scenery;
            prepRadioGroupForBond(radioGroup, bond);
        }

        radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        radioGroup.setPadding(10, 10, 20, 10);
        radioGroup.setBackgroundColor(context.getResources().getColor(R.color.white));

        RelativeLayout relLayout = new RelativeLayout(context);
        relLayout.setPadding(5, 5, 5, 5);
        relLayout.addView(radioGroup);
        setContentView(relLayout);

        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void prepRadioGroupForAtom(RadioGroup radioGroup, final Atom atom)
    {
        String[] menuItems = context.getResources().getStringArray(R.array.atom_hybridization_menu);
        for (int i = 0; i < menuItems.length; i++)
        {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(menuItems[i]);
            radioButton.setId(i);
            // Only the button whose index equals the current hybridization starts checked; for
            // example, hybridization 2 checks the third entry.
            if (atom.hybridization == i)
                radioButton.setChecked(true);
            else
                radioButton.setChecked(false);
            radioGroup.addView(radioButton);
            radioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The charge entry selects the atom and opens a dialog prefilled with its
                    // current charge instead of changing hybridization, and no undo snapshot is
                    // taken on this path.
                    if (v.getId() == Buttons.CHARGE.ordinal())
                    {
                        getMasterViewController().getMolView().getModel().getMolecule().setSelected(atom, true);
                        AdjustDialog adjustDialog = new AdjustDialog();
                        adjustDialog.setContents("Adjust charge", "Enter formal change for atom:",
                                Integer.toString(atom.charge));
                        adjustDialog.show(((MainActivity) context).getFragmentManager(), "Adjust");
                    } else {
                        archiveForUndo();
                        // The snapshot is taken before the change, so undo returns to the previous
                        // hybridization.
                        atom.hybridization = v.getId();
                    }
                    dismiss();
                }
            });
        }
    }

    private void prepRadioGroupForBond(RadioGroup radioGroup, final Bond bond)
    {
        String[] menuItems = context.getResources().getStringArray(R.array.bond_menu);
        for (int i = 0; i < menuItems.length; i++)
        {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(menuItems[i]);
            radioButton.setId(i);
            // Bond order N checks button N, so the bond menu array's entries must follow bond
            // order starting at index 0.
            if (bond.getBondOrder() == i)
                radioButton.setChecked(true);
            else
                radioButton.setChecked(false);
            radioGroup.addView(radioButton);
            radioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    archiveForUndo();
                    // The clicked index becomes the bond order directly; for example, the entry at
                    // index 2 sets order 2.
                    bond.setBondOrder(v.getId());
                    dismiss();
                }
            });
        }
    }

    private void archiveForUndo()
    {
        ((MainActivity) context).getMasterViewController().getMolView().getUndoBuffer().archiveModelForUndo();
    }

    private MasterViewController getMasterViewController()
    {
        return ((MainActivity) context).getMasterViewController();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        getMasterViewController().getMolView().rebuildView();
        getMasterViewController().getMolView().drawView();
    }
}
