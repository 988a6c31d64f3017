/*
 * Computes overlap integrals between contracted Cartesian Gaussian orbitals. overlap sums over
 * primitive pairs, each evaluated with the Gaussian product theorem as a prefactor times three
 * one-dimensional sums from O_SUM. O_SUM uses expansionCoefficient for the binomial expansion
 * about the product centre. N gives the normalisation factor that BasisSetLibrary folds into each
 * coefficient.
 */
package net.brivomex.huckel.util;

import net.brivomex.cubegen.Atom;
import net.brivomex.cubegen.AtomicOrbital;
import net.brivomex.cubegen.GaussianPrimitive;
import net.brivomex.cubegen.MathUtil;
import net.brivomex.cubegen.Primitive;

public class OverlapUtil {
    /**
     * Returns 1/√ of an unnormalised primitive's self-overlap,
     * (π/2α)^(3/2)·(2lx−1)!!(2ly−1)!!(2lz−1)!!/(4α)^(lx+ly+lz). For lz = 1 and alpha 1 that is
     * (π/2)^(3/2)/4 ≈ 0.492, giving N ≈ 1.425.
     */
    public static double N(GaussianPrimitive g) {
        int lx = g.getXPow();
        int ly = g.getYPow();
        int lz = g.getZPow();
        double alpha = g.getAlpha();
        return 1 / Math.sqrt(MathUtil.ipow(Math.sqrt(Math.PI / 2 / alpha), 3) * (MathUtil.factorial2(2 * lx - 1) * MathUtil.factorial2(2 * ly - 1) * MathUtil.factorial2(2 * lz - 1) / MathUtil.ipow(2, 2 * (lx + ly + lz)) / MathUtil.ipow(alpha, (lx + ly + lz))));
    }

    /**
     * Gives the coefficient of x^t in (x + pax)^lx (x + pbx)^ly; tmin and tmax keep both binomial
     * indices in range. For lx = ly = 1, t = 0 gives pax·pbx and t = 2 gives 1.
     */
    private static double expansionCoefficient(int t, int lx, int ly, double pax, double pbx) {
        int tmin = t - ly;
        if (tmin < 0)
            tmin = 0;
        int tmax = t < lx ? t : lx;
        double wpx = 0;
        for (int tx = tmin; tx <= tmax; ++tx)
            wpx += MathUtil.binomial(lx, tx) * MathUtil.binomial(ly, t - tx) * MathUtil.ipow(pax, lx - tx) * MathUtil.ipow(pbx, ly + tx - t);
        return wpx;
    }

    /**
     * Only even powers 2n survive the one-dimensional integral, each weighted by
     * (2n−1)!!/(2·oz)^n, where oz is the exponent sum p.
     */
    private static double O_SUM(double ox, double oy, int lx, int ly, double oz) {
        int nu = (int) Math.floor((lx + ly) * 0.5);
        double value = 0;
        for (int n = 0; n <= nu; ++n) {
            int n2 = 2 * n;
            double wx = expansionCoefficient(n2, lx, ly, ox, oy);
            value += wx * MathUtil.factorial2(n2 - 1) / MathUtil.ipow(2, n) / MathUtil.ipow(oz, n);
        }
        return value;
    }

    /**
     * Both orbitals must hold GaussianPrimitive instances and have a centre; the coefficients
     * already carry normalisation, so no factor is applied here.
     */
    public static double overlap(AtomicOrbital o1, AtomicOrbital o2) {
        int num1 = o1.getNumPrimitives();
        int num2 = o2.getNumPrimitives();
        Primitive[] p1 = o1.getPrimitives();
        Primitive[] p2 = o2.getPrimitives();
        Atom A = o1.getAtomicCenter();
        Atom B = o2.getAtomicCenter();
        double ret = 0;
        for (int i = 0; i < num1; ++i)
            for (int j = 0; j < num2; ++j)
                ret += overlap((GaussianPrimitive) p1[i], A, (GaussianPrimitive) p2[j], B);
        return ret;
    }

    private static double overlap(GaussianPrimitive g1, Atom A, GaussianPrimitive g2, Atom B) {
        double a = g1.getAlpha();
        double b = g2.getAlpha();
        double p = a + b;
        double prod = MathUtil.ipow(Math.sqrt(Math.PI / p), 3);
        double px = (a * A.x + b * B.x) / p;
        double py = (a * A.y + b * B.y) / p;
        double pz = (a * A.z + b * B.z) / p;
        double pax = px - A.x;
        double pbx = px - B.x;
        double pay = py - A.y;
        double pby = py - B.y;
        double paz = pz - A.z;
        double pbz = pz - B.z;
        // This is the Gaussian product prefactor exp(−ab/p·|AB|²); it is 1 for two primitives on
        // the same atom.
        double kab = Math.exp(-a * b / p * (
                (B.x - A.x) * (B.x - A.x) +
                        (B.y - A.y) * (B.y - A.y) +
                        (B.z - A.z) * (B.z - A.z)
        ));
        double Ox = O_SUM(pax, pbx, g1.getXPow(), g2.getXPow(), p);
        double Oy = O_SUM(pay, pby, g1.getYPow(), g2.getYPow(), p);
        double Oz = O_SUM(paz, pbz, g1.getZPow(), g2.getZPow(), p);
        return g1.getCoefficient() * g2.getCoefficient() * prod * kab * Ox * Oy * Oz;
    }
}
