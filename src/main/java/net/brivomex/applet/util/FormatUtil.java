/*
 * Turns numbers and strings into fixed-width text by space-padding, and splits strings on a
 * separator; decimal rounding is handed to StringUtil.
 */
package net.brivomex.applet.util;

import java.util.ArrayList;

import net.brivomex.mobile.util.StringUtil;

// formatting and data conversion utility functions

public class FormatUtil {

	/**
	 * Any justification value other than RightJustified pads on the right.
	 */
	public static int LeftJustified = 0;
	public static int RightJustified = 1;

	// round value to number of digits after decimal
	public static String formatDecimal(double value, int decimals) {
		return StringUtil.getInstance().formatDecimal(value, decimals);
	}

	// pad int so it has minLength characters
	public static String padValue(int value, int minLength, int justification) {
		// Padding only adds spaces, so a value already longer than minLength comes back unchanged.
		StringBuffer s = new StringBuffer();
		s.insert(0, value);
		int len = s.length();
		while (len < minLength) {
			if (justification == RightJustified) {
				s.insert(0, ' ');
			} else {
				s.append(' ');
			}
			++len;
		}
		return s.toString();
	}

	// pad double so it has minLength characters
	public static String padValue(double value, int minLength, int justification) {
		// places counts integer digits: 1 when |value| < 1, otherwise floor(log10|value|)+1; 123.4
		// gives 3.
		int places = 0;
		if (value < 1.0 && value > -1.0) {
			places = 1;
		} else {
			places = (int) (Math.log(Math.abs(value)) / Math.log(10) + 1);
		}
		// Decimals left after the integer digits, the point and two more characters; minLength 10
		// with 123.4 asks for 4.
		String s = formatDecimal(value, minLength - places - 1 - 2);
		StringBuffer buf = new StringBuffer(s);
		int len = buf.length();
		while (len < minLength) {
			if (justification == RightJustified) {
				buf.insert(0, ' ');
			} else {
				buf.append(' ');
			}
			++len;
		}
		return buf.toString();
	}

	// pad string so it has minLength characters
	public static String padValue(String s, int minLength, int justification) {
		StringBuffer buf = new StringBuffer(s);
		int len = buf.length();
		while (len < minLength) {
			if (justification == RightJustified) {
				buf.insert(0, ' ');
			} else {
				buf.append(' ');
			}
			++len;
		}
		return buf.toString();
	}

	/**
	 * Keeps empty fields, including a trailing one, and always returns at least one element:
	 * "a,,b," gives ["a", "", "b", ""].
	 */
	public static ArrayList<String> split(String str, char c) {
		ArrayList<String> v = new ArrayList<String>();
		int b = 0;
		int e = 0;
		while ((e = str.indexOf(c, b)) != -1) {
			v.add(str.substring(b, e));
			b = e + 1;
		}
		v.add(str.substring(b));
		return v;
	}

	/**
	 * Returns at most limit pieces, and the last one keeps the remainder with its separators:
	 * "a,b,c" with limit 2 gives ["a", "b,c"]. A limit of 1 or less returns the whole string.
	 */
	public static ArrayList<String> split(String str, char c, int limit) {
		ArrayList<String> v = new ArrayList<String>();
		int b = 0;
		int e = 0;
		while ((e = str.indexOf(c, b)) != -1 && v.size() < limit - 1) {
			v.add(str.substring(b, e));
			b = e + 1;
		}
		v.add(str.substring(b));
		return v;
	}

	/**
	 * Like the char version, but the search resumes after the whole separator string.
	 */
	public static ArrayList<String> split(String str, String s) {
		ArrayList<String> v = new ArrayList<String>();
		int b = 0;
		int e = 0;
		while ((e = str.indexOf(s, b)) != -1) {
			v.add(str.substring(b, e));
			b = e + s.length();
		}
		v.add(str.substring(b));
		return v;
	}

}
