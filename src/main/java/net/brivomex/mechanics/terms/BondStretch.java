/*
 * Picks force-field parameters for the bond between two atoms when the object is built, then on
 * each evaluate call returns the bond's stretch energy and subtracts its gradient from both atoms'
 * fx, fy, fz. The constructor runs init, which first looks for an exact class match. Failing that,
 * it retries with one atom's class substituted through TransformUtil, and as a last resort it
 * builds a generic parameter.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.util.TransformUtil;

public class BondStretch extends MechanicsTerm {
  protected ForceField.BondStretchParam param;
  protected Atom a;
  protected Atom b;

  public BondStretch(Atom a, Atom b) {
    this.a = a;
    this.b = b;
    init();
  }

  public ForceField.BondStretchParam getParam() { return(param); }

  protected void init() {
    int[] atom_class = new int[2];
    atom_class[0] = this.a.atom_class;
    atom_class[1] = this.b.atom_class;

    int ringsize = getRingSizeContaining(this.a, this.b, null, null);

    boolean use_substitute = false;
    int nparam = is_valid_bond(atom_class, ringsize);
    // With no direct entry, each atom's class is substituted in turn; each search overwrites
    // distance[0], and the strict comparison keeps atom a's match when both distances tie.
    if(nparam < 0) {
      use_substitute = true;
      double best = Double.MAX_VALUE;
      double[] distance = new double[1];
      for(int i = 0; i < 2; i++) {
        int n = find_valid_bond(atom_class, ringsize, i, distance);
        if((n >= 0) && (distance [0] < best)) {
          best = distance[0];
          nparam = n;
        }
      }
    }

    if(nparam >= 0) {
      this.param = this.forceField.BondStretchParams.get(nparam);
    }else{
      this.param = this.forceField.new BondStretchParam();
      this.param.class_a   = atom_class[0];
      this.param.class_b   = atom_class[1];
      this.param.ring_size = ringsize;
      // The fallback param is a new object, not a list entry; lone-pair bonds get fixed values,
      // other bonds use the sum of both stock covalent radii as the ideal length.
      if(this.a.symbol.equals("Lp") || this.b.symbol.equals("Lp")) {
        this.param.force = 5.0;
        this.param.ideal = 0.6;
      } else {
        this.param.force = 4.4;
        this.param.ideal = AtomProperties.getStockAtomProperties(
		a.symbol).covalentRadius +
		AtomProperties.getStockAtomProperties(
		b.symbol).covalentRadius;
      }
    }

    if(use_substitute) {
      System.err.println("Warning: using substituted parameters for bond stretch; atom classes " +
		this.a.atom_class + " " + this.b.atom_class);
    }
  }

  private int find_valid_bond(int[] atom_class, int ringsize, int toChange, double[] distance) {
    int nparam = -1;
    int[]   index  = new int[1];
    int[]   result = new int[1];
    int[]   tmp_atom_class = {atom_class [0],atom_class [1]};

    index[0] = 0;
    // Only the class at toChange is replaced and the other atom keeps its own; the loop stops at
    // the first substitute that has an entry, or when transform returns false.
    while(TransformUtil.transform(atom_class [toChange], index, result, distance)) {
      tmp_atom_class[toChange] = result[0];
      nparam = is_valid_bond(tmp_atom_class, ringsize);
      if(nparam >= 0) break;
    }

    return(nparam);
  }

  /**
   * Matches the class pair in either order, first with the bond's ring size and then with ring
   * size 0, so a bond in a 5-ring with no 5-ring entry takes the generic entry; returns the list
   * index or -1.
   */
  private int is_valid_bond(int[] atom_class, int ringsize) {
    ArrayList<ForceField.BondStretchParam> psl = forceField.BondStretchParams;

    for(int i = 0; i < 2; i++) {
      for(int j = 0; j < psl.size(); j++) {
        ForceField.BondStretchParam ptmp = psl.get(j);

        if((ptmp.class_a   == atom_class[0]) && (ptmp.class_b   == atom_class[1]) && (ptmp.ring_size == ringsize)) {
          return(j); }
        else if((ptmp.class_b   == atom_class[0]) && (ptmp.class_a   == atom_class[1]) && (ptmp.ring_size == ringsize)) {
          return(j); }
      }

      ringsize = 0;
    }

    return(-1);
  }

  @Override
  public double evaluate() {
    double K, R0;
    K  = this.param.force;
    R0 = this.param.ideal;

    double dx = this.a.x - this.b.x;
    double dy = this.a.y - this.b.y;
    double dz = this.a.z - this.b.z;

    double r  = Math.sqrt(dx * dx + dy * dy + dz * dz);
    double dr = r - R0;
    double dr2 = dr * dr;
    // DE is dE/dr divided by r, so scaling the separation vector by it gives the gradient on a;
    // e.g. K=4.4, R0=1.5, r=1.6: dr=0.1, energy 71.94·4.4·0.01·0.8125 ≈ 2.572, DE =
    // 143.88·4.4·0.1·0.725/1.6 ≈ 28.69.
    double DE = 143.88 * K * dr * (-3.0 * dr + 1.0 + 2.5 * dr2) / r;

    dx *= DE;
    dy *= DE;
    dz *= DE;
    this.a.fx -= dx;
    this.a.fy -= dy;
    this.a.fz -= dz;
    this.b.fx += dx;
    this.b.fy += dy;
    this.b.fz += dz;

    return(71.94 * K * dr2 * (-2.0 * dr + 1.0 + 1.25 * dr2));
  }
}
