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

#include "proc.h"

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
    /* a seek at or past the last frame lands on that frame, as a decoder's backward seek does */
    if (m->video && m->duration > 0 && m->seek > m->duration - 1 / m->fps) m->seek = m->duration - 1 / m->fps;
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

/* ==== Moment video generation: audio cut/mix/concatenation, mux, metadata and the
 * cut of an original, handed on to Debian's ffmpeg / ffprobe (posix_spawnp, no shell).
 * - Audio files are AAC in MP4 (.m4a), 44.1 kHz stereo, so every piece concatenates.
 * - A concatenater keeps the decoded samples (s16le) in "<out>.pcm" and encodes <out> when closed;
 *   each source is read when it is handed over, so the caller may overwrite or delete it after.
 * - The period string goes into the MP4 "comment" tag; the 360 mark is the spherical-video XMP
 *   box (uuid ffcc8263-f855-4a93-8814-587a02521fdd) in the video track. */

/* Runs argv to its end; stdout goes to outPath (appended when append is set) or /dev/null.
 * Returns the exit status (0 = success) or -1. */
static int ff_run(char *const argv[], const char *outPath, int append) {
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (outPath) posix_spawn_file_actions_addopen(&fa, 1, outPath, O_WRONLY | O_CREAT | (append ? O_APPEND : O_TRUNC), 0644);
    else posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addclosefrom_np(&fa, 3); /* none of the JVM's sockets */
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ), st = 0;
    posix_spawn_file_actions_destroy(&fa);
    if (rc != 0) return -1;
    while (waitpid(pid, &st, 0) < 0 && errno == EINTR) {}
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

/* "file:" + a Java string, so no name reads as an option or protocol; free() it. */
static char *ff_path(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = p ? malloc(strlen(p) + 6) : NULL;
    if (out) sprintf(out, "file:%s", p);
    if (p) (*env)->ReleaseStringUTFChars(env, s, p);
    return out;
}

/* Seconds of the first stream of the kind ("a:0" or "v:0"), 0 when there is none. */
static double ff_duration(const char *path, const char *stream) {
    char *argv[] = {"ffprobe", "-v", "error", "-select_streams", (char *)stream, "-show_entries",
                    "stream=codec_type,duration:format=duration", "-of", "default=nw=1", (char *)path, NULL};
    int fd;
    pid_t pid = spawn(argv, &fd, NULL);
    if (!pid) return 0;
    char buf[2048];
    size_t n = read_full(fd, (unsigned char *)buf, sizeof buf - 1);
    buf[n] = 0;
    close(fd);
    reap(pid, 0);
    if (!strstr(buf, "codec_type=")) return 0;
    double sd = 0, fd2 = 0;
    char *p = strstr(buf, "duration="), *q;
    if (p) sd = atof(p + 9);
    q = p ? strstr(p + 9, "duration=") : NULL;
    if (q) fd2 = atof(q + 9);
    return sd > 0 ? sd : fd2;
}

static int ff_extract_audio(const char *src, const char *dst, double start, double seconds, double volume) {
    char ss[32], t[32], af[64];
    snprintf(ss, sizeof ss, "%.6f", start);
    snprintf(t, sizeof t, "%.6f", seconds);
    snprintf(af, sizeof af, seconds > 0 ? "volume=%.6f,apad" : "volume=%.6f", volume);
    char *argv[40];
    int n = 0;
    argv[n++] = "ffmpeg"; argv[n++] = "-nostdin"; argv[n++] = "-y"; argv[n++] = "-v"; argv[n++] = "error";
    if (start > 0) { argv[n++] = "-ss"; argv[n++] = ss; }
    argv[n++] = "-i"; argv[n++] = (char *)src;
    if (seconds > 0) { argv[n++] = "-t"; argv[n++] = t; }
    argv[n++] = "-map"; argv[n++] = "0:a:0"; argv[n++] = "-vn"; argv[n++] = "-af"; argv[n++] = af;
    argv[n++] = "-ac"; argv[n++] = "2"; argv[n++] = "-ar"; argv[n++] = "44100";
    argv[n++] = "-c:a"; argv[n++] = "aac"; argv[n++] = "-f"; argv[n++] = "mp4"; argv[n++] = (char *)dst;
    argv[n] = NULL;
    return ff_run(argv, NULL, 0) == 0 ? 0 : -1;
}

