/*
 * Writes one triangle as a thin two-sided slab into the shared vertex and index buffers. The unit
 * face normal comes from the cross product of the two edges leaving vertex 2. Each of the three
 * corners is then written twice: first pushed outward by half the radius with the normal, then
 * pushed inward with the reversed normal. Each vertex stores position, normal, the colix colour
 * and the translucency. Six consecutive indices, starting at the buffer's current vertex count,
 * are appended so that the two faces draw as two triangles.
 */
package net.brivomex.mobile.gl.g3d.impl.gl;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class Triangle3D extends net.brivomex.mobile.gl.g3d.Triangle3D {
    @Override
    public void draw(int colix, float translucentLevel, float radius,
                     float x1, float y1, float z1,
                     float x2, float y2, float z2,
                     float x3, float y3, float z3,
                     net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet bufferSet) {
        // Capacity for six vertices is requested before the buffers are fetched, because the
        // buffers returned afterwards are the ones that must hold them.
        bufferSet.ensureCapacity(6);
        ByteBuffer vertexBuffer = bufferSet.getVertexBuffer();
        ShortBuffer vertexIndexBuffer = bufferSet.getIndexBuffer();

        // each vertex takes 32 bytes
        int currentVertexIndex = vertexBuffer.position() / 32;

        // first and second vectors
        float v1x = x1 - x2;
        float v1y = y1 - y2;
        float v1z = z1 - z2;
        // Both edges start at vertex 2, so their cross product follows the winding 1, 2, 3; for
        // p1=(1,0,0), p2=(0,0,0), p3=(0,1,0) the normal comes out as (0,0,1).
        float v2x = x3 - x2;
        float v2y = y3 - y2;
        float v2z = z3 - z2;

        // normalize v1
        float dist = (float) Math.sqrt(v1x * v1x + v1y * v1y + v1z * v1z);
        // A zero-length edge makes dist 0, and the division then yields NaN or infinity, which
        // carries into the normal and every offset below.
        float n1x = v1x / dist;
        float n1y = v1y / dist;
        float n1z = v1z / dist;

        // normalize v2
        dist = (float) Math.sqrt(v2x * v2x + v2y * v2y + v2z * v2z);
        float n2x = v2x / dist;
        float n2y = v2y / dist;
        float n2z = v2z / dist;

        // cross product
        float nx = n1y * n2z - n1z * n2y;
        // This is the y component of the cross product written as n1z*n2x - n1x*n2z.
        float ny = n1z * n2x - n2z * n1x;
        float nz = n1x * n2y - n1y * n2x;

        // normalize cross product
        dist = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The cross product of two unit vectors has length sin(angle), so it is normalized again
        // to get a unit normal.
        nx /= dist;
        ny /= dist;
        nz /= dist;

        // offset front and back faces by half the thickness along the normal
        float adj = nx * radius / 2;
        // Front face: with radius 2 and normal (0,0,1), vertex 1 moves from z1 to z1 + 1.
        vertexBuffer.putFloat(x1 + adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y1 + adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z1 + adj);
        vertexBuffer.putFloat(nx);
        vertexBuffer.putFloat(ny);
        vertexBuffer.putFloat(nz);
        // The colour is written between the normal and the translucency float, matching the order
        // that Isosurface3D reads back.
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        adj = nx * radius / 2;
        vertexBuffer.putFloat(x2 + adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y2 + adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z2 + adj);
        vertexBuffer.putFloat(nx);
        vertexBuffer.putFloat(ny);
        vertexBuffer.putFloat(nz);
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        adj = nx * radius / 2;
        vertexBuffer.putFloat(x3 + adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y3 + adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z3 + adj);
        vertexBuffer.putFloat(nx);
        vertexBuffer.putFloat(ny);
        vertexBuffer.putFloat(nz);
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        // Back face: same corners moved the opposite way, with the normal negated so this side is
        // lit from the other direction.
        adj = nx * radius / 2;
        vertexBuffer.putFloat(x1 - adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y1 - adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z1 - adj);
        vertexBuffer.putFloat(-nx);
        vertexBuffer.putFloat(-ny);
        vertexBuffer.putFloat(-nz);
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        adj = nx * radius / 2;
        vertexBuffer.putFloat(x2 - adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y2 - adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z2 - adj);
        vertexBuffer.putFloat(-nx);
        vertexBuffer.putFloat(-ny);
        vertexBuffer.putFloat(-nz);
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        adj = nx * radius / 2;
        vertexBuffer.putFloat(x3 - adj);
        adj = ny * radius / 2;
        vertexBuffer.putFloat(y3 - adj);
        adj = nz * radius / 2;
        vertexBuffer.putFloat(z3 - adj);
        vertexBuffer.putFloat(-nx);
        vertexBuffer.putFloat(-ny);
        vertexBuffer.putFloat(-nz);
        net.brivomex.mobile.gl.g3d.Graphics3D.BufferSet.putColix(vertexBuffer, colix);
        vertexBuffer.putFloat(translucentLevel);

        // Indices 0 to 2 form the front triangle and 3 to 5 the back one, both in the same corner
        // order; the short cast keeps only the low 16 bits of each index.
        vertexIndexBuffer.put((short) currentVertexIndex);
        vertexIndexBuffer.put((short) (currentVertexIndex + 1));
        vertexIndexBuffer.put((short) (currentVertexIndex + 2));
        vertexIndexBuffer.put((short) (currentVertexIndex + 3));
        vertexIndexBuffer.put((short) (currentVertexIndex + 4));
        vertexIndexBuffer.put((short) (currentVertexIndex + 5));
    }
}
