/*
 * A stand-in for the USB token and its vendor library libJET299ai20.so, which can't be had here: the
 * native methods of SeldeVia.ET299API on one token kept in the file TOKEN_FILE (default token.dat),
 * with OpenSSL's libcrypto doing the cryptography.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/des.h>
#include <openssl/hmac.h>
#include <openssl/md5.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define J(name, ...) JNIEXPORT void JNICALL Java_SeldeVia_ET299API_##name(JNIEnv *env, jobject o, ##__VA_ARGS__)
#define GET(a, n, p) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)(p))
#define SET(a, n, p) (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)(p))
/* level: 0 an open token, 1 the user PIN, 2 the SO PIN; k: a slot, 0 to 7 */
#define NEED(level, k) if (!need(env, o, level, k)) return
#define FAIL(code, m) { err(env, o, code, m); return; }
#define RSA_CALL(name, op) J(name, jbyteArray b, jintArray n, jint k) { rsa(env, o, b, n, k, op); }

static struct
{
	char pid[9], so[17], user[17];
	signed char c1[8];
	unsigned char sn[8], snx[32], mem[1024], hmac[8][64], des[8][16], rsa[8][2][128], upd[8][2][128], expiry[8][4];
	int snxLen, pub, priv, puk, seconds[8], count[8];
	long start[8], offset;
} T;
static int sec;
/* update file: offset, length n (2 bytes each, big-endian), n bytes, 128-byte signature */
static unsigned char f[1156];

static const char *path(void)
{
	const char *p = getenv("TOKEN_FILE");
	return p ? p : "token.dat";
}

static void save(void)
{
	FILE *fp = fopen(path(), "wb");
	if (fp)
	{
		fwrite(&T, sizeof T, 1, fp);
		fclose(fp);
	}
}

static int err(JNIEnv *env, jobject o, int code, const char *m)
{
	jclass c = (*env)->GetObjectClass(env, o);
	if (m)
		(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "Thrown1", "(ILjava/lang/String;)V"), code, (*env)->NewStringUTF(env, m));
	else
		(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "Thrown2", "(I)V"), code);
	return 0;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
}

