/*
 * Adds nothing to BufferedReader; it only wraps the given reader.
 */
package net.brivomex.applet.util;

import java.io.BufferedReader;
import java.io.Reader;

public class UnsynchronizedBufferedReader extends BufferedReader {

	public UnsynchronizedBufferedReader(Reader in) {
		super(in);
	}
}
