/*
 * The first getInstance call creates the platform-specific subclass through
 * PlatformImplementation, and later calls return the same object. That subclass supplies general
 * formatting, decimal formatting and the line separator.
 */
package net.brivomex.mobile.util;

abstract public class StringUtil extends PlatformImplementation {

	private static StringUtil instance;

	public static StringUtil getInstance() {
		if (instance != null)
			return instance;
		return instance = (StringUtil) PlatformImplementation
				.getInstance(StringUtil.class);
	}

	public abstract String format(String s, Object... args);

	public abstract String formatDecimal(double value, int decimalPlaces);

	public abstract String getLineSeparator();

}
