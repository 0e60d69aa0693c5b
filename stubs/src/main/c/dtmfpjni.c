/*
 * Stand-in for the native DTMF grammar matcher library dtmfpjni (the real one can't be had here).
 * Each native method of com.ibm.voice.server.dtmfp.CompiledGram hands on to the static method of
 * standin.DtmfMatcher that does its work; an exception there comes back as a VVGPException.
 * Built by the pom into target/native/libdtmfpjni.so.
 */
#include <jni.h>

static jclass matcher(JNIEnv *env)
{
    return (*env)->FindClass(env, "standin/DtmfMatcher");
}

/* Turns a pending Java exception into a VVGPException with its text. */
static void check(JNIEnv *env)
{
    jthrowable t = (*env)->ExceptionOccurred(env);
    if (t != NULL) {
        (*env)->ExceptionClear(env);
        jmethodID ts = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
        jstring s = (jstring) (*env)->CallObjectMethod(env, t, ts);
        const char *text = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "com/ibm/voice/server/dtmfp/VVGPException"), text == NULL ? "" : text);
        if (text != NULL)
            (*env)->ReleaseStringUTFChars(env, s, text);
    }
}

JNIEXPORT jlong JNICALL Java_com_ibm_voice_server_dtmfp_CompiledGram_vvgpOpen(JNIEnv *env, jobject self, jstring path)
{
    jclass c = matcher(env);
    jlong h = (*env)->CallStaticLongMethod(env, c, (*env)->GetStaticMethodID(env, c, "open", "(Ljava/lang/String;)J"), path);
    check(env);
    return h;
}

JNIEXPORT void JNICALL Java_com_ibm_voice_server_dtmfp_CompiledGram_vvgpClose(JNIEnv *env, jobject self, jlong h)
{
    jclass c = matcher(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "close", "(J)V"), h);
    check(env);
}

JNIEXPORT jint JNICALL Java_com_ibm_voice_server_dtmfp_CompiledGram_vvgpMatch(JNIEnv *env, jobject self, jlong h, jobjectArray words)
{
    jclass c = matcher(env);
    jint r = (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "match", "(J[Ljava/lang/String;)I"), h, words);
    check(env);
    return r;
}

static jstring text(JNIEnv *env, const char *method, jlong h)
{
    jclass c = matcher(env);
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, method, "(J)Ljava/lang/String;"), h);
    check(env);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_ibm_voice_server_dtmfp_CompiledGram_vvgpExpand(JNIEnv *env, jobject self, jlong h)
{
    return text(env, "expand", h);
}

JNIEXPORT jstring JNICALL Java_com_ibm_voice_server_dtmfp_CompiledGram_getParseString(JNIEnv *env, jobject self, jlong h)
{
    return text(env, "parse", h);
}
