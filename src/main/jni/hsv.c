/*
 * libhsv: the native side of yo.lib.skyeraser.colorkill.ColorKiller, the sky eraser's yellow marker.
 * processHsv grows a region from the tapped pixel of the photo over the 4-connected pixels whose colour lies in
 * the HSV window that updateHSVThresholds set, each step staying within the hue, saturation and value ranges
 * that updateThresholdValues set, and paints the region in the mask colour (mode) into the result bitmap (and
 * into outMask when one is given). Pixels are read and written through android.graphics.Bitmap, so the
 * library builds against jni.h alone.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

static float minH = 0, maxH = 360, minS = 0, maxS = 1, minV = 0, maxV = 1;
static float hueRange = 70, satRange = 0.15f, valRange = 70;

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateThresholdValues(JNIEnv *env, jobject thiz,
        jfloat hue, jfloat sat, jfloat val) {
    hueRange = hue;
    satRange = sat;
    valRange = val;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateHSVThresholds(JNIEnv *env, jobject thiz,
        jfloat h0, jfloat h1, jfloat s0, jfloat s1, jfloat v0, jfloat v1) {
    minH = h0; maxH = h1;
    minS = s0; maxS = s1;
    minV = v0; maxV = v1;
}

/* as android.graphics.Color.colorToHSV: hue in degrees [0, 360), saturation and value in [0, 1] */
static void toHsv(jint color, float *hsv) {
    float r = ((color >> 16) & 0xFF) / 255.0f, g = ((color >> 8) & 0xFF) / 255.0f, b = (color & 0xFF) / 255.0f;
    float max = fmaxf(r, fmaxf(g, b)), min = fminf(r, fminf(g, b)), d = max - min;
    float h = 0;
    if (d > 0) {
        if (max == r) h = 60 * fmodf((g - b) / d, 6);
        else if (max == g) h = 60 * ((b - r) / d + 2);
        else h = 60 * ((r - g) / d + 4);
        if (h < 0) h += 360;
    }
    hsv[0] = h;
    hsv[1] = max > 0 ? d / max : 0;
    hsv[2] = max;
}

static int inWindow(const float *hsv) {
    return hsv[0] >= minH && hsv[0] <= maxH && hsv[1] >= minS && hsv[1] <= maxS && hsv[2] >= minV && hsv[2] <= maxV;
}

static int closeTo(const float *a, const float *b) {
    float dh = fabsf(a[0] - b[0]);
    if (dh > 180) dh = 360 - dh;
    return dh <= hueRange && fabsf(a[1] - b[1]) <= satRange && fabsf(a[2] - b[2]) * 255 <= valRange;
}

static int bitmapSize(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

static void pixels(JNIEnv *env, jobject bitmap, jintArray array, int width, int height, int write) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID method = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, method, array, 0, width, 0, 0, width, height);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_processHsv(JNIEnv *env, jobject thiz,
        jobject photo, jobject result, jobject outMask, jint y, jint x, jint mode) {
    int width = bitmapSize(env, photo, "getWidth"), height = bitmapSize(env, photo, "getHeight");
    if (x < 0 || y < 0 || x >= width || y >= height) return;
    int n = width * height;
    jintArray photoArray = (*env)->NewIntArray(env, n);
    jintArray resultArray = (*env)->NewIntArray(env, n);
    if (photoArray == NULL || resultArray == NULL) return;
    pixels(env, photo, photoArray, width, height, 0);
    pixels(env, result, resultArray, width, height, 0);
    if ((*env)->ExceptionCheck(env)) return;

    jint *source = (*env)->GetIntArrayElements(env, photoArray, NULL);
    jint *target = (*env)->GetIntArrayElements(env, resultArray, NULL);
    unsigned char *seen = (unsigned char *) calloc((size_t) n, 1);
    int *stack = (int *) malloc(sizeof(int) * (size_t) n);
    if (seen != NULL && stack != NULL) {
        int top = 0;
        stack[top++] = y * width + x;
        seen[y * width + x] = 1;
        while (top > 0) {
            int i = stack[--top];
            float hsv[3];
            toHsv(source[i], hsv);
            target[i] = mode;
            int px = i % width, py = i / width;
            int next[4] = {px > 0 ? i - 1 : -1, px < width - 1 ? i + 1 : -1, py > 0 ? i - width : -1, py < height - 1 ? i + width : -1};
            for (int k = 0; k < 4; k++) {
                int j = next[k];
                if (j < 0 || seen[j]) continue;
                float other[3];
                toHsv(source[j], other);
                if (inWindow(other) && closeTo(hsv, other)) {
                    seen[j] = 1;
                    stack[top++] = j;
                }
            }
        }
    }
    free(seen);
    free(stack);
    (*env)->ReleaseIntArrayElements(env, photoArray, source, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, resultArray, target, 0);
    pixels(env, result, resultArray, width, height, 1);
    if (outMask != NULL) pixels(env, outMask, resultArray, width, height, 1);
}
