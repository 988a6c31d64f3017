/*
 * Resolves named resources as files in the directory AndroidUtil.openFiles fills from the app's
 * assets. getResource returns null when the file is missing.
 */
package net.brivomex.android.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;

public class MobileUtil
	extends net.brivomex.mobile.util.MobileUtil {

	public String getBundleResourceDirectory() {
		return AndroidUtil.getCacheDir();
	}

	@Override
	public Reader getResource(String name) {
		try {
			return new FileReader(getBundleResourceDirectory()+"/"+name);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
