/* Stand-in for the eleven native CC_* libraries: each method runs the openssl (or curl, ldapsearch)
   tool over files in a temporary folder, or the OpenSSL C API where the tools fall short. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <time.h>
#include <sys/wait.h>

#define F(c, m, ...) JNIEXPORT jint JNICALL Java_fendetra_##c##_##m(JNIEnv *e, jobject o, __VA_ARGS__)
#define T(m, ...) { int r_ = sh(__VA_ARGS__); if (r_) return fail(e, o, r_, m); }

static const char *H[] = {"sha256", "sha1", "sha384", "sha512"};
static char D[16], env[4096]; /* the temporary folder; the default env path */

static int sh(const char *f, ...);
static void clean(void) { sh("cd / && rm -rf %s", D); }

static char *path(const char *f) {
	static char p[64];
	if (!*D && mkdtemp(strcpy(D, "/tmp/ccXXXXXX"))) atexit(clean);
	snprintf(p, sizeof p, "%s/%s", D, f);
	return p;
}

/* runs a command in the temporary folder, its errors kept in file err; returns its exit code */
static int sh(const char *f, ...) {
	char c[8192]; va_list a; int n = snprintf(c, sizeof c, "cd %s && { ", path(""));
	va_start(a, f); n += vsnprintf(c + n, sizeof c - n, f, a); va_end(a);
	snprintf(c + n, sizeof c - n, "; } 2>err");
	n = system(c);
	return WIFEXITED(n) ? WEXITSTATUS(n) : 255;
}

static unsigned char *rd(const char *f, long *n) { /* a file's bytes, nothing when it is missing */
	FILE *h = fopen(path(f), "rb"); unsigned char *d;
	*n = 0;
	if (!h) return calloc(1, 1);
	fseek(h, 0, SEEK_END); *n = ftell(h); rewind(h);
	d = calloc(*n + 1, 1); *n = fread(d, 1, *n, h); fclose(h);
	return d;
}

static unsigned char *get(JNIEnv *e, jbyteArray a, jint *n) { /* the first n bytes of a, all when n < 0 */
	unsigned char *d;
	if (*n < 0) *n = (*e)->GetArrayLength(e, a);
	d = calloc(*n + 1, 1);
	(*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)d);
	return d;
}

static void put(JNIEnv *e, const char *f, jbyteArray a, jint n) { /* an argument into a file, empty for null */
	FILE *h = fopen(path(f), "wb");
	if (a) { unsigned char *d = get(e, a, &n); fwrite(d, 1, n, h); free(d); }
	fclose(h);
}

static jfieldID field(JNIEnv *e, jobject o, const char *f, const char *s) {
	return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), f, s);
}

static void str(JNIEnv *e, jobject o, const char *f, const char *s) {
	(*e)->SetObjectField(e, o, field(e, o, f, "Ljava/lang/String;"), s ? (*e)->NewStringUTF(e, s) : 0);
}

static int fail(JNIEnv *e, jobject o, int c, const char *m) {
	long n; unsigned char *d = rd("err", &n);
	(*e)->SetIntField(e, o, field(e, o, "errcode", "I"), c);
	str(e, o, "errmessage", m); str(e, o, "errdetailmessage", (char *)d);
	free(d);
	return c;
}

static jbyteArray array(JNIEnv *e, const void *d, long n) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, d);
	return a;
}

/* hands n bytes to the callback sendByteArrayResults<cb> and sets the length field lf */
static int give(JNIEnv *e, jobject o, const char *cb, const char *lf, const void *d, long n) {
	char m[64];
	snprintf(m, sizeof m, "sendByteArrayResults%s", cb);
	(*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), m, "([BI)V"), array(e, d, n), (jint)n);
	(*e)->SetIntField(e, o, field(e, o, lf, "I"), n);
	return 0;
}

static int givef(JNIEnv *e, jobject o, const char *cb, const char *lf, const char *f) {
	long n; unsigned char *d = rd(f, &n);
	give(e, o, cb, lf, d, n); free(d);
	return 0;
}

static const char *md(JNIEnv *e, jobject o) { /* the name of the object's hash algorithm */
	unsigned n = (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "GetHashAlgorithm", "()I"));
	return n < 4 ? H[n] : "none";
}

F(Base64, Encode, jbyteArray c, jint n) {
	put(e, "i", c, n);
	T("cannot encode", "base64 -w0 i >c");
	return givef(e, o, "", "contentlen", "c");
}

F(Base64, Decode, jbyteArray c, jint n) {
	put(e, "i", c, n);
	T("not base64", "base64 -d i >c");
	return givef(e, o, "", "contentlen", "c");
}

F(Hash, GetHash, jbyteArray c, jint n) {
	put(e, "i", c, n);
	T("cannot hash", "openssl dgst -%s -binary i >c", md(e, o));
	return givef(e, o, "", "contentlen", "c");
}

F(Gmt, GetTimeInfo, jint v) {
	char t[20]; time_t s = time(0);
	strftime(t, sizeof t, "%Y%m%d%H%M%SZ", gmtime(&s));
	return give(e, o, "", "contentlen", t, 15);
}

F(CCutil, SetDefaultEnvPath, jbyteArray p, jint n) {
	unsigned char *d = get(e, p, &n);
	snprintf(env, sizeof env, "%s", d); free(d);
	return 0;
}
