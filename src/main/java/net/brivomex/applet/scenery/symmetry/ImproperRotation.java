/*
 * Models an improper rotation: a reflection through the plane perpendicular to the axis at the
 * given point, then a turn of 2π/n about that axis. It reuses Rotation's axis ends and label
 * placement and adds a ring of plane vertices, made by rotating one start vertex step by step, and
 * a thin translucent disk around the point. transform refreshes the inherited axis and label
 * projections first and then rebuilds and projects the ring.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class ImproperRotation extends Rotation {
    private Coordinates projected_point = new Coordinates();
    /**
     * Both arrays have Reflection.NUM_PLANE_VERTICES entries; initializePlane replaces the
     * plane_coords entries with new objects each run, while the projected entries are reused as
     * output targets.
     */
    private Coordinates[] plane_coords = new Coordinates[Reflection.NUM_PLANE_VERTICES], projected_plane_coords = new Coordinates[Reflection.NUM_PLANE_VERTICES];

    public ImproperRotation(Coordinates point, Coordinates axis, int n) {
        super(point, axis, n);

        for (int i = 0; i < plane_coords.length; i++) {
            plane_coords[i] = new Coordinates();
            projected_plane_coords[i] = new Coordinates();
        }

        initializePlane();
    }

    private void initializePlane() {
        Coordinates offset = new Coordinates(0, 0, 0);
        // The offset gets 1 in the first component whose signed value equals the smallest absolute
        // value, else in z, and crossing it with the axis gives a direction perpendicular to the
        // axis. For axis (0,0,1) the minimum 0 matches x, so the offset is (1,0,0) and the cross
        // product is (0,1,0).
        double minimum = Math.min(Math.abs(axis.x), Math.min(Math.abs(axis.y), Math.abs(axis.z)));

        if (minimum == axis.x) {
            offset.x = 1;
        }
        else if (minimum == axis.y) {
            offset.y = 1;
        }
        else {
            offset.z = 1;
        }

        Coordinates start = new Coordinates();

        Coordinates.crossprod(axis, offset, start);
        start.unit();
        // Scales that direction to radius sizeFactor, which Rotation sets to 4 by default, and
        // moves it onto the rotation point to give the first vertex.
        Coordinates.mult(start, sizeFactor, start);
        Coordinates.add(start, point, start);

        // set the position for the name to the first vertex in the plane
        name_coords = start;

        // A 50-fold proper rotation about the same axis moves each vertex on by 2π/50, so the
        // vertices go once around the circle.
        ProperRotation operation = new ProperRotation(point, axis, plane_coords.length);

        Coordinates current = start;

        for (int i = 0; i < plane_coords.length; i++) {
            plane_coords[i] = current;

            current = operation.doOperation(current);
        }
    }

    /**
     * For point at the origin, axis (0,0,1), n=4 and p=(1,0,1), the reflection gives (1,0,-1) and
     * the quarter turn then gives (0,1,-1).
     */
    public Coordinates doOperation(Coordinates p) {
        Coordinates plane_coords = new Coordinates(p), coords = new Coordinates();

        // first translate so the point is at the origin
        Coordinates.subtract(plane_coords, point, plane_coords);

        // this is the reflection step of improper rotation
        double xUnit = axis.x / axis.length();
        double yUnit = axis.y / axis.length();
        double zUnit = axis.z / axis.length();

        Matrix4D reflection_matrix = new Matrix4D();

        reflection_matrix.identity();
        // For a unit vector, diagonal terms such as -x²+y²+z² equal 1-2x², so this matrix is I -
        // 2uuᵀ, the mirror through the plane whose normal is u.
        reflection_matrix.matrix[0][0] = -xUnit * xUnit + yUnit * yUnit + zUnit * zUnit;
        reflection_matrix.matrix[0][1] = -2 * xUnit * yUnit;
        reflection_matrix.matrix[0][2] = -2 * xUnit * zUnit;
        reflection_matrix.matrix[1][0] = reflection_matrix.matrix[0][1];
        reflection_matrix.matrix[1][1] = xUnit * xUnit - yUnit * yUnit + zUnit * zUnit;
        reflection_matrix.matrix[1][2] = -2 * yUnit * zUnit;
        reflection_matrix.matrix[2][0] = reflection_matrix.matrix[0][2];
        reflection_matrix.matrix[2][1] = reflection_matrix.matrix[1][2];
        reflection_matrix.matrix[2][2] = xUnit * xUnit + yUnit * yUnit - zUnit * zUnit;

        coords.x = plane_coords.x * reflection_matrix.matrix[0][0] + plane_coords.y * reflection_matrix.matrix[0][1] + plane_coords.z * reflection_matrix.matrix[0][2];
        coords.y = plane_coords.x * reflection_matrix.matrix[1][0] + plane_coords.y * reflection_matrix.matrix[1][1] + plane_coords.z * reflection_matrix.matrix[1][2];
        coords.z = plane_coords.x * reflection_matrix.matrix[2][0] + plane_coords.y * reflection_matrix.matrix[2][1] + plane_coords.z * reflection_matrix.matrix[2][2];

        double theta = 2 * Math.PI / n;
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);

        Matrix4D init_matrix = new Matrix4D();

        init_matrix.identity();

        // Axis-angle rotation matrix for 2π/n; it uses the axis components directly, which relies
        // on Rotation's constructor having made the axis unit length.
        init_matrix.matrix[0][0] = cos + (1 - cos) * axis.x * axis.x;
        init_matrix.matrix[0][1] = (1 - cos) * axis.x * axis.y - axis.z * sin;
        init_matrix.matrix[0][2] = (1 - cos) * axis.x * axis.z + axis.y * sin;
        init_matrix.matrix[1][0] = (1 - cos) * axis.x * axis.y + axis.z * sin;
        init_matrix.matrix[1][1] = cos + (1 - cos) * axis.y * axis.y;
        init_matrix.matrix[1][2] = (1 - cos) * axis.z * axis.y - axis.x * sin;
        init_matrix.matrix[2][0] = (1 - cos) * axis.x * axis.z - axis.y * sin;
        init_matrix.matrix[2][1] = (1 - cos) * axis.y * axis.z + sin * axis.x;
        init_matrix.matrix[2][2] = cos + (1 - cos) * axis.z * axis.z;

        Coordinates n_coords = new Coordinates();

        n_coords.x = coords.x * init_matrix.matrix[0][0] + coords.y * init_matrix.matrix[0][1] + coords.z * init_matrix.matrix[0][2];
        n_coords.y = coords.x * init_matrix.matrix[1][0] + coords.y * init_matrix.matrix[1][1] + coords.z * init_matrix.matrix[1][2];
        n_coords.z = coords.x * init_matrix.matrix[2][0] + coords.y * init_matrix.matrix[2][1] + coords.z * init_matrix.matrix[2][2];

        return Coordinates.add(n_coords, point, n_coords);
    }

    public String getName() {
        return "S" + n;
    }

    public void transform(final Perspective perspective) {
        // Rotation.transform updates scaleFactor and projects the axis ends and the label before
        // the plane is rebuilt.
        super.transform(perspective);

        // recompute the plane vertices before projecting them
        initializePlane();

        perspective.transform(point, projected_point);

        for (int i = 0; i < projected_plane_coords.length; i++) {
            perspective.transform(plane_coords[i], projected_plane_coords[i]);
        }
    }

    public void paint(Graphics3D g3d) {
        if (isVisible) {
            colix = -16744448;

            // Line width and scaleFactor are enlarged only for the inherited axis draw and divided
            // back afterwards, so the stored values stay the same from frame to frame.
            lineWidth *= 1.1;
            scaleFactor *= 1.5;

            super.paint(g3d);

            scaleFactor /= 1.5;
            lineWidth /= 1.1;

            // cylinder
            colix = Graphics3D.getColixTranslucent(-16744448, true, .7f);

            // Draws the mirror plane as a disk of diameter 2*sizeFactor, reaching 0.002 to each
            // side of point along the axis.
            g3d.fillCylinder(colix, colix, 0, (float)(sizeFactor * 2), (float)(point.x - axis.x * .002), (float)(point.y - axis.y * .002), (float)(point.z - axis.z * .002), (float)(point.x + axis.x * .002), (float)(point.y + axis.y * .002), (float)(point.z + axis.z * .002), true);
        }
    }
}
