package com.belnonex.vpsapviewer;

/**
 * 3x3 matrix stored as m[row][col]; the default is the identity.
 */
public class Matrix3 {

    public final float[][] m = new float[3][3];

    public Matrix3() {
        m[0][0] = 1.0f;
        m[1][1] = 1.0f;
        m[2][2] = 1.0f;
    }

    /**
     * Takes the nine entries row by row.
     */
    public Matrix3(float m00, float m01, float m02,
                   float m10, float m11, float m12,
                   float m20, float m21, float m22) {
        m[0][0] = m00;
        m[0][1] = m01;
        m[0][2] = m02;
        m[1][0] = m10;
        m[1][1] = m11;
        m[1][2] = m12;
        m[2][0] = m20;
        m[2][1] = m21;
        m[2][2] = m22;
    }

    public Matrix3(Matrix3 src) {
        for (int i = 0; i < 3; i++) {
            System.arraycopy(src.m[i], 0, m[i], 0, 3);
        }
    }

    /**
     * Sets this to a · b; either argument may be this matrix.
     */
    public void multiply(Matrix3 a, Matrix3 b) {
        float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = a.m[i][0] * b.m[0][j] + a.m[i][1] * b.m[1][j] + a.m[i][2] * b.m[2][j];
            }
        }
        for (int i = 0; i < 3; i++) {
            System.arraycopy(r[i], 0, m[i], 0, 3);
        }
    }

    /**
     * Returns the column-major 4x4 matrix of v -> m · v + p, as glMultMatrixf expects.
     */
    public float[] toFloatArray16(Vector3 p) {
        return new float[] {
                m[0][0], m[1][0], m[2][0], 0.0f,
                m[0][1], m[1][1], m[2][1], 0.0f,
                m[0][2], m[1][2], m[2][2], 0.0f,
                p.x, p.y, p.z, 1.0f
        };
    }
}
