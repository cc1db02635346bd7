/*
 * libnative-keys: the JNI side of ai.norvaza.devicesecurity.NativeKeys.
 *
 * The Kotlin class declares its natives as `@JvmStatic external fun` in a
 * companion object, which compiles to static native methods on NativeKeys
 * itself, so every entry point here is Java_ai_norvaza_devicesecurity_NativeKeys_*
 * and receives a jclass.
 *
 * Two groups of functions:
 *   - getters returning the configuration values (same values as BuildConfig);
 *   - root / Frida / debugger / emulator checks. These only look for
 *     Android-specific traces, so an ordinary Linux machine answers false.
 */

/* For kill(), nanosleep() and SOCK_NONBLOCK even under a strict -std=c11. */
#define _GNU_SOURCE

#include <jni.h>

#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define COUNT(a) (sizeof(a) / sizeof((a)[0]))

/* ------------------------------------------------------------------------- */
/* Configuration values                                                      */
/* ------------------------------------------------------------------------- */

#define HASH_ALGORITHM   "SHA-256"
#define SSL_PINNING      "sha256/7EYPVXkVjd+TIgsM2tPZLAPytBVEnCkTM8CkRVBfthk="
#define DOMAIN           "www.app.example"
#define AES_ALGORITHM    "AES"
#define API_LIVE_URL     "https://live.app.example/api/v1/sense/"
#define API_UAT_URL      "https://uat.app.example/api/v1/sense/"
#define API_LOCAL_URL    "http://192.168.0.114:3024/api/sense/"
#define API_LIVE_URL_V2  "https://live.app.example/api/v2/sense/"
#define API_UAT_URL_V2   "https://uat.app.example/api/v2/sense/"
#define API_LOCAL_URL_V2 "http://192.168.0.114:3022/api/sense/"
/* Base URLs have no BuildConfig field: the scheme + host (+ port) root. */
#define BASE_LIVE_URL    "https://live.app.example/"
#define BASE_UAT_URL     "https://uat.app.example/"
#define BASE_LOCAL_URL   "http://192.168.0.114:3022/"
#define TRANSFORMATION   "AES/GCM/NoPadding"
#define AES_KEY_SIZE     256
#define IV_SIZE          12
#define TAG_LENGTH_BIT   128
#define SECRET           "[\"SECRET_PLACEHOLDER\"]"
#define IV               "[\"IV_PLACEHOLDER\"]"
#define S3_UAT_URL       "https://cdnuat.app.example/assets/"
#define S3_LIVE_URL      "https://cdn.app.example/assets/"

/* Defines one String getter. */
#define STRING_GETTER(name, value)                                          \
    JNIEXPORT jstring JNICALL                                               \
    Java_ai_norvaza_devicesecurity_NativeKeys_##name(JNIEnv *env, jclass cls) \
    {                                                                       \
        (void)cls;                                                          \
        return (*env)->NewStringUTF(env, value);                            \
    }

/* Defines one Int getter. */
#define INT_GETTER(name, value)                                             \
    JNIEXPORT jint JNICALL                                                  \
    Java_ai_norvaza_devicesecurity_NativeKeys_##name(JNIEnv *env, jclass cls) \
    {                                                                       \
        (void)env;                                                          \
        (void)cls;                                                          \
        return (jint)(value);                                               \
    }

STRING_GETTER(getHashAlgorithm, HASH_ALGORITHM)
STRING_GETTER(getSSLPinning, SSL_PINNING)
STRING_GETTER(getDomain, DOMAIN)
STRING_GETTER(getAesAlgorithm, AES_ALGORITHM)
STRING_GETTER(getApiLiveUrl, API_LIVE_URL)
STRING_GETTER(getApiUatUrl, API_UAT_URL)
STRING_GETTER(getApiLocalUrl, API_LOCAL_URL)
STRING_GETTER(getBaseLiveUrl, BASE_LIVE_URL)
STRING_GETTER(getBaseUatUrl, BASE_UAT_URL)
STRING_GETTER(getBaseLocalUrl, BASE_LOCAL_URL)
STRING_GETTER(getApiLiveUrlV2, API_LIVE_URL_V2)
STRING_GETTER(getApiUatUrlV2, API_UAT_URL_V2)
STRING_GETTER(getApiLocalUrlV2, API_LOCAL_URL_V2)
STRING_GETTER(getTransformation, TRANSFORMATION)
INT_GETTER(getAesKeySize, AES_KEY_SIZE)
INT_GETTER(getIvSize, IV_SIZE)
INT_GETTER(getTagLengthBit, TAG_LENGTH_BIT)
STRING_GETTER(getSecret, SECRET)
STRING_GETTER(getIV, IV)
STRING_GETTER(getS3UatUrl, S3_UAT_URL)
STRING_GETTER(getS3LiveUrl, S3_LIVE_URL)

