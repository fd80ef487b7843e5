/* Stand-in for the native library libopenh264.so: the H.264 codec library (openh264).
 * AppSystem loads it at start-up; no JNI function is implemented here yet. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
