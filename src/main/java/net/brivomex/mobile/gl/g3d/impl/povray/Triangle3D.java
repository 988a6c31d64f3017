/*
 * Exports a triangle as POV-Ray scene text by appending a triangle object to the buffer set's
 * text: three corner vectors, then the texture for the colix. bufferSet must be a POVRayBufferSet,
 * or the cast fails.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import net.brivomex.mobile.util.StringUtil;

public class Triangle3D extends net.brivomex.mobile.gl.g3d.Triangle3D {

    @Override
    public void draw(int colix, float reflectivity, float thickness,
                     float x1, float y1, float z1,
                     float x2, float y2, float z2,
                     float x3, float y3, float z3, net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet bufferSet) {
        // A POV-Ray triangle has no thickness, so that argument is not used.
        StringBuilder builder = ((Graphics3D.POVRayBufferSet)bufferSet).getPOVRayData();
        // Each coordinate is written with three decimals.
        builder.append(StringUtil.getInstance().format("triangle { <%.3f,%.3f,%.3f>, <%.3f,%.3f,%.3f>, <%.3f,%.3f,%.3f> %s}\n",
                x1, y1, z1, x2, y2, z2, x3, y3, z3, Graphics3D.POVRayBufferSet.getTexture(colix)));
    }
}
