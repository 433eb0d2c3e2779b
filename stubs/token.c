/*
 * A stand-in for the USB token and its vendor library libJET299ai20.so, which can't be had here.
 * It defines the native methods of SeldeVia.ET299API on one plugged-in token whose state is kept in
 * the file TOKEN_FILE (default token.dat), and hands the cryptography to OpenSSL's libcrypto.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/md5.h>
#include <openssl/rand.h>

#define J(name, ...) JNIEXPORT void JNICALL Java_SeldeVia_ET299API_##name(JNIEnv *env, jobject o, ##__VA_ARGS__)
#define GET(a, n, p) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)(p))
#define SET(a, n, p) (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)(p))
#define NEED(level) if (!need(env, o, level)) return
#define FAIL(code, m) { err(env, o, code, m); return; }

static struct
{
	char pid[9], so[17], user[17];
	unsigned char sn[8], snx[32], mem[1024];
	int snxLen, pub, priv, puk;
} T;
/* 0 none, 1 user PIN verified, 2 SO PIN verified */
static int sec;

static const char *path(void)
{
	const char *p = getenv("TOKEN_FILE");
	return p ? p : "token.dat";
}

static void save(void)
{
	FILE *f = fopen(path(), "wb");
	if (f)
	{
		fwrite(&T, sizeof T, 1, f);
		fclose(f);
	}
}

/* code 8 is a failure inside libcrypto, which has no message */
static int err(JNIEnv *env, jobject o, int code, const char *m)
{
	jclass c = (*env)->GetObjectClass(env, o);
	if (code == 8)
		(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "Thrown2", "(I)V"), code);
	else
		(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "Thrown1", "(ILjava/lang/String;)V"), code, (*env)->NewStringUTF(env, m));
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

/* level: 0 an open token, 1 the user PIN, 2 the SO PIN */
static int need(JNIEnv *env, jobject o, int level)
{
	if (!(*env)->GetIntField(env, o, field(env, o, "hCtx")))
		return err(env, o, 2, "token not open");
	return sec >= level ? 1 : err(env, o, 4, "PIN not verified");
}

/* n upper-case hex digits of MD5(seed) from byte from */
static void hex(const unsigned char *seed, int len, int from, int n, char *out)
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
	memset(T.user, 0, sizeof T.user);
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

J(LoadLibrary)
{
	FILE *f = fopen(path(), "rb");
	const char *s = getenv("TOKEN_SEED");
	(*env)->SetIntField(env, o, field(env, o, "bInit"), 1);
	if (f)
	{
		fread(&T, sizeof T, 1, f);
		fclose(f);
		return;
	}
	s = s ? s : "seed";
	memset(&T, 0, sizeof T);
	hex((const unsigned char *)s, strlen(s), 0, 8, T.pid);
	hex((const unsigned char *)s, strlen(s), 8, 16, T.so);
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
	NEED(0);
	handle(env, o, 0);
}

J(GetPid, jintArray pid)
{
	NEED(0);
	seti(env, pid, (jint)strtoul(T.pid, NULL, 16));
}

J(Verify, jint bSO, jbyteArray p)
{
	NEED(0);
	if (!pin(env, p, bSO ? T.so : T.user))
		FAIL(3, "wrong PIN");
	sec = bSO ? 2 : 1;
}

J(ChangeUserPIN, jbyteArray oldpin, jbyteArray newuserpin)
{
	NEED(0);
	if (!pin(env, oldpin, T.user))
		FAIL(3, "wrong PIN");
	newpin(env, o, newuserpin);
}

J(ResetPIN, jbyteArray newuserpin)
{
	NEED(2);
	newpin(env, o, newuserpin);
}

J(ResetSecurityState)
{
	NEED(0);
	sec = 0;
}

J(GetSN, jbyteArray buf)
{
	NEED(0);
	SET(buf, 8, T.sn);
}

J(SetSNEx, jbyteArray sn, jint len)
{
	NEED(2);
	if (len < 0 || len > 32)
		FAIL(5, "bad length");
	GET(sn, len, T.snx);
	T.snxLen = len;
	save();
}

J(GetSNEx, jbyteArray sn, jintArray len)
{
	NEED(0);
	SET(sn, T.snxLen, T.snx);
	seti(env, len, T.snxLen);
}

J(SetupToken, jint lenPublic, jint lenPrivate, jint oldpuk, jint newpuk)
{
	NEED(2);
	if (oldpuk != T.puk)
		FAIL(3, "wrong setup code");
	if (lenPublic < 0 || lenPrivate < 0 || lenPublic + lenPrivate > 1024)
		FAIL(5, "zones too large");
	T.pub = lenPublic;
	T.priv = lenPrivate;
	T.puk = newpuk;
	save();
}

J(GetVersion, jshortArray ver)
{
	jshort v[2] = {1, 0};
	NEED(0);
	(*env)->SetShortArrayRegion(env, ver, 0, 2, v);
}

J(TurnOnLED)
{
	NEED(0);
	fputs("LED on\n", stderr);
}

J(TurnOffLED)
{
	NEED(0);
	fputs("LED off\n", stderr);
}

J(Read, jint offset, jint len, jbyteArray buf)
{
	NEED(0);
	if (range(env, o, offset, len) && (offset + len <= T.pub || need(env, o, 1)))
		SET(buf, len, T.mem + offset);
}

J(Write, jint offset, jint len, jbyteArray buf)
{
	NEED(1);
	if (!range(env, o, offset, len))
		return;
	GET(buf, len, T.mem + offset);
	save();
}

J(GenRandom, jbyteArray buf)
{
	int n = (*env)->GetArrayLength(env, buf);
	unsigned char *p;
	NEED(0);
	p = malloc(n + 1);
	if (RAND_bytes(p, n) == 1)
		SET(buf, n, p);
	else
		err(env, o, 8, NULL);
	free(p);
}
