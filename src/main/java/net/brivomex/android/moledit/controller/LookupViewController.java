/*
 * Android layer over the shared lookup controller: it supplies the web view and an HTTP resolver,
 * and shows errors as dialogs. A CactusResolver builds one URL to look up by name, or four to look
 * up by structure, and hands them to load. When the connections finish, onCompletion fills the
 * moleculeInfo map and then runs the caller's Runnable. importByName chains these steps: it
 * resolves a name and loads the returned MOL text into the molecule view. It then switches to
 * lookup mode on the UI thread, reading the result from the map that the resolver filled.
 */
package net.brivomex.android.moledit.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.fragments.ImportDialog;
import net.brivomex.android.util.AsyncHTTPConnectionGroup;
import net.brivomex.applet.TranslatorApplet;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.translator.MOLFormat;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.moledit.controller.AmericanMineralogistResolverInterface;
import net.brivomex.mobile.moledit.controller.CactusResolverInterface;

public class LookupViewController extends
		net.brivomex.mobile.moledit.controller.LookupViewController {

	private Context context;
	private MasterViewController mvc;
	private AlertDialog errorMessage;

	public LookupViewController(Context context, MasterViewController controller) {
		this.context = context;
		this.mvc = controller;
	}

	public HashMap<String, String> getMoleculeInfo() {
		return moleculeInfo;
	}

	@Override
	protected net.brivomex.mobile.moledit.controller.WebViewController.WebViewInterface getWebView() {
		// The web view belongs to the master controller's WebViewController, so lookups use the
		// same view as the rest of the app.
		return mvc.getWebViewController().getBrivoMexWebView();
	}

	@Override
	public CactusResolver getCactusResolver() {
		// Each call creates a fresh resolver, so every lookup has its own URL list, mode flag and
		// callback.
		return new CactusResolver(context);
	}

	@Override
	public AmericanMineralogistResolverInterface getMineralResolver() {
		return null;
	}

	public class CactusResolver extends AsyncHTTPConnectionGroup implements
			CactusResolverInterface {

		/**
		 * Chooses which handler onCompletion runs; only the two resolve methods set it, just
		 * before they start loading.
		 */
		private boolean resolvingByName = false;
		private Runnable onResolution;
		private Model model;
		private String encodedMoleculeName;
		/**
		 * The list is cleared before each request, so getData(i) lines up with the i-th URL added.
		 */
		private ArrayList<String> URLs = new ArrayList<>();

		public CactusResolver(Context context) {
			super(context);
		}

		@Override
		public void resolveByName(String moleculeName, Runnable onResolution) {
			try {
				// URLEncoder encodes form data, so a space becomes "+". The next line turns it
				// into "%20" for use in a URL path, e.g. "acetic acid" becomes "acetic+acid" and
				// then "acetic%20acid".
				encodedMoleculeName = URLEncoder.encode(moleculeName, "UTF-8");
				encodedMoleculeName = encodedMoleculeName.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
			}
			this.onResolution = onResolution;
			resolvingByName = true;
			URLs.clear();

			// A name lookup sends a single request, so its result is read as getData(0).
			URLs.add(BASE_URL
					+ encodedMoleculeName + "/file?" + RESOLVER_OPTIONS);

			load(URLs, true);
		}

		@Override
		public void resolveByStructure(Model model, Runnable onResolution) {
			this.model = model;
			this.onResolution = onResolution;
			resolvingByName = false;
			// The MOL text is encoded the same way, with "+" turned back into "%20", so spaces
			// inside the file survive in the path.
			String encodedModel = modelToEncodedMOLFile(model);
			encodedModel = encodedModel.replace("+", "%20");

			URLs.clear();
			// The order of these URLs fixes the indices read in onResolveByStructure: 0 is
			// stdinchi, 1 is names, 2 is iupac_name, 3 is stdinchikey.
			URLs.add(BASE_URL
					+ encodedModel + "/stdinchi");
			URLs.add(BASE_URL
					+ encodedModel + "/names");
			URLs.add(BASE_URL
					+ encodedModel + "/iupac_name");
			URLs.add(BASE_URL
					+ encodedModel + "/stdinchikey");

			load(URLs, true);
		}

		@Override
		protected void onCompletion() {
			// On timeout the callback is not run, so the caller's Runnable never fires and only
			// the dialog tells the user.
			if (isTimeout()) {
				showErrorMessage("Connection error", "Cannot contact server.");
				return;
			}

			if (resolvingByName)
				onResolveByName();
			else
				onResolveByStructure();

			// Runs after the map is filled, so the callback can read moleculeInfo straight away.
			onResolution.run();
		}

		private void onResolveByStructure() {
			// Old keys from earlier lookups are dropped first. The stoichiometry and molar mass
			// below come from the local model through TranslatorApplet, so they are present even
			// when the HTTP requests failed.
			moleculeInfo.clear();
			if (!isError()) {
				moleculeInfo.put("stdinchi", getData(0));
				moleculeInfo.put("names", getData(1));
				moleculeInfo.put("iupac_name", getData(2));
				moleculeInfo.put("stdinchikey", getData(3));
			}
			TranslatorApplet ta = new TranslatorApplet();
			ta.setModel(model);
			moleculeInfo.put("stoichiometry", ta.stoichiometry);
			moleculeInfo.put("molar_mass",
					FormatUtil.formatDecimal(ta.molarMass, 2));

			// If the server data fails verifyData, all four server keys are removed, leaving only
			// stoichiometry and molar_mass.
			if (!verifyData()) {
				moleculeInfo.remove("stdinchi");
				moleculeInfo.remove("names");
				moleculeInfo.remove("iupac_name");
				moleculeInfo.remove("stdinchikey");
			}
		}

		private void onResolveByName() {
			clearMoleculeInfo();
			if (!isError()) {
				String molFileData = getData(0);
				// Stored under "mol_format", the key importByName reads; on error the key stays
				// absent and the callback sees null.
				moleculeInfo.put("mol_format", molFileData);
			}
		}
	}

	/** ** * GUI Utility methods * *** */

	/**
	 * If an error message is already visible, close it before displaying its
	 * replacement.
	 */
	@Override
	public void showErrorMessage(String title, String message) {
		if (errorMessage != null && errorMessage.isShowing()) {
			errorMessage.dismiss();
		}
		// The dialog cannot be cancelled with back or an outside tap, so it closes only through
		// the OK button, whose listener does nothing more.
		errorMessage = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK
					}
				}).setCancelable(false).create();
		errorMessage.show();
	}

	public void importMolecularStructure() {
		// The context passed to the constructor must be a MainActivity, or this cast throws.
		android.app.FragmentManager fm = ((MainActivity) context)
				.getFragmentManager();
		ImportDialog id = new ImportDialog();
		id.show(fm, "Import");

	}

	public void importByName(String moleculeName) {
		CactusResolverInterface cactusResolver = getCactusResolver();
		// The Runnable runs from onCompletion after the map is filled; it never runs after a
		// timeout.
		cactusResolver.resolveByName(moleculeName, new Runnable() {
			@Override
			public void run() {
				LookupViewController lookupController = mvc
						.getLookupViewController();
				String molFileData = lookupController.getMoleculeInfo().get(
						"mol_format");

				// A missing value (HTTP error), empty text, or a parse that loadFromString rejects
				// all lead to the same dialog.
				if (molFileData == null || molFileData.length() == 0
						|| !mvc.getMolViewController().loadFromString(molFileData, new MOLFormat())) {
					lookupController.showErrorMessage(
							"Cannot resolve molecule",
							"This search cannot be completed.");
					return;
				}
				// The MOL text is cleared once it has been loaded.
				lookupController.clearMoleculeInfo();
				((MainActivity) mvc.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mvc.getMolViewController().find();
						mvc.enterLookupMode();
					}
				});
			}
		});
	}
}
