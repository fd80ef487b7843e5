/* Stand-in for the native library liblive555.so: the RTSP client library (live555), used by com.obrorex._3rdParty.live555
 * and com.obrorex.stream.RtspStream. AppSystem loads it at start-up.
 * RtspStream: the RTSP reading and the H.264 decoding are handed on to Debian's ffmpeg (posix_spawnp, no shell),
 * which writes 800x800 RGBA frames to a pipe; a reader thread hands each to RtspStream.imageReceived with the
 * wall-clock time in ms (the clock of getCurSystemMs and System.currentTimeMillis). */
#define _GNU_SOURCE /* posix_spawn_file_actions_addclosefrom_np */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}

/* ---- com.obrorex.stream.RtspStream ---- */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "proc.h"

#define RTSP_W 800
#define RTSP_H 800
#define RTSP_FRAME (RTSP_W * RTSP_H * 4)

typedef struct {
    pid_t pid;
    int fd;
    pthread_t thread;
    volatile int stop;
} RtspReader;

static JavaVM *rtspVm;
static jclass rtspClass;
static jmethodID rtspImageReceived;
static jfieldID rtspMainHandler;

static jlong wallMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void *rtspRead(void *arg) {
    RtspReader *r = arg;
    JNIEnv *env;
    unsigned char *buf = malloc(RTSP_FRAME);
    if (buf == NULL || (*rtspVm)->AttachCurrentThread(rtspVm, (void **)&env, NULL) != 0) { free(buf); return NULL; }
    while (!r->stop) {
        if (read_full(r->fd, buf, RTSP_FRAME) < RTSP_FRAME) break;
        jlong t = wallMs();
        /* Java posts frames through mainHandler, set once startRtspStream has returned. */
        jobject h = (*env)->GetStaticObjectField(env, rtspClass, rtspMainHandler);
        if (h == NULL || r->stop) continue;
        (*env)->DeleteLocalRef(env, h);
        jbyteArray a = (*env)->NewByteArray(env, RTSP_FRAME);
        if (a == NULL) { (*env)->ExceptionClear(env); continue; }
        (*env)->SetByteArrayRegion(env, a, 0, RTSP_FRAME, (const jbyte *)buf);
        (*env)->CallStaticVoidMethod(env, rtspClass, rtspImageReceived, a, t);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        (*env)->DeleteLocalRef(env, a);
    }
    free(buf);
    (*rtspVm)->DetachCurrentThread(rtspVm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_com_obrorex_stream_RtspStream_startRtspStream(JNIEnv *env, jclass cls, jstring jurl) {
    if (jurl == NULL) return 0;
    if (rtspClass == NULL) {
        (*env)->GetJavaVM(env, &rtspVm);
        rtspImageReceived = (*env)->GetStaticMethodID(env, cls, "imageReceived", "([BJ)V");
        rtspMainHandler = (*env)->GetStaticFieldID(env, cls, "mainHandler", "Landroid/os/Handler;");
        if ((*env)->ExceptionCheck(env)) return 0;
        rtspClass = (jclass)(*env)->NewGlobalRef(env, cls);
    }
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    if (url == NULL) return 0;
    char *u = strdup(url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-rtsp_transport", "tcp", "-i", u, "-an",
                    "-vf", "scale=800:800", "-pix_fmt", "rgba", "-f", "rawvideo", "pipe:1", NULL};
    RtspReader *r = calloc(1, sizeof *r);
    if (r != NULL) r->pid = spawn(argv, &r->fd, NULL);
    free(u);
    if (r == NULL || !r->pid) { free(r); return 0; }
    if (pthread_create(&r->thread, NULL, rtspRead, r) != 0) {
        close(r->fd);
        reap(r->pid, 1);
        free(r);
        return 0;
    }
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_com_obrorex_stream_RtspStream_stopRtspStream(JNIEnv *env, jclass cls, jlong h) {
    (void)env; (void)cls;
    RtspReader *r = (RtspReader *)(intptr_t)h;
    if (r == NULL) return;
    r->stop = 1;
    kill(r->pid, SIGKILL); /* the pipe ends, so the reader thread's read returns */
    pthread_join(r->thread, NULL);
    reap(r->pid, 0);
    close(r->fd);
    free(r);
}

JNIEXPORT jlong JNICALL Java_com_obrorex_stream_RtspStream_getCurSystemMs(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return wallMs();
}
