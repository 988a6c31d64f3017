/*
 * Bond stretch whose ideal length and force constant follow a pi bond order; orig_param keeps the
 * parent's base values, and alter rewrites a private copy used as param.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;

public class PiBondStretch extends BondStretch {
    private ForceField.BondStretchParam orig_param;
    private ForceField.PiBondParam pi_param;

    public PiBondStretch(Atom a, Atom b) {
        super(a, b);
        orig_param = param;
        param = forceField.new BondStretchParam();
        param.ideal = orig_param.ideal;
        param.force = orig_param.force;
    }

    @Override
    protected void init() {
        super.init();

        ArrayList<ForceField.PiBondParam> piParams = forceField.PiBondParams;
        for (int i = 0; i < piParams.size(); i++) {
            ForceField.PiBondParam paramTmp = piParams.get(i);
            if (paramTmp.class_a == a.atom_class && paramTmp.class_b == b.atom_class ||
                    paramTmp.class_b == a.atom_class && paramTmp.class_a == b.atom_class) {
                pi_param = paramTmp;
                return;
            }
        }

        //substituted parameters
        pi_param = forceField.new PiBondParam();
        // Fallback deltas when no PiBondParams row matches the class pair in either order.
        pi_param.delta_force = 4.60;
        pi_param.delta_ideal = 0.166;

        System.err.println("Warning: using substituted parameters for pi bond stretch; atom classes " + a.atom_class + " " + b.atom_class);
    }


    public void alter(double bond_order) {
        // Linear in 1 - bond_order: with the fallback deltas and order 0.5, force drops by 2.30
        // and ideal grows by 0.083; at order 1 the base values return.
        param.force = orig_param.force - pi_param.delta_force * (1. - bond_order);
        param.ideal = orig_param.ideal + pi_param.delta_ideal * (1. - bond_order);
    }

}
