/*
 * Renders a rotated view of a source bitmap into a snapshot bitmap through a native routine. The
 * Java side builds the camera parameters: a rotation about X and then Y, transposed, plus a
 * half-depth and half-height for a near plane whose size follows scale and the snapshot's aspect
 * ratio.
 */
package com.obrorex.app.omiStudio.ui.util;

import android.graphics.Bitmap;
import android.opengl.Matrix;

public class SnapshotGenerator {
    public static void snapshot(Bitmap sourceBitmap, int processWidth, int processHeight,
                                Bitmap snapshotBitmap, int snapshotWidth, int snapshotHeight,
                                float scale, float rotateAngleX, float rotateAngleY){
        float nearPlane = 0.1f*scale;
        float halfDepth = nearPlane;
        // Keeps the snapshot's aspect ratio in the near plane. For example, scale 1 with a
        // 1920x1080 snapshot gives nearPlane 0.1 and halfHeight 0.05625.
        float halfHeight = nearPlane * snapshotHeight / snapshotWidth;

        float[] rotateMatrix = new float[16];
        Matrix.setIdentityM(rotateMatrix, 0);
        Matrix.rotateM(rotateMatrix, 0,
                rotateAngleX, 1.f, 0.f, 0.f);
        Matrix.rotateM(rotateMatrix, 0,
                rotateAngleY, 0.f, 1.f, 0.f);

        float[] rotateMatrixT = new float[16];
        // For a pure rotation the transpose equals the inverse, and only this transposed array
        // reaches the native side.
        Matrix.transposeM(rotateMatrixT, 0, rotateMatrix, 0);

        snapshot(sourceBitmap, snapshotBitmap, halfDepth, halfHeight, rotateMatrixT);
    }

    public static native void snapshot(Bitmap sourceBitmap, Bitmap destBitmap, float halfDepth, float halfHeight,
                                                              float[] rotateMatrix);
}