static void seti(JNIEnv *env, jintArray a, jint v)
{
	(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, int n)
{
	unsigned char *p = malloc(n + 1);
	GET(a, n, p);
	return p;
}

static int need(JNIEnv *env, jobject o, int level, int k)
{
	if (!(*env)->GetIntField(env, o, field(env, o, "hCtx")))
		return err(env, o, 2, "token not open");
	if (sec < level)
		return err(env, o, 4, "PIN not verified");
	return k >= 0 && k < 8 ? 1 : err(env, o, 5, "no such slot");
}

static void hex(const void *seed, int len, int from, int n, char *out)
{
	unsigned char md[16];
	MD5(seed, len, md);
	for (int i = 0; i < n / 2; i++)
		sprintf(out + 2 * i, "%02X", md[from + i]);
}

static void gen(JNIEnv *env, jbyteArray seed, jint len, jbyteArray result, int from, int n)
{
	char r[17];
	unsigned char *s = bytes(env, seed, len);
	hex(s, len, from, n, r);
	free(s);
	SET(result, n, r);
}

static int pin(JNIEnv *env, jbyteArray p, const char *want)
{
	char b[17];
	int n = (*env)->GetArrayLength(env, p);
	if (n > 16)
		return 0;
	GET(p, n, b);
	return n == (int)strlen(want) && !memcmp(b, want, n);
}

static void newpin(JNIEnv *env, jobject o, jbyteArray p)
{
	int n = (*env)->GetArrayLength(env, p);
	if (n < 1 || n > 16)
		FAIL(5, "bad PIN length");
	memset(T.user, 0, 17);
	GET(p, n, T.user);
	save();
}

static int found(JNIEnv *env, jobject o, jbyteArray pid, int index)
{
	char p[8];
	GET(pid, 8, p);
	return index == 0 && !memcmp(p, T.pid, 8) ? 1 : err(env, o, 1, "no such token");
}

static void handle(JNIEnv *env, jobject o, int h)
{
	(*env)->SetIntField(env, o, field(env, o, "hCtx"), h);
	sec = 0;
}

static int range(JNIEnv *env, jobject o, int offset, int len)
{
	return offset >= 0 && len >= 0 && offset + len <= T.pub + T.priv ? 1 : err(env, o, 5, "past the data memory");
}

static void hmac(JNIEnv *env, jobject o, const unsigned char *key, jbyteArray b, jint n, jbyteArray result)
{
	unsigned char md[16], *d = bytes(env, b, n);
	if (HMAC(EVP_md5(), key, 64, d, n, md, NULL))
		SET(result, 16, md);
	else
		err(env, o, 8, NULL);
	free(d);
}

static RSA *key(unsigned char k[2][128])
{
	RSA *r = RSA_new();
	BIGNUM *e = BN_new();
	BN_set_word(e, 65537);
	RSA_set0_key(r, BN_bin2bn(k[0], 128, NULL), e, BN_bin2bn(k[1], 128, NULL));
	return r;
}

static void rsa(JNIEnv *env, jobject o, jbyteArray b, jintArray len, jint k, int (*op)(int, const unsigned char *, unsigned char *, RSA *, int))
{
	unsigned char in[128], out[128];
	jint n;
	RSA *r;
	NEED(1, k);
	(*env)->GetIntArrayRegion(env, len, 0, 1, &n);
	if (n < 0 || n > 128)
		FAIL(5, "bad length");
	GET(b, n, in);
	r = key(T.rsa[k]);
	n = op(n, in, out, r, RSA_PKCS1_PADDING);
	RSA_free(r);
	if (n < 0)
		FAIL(8, NULL);
	SET(b, n, out);
	seti(env, len, n);
}

static void tdes(JNIEnv *env, jobject o, jint k, jbyteArray b, jint n, int enc)
{
	DES_key_schedule k1, k2;
	unsigned char *p;
	NEED(1, k);
	if (n < 0 || n % 8)
		FAIL(5, "length not a multiple of 8");
	p = bytes(env, b, n);
	DES_set_key_unchecked((const_DES_cblock *)T.des[k], &k1);
	DES_set_key_unchecked((const_DES_cblock *)(T.des[k] + 8), &k2);
	for (int i = 0; i < n; i += 8)
		DES_ecb3_encrypt((const_DES_cblock *)(p + i), (DES_cblock *)(p + i), &k1, &k2, &k1, enc);
	SET(b, n, p);
	free(p);
}

static void setpair(JNIEnv *env, jobject o, jint k, unsigned char pair[8][2][128], jbyteArray pub, jbyteArray priv)
{
	NEED(2, k);
	GET(pub, 128, pair[k][0]);
	GET(priv, 128, pair[k][1]);
	save();
}

static long be(const unsigned char *b)
{
	return (long)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
}

static long now(void)
{
	return time(NULL) + T.offset;
}

static long left(int k)
{
	return T.seconds[k] - (T.start[k] ? now() - T.start[k] : 0);
}

static void run(int k, long start)
{
	T.seconds[k] = left(k);
	T.start[k] = start;
	save();
}

/* signs the update file in b, or checks it; returns its data length, or -1 */
static int update(JNIEnv *env, jobject o, jbyteArray b, jint k, int sign)
{
	unsigned char md[16];
	unsigned int len;
	int n, ok;
	RSA *r;
	if (!need(env, o, sign ? 2 : 0, k))
		return -1;
	GET(b, 4, f);
	n = f[2] << 8 | f[3];
	if (n > 1024)
		return err(env, o, 5, "bad length") - 1;
	GET(b, 4 + n + 128, f);
	MD5(f, 4 + n, md);
	r = key(T.upd[k]);
	ok = sign ? RSA_sign(NID_md5, md, 16, f + 4 + n, &len, r) : RSA_verify(NID_md5, md, 16, f + 4 + n, 128, r);
	RSA_free(r);
	if (!ok)
		return err(env, o, sign ? 8 : 7, "bad signature") - 1;
	if (sign)
		SET(b, 4 + n + 128, f);
	return n;
}

J(LoadLibrary)
{
	FILE *fp = fopen(path(), "rb");
	const char *s = getenv("TOKEN_SEED");
	(*env)->SetIntField(env, o, field(env, o, "bInit"), 1);
	if (fp)
	{
		fread(&T, sizeof T, 1, fp);
		fclose(fp);
		return;
	}
	s = s ? s : "seed";
	memset(&T, 0, sizeof T);
	hex(s, strlen(s), 0, 8, T.pid);
	hex(s, strlen(s), 8, 16, T.so);
	strcpy(T.user, "1234");
	RAND_bytes(T.sn, 8);
	T.pub = T.priv = 512;
	save();
}

J(FreeLibrary)
{
	handle(env, o, 0);
}

J(GenPid, jbyteArray seed, jint len, jbyteArray result)
{
	gen(env, seed, len, result, 0, 8);
}

J(GenSoPIN, jbyteArray seed, jint len, jbyteArray result)
{
	gen(env, seed, len, result, 8, 16);
}

J(FindToken, jbyteArray pid, jintArray count)
{
	if (found(env, o, pid, 0))
		seti(env, count, 1);
}

J(OpenToken, jbyteArray pid, jint index)
{
	if (found(env, o, pid, index))
		handle(env, o, 1);
}

J(CloseToken)
{
	NEED(0, 0);
	handle(env, o, 0);
}

J(GetPid, jintArray pid)
{
	NEED(0, 0);
	seti(env, pid, (jint)strtoul(T.pid, NULL, 16));
}

J(Verify, jint bSO, jbyteArray p)
{
	NEED(0, 0);
	if (!pin(env, p, bSO ? T.so : T.user))
		FAIL(3, "wrong PIN");
	sec = bSO ? 2 : 1;
}

J(ChangeUserPIN, jbyteArray oldpin, jbyteArray newuserpin)
{
	NEED(0, 0);
	if (!pin(env, oldpin, T.user))
		FAIL(3, "wrong PIN");
	newpin(env, o, newuserpin);
}

J(ResetPIN, jbyteArray newuserpin)
{
	NEED(2, 0);
	newpin(env, o, newuserpin);
}

J(ResetSecurityState)
{
	NEED(0, 0);
	sec = 0;
}

J(GetSN, jbyteArray b)
{
	NEED(0, 0);
	SET(b, 8, T.sn);
}

J(SetSNEx, jbyteArray sn, jint len)
{
	NEED(2, 0);
	if (len < 0 || len > 32)
		FAIL(5, "bad length");
	GET(sn, len, T.snx);
	T.snxLen = len;
	save();
}

J(GetSNEx, jbyteArray sn, jintArray len)
{
	NEED(0, 0);
	SET(sn, T.snxLen, T.snx);
	seti(env, len, T.snxLen);
}

J(SetupToken, jint lenPublic, jint lenPrivate, jint oldpuk, jint newpuk)
{
	NEED(2, 0);
	if (oldpuk != T.puk)
		FAIL(3, "wrong setup code");
	if (lenPublic + lenPrivate > 1024)
		FAIL(5, "zones too large");
	T.pub = lenPublic;
	T.priv = lenPrivate;
	T.puk = newpuk;
	save();
}

J(GetVersion, jshortArray ver)
{
	NEED(0, 0);
	(*env)->SetShortArrayRegion(env, ver, 0, 2, (jshort[]) {1, 0});
}

J(TurnOnLED)
{
	NEED(0, 0);
	fputs("LED on\n", stderr);
}

J(TurnOffLED)
{
	NEED(0, 0);
	fputs("LED off\n", stderr);
}

J(Read, jint offset, jint len, jbyteArray b)
{
	NEED(0, 0);
	if (range(env, o, offset, len) && (offset + len <= T.pub || need(env, o, 1, 0)))
		SET(b, len, T.mem + offset);
}

J(Write, jint offset, jint len, jbyteArray b)
{
	NEED(1, 0);
	if (!range(env, o, offset, len))
		return;
	GET(b, len, T.mem + offset);
	save();
}

J(GenRandom, jbyteArray b)
{
	int n = (*env)->GetArrayLength(env, b);
	unsigned char *p;
	NEED(0, 0);
	p = malloc(n + 1);
	if (RAND_bytes(p, n) == 1)
		SET(b, n, p);
	else
		err(env, o, 8, NULL);
	free(p);
}

/* soKey: the key zero-padded to 64 bytes, or its MD5 when longer */
J(SoftMD5HMAC, jbyteArray key, jint keyLen, jbyteArray b, jint n, jbyteArray soKey, jbyteArray result)
{
	unsigned char so[64] = {0}, *k = bytes(env, key, keyLen);
	if (keyLen > 64)
		MD5(k, keyLen, so);
	else
		memcpy(so, k, keyLen);
	free(k);
	SET(soKey, 64, so);
	hmac(env, o, so, b, n, result);
}

J(SetKeyEx, jint k, jint keyType, jbyteArray b)
{
	NEED(2, k);
	if (keyType == 0)
		GET(b, 64, T.hmac[k]);
	else if (keyType == 1)
		GET(b, 16, T.des[k]);
	else
		FAIL(5, "no such key type");
	save();
}

J(SetKey, jint k, jbyteArray b)
{
	Java_SeldeVia_ET299API_SetKeyEx(env, o, k, 0, b);
}

J(MD5HMAC, jint k, jbyteArray b, jint n, jbyteArray result)
{
	NEED(1, k);
	hmac(env, o, T.hmac[k], b, n, result);
}

J(TDesEncrypt, jint k, jbyteArray b, jint n)
{
	tdes(env, o, k, b, n, 1);
}

J(TDesDecrypt, jint k, jbyteArray b, jint n)
{
	tdes(env, o, k, b, n, 0);
}

J(RSAGenKey, jint k, jbyteArray pub, jbyteArray priv)
{
	RSA *r;
	BIGNUM *e;
	NEED(2, k);
	r = RSA_new();
	e = BN_new();
	if (BN_set_word(e, 65537) && RSA_generate_key_ex(r, 1024, e, NULL))
	{
		BN_bn2binpad(RSA_get0_n(r), T.rsa[k][0], 128);
		BN_bn2binpad(RSA_get0_d(r), T.rsa[k][1], 128);
		save();
		SET(pub, 128, T.rsa[k][0]);
		SET(priv, 128, T.rsa[k][1]);
	}
	else
		err(env, o, 8, NULL);
	RSA_free(r);
	BN_free(e);
}

J(RSASetKey, jint k, jbyteArray pub, jbyteArray priv)
{
	setpair(env, o, k, T.rsa, pub, priv);
}

RSA_CALL(RSAPublicEncrypt, RSA_public_encrypt)
RSA_CALL(RSAPrivateDecrypt, RSA_private_decrypt)
RSA_CALL(RSAPrivateEncrypt, RSA_private_encrypt)
RSA_CALL(RSAPublicDecrypt, RSA_public_decrypt)

J(SetTimeLicense, jint k, jint seconds, jbyteArray expiry)
{
	NEED(2, k);
	T.seconds[k] = seconds;
	T.start[k] = 0;
	GET(expiry, 4, T.expiry[k]);
	save();
}

J(GetTimeLicense, jint k, jintArray seconds, jbyteArray expiry)
{
	NEED(0, k);
	seti(env, seconds, left(k));
	SET(expiry, 4, T.expiry[k]);
}

J(StartTimeUnit, jint k)
{
	NEED(1, k);
	if (left(k) <= 0 || (be(T.expiry[k]) && now() > be(T.expiry[k])))
		FAIL(6, "licence used up or expired");
	run(k, now());
}

J(StopTimeUnit, jint k)
{
	NEED(1, k);
	run(k, 0);
}

J(AdjustTimer, jbyteArray b)
{
	unsigned char t[4];
	NEED(2, 0);
	GET(b, 4, t);
	T.offset = be(t) - time(NULL);
	save();
}

J(SetCountLicense, jint k, jint count, jbyte c1)
{
	NEED(2, k);
	T.count[k] = count;
	T.c1[k] = c1;
	save();
}

J(GetCountLicense, jint k, jintArray count, jbyteArray c1)
{
	NEED(0, k);
	if (T.c1[k])
	{
		if (T.count[k] <= 0)
			FAIL(6, "licence used up");
		T.count[k]--;
		save();
	}
	seti(env, count, T.count[k]);
	SET(c1, 1, &T.c1[k]);
}

J(RSASetUpdateKey, jint k, jbyteArray pub, jbyteArray priv)
{
	setpair(env, o, k, T.upd, pub, priv);
}

J(GenRemoteUpdateFile, jbyteArray b, jint k)
{
	update(env, o, b, k, 1);
}

J(CheckUpdateFile, jbyteArray b, jint k)
{
	update(env, o, b, k, 0);
}

J(RemoteUpdate, jbyteArray b, jint k)
{
	int n = update(env, o, b, k, 0), offset = f[0] << 8 | f[1];
	if (n >= 0 && range(env, o, offset, n))
	{
		memcpy(T.mem + offset, f + 4, n);
		save();
	}
}
