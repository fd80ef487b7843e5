/* Stand-in for the native library libffmpeg.so: the media decode/encode/mux library (ffmpeg), used by com.obrorex._3rdParty.ffmpeg and the audio helpers.
 * FFMpegDecoder and FFMpegAudioDecoder hand the media work on to Debian's ffprobe (stream facts at init) and
 * ffmpeg (a decode pipe started at the seek position), both run with posix_spawnp and no shell.
 * Conventions: a handle is a malloc'ed Media cast to jlong; init answers 0 on failure (no such stream) and every
 * call accepts 0. Times are seconds from the start of the file. Video frames are RGBA bytes (pixel format 2,
 * w*h*4) when isThree60 is set, else I420 (format 0); each frame's time comes from the showinfo filter on the
 * child's stderr. Audio is interleaved s16le, 1024 samples a call, at most 2 channels; an empty array at the end. */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

#define AUDIO_CHUNK_SAMPLES 1024

typedef struct {
    char *path;          /* "file:" + the Java path, so no name reads as an option or protocol */
    int video;
    int width, height, format, frame_size;
    int rate, channels;
    double duration, fps;
    double seek;         /* where the next pipe starts */
    pid_t pid;           /* 0: no pipe running */
    int out_fd;
    FILE *info;          /* video: the child's stderr */
    long long count;     /* frames or samples read since the pipe started */
    int eof;
    unsigned char *buf;
} Media;

/* Runs argv with stdout on *out and stderr on *err (or /dev/null when err is NULL); stdin is /dev/null. */
static pid_t spawn(char *const argv[], int *out, int *err) {
    int op[2], ep[2] = {-1, -1};
    if (pipe2(op, O_CLOEXEC) != 0) return 0;
    if (err && pipe2(ep, O_CLOEXEC) != 0) { close(op[0]); close(op[1]); return 0; }
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t at;
    sigset_t none, def;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, op[1], 1);
    if (err) posix_spawn_file_actions_adddup2(&fa, ep[1], 2);
    else posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    /* Only 0-2 reach the child: a pipe the JVM is opening for another process at that moment
     * must not be held open by this long-lived child. */
    posix_spawn_file_actions_addclosefrom_np(&fa, 3);
    posix_spawnattr_init(&at);
    sigemptyset(&none);
    sigemptyset(&def);
    sigaddset(&def, SIGPIPE);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setsigdefault(&at, &def);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &fa, &at, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    close(op[1]);
    if (err) close(ep[1]);
    if (rc != 0) {
        close(op[0]);
        if (err) close(ep[0]);
        return 0;
    }
    *out = op[0];
    if (err) *err = ep[0];
    return pid;
}

static void reap(pid_t pid, int kill_it) {
    if (pid <= 0) return;
    if (kill_it) kill(pid, SIGKILL);
    while (waitpid(pid, NULL, 0) < 0 && errno == EINTR) {}
}

/* Reads up to n bytes, stopping early only at end of file or on an error. */
static size_t read_full(int fd, unsigned char *p, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, p + got, n - got);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) break;
        got += (size_t)r;
    }
    return got;
}

static double parse_rate(const char *s) {
    double num = 0, den = 1;
    if (sscanf(s, "%lf/%lf", &num, &den) < 1 || den == 0) return 0;
    return num / den;
}

/* Fills m from ffprobe's facts about the first video (or audio) stream; returns 0 when there is none. */
static int probe(Media *m) {
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", m->video ? "v:0" : "a:0",
                    "-show_entries", "stream=width,height,avg_frame_rate,r_frame_rate,sample_rate,channels,duration:format=duration",
                    "-of", "flat", "-i", m->path, NULL};
    int fd;
    pid_t pid = spawn(argv, &fd, NULL);
    if (!pid) return 0;
    FILE *f = fdopen(fd, "r");
    if (!f) { close(fd); reap(pid, 1); return 0; }
    char line[512];
    int found = 0;
    double sdur = 0, fdur = 0, avg = 0, rfr = 0;
    while (fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = 0;
        char *v = eq + 1;
        if (*v == '"') v++;
        v[strcspn(v, "\"\n")] = 0;
        const char *key = strrchr(line, '.');
        key = key ? key + 1 : line;
        int in_stream = strncmp(line, "streams.stream.0.", 17) == 0;
        if (in_stream) found = 1;
        if (!in_stream && strcmp(line, "format.duration") == 0) fdur = atof(v);
        else if (!in_stream) continue;
        else if (!strcmp(key, "width")) m->width = atoi(v);
        else if (!strcmp(key, "height")) m->height = atoi(v);
        else if (!strcmp(key, "avg_frame_rate")) avg = parse_rate(v);
        else if (!strcmp(key, "r_frame_rate")) rfr = parse_rate(v);
        else if (!strcmp(key, "sample_rate")) m->rate = atoi(v);
        else if (!strcmp(key, "channels")) m->channels = atoi(v);
        else if (!strcmp(key, "duration")) sdur = atof(v);
    }
    fclose(f);
    reap(pid, 0);
    m->duration = sdur > 0 ? sdur : (fdur > 0 ? fdur : 0);
    m->fps = avg > 0 ? avg : (rfr > 0 ? rfr : 30.0);
    if (!found) return 0;
    return m->video ? (m->width > 0 && m->height > 0) : (m->rate > 0 && m->channels > 0);
}

