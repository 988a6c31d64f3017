/*
 * Solves the generalised symmetric eigenproblem A c = w S c with EJML. invsqrt forms S^(−1/2),
 * diag_general uses it to turn A into an ordinary eigenproblem, and eigsrt orders the results by
 * rising eigenvalue.
 */
package net.brivomex.huckel.util;

import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.factory.EigenDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.EigenOps;

public class MatrixUtil {
    /**
     * Decomposes workMatrix, not matrix, which only supplies the size; callers pass a copy of the
     * input as workMatrix, and it is overwritten. The result V·D^(−1/2)·Vᵀ is built from
     * eigenvalues D and eigenvectors V, and needs every eigenvalue to be positive.
     */
    public static DenseMatrix64F invsqrt(DenseMatrix64F matrix, DenseMatrix64F workMatrix) {
        int n = matrix.numRows;
        if (n != matrix.numCols)
            throw new RuntimeException("nrow != ncol");
        EigenDecomposition<DenseMatrix64F> ed = DecompositionFactory.eig(n, true, true);
        ed.decompose(workMatrix);
        workMatrix.zero();
        for (int i = 0; i < n; ++i)
            workMatrix.set(i, i, 1 / Math.sqrt(ed.getEigenvalue(i).real));
        DenseMatrix64F V = EigenOps.createMatrixV(ed);
        DenseMatrix64F U = workMatrix.copy();
        CommonOps.multTransB(U, V, workMatrix);
        CommonOps.mult(V, workMatrix, U);
        return U;
    }

    public static void diag_general(DenseMatrix64F A, DenseMatrix64F S,
                                    DenseMatrix64F w, DenseMatrix64F CC) {
        int n = A.numRows;
        if (n != A.numCols)
            throw new RuntimeException("nrow != ncol");
        // S0 is the input to invsqrt and then scratch space for spᵀ·A; B is created only to have
        // the right size.
        DenseMatrix64F S0 = new DenseMatrix64F(S);
        DenseMatrix64F sp = invsqrt(S, S0);
        DenseMatrix64F B = new DenseMatrix64F(A);
        // Forms B = spᵀ·A·sp; its eigenvectors, mapped back through sp, become the columns of CC.
        CommonOps.multTransA(sp, A, S0);
        CommonOps.mult(S0, sp, B);
        EigenDecomposition<DenseMatrix64F> ed = DecompositionFactory.eig(n, true, true);
        ed.decompose(B);
        for (int i = 0; i < n; ++i)
            w.set(i, 0, ed.getEigenvalue(i).real);
        DenseMatrix64F evecs = EigenOps.createMatrixV(ed);
        CommonOps.mult(sp, evecs, CC);
        // Sorting keeps each column of CC paired with its eigenvalue in w.
        eigsrt(w, CC);
    }

    /**
     * Selection sort into ascending order that swaps whole columns of V along with the entries of
     * D; on ties the later index is chosen.
     */
    private static void eigsrt(DenseMatrix64F D, DenseMatrix64F V) {
        int n = D.numRows;
        for (int i = 0; i < n - 1; ++i) {
            int k = i;
            double p = D.get(i, 0);
            for (int j = i + 1; j < n; ++j) {
                if (D.get(j, 0) <= p) {
                    k = j;
                    p = D.get(j, 0);
                }
            }
            if (k != i) {
                D.set(k, 0, D.get(i, 0));
                D.set(i, 0, p);
                for (int l = 0; l < n; ++l) {
                    p = V.get(l, i);
                    V.set(l, i, V.get(l, k));
                    V.set(l, k, p);
                }
            }
        }
    }
}
