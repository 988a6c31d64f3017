/*
 * Central controller that owns the molecule view, info view and master toolbar, plus one instance
 * of each sub-controller, which reach each other through it. setMode sends each Mode to its enter
 * method. Each enter method records the mode, updates the master toolbar and inflates the matching
 * top toolbar. It then adjusts the info view, selection display and legend, installs a new touch
 * listener, resets the molecule and redraws. Lookup and BrivoMex modes return early without a
 * network connection, leaving the mode unchanged. Instance state holds the navigation flag, the
 * serialized model and perspective, the mode ordinal and the default atom; restoring replays the
 * mode through setMode.
 */
package net.brivomex.android.moledit.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.ByteBuffer;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.listener.AbstractListener;
import net.brivomex.android.moledit.listener.AdjustModeListener;
import net.brivomex.android.moledit.listener.BuildModeListener;
import net.brivomex.android.moledit.listener.CalculateModeListener;
import net.brivomex.android.moledit.view.InfoView;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.android.moledit.view.toolbar.AbstractTopToolbar;
import net.brivomex.android.moledit.view.toolbar.AdjustToolbar;
import net.brivomex.android.moledit.view.toolbar.CalculateToolbar;
import net.brivomex.android.moledit.view.toolbar.MasterToolbar;
import net.brivomex.android.moledit.view.toolbar.BrivoMexToolbar;
import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.util.SerializationUtil;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.preferences.Preferences;

public class MasterViewController {
	// The ordinal of a Mode is stored in the saved instance state
	public enum Mode {
		/**
		 * Reordering or inserting constants changes their ordinals, so a saved state would restore
		 * a different mode; new constants belong at the end.
		 */
		BUILD, ADJUST, CALCULATE, LOOKUP, BRIVOMEX
	}

	;

	// TODO inject these

	private AbstractTopToolbar toolbar;
	private MolView molView;
	private InfoView infoView;
	private MasterToolbar masterToolbar;
	private MolViewController molViewController;
	private AdjustViewController adjustViewController;
	private CalculateViewController calculateViewController;
	private WebViewController webViewController;
	private LookupViewController lookupViewController;
	private DrawerController drawerController;

	/**
	 * Changed only by the enter methods; the lookup and BrivoMex paths set it only after their
	 * network check passes.
	 */
	private Mode mode = Mode.BUILD;

