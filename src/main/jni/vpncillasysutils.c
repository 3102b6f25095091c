/* The native module "vpncillasysutils": the system calls that VpncService needs and Java lacks. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <sys/utsname.h>
#include <unistd.h>
#include "fdpass.h"

#define VPNC_SERVICE(name) Java_com_gmail_mjm4456_vpncilla_VpncService_##name

/* the socket to vpnc, kept for SendFd and GetIfSocketFd */
static int vpncSocket = -1;

JNIEXPORT jstring JNICALL VPNC_SERVICE(Hello)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "vpncilla/settings/7f3a9c1e5b2d");
}

JNIEXPORT jstring JNICALL VPNC_SERVICE(CpuId)(JNIEnv *env, jclass cls)
{
    struct utsname name;
    return (*env)->NewStringUTF(env, uname(&name) == 0 ? name.machine : "");
}

JNIEXPORT jint JNICALL VPNC_SERVICE(OpenSocket)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    struct sockaddr_un addr = { .sun_family = AF_UNIX };
    int pathFd = -1, fd = socket(AF_UNIX, SOCK_STREAM, 0);

    if (strlen(path) < sizeof addr.sun_path)
        strcpy(addr.sun_path, path);
    else if ((pathFd = open(path, O_PATH)) >= 0) /* too long for sun_path: reach it through /proc */
        snprintf(addr.sun_path, sizeof addr.sun_path, "/proc/self/fd/%d", pathFd);
    if (fd >= 0 && (addr.sun_path[0] == 0 || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0)) {
        close(fd);
        fd = -1;
    }
    if (pathFd >= 0)
        close(pathFd);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (fd >= 0)
        vpncSocket = fd;
    return fd;
}

JNIEXPORT jint JNICALL VPNC_SERVICE(GetIfSocketFd)(JNIEnv *env, jclass cls)
{
    return recv_fd(vpncSocket);
}

JNIEXPORT jint JNICALL VPNC_SERVICE(SendFd)(JNIEnv *env, jclass cls, jint fd)
{
    return send_fd(vpncSocket, fd);
}

JNIEXPORT jint JNICALL VPNC_SERVICE(ChmodExecutable)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int res = chmod(path, 0700);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return res;
}

JNIEXPORT jint JNICALL VPNC_SERVICE(killpid)(JNIEnv *env, jclass cls, jint pid)
{
    return kill(pid, SIGTERM) == 0 ? 1 : 0;
}

/* signals each process whose argv[0] is name; returns how many */
JNIEXPORT jint JNICALL VPNC_SERVICE(pskill)(JNIEnv *env, jclass cls, jstring jname, jint sig)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    DIR *proc = opendir("/proc");
    struct dirent *entry;
    int count = 0;

    while (proc != NULL && (entry = readdir(proc)) != NULL) {
        char path[300], argv0[256] = "";
        int pid = atoi(entry->d_name);
        FILE *cmdline;

        if (pid <= 0 || pid == getpid())
            continue;
        snprintf(path, sizeof path, "/proc/%d/cmdline", pid);
        if ((cmdline = fopen(path, "r")) == NULL)
            continue;
        fread(argv0, 1, sizeof argv0 - 1, cmdline); /* argv[0] ends at the first NUL */
        fclose(cmdline);
        if (strcmp(argv0, name) == 0 && kill(pid, sig) == 0)
            count++;
    }
    if (proc != NULL)
        closedir(proc);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return count;
}
