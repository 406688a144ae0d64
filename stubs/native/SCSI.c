/*
 * Stand-in for the disk behind the Linux SCSI layer, used only by tests and the example.
 * It plays a SATA disk behind a SCSI-ATA translation layer (or a plain SCSI disk), backed
 * by an image file: /dev/sdX maps to $DALMETIX_DISK_DIR/sdX.img, 512-byte sectors.
 *
 * Settings: sdX.conf beside the image, "key=value" lines, re-read on every command:
 *   vendor      INQUIRY vendor (default ATA; anything else is a plain SCSI disk without 0x85)
 *   model       model / product (default STAND-IN DISK)
 *   serial      serial number (default SN0001)
 *   firmware    firmware revision (default 1.0)
 *   smart       ok (default) or fail: SMART RETURN STATUS reports threshold exceeded
 *   erase_time  minutes for IDENTIFY words 89 and 90 (default 0)
 *   password    if set, the disk powers up with this user password enabled and locked
 *   level       maximum makes that password maximum level (default high)
 * Disk state (HPA, DCO, security, SMART, ...) lives in process memory, one record per
 * image, created when the image is first seen (power-up).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SECTOR 512
#define DIR_IN (-3)
#define DIR_OUT (-2)

/* ATA error register bits */
#define ABRT 0x04
#define IDNF 0x10
#define UNC 0x40

struct conf {
	char vendor[64], model[64], serial[64], firmware[64], password[64], level[32];
	int smart_fail, erase_time;
};

struct disk {
	struct disk *next;
	char path[PATH_MAX];
	int64_t factory, native, cur, dco;	/* max LBAs */
	int sec_on, locked, sec_max, fails, expired;
	uint8_t user_pw[32], master_pw[32];
	int smart_on, wcache_on, started;
	int rnm, prep;		/* previous command was READ NATIVE MAX / ERASE PREPARE */
	int test;		/* last self-test code, -1 none */
	int has_sense;
	uint8_t sense[18];
};

/* one command in flight */
struct cmd {
	struct disk *d;
	struct conf c;
	int fd, dir;
	int was_rnm, was_prep;	/* flags left by the previous command */
	uint8_t cdb[16];
	uint8_t *buf;
	int64_t lim;		/* usable bytes of the data buffer */
	int status;
	uint8_t sense[32];
};

static struct disk *disks;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const uint8_t zeros[65536];

/* ---------- helpers ---------- */

static int64_t min64(int64_t a, int64_t b)
{
	return a < b ? a : b;
}

static void trim(char *s)
{
	size_t n = strlen(s);
	while (n && (s[n - 1] == ' ' || s[n - 1] == '\t' || s[n - 1] == '\r' || s[n - 1] == '\n'))
		s[--n] = 0;
	size_t i = strspn(s, " \t");
	memmove(s, s + i, n - i + 1);
}

static void setval(char *dst, size_t size, const char *v)
{
	snprintf(dst, size, "%s", v);
}

/* read sdX.conf beside sdX.img; missing file = defaults */
static void read_conf(const char *img, struct conf *c)
{
	char path[PATH_MAX + 8], line[256];
	memset(c, 0, sizeof *c);
	strcpy(c->vendor, "ATA");
	strcpy(c->model, "STAND-IN DISK");
	strcpy(c->serial, "SN0001");
	strcpy(c->firmware, "1.0");
	snprintf(path, sizeof path, "%s", img);
	size_t n = strlen(path);
	if (n > 4 && !strcmp(path + n - 4, ".img"))
		path[n - 4] = 0;
	strcat(path, ".conf");
	FILE *f = fopen(path, "r");
	if (!f)
		return;
	while (fgets(line, sizeof line, f)) {
		char *eq = strchr(line, '=');
		if (!eq)
			continue;
		*eq = 0;
		char *k = line, *v = eq + 1;
		trim(k);
		trim(v);
		if (!strcmp(k, "vendor"))
			setval(c->vendor, sizeof c->vendor, v);
		else if (!strcmp(k, "model"))
			setval(c->model, sizeof c->model, v);
		else if (!strcmp(k, "serial"))
			setval(c->serial, sizeof c->serial, v);
		else if (!strcmp(k, "firmware"))
			setval(c->firmware, sizeof c->firmware, v);
		else if (!strcmp(k, "smart"))
			c->smart_fail = !strcmp(v, "fail");
		else if (!strcmp(k, "erase_time"))
			c->erase_time = atoi(v);
		else if (!strcmp(k, "password"))
			setval(c->password, sizeof c->password, v);
		else if (!strcmp(k, "level"))
			setval(c->level, sizeof c->level, v);
	}
	fclose(f);
}

