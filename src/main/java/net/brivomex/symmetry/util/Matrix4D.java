package net.brivomex.symmetry.util;

/**
 * The applet's 4x4 matrix: identity() and diag() on the upper-left 3x3 block. Symmetry takes the
 * principal moments in ascending order.
 */
public class Matrix4D extends net.brivomex.applet.j3d.Matrix4D {

   @Override
   public void diag(double[] eigenvalues, net.brivomex.applet.j3d.Matrix4D eigenvectors) {
      super.diag(eigenvalues, eigenvectors);
      double moment = eigenvalues[0];
      eigenvalues[0] = eigenvalues[2];
      eigenvalues[2] = moment;
      for (int k = 0; k < 3; k++) {
         double cell = eigenvectors.matrix[k][0];
         eigenvectors.matrix[k][0] = eigenvectors.matrix[k][2];
         eigenvectors.matrix[k][2] = cell;
      }
   }
}
