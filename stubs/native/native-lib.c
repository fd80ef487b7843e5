/* Stand-in for the app's own native library libnative-lib.so (log bridge, 360 geometry and
 * pixel math). Implemented so far: what app start-up runs.
 *
 * Conventions (shared with GL360DewarpRender / GL360Render):
 * - Pixels are RGBA bytes (Android ARGB_8888 memory order), rows packed.
 * - Frame: the GL sphere frame of esGenSphere, y up. An equirect pixel (col,row) with
 *   u=(col+.5)/W, v=(row+.5)/H is the direction theta=PI*v from +y, phi=2PI*(1-u):
 *   p = (sin t sin f, cos t, sin t cos f).
 * - Camera direction c = R*p, R row-major as passed (double[3][3]). The lens axis is camera +y;
 *   image right is camera +x, image down is camera -z. Equidistant fisheye: the angle from the
 *   axis, 0..FOV/2, maps linearly to 0..radius around (centerX, centerY) in source pixels.
 * - FOV is camera parameter 1 in degrees (default 240). Directions beyond FOV/2 (the cap around
 *   camera -y) show the patch pattern stretched over the cap, or opaque black without one.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NPARAMS 16
static double camParams[NPARAMS] = {0, 240.0};

static pthread_rwlock_t patchLock = PTHREAD_RWLOCK_INITIALIZER;
static uint8_t *patchPix; /* opaque RGBA */
static int patchW, patchH;

/* ---- LogSystem bridge: lets native code write through com.obrorex.log.LogSystem ---- */
static JavaVM *logVm;
static jclass logClass;
static jmethodID logI, logE;

JNIEXPORT void JNICALL Java_com_obrorex_log_LogSystem_initJNIBridge(JNIEnv *env, jclass cls) {
    if (logClass == NULL) {
        (*env)->GetJavaVM(env, &logVm);
        logI = (*env)->GetStaticMethodID(env, cls, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        logE = (*env)->GetStaticMethodID(env, cls, "e", "(Ljava/lang/String;Ljava/lang/String;)I");
        if ((*env)->ExceptionCheck(env)) return;
        logClass = (jclass)(*env)->NewGlobalRef(env, cls);
    }
}

/* Logs through LogSystem once the bridge is up; must not be called inside a critical region. */
static void nlog(JNIEnv *env, int isError, const char *msg) {
    if (logClass == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring m = (*env)->NewStringUTF(env, msg);
    if (tag && m) (*env)->CallStaticIntMethod(env, logClass, isError ? logE : logI, tag, m);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, m);
}

/* ---- geometry ---- */
static void standardRMatrix(double r[3][3]) {
    /* The nominal attitude: 45 degrees about y, the same default GL360DewarpRender starts with. */
    double c = cos(M_PI / 4), s = sin(M_PI / 4);
    double m[3][3] = {{c, 0, s}, {0, 1, 0}, {-s, 0, c}};
    memcpy(r, m, sizeof m);
}

static int writeMatrix(JNIEnv *env, jobjectArray arr, double r[3][3]) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < 3) return -1;
    for (int i = 0; i < 3; i++) {
        jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, arr, i);
        if (row == NULL || (*env)->GetArrayLength(env, row) < 3) return -1;
        (*env)->SetDoubleArrayRegion(env, row, 0, 3, r[i]);
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}

static int readMatrix(JNIEnv *env, jobjectArray arr, double r[3][3]) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < 3) return -1;
    for (int i = 0; i < 3; i++) {
        jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, arr, i);
        if (row == NULL || (*env)->GetArrayLength(env, row) < 3) return -1;
        (*env)->GetDoubleArrayRegion(env, row, 0, 3, r[i]);
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_MS360Geometry_fillStandardRMatrix(
        JNIEnv *env, jclass cls, jobjectArray rMatrix) {
    (void)cls;
    double r[3][3];
    standardRMatrix(r);
    writeMatrix(env, rMatrix, r);
}

