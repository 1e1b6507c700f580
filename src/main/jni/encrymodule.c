/*
 * 加密模块：cn.talvirix.fof.encmodule.Encrypter 的本地方法。
 * 加密类型：1 只隐藏，字节原样搬移；2 用模块自带的密钥变换每个字节；3 用用户的密码变换每个字节。
 * 类型 2、3 的加密文件以 8 字节文件头开始："FOF"、类型、密钥校验值（4 字节）。
 * 文件按块流式处理，进度 0..100 经 Encrypter.dispatchworkstate(int) 报给 Java，
 * Encrypter.m_goonrnot 变为 0 时中止。错误码即 error_code_1..6 的下标。
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define BUF_SIZE 32768
#define HEAD_SIZE 8

/* 错误码：0 成功，1 密码错误，2 无法读取源文件，3 无法写入目标，4 不是有效的加密文件，5 操作被中止 */
enum { ERR_NONE, ERR_PASSWORD, ERR_READ, ERR_WRITE, ERR_FORMAT, ERR_STOPPED };

static __thread int g_error;
static char g_sdroot[1024]; /* SD卡根目录，由 SetSDcardRoot 设置 */
static const char MODULE_KEY[] = "fof.encmodule.key#2";

typedef struct {
	unsigned char s[256];
	unsigned char i, j;
} rc4_t;

static void rc4_init(rc4_t *r, const unsigned char *key, size_t len)
{
	int i;
	unsigned char j = 0, t;
	for (i = 0; i < 256; i++)
		r->s[i] = (unsigned char) i;
	for (i = 0; i < 256; i++) {
		j = (unsigned char) (j + r->s[i] + key[i % len]);
		t = r->s[i]; r->s[i] = r->s[j]; r->s[j] = t;
	}
	r->i = r->j = 0;
}

static void rc4_xor(rc4_t *r, unsigned char *buf, size_t n)
{
	size_t k;
	unsigned char t;
	for (k = 0; k < n; k++) {
		r->i++;
		r->j = (unsigned char) (r->j + r->s[r->i]);
		t = r->s[r->i]; r->s[r->i] = r->s[r->j]; r->s[r->j] = t;
		buf[k] ^= r->s[(unsigned char) (r->s[r->i] + r->s[r->j])];
	}
}

/* 密钥校验值（FNV-1a），存入文件头，解密时用来识别错误的密码 */
static void key_check(const unsigned char *key, size_t len, unsigned char out[4])
{
	unsigned int h = 2166136261u;
	size_t k;
	for (k = 0; k < len; k++)
		h = (h ^ key[k]) * 16777619u;
	for (k = 0; k < 4; k++)
		out[k] = (unsigned char) (h >> (8 * k));
}

/* 建立 path 的上级目录 */
static void make_parent(const char *path)
{
	char buf[4096];
	char *p;
	if (strlen(path) >= sizeof(buf))
		return;
	strcpy(buf, path);
	for (p = buf + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(buf, 0777);
			*p = '/';
		}
	}
}

static void dispatch(JNIEnv *env, jclass cls, jmethodID mid, int state)
{
	(*env)->CallStaticVoidMethod(env, cls, mid, (jint) state);
}

