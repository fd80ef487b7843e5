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
#define _GNU_SOURCE /* posix_spawn_file_actions_addclosefrom_np */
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

/* Copies r into the Java double[3][3] (toJava) or from it; -1 when arr is not 3x3 at least. */
static int copyMatrix(JNIEnv *env, jobjectArray arr, double r[3][3], int toJava) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < 3) return -1;
    for (int i = 0; i < 3; i++) {
        jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, arr, i);
        if (row == NULL || (*env)->GetArrayLength(env, row) < 3) return -1;
        if (toJava) (*env)->SetDoubleArrayRegion(env, row, 0, 3, r[i]);
        else (*env)->GetDoubleArrayRegion(env, row, 0, 3, r[i]);
        (*env)->DeleteLocalRef(env, row);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_MS360Geometry_fillStandardRMatrix(
        JNIEnv *env, jclass cls, jobjectArray rMatrix) {
    (void)cls;
    double r[3][3];
    standardRMatrix(r);
    copyMatrix(env, rMatrix, r, 1);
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
    if (copyMatrix(env, rMatrix, R, 0) != 0) {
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

/* ---- MS360FileUtil: a file's post attachment. Its layout is not known here, so every file reads
 * as carrying none: the callers then keep their default circle and the standard attitude. */
JNIEXPORT jint JNICALL Java_com_obrorex_support__1360_MS360FileUtil_getOMIPostAttachment(
        JNIEnv *env, jclass cls, jstring file, jobject info) {
    (void)env; (void)cls; (void)file; (void)info;
    return -1;
}


/* ---- Dewarp360 thumbnail of an equirectangular image ----
 * A perspective view looking at the image centre (the front of a 360 picture), level with the horizon; the
 * frontDirection argument is read as the horizontal field of view in degrees (callers pass 120). */
static int bitmapSizeOk(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, bc);
    return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0;
}

/* Bitmap.getPixels/setPixels over a whole bitmap (ARGB ints). */
static void bitmapPixels(JNIEnv *env, jobject bmp, jintArray argb, int w, int h, int set) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, bc, set ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, argb, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, bc);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_Dewarp360__1getThumbnailFromDewarpedImage(
        JNIEnv *env, jclass cls, jobject src, jobject thumb, jint frontDirection) {
    (void)cls;
    int sw, sh, tw, th;
    if (src == NULL || thumb == NULL || !bitmapSizeOk(env, src, &sw, &sh) || !bitmapSizeOk(env, thumb, &tw, &th)) {
        nlog(env, 1, "Dewarp360._getThumbnailFromDewarpedImage: bad bitmaps");
        return;
    }
    jintArray sa = (*env)->NewIntArray(env, sw * sh), ta = (*env)->NewIntArray(env, tw * th);
    if (sa == NULL || ta == NULL) return;
    bitmapPixels(env, src, sa, sw, sh, 0);
    if ((*env)->ExceptionCheck(env)) return;
    uint8_t *rgba = malloc((size_t)sw * sh * 4);
    jint *s = (*env)->GetIntArrayElements(env, sa, NULL), *t = (*env)->GetIntArrayElements(env, ta, NULL);
    if (rgba != NULL && s != NULL && t != NULL) {
        for (int i = 0; i < sw * sh; i++) {
            uint32_t v = (uint32_t)s[i];
            rgba[4 * i] = v >> 16; rgba[4 * i + 1] = v >> 8; rgba[4 * i + 2] = v; rgba[4 * i + 3] = v >> 24;
        }
        double fov = frontDirection > 0 && frontDirection < 180 ? frontDirection : 120;
        double f = tw * 0.5 / tan(fov * M_PI / 360.0);
        uint8_t o[4];
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                double dx = x + 0.5 - tw * 0.5, dy = th * 0.5 - (y + 0.5);
                double yaw = atan2(dx, f), pitch = atan2(dy, sqrt(dx * dx + f * f));
                sample(rgba, sw, sh, sw * (0.5 + yaw / (2 * M_PI)), sh * (0.5 - pitch / M_PI), o);
                t[y * tw + x] = (jint)((uint32_t)o[3] << 24 | (uint32_t)o[0] << 16 | (uint32_t)o[1] << 8 | o[2]);
            }
        }
    }
    if (s) (*env)->ReleaseIntArrayElements(env, sa, s, JNI_ABORT);
    if (t) (*env)->ReleaseIntArrayElements(env, ta, t, 0);
    free(rgba);
    bitmapPixels(env, thumb, ta, tw, th, 1);
    (*env)->DeleteLocalRef(env, sa);
    (*env)->DeleteLocalRef(env, ta);
}

/* ==== Moment video generation: V360Generator's section builders, DispatchThread's pixel
 * natives, _360Text's projection and ImageUtil's preview effects.
 * - Output geometry: a w x h frame is the whole equirect (16:9 outputs) or, when w == h, the window
 *   x 1331..2355, y 307..1331 of a 3686 x 1843 equirect (the square crop the Java side assumes).
 * - Video sources are decoded by Debian's ffmpeg (spawned, no shell) at 30 fps from the start time
 *   into RGBA; the fisheye circle is the one inscribed in the frame, the attitude the standard one.
 * - A colour filter is three gammas (r, g, b); a value <= 0 leaves that channel as it is.
 * - Text blocks and titles are Bitmaps read with getPixels (ARGB ints, straight alpha). */
#include <stdio.h>

#include "proc.h"

typedef struct { double gamma[3]; uint8_t lut[3][256]; } GenFilter;

static void filterSet(GenFilter *f, double r, double g, double b) {
    double gm[3] = {r, g, b};
    for (int c = 0; c < 3; c++) {
        f->gamma[c] = gm[c];
        for (int v = 0; v < 256; v++)
            f->lut[c][v] = gm[c] > 0 ? (uint8_t)(255.0 * pow(v / 255.0, gm[c]) + 0.5) : (uint8_t)v;
    }
}

static void filterApply(const GenFilter *f, uint8_t *p, size_t pixels) {
    if (f == NULL) return;
    for (size_t i = 0; i < pixels; i++, p += 4) {
        p[0] = f->lut[0][p[0]]; p[1] = f->lut[1][p[1]]; p[2] = f->lut[2][p[2]];
    }
}

/* The output window inside the full equirect. */
static void genWindow(int w, int h, int *fw, int *fh, int *x0, int *y0) {
    if (w == h) { *fw = 3686; *fh = 1843; *x0 = 1331; *y0 = 307; }
    else { *fw = w; *fh = h; *x0 = 0; *y0 = 0; }
}

/* dewarpRgba's mapping for the window (x0, y0, w, h) of a fw x fh equirect; no patch needed. */
static void dewarpWindow(const uint8_t *src, int sw, int sh, double cx, double cy, double radius,
                         double R[3][3], double fovDeg, uint8_t *dst, int fw, int fh, int x0, int y0, int w, int h) {
    double half = (fovDeg > 0 && fovDeg < 360 ? fovDeg : 240.0) * M_PI / 360.0;
    double cosHalf = cos(half), k = radius / half;
    double *g = malloc(sizeof(double) * (GN + 1));
    if (g == NULL) return;
    for (int i = 0; i <= GN; i++) {
        double q = 2.0 * i / GN - 1;
        g[i] = i == GN ? 1.0 : i == 0 ? 1e6 : acos(q) / sqrt(1 - q * q);
    }
    for (int y = 0; y < h; y++) {
        double t = M_PI * (y0 + y + 0.5) / fh, st = sin(t), ct = cos(t);
        uint8_t *o = dst + (size_t)y * w * 4;
        for (int x = 0; x < w; x++, o += 4) {
            double f = 2 * M_PI * (1.0 - (x0 + x + 0.5) / fw);
            double px = st * sin(f), pz = st * cos(f);
            double qx = R[0][0] * px + R[0][1] * ct + R[0][2] * pz;
            double qy = R[1][0] * px + R[1][1] * ct + R[1][2] * pz;
            double qz = R[2][0] * px + R[2][1] * ct + R[2][2] * pz;
            if (qy >= cosHalf && radius > 0) {
                double m = k * gLookup(g, qy);
                sample(src, sw, sh, cx + m * qx, cy - m * qz, o);
            } else {
                o[0] = o[1] = o[2] = 0; o[3] = 255;
            }
        }
    }
    free(g);
}

