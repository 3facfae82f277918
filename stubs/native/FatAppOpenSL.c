/*
 * Stand-in for the game engine's OpenSL sound pool (libFatAppOpenSL). The real library is not part
 * of this project; this one gives every native method of SoundPoolSupplement a plain body that
 * logs its name and arguments through android.util.Log.i with the tag "FatAppEngine". load hands
 * out the first free handle below the sound count given to nativeInitialise, play stream ids
 * counted from 1.
 */
#include "engine_log.h"

#define FN(name) Java_com_welletec_android_library_audioresource_SoundPoolSupplement_##name
#define MAX_SOUNDS 1024

static int gSounds;
static char gLoaded[MAX_SOUNDS];
static int gNextStream;

JNIEXPORT void JNICALL FN(nativeInitialise)(JNIEnv *env, jobject pool, jint players, jint sounds, jint bufferSize)
{
	gSounds = sounds < MAX_SOUNDS ? sounds : MAX_SOUNDS;
	logi(env, "nativeInitialise %d %d %d", players, sounds, bufferSize);
}

JNIEXPORT void JNICALL FN(onInsertion)(JNIEnv *env, jobject pool)
{
	logi(env, "onInsertion");
}

JNIEXPORT void JNICALL FN(onAudioPause)(JNIEnv *env, jobject pool)
{
	logi(env, "onAudioPause");
}

JNIEXPORT void JNICALL FN(onAudioResume)(JNIEnv *env, jobject pool)
{
	logi(env, "onAudioResume");
}

JNIEXPORT void JNICALL FN(onRemoval)(JNIEnv *env, jobject pool)
{
	logi(env, "onRemoval");
}

JNIEXPORT void JNICALL FN(onRelease)(JNIEnv *env, jobject pool)
{
	logi(env, "onRelease");
}

JNIEXPORT jint JNICALL FN(load)(JNIEnv *env, jobject pool, jobject fd, jobject proxy)
{
	int handle = 0;
	while (handle < gSounds && gLoaded[handle]) {
		++handle;
	}
	if (handle < gSounds) {
		gLoaded[handle] = 1;
	}
	logi(env, "load %d", handle);
	return handle;
}

JNIEXPORT void JNICALL FN(unload)(JNIEnv *env, jobject pool, jint handle)
{
	if (handle >= 0 && handle < gSounds) {
		gLoaded[handle] = 0;
	}
	logi(env, "unload %d", handle);
}

JNIEXPORT jint JNICALL FN(play)(JNIEnv *env, jobject pool, jint handle, jfloat volume, jfloat pitch, jboolean loop)
{
	int stream = ++gNextStream;
	logi(env, "play %d %.2f %.2f %s -> %d", handle, volume, pitch, loop ? "true" : "false", stream);
	return stream;
}

JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jobject pool, jint stream)
{
	logi(env, "pause %d", stream);
}

JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jobject pool, jint stream)
{
	logi(env, "resume %d", stream);
}

JNIEXPORT void JNICALL FN(setLooping)(JNIEnv *env, jobject pool, jint stream, jboolean loop)
{
	logi(env, "setLooping %d %s", stream, loop ? "true" : "false");
}

JNIEXPORT void JNICALL FN(setVolume)(JNIEnv *env, jobject pool, jint stream, jfloat volume)
{
	logi(env, "setVolume %d %.2f", stream, volume);
}

JNIEXPORT void JNICALL FN(setPlaybackRate)(JNIEnv *env, jobject pool, jint stream, jfloat rate)
{
	logi(env, "setPlaybackRate %d %.2f", stream, rate);
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject pool, jint stream)
{
	logi(env, "stop %d", stream);
}