/* state record for an image; creating it is the power-up */
static struct disk *get_disk(const char *path, int fd, const struct conf *c)
{
	struct disk *d;
	struct stat st;
	for (d = disks; d; d = d->next)
		if (!strcmp(d->path, path))
			return d;
	d = calloc(1, sizeof *d);
	if (!d)
		return NULL;
	snprintf(d->path, sizeof d->path, "%s", path);
	d->factory = (fstat(fd, &st) == 0 ? (int64_t)st.st_size / SECTOR : 0) - 1;
	d->native = d->cur = d->dco = d->factory;
	d->smart_on = d->wcache_on = d->started = 1;
	d->test = -1;
	if (c->password[0]) {
		memcpy(d->user_pw, c->password, min64(strlen(c->password), 32));
		d->sec_on = d->locked = 1;
		d->sec_max = !strcmp(c->level, "maximum");
	}
	d->next = disks;
	disks = d;
	return d;
}

/* space-padded string */
static void pad(uint8_t *p, const char *s, int len)
{
	int n = (int)strlen(s);
	for (int i = 0; i < len; i++)
		p[i] = i < n ? (uint8_t)s[i] : ' ';
}

/* ATA string: space-padded, bytes of each word swapped */
static void ata_str(uint8_t *p, const char *s, int len)
{
	pad(p, s, len);
	for (int i = 0; i + 1 < len; i += 2) {
		uint8_t t = p[i];
		p[i] = p[i + 1];
		p[i + 1] = t;
	}
}

static void put_word(uint8_t *p, int w, unsigned v)
{
	p[2 * w] = v & 0xFF;
	p[2 * w + 1] = (v >> 8) & 0xFF;
}

static void put_words64(uint8_t *p, int w, uint64_t v)
{
	for (int i = 0; i < 4; i++)
		put_word(p, w + i, (unsigned)(v >> (16 * i)) & 0xFFFF);
}

/* byte 511 so that all 512 bytes sum to 0 mod 256 */
static void checksum(uint8_t *p)
{
	uint8_t sum = 0;
	for (int i = 0; i < 511; i++)
		sum += p[i];
	p[511] = (uint8_t)-sum;
}

/* data-in: copy what the command produced, at most the usable buffer */
static void give(struct cmd *x, const void *src, int64_t n)
{
	if (x->dir == DIR_IN && x->buf)
		memcpy(x->buf, src, (size_t)min64(n, x->lim));
}

/* data-out: zero dst, then copy what the caller sent; returns bytes copied */
static int64_t take(struct cmd *x, void *dst, int64_t n)
{
	memset(dst, 0, (size_t)n);
	if (x->dir != DIR_OUT || !x->buf)
		return 0;
	n = min64(n, x->lim);
	memcpy(dst, x->buf, (size_t)n);
	return n;
}

static int pread_all(int fd, uint8_t *p, int64_t n, int64_t off)
{
	while (n > 0) {
		ssize_t r = pread(fd, p, (size_t)n, off);
		if (r <= 0) {
			if (r < 0 && errno == EINTR)
				continue;
			return -1;
		}
		p += r, n -= r, off += r;
	}
	return 0;
}

