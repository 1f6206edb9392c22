/* Stand-in for the eleven CC_* libraries: openssl and co. on files in a temporary folder. */
#include <jni.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/ocsp.h>

#define A jbyteArray
#define I jint
#define J jstring
#define F(c, m, ...) JNIEXPORT I JNICALL Java_fendetra_##c##_##m(JNIEnv *e, jobject o, __VA_ARGS__)
#define P(x) put(e, #x, x, x##l)
#define T(m, ...) { int r_ = sh(__VA_ARGS__); if (r_) return fail(e, o, r_, m); }
#define G(cb, lf, f) give(e, o, cb, lf, f, 0)
#define R(m, lf, ...) { T(m, __VA_ARGS__); return G("", lf, "o"); }
#define M(n, s) (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), n, s)
#define FID(f, s) (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), f, s)
#define SETI(f, v) (*e)->SetIntField(e, o, FID(f, "I"), v)
#define SETS(f, s) (*e)->SetObjectField(e, o, FID(f, "Ljava/lang/String;"), (*e)->NewStringUTF(e, s))
#define MD hash((*e)->CallIntMethod(e, o, M("GetHashAlgorithm", "()I")))

static char D[16];

static void clean(void) {
	char c[40];
	sprintf(c, "rm -rf %s", D); system(c);
}

static char *dir(void) {
	if (!*D && mkdtemp(strcpy(D, "/tmp/ccXXXXXX"))) atexit(clean);
	return D;
}

static int sh(const char *f, ...) {
	char c[9000]; va_list a; int n = sprintf(c, "cd %s && { ", dir());
	va_start(a, f); n += vsnprintf(c + n, 8000, f, a); va_end(a);
	strcpy(c + n, "; } 2>/dev/null");
	n = system(c);
	return WIFEXITED(n) ? WEXITSTATUS(n) : 255;
}

static FILE *fo(const char *f, const char *m) {
	char p[64];
	sprintf(p, "%s/%s", dir(), f);
	return fopen(p, m);
}

static char *rd(const char *f, long *n) {
	FILE *h = fo(f, "rb"); char *d;
	fseek(h, 0, SEEK_END); *n = ftell(h); rewind(h);
	d = calloc(*n + 1, 1); *n = fread(d, 1, *n, h); fclose(h);
	return d;
}

static unsigned char *get(JNIEnv *e, A a, I *n) { /* n < 0: all */
	unsigned char *d;
	if (!a) *n = 0; else if (*n < 0) *n = (*e)->GetArrayLength(e, a);
	d = calloc(*n + 1, 1);
	if (a) (*e)->GetByteArrayRegion(e, a, 0, *n, (jbyte *)d);
	return d;
}

static void put(JNIEnv *e, const char *f, A a, I n) {
	FILE *h = fo(f, "wb"); unsigned char *d = get(e, a, &n);
	fwrite(d, 1, n, h); fclose(h); free(d);
}

static void var(JNIEnv *e, const char *k, A a, I n) {
	unsigned char *d = get(e, a, &n);
	setenv(k, (char *)d, 1); free(d);
}

static void vars(JNIEnv *e, const char *k, J s, I n) {
	char b[4096] = "";
	if (s) (*e)->GetStringUTFRegion(e, s, 0, n < 0 ? (*e)->GetStringLength(e, s) : n, b);
	setenv(k, b, 1);
}

static int fail(JNIEnv *e, jobject o, int r, const char *m) {
	SETI("errcode", r); SETS("errmessage", m);
	return r;
}

static A array(JNIEnv *e, const char *d, long n) {
	A a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)d);
	return a;
}

/* file f to sendByteArrayResults<cb>, length to lf (with g: Verifier's) */
static int give(JNIEnv *e, jobject o, const char *cb, const char *lf, const char *f, const char *g) {
	char m[40]; long n, k = 0; char *d = rd(f, &n), *x = g ? rd(g, &k) : 0;
	sprintf(m, "sendByteArrayResults%s", cb);
	(*e)->CallVoidMethod(e, o, M(m, g ? "([BI[BI)V" : "([BI)V"), array(e, d, n), (I)n, g ? array(e, x, k) : 0, (I)k);
	SETI(lf, n);
	if (g) SETI("certlen", k);
	free(d); free(x);
	return 0;
}

static const char *hash(unsigned n) {
	static const char *h[] = {"sha256", "sha1", "sha384", "sha512"};
	return n < 4 ? h[n] : "none";
}

static const char *conf(JNIEnv *e, jobject o) { /* $P: the conf path; file a: its CAs */
	char r[4096], *p;
	vars(e, "P", (*e)->CallObjectMethod(e, o, M("GetConfPath", "()Ljava/lang/String;")), -1);
	p = *getenv("P") ? getenv("P") : getenv("CCENV") ?: "";
	setenv("P", realpath(p, r) ?: p, 1);
	sh("for f in \"$P\"/*.der \"$P\"/*.pem; do openssl x509 -in \"$f\"; done >a");
	return *getenv("P") ? "-CAfile a" : "-noverify";
}