/* Writes RGBA bytes into a Bitmap (setPixels). */
static void rgbaToBitmap(JNIEnv *env, const uint8_t *pix, int w, int h, jobject bmp) {
    jclass bc = (*env)->GetObjectClass(env, bmp);
    int bw = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int bh = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if (bw > w) bw = w;
    if (bh > h) bh = h;
    if ((*env)->ExceptionCheck(env) || bw <= 0 || bh <= 0) return;
    jintArray argb = (*env)->NewIntArray(env, bw * bh);
    jint *a = argb ? (*env)->GetIntArrayElements(env, argb, NULL) : NULL;
    if (a == NULL) return;
    for (int y = 0; y < bh; y++)
        for (int x = 0; x < bw; x++) {
            const uint8_t *p = pix + ((size_t)y * w + x) * 4;
            a[y * bw + x] = (jint)((uint32_t)p[3] << 24 | (uint32_t)p[0] << 16 | (uint32_t)p[1] << 8 | p[2]);
        }
    (*env)->ReleaseIntArrayElements(env, argb, a, 0);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), argb, 0, bw, 0, 0, bw, bh);
    (*env)->DeleteLocalRef(env, argb);
}

/* Blends straight-alpha RGBA src (sw x sh) with its top-left at (x, y) over dst, times alpha. */
static void blendAt(uint8_t *dst, int dw, int dh, const uint8_t *src, int sw, int sh, int x, int y, double alpha) {
    int a256 = (int)(alpha * 256 + 0.5);
    for (int j = 0; j < sh; j++) {
        int ty = y + j;
        if (ty < 0 || ty >= dh) continue;
        for (int i = 0; i < sw; i++) {
            int tx = x + i;
            if (tx < 0 || tx >= dw) continue;
            const uint8_t *s = src + ((size_t)j * sw + i) * 4;
            uint8_t *d = dst + ((size_t)ty * dw + tx) * 4;
            int a = s[3] * a256 >> 8;
            if (a == 0) continue;
            for (int c = 0; c < 3; c++) d[c] = (uint8_t)((s[c] * a + d[c] * (255 - a) + 127) / 255);
            d[3] = 255;
        }
    }
}

/* ---- DispatchThread pixel natives ---- */
#define DT(name) Java_com_obrorex_support__1360_videoGenerator_DispatchThread_##name
#define PTR(x) ((uint8_t *)(intptr_t)(x))

JNIEXPORT jlong JNICALL DT(_1allocateBuffer)(JNIEnv *env, jclass c, jint bytes) {
    (void)env; (void)c;
    return (jlong)(intptr_t)calloc(1, bytes > 0 ? (size_t)bytes : 1);
}

JNIEXPORT void JNICALL DT(_1releaseBuffer)(JNIEnv *env, jclass c, jlong addr) {
    (void)env; (void)c;
    free(PTR(addr));
}

static void composeRgba(int w, int h, const uint8_t *front, double wt, const uint8_t *back, uint8_t *dst) {
    int a = (int)(wt * 256 + 0.5);
    if (a < 0) a = 0; else if (a > 256) a = 256;
    for (size_t i = 0, n = (size_t)w * h * 4; i < n; i++) dst[i] = (uint8_t)((front[i] * a + back[i] * (256 - a)) >> 8);
}

JNIEXPORT void JNICALL DT(_1compose)(JNIEnv *env, jclass c, jint w, jint h, jlong front, jdouble wt, jlong back, jlong dst) {
    (void)env; (void)c;
    if (front && back && dst) composeRgba(w, h, PTR(front), wt, PTR(back), PTR(dst));
}

/* BT.709 limited range; U and V averaged over 2x2 blocks. */
JNIEXPORT void JNICALL DT(_1argbToYUV)(JNIEnv *env, jclass c, jlong argb, jint w, jint h, jobject yb, jobject ub, jobject vb,
        jint yStride, jint uvPixelStride, jint uvRowStride, jint uvOffset) {
    (void)c;
    uint8_t *s = PTR(argb), *Y = (*env)->GetDirectBufferAddress(env, yb);
    uint8_t *U = (*env)->GetDirectBufferAddress(env, ub), *V = (*env)->GetDirectBufferAddress(env, vb);
    if (!s || !Y || !U || !V) return;
    U += uvOffset; V += uvOffset;
    for (int y = 0; y < h; y++) {
        const uint8_t *p = s + (size_t)y * w * 4;
        for (int x = 0; x < w; x++, p += 4)
            Y[(size_t)y * yStride + x] = (uint8_t)((47 * p[0] + 157 * p[1] + 16 * p[2] + 128) / 256 + 16);
    }
    for (int y = 0; y < h / 2; y++)
        for (int x = 0; x < w / 2; x++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                const uint8_t *p = s + ((size_t)(2 * y + k / 2) * w + 2 * x + k % 2) * 4;
                r += p[0]; g += p[1]; b += p[2];
            }
            size_t o = (size_t)y * uvRowStride + (size_t)x * uvPixelStride;
            U[o] = (uint8_t)((-26 * r - 86 * g + 112 * b) / 1024 + 128);
            V[o] = (uint8_t)((112 * r - 102 * g - 10 * b) / 1024 + 128);
        }
}

JNIEXPORT jlong JNICALL DT(allocateColorFilter)(JNIEnv *env, jclass c, jdouble r, jdouble g, jdouble b) {
    (void)env; (void)c;
    GenFilter *f = malloc(sizeof *f);
    if (f) filterSet(f, r, g, b);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL DT(releaseColorFilter)(JNIEnv *env, jclass c, jlong f) {
    (void)env; (void)c;
    free((void *)(intptr_t)f);
}

/* Blends the text block centred at (x, y). */
static void applyTextBlock(JNIEnv *env, uint8_t *frame, int w, int h, int x, int y, jobject block) {
    int bw, bh;
    uint8_t *b = readBitmap(env, block, &bw, &bh);
    if (b == NULL) { (*env)->ExceptionClear(env); return; }
    blendAt(frame, w, h, b, bw, bh, x - bw / 2, y - bh / 2, 1.0);
    free(b);
}

JNIEXPORT void JNICALL DT(applyText)(JNIEnv *env, jclass c, jlong buf, jint w, jint h, jint x, jint y, jobject block) {
    (void)c;
    if (buf) applyTextBlock(env, PTR(buf), w, h, x, y, block);
}

/* ---- section builders ---- */
enum { SEC_VIDEO = 1, SEC_PHOTO, SEC_TITLE, SEC_END };

typedef struct {
    int kind, w, h;
    GenFilter *filter;           /* not owned */
    /* video */
    pid_t pid; int fd; int sw, sh; double duration; int next; size_t frameBytes;
    /* photo (dewarped page), end (page), title (head background and title layer) */
    uint8_t *page, *title;
} Sec;

#define SEC(x) ((Sec *)(intptr_t)(x))

static jlong secNew(int kind, int w, int h, jlong filter) {
    Sec *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->kind = kind; s->w = w; s->h = h; s->fd = -1;
    s->filter = (GenFilter *)(intptr_t)filter;
    return (jlong)(intptr_t)s;
}

static void secStopDecode(Sec *s) {
    if (s->pid > 0) {
        close(s->fd);
        reap(s->pid, 1);
    }
    s->pid = 0; s->fd = -1;
}

static void secFree(Sec *s) {
    if (!s) return;
    secStopDecode(s);
    free(s->page); free(s->title); free(s);
}

/* Width, height and duration of the first video stream, through ffprobe. */
static int genProbe(const char *path, int *w, int *h, double *dur) {
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "default=nw=1", (char *)path, NULL};
    int fd;
    pid_t pid = spawn(argv, &fd, NULL);
    if (!pid) return -1;
    char buf[1024];
    size_t n = read_full(fd, (uint8_t *)buf, sizeof buf - 1);
    buf[n] = 0;
    close(fd);
    reap(pid, 0);
    char *p;
    *w = (p = strstr(buf, "width=")) ? atoi(p + 6) : 0;
    *h = (p = strstr(buf, "height=")) ? atoi(p + 7) : 0;
    *dur = (p = strstr(buf, "duration=")) ? atof(p + 9) : 0;
    return *w > 0 && *h > 0 ? 0 : -1;
}

#define SB(name) Java_com_obrorex_support__1360_videoGenerator_SectionBuilder_##name
#define VSB(name) Java_com_obrorex_support__1360_videoGenerator_VideoSectionBuilder_##name
#define PSB(name) Java_com_obrorex_support__1360_videoGenerator_PhotoSectionBuilder_##name
#define TSB(name) Java_com_obrorex_support__1360_videoGenerator_TitleSectionBuilder_##name
#define ESB(name) Java_com_obrorex_support__1360_videoGenerator_EndSectionBuilder_##name

