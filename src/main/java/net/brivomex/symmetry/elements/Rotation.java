package net.brivomex.symmetry.elements;

import java.math.BigInteger;

import net.brivomex.symmetry.Symmetry;
import net.brivomex.symmetry.util.Point3D;

public abstract class Rotation extends Element {
    protected int n;
    protected Point3D point, axis;

    public Rotation(Point3D point, Point3D axis, int n) {
        this.n = n;
        this.point = new Point3D(point);
        this.axis = new Point3D(axis);
        this.axis.unit();
    }

    public int getDegree() {
        return n;
    }

    public Point3D getPoint() {
        return point;
    }

    public Point3D getAxis() {
        return axis;
    }

    /**
     * Only the powers k with gcd(k, n) = 1 are not powers of a lower axis on the same line: C6
     * counts C6 and C6^5 ("2C6"), while C6^2 and C6^3 are the C3 and C2. At least 1 (C2, C∞).
     */
    public int getNumUniqueOperations() {
        int count = 0;
        for (int k = 1; k < n; k++)
            if (BigInteger.valueOf(k).gcd(BigInteger.valueOf(n)).intValue() == 1)
                count++;
        return Math.max(count, 1);
    }

    /**
     * The same kind and degree about the same line through the same point; opposite axes count as
     * one, as do axes within the angle Symmetry allows an element's direction to deviate.
     */
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        Rotation other = (Rotation) o;
        return n == other.n && point.equals(other.point)
                && 1 - Math.abs(axis.dotProd(other.axis)) < Symmetry.DOT_TOLERANCE;
    }

    public String toString() {
        return getName() + " towards " + axis;
    }
}