F(Base64, Encode, A c, I cl) { P(c); R("cannot encode", "contentlen", "base64 -w0 c >o"); }
F(Base64, Decode, A c, I cl) { P(c); R("not base64", "contentlen", "base64 -d c >o"); }
F(Hash, GetHash, A c, I cl) { P(c); R("cannot hash", "contentlen", "openssl dgst -%s -binary c >o", MD); }
F(Gmt, GetTimeInfo, I v) { R("no time", "contentlen", "printf %%s $(date -u +%%Y%%m%%d%%H%%M%%SZ) >o"); }
F(CCutil, SetDefaultEnvPath, A p, I pl) { var(e, "CCENV", p, pl); return 0; }

static int sign(JNIEnv *e, jobject o, const char *op, const char *x, int detached) {
	R("cannot sign", "signedlen", "openssl cms %s %s -binary -md %s -signer %s -inkey k -outform DER -out o", op, detached ? "" : "-nodetach", MD, x);
}

F(Signer, GetSignedData, A c, I cl, A x, I xl, A k, I kl) { P(c); P(x); P(k); return sign(e, o, "-sign -in c", "x", 0); }
F(Signer, GetSignedDataNoContent, A c, I cl, A x, I xl, A k, I kl) { P(c); P(x); P(k); return sign(e, o, "-sign -in c", "x", 1); }

F(Signer, SignData, A c, I cl, A x, I xl, A k, I kl, A ek, I opt) {
	P(c); P(x); P(k);
	if (ek) put(e, "k", ek, -1);
	var(e, "PW", ek ? k : 0, kl);
	return sign(e, o, "-sign -passin env:PW -in c", "x", opt == 1);
}

F(Signer, GetAddSignedData, A c, I cl, A s, I sl, A k, I kl) {
	conf(e, o); P(c); P(s); P(k);
	return sign(e, o, "-resign -inform DER -in s -content c", "\"$P/signCert.der\"", 1); /* form kept */
}

#define P1 "openssl x509 -in x -pubkey -noout >p && openssl dgst -%1$s -verify p -signature o c"

F(Signer, GetSignedDataP1, A c, I cl, J w, A x, I xl) {
	conf(e, o); vars(e, "PW", w, -1); P(c); P(x);
	R("cannot sign", "signedlen", "openssl dgst -%1$s -sign \"$P/signPri.key\" -passin env:PW -out o c && " P1, MD);
}

static int verify(JNIEnv *e, jobject o, A s, I sl, A c, I cl, int m) {
	FILE *g, *x; X509 *y; int n = 0;
	P(s); P(c);
	T("not verified", "openssl cms -verify -binary -inform DER -in s %s %s -signer g -out o", c ? "-content c" : "", conf(e, o));
	g = fo("g", "r"); x = fo("x", "wb");
	for (; (y = PEM_read_X509(g, 0, 0, 0)); X509_free(y)) if (n++ == m) i2d_X509_fp(x, y);
	fclose(g); fclose(x); SETI("certcnt", n);
	return give(e, o, "", "contentlen", "o", "x");
}

F(Verifier, VerSignedData, A s, I sl) { return verify(e, o, s, sl, 0, 0, 0); }
F(Verifier, VerSignedDataNoContent, A s, I sl, A c, I cl) { return verify(e, o, s, sl, c, cl, 0); }
F(Verifier, VerMultiSignedData, A s, I sl, I m) { return verify(e, o, s, sl, 0, 0, m); }

F(Verifier, VerSignedDataP1, A s, I sl, A x, I xl, A c, I cl) {
	put(e, "o", s, sl); P(x); P(c);
	T("not verified", P1 " && openssl x509 -in x -outform DER -out g", MD);
	return give(e, o, "", "contentlen", "c", "g");
}

static int cms(JNIEnv *e, jobject o, int d, const char *w) {
	R(d ? "cannot decrypt" : "cannot encrypt", d ? "contentlen" : "envelopedlen",
		"openssl cms -%scrypt -binary -aes256 -inform DER -in c -outform DER -out o %s", d ? "de" : "en", w);
}

static int password(JNIEnv *e, jobject o, A c, I cl, J w, I n, int d) {
	P(c); vars(e, "PW", w, n);
	return cms(e, o, d, "-pwri_password \"$PW\"");
}

