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
 * - the analysis engine (anal*, templateOverflow, getSingleEvent, procfl, magicVortex) is a plain
 *   stand-in: it detects nothing, decodes no flash file and sends nothing.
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

/* Reads the Invert field ("1 0 0") of the first section of the patient file into _invert. */
static void read_invert(const char *patFname)
{
	char line[1024];
	int sections = 0;
	FILE *f = fopen(patFname, "re");
	if (f == NULL)
		return;
	while (fgets(line, sizeof line, f) != NULL) {
		char *p = line, *eq;
		while (*p == ' ' || *p == '\t')
			p++;
		if (*p == '[' && ++sections > 1)
			break;
		if ((eq = strchr(p, '=')) == NULL)
			continue;
		{
			char *e = eq;
			while (e > p && (e[-1] == ' ' || e[-1] == '\t'))
				e--;
			if (e - p != 6 || strncasecmp(p, "Invert", 6) != 0)
				continue;
		}
		{
			int i = 0;
			char *tok, *save;
			for (tok = strtok_r(eq + 1, " \t,\r\n", &save); tok != NULL && i < 3;
					tok = strtok_r(NULL, " \t,\r\n", &save))
				_invert[i++] = strcmp(tok, "0") != 0;
		}
		break;
	}
	fclose(f);
}

static long dc_samples(FILE *f)
{
	long len, rest;
	if (fseek(f, 0, SEEK_END) != 0 || (len = ftell(f)) < 0)
		return 0;
	rest = len % DC_BLOCK - DC_HEADER;
	return len / DC_BLOCK * DC_SAMPLES + (rest > 0 ? rest / 3 : 0);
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

static jint _analTime;
static jint _analEnd;

/* Nothing is detected; the run reaches the end of the patient's datacard.dat, if there is one. */
JNIEXPORT void JNICALL Java_com_prinodex_share_Nms_analInit(JNIEnv *env, jclass cls, jstring patFname, jstring flash,
		jint reprocess)
{
	char path[4096], dc[4200];
	char *slash;
	FILE *f;

	_analTime = 0;
	_analEnd = 0;
	jstr(env, patFname, path, sizeof path);
	slash = strrchr(path, '/');
	if (slash != NULL)
		*slash = '\0';
	snprintf(dc, sizeof dc, "%s/datacard.dat", slash != NULL ? path : ".");
	if ((f = fopen(dc, "rbe")) != NULL) {
		long n = dc_samples(f);
		_analEnd = n > 0x7fffffffL ? 0x7fffffff : (jint)n;
		fclose(f);
	}
}

/* Ends at once: returns 0 (done), never the negative "still running". */
JNIEXPORT jint JNICALL Java_com_prinodex_share_Nms_analRun(JNIEnv *env, jclass cls)
{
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
