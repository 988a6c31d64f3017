/*
 * setContents stores the title, message and starting value as fragment arguments, which
 * onCreateDialog reads back, so it must be called before the dialog is shown; the arguments also
 * survive the fragment being recreated. The OK button and the keyboard's Done key both send the
 * typed text through enter.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.brivomex.android.moledit.R;

/**
 * Asks for a new charge, bond length, angle or dihedral of the selected atoms and applies it.
 */
public class AdjustDialog extends AbstractDialog {

	public void setContents(String title, String message, String value) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("value", value);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setMessage(getArguments().getString("message"));
		final EditText input = new EditText(getActivity());
		prepareEditTextForNumbers(input);
		input.setText(getArguments().getString("value"));
		input.selectAll();
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Takes the same path as the Done key set up by prepareEditTextForNumbers.
				enter(input.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@Override
	protected void enter(String value) {
		// The text goes to adjustMolecule exactly as typed, without being parsed here.
		dismiss();
		mvc.getAdjustViewController().adjustMolecule(value);
	}
}