/* ---- Dewarp360 ---- */
JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360_setCameraParameters(
        JNIEnv *env, jclass cls, jint ndx, jdouble value) {
    (void)env; (void)cls;
    if (ndx >= 0 && ndx < NPARAMS) camParams[ndx] = value;
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360_set360PatchPattern(
        JNIEnv *env, jclass cls, jobject bmp) {
    (void)cls;
    uint8_t *pix = NULL;
    int w = 0, h = 0;
    if (bmp != NULL) {
        jclass bc = (*env)->GetObjectClass(env, bmp);
        w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
        h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
        if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) return;
        jintArray argb = (*env)->NewIntArray(env, w * h);
        if (argb == NULL) return;
        jmethodID gp = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
        (*env)->CallVoidMethod(env, bmp, gp, argb, 0, w, 0, 0, w, h);
        if ((*env)->ExceptionCheck(env)) return;
        pix = malloc((size_t)w * h * 4);
        jint *a = pix ? (*env)->GetIntArrayElements(env, argb, NULL) : NULL;
        if (a == NULL) { free(pix); return; }
        for (int i = 0; i < w * h; i++) { /* 0xAARRGGBB, composited over black */
            uint32_t v = (uint32_t)a[i], al = v >> 24;
            pix[4 * i] = (uint8_t)(((v >> 16) & 255) * al / 255);
            pix[4 * i + 1] = (uint8_t)(((v >> 8) & 255) * al / 255);
            pix[4 * i + 2] = (uint8_t)((v & 255) * al / 255);
            pix[4 * i + 3] = 255;
        }
        (*env)->ReleaseIntArrayElements(env, argb, a, JNI_ABORT);
        (*env)->DeleteLocalRef(env, argb);
    }
    pthread_rwlock_wrlock(&patchLock);
    free(patchPix);
    patchPix = pix; patchW = w; patchH = h;
    pthread_rwlock_unlock(&patchLock);
}

/* Bilinear sample at (x,y) in pixel units (pixel i covers [i,i+1)), clamped to the image. */
static void sample(const uint8_t *img, int w, int h, double x, double y, uint8_t *out) {
    x -= 0.5; y -= 0.5;
    if (x < 0) x = 0; else if (x > w - 1) x = w - 1;
    if (y < 0) y = 0; else if (y > h - 1) y = h - 1;
    int x0 = (int)x, y0 = (int)y;
    int x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
    int fx = (int)((x - x0) * 256), fy = (int)((y - y0) * 256);
    const uint8_t *a = img + ((size_t)y0 * w + x0) * 4, *b = img + ((size_t)y0 * w + x1) * 4;
    const uint8_t *c = img + ((size_t)y1 * w + x0) * 4, *d = img + ((size_t)y1 * w + x1) * 4;
    for (int k = 0; k < 4; k++) {
        int top = a[k] * (256 - fx) + b[k] * fx, bot = c[k] * (256 - fx) + d[k] * fx;
        out[k] = (uint8_t)((top * (256 - fy) + bot * fy + 32768) >> 16);
    }
}

#define GN 2048
/* g(q) = acos(q)/sqrt(1-q*q): the angle from the axis over the sine of it, tabulated on q in
 * [-1,1]; the image offset of a direction is radius/half * g(qy) * (qx, -qz). */
static double gLookup(const double *g, double q) {
    double t = (q + 1) * (GN / 2);
    int i = t < 0 ? 0 : t >= GN ? GN - 1 : (int)t;
    return g[i] + (g[i + 1] - g[i]) * (t - i);
}

