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

/* ---- MS360Geometry.fillMS360RMByAttitude: the camera attitude quaternion to the dewarp matrix ----
 * q = {w, x, y, z} as the app passes it (the notify socket's attitude with x, y, z negated: the turn
 * from the world to the camera), in the camera frame of the conventions above. R = S * M(q), S the
 * nominal attitude, so the identity attitude gives the standard matrix. */
JNIEXPORT void JNICALL Java_com_obrorex_support__1360_MS360Geometry_fillMS360RMByAttitude(
        JNIEnv *env, jclass cls, jdoubleArray jq, jobjectArray rMatrix) {
    (void)cls;
    double q[4], S[3][3], R[3][3];
    if (jq == NULL || (*env)->GetArrayLength(env, jq) < 4) return;
    (*env)->GetDoubleArrayRegion(env, jq, 0, 4, q);
    double n = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
    if (n <= 0) n = 1, q[0] = 1;
    double w = q[0] / n, x = q[1] / n, y = q[2] / n, z = q[3] / n;
    double M[3][3] = {{1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)},
                      {2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)},
                      {2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)}};
    standardRMatrix(S);
    for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++) R[i][j] = S[i][0] * M[0][j] + S[i][1] * M[1][j] + S[i][2] * M[2][j];
    writeMatrix(env, rMatrix, R);
}
