/*
 * Models a proper rotation Cn: points turn by 2π/n about an axis through a point, and the axis is
 * painted as a cylinder by Rotation.paint. An n of C_INFINITY marks an infinite-fold axis, whose
 * operation leaves points where they are.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;
import net.brivomex.mobile.gl.g3d.Graphics3D;

public class ProperRotation extends Rotation {
    public static final int C_INFINITY = -1;

    public ProperRotation(Coordinates point, Coordinates axis, int n) {
        super(point, axis, n);

        // The infinite-fold axis gets distance 0 in place of Element's default.
        if (n == C_INFINITY) {
            distance = 0;
        }
    }

    public Coordinates doOperation(Coordinates p) {
        if (n == C_INFINITY) {
            // In the infinite-fold case the same object is returned, not a copy.
            return p;
        }

        Coordinates coords = new Coordinates(p), result = new Coordinates();

        // first translate so the point is at the origin
        Coordinates.subtract(coords, point, coords);

        double theta = 2 * Math.PI / n;
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);

        Matrix4D matrix = new Matrix4D();

        matrix.identity();

        // Axis-angle rotation matrix for 2π/n using the unit axis from Rotation; with point at the
        // origin, axis (0,0,1) and n=2, p (1,0,0) maps to (-1,0,0).
        matrix.matrix[0][0] = cos + (1 - cos) * axis.x * axis.x;
        matrix.matrix[0][1] = (1 - cos) * axis.x * axis.y - axis.z * sin;
        matrix.matrix[0][2] = (1 - cos) * axis.x * axis.z + axis.y * sin;
        matrix.matrix[1][0] = (1 - cos) * axis.x * axis.y + axis.z * sin;
        matrix.matrix[1][1] = cos + (1 - cos) * axis.y * axis.y;
        matrix.matrix[1][2] = (1 - cos) * axis.z * axis.y - axis.x * sin;
        matrix.matrix[2][0] = (1 - cos) * axis.x * axis.z - axis.y * sin;
        matrix.matrix[2][1] = (1 - cos) * axis.y * axis.z + sin * axis.x;
        matrix.matrix[2][2] = cos + (1 - cos) * axis.z * axis.z;

        result.x = coords.x * matrix.matrix[0][0] + coords.y * matrix.matrix[0][1] + coords.z * matrix.matrix[0][2];
        result.y = coords.x * matrix.matrix[1][0] + coords.y * matrix.matrix[1][1] + coords.z * matrix.matrix[1][2];
        result.z = coords.x * matrix.matrix[2][0] + coords.y * matrix.matrix[2][1] + coords.z * matrix.matrix[2][2];

        return Coordinates.add(result, point, result);
    }

    public String getName() {
        if (n == C_INFINITY) {
            return "C\u221e";
        }
        else {
            return "C" + n;
        }
    }

    public void paint(final Graphics3D g3d)
    {
		if(isVisible)
		{
            // The colour is set before super.paint because Rotation.paint draws with the current
            // colix.
            colix = 0xFF0000FF;
			super.paint(g3d);
		}
    }
}
