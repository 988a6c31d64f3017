package net.brivomex.mobile.gl.g3d;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.brivomex.mobile.preferences.Preferences;

abstract public class Isosurface3D
{
    /**
     * Corner c of a cell lies at offset (c & 1, (c >> 1) & 1, (c >> 2) & 1) from its lower corner.
     * Edge e joins corners EDGE_CORNERS[e][0] and EDGE_CORNERS[e][1].
     */
    private static final int[][] EDGE_CORNERS = new int[12][];

    /**
     * Per cell case (bit c set when corner c lies above the isovalue), the crossed edges, three
     * per triangle.
     */
    private static final int[][] TRIANGLES = new int[256][];

    static {
        int[][] edgeOf = new int[8][8];
        int edge = 0;
        for (int c = 0; c < 8; c++)
            for (int bit = 1; bit < 8; bit <<= 1)
                if ((c & bit) == 0) {
                    EDGE_CORNERS[edge] = new int[] { c, c | bit };
                    edgeOf[c][c | bit] = edgeOf[c | bit][c] = edge++;
                }

        int[] next = new int[12];
        for (int cube = 0; cube < 256; cube++) {
            // On each face, walked counterclockwise seen from outside, a contour segment runs from
            // the edge where the walk leaves the corners above the isovalue back to the edge where
            // it entered them. Diagonal corners above the isovalue are cut off one by one; the
            // rule depends on the face alone, so neighbouring cells agree and the surface is closed.
            Arrays.fill(next, -1);
            for (int axis = 0; axis < 3; axis++)
                for (int side = 0; side < 2; side++) {
                    int u = 1 << ((axis + 1) % 3), v = 1 << ((axis + 2) % 3), base = side << axis;
                    int[] ring = side == 1 ? new int[] { base, base | u, base | u | v, base | v }
                                           : new int[] { base, base | v, base | u | v, base | u };
                    for (int k = 0; k < 4; k++) {
                        if (!isAbove(cube, ring[k]) || isAbove(cube, ring[(k + 1) % 4]))
                            continue;
                        int j = k;
                        while (isAbove(cube, ring[(j + 3) % 4]))
                            j = (j + 3) % 4;
                        next[edgeOf[ring[k]][ring[(k + 1) % 4]]] = edgeOf[ring[(j + 3) % 4]][ring[j]];
                    }
                }

            // Each closed contour is split into a fan of triangles.
            ArrayList<Integer> triangles = new ArrayList<Integer>();
            boolean[] used = new boolean[12];
            for (int start = 0; start < 12; start++) {
                if (next[start] < 0 || used[start])
                    continue;
                ArrayList<Integer> loop = new ArrayList<Integer>();
                for (int e = start; !used[e]; e = next[e]) {
                    used[e] = true;
                    loop.add(e);
                }
                for (int i = 1; i + 1 < loop.size(); i++) {
                    triangles.add(loop.get(0));
                    triangles.add(loop.get(i + 1));
                    triangles.add(loop.get(i));
                }
            }
            TRIANGLES[cube] = new int[triangles.size()];
            for (int i = 0; i < triangles.size(); i++)
                TRIANGLES[cube][i] = triangles.get(i);
        }
    }

    private static boolean isAbove(int cube, int corner) {
        return ((cube >> corner) & 1) != 0;
    }

    abstract public void draw(int colix,
                              float reflectivity,
                              GridData grid,
                              float isovalue,
                              boolean isPropertyMapping,
                              float propertyDataMin,
                              float propertyDataMax,
                              Graphics3D.BufferSet bufferSet);

