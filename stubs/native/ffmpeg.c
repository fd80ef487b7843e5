/* Stand-in for the native library libffmpeg.so: the media decode/encode/mux library (ffmpeg), used by com.obrorex._3rdParty.ffmpeg and the audio helpers.
 * AppSystem loads it at start-up; no JNI function is implemented here yet. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}
