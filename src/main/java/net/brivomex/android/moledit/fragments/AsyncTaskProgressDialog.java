/*
 * A ProgressDialog that runs a subclass's work on an AsyncTask and appears only if that work is
 * still running half a second after show(). show() starts the task and schedules the delayed
 * display. The inner task forwards background, progress, completion and cancellation calls to the
 * protected hooks, and it dismisses the dialog after completion. The Cancel button and detaching
 * from the window both cancel the task with interruption. An AsyncTask can execute only once, so
 * show() works once per instance.
 */
package net.brivomex.android.moledit.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public abstract class AsyncTaskProgressDialog extends ProgressDialog {
    private BackgroundTask task = new BackgroundTask();

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views.
     */
    protected abstract void doInBackground();
    /**
     * Called on the UI thread with the first published value; setMax(100) lets a percent be used
     * directly as progress.
     */
    protected void onProgressUpdate(int percent) {}
    protected void onCancelled() {}
    protected void onPostExecute() {}

    public AsyncTaskProgressDialog(Context context) {
        super(context);
        setTitle("Please Wait");
        setMessage("Calculating...");
        setIndeterminate(false);
        setCancelable(true);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setProgress(0);
        setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) interrupts the worker, and the task's onCancelled then runs instead
                // of onPostExecute.
                task.cancel(true);
            }
        });
    }

    /**
     * Keeps the style in step with determinacy: spinner when indeterminate, horizontal bar
     * otherwise.
     */
    public void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);
        if(indeterminate) {
            setProgressStyle(STYLE_SPINNER);
        } else {
            setProgressStyle(STYLE_HORIZONTAL);
        }
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the work when the window goes away; cancelling an already finished task has no
        // effect.
        task.cancel(true);
    }

    // Delay showing the dialog so if the query is actually very fast an unneccessary dialog is not shown.
    public void show() {
        // The task starts first so that its status is meaningful when the delayed check runs 500
        // ms later.
        task.execute();
        // The Handler binds to the calling thread's Looper, so show() must be called from a Looper
        // thread, normally the UI thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the work finished within 500 ms, the dialog never appears; super.show()
                // bypasses this override so the task is not executed again.
                if(task.getStatus() != AsyncTask.Status.FINISHED) {
                    AsyncTaskProgressDialog.super.show();
                }
            }
        }, 500);
    }

    private class BackgroundTask extends AsyncTask<Void,Integer,Void> {

        protected Void doInBackground(Void... params) {
            AsyncTaskProgressDialog.this.doInBackground();
            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            AsyncTaskProgressDialog.this.onProgressUpdate(values[0]);
        }

        protected void onPostExecute(Void result) {
            // Exceptions from the hook are logged so that the dismiss below still runs.
            try{
                AsyncTaskProgressDialog.this.onPostExecute();
            }catch(Exception e){
                Log.e("AsyncTaskProgressDialog", "onPostExecute failed", e);
            }

            AsyncTaskProgressDialog.this.dismiss();
        }

        protected void onCancelled() {
            try{
                AsyncTaskProgressDialog.this.onCancelled();
            }catch(Exception e){
                Log.e("AsyncTaskProgressDialog", "onCancelled failed", e);
            }
        }
    }
}