    /**
     * Writes three vertices of its own per triangle and indexes them in order, so the index count
     * equals the vertex count. Normals come from the grid gradient and point away from the values
     * beyond the isovalue (lower values for a positive isovalue, higher ones for a negative one).
     */
    protected void vMarchingCubes(int colix,
                                  float reflectivity,
                                  GridData grid,
                                  float isovalue,
                                  boolean isPropertyMapping,
                                  float propertyDataMin,
                                  float propertyDataMax,
                                  Graphics3D.BufferSet bufferSet) {
        final int propertyColoringScheme = Preferences.getInstance().mappedPropertyColoringScheme;
        final float normalSign = isovalue < 0 ? 1 : -1;
        final float[] cornerValues = new float[8];
        final float[] normal = new float[3];

        for (int k = 0; k < grid.getNz() - 1; k++)
            for (int j = 0; j < grid.getNy() - 1; j++)
                for (int i = 0; i < grid.getNx() - 1; i++) {
                    int cube = 0;
                    for (int c = 0; c < 8; c++) {
                        cornerValues[c] = grid.fSampleData(i + (c & 1), j + ((c >> 1) & 1), k + ((c >> 2) & 1));
                        if (cornerValues[c] > isovalue)
                            cube |= 1 << c;
                    }
                    int[] triangles = TRIANGLES[cube];
                    if (triangles.length == 0)
                        continue;

                    // Fetched after ensureCapacity, because that call may switch to a new buffer pair.
                    bufferSet.ensureCapacity(triangles.length);
                    final ByteBuffer vertexBuffer = bufferSet.getVertexBuffer();
                    final ShortBuffer indexBuffer = bufferSet.getIndexBuffer();
                    int index = vertexBuffer.position() / Graphics3D.BufferSet.VERTEX_DATA_SIZE;

                    for (int edge : triangles) {
                        int c0 = EDGE_CORNERS[edge][0];
                        int c1 = EDGE_CORNERS[edge][1];
                        float f = (isovalue - cornerValues[c0]) / (cornerValues[c1] - cornerValues[c0]);
                        int i0 = i + (c0 & 1), j0 = j + ((c0 >> 1) & 1), k0 = k + ((c0 >> 2) & 1);
                        int i1 = i + (c1 & 1), j1 = j + ((c1 >> 1) & 1), k1 = k + ((c1 >> 2) & 1);

                        vertexBuffer.putFloat((float) (grid.getXMin() + (i0 + f * (i1 - i0)) * grid.getDx()));
                        vertexBuffer.putFloat((float) (grid.getYMin() + (j0 + f * (j1 - j0)) * grid.getDy()));
                        vertexBuffer.putFloat((float) (grid.getZMin() + (k0 + f * (k1 - k0)) * grid.getDz()));

                        normal[0] = slope(grid, i0, j0, k0, 1, 0, 0, f, i1, j1, k1) / (float) grid.getDx();
                        normal[1] = slope(grid, i0, j0, k0, 0, 1, 0, f, i1, j1, k1) / (float) grid.getDy();
                        normal[2] = slope(grid, i0, j0, k0, 0, 0, 1, f, i1, j1, k1) / (float) grid.getDz();
                        float length = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
                        for (int n = 0; n < 3; n++)
                            vertexBuffer.putFloat(length > 0 ? normalSign * normal[n] / length : 0);

                        if (isPropertyMapping) {
                            float property = grid.fSampleProperty(i0, j0, k0) + f * (grid.fSampleProperty(i1, j1, k1) - grid.fSampleProperty(i0, j0, k0));
                            Graphics3D.BufferSet.putColix(vertexBuffer, getMappedColix(property, propertyDataMin, propertyDataMax, propertyColoringScheme) & colix);
                        } else
                            Graphics3D.BufferSet.putColix(vertexBuffer, colix);

                        vertexBuffer.putFloat(reflectivity);
                        indexBuffer.put((short) index++);
                    }
                }
    }

    /**
     * The grid's slope along (di, dj, dk), taken at the two ends of a cell edge and mixed by f.
     */
    private static float slope(GridData grid, int i0, int j0, int k0, int di, int dj, int dk, float f, int i1, int j1, int k1) {
        float s0 = slopeAt(grid, i0, j0, k0, di, dj, dk);
        return s0 + f * (slopeAt(grid, i1, j1, k1, di, dj, dk) - s0);
    }

    /**
     * Central difference inside the grid, one-sided on its faces, per grid step.
     */
    private static float slopeAt(GridData grid, int i, int j, int k, int di, int dj, int dk) {
        int position = di * i + dj * j + dk * k;
        int size = di * grid.getNx() + dj * grid.getNy() + dk * grid.getNz();
        int below = position > 0 ? 1 : 0;
        int above = position < size - 1 ? 1 : 0;
        return (grid.fSampleData(i + di * above, j + dj * above, k + dk * above)
                - grid.fSampleData(i - di * below, j - dj * below, k - dk * below)) / (below + above);
    }

    /**
     * Colours p by its place between min and max, clamped to that range. propertyMapRGB runs the
     * hue from red at min to blue at max; propertyMapGradient blends red to white at the middle to
     * blue. The colour is opaque.
     */
    public static int getMappedColix(float p, float min, float max, int scheme) {
        float t = max > min ? Math.max(0, Math.min(1, (p - min) / (max - min))) : 0.5f;
        if (scheme == Preferences.propertyMapGradient)
            return t < 0.5f ? Graphics3D.getColixRGBA(1, 2 * t, 2 * t, 1)
                            : Graphics3D.getColixRGBA(2 - 2 * t, 2 - 2 * t, 1, 1);
        return Graphics3D.getColixHSB(t * 2 / 3f, 1, 1);
    }

