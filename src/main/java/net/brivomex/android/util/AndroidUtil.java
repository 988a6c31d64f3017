/*
 * Static Android helpers that depend on an activity registered through setActivity. openFiles
 * copies each top-level asset into the activity's cache directory and then points cacheDir there,
 * which MobileUtil uses to locate resources. The screen helpers return 0 until an activity is set.
 */
package net.brivomex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidUtil {
	/**
	 * getCacheDir returns this value until openFiles sets it to the activity's cache path.
	 */
	private static String cacheDir = "/initialize/me/using/openFiles";
	private static Activity mActivity;
	
	public static void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	public static String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Requires setActivity first. Files already in the cache are skipped, so repeated calls do not
	 * overwrite them. A failure on one file is swallowed, and the loop moves on.
	 */
	public static void openFiles() {
		String[] listOfFiles;
		try {
			listOfFiles = mActivity.getAssets().list("");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		for (String fileName : listOfFiles) {
			File file = new File(mActivity.getCacheDir()+"/"+fileName);
			try {
				if (file.exists()) continue;
				// Read bits from assets
				InputStream asset = mActivity.getAssets().open(fileName);
				byte[] buffer;
				try {
					buffer = toByteArray(asset);
				} finally {
					asset.close();
				}
				// Write bits to cache				
				FileOutputStream writer = new FileOutputStream(file);
				try {
					writer.write(buffer);
					writer.close();
				} catch (IOException e) {
					try {
						writer.close();
					} finally {
						file.delete();
					}
					// The rethrow reaches the outer catch, which ignores it, after the partial
					// file has been deleted.
					throw e;
				}
			} catch (Exception e) {
			}
		}

		cacheDir = mActivity.getCacheDir().getAbsolutePath();
	}

	public static byte[] toByteArray(InputStream input) throws IOException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		// Reads until end of stream in 4096-byte chunks. Closing the stream is the caller's job.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return output.toByteArray();
	}

	public static String getAssetContents(Context context, String fname) {
		try {
			InputStream inputStream =  context.getAssets().open(fname);
			try {
				// Decodes with the platform default charset.
				return new String(toByteArray(inputStream));
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			// A missing or unreadable asset yields an empty string instead of an exception.
			return "";
		}
	}

	public static boolean isTablet() {		
		return getScreenWidth() > 600;
	}

	public static boolean isSmallPhone() {		
		return getScreenWidth() < 375;
	}

	public static int getScreenWidth() {
		if (mActivity == null) return 0;

		Resources resources = mActivity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Dividing by density converts pixels to density-independent pixels. For example, 1080 px
		// at density 3 gives 360, which isSmallPhone reports as below 375.
		return (int) (metrics.widthPixels / metrics.density);		
	}

	public static int getScreenHeight() {
		if (mActivity == null) return 0;
		// Unlike getScreenWidth, this returns raw pixels.
		return mActivity.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isLandscape(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection.
		return cm.getActiveNetworkInfo() != null;
	} 
}