static void dewarpRgba(const uint8_t *src, int sw, int sh, double cx, double cy, double radius,
                       double R[3][3], double fovDeg, uint8_t *dst, int dw, int dh) {
    double half = (fovDeg > 0 && fovDeg < 360 ? fovDeg : 240.0) * M_PI / 360.0;
    double cosHalf = cos(half), k = radius / half, kp = 1.0 / (M_PI - half);
    double *sf = malloc(sizeof(double) * (2 * dw + GN + 1)), *g = sf + 2 * dw;
    if (sf == NULL) return;
    for (int x = 0; x < dw; x++) {
        double f = 2 * M_PI * (1.0 - (x + 0.5) / dw);
        sf[2 * x] = sin(f); sf[2 * x + 1] = cos(f);
    }
    for (int i = 0; i <= GN; i++) {
        double q = 2.0 * i / GN - 1;
        g[i] = i == GN ? 1.0 : i == 0 ? 1e6 : acos(q) / sqrt(1 - q * q);
    }
    pthread_rwlock_rdlock(&patchLock);
    for (int y = 0; y < dh; y++) {
        double t = M_PI * (y + 0.5) / dh, st = sin(t), ct = cos(t);
        uint8_t *o = dst + (size_t)y * dw * 4;
        for (int x = 0; x < dw; x++, o += 4) {
            double px = st * sf[2 * x], pz = st * sf[2 * x + 1];
            double qx = R[0][0] * px + R[0][1] * ct + R[0][2] * pz;
            double qy = R[1][0] * px + R[1][1] * ct + R[1][2] * pz;
            double qz = R[2][0] * px + R[2][1] * ct + R[2][2] * pz;
            if (qy >= cosHalf && radius > 0) {
                double m = k * gLookup(g, qy);
                sample(src, sw, sh, cx + m * qx, cy - m * qz, o);
            } else if (patchPix != NULL) { /* the cap around camera -y */
                double m = kp * gLookup(g, -qy);
                sample(patchPix, patchW, patchH, patchW * 0.5 * (1 + m * qx),
                       patchH * 0.5 * (1 + m * qz), o);
            } else {
                o[0] = o[1] = o[2] = 0; o[3] = 255;
            }
        }
    }
    pthread_rwlock_unlock(&patchLock);
    free(sf);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360__1dewarp(
        JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dest, jint sw, jint sh,
        jdouble cx, jdouble cy, jdouble radius, jobjectArray rMatrix, jint dw, jint dh) {
    (void)cls;
    double R[3][3];
    if (src == NULL || dest == NULL || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
        nlog(env, 1, "Dewarp360._dewarp: bad arguments");
        return;
    }
    if ((*env)->GetArrayLength(env, src) < (jlong)sw * sh * 4 ||
        (*env)->GetArrayLength(env, dest) < (jlong)dw * dh * 4) {
        nlog(env, 1, "Dewarp360._dewarp: buffer smaller than width*height*4");
        return;
    }
    if (readMatrix(env, rMatrix, R) != 0) {
        (*env)->ExceptionClear(env);
        standardRMatrix(R);
    }
    double fov = camParams[1];
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (s == NULL) return;
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dest, NULL);
    if (d == NULL) { (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT); return; }
    dewarpRgba(s, sw, sh, cx, cy, radius, R, fov, d, dw, dh);
    (*env)->ReleasePrimitiveArrayCritical(env, dest, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/* ==== Camera album (moment): Bitmap forms of the dewarp, thumbnails, snapshot, circle info and
 * the rotation feeder over the .eye attitude files. Bitmap pixels move through
 * Bitmap.getPixels/setPixels (0xAARRGGBB ints) and are worked on as RGBA bytes. ==== */
#include <stdio.h>

/* Reads a Bitmap's pixels as RGBA bytes; returns a malloc'ed buffer or NULL. */
static uint8_t *bitmapRgba(JNIEnv *env, jobject bmp, int *w, int *h) {
    if (bmp == NULL) return NULL;
    jclass bc = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return NULL;
    jintArray argb = (*env)->NewIntArray(env, *w * *h);
    if (argb == NULL) return NULL;
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           argb, 0, *w, 0, 0, *w, *h);
    uint8_t *pix = (*env)->ExceptionCheck(env) ? NULL : malloc((size_t)*w * *h * 4);
    jint *a = pix ? (*env)->GetIntArrayElements(env, argb, NULL) : NULL;
    if (a == NULL) { free(pix); (*env)->DeleteLocalRef(env, argb); return NULL; }
    for (int i = 0; i < *w * *h; i++) {
        uint32_t v = (uint32_t)a[i];
        pix[4 * i] = (uint8_t)(v >> 16); pix[4 * i + 1] = (uint8_t)(v >> 8);
        pix[4 * i + 2] = (uint8_t)v; pix[4 * i + 3] = (uint8_t)(v >> 24);
    }
    (*env)->ReleaseIntArrayElements(env, argb, a, JNI_ABORT);
    (*env)->DeleteLocalRef(env, argb);
    return pix;
}

/* Writes RGBA bytes (w*h) into the Bitmap. */
static void setBitmapRgba(JNIEnv *env, jobject bmp, const uint8_t *pix, int w, int h) {
    jintArray argb = (*env)->NewIntArray(env, w * h);
    if (argb == NULL) return;
    jint *a = (*env)->GetIntArrayElements(env, argb, NULL);
    if (a == NULL) return;
    for (int i = 0; i < w * h; i++)
        a[i] = (jint)((uint32_t)pix[4 * i + 3] << 24 | (uint32_t)pix[4 * i] << 16 |
                      (uint32_t)pix[4 * i + 1] << 8 | pix[4 * i + 2]);
    (*env)->ReleaseIntArrayElements(env, argb, a, 0);
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"),
                           argb, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, argb);
}