/* in 读入，out 写出；encrypt 为 0 时解密 */
static jboolean work(JNIEnv *env, jobject thiz, jstring jin, jstring jout, jint type, jstring jkey, int encrypt)
{
	unsigned char buf[BUF_SIZE];
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID goon = (*env)->GetFieldID(env, cls, "m_goonrnot", "I");
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "dispatchworkstate", "(I)V");
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	const char *ukey = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
	const unsigned char *key = (const unsigned char *) (type == 3 ? ukey : MODULE_KEY);
	size_t keylen = key ? strlen((const char *) key) : 0;
	unsigned char head[HEAD_SIZE], check[4];
	FILE *fin = NULL, *fout = NULL;
	struct stat st;
	long long total, done = 0;
	int last = -1, pct;
	size_t n;
	rc4_t rc4;

	g_error = ERR_NONE;
	if (type < 1 || type > 3)
		g_error = ERR_FORMAT;
	else if (type != 1 && keylen == 0)
		g_error = ERR_PASSWORD;
	else if ((fin = fopen(in, "rb")) == NULL || fstat(fileno(fin), &st) != 0)
		g_error = ERR_READ;
	if (g_error != ERR_NONE)
		goto end;
	total = st.st_size;
	if (type != 1) {
		key_check(key, keylen, check);
		rc4_init(&rc4, key, keylen);
		if (!encrypt) {
			if (fread(head, 1, HEAD_SIZE, fin) != HEAD_SIZE || memcmp(head, "FOF", 3) != 0 || head[3] != type) {
				g_error = ERR_FORMAT;
				goto end;
			}
			if (memcmp(head + 4, check, 4) != 0) {
				g_error = ERR_PASSWORD;
				goto end;
			}
			total -= HEAD_SIZE;
		}
	}
	make_parent(out);
	if ((fout = fopen(out, "wb")) == NULL) {
		g_error = ERR_WRITE;
		goto end;
	}
	if (encrypt && type != 1) {
		memcpy(head, "FOF", 3);
		head[3] = (unsigned char) type;
		memcpy(head + 4, check, 4);
		if (fwrite(head, 1, HEAD_SIZE, fout) != HEAD_SIZE)
			g_error = ERR_WRITE;
	}
	dispatch(env, cls, mid, 0);
	while (g_error == ERR_NONE) {
		if ((*env)->ExceptionCheck(env) || (*env)->GetIntField(env, thiz, goon) == 0) {
			g_error = ERR_STOPPED;
			break;
		}
		n = fread(buf, 1, BUF_SIZE, fin);
		if (n == 0) {
			if (ferror(fin))
				g_error = ERR_READ;
			break;
		}
		if (type != 1)
			rc4_xor(&rc4, buf, n);
		if (fwrite(buf, 1, n, fout) != n) {
			g_error = ERR_WRITE;
			break;
		}
		done += (long long) n;
		pct = total > 0 ? (int) (done * 100 / total) : 100;
		if (pct != last && pct <= 100) {
			last = pct;
			dispatch(env, cls, mid, pct);
		}
	}
	if (fclose(fout) != 0 && g_error == ERR_NONE)
		g_error = ERR_WRITE;
	if (g_error != ERR_NONE)
		remove(out);
	else if (last != 100)
		dispatch(env, cls, mid, 100);
end:
	if (fin)
		fclose(fin);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	if (ukey)
		(*env)->ReleaseStringUTFChars(env, jkey, ukey);
	return g_error == ERR_NONE ? JNI_TRUE : JNI_FALSE;
}

/* 把 from 整个改名为 to（文件夹的只隐藏方式） */
static void move(JNIEnv *env, jstring jfrom, jstring jto)
{
	const char *from = (*env)->GetStringUTFChars(env, jfrom, NULL);
	const char *to = (*env)->GetStringUTFChars(env, jto, NULL);
	struct stat st;
	if (stat(from, &st) != 0)
		g_error = ERR_READ;
	else
		g_error = rename(from, to) == 0 ? ERR_NONE : ERR_WRITE;
	(*env)->ReleaseStringUTFChars(env, jfrom, from);
	(*env)->ReleaseStringUTFChars(env, jto, to);
}

JNIEXPORT jboolean JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_Enc(JNIEnv *env, jobject thiz, jstring surpath, jstring dstpath, jint encrtype, jstring strKey)
{
	return work(env, thiz, surpath, dstpath, encrtype, strKey, 1);
}

/* surpath 为解密后写出的文件，dstpath 为加密文件 */
JNIEXPORT jboolean JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_DEnc(JNIEnv *env, jobject thiz, jstring surpath, jstring dstpath, jint encrtype, jstring strKey)
{
	return work(env, thiz, dstpath, surpath, encrtype, strKey, 0);
}

JNIEXPORT void JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_MovDir(JNIEnv *env, jobject thiz, jstring surpath, jstring dstpath)
{
	move(env, surpath, dstpath);
}

JNIEXPORT void JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_RecoverDir(JNIEnv *env, jobject thiz, jstring surpath, jstring dstpath)
{
	move(env, dstpath, surpath);
}

JNIEXPORT void JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_SetSDcardRoot(JNIEnv *env, jobject thiz, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	strncpy(g_sdroot, p, sizeof(g_sdroot) - 1);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL Java_cn_talvirix_fof_encmodule_Encrypter_GetErrorCode(JNIEnv *env, jobject thiz)
{
	return g_error;
}
