/* Native device I/O for DalmeTix.Native: open/close and positioned sector
 * reads and writes on an OS descriptor, results in ATA status/error layout. */
#define _POSIX_C_SOURCE 200809L
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <time.h>
#include <unistd.h>

#define ST_OK      0x50      /* DRDY | DSC */
#define ST_ERR     0x51      /* DRDY | DSC | ERR */
#define ER_IDNF    0x10
#define ER_UNC     0x40
#define TIMEOUT_BIT (1 << 16)

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Start address of a direct buffer holding at least len bytes, or NULL. */
static char *buffer_at(JNIEnv *env, jobject buffer, jlong len)
{
    if (buffer == NULL || len < 0)
        return NULL;
    char *p = (*env)->GetDirectBufferAddress(env, buffer);
    if (p == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < len)
        return NULL;
    return p;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_OpenDevice(JNIEnv *env, jclass cls,
    jstring devicePath, jboolean readMode, jboolean writeMode)
{
    (void)cls;
    if (devicePath == NULL)
        return -1;
    const char *path = (*env)->GetStringUTFChars(env, devicePath, NULL);
    if (path == NULL)
        return -1;
    int flags = (readMode && !writeMode) ? O_RDONLY
              : (writeMode && !readMode) ? O_WRONLY : O_RDWR;
    int fd = open(path, flags);
    (*env)->ReleaseStringUTFChars(env, devicePath, path);
    return fd;
}

JNIEXPORT void JNICALL Java_DalmeTix_Native_Close(JNIEnv *env, jclass cls, jint deviceId)
{
    (void)env; (void)cls;
    close(deviceId);
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ReadSectors(JNIEnv *env, jclass cls,
    jint deviceId, jobject buffer, jlong LBA, jint LBCount, jint bytesPerLB, jint timeout)
{
    (void)cls;
    jlong len = (jlong)LBCount * bytesPerLB;
    char *p = buffer_at(env, buffer, len);
    if (p == NULL || LBA < 0 || LBCount < 0 || bytesPerLB < 0)
        return -EINVAL;
    long long start = now_ms();
    off_t off = (off_t)LBA * bytesPerLB;
    jint result = ST_OK;
    for (jlong done = 0; done < len; ) {
        ssize_t n = pread(deviceId, p + done, (size_t)(len - done), off + done);
        if (n > 0) { done += n; continue; }
        if (n == 0) { result = (ER_IDNF << 8) | ST_ERR; break; }   /* end of device */
        if (errno == EINTR) continue;
        if (errno != EIO) return -errno;
        result = (ER_UNC << 8) | ST_ERR;
        break;
    }
    if (timeout > 0 && now_ms() - start > timeout)
        result |= TIMEOUT_BIT;
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_WriteSectors(JNIEnv *env, jclass cls,
    jint deviceId, jobject buffer, jlong LBA, jint LBCount, jint bytesPerLB)
{
    (void)cls;
    jlong len = (jlong)LBCount * bytesPerLB;
    char *p = buffer_at(env, buffer, len);
    if (p == NULL || LBA < 0 || LBCount < 0 || bytesPerLB < 0)
        return -EINVAL;
    off_t off = (off_t)LBA * bytesPerLB;
    for (jlong done = 0; done < len; ) {
        ssize_t n = pwrite(deviceId, p + done, (size_t)(len - done), off + done);
        if (n > 0) { done += n; continue; }
        if (n == 0) return (ER_IDNF << 8) | ST_ERR;               /* cannot go on */
        if (errno == EINTR) continue;
        if (errno == EIO) return (ER_UNC << 8) | ST_ERR;
        if (errno == ENOSPC || errno == EFBIG) return (ER_IDNF << 8) | ST_ERR;
        return -errno;
    }
    return 0;
}
