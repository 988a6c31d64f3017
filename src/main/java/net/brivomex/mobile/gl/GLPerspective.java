/*
 * Perspective camera that turns points into viewport pixels with an OpenGL-style pipeline, and
 * back again. frustumProjection fills the projection matrix. initTransformation combines it with
 * the inherited model-view transformation into mvpMatrix and keeps its inverse in step. transform
 * divides by w, maps to width and height with y flipped, and maps depth into the zNear..zFar
 * viewport range; inverseTransform undoes those steps. The two getters copy matrices out as
 * floats.
 */
package net.brivomex.mobile.gl;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.perspective.FrustumPerspective;
import net.brivomex.applet.j3d.transformation.Transformation;

public class GLPerspective extends FrustumPerspective {

    /**
     * Transient, so these are left out of Java serialization; mvpInverseMatrix must be recomputed
     * whenever either other matrix changes.
     */
    private transient Transformation projectionMatrix = new Transformation();
    private transient Transformation mvpMatrix = new Transformation();
    private transient Transformation mvpInverseMatrix = new Transformation();
    /**
     * Viewport depth range used only in the depth mapping; both stay 0 in the default constructor
     * until setViewportDepth is called.
     */
    private transient double zNear, zFar;

    public GLPerspective() {
        initTransformation();
    }

    public GLPerspective(Coordinates from, Coordinates at, Coordinates up, Coordinates lowerLeft, Coordinates topRight,
                         int i, int j, double zNear, double zFar) {
        super(from, at, up, lowerLeft, topRight, i, j);
        setViewportDepth(zNear, zFar);
        initTransformation();
    }

    @Override
    protected void initTransformation() {
        super.initTransformation();

        // mvpMatrix is still null when called from the superclass constructor
        Transformation mv = transformation;
        if (mvpMatrix != null) {
            mvpMatrix.initTransformation(mv);
            mvpMatrix.mult(projectionMatrix);
            // The inverse is rebuilt on every call so inverseTransform stays consistent with
            // transform.
            mvpInverseMatrix.initTransformation(mvpMatrix);
            mvpInverseMatrix.invert();
        }
    }

    @Override
    public double transform(Coordinates coords, Coordinates result) {
        // After the divide, NDC x of -1 maps to 0 and +1 to width, and NDC y of +1 ends at 0 (top)
        // after the flip; if w is not positive, result is left undivided.
        double w = mvpMatrix.transform(coords, result);
        if (w > 0) {
            result.x /= w;
            result.y /= w;
            result.z /= w;
        }
        // map normalized device coordinates to the viewport, flipping y
        result.x = width / 2. * (result.x + 1);
        result.y = height / 2. * (result.y + 1);
        result.y = height - result.y;
        // NDC z of -1 gives zNear and +1 gives zFar.
        result.z = (zFar - zNear) / 2. * result.z + (zFar + zNear) / 2.;
        // Width divided by w, so with width 800 and w 2 this returns 400.
        return width / w;
    }

    @Override
    public void inverseTransform(Coordinates coords, Coordinates result) {
        // Works on the inherited tempCoord so the caller's coords are not modified.
        tempCoord.x = coords.x;
        tempCoord.y = height - coords.y;
        tempCoord.z = coords.z;
        // map viewport coordinates back to normalized device coordinates
        tempCoord.x = (2 * tempCoord.x) / width - 1.;
        tempCoord.y = (2 * tempCoord.y) / height - 1.;
        tempCoord.z = (2 * tempCoord.z - (zFar + zNear)) / (zFar - zNear);
        double w = mvpInverseMatrix.transform(tempCoord, result);
        if (w > 0) {
            result.x /= w;
            result.y /= w;
            result.z /= w;
        }
    }

    public void setViewportDepth(double zNear, double zFar) {
        // Matrices are not rebuilt, since these values only affect the depth mapping.
        this.zNear = zNear;
        this.zFar = zFar;
    }

    /**
     * These zNear and zFar shadow the fields and shape only the projection; the viewport depth
     * range is unchanged. With left -1, right 1 and zNear 1, entry [0][0] is 2*1/2 = 1.
     */
    public void frustumProjection(double left, double right, double bottom, double top, double zNear, double zFar) {
        double deltaX = right - left;
        double deltaY = top - bottom;
        double deltaZ = zFar - zNear;

        projectionMatrix.identity();
        projectionMatrix.matrix[0][0] = 2 * zNear / deltaX;
        projectionMatrix.matrix[1][1] = 2 * zNear / deltaY;

        projectionMatrix.matrix[2][2] = -(zFar + zNear) / deltaZ;
        projectionMatrix.matrix[3][3] = 0;

        projectionMatrix.matrix[0][2] = (right + left) / deltaX;
        projectionMatrix.matrix[1][2] = (top + bottom) / deltaY;
        // Makes the output w equal to minus the input z, which transform divides by.
        projectionMatrix.matrix[3][2] = -1;
        projectionMatrix.matrix[2][3] = -2 * zFar * zNear / deltaZ;
        // Without this call the new projection would not reach mvpMatrix or its inverse.
        initTransformation();
    }

    // writes the matrix in column-major order
    public void getModelViewMatrix(float[] mvMatrix) {
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // The array needs at least 16 entries; index 1 receives matrix[1][0].
                mvMatrix[pos++] = (float) transformation.matrix[j][i];
            }
        }
    }

    // writes the matrix in column-major order
    public void getModelViewProjectionMatrix(float[] mvpMatrix) {
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Values are narrowed from double to float.
                mvpMatrix[pos++] = (float) this.mvpMatrix.matrix[j][i];
            }
        }
    }
}
