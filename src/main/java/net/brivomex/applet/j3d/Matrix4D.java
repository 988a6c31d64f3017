package net.brivomex.applet.j3d;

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
    * Diagonalizes the symmetric upper-left 3x3 block by Jacobi rotations. The eigenvalues go into
    * eigenvalues in ascending order and the eigenvectors into the columns of eigenvectors, in the
    * same order. This matrix is left unchanged.
    */
   public void diag(double[] eigenvalues, Matrix4D eigenvectors) {
      double[][] a = new double[3][3];
      double[][] v = new double[3][3];
      for (int i = 0; i < 3; i++) {
         System.arraycopy(matrix[i], 0, a[i], 0, 3);
         v[i][i] = 1;
      }
      for (int sweep = 0; sweep < 50; sweep++) {
         double off = Math.abs(a[0][1]) + Math.abs(a[0][2]) + Math.abs(a[1][2]);
         if (off < 1e-15)
            break;
         for (int p = 0; p < 2; p++) {
            for (int q = p + 1; q < 3; q++) {
               if (a[p][q] == 0)
                  continue;
               double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
               double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
               if (theta == 0)
                  t = 1;
               double c = 1 / Math.sqrt(t * t + 1), s = t * c;
               for (int k = 0; k < 3; k++) {
                  double akp = a[k][p], akq = a[k][q];
                  a[k][p] = c * akp - s * akq;
                  a[k][q] = s * akp + c * akq;
               }
               for (int k = 0; k < 3; k++) {
                  double apk = a[p][k], aqk = a[q][k];
                  a[p][k] = c * apk - s * aqk;
                  a[q][k] = s * apk + c * aqk;
               }
               for (int k = 0; k < 3; k++) {
                  double vkp = v[k][p], vkq = v[k][q];
                  v[k][p] = c * vkp - s * vkq;
                  v[k][q] = s * vkp + c * vkq;
               }
            }
         }
      }
      int[] order = { 0, 1, 2 };
      for (int i = 0; i < 2; i++)
         for (int j = i + 1; j < 3; j++)
            if (a[order[j]][order[j]] < a[order[i]][order[i]]) {
               int tmp = order[i];
               order[i] = order[j];
               order[j] = tmp;
            }
      eigenvectors.identity();
      for (int i = 0; i < 3; i++) {
         eigenvalues[i] = a[order[i]][order[i]];
         for (int k = 0; k < 3; k++)
            eigenvectors.matrix[k][i] = v[k][order[i]];
      }
   }
}
