/*
 * Appends one POV-Ray cone statement to the shared scene text, with base radius screenDiameter/2,
 * tip radius 0 and a texture built from colix.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import net.brivomex.mobile.util.StringUtil;

public class Cone3D extends net.brivomex.mobile.gl.g3d.Cone3D{

    @Override
    public void draw(int colix, float colorFractionBase, int endcaps, float screenDiameter,
                     float xBase, float yBase, float zBase,
                     float xTip, float yTip, float zTip, Graphics3D.BufferSet bufferSet) {
        StringBuilder builder = ((Graphics3D.POVRayBufferSet)bufferSet).getPOVRayData();
        // Any nonzero endcaps value adds the keyword open, and 0 adds nothing.
        String closed = endcaps == 0 ? "" : "open";
        builder.append(StringUtil.getInstance().format("cone { <%.3f,%.3f,%.3f>, %.2f, <%.2f,%.2f,%.2f>, %.2f %s %s}\n",
                xBase, yBase, zBase, screenDiameter / 2,
                xTip, yTip, zTip, 0f,
                closed, Graphics3D.POVRayBufferSet.getTexture(colix)));


    }
}
