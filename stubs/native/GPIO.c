/* Stand-in for the unit's USB GPIO board library (libGPIO): an in-memory board
 * answering the 16-byte 'G','C' feature commands. Used only by tests and the
 * example, never by the main code.
 * Settings: env GPIO_STUB_SETTINGS = path of a key=value file, re-read on every
 * call (missing = defaults):
 *   present=1        0 = board absent (Initialize fails, I/O fails)
 *   buttons=0        bitmask: 1 power-on, 2 power-off, 4 cancel pressed
 *   service=0        1 = service button pressed
 *   write_protect=0  1 = source write-protect switch on
 *   reply_count=N    result count BulkRead reports instead of 16 (unset = 16) */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR_ID  0xA71A
#define PRODUCT_ID 0xF330
#define CMD_SIZE   16

enum { CMD_GET_FEATURE = 3, CMD_SET_FEATURE = 4, CMD_UNIT_STATE = 12 };
enum { F_POWER = 0, F_BUTTONS = 4, F_WRITE_PROTECT = 6, F_POWER2 = 9,
       F_UNIT_READY = 14, F_SERVICE = 15, F_CHANGE_POWER = 16, F_CHANGE_LED = 17 };

typedef struct {
    int present, buttons, service, write_protect, has_reply_count, reply_count;
} Settings;

static struct {
    int open, ready, power;              /* power: bit i = channel i */
    unsigned char led[4];
    unsigned char reply[CMD_SIZE];
    int pending;
} board;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *trim(char *s)
{
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
    return s;
}

static Settings load_settings(void)
{
    Settings st = { 1, 0, 0, 0, 0, 0 };
    const char *path = getenv("GPIO_STUB_SETTINGS");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f == NULL)
        return st;
    char line[256];
    while (fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        if (eq == NULL || line[0] == '#')
            continue;
        *eq = 0;
        char *key = trim(line), *val = trim(eq + 1);
        int v = (int)strtol(val, NULL, 0);
        if (!strcmp(key, "present")) st.present = v;
        else if (!strcmp(key, "buttons")) st.buttons = v;
        else if (!strcmp(key, "service")) st.service = v;
        else if (!strcmp(key, "write_protect")) st.write_protect = v;
        else if (!strcmp(key, "reply_count") && *val) { st.has_reply_count = 1; st.reply_count = v; }
    }
    fclose(f);
    return st;
}

/* Applies a command to the board and fills its reply (a copy with results). */
static void run_command(const unsigned char *c, const Settings *st)
{
    unsigned char *r = board.reply;
    memcpy(r, c, CMD_SIZE);
    if (c[0] != 'G' || c[1] != 'C' || c[3] != 1)
        return;
    int feature = c[5];
    if (c[4] == CMD_GET_FEATURE) {
        switch (feature) {
        case F_POWER:         r[6] = board.power & 1; break;
        case F_POWER2:        r[6] = (board.power >> 1) & 1; break;
        case F_BUTTONS:       r[6] = (unsigned char)st->buttons; break;
        case F_WRITE_PROTECT: r[6] = (unsigned char)st->write_protect; break;
        case F_SERVICE:       r[6] = (unsigned char)st->service; break;
        case F_UNIT_READY:    r[6] = (unsigned char)board.ready; break;
        }
    } else if (c[4] == CMD_SET_FEATURE) {
        switch (feature) {
        case F_POWER:      board.power = (board.power & ~1) | (c[6] & 1); break;
        case F_POWER2:     board.power = (board.power & ~2) | ((c[6] & 1) << 1); break;
        case F_UNIT_READY: board.ready = c[6] & 1; break;
        case F_CHANGE_POWER:
            if (c[6] < 4)
                board.power = (board.power & ~(1 << c[6])) | ((c[7] & 1) << c[6]);
            break;
        case F_CHANGE_LED:
            if (c[6] < 4)
                board.led[c[6]] = (unsigned char)((board.led[c[6]] & ~c[7]) | c[8]);
            break;
        }
    } else if (c[4] == CMD_UNIT_STATE) {
        r[6] = (unsigned char)board.ready;
        r[7] = (unsigned char)board.power;
        memcpy(r + 8, board.led, 4);
    }
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_Initialize(JNIEnv *env, jclass cls,
    jint productId, jint vendorId)
{
    (void)env; (void)cls;
    Settings st = load_settings();
    if (!st.present || productId != PRODUCT_ID || vendorId != VENDOR_ID)
        return -1;
    pthread_mutex_lock(&lock);
    memset(&board, 0, sizeof board);
    board.open = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_BulkWrite(JNIEnv *env, jclass cls,
    jint productId, jint endPoint, jbyteArray bytes, jint size, jint timeOut)
{
    (void)cls; (void)productId; (void)endPoint; (void)timeOut;
    Settings st = load_settings();
    if (bytes == NULL || !st.present
        || (*env)->GetArrayLength(env, bytes) < CMD_SIZE)
        return -1;
    unsigned char cmd[CMD_SIZE];
    (*env)->GetByteArrayRegion(env, bytes, 0, CMD_SIZE, (jbyte *)cmd);
    pthread_mutex_lock(&lock);
    int ok = board.open;
    if (ok) {
        run_command(cmd, &st);
        board.pending = 1;
    }
    pthread_mutex_unlock(&lock);
    return ok ? size : -1;
}

static void put_le32(unsigned char *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (unsigned char)((unsigned)v >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_GPIO_Native_BulkRead(JNIEnv *env, jclass cls,
    jint productId, jint endPoint, jbyteArray bytes, jint size, jint timeOut)
{
    (void)cls; (void)productId; (void)endPoint; (void)bytes; (void)size; (void)timeOut;
    Settings st = load_settings();
    if (!st.present)
        return NULL;
    unsigned char out[4 + CMD_SIZE + 4];
    pthread_mutex_lock(&lock);
    int ok = board.open && board.pending;
    if (ok)
        memcpy(out + 4, board.reply, CMD_SIZE);     /* reply stays pending */
    pthread_mutex_unlock(&lock);
    if (!ok)
        return NULL;
    put_le32(out, CMD_SIZE);
    put_le32(out + 4 + CMD_SIZE, st.has_reply_count ? st.reply_count : CMD_SIZE);
    jbyteArray arr = (*env)->NewByteArray(env, sizeof out);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, sizeof out, (jbyte *)out);
    return arr;
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_Close(JNIEnv *env, jclass cls, jint productId)
{
    (void)env; (void)cls; (void)productId;
    pthread_mutex_lock(&lock);
    board.open = 0;
    pthread_mutex_unlock(&lock);
}