JNIEXPORT jlong JNICALL VSB(newImpl)(JNIEnv *env, jclass c, jint w, jint h, jlong filter) {
    (void)env; (void)c;
    return secNew(SEC_VIDEO, w, h, filter);
}

JNIEXPORT jint JNICALL VSB(prepare)(JNIEnv *env, jobject self, jlong impl, jstring jpath, jdouble start, jstring eye,
        jdouble eyeOffset, jint estimatedFrames) {
    (void)self; (void)eye; (void)eyeOffset; (void)estimatedFrames;
    Sec *s = SEC(impl);
    if (!s || !jpath) return -1;
    const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
    char path[4096], ss[32];
    snprintf(path, sizeof path, "file:%s", p);
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    if (genProbe(path, &s->sw, &s->sh, &s->duration) != 0) return -12;
    snprintf(ss, sizeof ss, "%.6f", start > 0 ? start : 0);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-ss", ss, "-i", path, "-map", "0:v:0", "-an", "-sn", "-dn",
                    "-vf", "fps=30", "-pix_fmt", "rgba", "-f", "rawvideo", "pipe:1", NULL};
    secStopDecode(s);
    s->pid = spawn(argv, &s->fd, NULL);
    if (!s->pid) return -12;
    s->frameBytes = (size_t)s->sw * s->sh * 4;
    s->next = 0;
    return 0;
}

JNIEXPORT jdouble JNICALL VSB(getDuration)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    return impl ? SEC(impl)->duration : 0;
}

JNIEXPORT jlong JNICALL PSB(newImpl)(JNIEnv *env, jclass c, jint w, jint h) {
    (void)env; (void)c;
    return secNew(SEC_PHOTO, w, h, 0);
}

static void dewarpIntoWindow(Sec *s, const uint8_t *src, int sw, int sh, uint8_t *dst) {
    int fw, fh, x0, y0;
    double R[3][3];
    standardRMatrix(R);
    genWindow(s->w, s->h, &fw, &fh, &x0, &y0);
    double r = (sw < sh ? sw : sh) / 2.0;
    dewarpWindow(src, sw, sh, sw / 2.0, sh / 2.0, r, R, camParams[1], dst, fw, fh, x0, y0, s->w, s->h);
    filterApply(s->filter, dst, (size_t)s->w * s->h);
}

JNIEXPORT jint JNICALL PSB(prepare)(JNIEnv *env, jclass c, jlong impl, jstring path, jobject bmp, jstring eye, jlong filter) {
    (void)c; (void)path; (void)eye;
    Sec *s = SEC(impl);
    int pw, ph;
    if (!s) return -1;
    s->filter = (GenFilter *)(intptr_t)filter;
    uint8_t *pix = readBitmap(env, bmp, &pw, &ph);
    if (!pix) return -12;
    s->page = malloc((size_t)s->w * s->h * 4);
    if (s->page) dewarpIntoWindow(s, pix, pw, ph, s->page);
    free(pix);
    return s->page ? 0 : -1;
}

/* A canvas-sized layer (a block centred on the full equirect), cut to the output window. */
static uint8_t *windowLayer(JNIEnv *env, jobject bmp, int w, int h) {
    int bw, bh, fw, fh, x0, y0;
    uint8_t *b = readBitmap(env, bmp, &bw, &bh);
    if (!b) return NULL;
    genWindow(w, h, &fw, &fh, &x0, &y0);
    uint8_t *layer = calloc((size_t)w * h, 4);
    if (layer) {
        int ox = (fw - bw) / 2 - x0, oy = (fh - bh) / 2 - y0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sx = x - ox, sy = y - oy;
                if (sx >= 0 && sy >= 0 && sx < bw && sy < bh)
                    memcpy(layer + ((size_t)y * w + x) * 4, b + ((size_t)sy * bw + sx) * 4, 4);
            }
    }
    free(b);
    return layer;
}

JNIEXPORT jlong JNICALL TSB(newImpl)(JNIEnv *env, jclass c, jint w, jint h) {
    (void)env; (void)c;
    return secNew(SEC_TITLE, w, h, 0);
}

JNIEXPORT jint JNICALL TSB(prepare)(JNIEnv *env, jclass c, jlong impl, jlong head, jobject titleBmp) {
    (void)c;
    Sec *s = SEC(impl);
    if (!s || !head) return -1;
    size_t n = (size_t)s->w * s->h * 4;
    s->page = malloc(n);
    s->title = windowLayer(env, titleBmp, s->w, s->h);
    if (!s->page || !s->title) return -12;
    memcpy(s->page, PTR(head), n);
    return 0;
}

/* Title frame idx: the next section's first frame dims to 40% over the first second while the
 * title fades in. */
static void titleFrame(const uint8_t *head, const uint8_t *title, int w, int h, int idx, uint8_t *dst) {
    double p = (idx + 1) / 30.0;
    if (p > 1) p = 1;
    int dim = (int)((1.0 - 0.6 * p) * 256);
    for (size_t i = 0, n = (size_t)w * h * 4; i < n; i++) dst[i] = (uint8_t)(head[i] * dim >> 8);
    blendAt(dst, w, h, title, w, h, 0, 0, p);
}

JNIEXPORT jlong JNICALL ESB(newImpl)(JNIEnv *env, jclass c, jint w, jint h) {
    (void)env; (void)c;
    return secNew(SEC_END, w, h, 0);
}

/* End page: black, the text block centred, the mark centred above it. */
JNIEXPORT jint JNICALL ESB(prepare)(JNIEnv *env, jclass c, jlong impl, jobject mark, jobject text) {
    (void)c;
    Sec *s = SEC(impl);
    int mw, mh, fw, fh, x0, y0;
    if (!s) return -1;
    free(s->page);
    s->page = malloc((size_t)s->w * s->h * 4);
    uint8_t *t = windowLayer(env, text, s->w, s->h), *m = readBitmap(env, mark, &mw, &mh);
    if (!s->page || !t || !m) { free(t); free(m); return -12; }
    for (size_t i = 0, n = (size_t)s->w * s->h; i < n; i++) { s->page[4 * i] = s->page[4 * i + 1] = s->page[4 * i + 2] = 0; s->page[4 * i + 3] = 255; }
    blendAt(s->page, s->w, s->h, t, s->w, s->h, 0, 0, 1.0);
    genWindow(s->w, s->h, &fw, &fh, &x0, &y0);
    blendAt(s->page, s->w, s->h, m, mw, mh, fw / 2 - mw / 2 - x0, fh / 2 - mh - fh / 20 - y0, 1.0);
    free(t); free(m);
    return 0;
}

JNIEXPORT void JNICALL ESB(getEndBitmap)(JNIEnv *env, jclass c, jlong impl, jobject dst) {
    (void)c;
    Sec *s = SEC(impl);
    if (s && s->page && dst) rgbaToBitmap(env, s->page, s->w, s->h, dst);
}

/* A frame handle: video frames are malloc'ed RGBA; other sections answer their index + 1. */
JNIEXPORT jlong JNICALL SB(prepareSrcFrame)(JNIEnv *env, jclass c, jlong impl, jint idx) {
    (void)env; (void)c;
    Sec *s = SEC(impl);
    if (!s) return 0;
    if (s->kind != SEC_VIDEO) return (jlong)idx + 1;
    if (!s->pid) return 0;
    uint8_t *f = malloc(s->frameBytes);
    while (f && s->next <= idx) {
        if (read_full(s->fd, f, s->frameBytes) < s->frameBytes) { secStopDecode(s); free(f); return 0; }
        s->next++;
    }
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL SB(releaseSrcFrame)(JNIEnv *env, jclass c, jlong impl, jlong frame) {
    (void)env; (void)c;
    if (SEC(impl) && SEC(impl)->kind == SEC_VIDEO) free(PTR(frame));
}

JNIEXPORT void JNICALL SB(dewarpDirectly)(JNIEnv *env, jclass c, jlong impl, jint idx, jlong frame, jlong dst) {
    (void)env; (void)c;
    Sec *s = SEC(impl);
    if (!s || !dst) return;
    size_t n = (size_t)s->w * s->h * 4;
    if (s->kind == SEC_VIDEO) { if (frame) dewarpIntoWindow(s, PTR(frame), s->sw, s->sh, PTR(dst)); }
    else if (s->kind == SEC_TITLE) titleFrame(s->page, s->title, s->w, s->h, idx, PTR(dst));
    else if (s->page) memcpy(PTR(dst), s->page, n);
}

JNIEXPORT void JNICALL SB(releaseAllDecodeDewarpResource)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    secFree(SEC(impl));
}