/* ------------------------------------------------------------------------- */
/* Small helpers                                                             */
/* ------------------------------------------------------------------------- */

/* Where su is found on rooted Android devices. Deliberately not $PATH. */
static const char *const SU_PATHS[] = {
    "/system/bin/su",
    "/system/xbin/su",
    "/sbin/su",
    "/su/bin/su",
    "/data/local/su",
    "/data/local/bin/su",
    "/data/local/xbin/su",
    "/system/sd/xbin/su",
    "/system/bin/failsafe/su",
    "/system/bin/.ext/su",
    "/system/usr/we-need-root/su",
    "/cache/su",
    "/data/su",
    "/dev/su",
    "/vendor/bin/su",
};

/* Files left by root managers (SuperSU, Superuser). */
static const char *const ROOT_APP_FILES[] = {
    "/system/app/Superuser.apk",
    "/system/app/SuperSU.apk",
    "/system/app/SuperSU/SuperSU.apk",
    "/system/etc/init.d/99SuperSUDaemon",
    "/system/xbin/daemonsu",
};

static const char *const MAGISK_PATHS[] = {
    "/sbin/.magisk",
    "/sbin/magisk",
    "/data/adb/magisk",
    "/data/adb/magisk.db",
    "/data/adb/modules",
    "/cache/.disable_magisk",
    "/cache/magisk.log",
    "/dev/.magisk.unblock",
    "/dev/.magisk",
    "/init.magisk.rc",
    "/system/xbin/magisk",
    "/system/bin/magisk",
};

static const char *const FRIDA_FILES[] = {
    "/data/local/tmp/frida-server",
    "/data/local/tmp/re.frida.server",
    "/data/local/tmp/frida-gadget.so",
    "/data/local/tmp/frida-agent.so",
    "/data/local/frida-server",
    "/data/local/re.frida.server",
    "/system/bin/frida-server",
    "/system/xbin/frida-server",
    "/sbin/frida-server",
};

/* Markers of Frida in the process's own memory map. */
static const char *const FRIDA_MAP_MARKERS[] = {
    "frida",
    "gum-js-loop",
    "gadget",
    "linjector",
};

/* Android emulators: the stock one (goldfish / ranchu), Genymotion, Nox,
 * BlueStacks, Andy, Droid4X and others. No /proc/cpuinfo check on purpose. */
static const char *const EMULATOR_FILES[] = {
    "/dev/qemu_pipe",
    "/dev/socket/qemud",
    "/dev/goldfish_pipe",
    "/system/lib/libc_malloc_debug_qemu.so",
    "/sys/qemu_trace",
    "/system/bin/qemu-props",
    "/system/bin/qemud",
    "/dev/socket/genyd",
    "/dev/socket/baseband_genyd",
    "/system/bin/nox-prop",
    "/system/bin/nox-vbox-sf",
    "/system/lib/libnoxspeedup.so",
    "/data/.bluestacks.prop",
    "/system/bin/androVM-prop",
    "/system/bin/droid4x-prop",
    "/system/lib/libdroid4x.so",
    "/system/bin/ttVM-prop",
    "/system/bin/microvirt-prop",
    "/system/bin/windroyed",
    "/ueventd.android_x86.rc",
};

/* True if any path in the list exists. */
static int any_exists(const char *const *paths, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        if (access(paths[i], F_OK) == 0)
            return 1;
    }
    return 0;
}