static int pwrite_all(int fd, const uint8_t *p, int64_t n, int64_t off)
{
	while (n > 0) {
		ssize_t r = pwrite(fd, p, (size_t)n, off);
		if (r <= 0) {
			if (r < 0 && errno == EINTR)
				continue;
			return -1;
		}
		p += r, n -= r, off += r;
	}
	return 0;
}

static int zero_range(int fd, int64_t off, int64_t n)
{
	while (n > 0) {
		int64_t k = min64(n, sizeof zeros);
		if (pwrite_all(fd, zeros, k, off))
			return -1;
		off += k, n -= k;
	}
	return 0;
}

/* zero the whole image, keeping its size */
static int zero_image(int fd)
{
	struct stat st;
	if (fstat(fd, &st) || ftruncate(fd, 0) || ftruncate(fd, st.st_size))
		return -1;
	return 0;
}

/* 1 when [lba, lba+n) lies within the current max; else *bad = first bad LBA */
static int in_range(const struct disk *d, uint64_t lba, uint64_t n, uint64_t *bad)
{
	if ((int64_t)lba > d->cur) {
		*bad = lba;
		return 0;
	}
	if (n && (int64_t)(lba + n - 1) > d->cur) {
		*bad = (uint64_t)(d->cur + 1);
		return 0;
	}
	return 1;
}

/* ---------- SCSI ---------- */

static void scsi_err(struct cmd *x, int key, int asc, int ascq)
{
	memset(x->sense, 0, sizeof x->sense);
	x->sense[0] = 0x70;
	x->sense[2] = key;
	x->sense[7] = 10;
	x->sense[12] = asc;
	x->sense[13] = ascq;
	x->status = 1;
	if (x->d) {
		memcpy(x->d->sense, x->sense, sizeof x->d->sense);
		x->d->has_sense = 1;
	}
}

static void inquiry(struct cmd *x)
{
	uint8_t out[96];
	const uint8_t *b = x->cdb;
	int alloc = (b[3] << 8) | b[4];
	memset(out, 0, sizeof out);
	if (b[1] & 1) {
		if (b[2] != 0x80) {
			scsi_err(x, 0x05, 0x24, 0);
			return;
		}
		out[1] = 0x80;
		out[3] = 20;
		pad(out + 4, x->c.serial, 20);
		give(x, out, min64(alloc, 24));
		return;
	}
	out[2] = 5;
	out[3] = 2;
	out[4] = 91;
	pad(out + 8, x->c.vendor, 8);
	pad(out + 16, x->c.model, 16);
	pad(out + 32, x->c.firmware, 4);
	give(x, out, min64(alloc, 96));
}

static void log_sense(struct cmd *x)
{
	uint8_t out[4 + 400];
	const uint8_t *b = x->cdb;
	int page = b[2] & 0x3F, alloc = (b[7] << 8) | b[8], len = 0;
	struct disk *d = x->d;
	memset(out, 0, sizeof out);
	switch (page) {
	case 0x00:		/* supported pages */
		len = 5;
		out[5] = 0x0D, out[6] = 0x0F, out[7] = 0x10, out[8] = 0x2F;
		break;
	case 0x0D:		/* temperature: current 30, reference 60 */
		len = 12;
		for (int i = 0; i < 2; i++) {
			uint8_t *p = out + 4 + 6 * i;
			p[1] = i, p[2] = 0x03, p[3] = 2, p[5] = i ? 60 : 30;
		}
		break;
	case 0x0F:		/* application client: empty */
		break;
	case 0x10:		/* self-test results, most recent first */
		len = 400;
		for (int i = 0; i < 20; i++) {
			uint8_t *p = out + 4 + 20 * i;
			p[1] = i + 1, p[2] = 0x03, p[3] = 0x10;
		}
		if (d->test >= 0)
			out[8] = (d->test & 7) << 5;
		break;
	case 0x2F:		/* informational exceptions */
		len = 7;
		out[6] = 0x03, out[7] = 3, out[10] = 30;
		break;
	default:
		scsi_err(x, 0x05, 0x24, 0);
		return;
	}
	out[0] = page;
	out[2] = len >> 8;
	out[3] = len & 0xFF;
	give(x, out, min64(alloc, 4 + len));
}