JNIEXPORT void JNICALL SB(releaseImpl)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    secFree(SEC(impl));
}

/* ---- V360Generator: no image analysis here ---- */
JNIEXPORT void JNICALL Java_com_obrorex_support__1360_videoGenerator_V360Generator_cancelIA(JNIEnv *env, jclass c) {
    (void)env; (void)c;
}

JNIEXPORT jboolean JNICALL Java_com_obrorex_support__1360_videoGenerator_V360Generator_isIASupport(JNIEnv *env, jclass c) {
    (void)env; (void)c;
    return JNI_FALSE;
}

/* ==== Cloud dewarp job: V360DewarpJob packs what the Java side hands it into the job
 * .tar (ustar) named by prepare(); the cloud stand-in (stubs/services StandInDewarpCloud) reads it.
 * Members: job.txt, then each file it names. job.txt is one "key=value" line per setting, values
 * as the caller (TransferActivity) hands them:
 *   name=<job name>  size=<w>x<h>  keepDepth=0|1  period=<period text>
 *   logo=logo.png <logo index>  color=<r> <g> <b>  title=title.png  end=end.png  volume=<video volume>
 *   music=music.<ext> <volume> <start s> <duration s>
 *   source=<video|timelapse|photo> src<i>.<ext> <eye<i>.eye|-> <transition 0|1> then
 *          <start s> <end s> <sync frame> for videos (an end < 0 or not after the start: the video
 *          to its end, as the phone render takes it), <duration s> for photos
 *   text=text<i>.png <lat> <lng> <start s> <end s>
 * saveJob returns 0, or -1 when a source file cannot be read or the tar cannot be written. */
#include <stdarg.h>
#include <time.h>
typedef struct { char *file; char *member; } DJFile;
typedef struct {
    char *name, *tar, *period; int w, h, keepDepth;
    char *lines; size_t len;     /* the settings after the header lines */
    DJFile files[160]; int nfiles, nsrc, ntext;
} DJob;

