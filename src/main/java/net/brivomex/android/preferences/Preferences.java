/*
 * Loads and saves the inherited preference fields in the default SharedPreferences of the context
 * given to setContext. setContext must be called before readPreferences or writePreferences, or
 * they throw RuntimeException. Sizes and transparency are stored as integer percentages, and
 * isosurface values are stored as strings.
 */
package net.brivomex.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.brivomex.mobile.awt.Color;

public class Preferences extends net.brivomex.mobile.preferences.Preferences {
	Context context;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	private SharedPreferences getSharedPreferences() {
		if (context == null) throw new RuntimeException("No context!");
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void readPreferences() {
		SharedPreferences preferences = getSharedPreferences();

		loginURL = preferences.getString("url", ""); 
		username = preferences.getString("username", ""); 
		password = preferences.getString("password", ""); 
		
		// The default comes from the current value, so a missing key keeps it, truncated to
		// hundredths. For example, 0.375 is stored as 37 and read back as 0.37.
		atomSize = preferences.getInt("atomSize", (int) (atomSize*100))/100f;
		
		// Stored bond size is a percentage mapped onto the range 0.01 to 0.74
		int nBondSize = preferences.getInt("bondSize", -1);
		// The -1 default and a stored 0 leave bondSize unchanged. For example, a stored 50 gives
		// 0.5*0.73+0.01 = 0.375.
		if (nBondSize > 0) {
			bondSize = nBondSize/100f*0.73+0.01;
		}
		
		String s = preferences.getString("isosurfaceValueMO", ""+isosurfaceValueMO);
		// A value that is not numeric makes parseDouble throw NumberFormatException. Zero or
		// negative values leave the field unchanged.
		if (s != null && Double.parseDouble(s) > 0)
			isosurfaceValueMO = Double.parseDouble(s);
		s = preferences.getString("isosurfaceValueED", ""+isosurfaceValueED);
		if (s != null && Double.parseDouble(s) > 0)
			isosurfaceValueED = Double.parseDouble(s);
		
		isosurfaceTransparency = preferences.getInt("isosurfaceTransparency", (int) (isosurfaceTransparency*100))/100f;
		
		s = preferences.getString("backgroundColor", "lightgray");
		// Any stored value other than lightgray or white selects black.
		if (s == null || s.equals("lightgray")) 
			backgroundColor = new Color(243,243,243);
		else if (s.equals("white")) 
			backgroundColor = Color.WHITE;
		else 
			backgroundColor = Color.BLACK;
	}

	/**
	 * Write the preferences to permanent storage
	 */
	public void writePreferences() {
		SharedPreferences.Editor prefsPrivateEd = getSharedPreferences().edit();
		prefsPrivateEd.putString("url", loginURL);
		prefsPrivateEd.putString("username", username);
		prefsPrivateEd.putString("password", password);
		prefsPrivateEd.putInt("atomSize", (int) (atomSize*100));
		// This is the inverse of the mapping in readPreferences. The int cast truncates, so one
		// round trip can lose a percent step.
		prefsPrivateEd.putInt("bondSize", (int) (100*(bondSize-0.01)/0.73));
		prefsPrivateEd.putString("isosurfaceValueMO", ""+isosurfaceValueMO);
		prefsPrivateEd.putString("isosurfaceValueED", ""+isosurfaceValueED);
		prefsPrivateEd.putInt("isosurfaceTransparency", (int) (isosurfaceTransparency*100));
		// commit writes synchronously on the calling thread.
		prefsPrivateEd.commit();
	}
}