static int ff_mix_audio(const char *a, const char *b, const char *out) {
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", (char *)a, "-i", (char *)b, "-filter_complex",
                    "amix=inputs=2:duration=first:normalize=0", "-ac", "2", "-ar", "44100", "-c:a", "aac", "-f", "mp4", (char *)out, NULL};
    return ff_run(argv, NULL, 0) == 0 ? 0 : -1;
}

typedef struct { char *out; char pcm[4200]; } Concat;

static int concat_add(Concat *c, const char *src, int append) {
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-i", (char *)src, "-map", "0:a:0", "-vn", "-ac", "2", "-ar", "44100",
                    "-f", "s16le", "pipe:1", NULL};
    return ff_run(argv, c->pcm, append) == 0 ? 0 : -1;
}

static jlong ff_concat_new(JNIEnv *env, jstring out, jstring first) {
    Concat *c = calloc(1, sizeof *c);
    char *f = ff_path(env, first);
    if (c) c->out = ff_path(env, out);
    if (!c || !c->out || !f) { free(f); if (c) free(c->out); free(c); return 0; }
    snprintf(c->pcm, sizeof c->pcm, "%s.pcm", c->out + 5);
    concat_add(c, f, 0);
    free(f);
    return (jlong)(intptr_t)c;
}

static void ff_concat_append(JNIEnv *env, jlong h, jstring src) {
    Concat *c = (Concat *)(intptr_t)h;
    char *s = ff_path(env, src);
    if (c && s) concat_add(c, s, 1);
    free(s);
}

static void ff_concat_close(jlong h) {
    Concat *c = (Concat *)(intptr_t)h;
    if (!c) return;
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "s16le", "-ar", "44100", "-ac", "2", "-i", c->pcm,
                    "-c:a", "aac", "-f", "mp4", c->out, NULL};
    ff_run(argv, NULL, 0);
    unlink(c->pcm);
    free(c->out);
    free(c);
}

/* Copies in to out (stream copy, moov at the end) with optional audio and comment. */
static int ff_remux(const char *video, const char *audio, const char *out, const char *comment) {
    char meta[600];
    snprintf(meta, sizeof meta, "comment=%s", comment ? comment : "");
    char *argv[40];
    int n = 0;
    argv[n++] = "ffmpeg"; argv[n++] = "-nostdin"; argv[n++] = "-y"; argv[n++] = "-v"; argv[n++] = "error";
    argv[n++] = "-i"; argv[n++] = (char *)video;
    if (audio) { argv[n++] = "-i"; argv[n++] = (char *)audio; argv[n++] = "-map"; argv[n++] = "0:v:0"; argv[n++] = "-map"; argv[n++] = "1:a:0"; }
    else { argv[n++] = "-map"; argv[n++] = "0"; }
    argv[n++] = "-c"; argv[n++] = "copy";
    if (comment && *comment) { argv[n++] = "-metadata"; argv[n++] = meta; }
    argv[n++] = "-f"; argv[n++] = "mp4"; argv[n++] = (char *)out;
    argv[n] = NULL;
    return ff_run(argv, NULL, 0) == 0 ? 0 : -1;
}