/* True if any line of the file contains any of the markers. */
static int file_contains(const char *file, const char *const *markers, size_t n)
{
    FILE *f = fopen(file, "re");
    if (f == NULL)
        return 0;

    char line[1024];
    int found = 0;
    while (!found && fgets(line, sizeof(line), f) != NULL) {
        for (size_t i = 0; i < n; i++) {
            if (strstr(line, markers[i]) != NULL) {
                found = 1;
                break;
            }
        }
    }
    fclose(f);
    return found;
}

/* Runs `path -c id` with its output discarded. Returns 1 if it exited with 0.
 * Waits at most about 3 seconds (su may block on a permission prompt). */
static int run_su(const char *path)
{
    pid_t pid = fork();
    if (pid < 0)
        return 0;

    if (pid == 0) {
        /* Child: only async-signal-safe calls until execv. */
        int devnull = open("/dev/null", O_RDWR);
        if (devnull >= 0) {
            dup2(devnull, STDIN_FILENO);
            dup2(devnull, STDOUT_FILENO);
            dup2(devnull, STDERR_FILENO);
        }
        char *const argv[] = { (char *)path, (char *)"-c", (char *)"id", NULL };
        execv(path, argv);
        _exit(127);
    }

    int status = 0;
    const struct timespec step = { 0, 50 * 1000 * 1000 }; /* 50 ms */
    for (int waited_ms = 0; waited_ms < 3000; waited_ms += 50) {
        pid_t r = waitpid(pid, &status, WNOHANG);
        if (r == pid)
            return WIFEXITED(status) && WEXITSTATUS(status) == 0;
        if (r < 0 && errno != EINTR)
            return 0;
        nanosleep(&step, NULL);
    }

    /* Still running: give up on it. */
    kill(pid, SIGKILL);
    waitpid(pid, &status, 0);
    return 0;
}

/* True if /system is mounted read-write (it is read-only on a stock device). */
static int system_mounted_rw(void)
{
    FILE *f = fopen("/proc/mounts", "re");
    if (f == NULL)
        return 0;

    char line[1024];
    int rw = 0;
    while (!rw && fgets(line, sizeof(line), f) != NULL) {
        /* Format: device mountpoint type options ... */
        char dev[256], mnt[256], type[64], opts[512];
        if (sscanf(line, "%255s %255s %63s %511s", dev, mnt, type, opts) != 4)
            continue;
        if (strcmp(mnt, "/system") == 0
            && (strncmp(opts, "rw,", 3) == 0 || strcmp(opts, "rw") == 0))
            rw = 1;
    }
    fclose(f);
    return rw;
}

/* True if one of this process's threads has a Frida thread name. */
static int frida_thread_present(void)
{
    DIR *dir = opendir("/proc/self/task");
    if (dir == NULL)
        return 0;

    int found = 0;
    struct dirent *e;
    while (!found && (e = readdir(dir)) != NULL) {
        if (e->d_name[0] == '.')
            continue;
        char path[300];
        snprintf(path, sizeof(path), "/proc/self/task/%s/comm", e->d_name);
        static const char *const names[] = { "gum-js-loop", "pool-frida" };
        found = file_contains(path, names, COUNT(names));
    }
    closedir(dir);
    return found;
}

/* True if something accepts a TCP connection on 127.0.0.1:port within ~200 ms. */
static int local_port_open(int port)
{
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (fd < 0)
        return 0;

    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short)port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);

    int open_ = 0;
    if (connect(fd, (struct sockaddr *)&addr, sizeof(addr)) == 0) {
        open_ = 1;
    } else if (errno == EINPROGRESS) {
        struct pollfd p = { .fd = fd, .events = POLLOUT, .revents = 0 };
        if (poll(&p, 1, 200) == 1) {
            int err = 0;
            socklen_t len = sizeof(err);
            if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
                open_ = 1;
        }
    }
    close(fd);
    return open_;
}

/* ------------------------------------------------------------------------- */
/* Root checks                                                               */
/* ------------------------------------------------------------------------- */

