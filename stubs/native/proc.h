/* Child processes for the native stand-ins (ffmpeg.c, live555.c, native-lib.c): Debian's ffmpeg and ffprobe
 * run with posix_spawnp and no shell, their output read from pipes. Included by each library's source.
 * The includer defines _GNU_SOURCE first (pipe2, posix_spawn_file_actions_addclosefrom_np). */
#ifndef STANDIN_PROC_H
#define STANDIN_PROC_H
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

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
    posix_spawn_file_actions_addclosefrom_np(&fa, 3); /* none of the JVM's sockets */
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

#endif
