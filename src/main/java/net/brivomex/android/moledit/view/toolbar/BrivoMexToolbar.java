/*
 * Builds the action toolbar for the BrivoMex mode, combining state flags with listeners that
 * forward clicks to the inherited mvc and molViewController objects. The two flags are written by
 * setResultsEnabled and setAnimationEnabled, but the buttons only reflect them when updateButtons
 * runs again. updateButtons posts its work to the UI thread, so it may be called from any thread.
 * onFinishInflate calls it once, after the child buttons exist. The context must be a
 * MainActivity, or the casts throw ClassCastException.
 */
package net.brivomex.android.moledit.view.toolbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.brivomex.android.moledit.R;
import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.view.buttons.ViewTextButton;
import net.brivomex.android.util.AndroidUtil;

public class BrivoMexToolbar extends AbstractTopToolbar {
	/**
	 * Read only inside updateButtons, so a change made through the setter is not visible until
	 * that method runs again.
	 */
	private boolean resultsEnabled = false;
	private boolean animationEnabled = false;

	public BrivoMexToolbar(Context context) {
		super(context);
	}

	public BrivoMexToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrivoMexToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void updateButtons() {
		((MainActivity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				ViewTextButton results_button = (ViewTextButton) findViewById(R.id.results_button);
				ViewTextButton submit_button = (ViewTextButton) findViewById(R.id.submit_button);
				ViewTextButton jobmanager_button = (ViewTextButton) findViewById(R.id.jobmanager_button);
				ViewTextButton reset_button = (ViewTextButton) findViewById(R.id.reset_button);
				ViewTextButton cancel_button = (ViewTextButton) findViewById(R.id.cancel);
				ViewTextButton playPause_button = (ViewTextButton) findViewById(R.id.play_pause_button);
				ViewTextButton settings_button = (ViewTextButton) findViewById(R.id.settings_button);
		
				// When results are turned off, any listener attached earlier stays in place; only
				// the enabled state blocks clicks.
				if (resultsEnabled) {
					results_button.setEnabled(true);
					results_button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mvc.getWebViewController().results();
							mvc.getWebViewController().getBrivoMexWebView().showView();
						}
					});
				} else {
					results_button.setEnabled(false);
				}
		
				cancel_button.setEnabled(animationEnabled);
				playPause_button.setEnabled(animationEnabled);
				
				// The premium check returns before anything changes. After that, the molecule view
				// is reset and the current model from getMolView is submitted.
				submit_button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Check for premium user
						if (!mvc.getMainActivity().verifyPremiumAccess()) return;
		
						// Reset view
						mvc.resetMolecule();
		
						// Submit molecular model & show webview
						mvc.getWebViewController().submitJob(
								mvc.getMolView().getModel());
						mvc.getWebViewController().getBrivoMexWebView().showView();
					}
				});
		
				jobmanager_button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Reset view
						mvc.resetMolecule();
		
						// Show jobManager & show webview
						mvc.getWebViewController().jobManager();
						mvc.getWebViewController().getBrivoMexWebView().showView();
					}
				});
		
				// Phones get no reset button. isTablet treats a width above 600
				// density-independent pixels as a tablet.
				if (!AndroidUtil.isTablet()) {
					hideView(reset_button);
				} else {
					reset_button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mvc.getMolViewController().find();
							mvc.resetMolecule();
						}
					});
				}
		
				cancel_button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mvc.getMolViewController().stopAnimation();
					}
				});

				// Toggles based on the controller's current playback state rather than on the icon
				// shown.
				playPause_button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (molViewController.isAnimationPlaying()) {
							molViewController.pauseAnimation();
						} else {
							molViewController.resumeAnimation();
						}
					}
				});
		
				// Sets the play or pause icon and applies animationEnabled again, matching the
				// enabled state set earlier in this Runnable.
				updatePlayPauseButton();
		
				settings_button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						((MainActivity) getContext()).toggleDrawer();
					}
				});
			}
		});
	}

	/**
	 * Shows the pause icon while an animation plays and the play icon otherwise. Enabled follows
	 * animationEnabled.
	 */
	private void updatePlayPauseButton() {
		ViewTextButton playPause_button = (ViewTextButton) findViewById(R.id.play_pause_button);
		if (molViewController.isAnimationPlaying()) {
			playPause_button.setImage(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_pause));
		} else {
			playPause_button.setImage(ContextCompat.getDrawable(getContext(), R.drawable.ic_action_play));
		}
		playPause_button.setEnabled(animationEnabled);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs only after inflation, because findViewById returns null for children that are not
		// yet added.
		updateButtons();
	}

	public void setResultsEnabled(boolean resultsEnabled) {
		this.resultsEnabled = resultsEnabled;
	}

	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}
}
