/*
 * Offers to open the bundled quick help page. OK loads the asset quick_help.html into the web
 * view, hides navigation and shows the view. Cancel stores displayHelp as false in the default
 * SharedPreferences.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import net.brivomex.android.moledit.R;

public class PromptHelpDialog extends AbstractDialog
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Quick Help");
		builder.setMessage("Would you like to view the help page?");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The page is requested first, then navigation is hidden, and only then is the
				// view made visible.
				mvc.getWebViewController().getBrivoMexWebView().loadRequest("file:///android_asset/quick_help.html");
				mvc.getWebViewController().setShowNavigation(false);
				mvc.getWebViewController().getBrivoMexWebView().showView();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("displayHelp", false);
				// apply writes asynchronously, which is enough here because nothing in this dialog
				// reads the flag back.
				editor.apply();
			}
		});
		return builder.create();
	}

}
