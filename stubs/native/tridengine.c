/*
 * Stand-in for the native 3D engine (libtridadrra1127[_64].so) that the gapping and icon ads load:
 * the JNI methods com.rentanix.adlib.adrra.trid.TriDBrowser declares, keeping only the instance's
 * view size and the last message it was sent. It draws nothing and runs no scripts. The build
 * compiles it for the machine's own architecture and packs it into the engine zip the stand-in
 * server serves (see pom.xml).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#ifndef ENGINE_VERSION
#define ENGINE_VERSION 1127
#endif

typedef struct {
	jint width;
	jint height;
	jint messages;
} Engine;

JNIEXPORT jint JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_getVersion(JNIEnv *env, jclass cls) {
	return ENGINE_VERSION;
}

JNIEXPORT jlong JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_init(JNIEnv *env, jobject self,
		jstring path, jstring externalPath, jint width, jint height, jstring reserved1, jstring reserved2) {
	Engine *engine = calloc(1, sizeof(Engine));
	if (engine == NULL)
		return 0;
	engine->width = width;
	engine->height = height;
	return (jlong) (intptr_t) engine;
}

JNIEXPORT jint JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_notify(JNIEnv *env, jobject self,
		jlong pointer, jstring type, jstring value) {
	Engine *engine = (Engine *) (intptr_t) pointer;
	if (engine == NULL)
		return -1;
	engine->messages++;
	return 0;
}

JNIEXPORT void JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_run(JNIEnv *env, jobject self, jlong pointer) {
}

JNIEXPORT void JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_setSize(JNIEnv *env, jobject self,
		jlong pointer, jint width, jint height) {
	Engine *engine = (Engine *) (intptr_t) pointer;
	if (engine != NULL) {
		engine->width = width;
		engine->height = height;
	}
}

JNIEXPORT void JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_touchMessage(JNIEnv *env, jobject self,
		jlong pointer, jint type, jlong x, jlong y) {
}

JNIEXPORT void JNICALL Java_com_rentanix_adlib_adrra_trid_TriDBrowser_uninit(JNIEnv *env, jobject self, jlong pointer) {
	free((Engine *) (intptr_t) pointer);
}
