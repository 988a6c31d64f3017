/*
 * Android side of the molecule-view controller. It loads molecules from file text or content URIs
 * by extension, autosaves, and keeps undo/redo buttons in step with the undo buffer. It also wraps
 * the inherited animation calls so the toolbar buttons follow the animation state. While an
 * animation exists, a Timer fires every 16 ms and drives the animation delegate while playing;
 * cancelAnimation stops the Timer. Redraws requested through redrawOnUIThread are posted to the
 * activity's UI thread.
 */
package net.brivomex.android.moledit.controller;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import net.brivomex.android.moledit.view.buttons.ViewTextButton;
import net.brivomex.android.moledit.view.toolbar.AdjustToolbar;
import net.brivomex.android.moledit.view.toolbar.BuildToolbar;
import net.brivomex.android.moledit.view.toolbar.BrivoMexToolbar;
import net.brivomex.applet.translator.GaussianFormat;
import net.brivomex.applet.translator.MOLFormat;
import net.brivomex.applet.translator.PDBFormat;
import net.brivomex.applet.translator.Translator;
import net.brivomex.applet.translator.XYZFormat;

public class MolViewController extends
		net.brivomex.mobile.moledit.controller.MolViewController {

	private MasterViewController mvc;
	private Timer animationTimer;

	public MolViewController(MasterViewController controller) {
		mvc = controller;
		// The master controller must already hold its MolView when this is built.
		molView = controller.getMolView();
	}

	public void loadFromString(String filename, String data) {
		Translator importer;
		// The extension is the text after the last dot, e.g. "benzene.mol" gives "mol". A name
		// without a dot uses the whole name and falls to the default case.
		String[] splitFilename = filename.split("\\.");
		switch (splitFilename[splitFilename.length - 1]) {
		case "xyz":
			importer = new XYZFormat();
			break;
		case "mol":
			importer = new MOLFormat();
			break;
		case "pdb":
			importer = new PDBFormat();
			break;
		case "inp":
			importer = new GaussianFormat();
			break;
		default:
			// For an unknown extension nothing is loaded and only a toast is shown.
			Toast.makeText(mvc.getContext(), "Cannot import as " +
				splitFilename[splitFilename.length - 1], Toast.LENGTH_SHORT).show();
			return;
		}
		// The inherited overload returns false when the data cannot be parsed.
		if (!loadFromString(data, importer))
			Toast.makeText(mvc.getContext(), "Cannot import " + filename, Toast.LENGTH_SHORT).show();
	}

	public void saveModelToTempFile() {
		// The file goes under the app's private files directory, at saves/autosave.dat.
		String file = new File(mvc.getContext().getFilesDir(), "/saves/autosave.dat").getAbsolutePath();
		saveToFile(file);
		Toast.makeText(mvc.getContext(), "Saved to autosave", Toast.LENGTH_SHORT).show();
	}

	public Bundle processForFile(Uri uri) {
		try {
			Cursor uriCursor = mvc.getContext().getContentResolver()
				.query(uri, null, null, null, null);
			String fileName;
			try {
				// The DISPLAY_NAME column gives the name as shown to the user, which is used for
				// the extension check; the cursor is closed in finally.
				int columnIndex = uriCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				uriCursor.moveToFirst();
				fileName = uriCursor.getString(columnIndex);
			} finally {
				uriCursor.close();
			}
			// This extension list must match the cases in loadFromString(String, String).
			String extension = fileName.split("\\.")[fileName.split("\\.").length - 1];
			if (!extension.equals("xyz") && !extension.equals("mol") && 
				!extension.equals("pdb") && !extension.equals("inp")) {
				Toast.makeText(mvc.getContext(), "Unsupported file format", Toast.LENGTH_SHORT).show();
				return null;
			}
			String contents = getStringFromFile(uri);
			Bundle bundle = new Bundle();
			bundle.putString("Filename", fileName);
			bundle.putString("Contents", contents);
			return bundle;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Utility methods
	 */

	private String convertStreamToString(InputStream is) throws Exception {
		// Lines are rejoined with "\n", so CRLF endings become LF and the result always ends with
		// a newline. The reader uses the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	private String getStringFromFile(Uri fileUri) throws Exception {
		InputStream fileStream = mvc.getContext().getContentResolver()
			.openInputStream(fileUri);
		String fileContents;
		try {
			fileContents = convertStreamToString(fileStream);
		} finally {
			// Make sure you close all streams.
			fileStream.close();
		}
		return fileContents;
	}

	public void updateUndoRedoButtons() {
		// The toolbar is null until the first mode has set one up.
		if (mvc.getToolBar() == null)
			return;

		ViewTextButton undoButton, redoButton;
		// Only the build and adjust toolbars have undo and redo buttons; any other mode returns.
		if (mvc.getMode() == MasterViewController.Mode.BUILD) {
			undoButton = ((BuildToolbar) mvc.getToolBar()).getUndoButton();
			redoButton = ((BuildToolbar) mvc.getToolBar()).getRedoButton();
		} else if (mvc.getMode() == MasterViewController.Mode.ADJUST) {
			undoButton = ((AdjustToolbar) mvc.getToolBar()).getUndoButton();
			redoButton = ((AdjustToolbar) mvc.getToolBar()).getRedoButton();
		} else
			return;

		if (undoButton == null || redoButton == null)
			return;

		if (molView.getUndoBuffer().hasUndo())
			undoButton.setEnabled(true);
		else
			undoButton.setEnabled(false);
		if (molView.getUndoBuffer().hasRedo())
			redoButton.setEnabled(true);
		else
			redoButton.setEnabled(false);

	}

	@Override
	public void undo() {
		// The selection is cleared after undo and redo so the restored molecule shows nothing
		// selected.
		super.undo();
		molView.getModel().getMolecule()
				.deselectAll();
	}

	@Override
	public void redo() {
		super.redo();
		molView.getModel().getMolecule()
				.deselectAll();
	}

	@Override
	public void doAnimate(double[][] coordinateVariations, String[] captions,
			int frames, float timeDelay, int loop) {
		super.doAnimate(coordinateVariations, captions, frames, timeDelay, loop);
		// Starts the timer that drives the frames of the new animation.
		startTimer();
		// Only the BrivoMex toolbar has animation controls to enable.
		if (mvc.getToolBar() instanceof BrivoMexToolbar) {
			BrivoMexToolbar toolbar = (BrivoMexToolbar) mvc.getToolBar();
			toolbar.setAnimationEnabled(true);
			toolbar.updateButtons();
		}
	}

	@Override
	public void cancelAnimation() {
		super.cancelAnimation();
		cancelTimer();
		if (mvc.getToolBar() instanceof BrivoMexToolbar) {
			BrivoMexToolbar toolbar = (BrivoMexToolbar) mvc.getToolBar();
			toolbar.setAnimationEnabled(false);
			toolbar.updateButtons();
		}
	}

	@Override
	public void stopAnimation() {
		super.stopAnimation();
		// stopAnimation checks for a null toolbar, but pauseAnimation and resumeAnimation call
		// updateButtons without a check.
		if (mvc.getToolBar() != null)
			mvc.getToolBar().updateButtons();
	}

	@Override
	public void pauseAnimation() {
		super.pauseAnimation();
		mvc.getToolBar().updateButtons();
	}

	@Override
	public void resumeAnimation() {
		super.resumeAnimation();
		mvc.getToolBar().updateButtons();
	}

	@Override
	protected void redrawOnUIThread(final String status) {
		// Posted to the UI thread because view changes must happen there, so callers off the UI
		// thread can use this method.
		mvc.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				molView.rebuildView();
				molView.drawView();
				// An empty status leaves the info view's text unchanged.
				if (!status.equals(""))
					mvc.getInfoView().setStatusText(status);
			}
		});
	}

	/**
	 * private timers
	 */

	private void cancelTimer() {
		// The field is set to null after cancel, so repeated calls do nothing.
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer.purge();
			animationTimer = null;
		}
	}

	private void startTimer() {
		// Cancelling first keeps at most one Timer running.
		cancelTimer();
		animationTimer = new Timer();
		// Delay 0 and period 16 ms give about 60 ticks per second.
		animationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// While paused or stopped the Timer keeps firing and refreshes the toolbar buttons
				// on the UI thread each tick, until cancelAnimation stops it.
				if (isAnimationPlaying()) {
					animationTimerDelegate.timerEvent();
				}
				else {
					mvc.getMainActivity()
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mvc.getToolBar().updateButtons();
							}
						});
				}
			}
		}, 0, 16);
	}
}
