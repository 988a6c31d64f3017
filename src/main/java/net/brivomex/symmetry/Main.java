package net.brivomex.symmetry;

public class Main {
    /**
     * Detail of Symmetry's output text: 0 gives the degeneracy and best point group, 1 adds the
     * elements and all groups, 2 every element found along the way; below 0 gives none.
     */
    public static int outputLevel = 0;
}
