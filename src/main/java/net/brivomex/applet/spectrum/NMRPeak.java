/*
 * A data point that also carries the 1-based atom numbers behind it. The list constructor stores
 * the given list itself, so peaks built from one list share it.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;

public class NMRPeak extends DataPoint {
  private ArrayList<Integer> atom_indices;

  public NMRPeak(double x, double y, ArrayList<Integer> atom_indices1) {
    super(x, y);
    atom_indices = atom_indices1;
  }

  public NMRPeak(double x, double y, int atom_index1) {
    super(x, y);
    atom_indices = new ArrayList<Integer>();
    atom_indices.add(atom_index1);
  }

  public ArrayList<Integer> getAtomIndices() {
    return atom_indices;
  }

}