static void scsi_cmd(struct cmd *x)
{
	const uint8_t *b = x->cdb;
	struct disk *d = x->d;
	uint8_t out[32];
	memset(out, 0, sizeof out);
	switch (b[0]) {
	case 0x00:		/* TEST UNIT READY */
		if (!d->started)
			scsi_err(x, 0x02, 0x04, 0x02);
		break;
	case 0x03: {		/* REQUEST SENSE */
		uint8_t s[18] = { 0x70, 0, 0, 0, 0, 0, 0, 10 };
		if (d->has_sense)
			memcpy(s, d->sense, sizeof s);
		d->has_sense = 0;
		give(x, s, min64(b[4], 18));
		break;
	}
	case 0x04:		/* FORMAT UNIT */
		if (b[1] >> 6) {
			scsi_err(x, 0x05, 0x24, 0);
			break;
		}
		if (zero_image(x->fd)) {
			scsi_err(x, 0x03, 0x31, 0);
			break;
		}
		d->cur = d->native;
		break;
	case 0x12:		/* INQUIRY */
		inquiry(x);
		break;
	case 0x1B:		/* START STOP UNIT */
		d->started = b[4] & 1;
		break;
	case 0x1C:		/* RECEIVE DIAGNOSTIC RESULTS */
		if (b[2] != 0) {
			scsi_err(x, 0x05, 0x24, 0);
			break;
		}
		out[3] = 1;
		give(x, out, min64((b[3] << 8) | b[4], 5));
		break;
	case 0x1D: {		/* SEND DIAGNOSTIC */
		int code = b[1] >> 5, plen = (b[3] << 8) | b[4];
		uint8_t page[SECTOR];
		if (plen > SECTOR || take(x, page, plen) < plen)	/* the announced parameter list must come */
			scsi_err(x, 0x05, 0x1A, 0);
		else if (code == 1 || code == 2 || code == 5 || code == 6)
			d->test = code;
		else if (code == 3 || code == 7)
			scsi_err(x, 0x05, 0x24, 0);
		/* 4 abort, SELFTEST or PF alone: default test, nothing to record */
		break;
	}
	case 0x4C:		/* LOG SELECT: PCR clears the self-test results */
		if (b[1] & 2)
			d->test = -1;
		break;
	case 0x4D:		/* LOG SENSE */
		log_sense(x);
		break;
	case 0x8F: {		/* VERIFY(16) */
		uint64_t lba = 0, n = 0, bad;
		for (int i = 2; i <= 9; i++)
			lba = (lba << 8) | b[i];
		for (int i = 10; i <= 13; i++)
			n = (n << 8) | b[i];
		if (lba >> 48 || !in_range(d, lba, n, &bad))
			scsi_err(x, 0x05, 0x21, 0);
		break;
	}
	case 0x9E:		/* READ CAPACITY(16) */
		if ((b[1] & 0x1F) != 0x10) {
			scsi_err(x, 0x05, 0x20, 0);
			break;
		}
		for (int i = 0; i < 8; i++)
			out[i] = (uint8_t)((uint64_t)d->cur >> (56 - 8 * i));
		out[10] = SECTOR >> 8;
		give(x, out, min64(((int64_t)b[10] << 24) | (b[11] << 16) | (b[12] << 8) | b[13], 32));
		break;
	default:
		scsi_err(x, 0x05, 0x20, 0);
	}
}

/* ---------- ATA inside ATA PASS-THROUGH(16) ---------- */

