/*
 * Models a mirror plane through a point with a unit normal: doOperation reflects coordinates
 * through it, paint draws it as a thin translucent disk, and paintLabel writes a sigma beside the
 * first plane vertex. The plane vertices are a ring of NUM_PLANE_VERTICES points made by rotating
 * a start vertex about the normal. transform rebuilds and projects them each time, so paintLabel
 * relies on transform having run.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class Reflection extends Element {
    public static final int NUM_PLANE_VERTICES = 50;
    public static final double PLANE_THICKNESS = .002;
    private Coordinates point, projected_point, normal, name_coords, projected_name_coords;
    private Coordinates[] plane_coords, projected_plane_coords;

    public Reflection(Coordinates point, Coordinates normal) {
        this.point = new Coordinates(point);
        projected_point = new Coordinates();

        this.normal = new Coordinates(normal);
        // Normalising here lets the plane ring and the disk thickness in paint treat normal as a
        // unit direction.
        this.normal.unit();

        plane_coords = new Coordinates[NUM_PLANE_VERTICES];
        projected_plane_coords = new Coordinates[NUM_PLANE_VERTICES];

        for (int i = 0; i < plane_coords.length; i++) {
            plane_coords[i] = new Coordinates();
            projected_plane_coords[i] = new Coordinates();
        }

        name_coords = new Coordinates();
        projected_name_coords = new Coordinates();

        initializePlaneAndName();
    }

    /**
     * The radius is sizeFactor, which Element leaves at 0 until setSizeFactor is called, so until
     * then every vertex sits on point. Setting the size does not rebuild the ring; the next
     * transform does.
     */
    private void initializePlaneAndName() {
        Coordinates offset = new Coordinates(0, 0, 0);
        // Picks a helper axis for the cross product; for normal (0,0,1) the offset is (1,0,0) and
        // the start direction is (0,1,0).
        double minimum = Math.min(Math.abs(normal.x), Math.min(Math.abs(normal.y), Math.abs(normal.z)));

        if (minimum == normal.x) {
            offset.x = 1;
        }
        else if (minimum == normal.y) {
            offset.y = 1;
        }
        else {
            offset.z = 1;
        }

        Coordinates start = new Coordinates();

        Coordinates.crossprod(normal, offset, start);
        start.unit();
        Coordinates.mult(start, sizeFactor, start);
        Coordinates.add(start, point, start);

        // set the position for the name to the first vertex in the plane
        name_coords = start;

        // Each step turns by 2π/50 about the normal, so the 50 vertices trace one full circle.
        ProperRotation operation = new ProperRotation(point, normal, plane_coords.length);

        Coordinates current = start;

        for (int i = 0; i < plane_coords.length; i++) {
            plane_coords[i] = current;

            current = operation.doOperation(current);
        }
    }

    /**
     * Reflects p as p - 2((p - point)·u)u, built as the matrix I - 2uuᵀ; with point at the origin
     * and normal (0,0,1), (1,2,3) maps to (1,2,-3). The input is copied first and left unchanged.
     */
    public Coordinates doOperation(Coordinates p) {
        Coordinates coords = new Coordinates(p), result = new Coordinates();

        Coordinates.subtract(coords, point, coords);

        double xUnit = normal.x / normal.length();
        double yUnit = normal.y / normal.length();
        double zUnit = normal.z / normal.length();

        Matrix4D matrix = new Matrix4D();

        matrix.identity();
        matrix.matrix[0][0] = -xUnit * xUnit + yUnit * yUnit + zUnit * zUnit;
        matrix.matrix[0][1] = -2 * xUnit * yUnit;
        matrix.matrix[0][2] = -2 * xUnit * zUnit;
        matrix.matrix[1][0] = matrix.matrix[0][1];
        matrix.matrix[1][1] = xUnit * xUnit - yUnit * yUnit + zUnit * zUnit;
        matrix.matrix[1][2] = -2 * yUnit * zUnit;
        matrix.matrix[2][0] = matrix.matrix[0][2];
        matrix.matrix[2][1] = matrix.matrix[1][2];
        matrix.matrix[2][2] = xUnit * xUnit + yUnit * yUnit - zUnit * zUnit;

        result.x = coords.x * matrix.matrix[0][0] + coords.y * matrix.matrix[0][1] + coords.z * matrix.matrix[0][2];
        result.y = coords.x * matrix.matrix[1][0] + coords.y * matrix.matrix[1][1] + coords.z * matrix.matrix[1][2];
        result.z = coords.x * matrix.matrix[2][0] + coords.y * matrix.matrix[2][1] + coords.z * matrix.matrix[2][2];

        return Coordinates.add(result, point, result);
    }

    public Coordinates getPoint() {
        return point;
    }

    public Coordinates getNormal() {
        return normal;
    }

    public void transform(Perspective perspective) {
        // The centre projection feeds getProjectedCentroid; the ring and name position are rebuilt
        // before they are projected, so they follow the current sizeFactor.
        perspective.transform(point, projected_point);

        // recompute the plane vertices and name position before projecting them
        initializePlaneAndName();

        for (int i = 0; i < projected_plane_coords.length; i++) {
            perspective.transform(plane_coords[i], projected_plane_coords[i]);
        }

        perspective.transform(name_coords, projected_name_coords);
    }

    public Coordinates getCentroid() {
        return centroid = point;
    }

    public Coordinates getProjectedCentroid() {
        return projectedCentroid = projected_point;
    }

    public void paint(Graphics3D g3d)
    {
        if(isVisible)
        {
            colix = Graphics3D.getColixTranslucent(0xFF00FFFF, true, .7f);

            // A disk of diameter 2*sizeFactor centred on point, PLANE_THICKNESS to each side along
            // the normal; its colour is set again on each visible paint.
            g3d.fillCylinder(colix, colix, 0, (float)(sizeFactor * 2), (float)(point.x - normal.x * PLANE_THICKNESS), (float)(point.y - normal.y * PLANE_THICKNESS), (float)(point.z - normal.z * PLANE_THICKNESS), (float)(point.x + normal.x * PLANE_THICKNESS), (float)(point.y + normal.y * PLANE_THICKNESS), (float)(point.z + normal.z * PLANE_THICKNESS), true);
        }
    }

    public void paintLabel(Graphics2D<?> g2d)
    {
		Preferences preferences = Preferences.getInstance();
		int textColor = preferences.backgroundColor == Color.BLACK ? Graphics3D.WHITE : Graphics3D.BLACK;

        // projected_plane_coords[0] is the projection of the start vertex, the same world point as
        // name_coords; the text sits 15 pixels above it.
        if (isVisible)
            g2d.drawStringAtPoint("\u03c3", (float)projected_plane_coords[0].x, (float)projected_plane_coords[0].y - 15, true, false, textColor);
    }

    public int getDegree() {
        return 1;
    }

    public String getName() {
        return "sigma";
    }
}
