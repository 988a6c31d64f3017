/*
 * Platform string helpers. formatDecimal forces Locale.US, so formatDecimal(3.14159, 2) gives
 * "3.14" with a dot on any device, while format uses the default locale.
 */
package net.brivomex.android.util;

import java.util.Locale;

public class StringUtil
	extends net.brivomex.mobile.util.StringUtil {

	@Override
	public String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	@Override
	public String format(String format, Object... args) {
		return String.format(format, args);
	}

	@Override
	public String formatDecimal(double d, int nDecimal) {
		return String.format(Locale.US, "%."+nDecimal+"f", d);
	}
}