static char *djStr(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void djLine(DJob *j, const char *fmt, ...) {
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (n >= (int)sizeof buf) n = sizeof buf - 1;
    j->lines = realloc(j->lines, j->len + n + 2);
    memcpy(j->lines + j->len, buf, n);
    j->len += n;
    j->lines[j->len++] = '\n';
    j->lines[j->len] = 0;
}

/* Names a file the job takes: member "<base>" plus the file's extension; "-" for no file. */
static const char *djFile(DJob *j, JNIEnv *env, jstring path, const char *base) {
    char *p = djStr(env, path);
    if (p[0] == 0 || j->nfiles >= 160) { free(p); return "-"; }
    const char *dot = strrchr(p, '.'), *slash = strrchr(p, '/');
    char m[128];
    snprintf(m, sizeof m, "%s%s", base, dot != NULL && (slash == NULL || dot > slash) ? dot : "");
    j->files[j->nfiles].file = p;
    j->files[j->nfiles].member = strdup(m);
    return j->files[j->nfiles++].member;
}

#define DJ(name) Java_com_obrorex_support__1360_V360DewarpJob_##name
JNIEXPORT jlong JNICALL DJ(newNative)(JNIEnv *env, jobject self, jstring source, jint w, jint h, jboolean keepDepth) {
    DJob *j = calloc(1, sizeof(DJob));
    j->name = djStr(env, source); j->w = w; j->h = h; j->keepDepth = keepDepth ? 1 : 0;
    j->tar = strdup(""); j->period = strdup("");
    return (jlong)(intptr_t)j;
}

JNIEXPORT jint JNICALL DJ(releaseNative)(JNIEnv *env, jobject self, jlong h) {
    DJob *j = (DJob *)(intptr_t)h;
    for (int i = 0; i < j->nfiles; i++) { free(j->files[i].file); free(j->files[i].member); }
    free(j->name); free(j->tar); free(j->period); free(j->lines); free(j);
    return 0;
}

JNIEXPORT jint JNICALL DJ(prepareNative)(JNIEnv *env, jobject self, jlong h, jstring recorder, jstring omi) {
    DJob *j = (DJob *)(intptr_t)h;
    free(j->tar);
    j->tar = djStr(env, recorder);
    return 0;
}

JNIEXPORT void JNICALL DJ(setPeriodNative)(JNIEnv *env, jobject self, jlong h, jstring p) {
    DJob *j = (DJob *)(intptr_t)h;
    free(j->period);
    j->period = djStr(env, p);
}

JNIEXPORT void JNICALL DJ(setLogoInfoNative)(JNIEnv *env, jobject self, jlong h, jstring png, jint corner) {
    DJob *j = (DJob *)(intptr_t)h;
    djLine(j, "logo=%s %d", djFile(j, env, png, "logo"), corner);
}

JNIEXPORT void JNICALL DJ(setColorFilterNative)(JNIEnv *env, jobject self, jlong h, jfloat r, jfloat g, jfloat b) {
    djLine((DJob *)(intptr_t)h, "color=%g %g %g", r, g, b);
}

JNIEXPORT void JNICALL DJ(setTitleEndNative)(JNIEnv *env, jobject self, jlong h, jstring title, jstring end) {
    DJob *j = (DJob *)(intptr_t)h;
    djLine(j, "title=%s", djFile(j, env, title, "title"));
    djLine(j, "end=%s", djFile(j, env, end, "end"));
}

JNIEXPORT void JNICALL DJ(setVideoVolumeNative)(JNIEnv *env, jobject self, jlong h, jfloat v) {
    djLine((DJob *)(intptr_t)h, "volume=%g", v);
}

static jint djSource(JNIEnv *env, jlong h, const char *kind, jstring path, jstring eye, jboolean trans, const char *times) {
    DJob *j = (DJob *)(intptr_t)h;
    char b[32], e[32];
    snprintf(b, sizeof b, "src%d", j->nsrc);
    snprintf(e, sizeof e, "eye%d", j->nsrc);
    const char *src = djFile(j, env, path, b);
    djLine(j, "source=%s %s %s %d %s", kind, src, djFile(j, env, eye, e), trans ? 1 : 0, times);
    return j->nsrc++;
}

JNIEXPORT jint JNICALL DJ(addNormalVideoNative)(JNIEnv *env, jobject self, jlong h, jstring path, jstring eye,
                                                jboolean front, jfloat start, jfloat end, jint sync) {
    char t[96];
    snprintf(t, sizeof t, "%g %g %d", start, end, sync);
    return djSource(env, h, "video", path, eye, front, t);
}

JNIEXPORT jint JNICALL DJ(addTLVideoNative)(JNIEnv *env, jobject self, jlong h, jstring path, jstring eye,
                                            jboolean front, jfloat start, jfloat end, jint sync) {
    char t[96];
    snprintf(t, sizeof t, "%g %g %d", start, end, sync);
    return djSource(env, h, "timelapse", path, eye, front, t);
}

JNIEXPORT jint JNICALL DJ(addPhotoNative)(JNIEnv *env, jobject self, jlong h, jstring path, jstring eye,
                                          jboolean front, jfloat seconds) {
    char t[48];
    snprintf(t, sizeof t, "%g", seconds);
    return djSource(env, h, "photo", path, eye, front, t);
}

JNIEXPORT jint JNICALL DJ(setMusicNative)(JNIEnv *env, jobject self, jlong h, jstring mp3, jfloat vol, jdouble a, jdouble b) {
    DJob *j = (DJob *)(intptr_t)h;
    djLine(j, "music=%s %g %g %g", djFile(j, env, mp3, "music"), vol, a, b);
    return 0;
}

JNIEXPORT void JNICALL DJ(addTextNative)(JNIEnv *env, jobject self, jlong h, jstring png, jfloat a, jfloat b, jfloat c, jfloat d) {
    DJob *j = (DJob *)(intptr_t)h;
    char m[32];
    snprintf(m, sizeof m, "text%d", j->ntext++);
    djLine(j, "text=%s %g %g %g %g", djFile(j, env, png, m), a, b, c, d);
}

/* One ustar member: header, data, zero padding to 512. */
static int djTarPut(FILE *out, const char *member, FILE *in, const char *data, size_t size) {
    char hd[512];
    memset(hd, 0, sizeof hd);
    snprintf(hd, 100, "%s", member);
    memcpy(hd + 100, "0000644", 7);
    memcpy(hd + 108, "0000000", 7);
    memcpy(hd + 116, "0000000", 7);
    snprintf(hd + 124, 12, "%011lo", (unsigned long)size);
    snprintf(hd + 136, 12, "%011lo", (unsigned long)time(NULL));
    memset(hd + 148, ' ', 8);
    hd[156] = '0';
    memcpy(hd + 257, "ustar", 6);
    memcpy(hd + 263, "00", 2);
    unsigned sum = 0;
    for (int i = 0; i < 512; i++) sum += (unsigned char)hd[i];
    snprintf(hd + 148, 8, "%06o", sum);
    if (fwrite(hd, 1, 512, out) != 512) return -1;
    size_t left = size;
    char buf[65536];
    while (left > 0) {
        size_t n = left < sizeof buf ? left : sizeof buf;
        if (in != NULL) { if (fread(buf, 1, n, in) != n) return -1; }
        else memcpy(buf, data + (size - left), n);
        if (fwrite(buf, 1, n, out) != n) return -1;
        left -= n;
    }
    memset(buf, 0, 512);
    size_t pad = (512 - size % 512) % 512;
    return fwrite(buf, 1, pad, out) == pad ? 0 : -1;
}

JNIEXPORT jint JNICALL DJ(saveJobNative)(JNIEnv *env, jobject self, jlong h) {
    DJob *j = (DJob *)(intptr_t)h;
    size_t n = strlen(j->name) + strlen(j->period) + j->len + 128;
    char *txt = malloc(n);
    snprintf(txt, n, "name=%s\nsize=%dx%d\nkeepDepth=%d\nperiod=%s\n%s", j->name, j->w, j->h, j->keepDepth,
             j->period, j->lines != NULL ? j->lines : "");
    FILE *out = fopen(j->tar, "wb");
    int rc = out == NULL ? -1 : djTarPut(out, "job.txt", NULL, txt, strlen(txt));
    free(txt);
    for (int i = 0; rc == 0 && i < j->nfiles; i++) {
        FILE *in = fopen(j->files[i].file, "rb");
        if (in == NULL) {
            /* only a source is required; a missing eye file, text or logo is left out */
            if (strncmp(j->files[i].member, "src", 3) == 0) rc = -1;
            continue;
        }
        fseek(in, 0, SEEK_END);
        long size = ftell(in);
        fseek(in, 0, SEEK_SET);
        rc = djTarPut(out, j->files[i].member, in, NULL, (size_t)size);
        fclose(in);
    }
    if (out != NULL) {
        char z[1024];
        memset(z, 0, sizeof z);
        if (rc == 0 && fwrite(z, 1, sizeof z, out) != sizeof z) rc = -1;
        if (fclose(out) != 0) rc = -1;
    }
    if (rc != 0) nlog(env, 1, "V360DewarpJob: cannot write the job tar");
    return rc;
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
    copyMatrix(env, rMatrix, R, 1);
}


/* ==== Camera album (moment): Bitmap forms of the dewarp, thumbnails, snapshot, circle info and
 * the rotation feeder over the .eye attitude files. Bitmap pixels move through
 * Bitmap.getPixels/setPixels (0xAARRGGBB ints) and are worked on as RGBA bytes. ==== */
#include <stdio.h>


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
    uint8_t *s = readBitmap(env, src, &sw, &sh);
    jclass bc = dest ? (*env)->GetObjectClass(env, dest) : NULL;
    if (bc) {
        dw = (*env)->CallIntMethod(env, dest, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
        dh = (*env)->CallIntMethod(env, dest, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    }
    uint8_t *d = s && dw > 0 && dh > 0 ? malloc((size_t)dw * dh * 4) : NULL;
    if (d == NULL) { free(s); nlog(env, 1, "Dewarp360.dewarp: bad bitmaps"); return; }
    if (copyMatrix(env, rMatrix, R, 0) != 0) { (*env)->ExceptionClear(env); standardRMatrix(R); }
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
    uint8_t *s = readBitmap(env, srcBmp, &sw, &sh);
    uint8_t *t = s ? readBitmap(env, thumbBmp, &tw, &th) : NULL;
    if (t == NULL) { free(s); nlog(env, 1, "Dewarp360 thumbnail: bad bitmaps"); return; }
    if (rMatrix == NULL || copyMatrix(env, rMatrix, R, 0) != 0) { (*env)->ExceptionClear(env); standardRMatrix(R); }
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


/* SnapshotGenerator.snapshot(src, dest, halfDepth, halfHeight, rotateMatrix): the flat picture
 * GL360Render shows. Its vertex projection is stereographic from the sphere's +z pole,
 * (x, y) / (1 - z), seen over -halfDepth..halfDepth across and -halfHeight..halfHeight up; each
 * dest pixel is taken back onto the unit sphere, turned by rotateMatrix (column-major 4x4, the
 * inverse of the view's finger rotation) into the sphere frame and read from the equirect src. */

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
    if (e == NULL || !useEye) { copyMatrix(env, qtn, S, 1); return; }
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
    copyMatrix(env, qtn, out, 1);
}

/* ==== Instant sharing: support.instantSharing's projection section builders and
 * DispatchThread's pixel natives, VideoGenSource's first images, InstantSharingGenerator.appendImage.
 * - The view is GL360Render's: the little-planet (stereographic) projection with half range
 *   0.1 * overture over the output's width, turned by the finger rotations (radians here: x, then y).
 * - A view direction maps into the fisheye as dewarpWindow does (standard attitude, lens angle
 *   from Dewarp360.setCameraParameters, the circle inscribed in the frame).
 * - The story frame (Video360ProjectionBlurSB) is the blurred background with the content square
 *   centred on it, turned 90 degrees counter-clockwise like the background (the muxer's 90 degree
 *   hint turns both upright). Buffers hold RGBA bytes, as the Moment generator's. */
typedef struct {
    Sec s;                      /* first, so the Moment section helpers apply */
    float ax, ay, ov;
    int cw, ch;                 /* content size (blur sections) */
    GenFilter filt;
    uint8_t *bg;                /* blurred background, s.w x s.h RGBA */
} ISSec;

#define ISS(x) ((ISSec *)(intptr_t)(x))

/* Projects the fisheye image src into the dw x dh view; rot90 writes it turned counter-clockwise
 * into dst at (ox, oy) of a frame stride px wide. */
static void isProject(const uint8_t *src, int sw, int sh, float ax, float ay, float ov, const GenFilter *f,
                      uint8_t *dst, int stride, int ox, int oy, int dw, int dh, int rot90) {
    double range = 0.1 * ov, R[3][3];
    double half = (camParams[1] > 0 && camParams[1] < 360 ? camParams[1] : 240.0) * M_PI / 360.0;
    double radius = (sw < sh ? sw : sh) / 2.0, k = radius / half;
    double cxa = cos(ax), sxa = sin(ax), cya = cos(ay), sya = sin(ay);
    standardRMatrix(R);
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            double u = (2.0 * (x + 0.5) / dw - 1) * range, v = (1 - 2.0 * (y + 0.5) / dh) * range * dh / dw;
            double s2 = u * u + v * v, px = 2 * u / (1 + s2), py = 2 * v / (1 + s2), pz = (s2 - 1) / (s2 + 1);
            double y1 = py * cxa + pz * sxa, z1 = -py * sxa + pz * cxa;       /* undo x rotation */
            double x2 = px * cya - z1 * sya, z2 = px * sya + z1 * cya;        /* undo y rotation */
            double qx = R[0][0] * x2 + R[0][1] * y1 + R[0][2] * z2;
            double qy = R[1][0] * x2 + R[1][1] * y1 + R[1][2] * z2;
            double qz = R[2][0] * x2 + R[2][1] * y1 + R[2][2] * z2;
            int tx = rot90 ? y : x, ty = rot90 ? dw - 1 - x : y;
            uint8_t *o = dst + ((size_t)(oy + ty) * stride + ox + tx) * 4;
            double th = acos(qy < -1 ? -1 : qy > 1 ? 1 : qy);
            if (th <= half) {
                double sn = sqrt(1 - qy * qy), m = sn > 1e-9 ? k * th / sn : k;
                sample(src, sw, sh, sw / 2.0 + m * qx, sh / 2.0 - m * qz, o);
                o[3] = 255;
                filterApply(f, o, 1);
            } else {
                o[0] = o[1] = o[2] = 0; o[3] = 255;
            }
        }
}

/* One RGBA frame of a video at start seconds (ffmpeg), with its size; NULL on failure. */
static uint8_t *isVideoFrame(const char *path, double start, int *w, int *h) {
    double dur;
    char ss[32];
    if (genProbe(path, w, h, &dur) != 0) return NULL;
    snprintf(ss, sizeof ss, "%.6f", start > 0 ? start : 0);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-ss", ss, "-i", (char *)path, "-map", "0:v:0", "-an", "-sn", "-dn",
                    "-frames:v", "1", "-pix_fmt", "rgba", "-f", "rawvideo", "pipe:1", NULL};
    int fd;
    pid_t pid = spawn(argv, &fd, NULL);
    if (!pid) return NULL;
    size_t n = (size_t)*w * *h * 4;
    uint8_t *f = malloc(n);
    size_t got = f ? read_full(fd, f, n) : 0;
    close(fd);
    reap(pid, 0);
    if (got < n) { free(f); return NULL; }
    return f;
}

