/*
 * Base renderer that keeps a current colix and reflectivity, holds one drawer object per shape,
 * and forwards each fill call to the matching drawer together with the buffer set that
 * getBufferSet returns. Colours travel as colix ints packed ARGB, with alpha in bits 24-31, red in
 * 16-23, green in 8-15 and blue in 0-7, and the static helpers convert them to and from floats.
 * The nested BufferSet keeps parallel lists of vertex and 16-bit index buffers and opens a new
 * pair when a shape would push the vertex count past its limit. Subclasses supply the buffer set
 * and the frame begin and end steps.
 */
package net.brivomex.mobile.gl.g3d;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import net.brivomex.mobile.awt.Color;

abstract public class Graphics3D
{

    /**
     * Same as the two-argument form, but fills a freshly allocated 4-element array.
     */
    public static float[] getColorAsFloatArray(int colix) {
        return getColorAsFloatArray(colix, new float[4]);
    }
    
    /**
     * Unpacks ARGB into RGBA floats in 0..1, so TEAL 0xFF008080 gives roughly [0, 0.502, 0.502,
     * 1.0]; rgba needs at least 4 slots and is returned filled.
     */
    public static float[] getColorAsFloatArray(int colix, float[] rgba) {
        rgba[0] = ((colix >> 16) & 0xff) / 255f;
        rgba[1] = ((colix >> 8) & 0xff) / 255f;
        rgba[2] = ((colix) & 0xff) / 255f;
        rgba[3] = ((colix >> 24) & 0xff) / 255f;
        return rgba;
    }

    /**
     * Each input must lie in 0..1 for its byte to stay inside its 8 bits, since nothing clamps or
     * masks them; (1, 0.5, 0, 1) rounds to 255, 128, 0, 255 and packs to 0xFFFF8000.
     */
    public static int getColixRGBA(float r, float g, float b, float alpha) {
        int byteA = Math.round(alpha * 255);
        int byteR = Math.round(r * 255);
        int byteG = Math.round(g * 255);
        int byteB = Math.round(b * 255);
        return (byteA << 24) | (byteR << 16) | (byteG << 8) | byteB;
    }

    public static int getColixHSB(float hue, float saturation, float brightness) {
        return Color.HSBtoRGB(hue, saturation, brightness);
    }

    /**
     * Named colours are ARGB colix values with a fully opaque alpha byte of 0xFF.
     */
    public static final int BLACK      = 0xFF000000;
    public static final int NAVY       = 0xFF000080;
    public static final int BLUE       = 0xFF0000FF;
    public static final int TEAL       = 0xFF008080;
    public static final int LIME       = 0xFF00FF00;
    public static final int GREEN      = 0xFF008000;
    public static final int OLIVE      = 0xFF808000;
    public static final int PURPLE     = 0xFF800080;
    public static final int MAROON     = 0xFF800000;
    public static final int GRAY       = 0xFF808080;
    public static final int SILVER     = 0xFFC0C0C0;
    public static final int CYAN       = 0xFF00FFFF;
    public static final int LIGHT_CYAN = 0xFF006666;
    public static final int RED        = 0xFFFF0000;
    public static final int MAGENTA    = 0xFFFF00FF;
    public static final int YELLOW     = 0xFFFFFF00;
    public static final int WHITE      = 0xFFFFFFFF;
    
    public static final int ORANGE       = 0xFFFFA500;
    public static final int HOTPINK      = 0xFFFF69B4;
    public static final int GOLD         = 0xFFFFD700;
    public static final int PINK         = 0xFFFFC0CB;
    
    
    /**
     * Endcap modes are passed unchanged to the cylinder and cone drawers.
     */
    public static final int ENDCAPS_NONE = -1;
    public static final int ENDCAPS_FLAT = 0;
    public static final int ENDCAPS_SPHERICAL = 1;
    
    /**
     * Only fillSphere reads curColix; the other fill methods take their colour as an argument,
     * while all of them pass curReflectivity.
     */
    protected int curColix = WHITE;
    protected float curReflectivity = 1.0f;
    
