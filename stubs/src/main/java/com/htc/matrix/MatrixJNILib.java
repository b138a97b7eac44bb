/*
 * Stand-in for the device's 3D renderer library. It draws nothing: it keeps what it was last
 * given in plain static fields, so a caller or a test can see what the view asked for.
 */
package com.htc.matrix;

import android.graphics.Bitmap;

public class MatrixJNILib {

    public static int meshWidth;
    public static int meshHeight;
    public static float strength;
    public static float camBoundX;
    public static float camBoundY;
    public static float cameraX;
    public static float cameraY;
    public static int framesRendered;
    public static boolean finished;

    public static void import3DMesh(byte[] depth, int depthWidth, int depthHeight, Bitmap image,
            Object mask, int width, int height) {
        meshWidth = depthWidth;
        meshHeight = depthHeight;
        framesRendered = 0;
        finished = false;
    }

    public static void set3DStrength(float value) {
        strength = value;
    }

    public static void setup3DMeshEffect(byte[] depth, int depthWidth, int depthHeight, boolean flag) {
        meshWidth = depthWidth;
        meshHeight = depthHeight;
    }

    public static void render() {
        framesRendered++;
    }

    public static void finishCommon() {
        finished = true;
    }

    public static void setMeshCamBound(float x, float y) {
        camBoundX = x;
        camBoundY = y;
    }

    public static void surroundCamera(float dx, float dy) {
        cameraX = dx;
        cameraY = dy;
    }
}
