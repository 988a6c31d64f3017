/*
 * Pairs a text label with the graph point where it is drawn.
 */
package net.brivomex.applet.datagrapher;

public class DataLabel {

	public DataPoint location;
	public String label;

	public DataLabel(double x, double y, String label){
		location = new DataPoint(x,y);
		this.label = label;
	}
}
