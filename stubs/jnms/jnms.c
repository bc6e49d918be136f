/*
 * Stand-in for the native library "jnms" (libjnms.so), the Windows DLL behind the native methods
 * of com.prinodex.share.Nms, which can't be had. Built by stubs/jnms/build.sh against the JNI
 * header that javac -h makes from Nms.java. Written from the Java callers:
 * - rgb: a dongle that holds no licence (serial 0, customer code 0, registration bits 0, stage and
 *   status 0), always; dr180regBits gives no bits either.
 * - files and the OS (lock, chmod, chdir, freeSpace, dateFormat, timeFormat, acrobat ...) are done
 *   with the POSIX calls; the removable recorder card calls (formatDrive, erase*) are refused.
 * - open/read/close/invert: the datacard.dat recording. Its layout, as DCFile.fakeXML writes it:
 *   blocks of 76 bytes, a 4-byte block header, then 24 samples of 3 bytes, one signed delta per
 *   channel (the callers accumulate them). read() hands out the deltas, 3 bytes per sample, with
 *   the sign of the inverted channels flipped (invert(), or the patient file's Invert field).
 * - bfInit/bfEncrypt/bfDecrypt: Blowfish (ECB on whole 8-byte blocks), handed on to OpenSSL's
 *   libcrypto.
 * - the analysis engine (anal*) is a plain stand-in that analyses a recording from its datacard.dat
 *   (the research route), never from the flash file: pass 0 finds the beats of channel 1 with a
 *   slope threshold and a refractory time, labels each normal (narrow) or ventricular (wide, or
 *   pointing against most beats) and writes beatstr.001 and templet.001 (the fixed templates 0..8,
 *   then one normal and one ventricular template); every pass (0, and Update's 1) then counts
 *   beatstr.001 by its templates' morphs into minute.001 and interval.001 (rates, RR, VPB and SVPB,
 *   all single: no pairs, runs, pauses, ST or pacing). A run stops at TapeTimeReq of pat.001.
 *   templateOverflow, getSingleEvent (no single events), procfl (no flash decoding) and
 *   magicVortex (nothing sent) do nothing.
 */
#define _GNU_SOURCE
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include "com_prinodex_share_Nms.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <langinfo.h>
#include <locale.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#include <openssl/blowfish.h>

extern char **environ;

#define ERR_REFUSED (-1)

/* ---------------------------------------------------------------- helpers */

/* Copies a Java string into buf (UTF-8, NUL-terminated); "" for null. */
static const char *jstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	buf[0] = '\0';
	if (s != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		if (c != NULL) {
			snprintf(buf, size, "%s", c);
			(*env)->ReleaseStringUTFChars(env, s, c);
		}
	}
	return buf;
}

/* Puts a C string into a Java byte array as a NUL-terminated C string, truncated to fit. */
static void put_cstr(JNIEnv *env, jbyteArray arr, const char *s)
{
	jsize n;
	size_t len;
	if (arr == NULL || (n = (*env)->GetArrayLength(env, arr)) < 1)
		return;
	len = strlen(s);
	if (len > (size_t)n - 1) {
		len = (size_t)n - 1;
		while (len > 0 && ((unsigned char)s[len] & 0xC0) == 0x80)	/* keep whole UTF-8 chars */
			len--;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)s);
	(*env)->SetByteArrayRegion(env, arr, (jsize)len, 1, (const jbyte *)"");
}

