/*
 * Popup menu for symmetry tools: symmetrizing the molecule, showing or hiding all symmetry
 * elements, and choosing elements in a dialog. Each handled item ends in the same rebuild and
 * redraw, while an unknown id returns false without touching the view.
 */
package net.brivomex.android.moledit.popup;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.fragments.SymmetrySelectionDialog;

public class SymmetryPopup extends AbstractPopup
{

    public SymmetryPopup(Context context, View anchor)
    {
        super(context, anchor);
    }

    @Override
    protected void initView(final Context context)
    {
        super.initView(context);

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId())
                {
                    case R.id.symmetrize :
                        // Only symmetrize changes the model here, so only it archives for undo and
                        // reruns find afterward.
                        mvc.getMolView().getUndoBuffer().archiveModelForUndo();
                        mvc.getCalculateViewController().symmetrize();
                        mvc.getMolViewController().find();
                        break;
                    case R.id.show_all :
                        mvc.getMolViewController().setShowSymmetryElements(true);
                        break;
                    case R.id.hide_all :
                        mvc.getMolViewController().setShowSymmetryElements(false);
                        break;
                    case R.id.select :
                        // Runs before the model's symmetry elements are read, so the dialog
                        // receives them after this update.
                        mvc.getMolViewController().updateSymmetryGirth();
                        SymmetrySelectionDialog selection = new SymmetrySelectionDialog();
                        selection.setElements(mvc.getMolView().getModel().getSymmetryElements());
                        selection.show(((MainActivity)context).getFragmentManager(), "SymmetrySelect");
                        break;
                    default :
                        return false;
                }
                // Runs for every handled item, including the dialog case, before the user has
                // picked anything in it.
                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
                return true;
            }
        });

        inflate(R.menu.symmetry);
    }
}