static void identify(struct cmd *x, uint8_t *p)
{
	struct disk *d = x->d;
	uint64_t cap = (uint64_t)(d->cur + 1);
	unsigned sec = 0x0021;	/* supported, enhanced erase supported */
	memset(p, 0, SECTOR);
	put_word(p, 0, 0x0040);
	ata_str(p + 20, x->c.serial, 20);
	ata_str(p + 46, x->c.firmware, 8);
	ata_str(p + 54, x->c.model, 40);
	put_word(p, 47, 0x8010);
	put_word(p, 49, 0x0300);
	put_word(p, 53, 0x0006);
	uint64_t c28 = cap < 0x0FFFFFFF ? cap : 0x0FFFFFFF;
	put_word(p, 60, c28 & 0xFFFF);
	put_word(p, 61, c28 >> 16);
	put_word(p, 80, 0x01F0);
	put_word(p, 82, 0x0001 | 0x0002 | 0x0020 | 0x0400);
	put_word(p, 83, 0x4000 | 0x0400 | 0x0800);
	put_word(p, 84, 0x4000);
	put_word(p, 85, (d->smart_on ? 0x0001 : 0) | (d->sec_on ? 0x0002 : 0) |
		 (d->wcache_on ? 0x0020 : 0) | 0x0400);
	put_word(p, 86, 0x0400 | 0x0800);
	put_word(p, 87, 0x4000);
	put_word(p, 89, x->c.erase_time & 0xFFFF);
	put_word(p, 90, x->c.erase_time & 0xFFFF);
	put_words64(p, 100, cap);
	if (d->sec_on)
		sec |= 0x0002 | (d->sec_max ? 0x0100 : 0);
	if (d->locked)
		sec |= 0x0004;
	if (d->expired)
		sec |= 0x0010;
	put_word(p, 128, sec);
}

/* descriptor sense with the ATA Status Return descriptor */
static void ata_sense(struct cmd *x, int ext, int err, unsigned count, uint64_t lba, uint8_t dev)
{
	uint8_t *s = x->sense;
	memset(s, 0, sizeof x->sense);
	s[0] = 0x72;
	s[1] = err ? 0x0B : 0x01;
	s[3] = 0x1D;
	s[7] = 14;
	s[8] = 0x09;
	s[9] = 0x0C;
	s[10] = ext;
	s[11] = err;
	s[12] = ext ? (count >> 8) & 0xFF : 0;
	s[13] = count & 0xFF;
	s[15] = lba & 0xFF;
	s[17] = (lba >> 8) & 0xFF;
	s[19] = (lba >> 16) & 0xFF;
	if (ext) {
		s[14] = (lba >> 24) & 0xFF;
		s[16] = (lba >> 32) & 0xFF;
		s[18] = (lba >> 40) & 0xFF;
		s[20] = dev;
	} else {
		s[20] = 0xE0 | ((lba >> 24) & 0x0F);
	}
	s[21] = err ? 0x51 : 0x50;
	x->status = 1;
}

static int pw_match(const struct disk *d, const uint8_t *data)
{
	const uint8_t *pw = (data[0] & 1) ? d->master_pw : d->user_pw;
	return !memcmp(pw, data + 2, 32);
}

/* security commands 0xF1..0xF6; returns the ATA error */
static int security(struct cmd *x, uint8_t cmd)
{
	struct disk *d = x->d;
	uint8_t data[SECTOR];
	switch (cmd) {
	case 0xF1:		/* SET PASSWORD */
		if (d->locked)
			return ABRT;
		take(x, data, SECTOR);
		if (data[0] & 1) {
			memcpy(d->master_pw, data + 2, 32);
		} else {
			memcpy(d->user_pw, data + 2, 32);
			d->sec_on = 1;
			d->sec_max = data[1] & 1;
		}
		return 0;
	case 0xF2:		/* UNLOCK */
		if (d->expired)
			return ABRT;
		take(x, data, SECTOR);
		if (!pw_match(d, data)) {
			if (++d->fails >= 5)
				d->expired = 1;
			return ABRT;
		}
		d->locked = 0;
		return 0;
	case 0xF3:		/* ERASE PREPARE */
		d->prep = 1;
		return 0;
	case 0xF4:		/* ERASE UNIT */
		if (!x->was_prep)
			return ABRT;
		take(x, data, SECTOR);
		if (d->sec_on && !pw_match(d, data))
			return ABRT;
		if (zero_image(x->fd))
			return UNC;
		d->sec_on = d->locked = d->sec_max = 0;
		memset(d->user_pw, 0, 32);
		return 0;
	case 0xF6:		/* DISABLE PASSWORD */
		if (d->locked)
			return ABRT;
		take(x, data, SECTOR);
		if (!pw_match(d, data))
			return ABRT;
		d->sec_on = d->sec_max = 0;
		memset(d->user_pw, 0, 32);
		return 0;
	}
	return ABRT;
}