/* ---------------------------------------------------------------- dongle */

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_rgb(JNIEnv *env, jclass cls, jintArray arr)
{
	/* serial number, customer code, registration bits, stage, status: a dongle without licence */
	jint none[5] = {0, 0, 0, 0, 0};
	jsize n;
	if (arr == NULL)
		return;
	n = (*env)->GetArrayLength(env, arr);
	(*env)->SetIntArrayRegion(env, arr, 0, n < 5 ? n : 5, none);
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_dr180regBits(JNIEnv *env, jclass cls, jstring sn, jstring reg)
{
	return 0;	/* no registration bits */
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_reg(JNIEnv *env, jclass cls, jstring names, jint root, jint opt)
{
	/* The registration details went to the Windows registry; there is none here. */
}

/* ---------------------------------------------------------------- locks */

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_lock(JNIEnv *env, jclass cls, jstring fname)
{
	char path[4096];
	int fd = open(jstr(env, fname, path, sizeof path), O_RDWR | O_CREAT | O_CLOEXEC, 0644);
	if (fd < 0)
		return -1;
	if (flock(fd, LOCK_EX | LOCK_NB) != 0) {	/* someone else holds it */
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_unlock(JNIEnv *env, jclass cls, jint fh)
{
	if (fh < 0)
		return -1;
	flock(fh, LOCK_UN);
	return close(fh) == 0 ? 0 : -1;
}

/* ---------------------------------------------------------------- file systems */

/* fmode: one or more of "+w", "-r", "=rw" ... ('+' adds for the owner, '-' removes for all). */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_chmod(JNIEnv *env, jclass cls, jstring fname, jstring fmode)
{
	char path[4096], mode[64];
	struct stat st;
	mode_t m;
	char op = '+';
	const char *p;

	jstr(env, fname, path, sizeof path);
	jstr(env, fmode, mode, sizeof mode);
	if (stat(path, &st) != 0)
		return -1;
	m = st.st_mode & 07777;
	for (p = mode; *p; p++) {
		mode_t bits;
		switch (tolower((unsigned char)*p)) {
		case '+': case '-': case '=':
			op = *p;
			if (op == '=')
				m &= ~(mode_t)(S_IRWXU | S_IRWXG | S_IRWXO);
			continue;
		case 'r': bits = S_IRUSR; break;
		case 'w': bits = S_IWUSR; break;
		case 'x': bits = S_IXUSR; break;
		default: continue;
		}
		if (op == '-')
			m &= ~(bits | bits >> 3 | bits >> 6);
		else
			m |= bits;
	}
	return chmod(path, m) == 0 ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_chdir(JNIEnv *env, jclass cls, jstring dir)
{
	char path[4096];
	if (chdir(jstr(env, dir, path, sizeof path)) != 0)
		fprintf(stderr, "jnms: chdir %s: %s\n", path, strerror(errno));
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_isFAT(JNIEnv *env, jclass cls, jstring drive)
{
	return 0;
}

/* res[0] = free bytes, res[1] = total bytes of the file system holding drive (0, 0 if none). */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_freeSpace(JNIEnv *env, jclass cls, jstring drive, jdoubleArray res)
{
	char path[4096];
	struct statvfs sv;
	jdouble val[2] = {0, 0};
	jsize n;

	if (statvfs(jstr(env, drive, path, sizeof path), &sv) == 0) {
		val[0] = (jdouble)sv.f_bavail * (jdouble)sv.f_frsize;
		val[1] = (jdouble)sv.f_blocks * (jdouble)sv.f_frsize;
	}
	if (res == NULL)
		return;
	n = (*env)->GetArrayLength(env, res);
	(*env)->SetDoubleArrayRegion(env, res, 0, n < 2 ? n : 2, val);
}

/* ---------------------------------------------------------------- removable recorder card */

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_formatDrive(JNIEnv *env, jclass cls, jstring drive, jint type)
{
	return ERR_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_eraseInit(JNIEnv *env, jclass cls, jstring fname, jbyteArray seed)
{
	return ERR_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_erase360(JNIEnv *env, jclass cls, jstring fname, jbyteArray buf0,
		jbyteArray buf1, jint len0, jint len1, jint encrypt)
{
	return ERR_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_erase1(JNIEnv *env, jclass cls)
{
	return ERR_REFUSED;
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_eraseClose(JNIEnv *env, jclass cls)
{
}

/* ---------------------------------------------------------------- recorder data (datacard.dat) */

#define DC_HEADER 4
#define DC_SAMPLES 24
#define DC_BLOCK (DC_HEADER + 3 * DC_SAMPLES)

static FILE *_dc;
static long _dcSamples;
static int _invert[3];

/* Copies the value of field name of the first section of the patient file into val; 0 if there is none. */
static int pat_field(const char *patFname, const char *name, char *val, size_t size)
{
	char line[1024];
	int sections = 0, found = 0;
	size_t len = strlen(name);
	FILE *f = fopen(patFname, "re");
	if (f == NULL)
		return 0;
	while (!found && fgets(line, sizeof line, f) != NULL) {
		char *p = line, *eq, *e;
		while (*p == ' ' || *p == '\t')
			p++;
		if (*p == '[' && ++sections > 1)
			break;
		if ((eq = strchr(p, '=')) == NULL)
			continue;
		for (e = eq; e > p && (e[-1] == ' ' || e[-1] == '\t'); e--)
			;
		if ((size_t)(e - p) == len && strncasecmp(p, name, len) == 0) {
			snprintf(val, size, "%s", eq + 1);
			found = 1;
		}
	}
	fclose(f);
	return found;
}

/* Reads the Invert field ("1 0 0") of the patient file into _invert. */
static void read_invert(const char *patFname)
{
	char val[1024];
	int i = 0;
	char *tok, *save;
	if (!pat_field(patFname, "Invert", val, sizeof val))
		return;
	for (tok = strtok_r(val, " \t,\r\n", &save); tok != NULL && i < 3; tok = strtok_r(NULL, " \t,\r\n", &save))
		_invert[i++] = strcmp(tok, "0") != 0;
}

/* Samples in len bytes of datacard. */
static long dc_count(long len)
{
	long rest = len % DC_BLOCK - DC_HEADER;
	return len / DC_BLOCK * DC_SAMPLES + (rest > 0 ? rest / 3 : 0);
}

static long dc_samples(FILE *f)
{
	long len;
	if (fseek(f, 0, SEEK_END) != 0 || (len = ftell(f)) < 0)
		return 0;
	return dc_count(len);
}

/* res[0] = channels, res[1] = samples of the datacard fname; the patient file gives Invert. */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_open(JNIEnv *env, jclass cls, jstring fname, jstring patFname,
		jintArray res)
{
	char path[4096];
	jint val[2] = {0, 0};
	jsize n;

	if (_dc != NULL)
		fclose(_dc);
	_dcSamples = 0;
	memset(_invert, 0, sizeof _invert);
	read_invert(jstr(env, patFname, path, sizeof path));
	_dc = fopen(jstr(env, fname, path, sizeof path), "rbe");
	if (_dc != NULL) {
		_dcSamples = dc_samples(_dc);
		val[0] = 3;
		val[1] = _dcSamples > 0x7fffffffL ? 0x7fffffff : (jint)_dcSamples;
	}
	if (res == NULL)
		return;
	n = (*env)->GetArrayLength(env, res);
	(*env)->SetIntArrayRegion(env, res, 0, n < 2 ? n : 2, val);
}

/* Fills result with len samples from sample offset on, 3 delta bytes each; 0 beyond the end.
 * Returns the number of samples read from the file, -1 when none is open. */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_read(JNIEnv *env, jclass cls, jbyteArray result, jint offset,
		jint len)
{
	jsize n;
	long s, end, got = 0;
	jbyte *out;
	unsigned char block[DC_BLOCK];
	long blockNo = -1;

	if (result == NULL || len <= 0)
		return _dc == NULL ? -1 : 0;
	n = (*env)->GetArrayLength(env, result);
	if ((long)len * 3 > n)
		len = n / 3;
	out = calloc((size_t)len * 3 + 1, 1);
	if (out == NULL)
		return -1;
	end = (long)offset + len;
	for (s = offset < 0 ? 0 : offset; _dc != NULL && s < end && s < _dcSamples; s++) {
		long b = s / DC_SAMPLES;
		const unsigned char *d;
		int ch;
		if (b != blockNo) {
			size_t r;
			memset(block, 0, sizeof block);
			if (fseek(_dc, b * DC_BLOCK, SEEK_SET) != 0)
				break;
			r = fread(block, 1, sizeof block, _dc);
			if (r == 0)
				break;
			blockNo = b;
		}
		d = block + DC_HEADER + 3 * (s % DC_SAMPLES);
		for (ch = 0; ch < 3; ch++) {
			int v = (signed char)d[ch];
			if (_invert[ch])
				v = v == -128 ? 127 : -v;
			out[(s - offset) * 3 + ch] = (jbyte)v;
		}
		got++;
	}
	(*env)->SetByteArrayRegion(env, result, 0, len * 3, out);
	free(out);
	return _dc == NULL ? -1 : (jint)got;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_close(JNIEnv *env, jclass cls)
{
	int rc = 0;
	if (_dc != NULL)
		rc = fclose(_dc) == 0 ? 0 : -1;
	_dc = NULL;
	_dcSamples = 0;
	return rc;
}

/* chans[i] != 0: channel i is shown with its sign flipped. */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_invert(JNIEnv *env, jclass cls, jintArray chans)
{
	jint v[3] = {0, 0, 0};
	jsize n, i;
	if (chans == NULL)
		return;
	n = (*env)->GetArrayLength(env, chans);
	(*env)->GetIntArrayRegion(env, chans, 0, n < 3 ? n : 3, v);
	for (i = 0; i < 3; i++)
		_invert[i] = v[i] != 0;
}

/* ---------------------------------------------------------------- Blowfish (OpenSSL libcrypto) */

static BF_KEY _bfKey;
static int _bfKeySet;

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_bfInit(JNIEnv *env, jclass cls, jbyteArray seed, jint size)
{
	jbyte *k;
	jsize n;
	if (seed == NULL)
		return;
	n = (*env)->GetArrayLength(env, seed);
	if (size > n)
		size = n;
	if (size <= 0)
		return;
	k = (*env)->GetByteArrayElements(env, seed, NULL);
	if (k == NULL)
		return;
	BF_set_key(&_bfKey, size, (const unsigned char *)k);
	(*env)->ReleaseByteArrayElements(env, seed, k, JNI_ABORT);
	_bfKeySet = 1;
}

/* En- or decrypts the whole 8-byte blocks of data[0..size) in place; returns size, -1 without key. */
static jint bf(JNIEnv *env, jbyteArray data, jint size, int enc)
{
	jbyte *d;
	jsize n;
	jint i;
	if (!_bfKeySet || data == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, data);
	if (size > n)
		size = n;
	if (size <= 0)
		return 0;
	d = (*env)->GetByteArrayElements(env, data, NULL);
	if (d == NULL)
		return -1;
	for (i = 0; i + 8 <= size; i += 8)
		BF_ecb_encrypt((unsigned char *)d + i, (unsigned char *)d + i, &_bfKey, enc);
	(*env)->ReleaseByteArrayElements(env, data, d, 0);
	return size;
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_bfEncrypt(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
	return bf(env, data, size, BF_ENCRYPT);
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_bfDecrypt(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
	return bf(env, data, size, BF_DECRYPT);
}

/* ---------------------------------------------------------------- start, exit, date and time */

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_init(JNIEnv *env, jclass cls, jstring wdir, jstring ini)
{
	/* nothing to set up */
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_exit(JNIEnv *env, jclass cls)
{
	return Java_com_prinodex_share_Nms_close(env, cls);
}

static locale_t machine_locale(void)
{
	locale_t loc = newlocale(LC_TIME_MASK, "", (locale_t)0);
	return loc != (locale_t)0 ? loc : newlocale(LC_TIME_MASK, "C", (locale_t)0);
}

/* First ASCII punctuation of s outside % conversions, or dflt. */
static char first_sep(const char *s, char dflt)
{
	for (; *s; s++) {
		if (*s == '%') {
			if (s[1] != '\0')
				s++;
			continue;
		}
		if ((unsigned char)*s < 0x80 && ispunct((unsigned char)*s))
			return *s;
	}
	return dflt;
}

/* The machine's short date pattern (e.g. "MM/dd/yy", "dd.MM.yyyy") and its separator. */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_dateFormat(JNIEnv *env, jclass cls, jbyteArray date, jbyteArray sep)
{
	char fmt[128], pat[128] = "";
	const char *p;
	char s[2] = {0, 0};
	locale_t loc = machine_locale();

	snprintf(fmt, sizeof fmt, "%s", loc != (locale_t)0 ? nl_langinfo_l(D_FMT, loc) : "%m/%d/%y");
	if (loc != (locale_t)0)
		freelocale(loc);
	for (p = fmt; *p; p++) {
		const char *add = NULL;
		char lit[2] = {0, 0};
		if (*p != '%') {
			lit[0] = *p;
			add = lit;
		} else {
			while (p[1] != '\0' && strchr("-_0^#EO", p[1]) != NULL)
				p++;
			switch (*++p) {
			case 'd': add = "dd"; break;
			case 'e': add = "d"; break;
			case 'm': add = "MM"; break;
			case 'y': add = "yy"; break;
			case 'Y': case 'G': add = "yyyy"; break;
			case 'b': case 'h': add = "MMM"; break;
			case 'B': add = "MMMM"; break;
			case 'D': add = "MM/dd/yy"; break;
			case 'F': add = "yyyy-MM-dd"; break;
			case '\0': p--; break;
			default: break;
			}
		}
		if (add != NULL && strlen(pat) + strlen(add) < sizeof pat)
			strcat(pat, add);
	}
	s[0] = first_sep(pat, '/');
	put_cstr(env, date, pat);
	put_cstr(env, sep, s);
}

/* The machine's AM and PM texts and time separator; returns 1 for a 24-hour clock, else 0. */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_timeFormat(JNIEnv *env, jclass cls, jbyteArray am, jbyteArray pm,
		jbyteArray sep)
{
	char fmt[128];
	char s[2] = {0, 0};
	int is24;
	locale_t loc = machine_locale();

	if (loc == (locale_t)0) {
		put_cstr(env, am, "AM");
		put_cstr(env, pm, "PM");
		put_cstr(env, sep, ":");
		return 1;
	}
	snprintf(fmt, sizeof fmt, "%s", nl_langinfo_l(T_FMT, loc));
	if (strstr(fmt, "%r") != NULL)
		snprintf(fmt, sizeof fmt, "%s", nl_langinfo_l(T_FMT_AMPM, loc));
	is24 = strstr(fmt, "%I") == NULL && strstr(fmt, "%l") == NULL;
	s[0] = strstr(fmt, "%T") != NULL || strstr(fmt, "%R") != NULL ? ':' : first_sep(fmt, ':');
	put_cstr(env, am, nl_langinfo_l(AM_STR, loc));
	put_cstr(env, pm, nl_langinfo_l(PM_STR, loc));
	put_cstr(env, sep, s);
	freelocale(loc);
	return is24;
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_tickCount(JNIEnv *env, jclass cls)
{
	/* The periodic tick kept the dongle awake; there is nothing to keep awake here. */
}

/* Milliseconds since the machine started, wrapping like a 32-bit counter. */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_getTickCount(JNIEnv *env, jclass cls)
{
	struct timespec ts;
	clock_gettime(CLOCK_BOOTTIME, &ts);
	return (jint)(unsigned int)((unsigned long long)ts.tv_sec * 1000ULL + (unsigned long long)ts.tv_nsec / 1000000ULL);
}

/* ---------------------------------------------------------------- PDF viewer */

static int have_viewer(void)
{
	const char *p = getenv("PATH");
	char buf[4096];
	while (p != NULL) {
		const char *e = strchr(p, ':');
		int len = e != NULL ? (int)(e - p) : (int)strlen(p);
		snprintf(buf, sizeof buf, "%.*s/xdg-open", len > 0 ? len : 1, len > 0 ? p : ".");
		if (access(buf, X_OK) == 0)
			return 1;
		p = e != NULL ? e + 1 : NULL;
	}
	return 0;
}

/* options 2: is there a viewer (0 yes, -1 no)? Otherwise opens fname with the machine's viewer
 * (xdg-open, in the background): 0 when started, -1 when there is no viewer or no such file. */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_acrobat(JNIEnv *env, jclass cls, jstring fname, jint options)
{
	char path[4096];
	char *argv[6];
	pid_t pid;
	int status;

	if (!have_viewer())
		return -1;
	if (options == 2)
		return 0;
	if (access(jstr(env, fname, path, sizeof path), R_OK) != 0)
		return -1;
	/* The shell leaves the viewer running in the background and ends at once. */
	argv[0] = "sh";
	argv[1] = "-c";
	argv[2] = "xdg-open \"$1\" >/dev/null 2>&1 </dev/null &";
	argv[3] = "sh";
	argv[4] = path;
	argv[5] = NULL;
	if (posix_spawn(&pid, "/bin/sh", NULL, NULL, argv, environ) != 0)
		return -1;
	if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status) || WEXITSTATUS(status) != 0)
		return -1;
	return 0;
}

/* ---------------------------------------------------------------- analysis engine (plain stand-in) */

/* Offsets count samples of datacard.dat, 180 a second (Off.Rate). */
#define AN_RATE 180
#define AN_MS(ms) ((ms) * AN_RATE / 1000)
#define AN_MIN (60L * AN_RATE)
#define AN_HOUR (60 * AN_MIN)
#define AN_BLOCK (4 * AN_RATE)	/* the slope threshold follows the steepest slope of 4 to 8 s */
#define AN_FLOOR 10		/* and is at least this (sample units in 2 samples) */
#define BEAT_LEN 8		/* beatstr.001: int offset, short template, short label */
#define TPL_LEN 144		/* templet.001: int offset, int first offset, int beats ... short morph at 74 */
#define TPL_MORPH 74
#define TPL_FIXED 9		/* templates 0..8 are the fixed ones: template i holds morph i */
#define MIN_LEN 148		/* minute.001 */
#define HOUR_LEN 384		/* interval.001 */
enum { M_NORM = 0, M_VENT = 1, M_SVENT = 2, M_ARTIFACT = 5, M_TWAVE = 6 };
#define LABEL_N 40
#define LABEL_V 17

static char _analDir[4096] = ".";	/* the patient folder */
static int _analPass;
static long _analBeg;		/* TapeTimeBeg, time of day */
static jint _analTime;
static jint _analEnd;

static void put16(unsigned char *b, long v) { b[0] = (unsigned char)v; b[1] = (unsigned char)(v >> 8); }
static void put32(unsigned char *b, long v) { put16(b, v); put16(b + 2, v >> 16); }
static int get16(const unsigned char *b) { return (short)(b[0] | b[1] << 8); }
static long get32(const unsigned char *b) { return (int)(b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24); }

/* The file name of the analysis folder, read whole (NULL if there is none); size gets its length. */
static unsigned char *an_load(const char *name, long *size)
{
	char fn[4200];
	FILE *f;
	unsigned char *buf = NULL;
	long len;

	*size = 0;
	snprintf(fn, sizeof fn, "%s/%s", _analDir, name);
	if ((f = fopen(fn, "rbe")) == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
			&& (buf = malloc(len)) != NULL)
		*size = (long)fread(buf, 1, len, f);
	fclose(f);
	return buf;
}

static void an_save(const char *name, const unsigned char *buf, long size)
{
	char fn[4200];
	FILE *f;
	snprintf(fn, sizeof fn, "%s/%s", _analDir, name);
	if ((f = fopen(fn, "wbe")) == NULL || fwrite(buf, 1, size, f) != (size_t)size)
		fprintf(stderr, "jnms: %s: %s\n", fn, strerror(errno));
	if (f != NULL)
		fclose(f);
}

/* A time of the patient file ("hh:mm:ss.mmm") in samples; -1 when it is blank or missing. */
static long pat_time(const char *patFname, const char *name)
{
	char val[256];
	long h, m, s, ms = 0;
	if (!pat_field(patFname, name, val, sizeof val) || sscanf(val, " %ld:%ld:%ld.%ld", &h, &m, &s, &ms) < 3)
		return -1;
	return ((h * 60 + m) * 60 + s) * AN_RATE + ms * AN_RATE / 1000;
}

/*
 * Pass 0: the beats of channel 1 of datacard.dat up to _analEnd. A beat is where the slope over
 * two samples reaches 2/5 of the steepest of the last 4 to 8 seconds, 200 ms after the last beat
 * at the earliest; its offset is the peak within 150 ms. It is ventricular when its width at half
 * the peak is 60 ms or more, or when it points against most beats; otherwise normal. Writes
 * beatstr.001 and templet.001: the fixed templates, then template 9 of the normal beats and 10 of
 * the ventricular ones.
 */
static void an_detect(void)
{
	long n = _analEnd, size, i, k, nb = 0, *off, cnt[2] = {0, 0}, first[2] = {0, 0};
	unsigned char *dc = an_load("datacard.dat", &size), *out;
	short *x, v = 0;
	int *bmax, *dir, up = 0;
	char *wide;

	if (dc == NULL)
		return;
	if (n > dc_count(size))
		n = dc_count(size);
	x = calloc(n + 1, sizeof *x);
	bmax = calloc(n / AN_BLOCK + 1, sizeof *bmax);
	off = calloc(n / AN_MS(200) + 2, sizeof *off);
	dir = calloc(n / AN_MS(200) + 2, sizeof *dir);
	wide = calloc(n / AN_MS(200) + 2, 1);
	if (x == NULL || bmax == NULL || off == NULL || dir == NULL || wide == NULL)
		n = 0;
	for (i = 0; i < n; i++) {
		x[i] = v += (signed char)dc[i / DC_SAMPLES * DC_BLOCK + DC_HEADER + 3 * (i % DC_SAMPLES)];
		if (i >= 2 && abs(x[i] - x[i - 2]) > bmax[i / AN_BLOCK])
			bmax[i / AN_BLOCK] = abs(x[i] - x[i - 2]);
	}
	for (i = 2; i < n; i++) {
		long b = i / AN_BLOCK, p = i, a, e;
		int thr = (b > 0 && bmax[b - 1] > bmax[b] ? bmax[b - 1] : bmax[b]) * 2 / 5, base, h, s;
		if (abs(x[i] - x[i - 2]) < (thr > AN_FLOOR ? thr : AN_FLOOR) || (nb > 0 && i < off[nb - 1] + AN_MS(200)))
			continue;
		base = x[i > AN_MS(50) ? i - AN_MS(50) : 0];
		for (k = i; k < n && k < i + AN_MS(150); k++)
			if (abs(x[k] - base) > abs(x[p] - base))
				p = k;
		s = x[p] >= base ? 1 : -1;
		h = (x[p] - base) * s;
		for (a = p; a > 0 && (x[a - 1] - base) * s * 2 >= h; a--)
			;
		for (e = p; e + 1 < n && (x[e + 1] - base) * s * 2 >= h; e++)
			;
		off[nb] = p;
		dir[nb] = s;
		wide[nb++] = (e - a + 1) * 1000 >= 60 * AN_RATE;	/* 60 ms or more */
		up += s;
		i = p;
	}
	free(dc);
	free(x);
	free(bmax);
	if (nb > 0 && (out = calloc(nb * BEAT_LEN + 11 * TPL_LEN, 1)) != NULL) {
		for (k = 0; k < nb; k++) {
			int vent = wide[k] || dir[k] != (up >= 0 ? 1 : -1);
			put32(out + k * BEAT_LEN, off[k]);
			put16(out + k * BEAT_LEN + 4, TPL_FIXED + vent);
			put16(out + k * BEAT_LEN + 6, vent ? LABEL_V : LABEL_N);
			if (cnt[vent]++ == 0)
				first[vent] = off[k];
		}
		an_save("beatstr.001", out, nb * BEAT_LEN);
		memset(out, 0, 11 * TPL_LEN);
		for (k = 0; k < 11; k++) {
			int t = k < TPL_FIXED ? 0 : k - TPL_FIXED;
			put16(out + k * TPL_LEN + TPL_MORPH, k < TPL_FIXED ? k : t);
			if (k >= TPL_FIXED) {
				put32(out + k * TPL_LEN, first[t]);
				put32(out + k * TPL_LEN + 4, first[t]);
				put32(out + k * TPL_LEN + 8, cnt[t]);
			}
		}
		an_save("templet.001", out, 11 * TPL_LEN);
		free(out);
	}
	free(off);
	free(dir);
	free(wide);
}

/*
 * Every pass: minute.001 and interval.001 (clock hours) from beatstr.001, each beat counted as
 * its template's morph says (a normal template with the premature flag, 0x8000, is
 * supraventricular). Rates come from the RR intervals, artifacts and T waves left out; every VPB
 * and SVPB counts as a single one. The fields not counted here keep what the files held.
 */
static void an_count(void)
{
	long nBeats, nTpl, nMin, nHour, size, j, m, prev = -1, first = 0, end = _analEnd;
	long begMod = _analBeg > 0 ? _analBeg % AN_HOUR : 0;
	unsigned char *beats = an_load("beatstr.001", &nBeats), *tpl = an_load("templet.001", &nTpl);
	unsigned char *mins = NULL, *hours = NULL;
	long (*mc)[4] = NULL, (*hc)[5] = NULL;	/* minutes: RR sum, RR count, VPB, SVPB; hours: + beats */

	nBeats /= BEAT_LEN;
	nTpl /= TPL_LEN;
	if (nBeats <= 0)
		goto done;
	if (end <= get32(beats + (nBeats - 1) * BEAT_LEN))
		end = get32(beats + (nBeats - 1) * BEAT_LEN) + 1;
	nMin = (end + AN_MIN - 1) / AN_MIN;
	nHour = (end - 1 + begMod) / AN_HOUR + 1;
	mins = an_load("minute.001", &size);
	if ((mins = realloc(mins, nMin * MIN_LEN)) != NULL && size < nMin * MIN_LEN)
		memset(mins + size, 0, nMin * MIN_LEN - size);
	hours = an_load("interval.001", &size);
	if ((hours = realloc(hours, nHour * HOUR_LEN)) != NULL && size < nHour * HOUR_LEN)
		memset(hours + size, 0, nHour * HOUR_LEN - size);
	mc = calloc(nMin, sizeof *mc);
	hc = calloc(nHour, sizeof *hc);
	if (mins == NULL || hours == NULL || mc == NULL || hc == NULL)
		goto done;
	for (m = 0; m < nMin; m++) {
		put16(mins + m * MIN_LEN + 10, 0x7fff);	/* RR min */
		put16(mins + m * MIN_LEN + 12, 0);	/* RR max */
	}
	for (j = 0; j < nBeats; j++) {
		long o = get32(beats + j * BEAT_LEN), hour = (o + begMod) / AN_HOUR;
		int t = get16(beats + j * BEAT_LEN + 4), morph = M_NORM;
		unsigned char *r = mins + o / AN_MIN * MIN_LEN;
		if ((t & 0xfff) < nTpl)
			morph = get16(tpl + (t & 0xfff) * TPL_LEN + TPL_MORPH);
		if (morph == M_NORM && (t & 0x8000))
			morph = M_SVENT;
		for (m = o / AN_MIN; first <= m; first++)	/* a minute's beat number: its first beat's */
			put32(mins + first * MIN_LEN + 32, j);
		if (morph == M_ARTIFACT || morph == M_TWAVE)
			continue;
		if (prev >= 0) {
			long rr = o - prev > 0x7fff ? 0x7fff : o - prev;
			mc[o / AN_MIN][0] += rr;
			mc[o / AN_MIN][1]++;
			hc[hour][0] += rr;
			hc[hour][1]++;
			if (rr < get16(r + 10))
				put16(r + 10, rr);
			if (rr > get16(r + 12))
				put16(r + 12, rr);
		}
		prev = o;
		hc[hour][2]++;
		mc[o / AN_MIN][2] += morph == M_VENT;
		mc[o / AN_MIN][3] += morph == M_SVENT;
		hc[hour][3] += morph == M_VENT;
		hc[hour][4] += morph == M_SVENT;
	}
	for (; first < nMin; first++)
		put32(mins + first * MIN_LEN + 32, nBeats);
	for (j = 0; j < nHour; j++) {	/* start, rates, beats, VPB total and single, time, SVPB */
		unsigned char *r = hours + j * HOUR_LEN;
		long beg = j == 0 ? 0 : j * AN_HOUR - begMod, stop = (j + 1) * AN_HOUR - begMod;
		put32(r, beg);
		put32(r + 4, 0);
		put32(r + 8, hc[j][0] > 0 ? (60L * AN_RATE * hc[j][1] + hc[j][0] / 2) / hc[j][0] : 0);
		put32(r + 12, 0);
		put32(r + 16, hc[j][2]);
		put32(r + 20, hc[j][3]);
		put32(r + 24, hc[j][3]);
		put32(r + 17 * 4, (stop < end ? stop : end) - beg);
		put32(r + 32 * 4, hc[j][4]);
		put32(r + 33 * 4, hc[j][4]);
	}
	for (m = 0; m < nMin; m++) {	/* rate, RR, VPB, SVPB; the hour's lowest and highest rate */
		unsigned char *r = mins + m * MIN_LEN, *hr = hours + (m * AN_MIN + begMod) / AN_HOUR * HOUR_LEN;
		long rate = mc[m][0] > 0 ? (60L * AN_RATE * mc[m][1] + mc[m][0] / 2) / mc[m][0] : 0;
		put16(r + 8, rate);
		if (mc[m][1] == 0)
			put16(r + 10, 0);
		put16(r + 14, mc[m][2]);
		put16(r + 16, mc[m][3]);
		if (rate > 0 && (get32(hr + 4) == 0 || rate < get32(hr + 4)))
			put32(hr + 4, rate);
		if (rate > get32(hr + 12))
			put32(hr + 12, rate);
	}
	an_save("minute.001", mins, nMin * MIN_LEN);
	an_save("interval.001", hours, nHour * HOUR_LEN);
done:
	free(beats);
	free(tpl);
	free(mins);
	free(hours);
	free(mc);
	free(hc);
}

/*
 * pass 0 of a run gets the flash file's name (the patient is closed), the after-template pass of
 * a run neither name (the folder stays), Update the patient file. The run ends at the end of
 * datacard.dat or at TapeTimeReq (Reanalyze), whichever comes first.
 */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_analInit(JNIEnv *env, jclass cls, jstring patFname, jstring flash,
		jint reprocess)
{
	char path[4096], pat[4200];
	char *slash;
	long end = 0, req;
	FILE *f;

	if (jstr(env, patFname, path, sizeof path)[0] == '\0')
		jstr(env, flash, path, sizeof path);
	if (path[0] != '\0') {
		slash = strrchr(path, '/');
		if (slash != NULL)
			*slash = '\0';
		snprintf(_analDir, sizeof _analDir, "%s", slash != NULL ? path : ".");
	}
	_analPass = reprocess;
	_analTime = 0;
	snprintf(pat, sizeof pat, "%s/pat.001", _analDir);
	_analBeg = pat_time(pat, "TapeTimeBeg");
	req = pat_time(pat, "TapeTimeReq");
	snprintf(pat, sizeof pat, "%s/datacard.dat", _analDir);
	if ((f = fopen(pat, "rbe")) != NULL) {
		end = dc_samples(f);
		fclose(f);
	}
	if (req > 0 && req < end)
		end = req;
	_analEnd = end > 0x7fffffffL ? 0x7fffffff : (jint)end;
}

/* Runs the pass to its end: returns 0 (done), never the negative "still running". */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_analRun(JNIEnv *env, jclass cls)
{
	if (_analPass == 0)
		an_detect();
	an_count();
	_analTime = _analEnd;
	return 0;
}

/* Returns the time reached (in samples); the status text is empty. */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_analStatus(JNIEnv *env, jclass cls, jbyteArray status)
{
	put_cstr(env, status, "");
	return _analTime;
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_analCancel(JNIEnv *env, jclass cls)
{
	/* analRun never runs on, so there is nothing to cancel */
}

JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_templateOverflow(JNIEnv *env, jclass cls)
{
	return 0;
}

/* No single events: the list ends with its first 14-byte record, whose offset is 0. */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_getSingleEvent(JNIEnv *env, jclass cls, jbyteArray buf, jint type)
{
	static const jbyte zero[14];
	jsize n;
	if (buf == NULL)
		return;
	n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n < 14 ? n : 14, zero);
}

JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_procfl(JNIEnv *env, jclass cls, jstring opts)
{
	/* Flash files are not decoded here. */
	char o[4096];
	fprintf(stderr, "jnms: stand-in, flash file not processed: %s\n", jstr(env, opts, o, sizeof o));
}

/* Nothing is sent: returns -1, which the callers report as "Files were NOT transferred". */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_magicVortex(JNIEnv *env, jclass cls, jstring fields, jint options)
{
	return -1;
}
