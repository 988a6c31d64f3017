/*
 * Hosts the molecule editor screen. It configures the platform helpers and preferences, builds a
 * MasterViewController over the molecule view, info view and bottom toolbar, and routes lifecycle
 * events, back presses, permission results and activity results to it. A link or file from the
 * launching intent is handled only on a fresh start. A file is parsed into a Bundle that waits in
 * input until the window gains focus, and is then loaded once. The right drawer is opened, closed
 * and locked from here.
 */
package net.brivomex.android.moledit.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.controller.MasterViewController;
import net.brivomex.android.moledit.fragments.PromptHelpDialog;
import net.brivomex.android.moledit.purchasing.BrivoMexPremiumPurchaser;
import net.brivomex.android.moledit.view.InfoView;
import net.brivomex.android.moledit.view.MolView;
import net.brivomex.android.moledit.view.RightDrawer;
import net.brivomex.android.moledit.view.toolbar.BuildToolbar;
import net.brivomex.android.moledit.view.toolbar.MasterToolbar;
import net.brivomex.android.preferences.Preferences;
import net.brivomex.android.util.AndroidUtil;
import net.brivomex.android.util.rate.RateMeMaybe;
import net.brivomex.mobile.util.PlatformImplementation;

public class MainActivity extends FragmentActivity {

	public static final int STORAGE_PERMISSION_CODE = 12345;

	public static final int ELEMENT_CODE = 1;
	public static final int EMAIL_CODE = 2;

	private MasterViewController mMasterViewController;
	private DrawerLayout mDrawerLayout = null;
	private LinearLayout mDrawerLiner = null;
	private BrivoMexPremiumPurchaser purchaser;
	/**
	 * Pending parsed file with Filename and Contents keys; it is non-null only between
	 * handleIntent and the next window focus change.
	 */
	private Bundle input = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The platform, reflection provider, preferences context and activity reference are all
		// set before initViews builds any views.
		PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
		PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
		((Preferences) Preferences.getInstance()).setContext(this);

		AndroidUtil.setActivity(this);
		AndroidUtil.openFiles();

		initViews(savedInstanceState);

		// On recreation, saved state is restored in initViews instead, so the intent is read only
		// on a fresh start.
		if(savedInstanceState == null)
			handleIntent();

		promptForRating();
		if (savedInstanceState == null)
			promptForHelp();

		purchaser = new BrivoMexPremiumPurchaser(this);

		super.onCreate(savedInstanceState);
	}

	private void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		mMasterViewController = new MasterViewController((MolView) findViewById(R.id.mol_view), (InfoView) findViewById(R.id.info_view), (MasterToolbar) findViewById(R.id.bottom_toolbar));
		if (savedInstanceState != null) {
			// Restoring before refresh lets the first refresh show the saved state.
			mMasterViewController.onRestoreInstanceState(savedInstanceState);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLiner = (LinearLayout) findViewById(R.id.right_drawer);

		mMasterViewController.refresh();
	}

	private void handleIntent() {
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			// A URI in the app's own scheme goes to the web controller; any other URI is treated
			// as a file, and its parsed contents wait in input.
			if (uri != null) {
				// CHECK IF URL OR FILE
				if (uri.getScheme().equals(getResources().getString(R.string.brivomex_scheme))) {
					mMasterViewController.getWebViewController().processForURL(uri);
				} else {
					input = mMasterViewController.getMolViewController().processForFile(uri);
				}
			}
		} else {
			input = null;
		}
	}

	private void promptForRating() {
		RateMeMaybe rateMeMaybe = new RateMeMaybe(this);
		// Runs on every onCreate, including recreation, whereas the help prompt runs only on a
		// fresh start.
		rateMeMaybe.setPromptMinimums(10, 14, 10, 30);
		rateMeMaybe.run();
	}

	private void promptForHelp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// displayHelp defaults to true, so the dialog keeps showing until that preference is
		// stored as false.
		if (prefs.getBoolean("displayHelp", true)) {
			PromptHelpDialog dialog = new PromptHelpDialog();
			dialog.show(getFragmentManager(), "PromptHelp");
		}
	}

	public MasterViewController getMasterViewController() {
		return mMasterViewController;
	}

	public boolean verifyPremiumAccess() {
		return purchaser.verifyPremiumAccess();
	}

	public void toggleDrawer() {
		mMasterViewController.getMolView().getListener().dismissPopup();

		// When opening, the drawer's buttons are refreshed first so they match the current state.
		if (mDrawerLayout.isDrawerOpen(mDrawerLiner)) {
			mDrawerLayout.closeDrawer(mDrawerLiner);
		} else {
			((RightDrawer) mDrawerLiner).updateButtons();
			mDrawerLayout.openDrawer(mDrawerLiner);
		}
	}

	public void setDrawerLocked(boolean locked) {
		// Guards against calls made before initViews has found the drawer.
		if (mDrawerLayout == null) return;
		if (locked)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		else
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMasterViewController.getMolViewController().stopAnimation();
		mMasterViewController.getMolView().onPause();
	}

	@Override
	protected void onResume() {
		// Clearing the intent means getIntent returns null from here on, so the launching URI is
		// not seen again.
		setIntent(null);
		super.onResume();
		mMasterViewController.getMolView().onResume();

		Preferences prefs = (Preferences) Preferences.getInstance();
		prefs.setContext(this);
		// Preferences are re-read on every resume, which picks up changes made while the activity
		// was in the background.
		prefs.readPreferences();

		if(!mMasterViewController.getWebViewController().checkLogin())
			mMasterViewController.getWebViewController().doLogin(false);

		mDrawerLayout.closeDrawer(mDrawerLiner);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mMasterViewController.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AndroidUtil.openFiles();
		if (input != null) {
			// Loading waits for window focus, and input is cleared afterwards so the file loads
			// only once.
			mMasterViewController.getMolViewController().loadFromString(input.getString("Filename"), input.getString("Contents"));
			mMasterViewController.getMolViewController().find();

			input = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ELEMENT_CODE) {
			// A result without data leaves the element unchanged; the cast below assumes the build
			// toolbar is the one showing.
			if(data == null) return;
			String elem = data.getStringExtra("Element");
			((BuildToolbar) getMasterViewController().getToolBar()).setElement(elem);
		}
	}

	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			// With no fragment on the back stack the activity is about to close, so a non-empty
			// molecule is saved to a temp file first; otherwise back only pops the top fragment.
			if (mMasterViewController.getMolView().getModel().getMolecule().getAtoms().size() != 0)
				mMasterViewController.getMolViewController().saveModelToTempFile();
			super.onBackPressed();
		} else
			getFragmentManager().popBackStack();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// The cached bitmap is processed only once storage access is granted; a
					// refusal or a cancelled request leaves it untouched.
					mMasterViewController.getDrawerController().processCachedBitmap();
				}
				break;
			}
		}
	}
}