	public MasterViewController(MolView mv, InfoView iv, MasterToolbar mt) {
		molView = mv;
		infoView = iv;
		masterToolbar = mt;
		// The views are assigned first because MolViewController's constructor reads
		// controller.getMolView().
		molViewController = new MolViewController(this);
		adjustViewController = new AdjustViewController(this);
		calculateViewController = new CalculateViewController(this);
		webViewController = new WebViewController(this);
		lookupViewController = new LookupViewController(mv.getContext(), this);
		drawerController = new DrawerController(this);

		// The field is static, so every listener shares the view of the most recently built
		// controller.
		AbstractListener.molView = molView;

		mv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Left Ctrl and the A key both act as the Ctrl modifier. The key goes down to set
				// the flag on the current listener and up to clear it. These keys are consumed,
				// while any other key returns false and passes on.
				if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT
						|| keyCode == KeyEvent.KEYCODE_A) {

					if (event.getAction() == KeyEvent.ACTION_DOWN)
						molView.getListener().setCtrlPressed(true);
					else if (event.getAction() == KeyEvent.ACTION_UP)
						molView.getListener().setCtrlPressed(false);

					return true;
				}
				return false;
			}
		});
	}

	/** * Accessors * **/

	public MolViewController getMolViewController() {
		return molViewController;
	}

	public AdjustViewController getAdjustViewController() {
		return adjustViewController;
	}

	public CalculateViewController getCalculateViewController() {
		return calculateViewController;
	}

	public LookupViewController getLookupViewController() {
		return lookupViewController;
	}

	public WebViewController getWebViewController() {
		return webViewController;
	}

	public DrawerController getDrawerController() {
		return drawerController;
	}

	public MolView getMolView() {
		return molView;
	}

	public InfoView getInfoView() {
		return infoView;
	}

	public AbstractTopToolbar getToolBar() {
		return toolbar;
	}

	/**
	 * The context comes from the molecule view; getMainActivity casts it, so the view must be
	 * hosted in a MainActivity.
	 */
	public Context getContext() {
		return molView.getContext();
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getContext();
	}

	/** * Instance state * *** */

	public void onSaveInstanceState(Bundle bundle) {
		bundle.putBoolean("showNavigation", webViewController.doesShowNavigation());

		Model model = molView.getModel();
		GLPerspective perspective = molView.getPerspective();
		// The model is saved only when both the model and its perspective exist; restore checks
		// for a missing "Model" key.
		if (model != null && perspective != null) {
			ByteBuffer buffer = SerializationUtil.modelToByteBuffer(model,
					perspective);
			bundle.putByteArray("Model", buffer.array());
		}

		bundle.putInt("Mode", getMode().ordinal());
		bundle.putString("DefaultAtom", getMolView().getDefaultAtom());
	}

	public void onRestoreInstanceState(Bundle bundle) {
		webViewController.setShowNavigation(bundle.getBoolean("showNavigation"));
		byte[] modelData = bundle.getByteArray("Model");
		if (modelData != null) {
			// The perspective is read from the same buffer after the model, so the reads must
			// follow the order in which modelToByteBuffer wrote them.
			ByteBuffer buffer = ByteBuffer.wrap(modelData);
			molView.setModel(SerializationUtil.byteBufferToModel(buffer));
			molView.setPerspective(new GLPerspective());
			SerializationUtil.byteBufferToPerspective(buffer,
					molView.getPerspective());
		}

		// A missing "Mode" key reads as 0 and so restores BUILD; an ordinal outside the enum
		// throws.
		int modeIndex = bundle.getInt("Mode");
		Mode mode = Mode.values()[modeIndex];
		setMode(mode);

		String defaultAtom = bundle.getString("DefaultAtom");
		// A missing or empty default atom leaves the current one in place.
		if (defaultAtom != null && !defaultAtom.equals(""))
			getMolView().setDefaultAtom(defaultAtom);
	}

	/** * Entering modes * **/
	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		switch (mode) {
		case BUILD:
			enterBuildMode();
			break;
		case ADJUST:
			enterAdjustMode();
			break;
		case CALCULATE:
			enterCalculateMode();
			break;
		case LOOKUP:
			enterLookupMode();
			break;
		case BRIVOMEX:
			enterBrivoMexMode();
			break;
		}
	}

	/**
	 * Re-enters the current mode, which rebuilds its toolbar and listener and redraws.
	 */
	public void refresh() {
		setMode(mode);
	}

	public void enterCalculateMode() {
		mode = Mode.CALCULATE;
		masterToolbar.update();
		setToolbar(R.layout.calculate_toolbar);
		infoView.enterCalculateMode();

		// The symmetry button stays disabled with the plain label "Symmetry" until a point group
		// is known.
		molViewController.updateSymmetryGirth();
		((CalculateToolbar) toolbar).setSymmetryEnabled(false);
		((CalculateToolbar) toolbar).setSymmetryButtonText("Symmetry");
		calculateViewController.removeCachedWavefunction();
		// With zero or one atom no thread is started, so the button stays disabled.
		if (molView.getModel().getMolecule().getAtoms().size() > 1) {
			final Activity activity = getMainActivity();
			// find the point group off the UI thread, then show it on the symmetry button
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The point group is computed on a background thread, and the result is posted
					// back to the UI thread.
					final String pointGroup = molViewController.findPointGroup();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the user left calculate mode before the thread finished, the
							// toolbar has been replaced and the result is dropped.
							if (!(toolbar instanceof CalculateToolbar))
								return;

							// Tablets get the full label, e.g. "Symmetry: C2v"; other devices show
							// only "C2v".
							if (AndroidUtil.isTablet())
								((CalculateToolbar) toolbar)
										.setSymmetryButtonText("Symmetry: "
												+ pointGroup);
							else
								((CalculateToolbar) toolbar)
										.setSymmetryButtonText(pointGroup);
							((CalculateToolbar) toolbar).setSymmetryEnabled(true);

							toolbar.updateButtons();
						}
					});
				}
			}).start();
		}

		molView.getModel().getMolecule()
				.setIndicateSelection(false);
		Preferences.getInstance().displayLegend = Preferences.showCharge;

		// A fresh listener is installed on every entry, so no touch state carries over from the
		// previous mode.
		molView.setListener(new CalculateModeListener(getContext()));
		// Clears model properties, hides symmetry elements and cancels any animation before the
		// redraw.
		resetMolecule();
		molView.rebuildView();
		molView.drawView();
	}

	public void enterBuildMode() {
		mode = Mode.BUILD;
		masterToolbar.update();
		// setToolbar must run before anything casts or uses toolbar, such as the AdjustToolbar
		// cast in enterAdjustMode.
		setToolbar(R.layout.build_toolbar);
		infoView.enterBuildMode(molView.getDefaultAtom());

		molView.getModel().getMolecule()
				.setIndicateSelection(false);
		Preferences.getInstance().displayLegend = Preferences.showCharge;

		molView.setListener(new BuildModeListener(getContext()));
		// updateUndoRedoButtons checks getMode(), so it must come after mode and the toolbar are
		// set.
		molViewController.updateUndoRedoButtons();
		resetMolecule();
		molView.rebuildView();
		molView.drawView();
	}

	public void enterAdjustMode() {
		mode = Mode.ADJUST;
		masterToolbar.update();
		setToolbar(R.layout.adjust_toolbar);
		infoView.enterAdjustMode();
		molView.getModel().getMolecule()
				.setIndicateSelection(true);
		Preferences.getInstance().displayLegend = Preferences.showCharge;

		molView.setListener(new AdjustModeListener(getContext(), infoView,
				(AdjustToolbar) toolbar));
		toolbar.updateButtons();
		molViewController.updateUndoRedoButtons();
		resetMolecule();
		molView.rebuildView();
		molView.drawView();
	}

	public void enterLookupMode() {
		// Without a network connection it shows a toast and returns; the mode, toolbar and
		// listener stay as they were.
		if (!AndroidUtil.isNetworkAvailable(getContext())) {
			masterToolbar.update();
			Toast.makeText(getContext(), "No network connection available",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mode = Mode.LOOKUP;
		masterToolbar.update();
		setToolbar(R.layout.lookup_toolbar);
		infoView.enterLookupMode();
		molView.getModel().getMolecule()
				.setIndicateSelection(false);
		Preferences.getInstance().displayLegend = Preferences.showCharge;

		// Old lookup results are cleared so the info shown belongs to the current molecule.
		lookupViewController.clearMoleculeInfo();
		molView.setListener(new AbstractListener(getContext()));
		resetMolecule();
		molView.rebuildView();
		molView.drawView();
		// only on this one fragment should it allow navigation
		webViewController.setShowNavigation(true);
	}

	public void enterBrivoMexMode() {
		if (!AndroidUtil.isNetworkAvailable(getContext())) {
			masterToolbar.update();
			Toast.makeText(getContext(), "No network connection available",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// When BrivoMex is not configured, demo access is set up and a dialog explains it, and the
		// mode is still entered.
		if (!webViewController.isBrivoMexConfigured()) {
			webViewController.configureForDemoAccess();
			lookupViewController
					.showErrorMessage(
							"Accessing BrivoMex demo server with limitations",
							"To access your local BrivoMex server, configure login settings by navigating to the BrivoMex login page in your web browser and clicking the 'Connect using BrivoMex app' link, or via Settings.");
		}
		mode = Mode.BRIVOMEX;
		masterToolbar.update();
		setToolbar(R.layout.brivomex_toolbar);
		infoView.enterBrivoMexMode();
		molView.getModel().getMolecule()
				.setIndicateSelection(true);
		// This mode's legend shows atom indices instead of charges.
		Preferences.getInstance().displayLegend = Preferences.showIndex;
		molView.setListener(new AbstractListener(getContext()));
		resetMolecule();
		molView.rebuildView();
		molView.drawView();
		((BrivoMexToolbar) this.toolbar).setResultsEnabled(false);
		// Logs in only if checkLogin reports no active login.
		if (!webViewController.checkLogin())
			webViewController.doLogin(true);
		// Navigation is hidden here, whereas lookup mode turns it on.
		webViewController.setShowNavigation(false);
	}

	public void resetMolecule() {
		molView.getModel().clearProperties();
		molViewController.setShowSymmetryElements(false);
		molViewController.cancelAnimation();
	}

	/** * Private methods * **/

	private void setToolbar(int toolbarFileId) {
		// The previous toolbar is removed from the top_toolbar container before the new layout is
		// inflated into it.
		ViewGroup topToolbar = (ViewGroup) getMainActivity().findViewById(
				R.id.top_toolbar);
		topToolbar.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// the root here refers to topToolbar group so that when
		// the toolbar inflates, it automatically adds itself into the root
		// view.
		ViewGroup toolbarParent = (ViewGroup) layoutInflater.inflate(
				toolbarFileId, topToolbar);
		// The custom toolbar view is the first child of the returned view.
		toolbar = (AbstractTopToolbar) toolbarParent.getChildAt(0);
	}
}
