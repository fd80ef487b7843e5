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
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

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
        size_t got = 0;
        while (got < RTSP_FRAME) {
            ssize_t n = read(r->fd, buf + got, RTSP_FRAME - got);
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0) goto end;
            got += n;
        }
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
end:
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
    int p[2];
    RtspReader *r = calloc(1, sizeof *r);
    if (r == NULL || pipe(p) != 0) { free(r); free(u); return 0; }
    fcntl(p[0], F_SETFD, FD_CLOEXEC);
    fcntl(p[1], F_SETFD, FD_CLOEXEC);
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t at;
    sigset_t none, def;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, p[1], 1);
    posix_spawn_file_actions_addclosefrom_np(&fa, 3); /* none of the JVM's sockets */
    posix_spawnattr_init(&at);
    sigemptyset(&none);
    sigemptyset(&def);
    sigaddset(&def, SIGPIPE);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setsigdefault(&at, &def);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    int rc = posix_spawnp(&r->pid, argv[0], &fa, &at, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    close(p[1]);
    free(u);
    if (rc != 0) { close(p[0]); free(r); return 0; }
    r->fd = p[0];
    if (pthread_create(&r->thread, NULL, rtspRead, r) != 0) {
        kill(r->pid, SIGKILL);
        waitpid(r->pid, NULL, 0);
        close(r->fd);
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
    while (waitpid(r->pid, NULL, 0) < 0 && errno == EINTR) {}
    close(r->fd);
    free(r);
}

JNIEXPORT jlong JNICALL Java_com_obrorex_stream_RtspStream_getCurSystemMs(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return wallMs();
}
