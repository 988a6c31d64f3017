/*
 * Provides the POV-Ray backend. It installs the POV-Ray shape renderers and collects all scene
 * text in a single POVRayBufferSet. beginFrame resets the buffers and the text, then writes the C
 * texture macro that every shape statement calls. getPOVRayData returns the text accumulated since
 * then. endFrame does nothing, so the text stays until the next beginFrame.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import net.brivomex.mobile.util.StringUtil;

public class Graphics3D extends net.brivomex.mobile.gl.g3d.Graphics3D{

    protected POVRayBufferSet bufferSet = new POVRayBufferSet();

    public Graphics3D() {
        sphere3d = new Sphere3D();
        cylinder3d = new Cylinder3D();
        // Hi-res cylinders share the same renderer instance.
        hires_cylinder3d = cylinder3d;
        cone3d = new Cone3D();
        triangle3d = new Triangle3D();
        isosurface3d = new Isosurface3D();
        slice3d = new Slice3D();
    }

    @Override
    protected POVRayBufferSet getBufferSet() {
        return bufferSet;
    }


    @Override
    public void beginFrame() {
        bufferSet.clear();
        bufferSet.getPOVRayData().setLength(0);
        // The macro is written first so that every later C(r,g,b,a) call in the scene refers to a
        // definition already present; its fourth value is used as transmit.
        bufferSet.getPOVRayData().append("#macro C(r,g,b,a) texture{pigment{rgbt<r,g,b,a>}} #end\n");
    }

    public String getPOVRayData(){
        return bufferSet.getPOVRayData().toString();
    }


    @Override
    public void endFrame() {
    }

    protected static class POVRayBufferSet extends Graphics3D.BufferSet {

        private StringBuilder povrayData = new StringBuilder();

        public POVRayBufferSet() {
        }

        @Override
        protected void allocNewBufferSet() {
            bufferCount++;
            // Buffers that were already allocated are reused by clearing them instead of
            // allocating new ones.
            if (bufferCount > bufferCountAllocated) {
                // room for 65535 vertices of 32 bytes and 65535 * 6 indices
                vertexBufferList.add(ByteBuffer.allocateDirect(2097120).order(ByteOrder.nativeOrder()));
                vertexIndexBufferList.add(ShortBuffer.allocate(393210));
                bufferCountAllocated++;
            } else {
                ((Buffer) getVertexBuffer()).clear();
                ((Buffer) getIndexBuffer()).clear();
            }
        }

        public StringBuilder getPOVRayData(){
            return povrayData;
        }

        public static String getTexture(int colix){
            // The colix packs alpha in the top byte, then red, green and blue; 0x80FF0000 gives
            // C(1.00,0.00,0.00,0.50).
            return getTexture((colix >> 16) & 0xFF, (colix >> 8) & 0xFF, colix & 0xFF, (colix >> 24) & 0xFF);
        }

        public static String getTexture(int r, int g, int b, int a){
            // Alpha 255 becomes transmit 0 and alpha 0 becomes transmit 1, so a larger alpha means
            // less transparency.
            return StringUtil.getInstance().format("C(%.2f,%.2f,%.2f,%.2f)", (double)r / 255, (double)g / 255, (double)b / 255, 1 - (double)a / 255);
        }

    }

}