/* SMART 0xB0; returns the ATA error, may change *rlba */
static int smart(struct cmd *x, unsigned feat, uint64_t lba, uint64_t *rlba)
{
	struct disk *d = x->d;
	uint8_t out[SECTOR];
	if (((lba >> 8) & 0xFFFF) != 0xC24F)
		return ABRT;
	if (feat == 0xD8) {
		d->smart_on = 1;
		return 0;
	}
	if (feat == 0xD9) {
		d->smart_on = 0;
		return 0;
	}
	if (!d->smart_on)
		return ABRT;
	memset(out, 0, sizeof out);
	switch (feat) {
	case 0xDA:		/* RETURN STATUS */
		*rlba = (lba & ~0xFFFF00ULL) | (x->c.smart_fail ? 0x2CF400 : 0xC24F00);
		return 0;
	case 0xD4:		/* EXECUTE OFFLINE IMMEDIATE */
		d->test = lba & 0xFF;
		return 0;
	case 0xD0:		/* READ DATA; bytes 362/363 (collection, self-test status) = 0 */
		checksum(out);
		give(x, out, SECTOR);
		return 0;
	case 0xD5:		/* READ LOG: self-test log only */
		if ((lba & 0xFF) != 6)
			return ABRT;
		out[0] = 1;
		if (d->test >= 0) {
			out[2] = (uint8_t)d->test;
			out[508] = 1;
		}
		checksum(out);
		give(x, out, SECTOR);
		return 0;
	}
	return ABRT;
}

/* DEVICE CONFIGURATION 0xB1 */
static int dco(struct cmd *x, unsigned feat)
{
	struct disk *d = x->d;
	uint8_t p[SECTOR];
	uint64_t max = 0;
	uint8_t sum = 0;
	switch (feat) {
	case 0xC2:		/* IDENTIFY */
		memset(p, 0, sizeof p);
		put_word(p, 0, 0x0002);
		put_words64(p, 3, (uint64_t)d->dco);
		put_word(p, 7, 0x01FF);
		p[510] = 0xA5;
		checksum(p);
		give(x, p, SECTOR);
		return 0;
	case 0xC3:		/* SET */
		take(x, p, SECTOR);
		for (int i = 0; i < SECTOR; i++)
			sum += p[i];
		for (int i = 3; i >= 0; i--)
			max = (max << 16) | p[6 + 2 * i] | (p[7 + 2 * i] << 8);
		if (sum || p[510] != 0xA5 || (int64_t)max > d->factory)
			return ABRT;
		d->dco = d->native = d->cur = (int64_t)max;
		return 0;
	case 0xC0:		/* RESTORE */
		d->dco = d->native = d->cur = d->factory;
		return 0;
	}
	return ABRT;
}

/* DATA SET MANAGEMENT (TRIM): zero each listed range */
static int trim_ranges(struct cmd *x, uint64_t blocks, uint64_t *rlba)
{
	uint8_t e[8];
	int64_t n = min64((int64_t)blocks * SECTOR, x->dir == DIR_OUT && x->buf ? x->lim : 0);
	for (int64_t off = 0; off + 8 <= n; off += 8) {
		uint64_t lba = 0, bad;
		memcpy(e, x->buf + off, 8);
		for (int i = 5; i >= 0; i--)
			lba = (lba << 8) | e[i];
		unsigned len = e[6] | (e[7] << 8);
		if (!len)
			continue;
		if (!in_range(x->d, lba, len, &bad)) {
			*rlba = bad;
			return IDNF;
		}
		if (zero_range(x->fd, (int64_t)lba * SECTOR, (int64_t)len * SECTOR))
			return UNC;
	}
	return 0;
}

