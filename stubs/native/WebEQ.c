/*
 * Stand-in for the WebEQ native library that the COM host installs beside the COM control
 * (WebEQ.dll). welmefen.com.WbqCOMEditor and WbqCOMImageWriter load it when their classes load and
 * call its modifyClassPath from their constructors; in the host that sets the class path of the
 * Microsoft JVM, which a standard JVM needs no help with, so here it does nothing.
 * Built by pom.xml into target/native/libWebEQ.so.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_welmefen_com_WbqCOMEditor_modifyClassPath(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_welmefen_com_WbqCOMImageWriter_modifyClassPath(JNIEnv *env, jobject self) {
}
