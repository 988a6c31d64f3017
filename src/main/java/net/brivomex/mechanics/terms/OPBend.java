/*
 * Computes an out-of-plane bending energy for four atoms and adds the matching forces to them. The
 * constructor runs init, which picks one parameter row from the force field: an exact class match,
 * else the closest substitute found by varying one class, else an exception. evaluate then applies
 * that fixed row to the current coordinates on each call. Both the static force field and the
 * molecule must be set before construction.
 */
package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.util.TransformUtil;

public class OPBend extends MechanicsTerm {

    /**
     * Converts radians to degrees; the energy is a polynomial in degrees, and the derivative is
     * multiplied by this factor again.
     */
    private static double radian = 180. / Math.PI;

    private ForceField.OPBendParam param;
    private Atom a;
    private Atom b;
    private Atom c;
    private Atom d;

    public OPBend(Atom a, Atom b, Atom c, Atom d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        init();
    }


    private void init() {
        int [] atomClasses = new int[4];
        atomClasses[0] = a.atom_class;
        atomClasses[1] = b.atom_class;
        atomClasses[2] = c.atom_class;
        atomClasses[3] = d.atom_class;
        // 0 when no ring holds all four atoms, otherwise the size of the smallest ring that does.
        int ringSize = getRingSizeContaining(a, b, c, d);
        int index = is_valid_opbend(atomClasses, ringSize); //find exact match
        boolean substituted = false;

        if (index < 0) {
            double minDistance = Double.MAX_VALUE;
            double [] distance = new double[1];
            for (int i = 1; i <= 2; i++) { //try substituting the class at position 1 or 2
                int indexTmp = find_valid_opbend(atomClasses, ringSize, i, distance);
                if (indexTmp >= 0) {
                    // The strict comparison keeps the earlier position on a tie, so a substitute
                    // for b's class beats one for c's class at the same distance.
                    if (distance[0] < minDistance) {
                        minDistance = distance[0];
                        index = indexTmp;
                        substituted = true;
                    }
                }
            }
        }

        //no parameters found: report and fail
        if (index < 0) {
            // After the warning the constructor throws, so no OPBend object is created.
            System.err.println("Warning: cannot find parameters for oop bend (ignoring); atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class);
            throw new RuntimeException("Cannot find parameters for oop bend (ignoring); atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class);
        }
        else {
            param = forceField.OPBendParams.get(index);
        }

        if (substituted)
            System.err.println("Warning: using substituted parameters for oop bend; atom classes " + a.atom_class + " " + b.atom_class + " " + c.atom_class + " " + d.atom_class);
    }


    /**
     * Steps through replacement classes for class1[substitution] from TransformUtil.transform,
     * which keeps its position in npos, writes the candidate to ntypes[0] and its distance to
     * distance[0], and returns false when no candidates remain; returns the first matching row, or
     * -1.
     */
    private int find_valid_opbend(int [] class1, int ring_size, int substitution, double [] distance) {
        int npos [] = new int[1];
        int ntypes [] = new int[1];
        int [] class2 = new int[4];
        // Works on a copy so the caller's classes stay unchanged for the other position.
        System.arraycopy(class1, 0, class2, 0, 4);

        npos[0] = 0;
        int index = -1;

        while (TransformUtil.transform(class1[substitution], npos, ntypes, distance)) {
            class2[substitution] = ntypes[0];
            index = is_valid_opbend(class2, ring_size);
            if (index >= 0) {
                break;
            }
        }

        return index;
    }


    /**
     * Returns the first row whose class_b equals classes[0] and whose class_a equals classes[1],
     * or -1; the other two classes take no part in the match.
     */
    private int is_valid_opbend(int [] classes, int ringSize) {
        ArrayList<ForceField.OPBendParam> params = forceField.OPBendParams;
        for (int i = 0; i < params.size(); i++) {
            ForceField.OPBendParam paramTmp = params.get(i);
            if (paramTmp.class_b != classes[0])
                continue; //central atom mismatch

            //valence match?
            if (paramTmp.class_a != classes[1]) {
                continue;
            }
            return i;
        }
        return -1;
    }

    @Override
    public double evaluate() {
        double coeff = 0.02191418; //force constant scaling
        double v2 = coeff * param.force;

        // a - b
        double abx = a.x - b.x;
        double aby = a.y - b.y;
        double abz = a.z - b.z;
        // c - b
        double cbx = c.x - b.x;
        double cby = c.y - b.y;
        double cbz = c.z - b.z;
        // d - b
        double dbx = d.x - b.x;
        double dby = d.y - b.y;
        double dbz = d.z - b.z;
        // a - d
        double bax = a.x - d.x;
        double bay = a.y - d.y;
        double baz = a.z - d.z;
        // c - d
        double dcx = c.x - d.x;
        double dcy = c.y - d.y;
        double dcz = c.z - d.z;


        double ld = dbx*dbx + dby*dby + dbz*dbz;
        double lb = bax*bax + bay*bay + baz*baz;
        double lc = dcx*dcx + dcy*dcy + dcz*dcz;

        // Cross product (c-b) x (d-b), so dot is the triple product of a-b, c-b and d-b.
        double zbx = cby*dbz - cbz*dby;
        double zcx = cbz*dbx - cbx*dbz;
        double zdx = cbx*dby - cby*dbx;

        double dot = abx*zbx + aby*zcx + abz*zdx;

        double bdc = bax*dcx + bay*dcy + baz*dcz;
        // denom is |(a-d) x (c-d)|^2, so dot*dot/denom is the squared height of b above the plane
        // through a, c and d, and rest is the squared in-plane part of d-b.
        double denom = lb*lc - bdc*bdc;
        double rest = ld - dot*dot/denom;

        // phi is the angle between d-b and that plane; the clamp keeps rounding from pushing the
        // acos argument past 1.
        double cos_phi = Math.sqrt(rest/ld);

        cos_phi = Math.min(1.,Math.max(-1.,cos_phi));
        double phi = radian*Math.acos(cos_phi);
        double phi2 = phi*phi;
        double phi3 = phi2*phi;
        double phi4 = phi2*phi2;

        // The zero terms drop out, leaving v2*phi^2*(1 + 7e-8*phi^4); at phi = 10 degrees that is
        // v2*100*1.0007.
        double energy = v2*phi2*(phi*0 + 1 + phi2*0 + phi3*0 + 7.e-8*phi4);
        // Negated derivative per radian: d/dphi of phi^2 + 7e-8*phi^6 is 2*phi + 4.2e-7*phi^5,
        // times radian.
        double deddp = -(v2*phi*radian*(phi*0 + 2. + phi2*0 + phi3*0 + 4.2e-7*phi4));

        // The triple product's sign tells which side of the plane b lies on.
        double sense = dot > 0. ? 1.0 : -1.0;

        deddp *= sense;
        deddp /= Math.sqrt(rest*denom);

        double term = dot/denom;

        double dddbax = (bax*lc - dcx*bdc)*term;
        double dddbay = (bay*lc - dcy*bdc)*term;
        double dddbaz = (baz*lc - dcz*bdc)*term;
        double dddcx  = (dcx*lb - bax*bdc)*term;
        double dddcy  = (dcy*lb - bay*bdc)*term;
        double dddcz  = (dcz*lb - baz*bdc)*term;

        term = dot/ld;

        double dpdax = (dddbax + (cbz*dby - cby*dbz))*deddp;
        double dpday = (dddbay + (cbx*dbz - cbz*dbx))*deddp;
        double dpdaz = (dddbaz + (cby*dbx - cbx*dby))*deddp;
        double dpdcx = (dddcx + (aby*dbz - abz*dby))*deddp;
        double dpdcy = (dddcy + (abz*dbx - abx*dbz))*deddp;
        double dpdcz = (dddcz + (abx*dby - aby*dbx))*deddp;
        double dpddx = (-dddbax - dddcx + (cby*abz - cbz*aby + dbx*term))*deddp;
        double dpddy = (-dddbay - dddcy + (cbz*abx - cbx*abz + dby*term))*deddp;
        double dpddz = (-dddbaz - dddcz + (cbx*aby - cby*abx + dbz*term))*deddp;

        // Forces accumulate with -=, so fx, fy and fz must already hold zero or other
        // contributions.
        a.fx -= dpdax;
        a.fy -= dpday;
        a.fz -= dpdaz;

        // b takes minus the sum of the other three, so the four forces add to zero.
        b.fx -= -dpdax - dpdcx - dpddx;
        b.fy -= -dpday - dpdcy - dpddy;
        b.fz -= -dpdaz - dpdcz - dpddz;

        c.fx -= dpdcx;
        c.fy -= dpdcy;
        c.fz -= dpdcz;

        d.fx -= dpddx;
        d.fy -= dpddy;
        d.fz -= dpddz;

        return energy;

    }

}
