/*
 * Holds one element's valence count and its diagonal energies, with ip indexed by l: 0 for s, 1
 * for p, 2 for d.
 */
package net.brivomex.huckel.parameters;

public class HuckelParameters {
    public int nvalence;
    public double[] ip;

    public HuckelParameters() {
        nvalence = 0;
        ip = new double[3];
    }
}
