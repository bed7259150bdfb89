/*
 * The native side of DfnNative: each call goes on to DeepFilterNet's C API, and process runs the
 * model one hop at a time. Handle 0 (no model) never gets here; DfnNative answers it itself.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include "deep_filter.h"

#define STATE(handle) ((DFState *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL
Java_cc_raltefen_dfn_DfnNative_create(JNIEnv *env, jobject self, jstring path, jfloat atten_lim_db) {
    const char *model = (*env)->GetStringUTFChars(env, path, NULL);
    if (model == NULL) return 0;
    DFState *st = df_create(model, atten_lim_db, NULL);
    (*env)->ReleaseStringUTFChars(env, path, model);
    return (jlong) (intptr_t) st;
}

JNIEXPORT void JNICALL
Java_cc_raltefen_dfn_DfnNative_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    df_free(STATE(handle));
}

/* Only a whole number of hops that fits in pcm is processed; anything else leaves pcm as it was. */
JNIEXPORT jboolean JNICALL
Java_cc_raltefen_dfn_DfnNative_nativeProcess(JNIEnv *env, jobject self, jlong handle, jfloatArray pcm,
                                             jint n) {
    DFState *st = STATE(handle);
    jint hop = (jint) df_get_frame_length(st);
    if (hop <= 0 || n % hop != 0 || n > (*env)->GetArrayLength(env, pcm)) return JNI_FALSE;
    float out[hop];
    jfloat *samples = (*env)->GetPrimitiveArrayCritical(env, pcm, NULL);
    if (samples == NULL) return JNI_FALSE;
    for (jint i = 0; i < n; i += hop) {
        df_process_frame(st, samples + i, out);
        memcpy(samples + i, out, sizeof out);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, pcm, samples, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_cc_raltefen_dfn_DfnNative_nativeSetAttenLim(JNIEnv *env, jobject self, jlong handle,
                                                 jfloat atten_lim_db) {
    df_set_atten_lim(STATE(handle), atten_lim_db);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_cc_raltefen_dfn_DfnNative_nativeFrameLength(JNIEnv *env, jobject self, jlong handle) {
    return (jint) df_get_frame_length(STATE(handle));
}
