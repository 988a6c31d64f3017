/*
 * Asks the user to confirm, optionally with a one-line text field, and reports the choice through
 * a ConfigurableRunnable. makeDialog puts the title, message, text options and cancelable flag
 * into the fragment arguments, keeps the callback in a field and shows the fragment.
 * onCreateDialog reads the arguments back to build the AlertDialog. OK sets the state to true and
 * copies any field text before running the callback; Cancel sets the state to false and runs it
 * without touching the text.
 */
package net.brivomex.android.moledit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import net.brivomex.android.moledit.R;

public class ConfirmDialog extends AbstractDialog {
    EditText editText;
    /**
     * Result carrier for the callback: state is true after OK and false after Cancel, and text
     * holds the field contents after OK, staying "" when there is no field.
     */
    public static abstract class ConfigurableRunnable implements Runnable {
        boolean state = false;
        String text = "";
        public boolean getState(){
            return state;
        }

        public void setState(boolean state){
            this.state = state;
        }
        public String getText(){
            return text;
        }

        public void setText(String text){
            this.text = text;
        }
    }

    ConfigurableRunnable runnable;

    public ConfirmDialog() {
    }
    /**
     * Stored as a Bundle so the framework can restore the options. Any failure from show is
     * rethrown as RefreshException with the same message and cause.
     */
    public void makeDialog(Activity activity, String title, String message, boolean hasText, String defaultText, boolean cancelable, ConfigurableRunnable runnable) throws RefreshException {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("hasText", hasText);
        args.putString("defaultText", defaultText);
        args.putBoolean("cancelable", cancelable);
        setArguments(args);
        this.runnable = runnable;
        try {
            show(activity.getFragmentManager(), "ConfirmDialog");
        }catch (Throwable e){
            throw new RefreshException(e.getMessage(), e);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final String message = getArguments().getString("message");
        final boolean hasText = getArguments().getBoolean("hasText");
        String defaultText = getArguments().getString("defaultText");
        final boolean cancelable = getArguments().getBoolean("cancelable");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // editText stays null when hasText is false, which is how the OK handler knows whether to
        // copy text.
        if(hasText) {
            editText = new EditText(getActivity());
            prepareEditTextForOnelineStrings(editText);
            editText.setText(defaultText);
            builder.setView(editText);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With no callback, the button only closes the dialog.
                if(runnable == null) {
                    return;
                }
                runnable.setState(true);
                if(editText != null)
                    runnable.setText(editText.getText().toString());
                runnable.run();
            }
        });
        // The flag only decides whether a Cancel button exists; without it, OK is the only button.
        if(cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(runnable == null) {
                        return;
                    }
                    runnable.setState(false);
                    runnable.run();
                }
            });
        }
        return builder.create();
    }

    /**
     * A non-static inner class, so creating one needs an enclosing ConfirmDialog instance, as
     * makeDialog has.
     */
    public class RefreshException extends Exception {
        public RefreshException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
