/*
 * A plain mutable point; the two-argument constructor sets z to 0.
 */
package net.brivomex.applet.datagrapher;

public class DataPoint {
	public double x, y, z;

	public DataPoint(double x, double y) {
		this(x, y, 0);
	}

	public DataPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