static void ata_cmd(struct cmd *x)
{
	const uint8_t *b = x->cdb;
	struct disk *d = x->d;
	int ext = b[1] & 1;
	unsigned feat = ext ? (b[3] << 8) | b[4] : b[4];
	unsigned count = ext ? (b[5] << 8) | b[6] : b[6];
	uint8_t dev = b[13], cmd = b[14];
	uint64_t lba = b[8] | (b[10] << 8) | ((uint64_t)b[12] << 16), rlba, bad;
	uint64_t n = count ? count : (ext ? 65536 : 256);
	uint8_t out[SECTOR];
	int err = 0;

	if (ext)
		lba |= ((uint64_t)b[7] << 24) | ((uint64_t)b[9] << 32) | ((uint64_t)b[11] << 40);
	else
		lba |= (uint64_t)(dev & 0x0F) << 24;
	rlba = lba;

	switch (cmd) {
	case 0x20: case 0x24: case 0x25: case 0xC8:	/* reads */
	case 0x30: case 0x34: case 0x35: case 0xCA:	/* writes */
	case 0x40: case 0x42: case 0x06:		/* verify, trim */
	case 0xF9: case 0x37:				/* SET MAX */
		if (d->locked) {
			err = ABRT;
			goto done;
		}
	}

	switch (cmd) {
	case 0xEC:		/* IDENTIFY DEVICE */
		identify(x, out);
		give(x, out, SECTOR);
		break;
	case 0xF8:		/* READ NATIVE MAX ADDRESS */
		rlba = (uint64_t)d->native < 0x0FFFFFFF ? (uint64_t)d->native : 0x0FFFFFFF;
		d->rnm = 1;
		break;
	case 0x27:		/* READ NATIVE MAX ADDRESS EXT */
		rlba = (uint64_t)d->native;
		d->rnm = 1;
		break;
	case 0xF9: case 0x37:	/* SET MAX ADDRESS (EXT) */
		if (!x->was_rnm)
			err = ABRT;
		else if ((int64_t)lba > d->native)
			err = IDNF;
		else
			d->cur = (int64_t)lba;
		break;
	case 0xB1:		/* DEVICE CONFIGURATION */
		err = dco(x, feat & 0xFF);
		break;
	case 0xF1: case 0xF2: case 0xF3: case 0xF4: case 0xF6:
		err = security(x, cmd);
		break;
	case 0xB0:		/* SMART */
		err = smart(x, feat & 0xFF, lba, &rlba);
		break;
	case 0xEF:		/* SET FEATURES: write cache */
		if ((feat & 0xFF) == 0x02)
			d->wcache_on = 1;
		else if ((feat & 0xFF) == 0x82)
			d->wcache_on = 0;
		else
			err = ABRT;
		break;
	case 0x40: case 0x42:	/* READ VERIFY SECTORS (EXT) */
		if (!in_range(d, lba, n, &bad))
			err = IDNF, rlba = bad;
		break;
	case 0x20: case 0x24: case 0x25: case 0xC8: {	/* READ SECTORS / DMA (EXT) */
		int64_t m = x->dir == DIR_IN && x->buf ? min64((int64_t)n * SECTOR, x->lim) : 0;
		if (!in_range(d, lba, n, &bad))
			err = IDNF, rlba = bad;
		else if (m > 0 && pread_all(x->fd, x->buf, m, (int64_t)lba * SECTOR))
			err = UNC;
		break;
	}
	case 0x30: case 0x34: case 0x35: case 0xCA: {	/* WRITE SECTORS / DMA (EXT) */
		int64_t m = x->dir == DIR_OUT && x->buf ? min64((int64_t)n * SECTOR, x->lim) : 0;
		if (!in_range(d, lba, n, &bad))
			err = IDNF, rlba = bad;
		else if (m > 0 && pwrite_all(x->fd, x->buf, m, (int64_t)lba * SECTOR))
			err = UNC;
		break;
	}
	case 0x06:		/* DATA SET MANAGEMENT */
		err = (feat & 1) ? trim_ranges(x, n, &rlba) : ABRT;
		break;
	case 0xE7: case 0xEA:	/* FLUSH CACHE (EXT) */
		fsync(x->fd);
		break;
	default:
		err = ABRT;
	}
done:
	ata_sense(x, ext, err, count, rlba, dev);
}

