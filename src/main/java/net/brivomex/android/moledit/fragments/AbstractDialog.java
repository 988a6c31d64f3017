package net.brivomex.android.moledit.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.MasterViewController;

/**
 * Base of the app's dialogs: gives them the master controller and one-line text fields whose
 * Done key hands the text to enter().
 */
public abstract class AbstractDialog extends DialogFragment {
	protected MasterViewController mvc;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mvc = ((MainActivity) activity).getMasterViewController();
	}

	protected void prepareEditTextForOnelineStrings(EditText editText) {
		prepareEditText(editText, InputType.TYPE_CLASS_TEXT);
	}

	protected void prepareEditTextForNumbers(EditText editText) {
		prepareEditText(editText, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	private void prepareEditText(EditText editText, int inputType) {
		editText.setInputType(inputType);
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE)
					return false;
				enter(view.getText().toString());
				return true;
			}
		});
	}

	/**
	 * Called with the field's text when Done is pressed; dialogs that act on it override this.
	 */
	protected void enter(String value) {
	}
}
