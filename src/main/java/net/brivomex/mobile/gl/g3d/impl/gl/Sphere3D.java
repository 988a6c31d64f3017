package net.brivomex.mobile.gl.g3d.impl.gl;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet;

/**
 * Rendering utilities for a sphere
 */
public class Sphere3D extends net.brivomex.mobile.gl.g3d.Sphere3D {

    private int longitudeBands;
    private int latitudeBands;

    /**
     * Set up initial properties
     * 
     * @param field_precision
     *            The internal detail of the sphere
     */
    public Sphere3D(int field_precision) {
        // The same precision sets both band counts.
        this.latitudeBands = field_precision;
        this.longitudeBands = field_precision;
    }

    /**
     * Default rendering utility.
     * 
     * We create a new set of vertex/normal coordinates, and a new triangle
     * array for the ShortBuffer. Colours are placed into the new set as well.
     * 
     * @param colix
     *            The colour of the sphere, as an INT
     * @param alpha
     *            The alpha value of the sphere
     * @param diameter
     *            The diameter of the sphere (not a radius)
     * @param xa
     *            x-coordinate of the centre
     * @param ya
     *            y-coordinate of the centre
     * @param za
     *            z-coordinate of the centre
     */
    @Override
    public void draw(int colix, float alpha, float diameter, float xa, float ya, float za,
            BufferSet bufferSet) {
        bufferSet.ensureCapacity(latitudeBands * longitudeBands);

        ByteBuffer vertexBuffer = bufferSet.getVertexBuffer();
        ShortBuffer vertexIndexBuffer = bufferSet.getIndexBuffer();

        // Vertices are laid out in rows of longitudeBands + 1 per latitude, (latitudeBands + 1)
        // rows in all. At precision 10 that is 121 vertices and 600 indices.
        float radius = diameter / 2f;

        // Each vertex takes 32 bytes in the vertex buffer
        int sc = vertexBuffer.position() / 32;

        float theta;
        float theta_sin;
        float theta_cos;
        float phi_cos;
        float phi_sin;
        short v1;
        short v2;
        short v3;
        short v4;

        short latIndex = 0;
        short longIndex = 0;

        // The <= bounds repeat the seam column at phi = 2*pi and the pole vertices, so every quad
        // has its own four corners.
        for (latIndex = 0; latIndex <= latitudeBands; ++latIndex) {
            theta = (float) (Math.PI * latIndex / latitudeBands);
            theta_sin = (float) Math.sin(theta);
            theta_cos = (float) Math.cos(theta);

            for (longIndex = 0; longIndex <= longitudeBands; ++longIndex) {
                float phi = (float) (2 * Math.PI * longIndex / longitudeBands);
                phi_sin = (float) Math.sin(phi);
                phi_cos = (float) Math.cos(phi);

                // A unit-sphere point with y as the polar axis; it also serves as the normal.
                float x = phi_cos * theta_sin;
                float y = theta_cos;
                float z = phi_sin * theta_sin;

                vertexBuffer.putFloat(xa + radius * x);
                vertexBuffer.putFloat(ya + radius * y);
                vertexBuffer.putFloat(za + radius * z);

                vertexBuffer.putFloat(x);
                vertexBuffer.putFloat(y);
                vertexBuffer.putFloat(z);

                BufferSet.putColix(vertexBuffer, colix);

                vertexBuffer.putFloat(alpha);
            }
        }

        for (latIndex = 0; latIndex < latitudeBands; ++latIndex) {
            for (longIndex = 0; longIndex < longitudeBands; ++longIndex) {
                // v1 and v3 lie on the current row and v2 and v4 on the next one; the short casts
                // require indices to fit in 16 bits.
                v1 = (short) (sc + longIndex);
                v2 = (short) (sc + longitudeBands + 1 + longIndex);

                v3 = (short) (v1 + 1);
                v4 = (short) (v2 + 1);

                vertexIndexBuffer.put(v1);
                vertexIndexBuffer.put(v2);
                vertexIndexBuffer.put(v3);

                vertexIndexBuffer.put(v2);
                vertexIndexBuffer.put(v4);
                vertexIndexBuffer.put(v3);

            }

            // Advances to the start of the next latitude row.
            sc += longitudeBands + 1;
        }
    }

}
