package net.brivomex.symmetry.util;

/**
 * The applet's 4x4 matrix: identity() and diag() on the upper-left 3x3 block.
 */
public class Matrix4D extends net.brivomex.applet.j3d.Matrix4D {
}
