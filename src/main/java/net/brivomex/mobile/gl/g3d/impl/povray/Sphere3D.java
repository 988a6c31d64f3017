/*
 * Appends one POV-Ray sphere statement centred at (x,y,z), with radius diameter/2 printed to three
 * decimals and a texture from colix. A diameter of 3 gives radius 1.500.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import net.brivomex.mobile.util.StringUtil;

public class Sphere3D extends net.brivomex.mobile.gl.g3d.Sphere3D{
    @Override
    public void draw(int colix, float colorFractionBase, float diameter,
                         float x, float y, float z, net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet bufferSet) {
        StringBuilder builder = ((Graphics3D.POVRayBufferSet)bufferSet).getPOVRayData();
        builder.append(StringUtil.getInstance().format("sphere { <%.3f,%.3f,%.3f>, %.3f %s}\n", x,y,z, diameter / 2,
                Graphics3D.POVRayBufferSet.getTexture(colix)));


    }

}