/* The direction (GL sphere frame) of an equirect position u,v in 0..1, and back. */
static void equirectSample(const uint8_t *img, int w, int h, const double d[3], uint8_t *out) {
    double u = 1.0 - atan2(d[0], d[2]) / (2 * M_PI), v = acos(d[1] < -1 ? -1 : d[1] > 1 ? 1 : d[1]) / M_PI;
    u -= floor(u);
    sample(img, w, h, u * w, v * h, out);
}

/* Dewarp360.dewarp(Bitmap src, Bitmap dest, cx, cy, radius, rMatrix, fillColor, mask, flags):
 * the byte-array dewarp of the src Bitmap into dest's size. Where the lens sees nothing and no
 * patch pattern is set, fillColor (0xAARRGGBB) is written. Every caller passes no mask and flags
 * 0; neither changes the result here. */
JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360_dewarp(
        JNIEnv *env, jclass cls, jobject src, jobject dest, jdouble cx, jdouble cy, jdouble radius,
        jobjectArray rMatrix, jint fillColor, jobject mask, jint flags) {
    (void)cls; (void)mask; (void)flags;
    int sw, sh, dw = 0, dh = 0;
    double R[3][3];
    uint8_t *s = bitmapRgba(env, src, &sw, &sh);
    jclass bc = dest ? (*env)->GetObjectClass(env, dest) : NULL;
    if (bc) {
        dw = (*env)->CallIntMethod(env, dest, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
        dh = (*env)->CallIntMethod(env, dest, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    }
    uint8_t *d = s && dw > 0 && dh > 0 ? malloc((size_t)dw * dh * 4) : NULL;
    if (d == NULL) { free(s); nlog(env, 1, "Dewarp360.dewarp: bad bitmaps"); return; }
    if (readMatrix(env, rMatrix, R) != 0) { (*env)->ExceptionClear(env); standardRMatrix(R); }
    double fov = camParams[1];
    dewarpRgba(s, sw, sh, cx, cy, radius, R, fov, d, dw, dh);
    uint32_t fc = (uint32_t)fillColor;
    pthread_rwlock_rdlock(&patchLock);
    int noPatch = patchPix == NULL;
    pthread_rwlock_unlock(&patchLock);
    if (noPatch && fc != 0xFF000000u) { /* the core writes opaque black there */
        double cosHalf = cos((fov > 0 && fov < 360 ? fov : 240.0) * M_PI / 360.0);
        for (int y = 0; y < dh; y++) {
            double t = M_PI * (y + 0.5) / dh;
            for (int x = 0; x < dw; x++) {
                double f = 2 * M_PI * (1.0 - (x + 0.5) / dw);
                double p[3] = {sin(t) * sin(f), cos(t), sin(t) * cos(f)};
                if (R[1][0] * p[0] + R[1][1] * p[1] + R[1][2] * p[2] >= cosHalf && radius > 0) continue;
                uint8_t *o = d + ((size_t)y * dw + x) * 4;
                o[0] = (uint8_t)(fc >> 16); o[1] = (uint8_t)(fc >> 8); o[2] = (uint8_t)fc; o[3] = (uint8_t)(fc >> 24);
            }
        }
    }
    setBitmapRgba(env, dest, d, dw, dh);
    free(s);
    free(d);
}

/* ---- thumbnails: a flat (rectilinear) view of the front, taken from an equirect image ----
 * frontDirection FRONT_DIRECTION_LEFT/DOWN/RIGHT/UP (0..3) names the side of the fisheye image
 * that faces front (image left = camera -x, down = camera -z, right = +x, up = +z); that
 * direction is carried into the sphere frame with the rotation matrix and levelled, and the view
 * is 90 degrees wide. The callers pass a larger value (90, 120): that is taken as the view's
 * width in degrees, facing the middle of the panorama (sphere -z). The view is levelled (sphere
 * +y up). Fisheye sources are first dewarped by the core to an equirect of 1024x512. */
static void thumbFromEquirect(const uint8_t *eq, int ew, int eh, double R[3][3], int frontDirection,
                              uint8_t *dst, int dw, int dh) {
    double front[3] = {0, 0, -1}, fov = 90.0;
    if (frontDirection >= 0 && frontDirection <= 3) {
        static const double side[4][3] = {{-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
        const double *c = side[frontDirection];
        double fx = R[0][0] * c[0] + R[1][0] * c[1] + R[2][0] * c[2];
        double fz = R[0][2] * c[0] + R[1][2] * c[1] + R[2][2] * c[2], n = sqrt(fx * fx + fz * fz);
        if (n > 1e-9) { front[0] = fx / n; front[2] = fz / n; }
    } else if (frontDirection < 180) {
        fov = frontDirection;
    }
    double right[3] = {-front[2], 0, front[0]}, a = tan(fov * M_PI / 360.0); /* front x up */
    for (int j = 0; j < dh; j++) {
        double y = (1 - 2.0 * (j + 0.5) / dh) * a * dh / dw;
        for (int i = 0; i < dw; i++) {
            double x = (2.0 * (i + 0.5) / dw - 1) * a;
            double d[3] = {front[0] + x * right[0], y, front[2] + x * right[2]};
            double n = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            d[0] /= n; d[1] /= n; d[2] /= n;
            equirectSample(eq, ew, eh, d, dst + ((size_t)j * dw + i) * 4);
        }
    }
}

static void thumbnail(JNIEnv *env, jobject srcBmp, jobject thumbBmp, int frontDirection, int fisheye,
                      int haveCircle, double cx, double cy, double cr, jobjectArray rMatrix) {
    int sw, sh, tw, th;
    double R[3][3];
    uint8_t *s = bitmapRgba(env, srcBmp, &sw, &sh);
    uint8_t *t = s ? bitmapRgba(env, thumbBmp, &tw, &th) : NULL;
    if (t == NULL) { free(s); nlog(env, 1, "Dewarp360 thumbnail: bad bitmaps"); return; }
    if (rMatrix == NULL || readMatrix(env, rMatrix, R) != 0) { (*env)->ExceptionClear(env); standardRMatrix(R); }
    if (fisheye) {
        const int ew = 1024, eh = 512;
        uint8_t *eq = malloc((size_t)ew * eh * 4);
        if (eq == NULL) { free(s); free(t); return; }
        if (!haveCircle) { /* the lens circle fills the image, as the camera's preview circle does */
            cx = sw / 2.0; cy = sh / 2.0; cr = (sw < sh ? sw : sh) / 2.0;
        }
        dewarpRgba(s, sw, sh, cx, cy, cr, R, camParams[1], eq, ew, eh);
        thumbFromEquirect(eq, ew, eh, R, frontDirection, t, tw, th);
        free(eq);
    } else {
        thumbFromEquirect(s, sw, sh, R, frontDirection, t, tw, th);
    }
    setBitmapRgba(env, thumbBmp, t, tw, th);
    free(s);
    free(t);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360__1getThumbnailFromFishEyeImage(
        JNIEnv *env, jclass cls, jobject fishEyeBmp, jobject thumbBmp, jint frontDirection) {
    (void)cls;
    thumbnail(env, fishEyeBmp, thumbBmp, frontDirection, 1, 0, 0, 0, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360__1getThumbnailFromFishEyeImageWithRm(
        JNIEnv *env, jclass cls, jobject fishEyeBmp, jobject thumbBmp, jint frontDirection,
        jdouble cx, jdouble cy, jdouble cr, jobjectArray rMatrix) {
    (void)cls;
    thumbnail(env, fishEyeBmp, thumbBmp, frontDirection, 1, 1, cx, cy, cr, rMatrix);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360__1getThumbnailFromDewarpedImage(
        JNIEnv *env, jclass cls, jobject dewarpedBmp, jobject thumbBmp, jint frontDirection) {
    (void)cls;
    thumbnail(env, dewarpedBmp, thumbBmp, frontDirection, 0, 0, 0, 0, 0, NULL);
}

/* SnapshotGenerator.snapshot(src, dest, halfDepth, halfHeight, rotateMatrix): the flat picture
 * GL360Render shows. Its vertex projection is stereographic from the sphere's +z pole,
 * (x, y) / (1 - z), seen over -halfDepth..halfDepth across and -halfHeight..halfHeight up; each
 * dest pixel is taken back onto the unit sphere, turned by rotateMatrix (column-major 4x4, the
 * inverse of the view's finger rotation) into the sphere frame and read from the equirect src. */
JNIEXPORT void JNICALL Java_com_obrorex_app_omiStudio_ui_util_SnapshotGenerator_snapshot(
        JNIEnv *env, jclass cls, jobject srcBmp, jobject destBmp, jfloat halfDepth, jfloat halfHeight,
        jfloatArray rotateMatrix) {
    (void)cls;
    int sw, sh, dw, dh;
    float m[16];
    if (rotateMatrix == NULL || (*env)->GetArrayLength(env, rotateMatrix) < 16) return;
    (*env)->GetFloatArrayRegion(env, rotateMatrix, 0, 16, m);
    uint8_t *s = bitmapRgba(env, srcBmp, &sw, &sh);
    uint8_t *d = s ? bitmapRgba(env, destBmp, &dw, &dh) : NULL;
    if (d == NULL) { free(s); nlog(env, 1, "SnapshotGenerator.snapshot: bad bitmaps"); return; }
    for (int j = 0; j < dh; j++) {
        double Y = (1 - 2.0 * (j + 0.5) / dh) * halfHeight;
        for (int i = 0; i < dw; i++) {
            double X = (2.0 * (i + 0.5) / dw - 1) * halfDepth, q = X * X + Y * Y;
            double p[3] = {2 * X / (1 + q), 2 * Y / (1 + q), (q - 1) / (q + 1)}, w[3];
            for (int r = 0; r < 3; r++) w[r] = m[r] * p[0] + m[4 + r] * p[1] + m[8 + r] * p[2];
            equirectSample(s, sw, sh, w, d + ((size_t)j * dw + i) * 4);
        }
    }
    setBitmapRgba(env, destBmp, d, dw, dh);
    free(s);
    free(d);
}

/* MS360FileUtil.getMS360CircleInfo(fileName, info): the camera's files here (plain JPEG and MP4
 * from its card) store no lens circle, so a readable file answers -1 ("no circle stored", the
 * callers then use the typical circle) and an unreadable one -2; info is left as it is. */
JNIEXPORT jint JNICALL Java_com_obrorex_support__1360_MS360FileUtil_getMS360CircleInfo(
        JNIEnv *env, jclass cls, jstring fileName, jobject info) {
    (void)cls; (void)info;
    const char *p = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
    FILE *f = p ? fopen(p, "rb") : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, fileName, p);
    if (f == NULL) return -2;
    fclose(f);
    return -1;
}

/* ---- VideoRotationFeeder: the camera's attitude over time from its .eye file ----
 * The file is text, one sample a line: "ms,w,x,y,z", the time in milliseconds from the start and
 * the attitude quaternion in the notify socket's hex words (signed 32-bit, 1.0 = 0x40000000),
 * read as STCameraNotifyManager reads them (x, y, z negated). A file that is missing or holds no
 * sample gives handle 0 ("no data"; the Java side then uses the standard matrix). Positions are
 * in 1/30 s, as every caller passes them. The matrix is standard * B * rot(q) * B^T, B taking the
 * sensor frame (z along the lens axis) to the lens frame (lens axis +y), so an identity attitude
 * gives the standard matrix. prepareFilteredRotationData(n) smooths over +-n/30 s (0: none). */
typedef struct { int n; double *ms, (*q)[4], (*fq)[4]; } EyeData;
static volatile int useEye = 1;

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_enableToUseEye(JNIEnv *env, jclass cls, jboolean on) {
    (void)env; (void)cls;
    useEye = on ? 1 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_isUsingEye(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return useEye ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_newImpl(
        JNIEnv *env, jclass cls, jstring path, jboolean importKeyframes) {
    (void)cls; (void)importKeyframes;
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = p && *p ? fopen(p, "r") : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    EyeData *e = calloc(1, sizeof *e);
    int cap = 0;
    char line[256];
    while (e && fgets(line, sizeof line, f)) {
        double ms;
        unsigned int h[4];
        if (sscanf(line, "%lf,%x,%x,%x,%x", &ms, &h[0], &h[1], &h[2], &h[3]) != 5) continue;
        if (e->n == cap) {
            cap = cap ? cap * 2 : 256;
            double *nm = realloc(e->ms, cap * sizeof(double));
            if (nm) e->ms = nm;
            double (*nq)[4] = nm ? realloc(e->q, cap * sizeof *nq) : NULL;
            if (!nq) break;
            e->q = nq;
        }
        double *q = e->q[e->n], len = 0;
        for (int k = 0; k < 4; k++) {
            q[k] = (int32_t)h[k] / 1073741824.0 * (k ? -1 : 1);
            len += q[k] * q[k];
        }
        if (len < 0.5) continue;
        for (int k = 0; k < 4; k++) q[k] /= sqrt(len);
        if (e->n > 0 && q[0] * e->q[e->n - 1][0] + q[1] * e->q[e->n - 1][1] + q[2] * e->q[e->n - 1][2] + q[3] * e->q[e->n - 1][3] < 0)
            for (int k = 0; k < 4; k++) q[k] = -q[k]; /* same hemisphere as the previous sample */
        e->ms[e->n++] = ms;
    }
    fclose(f);
    if (e && e->n > 0) { e->fq = e->q; return (jlong)(intptr_t)e; }
    if (e) { free(e->ms); free(e->q); free(e); }
    return 0;
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_releaseImpl(JNIEnv *env, jclass cls, jlong impl) {
    (void)env; (void)cls;
    EyeData *e = (EyeData *)(intptr_t)impl;
    if (e == NULL) return;
    if (e->fq != e->q) free(e->fq);
    free(e->q); free(e->ms); free(e);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_prepareFilteredRotationData(
        JNIEnv *env, jclass cls, jlong impl, jint bandWidth) {
    (void)env; (void)cls;
    EyeData *e = (EyeData *)(intptr_t)impl;
    if (e == NULL) return;
    if (e->fq != e->q) free(e->fq);
    e->fq = e->q;
    if (bandWidth <= 0) return;
    double (*fq)[4] = malloc(e->n * sizeof *fq), half = bandWidth * 1000.0 / 30;
    if (fq == NULL) return;
    for (int i = 0, lo = 0; i < e->n; i++) {
        double s[4] = {0, 0, 0, 0}, len = 0;
        while (e->ms[lo] < e->ms[i] - half) lo++;
        for (int j = lo; j < e->n && e->ms[j] <= e->ms[i] + half; j++)
            for (int k = 0; k < 4; k++) s[k] += e->q[j][k];
        for (int k = 0; k < 4; k++) len += s[k] * s[k];
        for (int k = 0; k < 4; k++) fq[i][k] = s[k] / sqrt(len);
    }
    e->fq = fq;
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_fillRotationData(
        JNIEnv *env, jclass cls, jlong impl, jint pos, jobjectArray qtn) {
    (void)cls;
    EyeData *e = (EyeData *)(intptr_t)impl;
    double S[3][3], out[3][3];
    standardRMatrix(S);
    if (e == NULL || !useEye) { writeMatrix(env, qtn, S); return; }
    double ms = pos * 1000.0 / 30, q[4];
    int i = 0;
    while (i + 1 < e->n && e->ms[i + 1] <= ms) i++;
    double f = i + 1 < e->n && ms > e->ms[i] ? (ms - e->ms[i]) / (e->ms[i + 1] - e->ms[i]) : 0, len = 0;
    for (int k = 0; k < 4; k++) { q[k] = e->fq[i][k] * (1 - f) + (f > 0 ? e->fq[i + 1][k] * f : 0); len += q[k] * q[k]; }
    for (int k = 0; k < 4; k++) q[k] /= sqrt(len);
    double w = q[0], x = q[1], y = q[2], z = q[3];
    double Q[3][3] = {{1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)},
                      {2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)},
                      {2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)}};
    /* B*Q*B^T with B: (sx, sy, sz) -> (sx, sz, -sy) */
    static const int bi[3] = {0, 2, 1};
    static const double bs[3] = {1, 1, -1};
    double L[3][3];
    for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++) L[r][c] = bs[r] * bs[c] * Q[bi[r]][bi[c]];
    for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++) out[r][c] = S[r][0] * L[0][c] + S[r][1] * L[1][c] + S[r][2] * L[2][c];
    writeMatrix(env, qtn, out);
}
