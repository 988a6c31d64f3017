/*
 * Renders an isosurface by passing every argument of draw, unchanged, to the inherited
 * marching-cubes routine vMarchingCubes.
 */
package net.brivomex.mobile.gl.g3d.impl.gl;

import net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet;

/**
 * Rendering utilities for an isosurface
 */
public class Isosurface3D extends net.brivomex.mobile.gl.g3d.Isosurface3D {

    /**
     * Marching cubes drawing function
     */
    @Override
    public void draw(int colix, float alpha, GridData grid, float resolution_scale, boolean asDots,
            float cutoff, float scale, BufferSet bufferSet) {
        vMarchingCubes(colix, alpha, grid, resolution_scale, asDots, cutoff, scale, bufferSet);
    }
}
