/* Stand-in for the native game (libgame.so): makeNativeCall answers with the data it was given. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_ru_dalnoto_razvivashka_razvivashka_makeNativeCall(JNIEnv *env, jobject self, jstring data)
{
	return data;
}
