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

/* ---- Bitmaps: pixels through Bitmap.getPixels/setPixels (0xAARRGGBB ints) as RGBA bytes ---- */
static int bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h) {
    if (bmp == NULL) return -1;
    jclass bc = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, bc);
    return (*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0 ? -1 : 0;
}

/* A malloc'ed RGBA copy of the bitmap's pixels (alpha kept), or NULL. */
static uint8_t *readBitmap(JNIEnv *env, jobject bmp, int *w, int *h) {
    if (bitmapSize(env, bmp, w, h) != 0) return NULL;
    jintArray argb = (*env)->NewIntArray(env, *w * *h);
    if (argb == NULL) return NULL;
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), argb, 0, *w, 0, 0, *w, *h);
    (*env)->DeleteLocalRef(env, bc);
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

static void writeBitmap(JNIEnv *env, jobject bmp, const uint8_t *pix, int w, int h) {
    jintArray argb = (*env)->NewIntArray(env, w * h);
    jint *a = argb ? (*env)->GetIntArrayElements(env, argb, NULL) : NULL;
    if (a == NULL) return;
    for (int i = 0; i < w * h; i++)
        a[i] = (jint)((uint32_t)pix[4 * i + 3] << 24 | (uint32_t)pix[4 * i] << 16 | (uint32_t)pix[4 * i + 1] << 8 | pix[4 * i + 2]);
    (*env)->ReleaseIntArrayElements(env, argb, a, 0);
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), argb, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, bc);
    (*env)->DeleteLocalRef(env, argb);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360_set360PatchPattern(
        JNIEnv *env, jclass cls, jobject bmp) {
    (void)cls;
    uint8_t *pix = NULL;
    int w = 0, h = 0;
    if (bmp != NULL) {
        pix = readBitmap(env, bmp, &w, &h);
        if (pix == NULL) return;
        for (uint8_t *p = pix; p < pix + (size_t)w * h * 4; p += 4) { /* composited over black */
            for (int k = 0; k < 3; k++) p[k] = (uint8_t)(p[k] * p[3] / 255);
            p[3] = 255;
        }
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

/* ---- Views of a sphere image. A direction is given in the GL sphere frame (see the top). ---- */
/* Equirectangular source: u = 1 - phi/2PI, v = theta/PI, wrapping around in u. */
static void sampleEquirect(const uint8_t *img, int w, int h, double px, double py, double pz, uint8_t *out) {
    double len = sqrt(px * px + py * py + pz * pz);
    if (len <= 0) { memset(out, 0, 4); return; }
    double t = acos(py / len), f = atan2(px, pz);
    double u = 1.0 - f / (2 * M_PI);
    u -= floor(u);
    sample(img, w, h, u * w, t / M_PI * h, out);
}

/* Fisheye source with its circle in the middle (a square frame, radius half its side), the
 * standard attitude and the lens angle of camera parameter 1, as dewarpRgba maps it. */
static void sampleFisheye(const uint8_t *img, int w, int h, double px, double py, double pz, uint8_t *out) {
    double R[3][3], half = (camParams[1] > 0 && camParams[1] < 360 ? camParams[1] : 240.0) * M_PI / 360.0;
    standardRMatrix(R);
    double len = sqrt(px * px + py * py + pz * pz);
    double qx = (R[0][0] * px + R[0][1] * py + R[0][2] * pz) / len;
    double qy = (R[1][0] * px + R[1][1] * py + R[1][2] * pz) / len;
    double qz = (R[2][0] * px + R[2][1] * py + R[2][2] * pz) / len;
    if (qy < cos(half)) { out[0] = out[1] = out[2] = 0; out[3] = 255; return; }
    double s = sqrt(1 - qy * qy), m = s < 1e-9 ? 0 : (w / 2.0) / half * acos(qy) / s;
    sample(img, w, h, w / 2.0 + m * qx, h / 2.0 - m * qz, out);
}

typedef void (*SphereSampler)(const uint8_t *, int, int, double, double, double, uint8_t *);

/* A flat (perspective) view of dw x dh looking at the middle of an equirect image (GL -z),
 * vfovDeg high, as the album shows a 360 photo or video. */
static void flatView(SphereSampler s, const uint8_t *src, int sw, int sh, uint8_t *dst, int dw, int dh, double vfovDeg) {
    double ty = tan((vfovDeg > 0 && vfovDeg < 170 ? vfovDeg : 60.0) * M_PI / 360.0), tx = ty * dw / dh;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++)
            s(src, sw, sh, (2.0 * (x + 0.5) / dw - 1) * tx, (1 - 2.0 * (y + 0.5) / dh) * ty, -1, dst + ((size_t)y * dw + x) * 4);
}

/* Photo360Util._getThumbnail: the album thumbnail of an equirect photo; totalPixels (60) is read
 * as the view's height in degrees. */
JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Photo360Util__1getThumbnail(
        JNIEnv *env, jclass cls, jobject photo, jdouble totalPixels, jobject thumb) {
    (void)cls;
    int sw, sh, dw, dh;
    if (bitmapSize(env, thumb, &dw, &dh) != 0) return;
    uint8_t *src = readBitmap(env, photo, &sw, &sh), *dst = src ? malloc((size_t)dw * dh * 4) : NULL;
    if (dst) {
        flatView(sampleEquirect, src, sw, sh, dst, dw, dh, totalPixels);
        writeBitmap(env, thumb, dst, dw, dh);
    }
    free(dst);
    free(src);
}

/* SnapshotGenerator.snapshot: the little-planet view GL360Render shows (its toCoordinate), at the
 * dest bitmap's size. Screen (nx, ny) in -1..1 scaled by the half extents goes through the
 * inverse stereographic projection, then through rotateMatrix (column-major, as
 * Matrix.multiplyMV applies it) into the GL sphere frame. */
JNIEXPORT void JNICALL Java_com_obrorex_app_omiStudio_ui_util_SnapshotGenerator_snapshot(
        JNIEnv *env, jclass cls, jobject srcBmp, jobject dstBmp, jfloat halfDepth, jfloat halfHeight, jfloatArray rot) {
    (void)cls;
    int sw, sh, dw, dh;
    float m[16];
    if (rot == NULL || (*env)->GetArrayLength(env, rot) < 16 || bitmapSize(env, dstBmp, &dw, &dh) != 0) return;
    (*env)->GetFloatArrayRegion(env, rot, 0, 16, m);
    uint8_t *src = readBitmap(env, srcBmp, &sw, &sh), *dst = src ? malloc((size_t)dw * dh * 4) : NULL;
    if (dst == NULL) { free(src); return; }
    for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
            double lx = (2.0 * (x + 0.5) / dw - 1) * halfDepth, ly = (1 - 2.0 * (y + 0.5) / dh) * halfHeight;
            double r1 = lx * lx + ly * ly, r2 = r1 + 1;
            double v[3] = {2 * lx / r2, 2 * ly / r2, (r1 - 1) / r2}, g[3];
            for (int i = 0; i < 3; i++) g[i] = m[i] * v[0] + m[4 + i] * v[1] + m[8 + i] * v[2] + m[12 + i];
            sampleEquirect(src, sw, sh, g[0], g[1], g[2], dst + ((size_t)y * dw + x) * 4);
        }
    }
    writeBitmap(env, dstBmp, dst, dw, dh);
    free(dst);
    free(src);
}