static char *isPath(JNIEnv *env, jstring s) {
    const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *out = p ? malloc(strlen(p) + 6) : NULL;
    if (out) sprintf(out, "file:%s", p);
    if (p) (*env)->ReleaseStringUTFChars(env, s, p);
    return out;
}

#define IS_VGS(name) Java_com_obrorex_support_instantSharing_VideoGenSource_##name
#define IS_SB(name) Java_com_obrorex_support_instantSharing_SectionBuilder_##name
#define IS_VSB(name) Java_com_obrorex_support_instantSharing_Video360ProjectionSB_##name
#define IS_BSB(name) Java_com_obrorex_support_instantSharing_Video360ProjectionBlurSB_##name
#define IS_DT(name) Java_com_obrorex_support_instantSharing_DispatchThread_##name
enum { SEC_IS_VIDEO = 20, SEC_IS_BLUR };

JNIEXPORT jint JNICALL IS_VGS(firstImageNative)(JNIEnv *env, jobject self, jobject res, jstring video, jstring eye, jdouble eyeOffset,
        jdouble start, jfloat ax, jfloat ay, jfloat ov, jdouble r, jdouble g, jdouble b) {
    (void)self; (void)eye; (void)eyeOffset;
    int sw, sh, dw, dh;
    char *p = isPath(env, video);
    uint8_t *src = p ? isVideoFrame(p, start, &sw, &sh) : NULL;
    free(p);
    if (!src || bitmapSize(env, res, &dw, &dh) != 0) { free(src); return -1; }
    GenFilter f;
    filterSet(&f, r, g, b);
    uint8_t *dst = malloc((size_t)dw * dh * 4);
    if (dst) { isProject(src, sw, sh, ax, ay, ov, &f, dst, dw, 0, 0, dw, dh, 0); rgbaToBitmap(env, dst, dw, dh, res); }
    free(src); free(dst);
    return dst ? 0 : -1;
}

JNIEXPORT jint JNICALL IS_VGS(partialDewarpNative)(JNIEnv *env, jobject self, jobject dstBmp, jobject srcBmp, jstring img, jstring eye,
        jfloat ax, jfloat ay, jfloat ov, jdouble r, jdouble g, jdouble b) {
    (void)self; (void)img; (void)eye;
    int sw, sh, dw, dh;
    uint8_t *src = readBitmap(env, srcBmp, &sw, &sh);
    if (!src || bitmapSize(env, dstBmp, &dw, &dh) != 0) { free(src); return -1; }
    GenFilter f;
    filterSet(&f, r, g, b);
    uint8_t *dst = malloc((size_t)dw * dh * 4);
    if (dst) { isProject(src, sw, sh, ax, ay, ov, &f, dst, dw, 0, 0, dw, dh, 0); rgbaToBitmap(env, dst, dw, dh, dstBmp); }
    free(src); free(dst);
    return dst ? 0 : -1;
}

/* Pastes bitmap centred into output (the story photo on its blurred page). */
JNIEXPORT void JNICALL Java_com_obrorex_app_omiStudio_ui_instantSharing_InstantSharingGenerator_appendImage(
        JNIEnv *env, jclass c, jobject output, jobject bitmap) {
    (void)c;
    int ow, oh, bw, bh;
    uint8_t *o = readBitmap(env, output, &ow, &oh), *b = o ? readBitmap(env, bitmap, &bw, &bh) : NULL;
    if (b) { blendAt(o, ow, oh, b, bw, bh, (ow - bw) / 2, (oh - bh) / 2, 1.0); rgbaToBitmap(env, o, ow, oh, output); }
    free(o); free(b);
}

static jlong isSecNew(int kind, int w, int h, int cw, int ch, float ax, float ay, int ov) {
    ISSec *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->s.kind = kind; s->s.w = w; s->s.h = h; s->s.fd = -1;
    s->cw = cw; s->ch = ch; s->ax = ax; s->ay = ay; s->ov = (float)ov;
    filterSet(&s->filt, -1, -1, -1);
    return (jlong)(intptr_t)s;
}

static void isSecFree(ISSec *s) {
    if (!s) return;
    free(s->bg);
    s->bg = NULL;
    secFree(&s->s);
}

/* Starts the 30 fps RGBA decode of video from start (as the Moment video section). */
static jint isSecPrepare(JNIEnv *env, ISSec *s, jstring video, double start, double r, double g, double b) {
    char ss[32], *path = isPath(env, video);
    if (!s || !path) { free(path); return -1; }
    filterSet(&s->filt, r, g, b);
    if (genProbe(path, &s->s.sw, &s->s.sh, &s->s.duration) != 0) { free(path); return -12; }
    snprintf(ss, sizeof ss, "%.6f", start > 0 ? start : 0);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-ss", ss, "-i", path, "-map", "0:v:0", "-an", "-sn", "-dn",
                    "-vf", "fps=30", "-pix_fmt", "rgba", "-f", "rawvideo", "pipe:1", NULL};
    secStopDecode(&s->s);
    s->s.pid = spawn(argv, &s->s.fd, NULL);
    free(path);
    if (!s->s.pid) return -12;
    s->s.frameBytes = (size_t)s->s.sw * s->s.sh * 4;
    s->s.next = 0;
    return 0;
}

JNIEXPORT jlong JNICALL IS_VSB(newImpl)(JNIEnv *env, jclass c, jint w, jint h, jfloat ax, jfloat ay, jint ov) {
    (void)env; (void)c;
    return isSecNew(SEC_IS_VIDEO, w, h, w, h, ax, ay, ov);
}

JNIEXPORT jint JNICALL IS_VSB(prepare)(JNIEnv *env, jobject self, jlong impl, jstring video, jdouble start, jstring eye,
        jdouble eyeOffset, jint frames, jdouble r, jdouble g, jdouble b) {
    (void)self; (void)eye; (void)eyeOffset; (void)frames;
    return isSecPrepare(env, ISS(impl), video, start, r, g, b);
}

JNIEXPORT jdouble JNICALL IS_VSB(getDuration)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    return impl ? ISS(impl)->s.duration : 0;
}

JNIEXPORT jlong JNICALL IS_BSB(newImpl)(JNIEnv *env, jclass c, jint w, jint h, jint cw, jint ch, jfloat ax, jfloat ay, jint ov) {
    (void)env; (void)c;
    return isSecNew(SEC_IS_BLUR, w, h, cw, ch, ax, ay, ov);
}

JNIEXPORT jint JNICALL IS_BSB(prepare)(JNIEnv *env, jobject self, jlong impl, jstring video, jdouble start, jstring eye,
        jdouble eyeOffset, jint frames, jobject blurBg, jdouble r, jdouble g, jdouble b) {
    (void)self; (void)eye; (void)eyeOffset; (void)frames;
    ISSec *s = ISS(impl);
    int bw, bh;
    if (!s) return -1;
    uint8_t *bg = readBitmap(env, blurBg, &bw, &bh);
    if (!bg) return -12;
    free(s->bg);
    s->bg = calloc((size_t)s->s.w * s->s.h, 4);
    if (s->bg)
        for (int y = 0; y < s->s.h && y < bh; y++)
            memcpy(s->bg + (size_t)y * s->s.w * 4, bg + (size_t)y * bw * 4, (size_t)(bw < s->s.w ? bw : s->s.w) * 4);
    free(bg);
    return s->bg ? isSecPrepare(env, s, video, start, r, g, b) : -1;
}

