/* Stand-in for the AHCI controller library (libAHCI): an in-memory AHCI register
 * space instead of the real memory-mapped controller. Used only by tests and the
 * example, never by the main code.
 * Setting: env AHCI_STUB_ATTACHED names a file holding the comma-separated port
 * numbers with a disk attached (default "0,1,2,3" when unset or missing), re-read
 * on every GetPort and ComReset so a run can unplug a disk. GetPort and ComReset
 * throw IllegalStateException while no controller is mapped. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ABAR_BYTES 0x1100
#define PORT_BASE  0x100
#define PORT_SIZE  0x80
#define PORT_WORDS 32
#define MAX_PORTS  ((ABAR_BYTES - PORT_BASE) / PORT_SIZE)   /* 32 blocks fit */
#define INIT_PORTS 6
#define MAX_SPACES 4
/* word indexes inside a port block */
enum { PX_TFD = 8, PX_SIG = 9, PX_SSTS = 10, PX_SCTL = 11, PX_SERR = 12 };

typedef struct { int used; jlong base; uint32_t r[ABAR_BYTES / 4]; } Space;

static Space spaces[MAX_SPACES];
static Space *mapped;
static int next_slot;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Bitmask of ports with a disk attached, from the setting. */
static uint32_t attached_mask(void)
{
    char buf[128] = "0,1,2,3";
    const char *path = getenv("AHCI_STUB_ATTACHED");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f != NULL) {
        size_t n = fread(buf, 1, sizeof buf - 1, f);
        buf[n] = 0;
        fclose(f);
    }
    const char *s = buf;
    uint32_t mask = 0;
    while (*s) {
        char *end;
        long n = strtol(s, &end, 10);
        if (end == s) { s++; continue; }          /* skip commas, spaces */
        if (n >= 0 && n < MAX_PORTS)
            mask |= 1u << n;
        s = end;
    }
    return mask;
}

static uint32_t *port_regs(Space *sp, int n)
{
    return sp->r + (PORT_BASE + n * PORT_SIZE) / 4;
}

/* COMRESET: the port block returns to its reset state. */
static void port_reset(Space *sp, int n, uint32_t mask)
{
    uint32_t *p = port_regs(sp, n);
    memset(p, 0, PORT_WORDS * 4);
    int on = (mask >> n) & 1;
    p[PX_SSTS] = on ? 0x123 : 0;
    p[PX_TFD] = on ? 0x50 : 0x7F;
    p[PX_SIG] = on ? 0x00000101u : 0xFFFFFFFFu;
}

/* Space for a base address, created (reusing the oldest slot when full) if absent. */
static Space *space_for(jlong base)
{
    for (int i = 0; i < MAX_SPACES; i++)
        if (spaces[i].used && spaces[i].base == base)
            return &spaces[i];
    Space *sp = &spaces[next_slot];
    next_slot = (next_slot + 1) % MAX_SPACES;
    if (mapped == sp) mapped = NULL;
    memset(sp, 0, sizeof *sp);
    sp->used = 1;
    sp->base = base;
    uint32_t mask = attached_mask();
    for (int n = 0; n < INIT_PORTS; n++)
        port_reset(sp, n, mask);
    return sp;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_MapController(JNIEnv *env, jclass cls, jlong base)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    mapped = space_for(base);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_UnmapController(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    mapped = NULL;
    pthread_mutex_unlock(&lock);
}

/* Port registers are reachable only while a controller is mapped, as on the hardware. */
static int bad_port(JNIEnv *env, jint n)
{
    int bad_number = n < 0 || n >= MAX_PORTS;
    if (!bad_number && mapped)
        return 0;
    jclass ex = (*env)->FindClass(env, bad_number ? "java/lang/IllegalArgumentException" : "java/lang/IllegalStateException");
    if (ex) (*env)->ThrowNew(env, ex, bad_number ? "portNumber" : "controller not mapped");
    return 1;
}

JNIEXPORT jintArray JNICALL Java_DalmeTix_AHCI_Native_GetPort(JNIEnv *env, jclass cls, jint n)
{
    (void)cls;
    if (bad_port(env, n))
        return NULL;
    jint copy[PORT_WORDS];
    pthread_mutex_lock(&lock);
    uint32_t *p = port_regs(mapped, n);
    p[PX_SSTS] = (p[PX_SSTS] & ~0xFu) | (((attached_mask() >> n) & 1) ? 3 : 0);
    memcpy(copy, p, sizeof copy);
    pthread_mutex_unlock(&lock);
    jintArray out = (*env)->NewIntArray(env, PORT_WORDS);
    if (out)
        (*env)->SetIntArrayRegion(env, out, 0, PORT_WORDS, copy);
    return out;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ComReset(JNIEnv *env, jclass cls, jint n)
{
    (void)cls;
    if (bad_port(env, n))
        return;
    pthread_mutex_lock(&lock);
    port_reset(mapped, n, attached_mask());
    pthread_mutex_unlock(&lock);
}

/* Word index for a byte offset, or -1 when outside the space or unaligned. */
static long word_index(jlong offset)
{
    return (offset >= 0 && offset < ABAR_BYTES && offset % 4 == 0) ? (long)(offset / 4) : -1;
}

JNIEXPORT jlong JNICALL Java_DalmeTix_AHCI_Native_ReadRegisterWithAutoMapping(JNIEnv *env,
    jclass cls, jlong base, jlong offset)
{
    (void)env; (void)cls;
    long i = word_index(offset);
    if (i < 0)
        return 0;
    pthread_mutex_lock(&lock);
    jlong v = space_for(base)->r[i];
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jlong JNICALL Java_DalmeTix_AHCI_Native_WriteRegisterWithAutoMapping(JNIEnv *env,
    jclass cls, jlong base, jlong offset, jlong value)
{
    (void)env; (void)cls;
    long i = word_index(offset);
    if (i < 0)
        return 0;
    pthread_mutex_lock(&lock);
    Space *sp = space_for(base);
    uint32_t v = (uint32_t)value;
    long rel = offset - PORT_BASE;
    /* PxSCTL with DET = 1 starts a COMRESET of that port */
    if (rel >= 0 && rel % PORT_SIZE == PX_SCTL * 4 && (v & 0xF) == 1)
        port_reset(sp, (int)(rel / PORT_SIZE), attached_mask());
    sp->r[i] = v;
    jlong back = sp->r[i];
    pthread_mutex_unlock(&lock);
    return back;
}
