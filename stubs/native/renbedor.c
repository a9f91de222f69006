/*
 * Stand-in for the native library "Renbedor" (libRenbedor.so) that a Unity game ships beside the
 * SDK and that RenbedorPushNotification loads when the class is first used. No Java class declares
 * a native method, so it binds nothing: it only lets the class load in runs and tests. The build
 * compiles it with the machine's gcc into the build directory (see pom.xml).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