    /**
     * Each fill method dereferences its drawer, so the one it uses must be assigned before that
     * call.
     */
    protected Triangle3D triangle3d;
    protected Slice3D slice3d;
    
    protected Isosurface3D isosurface3d;
    protected Sphere3D sphere3d;
    protected Cylinder3D cylinder3d;
    protected Cone3D cone3d;
    protected Cylinder3D hires_cylinder3d;
                    
    
    /**
     * Vertex data is interleaved: position floats, normal floats, four colour bytes, then a
     * reflectivity float, as Slice3D writes it.
     */
    abstract public static class BufferSet {
        /**
         * ensureCapacity opens a new set once the vertex count would pass 65000, keeping vertex
         * numbers inside the 16-bit range of the short index buffers.
         */
        protected final int MAX_VERTEX = 65000;
        protected final int MAX_SHORT = 65535;
        
        public static final int VERTEX_DATA_SIZE = 32; //6 floats, 4 colix bytes, 1 float for transparency
        protected static final int MAX_INDEX_PER_VERTEX = 6;
        
        /**
         * The current set is entry bufferCount-1 in both lists, and getBufferSetCount reports how
         * many sets are in use.
         */
        protected int bufferCount = 0; 
        protected int bufferCountAllocated = 0;
        protected ArrayList<ByteBuffer> vertexBufferList = new ArrayList<ByteBuffer>();
        protected ArrayList<ShortBuffer> vertexIndexBufferList = new ArrayList<ShortBuffer>();
        
        /**
         * Writes the bytes in R, G, B, A order rather than the int's ARGB order, so BLUE
         * 0xFF0000FF becomes 0, 0, 255, 255; the buffer position advances by 4.
         */
        static public void putColix(ByteBuffer b, int colix) {
            b.put((byte)((colix >> 16) & 0xff));
            b.put((byte)((colix >> 8 ) & 0xff));
            b.put((byte)(colix & 0xff));
            b.put((byte)((colix >> 24 ) & 0xff));
        }
        
        abstract protected void allocNewBufferSet();
        
        /**
         * getVertexBuffer reads entry bufferCount-1, so after zeroing the count this relies on
         * allocNewBufferSet to make a set current; left at 0, that lookup would use index -1.
         */
        public void clear() {
            bufferCount = 0;
            allocNewBufferSet();
        }
        
        /**
         * Vertex count is the byte position divided by 32: at byte 2,048,000 there are 64000
         * vertices, and asking for 2000 more gives 66000 > 65000, so a new set is opened. Call
         * this before fetching the buffers, since afterwards the getters may return the new set.
         */
        public void ensureCapacity(int extraSize) {
            if ( (  (getVertexBuffer().position() / VERTEX_DATA_SIZE) + extraSize)> MAX_VERTEX ) {
                allocNewBufferSet();
            }
        }
        
        public int getBufferSetCount() {
            return bufferCount;
        }
        
        public ByteBuffer getVertexBuffer() {
            return vertexBufferList.get(bufferCount-1);
        }
        
        public ShortBuffer getIndexBuffer() {
            return vertexIndexBufferList.get(bufferCount-1);
        }
        
        /**
         * Indexed getters let a renderer walk every set from 0 to getBufferSetCount()-1.
         */
        public ByteBuffer getVertexBuffer(int index) {
            return vertexBufferList.get(index);
        }
        
        public ShortBuffer getIndexBuffer(int index) {
            return vertexIndexBufferList.get(index);
        }
        
    }
    
    public void setColix(int colix) {
        curColix = colix;
    }
    
    public float getReflectivity() {
        return curReflectivity;
    }
    
    public void setReflectivity(float reflectivity) {
        curReflectivity = reflectivity;
    }
    
    /**
     * isHires picks the finer cylinder drawer; both receive the current reflectivity.
     */
    public void fillCylinder(int colix1, int colix2, int endcaps, float diameter, float x1, float y1, float z1, float x2, float y2, float z2, final boolean isHires) {
        if (isHires)
            hires_cylinder3d.draw(colix1, colix2, curReflectivity, endcaps, diameter, x1, y1, z1, x2, y2, z2, getBufferSet() );
        else
            cylinder3d.draw(colix1, colix2, curReflectivity, endcaps, diameter, x1, y1, z1, x2, y2, z2, getBufferSet() );
    }
    
