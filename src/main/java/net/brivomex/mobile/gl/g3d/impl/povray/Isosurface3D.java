/*
 * Turns buffered triangle geometry into a POV-Ray mesh2 block. draw clears the buffer set and runs
 * the inherited marching-cubes step to fill the vertex and index buffers. writeBufferSetAsPOVRay
 * then reads those buffers from the start and appends vertices, normals, per-vertex textures and
 * faces to the scene text. Slice3D uses the same writer.
 */
package net.brivomex.mobile.gl.g3d.impl.povray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import net.brivomex.mobile.util.StringUtil;

public class Isosurface3D extends net.brivomex.mobile.gl.g3d.Isosurface3D{

    @Override
    public void draw(int colix, float diameter, net.brivomex.mobile.gl.g3d.Isosurface3D.GridData gridData,
                     float cutoff, boolean isPositiveState, float downsample,
                     float contourAPlane, Graphics3D.BufferSet bufferSet) {
        // The writer reads from the start of the buffers, so clearing first keeps earlier geometry
        // out of this mesh.
        bufferSet.clear();
        vMarchingCubes(colix, diameter, gridData, cutoff, isPositiveState, downsample, contourAPlane, bufferSet);
        writeBufferSetAsPOVRay(bufferSet);
    }

    static void writeBufferSetAsPOVRay(Graphics3D.BufferSet bufferSet) {
        Graphics3D.POVRayBufferSet polyBufferSet = (Graphics3D.POVRayBufferSet)bufferSet;
        StringBuilder builder = polyBufferSet.getPOVRayData();
        ByteBuffer vb = polyBufferSet.getVertexBuffer();
        ShortBuffer ib = polyBufferSet.getIndexBuffer();
        // The index count is used as the vertex count: the loop below reads that many 32-byte
        // vertices, and the face count is nVerts/3.
        int nVerts = ib.position();

        // append returns the same builder, so meshBuilder is the shared scene text.
        StringBuilder meshBuilder = builder.append("mesh2 {");
        StringBuilder vertices = new StringBuilder();
        StringBuilder normals = new StringBuilder();
        StringBuilder textures = new StringBuilder();
        StringBuilder faces = new StringBuilder();

        vertices.append("vertex_vectors { " + nVerts);
        normals.append("normal_vectors { " + nVerts);
        textures.append("texture_list { " + nVerts);
        // For example, 9 indices give 9 vertex entries and 3 faces.
        faces.append("face_indices { " + nVerts / 3);

        ((Buffer) vb).rewind();
        ((Buffer) ib).rewind();
        // Each pass reads one vertex in the written layout: six floats, four colour bytes, then
        // one more float.
        for (int i = 0; i < nVerts; ++i) {
            float x = vb.getFloat();
            float y = vb.getFloat();
            float z = vb.getFloat();
            float nx = vb.getFloat();
            float ny = vb.getFloat();
            float nz = vb.getFloat();
            // Java bytes are signed, so each colour byte is masked into 0 to 255 before it becomes
            // a texture.
            int r = Isosurface3D.unsignedByte(vb.get());
            int g = Isosurface3D.unsignedByte(vb.get());
            int b = Isosurface3D.unsignedByte(vb.get());
            int a = Isosurface3D.unsignedByte(vb.get());
            // skip the per-vertex float that is not exported
            vb.getFloat();
            vertices.append(StringUtil.getInstance().format(",<%.2f,%.2f,%.2f>", x, y, z));

            normals.append(StringUtil.getInstance().format(",<%.2f,%.2f,%.2f>", nx, ny, nz));
            textures.append(StringUtil.getInstance().format(",%s", Graphics3D.POVRayBufferSet.getTexture(r, g, b, a)));

        }


        // Reads three indices per face, one triangle at a time.
        for (int i = 0; i < nVerts; i += 3) {
            short i1 = ib.get();
            short i2 = ib.get();
            short i3 = ib.get();
            // vertex indices followed by the matching texture indices
            faces.append(StringUtil.getInstance().format(",<%d,%d,%d>,%d,%d,%d", i1, i2, i3, i1, i2, i3));
        }

        // Each list is closed only after all its entries are written; the lists are then joined in
        // the order vertices, normals, textures, faces.
        vertices.append("}\n");
        normals.append("}\n");
        textures.append("}\n");
        faces.append("}\n");

        meshBuilder.append(vertices.toString()).append(normals.toString()).append(textures.toString()).
                append(faces.toString()).append("}\n");


    }

    /**
     * For example, (byte) -1 becomes 255.
     */
    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }

}
