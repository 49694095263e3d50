/*
 * Stand-in for the WebRTC fork's RendererCommon: converts between a 4x4 column-major GL matrix and an
 * android.graphics.Matrix (the 2D part: x, y and the w row).
 */
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class RendererCommon {

    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
            matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
            matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
            matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /**
     * The inverse of convertMatrixToAndroidGraphicsMatrix; a null matrix gives identity.
     */
    static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        // Starting from identity keeps a null matrix from throwing; WebRTC's public version of
        // this method calls getValues on it and throws NullPointerException.
        float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (matrix != null) {
            matrix.getValues(values);
        }
        return new float[] {
            values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
            values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
            0, 0, 1, 0,
            values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
        };
    }
}
