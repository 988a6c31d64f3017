/*
 * Declares the hook for drawing one triangle: a subclass writes the three corners, with the colix,
 * reflectivity and thickness it is given, into its buffer set.
 */
package net.brivomex.mobile.gl.g3d;

abstract public class Triangle3D
{
    /**
     * Graphics3D.fillTriangle calls this with its current reflectivity.
     */
    abstract public void draw(int colix,
                              float reflectivity,
                              float thickness,
                              float x1, float y1, float z1,
                              float x2, float y2, float z2,
                              float x3, float y3, float z3,
                              Graphics3D.BufferSet bufferSet);
}
