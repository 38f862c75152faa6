/*
 * Stand-in for the mod's native library "platinmods", which can't be had: a minimal JNI library
 * that NativeLibLoader's System.loadLibrary("platinmods") loads. It only names the JNI version.
 */
#include <jni.h>

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