/* ---------- JNI ---------- */

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls,
	jstring devicePath, jboolean readOnly, jboolean exclusive)
{
	const char *dir = getenv("DALMETIX_DISK_DIR");
	char path[PATH_MAX];
	int fd = -1;
	if (!dir || !devicePath)
		return -1;
	const char *dev = (*env)->GetStringUTFChars(env, devicePath, NULL);
	if (!dev)
		return -1;
	if (!strncmp(dev, "/dev/sd", 7)) {
		const char *l = dev + 7;	/* the letters */
		if (*l && strspn(l, "abcdefghijklmnopqrstuvwxyz") == strlen(l)) {
			snprintf(path, sizeof path, "%s/sd%s.img", dir, l);
			fd = open(path, O_RDWR | O_CLOEXEC);
		}
	}
	(*env)->ReleaseStringUTFChars(env, devicePath, dev);
	return fd;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls,
	jint fd, jbyteArray cdb, jint cdbLength, jint direction, jobject dataBuffer,
	jint dataLength, jint timeout)
{
	struct cmd x;
	char link[64], path[PATH_MAX];
	struct stat st;
	memset(&x, 0, sizeof x);
	x.fd = fd;
	x.dir = direction;
	if (cdb) {
		jsize n = (*env)->GetArrayLength(env, cdb);
		if (n > cdbLength)
			n = cdbLength;
		if (n > 16)
			n = 16;
		if (n > 0)
			(*env)->GetByteArrayRegion(env, cdb, 0, n, (jbyte *)x.cdb);
	}
	if (dataBuffer) {
		x.buf = (*env)->GetDirectBufferAddress(env, dataBuffer);
		jlong cap = (*env)->GetDirectBufferCapacity(env, dataBuffer);
		x.lim = x.buf && cap > 0 && dataLength > 0 ? min64(dataLength, cap) : 0;
	}

	pthread_mutex_lock(&lock);
	snprintf(link, sizeof link, "/proc/self/fd/%d", (int)fd);
	ssize_t k = fd >= 0 ? readlink(link, path, sizeof path - 1) : -1;
	if (k > 4)
		path[k] = 0;
	if (k <= 4 || strcmp(path + k - 4, ".img") || fstat(fd, &st) || !S_ISREG(st.st_mode)) {
		scsi_err(&x, 0x02, 0x3A, 0);	/* no image: medium not present */
	} else {
		read_conf(path, &x.c);
		x.d = get_disk(path, fd, &x.c);
		if (!x.d) {
			scsi_err(&x, 0x02, 0x3A, 0);
		} else {
			x.was_rnm = x.d->rnm, x.was_prep = x.d->prep;
			x.d->rnm = x.d->prep = 0;	/* only the next command may use them */
			if (x.cdb[0] != 0x85)
				scsi_cmd(&x);
			else if (strcmp(x.c.vendor, "ATA"))
				scsi_err(&x, 0x05, 0x20, 0);	/* plain SCSI disk */
			else
				ata_cmd(&x);
		}
	}
	pthread_mutex_unlock(&lock);

	jbyteArray res = (*env)->NewByteArray(env, 33);
	if (res) {
		jbyte st0 = (jbyte)x.status;
		(*env)->SetByteArrayRegion(env, res, 0, 1, &st0);
		(*env)->SetByteArrayRegion(env, res, 1, 32, (jbyte *)x.sense);
	}
	return res;
}
