/*
 * Stand-in for the native integrity library librelease_integrity, which confirms an official copy
 * and is not available here. It holds only the member the project calls, and it always refuses:
 * no key, setting or start makes it admit.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_evnelix_releaseintegrity_android_NativeBridge_nativeConsumeAdmission(JNIEnv *env, jclass type)
{
    (void) env;
    (void) type;
    return 0;
}
