/*
 * Edits a coordinate scan: its start, stop, number of steps, and whether the geometry is
 * optimized. setContents stores the initial texts and the delete permission as arguments, onAttach
 * takes the MolView, and onCreateDialog fills the fields and captures the current molecule. OK
 * parses the three fields and, only if all parse, passes them to the adjust view controller's
 * setupScan. Delete scan removes the scan from the molecule's Z-matrix and redraws. onStart
 * enables the delete button only when canDelete is set.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.applet.scenery.molecule.Molecule;

public class ScanDialog extends AbstractDialog {
	private MolView mMolView;
	private boolean canDelete;
	
	private EditText start, stop, steps;
	private Switch optimized;
	private Molecule molecule;
	private double scanStartVal, scanStopVal;
	private int scanStepsVal;

	public ScanDialog() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Taken at attach time because onCreateDialog later reads its model.
		mMolView = mvc.getMolView();
	}

	/**
	 * Must be called before the dialog is shown, since onCreateDialog reads these arguments
	 * without checks.
	 */
	public void setContents(String sStart, String sStop, String sSteps, boolean canDelete) {
		Bundle args = new Bundle();
		args.putString("sStart", sStart);
		args.putString("sStop", sStop);
		args.putString("sSteps", sSteps);
		args.putBoolean("canDelete", canDelete);
		this.setArguments(args);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		final String sStart = getArguments().getString("sStart");
		final String sStop = getArguments().getString("sStop");
		final String sSteps = getArguments().getString("sSteps");
		this.canDelete = getArguments().getBoolean("canDelete");

		// Captured when the dialog is built; Delete scan acts on this molecule.
		molecule = mMolView.getModel().getMolecule();
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.scan_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		start = (EditText) view.findViewById(R.id.scanStart);
		start.setText(sStart);
		prepareEditTextForNumbers(start);
		stop = (EditText) view.findViewById(R.id.scanStop);
		stop.setText(sStop);
		prepareEditTextForNumbers(stop);
		steps = (EditText) view.findViewById(R.id.numSteps);
		steps.setText(sSteps);
		prepareEditTextForNumbers(steps);
		optimized = (Switch) view.findViewById(R.id.optimized);
		
		builder.setView(view);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On invalid input the offending field's text is selected and setupScan is not
				// called.
				if(!verifyInput())
					return;
				mvc.getAdjustViewController().setupScan(scanStartVal, scanStopVal, scanStepsVal, optimized.isChecked());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				; //do nothing
			}
		});
		
		builder.setNeutralButton(R.string.delete_scan, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				molecule.getZMatrix().deleteScan();
				// The view is rebuilt before drawing so that the removed scan no longer appears.
				mMolView.rebuildView();
				mMolView.drawView();
			}
		});
		
		return builder.create();
	}

	/**
	 * Parses start, stop and steps in that order and returns at the first failure. For example,
	 * with start "1.0" and stop "abc", scanStartVal becomes 1.0, stop is selected and steps is
	 * never parsed. Steps must be an integer, so "10.5" fails, while Double.valueOf accepts "1e2"
	 * as 100.0. No range checks are made, so start may exceed stop and steps may be zero or
	 * negative.
	 */
	private boolean verifyInput() {
		try {
			scanStartVal = Double.valueOf(start.getText().toString());
		} catch(NumberFormatException nfe) {
			// we haven't been given a valid number.
			start.selectAll();
			return false;
		}

		try {
			scanStopVal = Double.valueOf(stop.getText().toString());
		} catch(NumberFormatException nfe) {
			stop.selectAll();
			return false;
		}

		try {
			scanStepsVal = Integer.valueOf(steps.getText().toString());
		} catch(NumberFormatException nfe) {
			steps.selectAll();
			return false;
		}

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog)getDialog();
		// getDialog is null when the fragment shows no dialog. The buttons exist only once the
		// dialog is shown, which is why enabling is done here rather than in onCreateDialog.
		if(dialog != null) {
			Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
			neutralButton.setEnabled(canDelete);
		}
	}
}
