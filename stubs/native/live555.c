/* Stand-in for the native library liblive555.so: the RTSP client library (live555), used by com.obrorex._3rdParty.live555.
 * AppSystem loads it at start-up; no JNI function is implemented here yet. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