    public void fillCylinder(int colix1, int colix2, int endcaps, float diameter, float x1, float y1, float z1, float x2, float y2, float z2) {
        fillCylinder(colix1, colix2, endcaps, diameter, x1, y1, z1, x2, y2, z2, false);
    }
    
    /**
     * normalMix is passed unchanged to the triangle drawer.
     */
    public void fillTriangle(int colix, float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float normalMix) {
        triangle3d.draw(colix, curReflectivity, x1, y1, z1, x2, y2, z2, x3, y3, z3, normalMix, getBufferSet());
    }
    
    /**
     * Splits the line into round(length / dashlength) equal pieces and draws only the
     * even-numbered ones: length 10 with dashlength 2 gives 5 pieces and dashes for pieces 0, 2
     * and 4. When length is under half the dash length, segments rounds to 0 and nothing is drawn.
     * Both ends use the same colix.
     */
    public void dashedCylinder(int colix, int endcaps, float diameter, float dashlength, float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        int segments = Math.round((float)Math.sqrt(dx*dx + dy*dy + dz*dz) / dashlength );
        float sdash_x = dx / (float)segments;
        float sdash_y = dy / (float)segments;
        float sdash_z = dz / (float)segments;
        
        for (int i=0;i<segments;i++)
            if ( (i%2) != 1 )
                fillCylinder(colix, colix, endcaps, diameter, x1 + (sdash_x*i), y1 + (sdash_y*i), z1 + (sdash_z*i), x1 + (sdash_x*(i+1)), y1 + (sdash_y*(i+1)), z1 + (sdash_z*(i+1)));
    }
    
    /**
     * Takes its colour from curColix, so setColix must be called first to change it.
     */
    public void fillSphere(float x, float y, float z, float diameter) {
        sphere3d.draw(curColix, curReflectivity, x, y, z, diameter, getBufferSet());
    }
    
    public void fillCone(int colix, int endcaps, float x1, float y1, float z1, float x2, float y2, float z2, float radius) {
        cone3d.draw(colix, curReflectivity, endcaps, x1, y1, z1, x2, y2, z2, radius, getBufferSet());
    }
    
    public void fillIsosurface(int colix, 
                                     Isosurface3D.GridData grid, 
                                     float intersect,
                                     boolean isPropertyMapping,
                                     float propertyDataMin,
                                     float propertyDataMax
                                     ) {
        isosurface3d.draw( colix, curReflectivity, grid, intersect, isPropertyMapping, propertyDataMin, propertyDataMax, getBufferSet());
    }
    
    public void fillSlice(int colix, 
                                float level,
                                Isosurface3D.GridData grid, 
                                float a, float b, float c, float d,
                                boolean isPropertyMapping,
                                float propertyDataMin,
                                float propertyDataMax

                                ) {
        slice3d.draw(colix, curReflectivity, level, grid, a, b, c, d, isPropertyMapping, propertyDataMin, propertyDataMax, getBufferSet());
    }
    
    
    public void enableTranslucency() {
    }
    
    /**
     * Replaces the alpha byte with 255*alpha truncated and keeps RGB: RED with alpha 0.5 gives
     * 127, so 0x7FFF0000. Alpha should lie in 0..1; with isTranslucent false the colix comes back
     * unchanged.
     */
    static public int getColixTranslucent(int colix, boolean isTranslucent, float alpha) {
        if (!isTranslucent)
            return colix;
        
        return  ((int)(255f * alpha) << 24) | ( ((colix >> 16) & 0xff) << 16 ) |( ((colix >> 8) & 0xff) << 8 ) | (colix & 0xff); 
    }
    
    
    /**
     * Every fill call asks for the buffer set again, so a subclass may hand back a different one
     * per call or per frame.
     */
    abstract protected BufferSet getBufferSet();
    abstract public void beginFrame();
    abstract public void endFrame();
    
}
