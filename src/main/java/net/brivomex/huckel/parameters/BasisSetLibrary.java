/*
 * Reads a text basis-set library into per-element template orbitals and hands out copies of them
 * centred on a given atom. readLibrary parses element blocks of s, p, sp and d shells into
 * Gaussian primitives. It scales each primitive's coefficient by OverlapUtil.N and appends the
 * orbitals to the list slot for that element's atomic number. getParameters rebuilds the element's
 * orbitals with the atom as centre, because the stored templates are built with a null centre.
 * readLibrary must run before getParameters, or lookups throw.
 */
package net.brivomex.huckel.parameters;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.cubegen.Atom;
import net.brivomex.cubegen.AtomicOrbital;
import net.brivomex.cubegen.BasisSet;
import net.brivomex.cubegen.GaussianPrimitive;
import net.brivomex.cubegen.Primitive;
import net.brivomex.huckel.util.OverlapUtil;

public class BasisSetLibrary extends ParameterLibrary<BasisSet> {
    /**
     * Creates one empty BasisSet per atomic number from 0 to MAX_ELEMENT, so readLibrary can
     * append to library.get(n) without growing the list.
     */
    public BasisSetLibrary() {
        for (int i = 0; i <= MAX_ELEMENT; ++i) {
            library.add(new BasisSet());
        }
    }

    @Override
    public BasisSet getParameters(Atom atom) {
        // This is the stored template for the element; an atomic number above MAX_ELEMENT makes
        // the list lookup fail.
        BasisSet orbitals = super.getParameters(atom);
        AtomicOrbital[] atomicOrbitals = orbitals.getAtomicOrbitals();
        int numAtomicOrbitals = orbitals.getNumAtomicOrbitals();
        // An element with no shells read, or no library read at all, ends here rather than
        // returning an empty basis.
        if (numAtomicOrbitals == 0)
            throw new RuntimeException(
                    "Could not find basis set for atom: " + atom.atomProperties.symbol);
        BasisSet basisSet = new BasisSet();
        for (int i = 0; i < numAtomicOrbitals; ++i) {
            Primitive[] primitives = atomicOrbitals[i].getPrimitives();
            int numPrimitives = atomicOrbitals[i].getNumPrimitives();
            // Each orbital is rebuilt around the atom, giving it the centre that
            // OverlapUtil.overlap reads; the template's primitives are passed to it in order.
            AtomicOrbital ao = new AtomicOrbital(atom, 1);
            for (int i2 = 0; i2 < numPrimitives; ++i2)
                ao.addPrimitive(primitives[i2]);
            basisSet.addAtomicOrbital(ao);
        }
        return basisSet;
    }

