package net.brivomex.android.moledit.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.brivomex.android.moledit.R;

/**
 * Edits the settings that net.brivomex.android.preferences.Preferences reads; MainActivity rereads
 * them when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Preferences parses the isosurface values, so text that is no number is not stored.
		Preference.OnPreferenceChangeListener numbersOnly = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				try {
					Double.parseDouble((String) value);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		};
		findPreference("isosurfaceValueMO").setOnPreferenceChangeListener(numbersOnly);
		findPreference("isosurfaceValueED").setOnPreferenceChangeListener(numbersOnly);
	}
}
