package net.brivomex.mobile.gl.g3d.impl.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * The OpenGL specific implementation of Graphics3D
 * 
 * @param <T>
 *            The type of an OpenGL buffer ID
 * @param <R>
 *            The type of the context rendered to
 */
public abstract class Graphics3D<T, R> extends net.brivomex.mobile.gl.g3d.Graphics3D {

    /**
     * Shared by spheres, standard cylinders and cones; the second cylinder instance uses the finer
     * value.
     */
    private final int resolution = 10;
    private final int hires_resolution = 30;

    /*
     * Uses the GL package implementations of the primitives.
     */

    public Graphics3D() {
        bufferSet = new GLBufferSet();
        sphere3d = new Sphere3D(resolution);
        cylinder3d = new Cylinder3D(resolution);
        hires_cylinder3d = new Cylinder3D(hires_resolution);
        cone3d = new Cone3D(resolution);
        triangle3d = new Triangle3D();
        isosurface3d = new Isosurface3D();
        slice3d = new Slice3D();
    }

    /**
     * 
     * Allocates a byte buffer of a given size.
     * 
     * @param size
     *            The size of the buffer to create
     * @return A byte buffer of the given size
     */
    public abstract ByteBuffer allocByteBuffer(int size);

    /**
     * Generates a new OpenGL buffer ID.
     * 
     * @return a new OpenGL buffer ID
     */
    public abstract T glGenBuffers();

    /**
     * 
     * Renders the scene to an OpenGL context.
     * 
     * @param context
     *            The context to render to
     */
    public abstract void renderToScreen(R context);

    protected GLBufferSet bufferSet;
    protected int firstTranslucentBufferSet;
    protected int firstTranslucentTriangleIndex;

    /**
     * 
     * A collection of buffers. One should add all primitives to draw using
     * subclasses of this class.
     * 
     */
    public class GLBufferSet extends BufferSet {

        private ArrayList<T> vertexVBOList;
        private ArrayList<T> vertexIndexVBOList;

        public GLBufferSet() {
            vertexVBOList = new ArrayList<T>();
            vertexIndexVBOList = new ArrayList<T>();
        }

        @Override
        protected void allocNewBufferSet() {
            // bufferCount counts sets in use this frame; bufferCountAllocated counts sets ever
            // allocated.
            ++bufferCount;

            if (bufferCount > bufferCountAllocated) {

                // 2097120 bytes hold 65535 vertices of 32 bytes; 393210 is six indices for each of
                // them.
                vertexBufferList.add(allocByteBuffer(2097120));
                vertexIndexBufferList.add(ShortBuffer
                        .allocate(393210));

                vertexVBOList.add(glGenBuffers());
                vertexIndexVBOList.add(glGenBuffers());

                bufferCountAllocated += 1;
            } else {
                ((Buffer) getVertexBuffer()).clear();
                ((Buffer) getIndexBuffer()).clear();
            }
        }

        public T getVertexVBO() {
            // Refers to the current set, so allocNewBufferSet must have run at least once.
            return vertexVBOList.get(bufferCount - 1);
        }

        public T getVertexIndexVBO() {
            return vertexIndexVBOList.get(bufferCount - 1);
        }

        public T getVertexVBO(int position) {
            return vertexVBOList.get(position);
        }

        public T getVertexIndexVBO(int position) {
            return vertexIndexVBOList.get(position);
        }
    }

    @Override
    protected GLBufferSet getBufferSet() {
        return bufferSet;
    }

    @Override
    public void enableTranslucency() {
        // Everything added after this point, in this set or later ones, is drawn as translucent.
        firstTranslucentBufferSet = bufferSet.getBufferSetCount() - 1;
        firstTranslucentTriangleIndex = bufferSet.getIndexBuffer().position();
    }

    @Override
    public void beginFrame() {
        // Integer.MAX_VALUE means no translucent geometry until enableTranslucency is called.
        firstTranslucentBufferSet = Integer.MAX_VALUE;
        firstTranslucentTriangleIndex = 0;
        bufferSet.clear();
    }

}
