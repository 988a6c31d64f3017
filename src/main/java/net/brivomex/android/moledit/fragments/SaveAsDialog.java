/*
 * Asks for a molecule name and passes it to the drawer controller's saveMolecule. The master view
 * controller is taken from the host activity, so the host must be a MainActivity.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;

public class SaveAsDialog extends AbstractDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mvc = ((MainActivity) getActivity()).getMasterViewController();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Saving...");
		builder.setMessage("Enter molecule name:");
		final EditText input = new EditText(getActivity());
		prepareEditTextForOnelineStrings(input);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// OK passes the raw field text to enter; Cancel just closes.
		    	enter(input.getText().toString());
		    }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				;; //do nothing
			}
		});
		
		return builder.create();
	}
	
	@Override
	protected void enter(String value)
	{
		// No length check is made here, so an empty name is passed to saveMolecule as well.
		dismiss();
		mvc.getDrawerController().saveMolecule(value);
	}
}
