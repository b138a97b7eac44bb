/*
 * Native part of DimensionPlusUtility: adjusts the depth map that the DualLens SDK gives to the
 * depth size of a DimensionPlus file (320x180, or 180x320 for a portrait map).
 */
#include <jni.h>

#define DEPTH_LONG_SIDE 320
#define DEPTH_SHORT_SIDE 180

static int gProcWidth = 0;
static int gProcHeight = 0;

/* 8 bits a pixel, row by row; output pixel (x, y) is input pixel (x * width / outWidth, y * height / outHeight) */
JNIEXPORT jbyteArray JNICALL Java_com_htc_lib1_duallens_DimensionPlusUtility_processDualLensDepth(
        JNIEnv *env, jclass clazz, jbyteArray depth, jint width, jint height) {
    if (depth == NULL || width <= 0 || height <= 0
            || (*env)->GetArrayLength(env, depth) < (jlong) width * height) {
        return NULL;
    }
    int outWidth = width >= height ? DEPTH_LONG_SIDE : DEPTH_SHORT_SIDE;
    int outHeight = width >= height ? DEPTH_SHORT_SIDE : DEPTH_LONG_SIDE;
    jbyte *in = (*env)->GetByteArrayElements(env, depth, NULL);
    jbyteArray result = (*env)->NewByteArray(env, outWidth * outHeight);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    for (int y = 0; y < outHeight; y++) {
        int row = (int) ((long) y * height / outHeight);
        for (int x = 0; x < outWidth; x++) {
            out[y * outWidth + x] = in[row * width + (int) ((long) x * width / outWidth)];
        }
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, depth, in, JNI_ABORT);
    gProcWidth = outWidth;
    gProcHeight = outHeight;
    return result;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DimensionPlusUtility_getProcDepthWidth(
        JNIEnv *env, jclass clazz) {
    return gProcWidth;
}

JNIEXPORT jint JNICALL Java_com_htc_lib1_duallens_DimensionPlusUtility_getProcDepthHeight(
        JNIEnv *env, jclass clazz) {
    return gProcHeight;
}
