/*
 * Rotates points about an axis through a pivot: initRotation stores the pivot and fills the
 * inherited matrix from the axis and angle, and transform moves each point to pivot-relative form,
 * multiplies, then moves it back.
 */
package net.brivomex.applet.j3d.transformation;

import net.brivomex.applet.j3d.Coordinates;

//Rotation stores a transformation that performs a rotation about the specified axis
//that passes through the specified point, and the rotation is in the negative direction.

public class Rotation extends Transformation {
   /**
    * Pivot point on the axis, applied in transform rather than stored in the matrix.
    */
   private double x, y, z;
   private static Coordinates tempCoord = new Coordinates();

   public Rotation(double _x, double _y, double _z, 
            double _u, double _v, double _w, double angle) {
      initRotation(_x, _y, _z, _u, _v, _w, angle);
   }

   public void initRotation(double _x, double _y, double _z, 
            double _u, double _v, double _w, double angle) {
      x = _x;
      y = _y; 
      z = _z;
      double sinT = Math.sin(angle);
      double cosT = Math.cos(angle);
      double dcos = 1.0 - cosT;
      double vv_dcos = _v * _v * dcos;
      double ww_dcos = _w * _w * dcos;
      double uv_dcos = _u * _v * dcos;
      double uw_dcos = _u * _w * dcos;
      double vw_dcos = _v * _w * dcos;
      double usin = _u * sinT;
      double vsin = _v * sinT;
      double wsin = _w * sinT;

      // These terms form a pure rotation only when (_u, _v, _w) has unit length. Example: axis
      // (0,0,1) with angle pi/2 gives matrix[0][1] = 1 and matrix[1][0] = -1, so (1,0,0) maps to
      // (0,-1,0).
      matrix[0][0] = _u * _u * dcos + cosT;
      matrix[1][0] = uv_dcos - wsin;
      matrix[2][0] = uw_dcos + vsin;
      matrix[3][0] = 0;
      matrix[0][1] = uv_dcos + wsin;
      matrix[1][1] = vv_dcos + cosT;
      matrix[2][1] = vw_dcos - usin;
      matrix[3][1] = 0;
      matrix[0][2] = uw_dcos - vsin;
      matrix[1][2] = vw_dcos + usin;
      matrix[2][2] = ww_dcos + cosT;
      matrix[3][2] = 0;
      matrix[0][3] = 0;
      matrix[1][3] = 0;
      matrix[2][3] = 0;
      matrix[3][3] = 1;
   }

   public double transform(Coordinates input, Coordinates output) {
      // The input is copied into the shared scratch point before output is written, so input and
      // output may be the same object.
      tempCoord.x = input.x - x;
      tempCoord.y = input.y - y;
      tempCoord.z = input.z - z;
      super.transform(tempCoord, output);
      output.x += x;
      output.y += y;
      output.z += z;
      return 0;
   }
}