static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]; }
static void put32(unsigned char *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

/* Finds a child box of type t in [p, end); returns its start or NULL. */
static unsigned char *box_find(unsigned char *p, unsigned char *end, const char *t) {
    while (p + 8 <= end) {
        uint32_t sz = be32(p);
        if (sz < 8 || p + sz > end) return NULL;
        if (!memcmp(p + 4, t, 4)) return p;
        p += sz;
    }
    return NULL;
}

/* Adds the spherical-video XMP box at the end of the video trak of the file at path (its moov
 * must follow mdat, as ffmpeg writes it without faststart). */
static int add_spherical_xmp(const char *path) {
    static const unsigned char uuid[16] = {0xff, 0xcc, 0x82, 0x63, 0xf8, 0x55, 0x4a, 0x93, 0x88, 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, 0xdd};
    static const char xml[] = "<?xml version=\"1.0\"?><rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
        "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true</GSpherical:Spherical>"
        "<GSpherical:Stitched>true</GSpherical:Stitched><GSpherical:StitchingSoftware>omiStudio</GSpherical:StitchingSoftware>"
        "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType></rdf:SphericalVideo>";
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    size_t add = 8 + 16 + sizeof xml - 1;
    unsigned char *b = len > 0 ? malloc((size_t)len + add) : NULL;
    if (!b || fread(b, 1, (size_t)len, f) != (size_t)len) { fclose(f); free(b); return -1; }
    fclose(f);
    unsigned char *end = b + len, *moov = box_find(b, end, "moov"), *mdat = box_find(b, end, "mdat");
    if (!moov || (mdat && mdat > moov)) { free(b); return -1; }
    unsigned char *mend = moov + be32(moov), *trak = moov + 8, *vtrak = NULL;
    while ((trak = box_find(trak, mend, "trak")) != NULL) {
        unsigned char *tend = trak + be32(trak), *mdia = box_find(trak + 8, tend, "mdia");
        unsigned char *hdlr = mdia ? box_find(mdia + 8, mdia + be32(mdia), "hdlr") : NULL;
        if (hdlr && !memcmp(hdlr + 16, "vide", 4)) { vtrak = trak; break; }
        trak = tend;
    }
    if (!vtrak) { free(b); return -1; }
    unsigned char *at = vtrak + be32(vtrak);
    memmove(at + add, at, (size_t)(end - at));
    put32(at, (uint32_t)add);
    memcpy(at + 4, "uuid", 4);
    memcpy(at + 8, uuid, 16);
    memcpy(at + 24, xml, sizeof xml - 1);
    put32(vtrak, be32(vtrak) + (uint32_t)add);
    put32(moov, be32(moov) + (uint32_t)add);
    f = fopen(path, "wb");
    int ok = f && fwrite(b, 1, (size_t)len + add, f) == (size_t)len + add;
    if (f && fclose(f) != 0) ok = 0;
    free(b);
    return ok ? 0 : -1;
}

#define GEN_DT(name) Java_com_obrorex_support__1360_videoGenerator_DispatchThread_##name
#define PREV(name) Java_com_obrorex_app_omiStudio_ui_moment_preview_PreviewActivity_##name

static jdouble audio_duration(JNIEnv *env, jstring path) {
    char *p = ff_path(env, path);
    double d = p ? ff_duration(p, "a:0") : 0;
    free(p);
    return d;
}

static jint extract_audio(JNIEnv *env, jstring src, jstring dst, jdouble start, jdouble seconds, jdouble volume) {
    char *s = ff_path(env, src), *d = ff_path(env, dst);
    int r = s && d ? ff_extract_audio(s, d, start, seconds, volume) : -1;
    free(s); free(d);
    return r;
}

JNIEXPORT jdouble JNICALL GEN_DT(getAudioDuration)(JNIEnv *env, jclass c, jstring path) {
    (void)c;
    return audio_duration(env, path);
}

JNIEXPORT jint JNICALL GEN_DT(extractAudio)(JNIEnv *env, jclass c, jstring src, jstring dst, jdouble start, jdouble seconds,
        jdouble volume, jboolean mixImmediate) {
    (void)c; (void)mixImmediate;
    return extract_audio(env, src, dst, start, seconds, volume);
}

JNIEXPORT jint JNICALL GEN_DT(mixAudio)(JNIEnv *env, jclass c, jstring a, jstring b, jstring out) {
    (void)c;
    char *pa = ff_path(env, a), *pb = ff_path(env, b), *po = ff_path(env, out);
    int r = pa && pb && po ? ff_mix_audio(pa, pb, po) : -1;
    free(pa); free(pb); free(po);
    return r;
}

JNIEXPORT jlong JNICALL GEN_DT(newMuxBasedAudioConcatenater)(JNIEnv *env, jclass c, jstring out, jstring first) {
    (void)c;
    return ff_concat_new(env, out, first);
}

JNIEXPORT void JNICALL GEN_DT(appendAudioSrc)(JNIEnv *env, jclass c, jlong h, jstring src) {
    (void)c;
    ff_concat_append(env, h, src);
}

JNIEXPORT void JNICALL GEN_DT(closeAndRleaseAudioConcatenater)(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    ff_concat_close(h);
}

JNIEXPORT jint JNICALL GEN_DT(_1mergeVideoAudioAndAddMetaData)(JNIEnv *env, jclass c, jstring video, jstring audio, jstring out, jstring period) {
    (void)c;
    char *v = ff_path(env, video), *a = ff_path(env, audio), *o = ff_path(env, out);
    const char *ps = period ? (*env)->GetStringUTFChars(env, period, NULL) : NULL;
    int r = v && a && o ? ff_remux(v, a, o, ps) : -1;
    if (ps) (*env)->ReleaseStringUTFChars(env, period, ps);
    free(v); free(a); free(o);
    return r;
}

JNIEXPORT jint JNICALL GEN_DT(_1addMetadata)(JNIEnv *env, jclass c, jstring in, jstring out, jstring period) {
    (void)c;
    char *i = ff_path(env, in), *o = ff_path(env, out);
    const char *ps = period ? (*env)->GetStringUTFChars(env, period, NULL) : NULL;
    int r = i && o ? ff_remux(i, NULL, o, ps) : -1;
    if (ps) (*env)->ReleaseStringUTFChars(env, period, ps);
    free(i); free(o);
    return r;
}

JNIEXPORT jint JNICALL GEN_DT(_1add360Xmp)(JNIEnv *env, jclass c, jstring in, jstring out) {
    (void)c;
    char *i = ff_path(env, in), *o = ff_path(env, out);
    int r = i && o ? ff_remux(i, NULL, o, NULL) : -1;
    if (r == 0) r = add_spherical_xmp(o + 5);
    free(i); free(o);
    return r;
}

/* ---- VideoUtil ---- */
JNIEXPORT jdouble JNICALL Java_com_obrorex_util_VideoUtil_getDuration(JNIEnv *env, jclass c, jstring path) {
    (void)c;
    char *p = ff_path(env, path);
    double d = p ? ff_duration(p, "v:0") : 0;
    free(p);
    return d;
}

/* ---- com.obrorex.support._360.Video360Util.getPeriodString ----
 * The period the generator stores in its MP4s ("P: <startMs>(+HH:MM) <periodMs>,<n>") is kept as the
 * file's "comment" tag (ffmpeg -metadata comment=...); ffprobe reads it back. "" when there is none. */
JNIEXPORT jstring JNICALL Java_com_obrorex_support__1360_Video360Util_getPeriodString(JNIEnv *env, jclass c, jstring jpath) {
    (void)c;
    char tag[512] = "";
    const char *p = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    char *path = p ? malloc(strlen(p) + 6) : NULL;
    if (path) sprintf(path, "file:%s", p);
    if (p) (*env)->ReleaseStringUTFChars(env, jpath, p);
    if (path) {
        char *argv[] = {"ffprobe", "-v", "error", "-show_entries", "format_tags=comment", "-of", "default=nw=1:nk=1", "-i", path, NULL};
        int fd;
        pid_t pid = spawn(argv, &fd, NULL);
        if (pid) {
            size_t n = read_full(fd, (unsigned char *)tag, sizeof tag - 1);
            tag[n] = 0;
            tag[strcspn(tag, "\r\n")] = 0;
            close(fd);
            reap(pid, 0);
        }
        free(path);
    }
    if (strncmp(tag, "P: ", 3) != 0) tag[0] = 0;
    return (*env)->NewStringUTF(env, tag);
}

/* ==== Instant sharing: support.instantSharing.DispatchThread's audio and mux natives and the
 * instant-sharing editors' music natives, on the helpers above. */
#define IS_DT(name) Java_com_obrorex_support_instantSharing_DispatchThread_##name
#define IS_E1(name) Java_com_obrorex_app_omiStudio_ui_instantSharing_edit_ISEditAudioColorActivity_##name
#define IS_E2(name) Java_com_obrorex_app_omiStudio_ui_instantSharing_edit_ISEditAudioColorActivity2_##name

JNIEXPORT jdouble JNICALL IS_DT(getAudioDuration)(JNIEnv *env, jclass c, jstring path) { (void)c; return audio_duration(env, path); }
JNIEXPORT jint JNICALL IS_DT(extractAudio)(JNIEnv *env, jclass c, jstring src, jstring dst, jdouble start, jdouble seconds,
        jdouble volume, jboolean lastMusic) {
    (void)c; (void)lastMusic;
    return extract_audio(env, src, dst, start, seconds, volume);
}
JNIEXPORT jint JNICALL IS_DT(mixAudio)(JNIEnv *env, jclass c, jstring a, jstring b, jstring out) {
    return GEN_DT(mixAudio)(env, c, a, b, out);
}
JNIEXPORT jlong JNICALL IS_DT(newMuxBasedAudioConcatenater)(JNIEnv *env, jclass c, jstring out, jstring first) {
    (void)c; return ff_concat_new(env, out, first);
}
JNIEXPORT void JNICALL IS_DT(appendAudioSrc)(JNIEnv *env, jclass c, jlong h, jstring src) { (void)c; ff_concat_append(env, h, src); }
JNIEXPORT void JNICALL IS_DT(closeAndRleaseAudioConcatenater)(JNIEnv *env, jclass c, jlong h) { (void)env; (void)c; ff_concat_close(h); }
JNIEXPORT jint JNICALL IS_DT(_1mergeVideoAudioAndAddMetaData)(JNIEnv *env, jclass c, jstring video, jstring audio, jstring out, jstring atom) {
    return GEN_DT(_1mergeVideoAudioAndAddMetaData)(env, c, video, audio, out, atom);
}

JNIEXPORT jdouble JNICALL IS_E1(getAudioDuration)(JNIEnv *env, jclass c, jstring path) { (void)c; return audio_duration(env, path); }
JNIEXPORT jint JNICALL IS_E1(extractAudio)(JNIEnv *env, jclass c, jstring src, jstring dst, jdouble start, jdouble seconds,
        jdouble volume, jboolean fade) {
    (void)c; (void)fade;
    return extract_audio(env, src, dst, start, seconds, volume);
}
JNIEXPORT jlong JNICALL IS_E1(newMuxBasedAudioConcatenater)(JNIEnv *env, jclass c, jstring out, jstring first) {
    (void)c; return ff_concat_new(env, out, first);
}
JNIEXPORT void JNICALL IS_E1(appendAudioSrc)(JNIEnv *env, jclass c, jlong h, jstring src) { (void)c; ff_concat_append(env, h, src); }
JNIEXPORT void JNICALL IS_E1(closeAndRleaseAudioConcatenater)(JNIEnv *env, jclass c, jlong h) { (void)env; (void)c; ff_concat_close(h); }

JNIEXPORT jdouble JNICALL IS_E2(getAudioDuration)(JNIEnv *env, jclass c, jstring path) { (void)c; return audio_duration(env, path); }
JNIEXPORT jint JNICALL IS_E2(extractAudio)(JNIEnv *env, jclass c, jstring src, jstring dst, jdouble start, jdouble seconds,
        jdouble volume, jboolean keep) {
    (void)c; (void)keep;
    return extract_audio(env, src, dst, start, seconds, volume);
}
JNIEXPORT jlong JNICALL IS_E2(newMuxBasedAudioConcatenater)(JNIEnv *env, jclass c, jstring out, jstring first) {
    (void)c; return ff_concat_new(env, out, first);
}
JNIEXPORT void JNICALL IS_E2(appendAudioSrc)(JNIEnv *env, jclass c, jlong h, jstring src) { (void)c; ff_concat_append(env, h, src); }
JNIEXPORT void JNICALL IS_E2(closeAndRleaseAudioConcatenater)(JNIEnv *env, jclass c, jlong h) { (void)env; (void)c; ff_concat_close(h); }


/* ==== Moment video, save original: Video360Util._cutOMIVideoAndGlueEye ====
 * The callers pass (output MP4, original MP4, eye file, working folder, start s, end s). ffmpeg cuts
 * [start, end] of the original into the output (video and audio re-encoded so the cut is exact);
 * the eye samples of that span ("ms,..." lines, times shifted to the cut's start) are glued on as a
 * top-level MP4 box "eye " after the others, which players skip. 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_obrorex_support__1360_Video360Util__1cutOMIVideoAndGlueEye(JNIEnv *env, jclass c,
        jstring jout, jstring jori, jstring jeye, jstring jwork, jdouble start, jdouble end) {
    (void)c; (void)jwork;
    char *out = ff_path(env, jout), *ori = ff_path(env, jori), *eye = ff_path(env, jeye);
    char ss[32], t[32];
    snprintf(ss, sizeof ss, "%.6f", start);
    snprintf(t, sizeof t, "%.6f", end - start);
    int rc = -1;
    if (out && ori && end > start) {
        char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-ss", ss, "-i", ori, "-t", t, "-map", "0:v:0",
                        "-map", "0:a:0?", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", out, NULL};
        rc = ff_run(argv, NULL, 0) == 0 ? 0 : -1;
    }
    FILE *ef = rc == 0 && eye ? fopen(eye + 5, "r") : NULL;
    if (ef) {
        size_t cap = 1 << 16, n = 8;
        unsigned char *box = malloc(cap);
        char line[512];
        while (box && fgets(line, sizeof line, ef)) {
            double ms = atof(line);
            char *rest = strchr(line, ',');
            if (!rest || ms < start * 1000 - 1e-6 || ms > end * 1000 + 1e-6) continue;
            if (n + sizeof line + 32 > cap) { unsigned char *b = realloc(box, cap *= 2); if (!b) break; box = b; }
            n += sprintf((char *)box + n, "%.0f%s", ms - start * 1000, rest);
        }
        fclose(ef);
        FILE *of = box ? fopen(out + 5, "ab") : NULL;
        if (of) {
            put32(box, (uint32_t)n);
            memcpy(box + 4, "eye ", 4);
            if (fwrite(box, 1, n, of) != n) rc = -1;
            if (fclose(of) != 0) rc = -1;
        } else rc = -1;
        free(box);
    }
    free(out); free(ori); free(eye);
    return rc;
}

/* ==== Moment preview music: PreviewActivity's audio natives, the same work as DispatchThread's ==== */
JNIEXPORT jdouble JNICALL PREV(getAudioDuration)(JNIEnv *env, jclass c, jstring path) {
    (void)c;
    return audio_duration(env, path);
}

JNIEXPORT jint JNICALL PREV(extractAudio)(JNIEnv *env, jclass c, jstring src, jstring dst, jdouble start, jdouble seconds,
        jdouble volume, jboolean isvideo) {
    (void)c; (void)isvideo;
    return extract_audio(env, src, dst, start, seconds, volume);
}

JNIEXPORT jlong JNICALL PREV(newMuxBasedAudioConcatenater)(JNIEnv *env, jclass c, jstring out, jstring first) {
    (void)c;
    return ff_concat_new(env, out, first);
}

JNIEXPORT void JNICALL PREV(appendAudioSrc)(JNIEnv *env, jclass c, jlong h, jstring src) {
    (void)c;
    ff_concat_append(env, h, src);
}

JNIEXPORT void JNICALL PREV(closeAndRleaseAudioConcatenater)(JNIEnv *env, jclass c, jlong h) {
    (void)env; (void)c;
    ff_concat_close(h);
}