static void stop_pipe(Media *m) {
    if (!m->pid) return;
    if (m->info) fclose(m->info);
    close(m->out_fd);
    reap(m->pid, 1);
    m->pid = 0;
    m->info = NULL;
    m->out_fd = -1;
}

static int start_pipe(Media *m) {
    char ss[64], ac[16], ar[32];
    snprintf(ss, sizeof ss, "%.6f", m->seek);
    snprintf(ac, sizeof ac, "%d", m->channels);
    snprintf(ar, sizeof ar, "%d", m->rate);
    char *argv[40];
    int n = 0;
    argv[n++] = "ffmpeg";
    argv[n++] = "-nostdin"; argv[n++] = "-hide_banner"; argv[n++] = "-nostats";
    argv[n++] = "-v"; argv[n++] = m->video ? "info" : "error";
    if (m->seek > 0) { argv[n++] = "-ss"; argv[n++] = ss; }
    if (m->video) argv[n++] = "-noautorotate";
    argv[n++] = "-i"; argv[n++] = m->path;
    argv[n++] = "-sn"; argv[n++] = "-dn";
    if (m->video) {
        argv[n++] = "-map"; argv[n++] = "0:v:0"; argv[n++] = "-an";
        argv[n++] = "-vf"; argv[n++] = "showinfo=checksum=0";
        argv[n++] = "-fps_mode"; argv[n++] = "passthrough";
        argv[n++] = "-pix_fmt"; argv[n++] = m->format == 2 ? "rgba" : "yuv420p";
        argv[n++] = "-f"; argv[n++] = "rawvideo";
    } else {
        argv[n++] = "-map"; argv[n++] = "0:a:0"; argv[n++] = "-vn";
        argv[n++] = "-ac"; argv[n++] = ac; argv[n++] = "-ar"; argv[n++] = ar;
        argv[n++] = "-f"; argv[n++] = "s16le";
    }
    argv[n++] = "pipe:1";
    argv[n] = NULL;
    int out, err = -1;
    pid_t pid = spawn(argv, &out, m->video ? &err : NULL);
    if (!pid) return 0;
    m->pid = pid;
    m->out_fd = out;
    m->info = m->video ? fdopen(err, "r") : NULL;
    if (m->video && !m->info) close(err);
    m->count = 0;
    return 1;
}

static jlong open_media(JNIEnv *env, jstring jpath, int video, int rgba) {
    if (!jpath) return 0;
    const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!p) return 0;
    Media *m = calloc(1, sizeof *m);
    if (m) m->path = malloc(strlen(p) + 6);
    if (m && m->path) sprintf(m->path, "file:%s", p);
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    if (!m || !m->path) goto fail;
    m->video = video;
    m->out_fd = -1;
    if (!probe(m)) goto fail;
    if (video) {
        m->format = rgba ? 2 : 0;
        m->frame_size = rgba ? m->width * m->height * 4
                             : m->width * m->height + 2 * ((m->width + 1) / 2) * ((m->height + 1) / 2);
        m->buf = malloc(m->frame_size);
    } else {
        if (m->channels > 2) m->channels = 2;
        m->buf = malloc(AUDIO_CHUNK_SAMPLES * m->channels * 2);
    }
    if (!m->buf) goto fail;
    return (jlong)(intptr_t)m;
fail:
    if (m) { free(m->path); free(m); }
    return 0;
}

static void close_media(jlong h) {
    Media *m = (Media *)(intptr_t)h;
    if (!m) return;
    stop_pipe(m);
    free(m->buf);
    free(m->path);
    free(m);
}

static void seek_media(jlong h, jdouble sec) {
    Media *m = (Media *)(intptr_t)h;
    if (!m) return;
    stop_pipe(m);
    m->seek = sec > 0 ? sec : 0;
    m->eof = 0;
}