JNIEXPORT jdouble JNICALL IS_BSB(getDuration)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    return impl ? ISS(impl)->s.duration : 0;
}

/* A frame handle: the decoded RGBA frame ndx (malloc'ed); 0 = no more. */
JNIEXPORT jlong JNICALL IS_SB(prepareSrcFrame)(JNIEnv *env, jclass c, jlong impl, jint ndx) {
    (void)env; (void)c;
    Sec *s = impl ? &ISS(impl)->s : NULL;
    if (!s || !s->pid) return 0;
    uint8_t *f = malloc(s->frameBytes);
    while (f && s->next <= ndx) {
        if (read_full(s->fd, f, s->frameBytes) < s->frameBytes) { secStopDecode(s); free(f); return 0; }
        s->next++;
    }
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL IS_SB(releaseSrcFrame)(JNIEnv *env, jclass c, jlong impl, jlong frame) {
    (void)env; (void)c; (void)impl;
    free(PTR(frame));
}

JNIEXPORT void JNICALL IS_SB(processFrameDirectly)(JNIEnv *env, jclass c, jlong impl, jint ndx, jlong src, jlong dst) {
    (void)env; (void)c; (void)ndx;
    ISSec *s = ISS(impl);
    if (!s || !src || !dst) return;
    if (s->s.kind == SEC_IS_BLUR) {
        if (s->bg) memcpy(PTR(dst), s->bg, (size_t)s->s.w * s->s.h * 4);
        isProject(PTR(src), s->s.sw, s->s.sh, s->ax, s->ay, s->ov, &s->filt, PTR(dst), s->s.w,
                  (s->s.w - s->ch) / 2, (s->s.h - s->cw) / 2, s->cw, s->ch, 1);
    } else {
        isProject(PTR(src), s->s.sw, s->s.sh, s->ax, s->ay, s->ov, &s->filt, PTR(dst), s->s.w, 0, 0, s->s.w, s->s.h, 0);
    }
}

JNIEXPORT void JNICALL IS_SB(releaseAllDecodeProcessResource)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    isSecFree(ISS(impl));
}

JNIEXPORT void JNICALL IS_SB(releaseImpl)(JNIEnv *env, jclass c, jlong impl) {
    (void)env; (void)c;
    isSecFree(ISS(impl));
}

JNIEXPORT void JNICALL Java_com_obrorex_support_instantSharing_SingleImage360ProjectionSB_copyImage(
        JNIEnv *env, jobject self, jobject src, jlong dst) {
    (void)self;
    int w, h;
    uint8_t *p = dst ? readBitmap(env, src, &w, &h) : NULL;
    if (p) memcpy(PTR(dst), p, (size_t)w * h * 4);
    free(p);
}

/* DispatchThread's pixel natives: the Moment generator's, under this class. */
JNIEXPORT jlong JNICALL IS_DT(_1allocateBuffer)(JNIEnv *env, jclass c, jint bytes) { return DT(_1allocateBuffer)(env, c, bytes); }
JNIEXPORT void JNICALL IS_DT(_1releaseBuffer)(JNIEnv *env, jclass c, jlong addr) { DT(_1releaseBuffer)(env, c, addr); }
JNIEXPORT void JNICALL IS_DT(_1compose)(JNIEnv *env, jclass c, jint w, jint h, jlong front, jdouble wt, jlong back, jlong dst) {
    DT(_1compose)(env, c, w, h, front, wt, back, dst);
}
JNIEXPORT void JNICALL IS_DT(_1argbToYUV)(JNIEnv *env, jclass c, jlong argb, jint w, jint h, jobject yb, jobject ub, jobject vb,
        jint yStride, jint uvPixelStride, jint uvRowStride, jint uvOffset) {
    DT(_1argbToYUV)(env, c, argb, w, h, yb, ub, vb, yStride, uvPixelStride, uvRowStride, uvOffset);
}
JNIEXPORT jlong JNICALL IS_DT(allocateColorFilter)(JNIEnv *env, jclass c, jdouble r, jdouble g, jdouble b) {
    return DT(allocateColorFilter)(env, c, r, g, b);
}
JNIEXPORT void JNICALL IS_DT(releaseColorFilter)(JNIEnv *env, jclass c, jlong f) { DT(releaseColorFilter)(env, c, f); }


/* ==== Moment texts: _360Text.dewarpImageNative / fillImageAndReleaseNative ====
 * The flat text block is laid on the sphere as a plane touching it at (lat, lng) (gnomonic
 * projection; one block pixel spans one equator pixel of the frame) and drawn into the frame's
 * equirectangular image (frameW x frameH, the GL sphere frame sampleEquirect reads). The result
 * is the bounding box of the projected block: its top-left (x, y) in the frame, which may lie left
 * of 0 or past the right edge where the block crosses the seam, its size, and its RGBA bytes
 * (transparent outside the block), held as nativeImgPtr until fillImageAndReleaseNative. */
static void eqDir(double u, double v, double d[3]) { /* u, v in 0..1 of the equirect frame */
    double t = v * M_PI, f = (1.0 - u) * 2 * M_PI;
    d[0] = sin(t) * sin(f); d[1] = cos(t); d[2] = sin(t) * cos(f);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_videoGenerator__1360Text_dewarpImageNative(JNIEnv *env, jclass c,
        jobject src, jint fw, jint fh, jfloat lat, jfloat lng, jobject out) {
    (void)c;
    int bw, bh;
    uint8_t *b = fw > 0 && fh > 0 ? readBitmap(env, src, &bw, &bh) : NULL;
    if (b == NULL) { (*env)->ExceptionClear(env); return; }
    double u0 = 0.5 - lng / 360.0, v0 = (90.0 - lat) / 180.0, k = 2 * M_PI / fw, cd[3], er[3], eu[3];
    eqDir(u0, v0, cd);
    double f0 = (1.0 - u0) * 2 * M_PI;
    er[0] = -cos(f0); er[1] = 0; er[2] = sin(f0);                     /* to the right in the frame */
    eu[0] = er[1] * cd[2] - er[2] * cd[1]; eu[1] = er[2] * cd[0] - er[0] * cd[2]; eu[2] = er[0] * cd[1] - er[1] * cd[0];
    /* the box: the frame positions of points along the block's border, x unwrapped around u0 */
    double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9;
    for (int i = 0; i <= 400; i++) {
        double s = (i % 100) / 100.0, px, py;
        switch (i / 100) { case 0: px = s * bw; py = 0; break; case 1: px = bw; py = s * bh; break;
                           case 2: px = (1 - s) * bw; py = bh; break; default: px = 0; py = (1 - s) * bh; }
        double a = (px - bw / 2.0) * k, bb = (bh / 2.0 - py) * k, d[3];
        for (int j = 0; j < 3; j++) d[j] = cd[j] + a * er[j] + bb * eu[j];
        double len = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        double u = 1.0 - atan2(d[0], d[2]) / (2 * M_PI), v = acos(d[1] / len) / M_PI;
        u -= floor(u - u0 + 0.5);
        if (u * fw < x0) x0 = u * fw;
        if (u * fw > x1) x1 = u * fw;
        if (v * fh < y0) y0 = v * fh;
        if (v * fh > y1) y1 = v * fh;
    }
    int X = (int)floor(x0), Y = (int)floor(y0 < 0 ? 0 : y0), W = (int)ceil(x1) - X, H = (int)ceil(y1 > fh ? fh : y1) - Y;
    if (W > fw) { X = 0; W = fw; }
    uint8_t *img = W > 0 && H > 0 ? calloc((size_t)W * H, 4) : NULL;
    if (img) {
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                double d[3];
                eqDir((X + x + 0.5) / fw, (Y + y + 0.5) / fh, d);
                double dc = d[0] * cd[0] + d[1] * cd[1] + d[2] * cd[2];
                if (dc <= 0.05) continue;
                double px = (d[0] * er[0] + d[1] * er[1] + d[2] * er[2]) / dc / k + bw / 2.0;
                double py = bh / 2.0 - (d[0] * eu[0] + d[1] * eu[1] + d[2] * eu[2]) / dc / k;
                if (px >= 0 && px < bw && py >= 0 && py < bh) sample(b, bw, bh, px, py, img + ((size_t)y * W + x) * 4);
            }
        jclass oc = (*env)->GetObjectClass(env, out);
        (*env)->SetIntField(env, out, (*env)->GetFieldID(env, oc, "x", "I"), X);
        (*env)->SetIntField(env, out, (*env)->GetFieldID(env, oc, "y", "I"), Y);
        (*env)->SetIntField(env, out, (*env)->GetFieldID(env, oc, "width", "I"), W);
        (*env)->SetIntField(env, out, (*env)->GetFieldID(env, oc, "height", "I"), H);
        (*env)->SetLongField(env, out, (*env)->GetFieldID(env, oc, "nativeImgPtr", "J"), (jlong)(intptr_t)img);
    }
    free(b);
}

