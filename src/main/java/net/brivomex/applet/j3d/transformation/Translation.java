/*
 * initTranslation calls identity() and then writes x, y, z into the fourth column, so each call
 * replaces the previous shift.
 */
package net.brivomex.applet.j3d.transformation;

public class Translation extends Transformation {

   public Translation(double x, double y, double z) {
      initTranslation(x, y, z);
   }

   public void initTranslation(double x, double y, double z) {
      identity();
      matrix[0][3] = x;
      matrix[1][3] = y;
      matrix[2][3] = z;
   }
}
