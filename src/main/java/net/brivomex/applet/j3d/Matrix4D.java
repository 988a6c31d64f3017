package net.brivomex.applet.j3d;

import net.brivomex.mechanics.util.MatrixUtil;

/**
 * A 4x4 matrix indexed [row][column].
 */
public class Matrix4D {
   public double[][] matrix = new double[4][4];

   // The identity: a new GLPerspective inverts its matrices before any projection is set.
   public Matrix4D() {
      identity();
   }

   public void identity() {
      for (int i = 0; i < 4; i++)
         for (int j = 0; j < 4; j++)
            matrix[i][j] = (i == j) ? 1 : 0;
   }

   // this = m * this
   public void mult(Matrix4D m) {
      double[][] result = new double[4][4];
      for (int i = 0; i < 4; i++)
         for (int j = 0; j < 4; j++)
            for (int k = 0; k < 4; k++)
               result[i][j] += m.matrix[i][k] * matrix[k][j];
      matrix = result;
   }

   /**
    * Gauss-Jordan elimination with partial pivoting; throws when the matrix is singular.
    */
   public void invert() {
      double[][] a = new double[4][8];
      for (int i = 0; i < 4; i++) {
         System.arraycopy(matrix[i], 0, a[i], 0, 4);
         a[i][4 + i] = 1;
      }
      for (int col = 0; col < 4; col++) {
         int pivot = col;
         for (int row = col + 1; row < 4; row++)
            if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
               pivot = row;
         if (Math.abs(a[pivot][col]) < 1e-12)
            throw new ArithmeticException("Singular matrix");
         double[] tmp = a[col];
         a[col] = a[pivot];
         a[pivot] = tmp;
         double p = a[col][col];
         for (int j = 0; j < 8; j++)
            a[col][j] /= p;
         for (int row = 0; row < 4; row++) {
            if (row == col)
               continue;
            double f = a[row][col];
            for (int j = 0; j < 8; j++)
               a[row][j] -= f * a[col][j];
         }
      }
      for (int i = 0; i < 4; i++)
         System.arraycopy(a[i], 4, matrix[i], 0, 4);
   }

   /**
    * Diagonalizes the symmetric upper-left 3x3 block. The eigenvalues go into eigenvalues in
    * descending order and the eigenvectors into the columns of eigenvectors, in the same order.
    * This matrix is left unchanged.
    */
   public void diag(double[] eigenvalues, Matrix4D eigenvectors) {
      double[][] a = new double[4][4], v = new double[4][4];
      double[] d = new double[4];
      for (int i = 0; i < 3; i++)
         System.arraycopy(matrix[i], 0, a[i + 1], 1, 3);
      MatrixUtil.jacobi(a, 3, d, v);
      MatrixUtil.eigsrt(d, v, 3);
      eigenvectors.identity();
      for (int i = 0; i < 3; i++) {
         eigenvalues[i] = d[3 - i];
         for (int k = 0; k < 3; k++)
            eigenvectors.matrix[k][i] = v[k + 1][3 - i];
      }
   }
}
