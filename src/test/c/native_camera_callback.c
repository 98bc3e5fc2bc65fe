// Test side of the native plug-in: reads the callback's (handler, context) as the plug-in does
// and passes them, with what Camera gave, to NativeCameraCallbackTest.received.
#include <jni.h>

static void receive (JNIEnv *env, jobject self, jlong value) {
    jclass callback = (*env)->GetObjectClass(env, self);
    jclass test = (*env)->FindClass(env, "ai/evtenia/evtenia/NativeCameraCallbackTest");
    jlong handler = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, callback, "handler", "J"));
    jlong context = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, callback, "context", "J"));
    (*env)->CallStaticVoidMethod(env, test, (*env)->GetStaticMethodID(env, test, "received", "(JJJ)V"), handler, context, value);
}

JNIEXPORT void JNICALL Java_ai_evtenia_evtenia_NativeCameraCallback_onPreviewFrame (JNIEnv *env, jobject self, jbyteArray data, jobject camera) {
    receive(env, self, (*env)->GetArrayLength(env, data));
}

JNIEXPORT void JNICALL Java_ai_evtenia_evtenia_NativeCameraCallback_onPictureTaken (JNIEnv *env, jobject self, jbyteArray data, jobject camera) {
    receive(env, self, -(*env)->GetArrayLength(env, data));
}

JNIEXPORT void JNICALL Java_ai_evtenia_evtenia_NativeCameraCallback_onError (JNIEnv *env, jobject self, jint error, jobject camera) {
    receive(env, self, error);
}