/* Counts how many of the caller's paths exist. */
JNIEXPORT jint JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_checkForRoot(JNIEnv *env, jclass cls,
                                                       jobjectArray paths)
{
    (void)cls;
    if (paths == NULL)
        return 0;

    jint count = 0;
    jsize n = (*env)->GetArrayLength(env, paths);
    for (jsize i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
        if (js == NULL)
            continue;
        const char *path = (*env)->GetStringUTFChars(env, js, NULL);
        if (path != NULL) {
            if (access(path, F_OK) == 0)
                count++;
            (*env)->ReleaseStringUTFChars(env, js, path);
        }
        (*env)->DeleteLocalRef(env, js);
    }
    return count;
}

/* su or a root manager's files at the usual Android locations. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_hasSuBinary(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (any_exists(SU_PATHS, COUNT(SU_PATHS))
            || any_exists(ROOT_APP_FILES, COUNT(ROOT_APP_FILES))) ? JNI_TRUE : JNI_FALSE;
}

/* Runs each executable Android su with `-c id`; true if one exits with 0. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_canExecuteSu(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    for (size_t i = 0; i < COUNT(SU_PATHS); i++) {
        if (access(SU_PATHS[i], X_OK) == 0 && run_su(SU_PATHS[i]))
            return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* Magisk files, or a mount that mentions magisk. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_isMagiskPresentNative(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    static const char *const markers[] = { "magisk" };
    if (any_exists(MAGISK_PATHS, COUNT(MAGISK_PATHS)))
        return JNI_TRUE;
    return file_contains("/proc/self/mounts", markers, COUNT(markers)) ? JNI_TRUE : JNI_FALSE;
}

/* An executable su in an Android directory, or /system mounted read-write. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_checkRootExec(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    for (size_t i = 0; i < COUNT(SU_PATHS); i++) {
        if (access(SU_PATHS[i], X_OK) == 0)
            return JNI_TRUE;
    }
    return system_mounted_rw() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_isRooted(JNIEnv *env, jclass cls)
{
    return (Java_ai_norvaza_devicesecurity_NativeKeys_hasSuBinary(env, cls)
            || Java_ai_norvaza_devicesecurity_NativeKeys_isMagiskPresentNative(env, cls)
            || Java_ai_norvaza_devicesecurity_NativeKeys_checkRootExec(env, cls))
           ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------------- */
/* Frida, debugger and emulator checks                                       */
/* ------------------------------------------------------------------------- */

/* Nothing to set up: every check reads its state when it is called. */
JNIEXPORT void JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_FridaInit(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
}

/* Frida's library or injector mapped into this process, or its JS thread. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_DetectFridaInMemory(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    if (file_contains("/proc/self/maps", FRIDA_MAP_MARKERS, COUNT(FRIDA_MAP_MARKERS)))
        return JNI_TRUE;
    return frida_thread_present() ? JNI_TRUE : JNI_FALSE;
}

/* frida-server (or its gadget / agent) dropped on the device. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_DetectFridaFiles(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return any_exists(FRIDA_FILES, COUNT(FRIDA_FILES)) ? JNI_TRUE : JNI_FALSE;
}

/* Any Frida sign: in memory, on disk, or frida-server on its default port. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_DetectFrida(JNIEnv *env, jclass cls)
{
    if (Java_ai_norvaza_devicesecurity_NativeKeys_DetectFridaInMemory(env, cls)
        || Java_ai_norvaza_devicesecurity_NativeKeys_DetectFridaFiles(env, cls))
        return JNI_TRUE;
    return local_port_open(27042) ? JNI_TRUE : JNI_FALSE;
}

/* A tracer (debugger, strace, Frida's ptrace injector) is attached. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_DetectDebugger(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    FILE *f = fopen("/proc/self/status", "re");
    if (f == NULL)
        return JNI_FALSE;

    char line[256];
    long tracer = 0;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            tracer = strtol(line + 10, NULL, 10);
            break;
        }
    }
    fclose(f);
    return tracer != 0 ? JNI_TRUE : JNI_FALSE;
}

/* Files only Android emulators have. */
JNIEXPORT jboolean JNICALL
Java_ai_norvaza_devicesecurity_NativeKeys_detectEmulatorNative(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return any_exists(EMULATOR_FILES, COUNT(EMULATOR_FILES)) ? JNI_TRUE : JNI_FALSE;
}