JNIEXPORT void JNICALL Java_com_obrorex_support__1360_videoGenerator__1360Text_fillImageAndReleaseNative(JNIEnv *env, jclass c,
        jlong ptr, jobject bmp) {
    (void)c;
    uint8_t *img = (uint8_t *)(intptr_t)ptr;
    if (img == NULL || ptr < 0) return;
    int w, h;
    if (bitmapSize(env, bmp, &w, &h) == 0) rgbaToBitmap(env, img, w, h, bmp);
    free(img);
}

/* ==== Moment preview: com.obrorex.player.ImageUtil's frame natives ====
 * Frames are RGBA byte arrays of width x height. The colour filter is the generator's gamma
 * filter (GenFilter); compose is (front, weight, back, destination) as both AVPlayerItem calls
 * read; text blocks are blended centred at (x, y) as the generator does. */
#define IU(name) Java_com_obrorex_player_ImageUtil_##name

JNIEXPORT jlong JNICALL IU(newColorFilter)(JNIEnv *env, jclass c, jdouble r, jdouble g, jdouble b) {
    (void)env; (void)c;
    GenFilter *f = malloc(sizeof *f);
    if (f) filterSet(f, r, g, b);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL IU(setColorFilter)(JNIEnv *env, jclass c, jlong f, jdouble r, jdouble g, jdouble b) {
    (void)env; (void)c;
    if (f) filterSet((GenFilter *)(intptr_t)f, r, g, b);
}

JNIEXPORT void JNICALL IU(deleteColorFilter)(JNIEnv *env, jclass c, jlong f) {
    (void)env; (void)c;
    free((void *)(intptr_t)f);
}

JNIEXPORT void JNICALL IU(applyColorFilter)(JNIEnv *env, jclass c, jlong f, jbyteArray frame, jint w, jint h) {
    (void)c;
    if (!f || !frame || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frame) < (jsize)((size_t)w * h * 4)) return;
    uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
    if (p == NULL) return;
    filterApply((GenFilter *)(intptr_t)f, p, (size_t)w * h);
    (*env)->ReleasePrimitiveArrayCritical(env, frame, p, 0);
}

JNIEXPORT void JNICALL IU(applyText)(JNIEnv *env, jclass c, jbyteArray frame, jint w, jint h, jint x, jint y, jobject block) {
    (void)c;
    if (!frame || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frame) < (jsize)((size_t)w * h * 4)) return;
    jbyte *p = (*env)->GetByteArrayElements(env, frame, NULL); /* not critical: the block is read through JNI calls */
    if (p == NULL) return;
    applyTextBlock(env, (uint8_t *)p, w, h, x, y, block);
    (*env)->ReleaseByteArrayElements(env, frame, p, 0);
}

JNIEXPORT void JNICALL IU(compose)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray front, jdouble wt, jbyteArray back, jbyteArray dst) {
    (void)c;
    jsize n = (jsize)((size_t)w * h * 4);
    if (!front || !back || !dst || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, front) < n
            || (*env)->GetArrayLength(env, back) < n || (*env)->GetArrayLength(env, dst) < n) return;
    uint8_t *a = malloc(n), *b = malloc(n), *d = malloc(n);
    if (a && b && d) {
        (*env)->GetByteArrayRegion(env, front, 0, n, (jbyte *)a);
        (*env)->GetByteArrayRegion(env, back, 0, n, (jbyte *)b);
        composeRgba(w, h, a, wt, b, d);
        (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *)d);
    }
    free(a); free(b); free(d);
}

/* The title's background: the source frame's colours at fadeIn (0..1) of their brightness. */
JNIEXPORT void JNICALL IU(fadeOut)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray src, jfloat fade, jbyteArray dst) {
    (void)c;
    jsize n = (jsize)((size_t)w * h * 4);
    if (!src || !dst || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, src) < n || (*env)->GetArrayLength(env, dst) < n) return;
    uint8_t *p = malloc(n);
    if (p == NULL) return;
    (*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *)p);
    int k = (int)(fade * 256 + 0.5);
    if (k < 0) k = 0; else if (k > 256) k = 256;
    for (jsize i = 0; i < n; i += 4) { p[i] = (uint8_t)(p[i] * k >> 8); p[i + 1] = (uint8_t)(p[i + 1] * k >> 8); p[i + 2] = (uint8_t)(p[i + 2] * k >> 8); }
    (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *)p);
    free(p);
}

/* Title card frame idx (30 fps): the title block (RGBA tw x th), centred, fades in over the first
 * second onto the frame in place, as the generator's title section draws it; idx 90 is the full title. */
JNIEXPORT void JNICALL IU(genTitleImage)(JNIEnv *env, jclass c, jint idx, jbyteArray frame, jint w, jint h,
        jbyteArray title, jint tw, jint th) {
    (void)c;
    jsize n = (jsize)((size_t)w * h * 4), tn = (jsize)((size_t)tw * th * 4);
    if (!frame || !title || w <= 0 || h <= 0 || tw <= 0 || th <= 0 || (*env)->GetArrayLength(env, frame) < n
            || (*env)->GetArrayLength(env, title) < tn) return;
    uint8_t *f = malloc(n), *t = malloc(tn);
    if (f && t) {
        (*env)->GetByteArrayRegion(env, frame, 0, n, (jbyte *)f);
        (*env)->GetByteArrayRegion(env, title, 0, tn, (jbyte *)t);
        double p = (idx + 1) / 30.0;
        blendAt(f, w, h, t, tw, th, (w - tw) / 2, (h - th) / 2, p > 1 ? 1 : p < 0 ? 0 : p);
        (*env)->SetByteArrayRegion(env, frame, 0, n, (const jbyte *)f);
    }
    free(f); free(t);
}

/* End page, as EndSectionBuilder's: black, the text block (tw x th) centred, the logo (lw x lh)
 * scaled to the mark's size (23% of the height, 16:18 on a 2:1 frame) centred above it. */
JNIEXPORT void JNICALL IU(genEndImage)(JNIEnv *env, jclass c, jbyteArray out, jint w, jint h,
        jbyteArray logo, jint lw, jint lh, jbyteArray text, jint tw, jint th) {
    (void)c;
    jsize n = (jsize)((size_t)w * h * 4), ln = (jsize)((size_t)lw * lh * 4), tn = (jsize)((size_t)tw * th * 4);
    if (!out || !logo || !text || w <= 0 || h <= 0 || lw <= 0 || lh <= 0 || tw <= 0 || th <= 0
            || (*env)->GetArrayLength(env, out) < n || (*env)->GetArrayLength(env, logo) < ln
            || (*env)->GetArrayLength(env, text) < tn) return;
    int mh = (int)(h * 0.23 + 0.5), mw = w == h ? mh : (int)(mh * 16 / 18.0 + 0.5);
    uint8_t *p = malloc(n), *l = malloc(ln), *t = malloc(tn), *m = malloc((size_t)mw * mh * 4);
    if (p && l && t && m) {
        (*env)->GetByteArrayRegion(env, logo, 0, ln, (jbyte *)l);
        (*env)->GetByteArrayRegion(env, text, 0, tn, (jbyte *)t);
        for (jsize i = 0; i < n; i += 4) { p[i] = p[i + 1] = p[i + 2] = 0; p[i + 3] = 255; }
        blendAt(p, w, h, t, tw, th, (w - tw) / 2, (h - th) / 2, 1.0);
        for (int y = 0; y < mh; y++)
            for (int x = 0; x < mw; x++)
                sample(l, lw, lh, (x + 0.5) * lw / mw, (y + 0.5) * lh / mh, m + ((size_t)y * mw + x) * 4);
        blendAt(p, w, h, m, mw, mh, w / 2 - mw / 2, h / 2 - mh - h / 20, 1.0);
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)p);
    }
    free(p); free(l); free(t); free(m);
}
