/*
 * The native library "config" (com.config.utilities.Utils). It gives the app its provider's base
 * URLs, which the Maven build passes in as API_BASE_URL and IMAGE_BASE_URL (pom.xml properties).
 */
#include <jni.h>
#include "com_config_utilities_Utils.h"

JNIEXPORT jstring JNICALL Java_com_config_utilities_Utils_getApiBaseUrl(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, API_BASE_URL);
}

JNIEXPORT jstring JNICALL Java_com_config_utilities_Utils_getImageBaseUrl(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, IMAGE_BASE_URL);
}