    /**
     * Sets the grid's mapped value range to the property met where the surface at isovalue
     * crosses the grid edges, the points vMarchingCubes places its vertices on. Without such
     * points, or without a mapped property, the range is 0 to 0.
     */
    public static void calculateMappedPropertyRange(GridData grid, float isovalue) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        if (grid.hasMappedProperty())
            for (int k = 0; k < grid.getNz(); k++)
                for (int j = 0; j < grid.getNy(); j++)
                    for (int i = 0; i < grid.getNx(); i++)
                        for (int axis = 0; axis < 3; axis++) {
                            int i1 = i + (axis == 0 ? 1 : 0), j1 = j + (axis == 1 ? 1 : 0), k1 = k + (axis == 2 ? 1 : 0);
                            if (i1 == grid.getNx() || j1 == grid.getNy() || k1 == grid.getNz())
                                continue;
                            float value0 = grid.fSampleData(i, j, k);
                            float value1 = grid.fSampleData(i1, j1, k1);
                            if ((value0 > isovalue) == (value1 > isovalue))
                                continue;
                            float f = (isovalue - value0) / (value1 - value0);
                            float property = grid.fSampleProperty(i, j, k) + f * (grid.fSampleProperty(i1, j1, k1) - grid.fSampleProperty(i, j, k));
                            min = Math.min(min, property);
                            max = Math.max(max, property);
                        }
        grid.minMappedValue = min <= max ? min : 0;
        grid.maxMappedValue = min <= max ? max : 0;
    }

    /**
     * Samples on a regular grid in world coordinates. flat_samples[0] holds the data the surface
     * is drawn from and flat_samples[1] the mapped property, both with x fastest, then y, then z:
     * point (i, j, k) sits at i + nx * (j + ny * k) and at (xmin + i*dx, ymin + j*dy, zmin + k*dz).
     */
    public static class GridData {
        public int nx, ny, nz;
        public double xmin, ymin, zmin, xmax, ymax, zmax;
        public double dx, dy, dz;
        public float[][] flat_samples;
        private float minMappedValue, maxMappedValue;

        public int getNx() { return nx; }
        public int getNy() { return ny; }
        public int getNz() { return nz; }
        public double getXMin() { return xmin; }
        public double getYMin() { return ymin; }
        public double getZMin() { return zmin; }
        public double getXMax() { return xmax; }
        public double getYMax() { return ymax; }
        public double getZMax() { return zmax; }
        public double getDx() { return dx; }
        public double getDy() { return dy; }
        public double getDz() { return dz; }

        public float fSampleData(int i, int j, int k) {
            return flat_samples[0][i + nx * (j + ny * k)];
        }

        public float fSampleProperty(int i, int j, int k) {
            return flat_samples[1][i + nx * (j + ny * k)];
        }

        public float fInterpData(float x, float y, float z) {
            return interpolate(flat_samples[0], x, y, z);
        }

        public float fInterpProperty(float x, float y, float z) {
            return interpolate(flat_samples[1], x, y, z);
        }

        public float getMinMappedValue() { return minMappedValue; }
        public float getMaxMappedValue() { return maxMappedValue; }

        public boolean hasMappedProperty() {
            return flat_samples != null && flat_samples.length > 1;
        }

        /**
         * Trilinear interpolation; points outside the grid take the value at the nearest face.
         */
        private float interpolate(float[] samples, float x, float y, float z) {
            float fx = Math.max(0, Math.min(nx - 1, (float) ((x - xmin) / dx)));
            float fy = Math.max(0, Math.min(ny - 1, (float) ((y - ymin) / dy)));
            float fz = Math.max(0, Math.min(nz - 1, (float) ((z - zmin) / dz)));
            int i = Math.min((int) fx, nx - 2), j = Math.min((int) fy, ny - 2), k = Math.min((int) fz, nz - 2);
            float tx = fx - i, ty = fy - j, tz = fz - k;
            float sum = 0;
            for (int c = 0; c < 8; c++) {
                int ci = c & 1, cj = (c >> 1) & 1, ck = (c >> 2) & 1;
                sum += samples[(i + ci) + nx * ((j + cj) + ny * (k + ck))]
                        * (ci == 1 ? tx : 1 - tx) * (cj == 1 ? ty : 1 - ty) * (ck == 1 ? tz : 1 - tz);
            }
            return sum;
        }
    }
}
