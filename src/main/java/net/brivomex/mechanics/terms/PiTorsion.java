/*
 * Torsion whose v2 follows a pi bond order: the parent's parameters are copied into a private
 * param, and orig_param keeps the base values.
 */
package net.brivomex.mechanics.terms;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;

public class PiTorsion extends Torsion {
    private ForceField.TorsionParam orig_param;

    public PiTorsion(Atom a, Atom b, Atom c, Atom d) {
        super(a, b, c, d);
        orig_param = param;
        param = forceField.new TorsionParam();
        param.v1 = orig_param.v1;
        param.v2 = orig_param.v2;
        param.v3 = orig_param.v3;
        param.s1 = orig_param.s1;
        param.s2 = orig_param.s2;
        param.s3 = orig_param.s3;
        param.c1 = orig_param.c1;
        param.c2 = orig_param.c2;
        param.c3 = orig_param.c3;
    }

    public void alter(double bond_order) {
       // An order of 0.8 gives 0.8 times the base v2.
       param.v2 = orig_param.v2*bond_order;
    }

}
