/*
 * Appends a cone, from a base point to a tip, to a shared buffer set as indexed triangles. draw
 * builds two unit vectors perpendicular to the axis and samples a unit circle in their plane. It
 * then writes rings of vertices along the axis, with a radius that shrinks linearly to zero at the
 * tip. Index triples join neighbouring vertices into quads, and an optional fan closes the base;
 * every index is offset by the vertices already in the buffer.
 */
package net.brivomex.mobile.gl.g3d.impl.gl;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet;

/**
 * Rendering utilities for a cone
 */
public class Cone3D extends net.brivomex.mobile.gl.g3d.Cone3D {
    /**
     * Number of rows along the axis; row j sits at j/(widthResolution - 1) of the length, so at
     * least 2 rows are needed.
     */
    private int widthResolution;
    /**
     * Unit-circle scratch arrays, overwritten on each draw and read back when the vertices are
     * written.
     */
    private float[] circle_x;
    private float[] circle_y;
    private float[] circle_z;
    private int circleResolution;

    public Cone3D(int res) {
        this.circleResolution = res;
        this.widthResolution = res;
        circle_x = new float[circleResolution];
        circle_y = new float[circleResolution];
        circle_z = new float[circleResolution];
    }

    @Override
    public void draw(int colix, float alpha, int endcap, float diameter, float xb, float yb, float zb,
            float xt, float yt, float zt, BufferSet bufferSet) {
        bufferSet.ensureCapacity(circleResolution * widthResolution);

        ByteBuffer vertexBuffer = bufferSet.getVertexBuffer();
        ShortBuffer vertexIndexBuffer = bufferSet.getIndexBuffer();

        float r = diameter / 2;
        // Each vertex takes 32 bytes in the vertex buffer
        int startingIndex = vertexBuffer.position() / 32;

        float dx = xt - xb;
        float dy = yt - yb;
        float dz = zt - zb;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nx = dx / length;
        float ny = dy / length;
        float nz = dz / length;
        // Default basis, kept when the axis lies along z (nx = ny = 0); a zero-length axis gives
        // NaN components, which also fail both tests.
        float vx = 1.0f;
        float vy = 0.0f;
        float vz = 0.0f;

        float wx = 0.0f;
        float wy = 1.0f;
        float wz = 0.0f;

        // Build an orthonormal basis (V, W) perpendicular to the axis N
        if (Math.abs(nx) > 0 || Math.abs(ny) > 0) {
            // V is z × n normalized and W is n × V normalized; for n = (1,0,0) this gives V =
            // (0,1,0) and W = (0,0,1).
            float vnorm = (float) Math.sqrt(ny * ny + nx * nx);

            // Fill Cross product Z^N
            vx = -ny / vnorm;
            vy = nx / vnorm;
            vz = 0.0f / vnorm;

            // Fill Cross product N^V
            float cx = -nz * nx;
            float cy = -nz * ny;
            float cz = nx * nx + ny * ny;
            float wnorm = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            wx = cx / wnorm;
            wy = cy / wnorm;
            wz = cz / wnorm;
        }

        float[] p;
        // Ring point i is cos(2πi/circleResolution)·V + sin(2πi/circleResolution)·W; with
        // resolution 10, point 1 lies 36 degrees from V toward W.
        for (int i = 0; i < circleResolution; ++i) {
            // Define p_i
            p = new float[3];
            p[0] = vx * (float) (Math.cos(2 * Math.PI / circleResolution * i))
                    + wx * (float) (Math.sin(2 * Math.PI / circleResolution * i));
            p[1] = vy * (float) (Math.cos(2 * Math.PI / circleResolution * i))
                    + wy * (float) (Math.sin(2 * Math.PI / circleResolution * i));
            p[2] = vz * (float) (Math.cos(2 * Math.PI / circleResolution * i))
                    + wz * (float) (Math.sin(2 * Math.PI / circleResolution * i));

            circle_x[i] = p[0];
            circle_y[i] = p[1];
            circle_z[i] = p[2];
        }
        float tx;
        float ty;
        float tz;
        for (int i = 0; i < circleResolution; ++i) {
            for (int j = 0; j < widthResolution; ++j) {

                // Radius falls linearly from r at row 0 to zero at the last row; with
                // widthResolution 10, row 3 gets r·6/9.
                float cur_scale = r * (widthResolution - 1 - j) / (widthResolution - 1);

                tx = xb + circle_x[i] * cur_scale + length / (widthResolution - 1) * j * nx;
                ty = yb + circle_y[i] * cur_scale + length / (widthResolution - 1) * j * ny;
                tz = zb + circle_z[i] * cur_scale + length / (widthResolution - 1) * j * nz;
                // The normal tilts the radial unit vector by r/length along the axis, which is the
                // slope of the cone side, and is then normalized.
                float normalx = circle_x[i] + r / length * nx;
                float normaly = circle_y[i] + r / length * ny;
                float normalz = circle_z[i] + r / length * nz;
                float normal_norm = (float) Math.sqrt(normalx * normalx + normaly * normaly + normalz * normalz);
                normalx /= normal_norm;
                normaly /= normal_norm;
                normalz /= normal_norm;

                // Vertex number i * widthResolution + j holds position, normal, colour and alpha,
                // the 32-byte record that startingIndex assumes.
                vertexBuffer.putFloat(tx);
                vertexBuffer.putFloat(ty);
                vertexBuffer.putFloat(tz);
                vertexBuffer.putFloat(normalx);
                vertexBuffer.putFloat(normaly);
                vertexBuffer.putFloat(normalz);
                BufferSet.putColix(vertexBuffer, colix);
                vertexBuffer.putFloat(alpha);

            }
        }

        int circleVerticesCount = circleResolution * widthResolution;

        // Side faces
        for (int i = 0; i < circleResolution; ++i) {
            // Two triangles per cell between rings i and i + 1 and rows j and j + 1; the modulo
            // only wraps the last ring onto ring 0, e.g. with resolution 10, (10 * 10 + 0) % 100 =
            // 0. Indices are cast to short, so they must stay below 32768.
            for (int j = 0; j < widthResolution - 1; ++j) {
                vertexIndexBuffer
                        .put((short) (startingIndex + (i * widthResolution + j + 1) % circleVerticesCount));
                vertexIndexBuffer
                        .put((short) (startingIndex + (i * widthResolution + j) % circleVerticesCount));
                vertexIndexBuffer
                        .put((short) (startingIndex + ((i + 1) * widthResolution + j) % circleVerticesCount));

                vertexIndexBuffer
                        .put((short) (startingIndex + (i * widthResolution + j + 1) % circleVerticesCount));
                vertexIndexBuffer
                        .put((short) (startingIndex + ((i + 1) * widthResolution + j) % circleVerticesCount));
                vertexIndexBuffer.put((short) (startingIndex
                        + ((i + 1) * widthResolution + j + 1) % circleVerticesCount));
            }
        }

        // Calculate disc

        if (endcap == 0) {
            // Base cap centre, stored right after the grid at index circleVerticesCount, with
            // normal -n facing away from the tip.
            vertexBuffer.putFloat(xb);
            vertexBuffer.putFloat(yb);
            vertexBuffer.putFloat(zb);
            vertexBuffer.putFloat(-nx);
            vertexBuffer.putFloat(-ny);
            vertexBuffer.putFloat(-nz);
            BufferSet.putColix(vertexBuffer, colix);
            vertexBuffer.putFloat(alpha);

            // Fan of triangles from the centre to row 0 of ring i and ring i + 1, with the modulo
            // wrapping back to ring 0.
            for (int i = 0; i < circleResolution; ++i) {
                vertexIndexBuffer.put((short) (startingIndex + circleVerticesCount));
                vertexIndexBuffer.put((short) (startingIndex + i * widthResolution));
                vertexIndexBuffer
                        .put((short) (startingIndex
                                + ((i + 1) % circleResolution) * widthResolution));
            }
        }
    }

}