/* ---- Video360Util._getThumbnailAndInfo ----
 * Decoding through the app's own FFMpegDecoder (libffmpeg), the period metadata through
 * Video360Util.getPeriodString ("P: <startMs>(+HH:MM) <periodMs>,<n>", written by the generator).
 * The thumbnail is the frame in the middle of the video seen as flatView shows a photo; a square
 * frame is an original fisheye video. */
JNIEXPORT jint JNICALL Java_com_obrorex_support__1360_Video360Util__1getThumbnailAndInfo(
        JNIEnv *env, jclass cls, jstring path, jint totalPixels, jobject thumb, jobject info, jboolean needThumb) {
    if (path == NULL || info == NULL) return -1;
    jclass dc = (*env)->FindClass(env, "com/obrorex/_3rdParty/ffmpeg/FFMpegDecoder");
    if (dc == NULL) return -1;
    jobject dec = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "(Ljava/lang/String;ZZ)V"), path, JNI_TRUE, JNI_FALSE);
    if (dec == NULL) return -1;
    int w = (*env)->CallIntMethod(env, dec, (*env)->GetMethodID(env, dc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, dec, (*env)->GetMethodID(env, dc, "getHeight", "()I"));
    double dur = (*env)->CallDoubleMethod(env, dec, (*env)->GetMethodID(env, dc, "getDuration", "()D"));
    int rc = w > 0 && h > 0 ? 0 : -1;
    int tw, th;
    if (rc == 0 && needThumb && bitmapSize(env, thumb, &tw, &th) == 0) {
        jbyteArray frame = (*env)->NewByteArray(env, w * h * 4);
        jdoubleArray ts = (*env)->NewDoubleArray(env, 1);
        uint8_t *out = malloc((size_t)tw * th * 4);
        (*env)->CallVoidMethod(env, dec, (*env)->GetMethodID(env, dc, "seekTo", "(D)V"), dur / 2);
        if (frame && ts && out && (*env)->CallBooleanMethod(env, dec, (*env)->GetMethodID(env, dc, "readNextFrame", "([B[D)Z"), frame, ts)) {
            uint8_t *pix = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
            if (pix) {
                flatView(w == h ? sampleFisheye : sampleEquirect, pix, w, h, out, tw, th, totalPixels);
                (*env)->ReleasePrimitiveArrayCritical(env, frame, pix, JNI_ABORT);
                writeBitmap(env, thumb, out, tw, th);
            }
        }
        free(out);
    }
    (*env)->CallVoidMethod(env, dec, (*env)->GetMethodID(env, dc, "release", "()V"));
    if ((*env)->ExceptionCheck(env)) return -1;
    if (rc != 0) return rc;

    long long start = 0, period = 0;
    int hh = 0, mm = 0;
    char sign = '+';
    jstring ps = (jstring)(*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getPeriodString", "(Ljava/lang/String;)Ljava/lang/String;"), path);
    if (ps != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, ps, NULL);
        if (p == NULL || sscanf(p, "P: %lld(%c%d:%d) %lld", &start, &sign, &hh, &mm, &period) != 5) start = period = 0;
        if (p) (*env)->ReleaseStringUTFChars(env, ps, p);
    }
    jclass ic = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "width", "I"), w);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "height", "I"), h);
    (*env)->SetDoubleField(env, info, (*env)->GetFieldID(env, ic, "duration", "D"), dur);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, ic, "dtStart", "J"), start);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, ic, "period", "J"), period);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, ic, "secondsFromGMT", "I"), (sign == '-' ? -1 : 1) * (hh * 3600 + mm * 60));
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* ---- MS360FileUtil, VideoRotationFeeder: a file's circle, post attachment and eye (attitude)
 * data. Their layouts are not known here, so every file reads as carrying none: the callers then
 * keep their default circle and the standard attitude. Eye use is one global switch, on at start. */
JNIEXPORT jint JNICALL Java_com_obrorex_support__1360_MS360FileUtil_getOMIPostAttachment(
        JNIEnv *env, jclass cls, jstring file, jobject info) {
    (void)env; (void)cls; (void)file; (void)info;
    return -1;
}

static volatile int usingEye = 1;

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_enableToUseEye(JNIEnv *env, jclass cls, jboolean flag) {
    (void)env; (void)cls;
    usingEye = flag ? 1 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_isUsingEye(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return usingEye ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_obrorex_support__1360_VideoRotationFeeder_newImpl(
        JNIEnv *env, jclass cls, jstring source, jboolean importKeyframes) {
    (void)env; (void)cls; (void)source; (void)importKeyframes;
    return 0;
}