static void put_time(JNIEnv *env, jdoubleArray ts, double t) {
    if (ts && (*env)->GetArrayLength(env, ts) > 0) (*env)->SetDoubleArrayRegion(env, ts, 0, 1, &t);
}

#define M(h) ((Media *)(intptr_t)(h))

/* ---- com.obrorex._3rdParty.ffmpeg.FFMpegAudioDecoder ---- */

JNIEXPORT jlong JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_init(JNIEnv *env, jclass c, jstring path) {
    (void)c;
    return open_media(env, path, 0, 0);
}

JNIEXPORT void JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_release(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    close_media(h);
}

JNIEXPORT jdouble JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_getDuration(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->duration : 0;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_getSampleRate(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->rate : 0;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_getChannels(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->channels : 0;
}

JNIEXPORT void JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_seekTo(JNIEnv *env, jclass c, jlong h, jdouble sec) {
    (void)env; (void)c;
    seek_media(h, sec);
}

JNIEXPORT jbyteArray JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegAudioDecoder_readNextAudioFrame(JNIEnv *env, jclass c, jlong h, jdoubleArray ts) {
    (void)c;
    Media *m = M(h);
    size_t got = 0;
    if (m && !m->eof && (m->pid || start_pipe(m))) {
        size_t frame = (size_t)m->channels * 2;
        got = read_full(m->out_fd, m->buf, AUDIO_CHUNK_SAMPLES * frame);
        got -= got % frame;
        if (got > 0) put_time(env, ts, m->seek + (double)m->count / m->rate);
        m->count += got / frame;
        if (got < AUDIO_CHUNK_SAMPLES * frame) { m->eof = 1; stop_pipe(m); }
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize)got);
    if (out && got) (*env)->SetByteArrayRegion(env, out, 0, (jsize)got, (const jbyte *)m->buf);
    return out;
}

/* ---- com.obrorex._3rdParty.ffmpeg.FFMpegDecoder ---- */

JNIEXPORT jlong JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_init(JNIEnv *env, jclass c, jstring path, jboolean isThree60, jboolean ragRotate) {
    (void)c; (void)ragRotate; /* the callers pass their hardware-decode wish here; ffmpeg decodes in software */
    return open_media(env, path, 1, isThree60);
}

/* The dewarp settings are never used by the callers; frames are handed back as decoded. */
JNIEXPORT void JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_setDewarpInfos(JNIEnv *env, jclass c, jlong h, jstring parms,
        jdouble x_dist, jdouble y_dist, jint exit_width, jint exit_height) {
    (void)env; (void)c; (void)h; (void)parms; (void)x_dist; (void)y_dist; (void)exit_width; (void)exit_height;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getWidth(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->width : 0;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getHeight(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->height : 0;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getPixelFormat(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->format : -1;
}

JNIEXPORT jint JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getFrameBufferSize(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->frame_size : 0;
}

JNIEXPORT jdouble JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getDuration(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->duration : 0;
}

JNIEXPORT jdouble JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_getFrameRate(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    return h ? M(h)->fps : 30.0;
}

JNIEXPORT void JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_seekTo(JNIEnv *env, jclass c, jlong h, jdouble sec) {
    (void)env; (void)c;
    seek_media(h, sec);
}

JNIEXPORT jboolean JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_readNextFrame(JNIEnv *env, jclass c, jlong h, jbyteArray buffer, jdoubleArray ts) {
    (void)c;
    Media *m = M(h);
    if (!m || m->eof || !buffer) return JNI_FALSE;
    if (!m->pid && !start_pipe(m)) return JNI_FALSE;
    if (read_full(m->out_fd, m->buf, (size_t)m->frame_size) < (size_t)m->frame_size) {
        m->eof = 1;
        stop_pipe(m);
        return JNI_FALSE;
    }
    /* showinfo logs a frame before the frame reaches stdout, so its line is already there. */
    double t = m->seek + (double)m->count / m->fps;
    char line[4096];
    while (m->info && fgets(line, sizeof line, m->info)) {
        char *p = strstr(line, " pts_time:");
        if (p && strstr(line, " n:")) {
            char *end;
            double v = strtod(p + 10, &end);
            if (end != p + 10) t = m->seek + v;
            break;
        }
    }
    m->count++;
    jsize len = (*env)->GetArrayLength(env, buffer);
    if (len > m->frame_size) len = m->frame_size;
    (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *)m->buf);
    put_time(env, ts, t);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obrorex__13rdParty_ffmpeg_FFMpegDecoder_release(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    close_media(h);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
