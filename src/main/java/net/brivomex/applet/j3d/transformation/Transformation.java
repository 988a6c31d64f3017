/*
 * Holds a 4x4 matrix and applies it to points as homogeneous coordinates with weight 1. The init
 * methods overwrite the whole matrix. initTransformation copies another matrix, and initColumns
 * and initRows place three vectors in the upper 3x3 and reset the last row and column to identity.
 * The result then moves a point with transform.
 */
package net.brivomex.applet.j3d.transformation;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Matrix4D;

public class Transformation extends Matrix4D {

   /**
    * Copies the values row by row into this matrix's existing arrays, so later changes to either
    * matrix do not affect the other.
    */
   public void initTransformation(Matrix4D t) {
      System.arraycopy(t.matrix[0], 0, matrix[0], 0, 4);
      System.arraycopy(t.matrix[1], 0, matrix[1], 0, 4);
      System.arraycopy(t.matrix[2], 0, matrix[2], 0, 4);
      System.arraycopy(t.matrix[3], 0, matrix[3], 0, 4);
   }

   public void initColumns(Coordinates col1, Coordinates col2, Coordinates col3) {
      matrix[0][0] = col1.x;
      matrix[1][0] = col1.y;
      matrix[2][0] = col1.z;
      matrix[3][0] = 0;    //homogeneous wlog
      matrix[0][1] = col2.x;
      matrix[1][1] = col2.y;
      matrix[2][1] = col2.z;
      matrix[3][1] = 0;    //homogeneous wlog
      matrix[0][2] = col3.x;
      matrix[1][2] = col3.y;
      matrix[2][2] = col3.z;
      matrix[3][2] = 0;    //homogeneous wlog
      matrix[0][3] = 0;
      matrix[1][3] = 0;
      matrix[2][3] = 0;
      matrix[3][3] = 1;
   }



   /**
    * With orthonormal rows, each output component is the dot product of the point with one row,
    * which changes coordinates into that basis. Example: rows (0,0,1), (0,1,0), (1,0,0) map
    * (1,2,3) to (3,2,1).
    */
   public void initRows(Coordinates row1, Coordinates row2, Coordinates row3) {
      matrix[0][0] = row1.x;
      matrix[1][0] = row2.x;
      matrix[2][0] = row3.x;
      matrix[3][0] = 0;    //homogeneous wlog
      matrix[0][1] = row1.y;
      matrix[1][1] = row2.y;
      matrix[2][1] = row3.y;
      matrix[3][1] = 0;    //homogeneous wlog
      matrix[0][2] = row1.z;
      matrix[1][2] = row2.z;
      matrix[2][2] = row3.z;
      matrix[3][2] = 0;    //homogeneous wlog
      matrix[0][3] = 0;
      matrix[1][3] = 0;
      matrix[2][3] = 0;
      matrix[3][3] = 1;
   }


   /**
    * The input is read into locals before output is written, so both may be the same object. The
    * fourth column adds a translation, and the returned weight is 1 whenever the last row is
    * 0,0,0,1.
    */
   public double transform(Coordinates input, Coordinates output) {
      double x = input.x;
      double y = input.y;
      double z = input.z;
      double h = 1;    //input is taken as a homogeneous point with h = 1
      double x2 = matrix[0][0] * x + matrix[0][1] * y + matrix[0][2] * z + matrix[0][3] * h;
      double y2 = matrix[1][0] * x + matrix[1][1] * y + matrix[1][2] * z + matrix[1][3] * h;
      double z2 = matrix[2][0] * x + matrix[2][1] * y + matrix[2][2] * z + matrix[2][3] * h;
      h = matrix[3][0] * x + matrix[3][1] * y + matrix[3][2] * z + matrix[3][3] * h;
      output.x = x2;
      output.y = y2;
      output.z = z2;
      return h;
   }

}
