/*
 * Prompts for a molecule name and passes a non-empty entry to the lookup controller's
 * importByName. The master view controller is taken from the host activity, so the host must be a
 * MainActivity.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;

public class ImportDialog extends AbstractDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mvc = ((MainActivity) getActivity()).getMasterViewController();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Query structure");
		builder.setMessage("Lookup molecule by name (e.g. aspirin):");
		final EditText input = new EditText(getActivity());
		prepareEditTextForOnelineStrings(input);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// OK passes the raw field text to enter.
		    	enter(input.getText().toString());
		    }
		});
		
		return builder.create();
	}
	
	@Override
	protected void enter(String value)
	{
		// The dialog is dismissed first. Empty input then ends without a lookup, while
		// whitespace-only text still counts as non-empty.
		dismiss();
		if(value.length() > 0)
			mvc.getLookupViewController().importByName(value);
	}
}
