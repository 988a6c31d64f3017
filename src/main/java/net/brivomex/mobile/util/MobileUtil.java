/*
 * The first getInstance call creates the platform subclass through PlatformImplementation, and
 * that subclass implements getResource to open a named resource as a Reader.
 */
package net.brivomex.mobile.util;

import java.io.Reader;

abstract public class MobileUtil extends PlatformImplementation {

	private static MobileUtil instance;

	public static MobileUtil getInstance() {
		if (instance != null)
			return instance;
		return instance = (MobileUtil) PlatformImplementation
				.getInstance(MobileUtil.class);
	}

	public abstract Reader getResource(String name);

}
