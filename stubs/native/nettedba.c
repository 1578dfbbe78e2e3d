/*
 * Stand-in for the native library "nettedba" (libnettedba.so) that com.lorrazo.ba.app.BaJni loads.
 * BaJni.jniCall(method, param):
 *   "1": signs a URL query string. The signature is the FNV-1a 64-bit hash of SIGN_KEY followed by
 *        the query text (the UTF-8 bytes after '?'), written as 16 lower-case hex digits.
 *        The server stand-in checks the verifyCode parameter the same way: it hashes SIGN_KEY plus the
 *        query text that comes before "&verifyCode=".
 *   "2": would return a decode key for hidden strings; this stand-in returns "" (no key).
 *   anything else: "".
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define SIGN_KEY "nettedba-standin-key"

static uint64_t fnv1a(uint64_t h, const char *s)
{
    for (; *s; s++) {
        h ^= (unsigned char)*s;
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jstring JNICALL
Java_com_lorrazo_ba_app_BaJni_jniCall(JNIEnv *env, jobject self, jstring method, jstring param)
{
    char out[17] = "";
    const char *m = method ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    if (m && strcmp(m, "1") == 0) {
        const char *q = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
        uint64_t h = fnv1a(14695981039346656037ULL, SIGN_KEY);
        h = fnv1a(h, q ? q : "");
        snprintf(out, sizeof out, "%016llx", (unsigned long long)h);
        if (q)
            (*env)->ReleaseStringUTFChars(env, param, q);
    }
    if (m)
        (*env)->ReleaseStringUTFChars(env, method, m);
    return (*env)->NewStringUTF(env, out);
}
