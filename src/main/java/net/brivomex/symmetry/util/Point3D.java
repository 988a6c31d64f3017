package net.brivomex.symmetry.util;

import net.brivomex.mobile.util.StringUtil;

/**
 * The {@code Point3D} class represents a point in 3-dimensional Cartesian
 * space. It also functions as a vector.
 */
public class Point3D {

    public double x;
    public double y;
    public double z;

    /**
     * The fields are public and mutable, so this shared origin must not be modified in place.
     */
    public final static Point3D O = new Point3D(0, 0, 0);

    /**
     * Constructs a point using default (0, 0, 0) coordinates.
     */
    public Point3D() {
        x = 0;
        y = 0;
        z = 0;
    }

    /**
     * Constructs a point using specified coordinates.
     *
     * @param x X-coordinate value
     * @param y Y-coordinate value
     * @param z Z-coordinate value
     */
    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Constructs a point using the specified point.
     *
     * @param other The specified point
     */
    public Point3D(Point3D other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /**
     * Returns the length of this vector.
     */
    public double length() {
        return Math.sqrt(x*x + y*y + z*z);
    }

    /**
     * Converts this vector into a unit vector. Returns false if the vector
     * has zero length and was left unchanged.
     */
    public boolean unit() {
        double length = length();
        // A zero-length vector would divide to NaN coordinates, so it is left as is.
        if(length != 0) {
            x /= length;
            y /= length;
            z /= length;
            return true;
        }
        return false;
    }

    /**
     * Add another vector.
     */
    public Point3D add(Point3D other) {
        // add, sub and mult return new points and leave this one unchanged, unlike unit.
        return new Point3D(x+other.x, y+other.y, z+other.z);
    }

    /**
     * Subtract another vector.
     */
    public Point3D sub(Point3D other) {
        return new Point3D(x-other.x, y-other.y, z-other.z);
    }

    /**
     * Scale the vector by a factor.
     */
    public Point3D mult(double factor) {
        return new Point3D(factor*x, factor*y, factor*z);
    }

    /**
     * Returns the cross product of this vector with another vector.
     */
    public Point3D crossProd(Point3D other) {
        Point3D result = new Point3D();
        result.x = y*other.z - z*other.y;
        result.y = z*other.x - x*other.z;
        result.z = x*other.y - y*other.x;
        return result;
    }

    /**
     * Returns the dot product of this vector with another vector.
     */
    public double dotProd(Point3D other) {
        return x*other.x + y*other.y + z*other.z;
    }

    /**
     * Returns the distance between this point and another point.
     */
    public double distance(Point3D other) {
        return Math.sqrt(
            Math.pow(other.x-x, 2) + Math.pow(other.y-y, 2) +
            Math.pow(other.z-z, 2));
    }

    /**
     * Returns the angle between the given vector and this vector in radians.
     */
    public double angleBetween(Point3D other) {
        // If either vector has zero length the division gives NaN.
        return Math.acos(dotProd(other) / (length()*other.length()));
    }

    /**
     * Returns this point rotated about the given axis through the given
     * origin by the given angle in radians.
     */
    public Point3D rotate(Point3D origin, Point3D axis, double angle) {
        Point3D result = new Point3D();
        Matrix4D matrix = new Matrix4D();
        // The axis is copied so normalising it leaves the caller's axis unchanged.
        Point3D u = new Point3D(axis);
        u.unit();

        // Get this vector in reference to the origin
        Point3D pt = sub(origin);

        // The entries below form the standard axis-angle rotation matrix for unit axis u. For
        // example, rotating (1, 0, 0) about axis (0, 0, 1) through O by pi/2 gives (0, 1, 0).
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        // Only the upper-left 3x3 block is filled below and read afterwards.
        matrix.identity();

        // Build the matrix
        matrix.matrix[0][0] = cos + (1-cos) * (u.x) * (u.x);
        matrix.matrix[0][1] = (1-cos) * (u.x) * (u.y) - sin * (u.z);
        matrix.matrix[0][2] = (1-cos) * (u.x) * (u.z) + sin * (u.y);
        matrix.matrix[1][0] = (1-cos) * (u.x) * (u.y) + sin * (u.z);
        matrix.matrix[1][1] = cos + (1-cos) * (u.y) * (u.y);
        matrix.matrix[1][2] = (1-cos) * (u.z) * (u.y) - sin * (u.x);
        matrix.matrix[2][0] = (1-cos) * (u.x) * (u.z) - sin * (u.y);
        matrix.matrix[2][1] = (1-cos) * (u.y) * (u.z) + sin * (u.x);
        matrix.matrix[2][2] = cos + (1-cos) * (u.z) * (u.z);

        // Matrix multiplication
        result.x = (matrix.matrix[0][0] * pt.x) +
                   (matrix.matrix[0][1] * pt.y) + (matrix.matrix[0][2] * pt.z);
        result.y = (matrix.matrix[1][0] * pt.x) +
                   (matrix.matrix[1][1] * pt.y) + (matrix.matrix[1][2] * pt.z);
        result.z = (matrix.matrix[2][0] * pt.x) +
                   (matrix.matrix[2][1] * pt.y) + (matrix.matrix[2][2] * pt.z);

        // Put the origin back
        return result.add(origin);
    }

    /**
     * Returns this vector as a string.
     */
    @Override
    public String toString() {
        return StringUtil.getInstance().format("(%f, %f, %f)", x, y, z);
    }

    /**
     * Determine whether this point is the same as another point.
     */
    public boolean equals(Object s) {
        // Points closer than 1e-5 count as equal, so equality is not transitive.
        if(s instanceof Point3D)
            return distance((Point3D)s) < 0.00001;
        return false;
    }

    /**
     * Returns the point closest to p in the plane that passes through
     * the point normal and is perpendicular to dir.
     */
    public static Point3D closestPointInPlane(
            Point3D p, Point3D normal, Point3D dir) {
        //d = -[n_{x}a_{x}+n_{y}a_{y}+n_{z}a_{z}+d]/[n_{x}u_{x}+n_{y}u_{y}+n_{z}u_{z}]
        double localD = -(normal.x*dir.x + normal.y*dir.y + normal.z*dir.z);
        // Dividing by the squared length means dir need not be a unit vector. For example, p = (1,
        // 2, 3), normal = (0, 0, 0) and dir = (0, 0, 2) give x = -6/4 = -1.5 and the point (1, 2,
        // 0).
        double denominator = dir.x*dir.x + dir.y*dir.y + dir.z*dir.z;
        double numerator = p.x*dir.x + p.y*dir.y + p.z*dir.z + localD;
        double x = -numerator / denominator;

        return new Point3D(
            (p.x + x*dir.x),
            (p.y + x*dir.y),
            (p.z + x*dir.z));
    }

    /**
     * Returns the point closest to p on the axis through origin in
     * direction dir.
     */
    public static Point3D closestPointOnAxis(Point3D p,
            Point3D origin, Point3D dir) {
        // The copy keeps dir unchanged. A zero dir stays zero, so the result is origin itself.
        Point3D vec = new Point3D(dir.x, dir.y, dir.z);
        vec.unit();
        Point3D d = p.sub(origin);
        // This is the signed distance along the axis, negative for points behind origin.
        double distance = d.dotProd(vec);

        Point3D dv = vec.mult(distance);
        return origin.add(dv);
    }
}
