package net.brivomex.android.util.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the RateMeMaybe library (outside code, not available here): counts launches and the
 * days since the first one and, past the minimums, asks the user to rate the app in the store.
 */
public class RateMeMaybe {
	private static final String PREFERENCES = "rate_me_maybe";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private FragmentActivity activity;
	private int minLaunchesUntilInitialPrompt, minDaysUntilInitialPrompt;
	private int minLaunchesUntilNextPrompt, minDaysUntilNextPrompt;

	public RateMeMaybe(FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Launches and days before the first prompt, then before each prompt after "Later".
	 */
	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		this.minLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		this.minDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
		this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
		this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
	}

	/**
	 * Counts this launch and prompts once enough launches and days have passed since the first
	 * launch or the last "Later". "Rate" and "Never" end the prompts for good.
	 */
	public void run() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean("done", false))
			return;
		long now = System.currentTimeMillis();
		int launches = prefs.getInt("launches", 0) + 1;
		long since = prefs.getLong("since", now);
		boolean promptedBefore = prefs.getBoolean("prompted", false);
		prefs.edit().putInt("launches", launches).putLong("since", since).apply();

		int minLaunches = promptedBefore ? minLaunchesUntilNextPrompt : minLaunchesUntilInitialPrompt;
		int minDays = promptedBefore ? minDaysUntilNextPrompt : minDaysUntilInitialPrompt;
		if (launches < minLaunches || now - since < minDays * DAY_MILLIS)
			return;

		new AlertDialog.Builder(activity)
				.setTitle("Rate this app")
				.setMessage("If you like this app, please take a moment to rate it in the store.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("done", true).apply();
						openStorePage();
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt("launches", 0).putLong("since", System.currentTimeMillis())
								.putBoolean("prompted", true).apply();
					}
				})
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("done", true).apply();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void openStorePage() {
		String id = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}
