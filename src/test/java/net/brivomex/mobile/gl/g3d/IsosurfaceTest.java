/*
 * Tests isosurface building on a sampled scalar field. The grid helper fills a 10 by 12 by 14 grid
 * with 4 - r^2 around an off-centre point, plus a second array holding x. One test runs marching
 * cubes through a Graphics3D whose buffer and GL calls are replaced. It checks that every emitted
 * vertex lies on the radius-1.5 sphere, faces outward and is RED, and that the triangle areas add
 * up to the sphere's area. The other tests check the mapped property range, colour mapping and
 * interpolation. setUp must run first.
 */
package net.brivomex.mobile.gl.g3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.brivomex.mobile.preferences.Preferences;
import net.brivomex.mobile.util.PlatformImplementation;

import org.junit.BeforeClass;
import org.junit.Test;

public class IsosurfaceTest {
    // An uneven grid, so a mix-up of axes, steps or sample order moves the surface.
    private static final float CX = 0.1f, CY = -0.3f, CZ = 0.2f, RADIUS = 1.5f;

    @BeforeClass
    public static void setUp() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
    }

    /** Data 4 - r^2 around (CX, CY, CZ), positive inside like a density; property x. */
    private static Isosurface3D.GridData grid() {
        Isosurface3D.GridData grid = new Isosurface3D.GridData();
        grid.nx = 10; grid.ny = 12; grid.nz = 14;
        grid.dx = 0.5; grid.dy = 0.4; grid.dz = 0.35;
        grid.xmin = -2.4; grid.ymin = -2.5; grid.zmin = -2.2;
        // Each max is min + (n - 1) * step, so the last sample sits on it: x spans -2.4 to 2.1, y
        // -2.5 to 1.9 and z -2.2 to 2.35, which holds the whole sphere.
        grid.xmax = grid.xmin + 9 * grid.dx; grid.ymax = grid.ymin + 11 * grid.dy; grid.zmax = grid.zmin + 13 * grid.dz;
        grid.flat_samples = new float[2][grid.nx * grid.ny * grid.nz];
        for (int k = 0; k < grid.nz; k++)
            for (int j = 0; j < grid.ny; j++)
                for (int i = 0; i < grid.nx; i++) {
                    double x = grid.xmin + i * grid.dx, y = grid.ymin + j * grid.dy, z = grid.zmin + k * grid.dz;
                    // x varies fastest, then y, then z; for example (i, j, k) = (1, 2, 3) gives 1
                    // + 10 * (2 + 12 * 3) = 381.
                    int index = i + grid.nx * (j + grid.ny * k);
                    grid.flat_samples[0][index] = (float) (4 - (x - CX) * (x - CX) - (y - CY) * (y - CY) - (z - CZ) * (z - CZ));
                    grid.flat_samples[1][index] = (float) x;
                }
        return grid;
    }

    @Test
    public void marchingCubesPutsTrianglesOnTheSphereWithOutwardNormals() {
        // Direct buffers in native order and no-op GL calls let the geometry be read back without
        // a GL context.
        Graphics3D g = new net.brivomex.mobile.gl.g3d.impl.gl.Graphics3D<Integer, Object>() {
            public ByteBuffer allocByteBuffer(int size) { return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()); }
            public Integer glGenBuffers() { return 0; }
            public void renderToScreen(Object context) { }
            public void endFrame() { }
        };
        g.beginFrame();
        // The cutoff 4 - 2.25 = 1.75 is met exactly where r = 1.5.
        g.fillIsosurface(Graphics3D.RED, grid(), 4 - RADIUS * RADIUS, false, 0, 0);

        ByteBuffer vertices = g.getBufferSet().getVertexBuffer();
        int count = vertices.position() / Graphics3D.BufferSet.VERTEX_DATA_SIZE;
        // Triangles are not indexed, so the count must be a multiple of three.
        assertTrue(count > 300 && count % 3 == 0);
        // The POV-Ray export reads as many vertices as there are indices.
        assertEquals(count, g.getBufferSet().getIndexBuffer().position());
        vertices.rewind();
        float[][] p = new float[count][];
        double area = 0;
        for (int v = 0; v < count; v++) {
            // Positions are shifted to the sphere centre so that r and the radial direction are
            // simple.
            float x = vertices.getFloat() - CX, y = vertices.getFloat() - CY, z = vertices.getFloat() - CZ;
            p[v] = new float[] { x, y, z };
            // Every third vertex closes a triangle, whose area is half the length of the cross
            // product of its two edges.
            if (v % 3 == 2) {
                float[] a = p[v - 2], b = p[v - 1];
                float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], wx = x - a[0], wy = y - a[1], wz = z - a[2];
                area += Math.sqrt(Math.pow(uy * wz - uz * wy, 2) + Math.pow(uz * wx - ux * wz, 2) + Math.pow(ux * wy - uy * wx, 2)) / 2;
            }
            float r = (float) Math.sqrt(x * x + y * y + z * z);
            assertEquals(RADIUS, r, 0.03);
            // The next three floats are the normal, dotted with the unit radial direction.
            float outward = (vertices.getFloat() * x + vertices.getFloat() * y + vertices.getFloat() * z) / r;
            assertTrue(outward > 0.95);
            // colour bytes R, G, B, A of RED, then the reflectivity
            assertEquals((byte) 0xFF, vertices.get());
            assertEquals(0, vertices.get());
            // Skips the last six bytes, which the test takes as the rest of the vertex: 12
            // position bytes, 12 normal bytes, then 8 more.
            vertices.position(vertices.position() + 6);
        }
        // a hole in the surface shows as missing area
        assertEquals(4 * Math.PI * RADIUS * RADIUS, area, 0.06 * area);
    }

    @Test
    public void mappedRangeIsThePropertyOverTheSurfaceAndColoursSpanIt() {
        Isosurface3D.GridData grid = grid();
        // The property equals x, so over the sphere it runs from CX - 1.5 = -1.4 to CX + 1.5 =
        // 1.6.
        Isosurface3D.calculateMappedPropertyRange(grid, 4 - RADIUS * RADIUS);
        assertEquals(CX - RADIUS, grid.getMinMappedValue(), 0.05);
        assertEquals(CX + RADIUS, grid.getMaxMappedValue(), 0.05);

        // -3 lies below the range -1..1 and still maps to RED, the colour of the low end.
        assertEquals(Graphics3D.RED, Isosurface3D.getMappedColix(-3, -1, 1, Preferences.propertyMapRGB));
        assertEquals(Graphics3D.BLUE, Isosurface3D.getMappedColix(1, -1, 1, Preferences.propertyMapRGB));
        assertEquals(Graphics3D.WHITE, Isosurface3D.getMappedColix(0, -1, 1, Preferences.propertyMapGradient));
    }

    @Test
    public void interpolationIsExactForLinearFields() {
        // The point falls inside cell (5, 4, 9) at fractions 0.46, 0.475 and 0.2, so neighbouring
        // samples on every axis are blended.
        Isosurface3D.GridData grid = grid();
        for (int k = 0; k < grid.nz; k++)
            for (int j = 0; j < grid.ny; j++)
                for (int i = 0; i < grid.nx; i++)
                    grid.flat_samples[0][i + grid.nx * (j + grid.ny * k)] = (float) (1 + 2 * i * grid.dx - 3 * j * grid.dy + 5 * k * grid.dz);
        // relative to the grid origin: (2.73, 1.79, 3.22)
        assertEquals(1 + 2 * 2.73 - 3 * 1.79 + 5 * 3.22, grid.fInterpData(0.33f, -0.71f, 1.02f), 1e-3);
        // The property array holds x, so interpolating it returns the x coordinate itself.
        assertEquals(0.33, grid.fInterpProperty(0.33f, -0.71f, 1.02f), 1e-4);
    }
}
