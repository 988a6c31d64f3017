/*
 * Collects a username and password from the login_dialog layout. On OK it stores both in the
 * default SharedPreferences under "username" and "password", makes Preferences re-read its
 * settings, and then calls the web view controller's loginCallback. Cancel closes without storing
 * anything.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.brivomex.android.moledit.R;
import net.brivomex.android.preferences.Preferences;

public class LoginDialog extends AbstractDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Login");
		// The message names the configured login URL.
		builder.setMessage("Enter your BrivoMex username and password for " + Preferences.getInstance().loginURL);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent because the AlertDialog supplies the container.
		final LinearLayout input = (LinearLayout) inflater.inflate(R.layout.login_dialog, null, false);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", ((EditText)input.findViewById(R.id.username)).getText().toString());
				editor.putString("password", ((EditText)input.findViewById(R.id.password)).getText().toString());
				// commit writes before returning, so the values are stored by the time
				// readPreferences reloads the settings.
				editor.commit();
		    	Preferences.getInstance().readPreferences();
		    	// Called last, after the new values are stored and reloaded.
		    	mvc.getWebViewController().loginCallback();
		    }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				; //do nothing
			}
		});
		return builder.create();
	}
}
