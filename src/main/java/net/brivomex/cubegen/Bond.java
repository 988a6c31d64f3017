/*
 * A plain holder linking two atoms with a bond order; every field is public and mutable.
 */
package net.brivomex.cubegen;

public class Bond {
    public Atom atom1, atom2;
    public int bondOrder;

    public Bond(Atom atom1, Atom atom2, int bondOrder) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.bondOrder = bondOrder;
    }
}
