package net.brivomex.android.moledit.activity;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text field setting that is stored as an int, as Preferences reads sizes and transparency.
 */
public class IntPreference extends EditTextPreference {

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		return Integer.toString(getPersistedInt(0));
	}
}
