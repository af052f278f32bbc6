/*
 * A 4×4 float matrix stored as rows in cells. It supports a product that returns a new matrix,
 * setting the diagonal, and an in-place transpose.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import java.lang.reflect.Array;

public final class Matrix4 {
    public float[][] cells = (float[][]) Array.newInstance(Float.TYPE, new int[]{4, 4});

    /**
     * The given array is stored directly, not copied.
     */
    public Matrix4(float[][] fArr) {
        this.cells = fArr;
    }

    public Matrix4() {
    }

    /**
     * Entry (i, j) of the result is the dot product of row i of this matrix and column j of the
     * argument.
     */
    public final Matrix4 multiply(Matrix4 matrix4) {
        Matrix4 matrix42 = new Matrix4();
        for (int i = 0; i < 4; i++) {
            for (int i2 = 0; i2 < 4; i2++) {
                float f = 0.0f;
                for (int i3 = 0; i3 < 4; i3++) {
                    f += this.cells[i][i3] * matrix4.cells[i3][i2];
                }
                matrix42.cells[i][i2] = f;
            }
        }
        return matrix42;
    }

    /**
     * Only the diagonal is written. On a new matrix, whose cells start at zero, this gives the
     * identity.
     */
    public final void setIdentity() {
        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i][i] = 1.0f;
        }
    }

    public final void transpose() {
        float[][] fArr = (float[][]) Array.newInstance(Float.TYPE, new int[]{4, 4});
        for (int i = 0; i < 4; i++) {
            for (int i2 = 0; i2 < 4; i2++) {
                fArr[i2][i] = this.cells[i][i2];
            }
        }
        // cells now refers to a new array, so an array passed to the constructor no longer follows
        // this matrix.
        this.cells = fArr;
    }
}