    @Override
    public void readLibrary(Reader r) throws IOException {
        StreamTokenizer stk = new StreamTokenizer(r);
        // Makes '*' a word character, so the block terminator (a run of asterisks) comes back as a
        // word token in sval.
        stk.wordChars('*', '*');
        String type;
        // One pass per element block: the element symbol, a numeric token that is skipped, then
        // shells until a word starting with '*'.
        while (stk.nextToken() != StreamTokenizer.TT_EOF) {
            AtomicOrbital s = null;
            AtomicOrbital px = null, py = null, pz = null;
            AtomicOrbital[] d = new AtomicOrbital[5];
            // The symbol is resolved to an atomic number, which selects the list slot; a repeated
            // symbol appends more orbitals to the same slot.
            int elementNumber = AtomProperties.getStockAtomProperties(stk.sval).atomicNumber;
            stk.nextToken();
            while (true) {
                stk.nextToken();
                type = stk.sval;
                if (type.startsWith("*"))
                    break;
                // An sp shell adds both an s orbital and three p orbitals, so one set of exponents
                // yields four orbitals; s gives one, p three and d five.
                if (type.equalsIgnoreCase("s") || type.equalsIgnoreCase("sp")) {
                    s = new AtomicOrbital(null, 1);
                    library.get(elementNumber).addAtomicOrbital(s);
                }
                if (type.equalsIgnoreCase("p") || type.equalsIgnoreCase("sp")) {
                    px = new AtomicOrbital(null, 1);
                    py = new AtomicOrbital(null, 1);
                    pz = new AtomicOrbital(null, 1);

                    library.get(elementNumber).addAtomicOrbital(px);
                    library.get(elementNumber).addAtomicOrbital(py);
                    library.get(elementNumber).addAtomicOrbital(pz);
                }
                if (type.equalsIgnoreCase("d")) {
                    for (int i = 0; i < 5; ++i)
                        d[i] = new AtomicOrbital(null, 1);
                    for (int i = 0; i < 5; ++i)
                        library.get(elementNumber).addAtomicOrbital(d[i]);
                }
                // M is the number of primitive lines in the shell; the token after it is read and
                // ignored.
                stk.nextToken();
                int M = (int) stk.nval;
                double alpha, S_coeff, P_coeff;
                stk.nextToken();
                for (int iM = 0; iM < M; iM++) {
                    stk.nextToken();
                    alpha = stk.nval;
                    stk.nextToken();
                    S_coeff = stk.nval;
                    // When the type token is exactly SP, each line carries a third number, the p
                    // coefficient; for a pure p shell the single coefficient is copied into
                    // P_coeff below.
                    if (type.equals("SP")) {
                        stk.nextToken();
                        P_coeff = stk.nval;
                    } else
                        P_coeff = 0;
                    GaussianPrimitive primitive;

                    if (type.equalsIgnoreCase("s") || type.equalsIgnoreCase("sp")) {
                        primitive = new GaussianPrimitive(S_coeff, alpha, 0, 0, 0);
                        s.addPrimitive(primitive);
                        // Multiplying by N folds the primitive's normalisation into its
                        // coefficient; for an s primitive with alpha 1, N is (2/π)^(3/4), about
                        // 0.713.
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                    }
                    if (type.equalsIgnoreCase("p") || type.equalsIgnoreCase("sp")) {
                        if (type.equalsIgnoreCase("p"))
                            P_coeff = S_coeff;
                        primitive = new GaussianPrimitive(P_coeff, alpha, 1, 0, 0);
                        px.addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        primitive = new GaussianPrimitive(P_coeff, alpha, 0, 1, 0);
                        py.addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        primitive = new GaussianPrimitive(P_coeff, alpha, 0, 0, 1);
                        pz.addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                    }
                    if (type.equalsIgnoreCase("d")) {
                        // The five d orbitals are real combinations of the six Cartesian d
                        // primitives. xy, yz and xz use one primitive each. The 3z²−r² orbital
                        // takes z² with weight 1 and x² and y² with −0.5. The x²−y² orbital takes
                        // x² and y² with ±√3/2, about ±0.866.
                        double sqrt3 = Math.sqrt(3);
                        // d_xy
                        primitive = new GaussianPrimitive(S_coeff, alpha, 1, 1, 0);
                        d[0].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        // d_yz
                        primitive = new GaussianPrimitive(S_coeff, alpha, 0, 1, 1);
                        d[1].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        // 3z^2 - r^2
                        primitive = new GaussianPrimitive(S_coeff, alpha, 0, 0, 2);
                        d[2].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        primitive = new GaussianPrimitive(S_coeff * -0.5, alpha, 2, 0, 0);
                        d[2].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        primitive = new GaussianPrimitive(S_coeff * -0.5, alpha, 0, 2, 0);
                        d[2].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        // d_xz
                        primitive = new GaussianPrimitive(S_coeff, alpha, 1, 0, 1);
                        d[3].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        // x^2 - y^2
                        primitive = new GaussianPrimitive(0.5 * sqrt3 * S_coeff, alpha, 2, 0, 0);
                        d[4].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                        primitive = new GaussianPrimitive(-0.5 * sqrt3 * S_coeff, alpha, 0, 2, 0);
                        d[4].addPrimitive(primitive);
                        primitive.scaleCoefficient(OverlapUtil.N(primitive));
                    }
                }
            }
        }
        // This is reached only when the reader gets to the end of input without an exception.
        initialized = true;
    }
}
