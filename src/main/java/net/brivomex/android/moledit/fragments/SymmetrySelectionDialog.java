/*
 * Lets the user show or hide groups of symmetry elements through a multi-choice dialog.
 * setElements groups the elements by display name, sorts the names, and stores the names, the
 * starting check states and the groups in the fragment arguments; onCreateDialog and cancel read
 * them back from there. Each checkbox click sets visibility on a whole group at once. OK rebuilds
 * and redraws the molecule view through the controller, while Cancel or dismissing the dialog
 * restores the visibility recorded when setElements ran. setElements must therefore be called
 * before the dialog is created.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.brivomex.android.moledit.R;
import net.brivomex.applet.scenery.symmetry.Element;

public class SymmetrySelectionDialog extends AbstractDialog {

    public void setElements(final ArrayList<Element> elements) {
        // Elements that share a display name go into one list, so a single checkbox toggles them
        // all.
        HashMap<String, ArrayList<Element>> elementHash = new HashMap<String, ArrayList<Element>>();
        ArrayList<Element> tmp;
        int x;
        for (int i = 0; i < elements.size(); i++) {
            Element e = elements.get(i);
            // Replaces the word "sigma" with the Greek letter σ for display, so names that differ
            // only in that spelling land in the same group.
            String key = e.getName().replaceAll("sigma", "\u03c3");
            if ((tmp = elementHash.get(key)) == null) {
                tmp = new ArrayList<Element>();
                elementHash.put(key, tmp);
            }

            tmp.add(e);
        }
        ArrayList<String> keys = new ArrayList<String>();
        keys.addAll(elementHash.keySet());
        // Sorting fixes the item order, and index x in elementNames, elementVisible and save then
        // refers to keys.get(x); the click listener and cancel rely on that shared indexing.
        Collections.sort(keys);
        CharSequence[] elementNames = new CharSequence[keys.size()];
        boolean[] elementVisible = new boolean[keys.size()];
        boolean[] save = new boolean[elements.size()];
        for (x = 0; x < keys.size(); x++) {
            elementNames[x] = keys.get(x);
            // A group's check state comes from its first element only, so if that element is
            // hidden the box starts unchecked even when others in the group are visible; the same
            // value is kept in save for cancel.
            elementVisible[x] = save[x] = elementHash.get(keys.get(x)).get(0).isVisible();
        }

        Bundle bundle = new Bundle();
        bundle.putCharSequenceArray("elementNames", elementNames);
        bundle.putBooleanArray("elementVisible", elementVisible);
        bundle.putBooleanArray("save", save);
        bundle.putStringArrayList("elementTypesList", keys);
        bundle.putSerializable("elementTypesHash", elementHash);
        setArguments(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] elementNames = getArguments().getCharSequenceArray("elementNames");
        boolean[] elementVisible = getArguments().getBooleanArray("elementVisible");
        boolean[] save = getArguments().getBooleanArray("save");
        final ArrayList<String> elementTypesList = getArguments().getStringArrayList("elementTypesList");
        final HashMap<String, ArrayList<Element>> elementTypesHash = (HashMap<String, ArrayList<Element>>) getArguments().getSerializable("elementTypesHash");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(elementNames, elementVisible, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is the clicked item's index, and it matches the sorted key list because
                // elementNames was built in the same order.
                ArrayList<Element> elements = elementTypesHash.get(elementTypesList.get(which));
                for (int x = 0; x < elements.size(); x++) {
                    elements.get(x).setVisible(isChecked);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK rebuilds and redraws the view; toggles made before it change element
                // state without any redraw.
                mvc.getMolViewController().find();
                mvc.getMolView().rebuildView();
                mvc.getMolView().drawView();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or touching outside bypasses the negative button, so this path also restores
        // the saved states.
        cancel();
    }

    private void cancel() {
        boolean[] save = getArguments().getBooleanArray("save");
        ArrayList<String> elementTypesList = getArguments().getStringArrayList("elementTypesList");
        HashMap<String, ArrayList<Element>> elementTypesHash = (HashMap<String, ArrayList<Element>>) getArguments().getSerializable("elementTypesHash");
        for (int x = 0; x < elementTypesList.size(); x++) {
            ArrayList<Element> elements = elementTypesHash.get(elementTypesList.get(x));
            for (int y = 0; y < elements.size(); y++) {
                // Every element in group x gets the group's saved state rather than its own
                // earlier state, so a group whose elements differed ends up uniform.
                elements.get(y).setVisible(save[x]);
            }
        }
    }

}
