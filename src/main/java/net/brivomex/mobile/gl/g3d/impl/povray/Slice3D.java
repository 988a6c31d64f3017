/*
 * Clears the buffer set, lets the inherited slice renderer fill it, then writes the result as a
 * POV-Ray mesh2 block. Clearing comes first because the writer reads from the start of the
 * buffers.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

public class Slice3D extends net.brivomex.mobile.gl.g3d.Slice3D {

    @Override
    public void draw(int colix, float diameter, float slabValue, net.brivomex.mobile.gl.g3d.Isosurface3D.GridData data, float x1,
                     float y1, float z1, float z2, boolean isSlab, float translucencyLevel,
                     float factor, net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet bufferSet) {
        bufferSet.clear();
        super.draw(colix, diameter, slabValue, data, x1, y1, z1, z2, isSlab, translucencyLevel, factor, bufferSet);
        Isosurface3D.writeBufferSetAsPOVRay(bufferSet);
    }

}
