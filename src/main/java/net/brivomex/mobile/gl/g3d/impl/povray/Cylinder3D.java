/*
 * Emits a cylinder as two POV-Ray cylinder statements that meet at the midpoint, so each half can
 * carry its own colour. The half nearest point 1 uses colixA and the half nearest point 2 uses
 * colixB.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import net.brivomex.mobile.util.StringUtil;

public class Cylinder3D extends net.brivomex.mobile.gl.g3d.Cylinder3D{

    @Override
    public void draw(int colixA, int colixB, float diameter, int endcaps,
                     float screenDiameter, float x1, float y1, float z1,
                     float x2, float y2, float z2, Graphics3D.BufferSet bufferSet) {
        StringBuilder builder = ((Graphics3D.POVRayBufferSet)bufferSet).getPOVRayData();
        String closed = endcaps == 0 ? "" : "open";

        // For ends (0,0,0) and (2,0,0) the split point is (1,0,0).
        float xMiddle = (x1 + x2) / 2;
        float yMiddle = (y1 + y2) / 2;
        float zMiddle = (z1 + z2) / 2;
        // Both halves use radius screenDiameter/2 and the same open keyword.
        builder.append(StringUtil.getInstance().format("cylinder { <%.3f,%.3f,%.3f>, <%.3f,%.3f,%.3f>, %.3f %s %s}\n",
                x1, y1, z1, xMiddle, yMiddle, zMiddle, screenDiameter / 2, closed, Graphics3D.POVRayBufferSet.getTexture(colixA)));

        builder.append(StringUtil.getInstance().format("cylinder { <%.3f,%.3f,%.3f>, <%.3f,%.3f,%.3f>, %.3f %s %s}\n",
                xMiddle, yMiddle, zMiddle, x2, y2, z2, screenDiameter / 2, closed, Graphics3D.POVRayBufferSet.getTexture(colixB)));


    }
}