#define PASSWORD(c, m, d) F(c, m, A x, I xl, J w) { return password(e, o, x, xl, w, -1, d); } \
	F(c, m##2, A x, I xl, J w, I n) { return password(e, o, x, xl, w, n, d); }

F(Encrypt, EncEnvelopedData, A c, I cl, A x, I xl) { P(c); P(x); return cms(e, o, 0, "x"); }
PASSWORD(Encrypt, EncryptData, 0)
F(Decrypt, DecEnvelopedData, A c, I cl, A x, I xl, A k, I kl) { P(c); P(x); P(k); return cms(e, o, 1, "-recip x -inkey k"); }
PASSWORD(Decrypt, DecryptData, 1)

static int key(JNIEnv *e, jobject o, J w, A k, I kl, int r) { /* the key k decrypted, or (r) its R */
	unsigned char *d = get(e, k, &kl); const unsigned char *p = d; X509_SIG *s = d2i_X509_SIG(0, &p, kl);
	PKCS8_PRIV_KEY_INFO *i; ASN1_BIT_STRING *b; FILE *f;
	vars(e, "PW", w, -1);
	if (!(i = s ? PKCS8_decrypt(s, getenv("PW"), -1) : 0)) return fail(e, o, 1, "wrong password");
	b = X509at_get0_data_by_OBJ(PKCS8_pkey_get0_attrs(i), OBJ_txt2obj("1.2.410.200004.10.1.1.3", 1), -1, V_ASN1_BIT_STRING);
	if (r && !b) return fail(e, o, 2, "no R");
	f = fo("o", "wb");
	r ? fwrite(b->data, 1, b->length, f) : i2d_PKCS8_PRIV_KEY_INFO_fp(f, i);
	fclose(f);
	return G("", "prikeylen", "o");
}

F(PrivateKey, DecryptPriKey, J w, A k, I kl) { return key(e, o, w, k, kl, 0); }
F(PrivateKey, GetRFromKey, J w, A k, I kl) { return key(e, o, w, k, kl, 1); }

static int fields(JNIEnv *e, jobject o) { /* file o: "field value" lines */
	long n; char *d = rd("o", &n), *l, *v, *t = d;
	while ((l = strsep(&t, "\n")) && *l) {
		if ((v = strchr(l, ' '))) *v++ = 0;
		SETS(l, v ? v : "");
	}
	free(d);
	return 0;
}

F(Certificate, ExtractCertInfo, A x, I xl) {
	P(x);
	T("not a certificate", "y() { openssl x509 -in x -noout \"$@\"; }; y && { y -nameopt RFC2253 -serial -issuer -subject -startdate -enddate"
		" | sed 's/=/ /;s/^notBefore/from/;s/^notAfter/to/'; y -text | sed -n 's/^ *Version: \\([0-9]*\\).*/version \\1/p;"
		"s/^ *Public Key Algorithm: /subjectAlgId /p;s/^    Signature Algorithm: /signatureAlgId /p'"
		"; echo pubkey $(y -pubkey | openssl pkey -pubin -outform DER | od -An -v -tx1 | tr -d ' \\n')"
		"; echo signature $(y -text | sed '1,/^    Signature Value:/d' | tr -d ' :\\n')"
		"; for n in issuerAltName subjectAltName keyusage:keyUsage policy:certificatePolicies"
		" basicConstraint:basicConstraints policyConstraint:policyConstraints distributionPoint:crlDistributionPoints"
		" authorityKeyId:authorityKeyIdentifier subjectKeyId:subjectKeyIdentifier; do echo ${n%%:*} $(y -ext ${n#*:} | sed 1d); done; } >o");
	return fields(e, o);
}

/* VID = SHA-256(SHA-256(SEQUENCE { PrintableString idn, BIT STRING R })) */
F(Certificate, VerifyVID, A x, I xl, A r, I rl, J id) {
	P(x); P(r); vars(e, "ID", id, -1);
	T("VID differs", "printf 'asn1=SEQUENCE:v\\n[v]\\ni=PRINTABLESTRING:%%s\\nr=FORMAT:HEX,BITSTR:%%s\\n' \"$ID\" $(od -An -v -tx1 r | tr -d ' \\n')"
		" | openssl asn1parse -genconf /dev/stdin -noout -out v && openssl x509 -in x | openssl asn1parse"
		" | grep -qi 06092a831a8c9a440a0101.*$(openssl dgst -sha256 -binary v | openssl dgst -sha256 | cut -d' ' -f2)");
	return 0;
}

F(Certificate, GetCertFromLdap, J dn, I port) {
	vars(e, "DN", dn, -1);
	R("no such entry", "contentlen", "ldapsearch -xLLL -o ldif-wrap=no -H ldap://localhost:%d -b \"$DN\" -s base 'userCertificate;binary' >l"
		" && sed -n 's/^userCertificate;binary:: //p' l | base64 -d >o", port ? port : 389);
}

F(Certificate, CCMakePfx, A x, I xl, A y, I yl, A z, I zl, A w, I wl) {
	P(x); P(y); P(z); var(e, "PW", w, wl);
	T("cannot export", "{ openssl x509 -in x && openssl pkey -in y && cat z; } >i && openssl pkcs12 -export -in i -passout env:PW -out o");
	return G("Pfx", "pfxlen", "o");
}

F(Certificate, CCParsePfx, A x, I xl, A w, I wl) {
	P(x); var(e, "PW", w, wl);
	T("cannot import", "x() { openssl pkcs12 -in x -passin env:PW \"$@\"; }; x -nokeys -clcerts | openssl x509 -outform DER -out c"
		" && x -nocerts -nodes | openssl pkcs8 -topk8 -nocrypt -outform DER -out k && x -nokeys -cacerts >a");
	G("Cert", "certlen", "c"); G("Prikey", "prikeylen", "k");
	return G("Capubs", "capubslen", "a");
}

#define GET "curl -sf --connect-to :80::%d \"$U\"" /* $U: "[http://]host/path" */

F(Certificate, ValidateCertEx, A x, I xl, J u, I port, A z, I zl) {
	P(x); P(z); vars(e, "U", u, -1);
	if (!z) conf(e, o);
	T("not valid", "%s " GET " -o l && openssl verify -CAfile a -crl_check -CRLfile l x", z ? "openssl x509 -in z -out a &&" : "", port ? port : 80);
	return 0;
}

F(Certificate, ValidateCert, A x, I xl, J u, I port) { return Java_fendetra_Certificate_ValidateCertEx(e, o, x, xl, u, port, 0, 0); }

F(Certificate, ValidateCertExOCSP, A x, I xl, J u, I port, A z, I zl, A n1, A n2) {
	I n = -1; unsigned char *v = get(e, n1, &n), *d = 0; const unsigned char *p; OCSP_REQUEST *q; long l; FILE *f;
	P(x); P(z); vars(e, "U", u, -1);
	T("not a certificate", "openssl x509 -in z -out a && openssl ocsp -issuer a -cert x -no_nonce -reqout q");
	p = (unsigned char *)rd("q", &l); q = d2i_OCSP_REQUEST(0, &p, l);
	if (n1) OCSP_request_add1_nonce(q, v, n);
	l = i2d_OCSP_REQUEST(q, &d); fwrite(d, 1, l, f = fo("q", "wb")); fclose(f);
	T("not good", GET " --data-binary @q -o r && openssl ocsp -reqin q -respin r"
		" -CAfile a -resp_text >m 2>&1 && grep -q 'Cert Status: good' m && ! grep -q WARNING m", port ? port : 80); /* WARNING: no nonce */
	if (n2) (*e)->SetByteArrayRegion(e, n2, 0, n < (l = (*e)->GetArrayLength(e, n2)) ? n : l, (jbyte *)v);
	return 0;
}

F(Certificate, ValidateCertOCSP, A x, I xl, J u, I port, A z, A n1) { return Java_fendetra_Certificate_ValidateCertExOCSP(e, o, x, xl, u, port, z, -1, n1, 0); }

#define TSV "openssl cms -verify -binary -noverify %s -inform DER -in t -signer g -out i && openssl x509 -in g -outform DER -out x"

F(CCTsp, GetTimeStampToken, A y, I yl, A u, I ul, A c, I cl, I h) {
	var(e, "Y", y, yl); var(e, "U", u, ul); P(c);
	T("refused", "openssl ts -query -data c -%s -cert %s -out q && curl -sf"
		" --data-binary @q \"$U\" -o r && openssl ts -reply -in r -token_out -out t && " TSV, hash(h), yl > 0 ? "-tspolicy \"$Y\"" : "", "");
	G("Cert", "certlen", "x");
	return G("", "contentlen", "t");
}

F(CCTsp, VerifyTimeStampToken, A t, I tl, A u, I ul, I port) {
	P(t); var(e, "U", u, ul);
	T("not valid", TSV " && " GET " -o l && openssl crl -in l -noout -text >m"
		" && ! grep -q \"Serial Number: $(openssl x509 -in x -noout -serial | cut -d= -f2)$\" m", "", port ? port : 80);
	G("Cert", "certlen", "x");
	return G("", "contentlen", "i");
}

F(CCTsp, GetTimeStampTokenInfo, A t, I tl, I v) {
	P(t);
	T("not valid", TSV " && openssl asn1parse -inform DER -in i | awk -F: '/d=1.*OBJECT/{print \"policy\",$NF} /GENERALIZED/{print \"gentime\",$NF}"
		" /d=3.*OBJECT/{print \"hashalgorithm\",$NF} /HEX DUMP/{print \"hashvalue\",$NF}"
		" /d=1.*INTEGER/{if (++n == 2) print \"serialnumber\",$NF; if (n == 3) print \"nonce\",$NF}' >o", v ? "" : "-nosigs");
	return fields(e, o);
}
