/*
 * Downloads several URLs in parallel, one AsyncTask per URL, each started as soon as it is
 * constructed. Each task reports through onPostExecute to bump. bump ends the group once all tasks
 * are complete, or once any task has an error or timed out: it cancels the remaining tasks, closes
 * the optional dialog, and calls onCompletion. Subclasses override onCompletion and read results
 * with getData, whose index matches the order of the URL list. The dialog's Cancel button cancels
 * every task.
 */
package net.brivomex.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class AsyncHTTPConnectionGroup {
	private Context context;
	private ArrayList<AsyncHTTPConnection> connections;
	private ProgressDialog dialog;

	public AsyncHTTPConnectionGroup(Context context) {
		this.context = context;
		connections = new ArrayList<AsyncHTTPConnection>();
	}
	
	public void load(ArrayList<String> urls) {
		load(urls, false);
	}
	
	public void load(ArrayList<String> urls, boolean showDialog) {		
		if (showDialog) {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { cancel(); }
			});
			dialog.setTitle("Loading");
			dialog.setMessage("Establishing connections...");
			dialog.show();
		}
		
		// Connection i corresponds to urls.get(i), which is what getData(i) relies on.
		connections.clear();
		for (int i=0; i<urls.size(); i++) {
			connections.add(new AsyncHTTPConnection(urls.get(i)));
		}		
	}
	
	/**
	 * Runs on the UI thread after each task finishes. The first error or timeout ends the group
	 * without waiting for the rest.
	 */
	private void bump() {
		if (isComplete() || isError() || isTimeout()) {
			cancel();
			dismissDialog();
			onCompletion();
		}
	}
	
	public String getData(int index) {
		return connections.get(index).getData();
	}
	
	public boolean isError() {
		boolean error = false;
		for (int i=0; i<connections.size(); i++) error |= connections.get(i).isError();
		return error;
	}
	
	public boolean isTimeout() {
		boolean timeout = false;
		for (int i=0; i<connections.size(); i++) timeout |= connections.get(i).isTimeout();
		return timeout;
	}
	
	/**
	 * An empty group counts as complete.
	 */
	public boolean isComplete() {
		boolean complete = true;
		for (int i=0; i<connections.size(); i++) complete &= connections.get(i).isComplete();
		return complete;
	}
	
	public void cancel() {
		for (int i=0; i<connections.size(); i++) connections.get(i).cancel();
		dismissDialog();
	}
	
	private void dismissDialog() {
		if (dialog != null) dialog.dismiss();
	}
	
	protected void onCompletion() {}

	private class AsyncHTTPConnection 
		extends AsyncTask<Void, Integer, Void> {
		private String data = null;
		private boolean error = false;
		private boolean complete = false;
		private boolean timeout = false;
		private URL url = null;
		private HttpURLConnection urlConnection = null;

		/**
		 * A malformed URL leaves the task unexecuted, with every flag false. The group's
		 * isComplete then stays false, and the group can only finish through another task's error
		 * or timeout.
		 */
		public AsyncHTTPConnection(String url) {
			try {
				this.url = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}
			execute();
		}

		@Override
		protected Void doInBackground(Void... urls) {
			BufferedReader reader = null;
			try {
				// Only the connect timeout is set, so a SocketTimeoutException here comes from
				// connecting, not from a slow read.
				int timeoutMS = 5000;
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(timeoutMS);
				InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

				StringBuilder response = new StringBuilder();
				reader = new BufferedReader(new InputStreamReader(inputStream));
				int c;
				// Builds the body one char at a time, decoded with the default charset.
				while ((c = reader.read()) != -1) {
					response.append((char) c);
				}

				data = response.toString();
				complete = true;
			} catch (SocketTimeoutException e) {
				timeout = true;
			} catch (IOException e) {
				error = true;
				System.out.println(e.toString());
			} finally {
				// Disconnects and closes on every path, whether the fetch succeeded or failed.
				if (urlConnection != null)
					urlConnection.disconnect();

				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			bump();
		}
		
		public String getData() { return data; }
		public boolean isError() { return error; }
		public boolean isTimeout() { return timeout; }
		public boolean isComplete() { return complete; }
		/**
		 * Passing true interrupts a running doInBackground. A cancelled task does not reach
		 * onPostExecute, so it never calls bump.
		 */
		public void cancel() { cancel(true); }
	}
}
