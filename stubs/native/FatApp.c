/*
 * Stand-in for the game engine (libFatApp). The real engine is not part of this project; this
 * library gives every native method of FatApp, Gateway, BillingManager, DownloadManager,
 * FacebookManager and SoundDataProxy a plain body that logs its name and arguments through
 * android.util.Log.i with the tag "FatAppEngine", so that the Java side runs as on a device.
 */
#include "engine_log.h"

#define FN(cls, name) Java_com_welletec_android_library_##cls##_##name

/* Copies a Java string into buf; null gives "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n)
{
	if (s == NULL) {
		snprintf(buf, n, "null");
	} else {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

/* The class name of an object handed over, or "null". */
static const char *cls(JNIEnv *env, jobject o, char *buf, size_t n)
{
	if (o == NULL) {
		return str(env, NULL, buf, n);
	}
	jclass c = (*env)->GetObjectClass(env, o);
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
	jstring name = (jstring)(*env)->CallObjectMethod(env, c, getName);
	str(env, name, buf, n);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, classClass);
	(*env)->DeleteLocalRef(env, c);
	return buf;
}

#define B(b) ((b) ? "true" : "false")

/* FatApp */

JNIEXPORT jboolean JNICALL FN(FatApp, bindNativeCode)(JNIEnv *env, jclass c, jint sdk, jstring model,
		jstring product, jstring buildId, jstring version, jstring user, jint build,
		jobject downloads, jobject resources, jobject facebook)
{
	char m[256], p[256], b[256], v[256], u[256], d[256], r[256], f[256];
	logi(env, "bindNativeCode %d %s %s %s %s %s %d %s %s %s", sdk, str(env, model, m, sizeof m),
		str(env, product, p, sizeof p), str(env, buildId, b, sizeof b), str(env, version, v, sizeof v),
		str(env, user, u, sizeof u), build, cls(env, downloads, d, sizeof d),
		cls(env, resources, r, sizeof r), cls(env, facebook, f, sizeof f));
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(FatApp, getFlurryIdentifier)(JNIEnv *env, jclass c)
{
	logi(env, "getFlurryIdentifier");
	return (*env)->NewStringUTF(env, "stand-in-flurry-id");
}

JNIEXPORT jstring JNICALL FN(FatApp, getCountlyIdentifier)(JNIEnv *env, jclass c)
{
	logi(env, "getCountlyIdentifier");
	return (*env)->NewStringUTF(env, "stand-in-countly-key");
}

/* Gateway */

JNIEXPORT void JNICALL FN(Gateway, mainThreadUpdate)(JNIEnv *env, jclass c)
{
	logi(env, "mainThreadUpdate");
}

JNIEXPORT void JNICALL FN(Gateway, mainThreadPauseResume)(JNIEnv *env, jclass c, jboolean resumed, jboolean atRisk)
{
	logi(env, "mainThreadPauseResume %s %s", B(resumed), B(atRisk));
}

JNIEXPORT void JNICALL FN(Gateway, inputResponseToAskForReview)(JNIEnv *env, jclass c, jint response)
{
	logi(env, "inputResponseToAskForReview %d", response);
}

JNIEXPORT void JNICALL FN(Gateway, inputAccelerometerUpdate)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	logi(env, "inputAccelerometerUpdate %.1f %.1f %.1f", x, y, z);
}

JNIEXPORT void JNICALL FN(Gateway, inputTouchEvent)(JNIEnv *env, jclass c, jfloat time, jint action, jfloat x, jfloat y)
{
	logi(env, "inputTouchEvent %.0f %d %.1f %.1f", time, action, x, y);
}

JNIEXPORT void JNICALL FN(Gateway, inputBackButtonPress)(JNIEnv *env, jclass c, jfloat time)
{
	logi(env, "inputBackButtonPress %.0f", time);
}

JNIEXPORT void JNICALL FN(Gateway, inputOptionsButtonPress)(JNIEnv *env, jclass c, jfloat time)
{
	logi(env, "inputOptionsButtonPress %.0f", time);
}

JNIEXPORT void JNICALL FN(Gateway, inputDeviceOrientationChange)(JNIEnv *env, jclass c, jint orientation)
{
	logi(env, "inputDeviceOrientationChange %d", orientation);
}

JNIEXPORT jboolean JNICALL FN(Gateway, onRenderDrawFrame)(JNIEnv *env, jclass c)
{
	logi(env, "onRenderDrawFrame");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(Gateway, onRenderSurfaceCreated)(JNIEnv *env, jclass c)
{
	logi(env, "onRenderSurfaceCreated");
}

JNIEXPORT void JNICALL FN(Gateway, onRenderSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h, jint version)
{
	logi(env, "onRenderSurfaceChanged %d %d %d", w, h, version);
}

JNIEXPORT void JNICALL FN(Gateway, nativeActivityCreate)(JNIEnv *env, jclass c, jclass gateway, jobject activity)
{
	char g[256], a[256];
	logi(env, "nativeActivityCreate %s %s", cls(env, gateway, g, sizeof g), cls(env, activity, a, sizeof a));
}

JNIEXPORT void JNICALL FN(Gateway, nativeActivityDestroy)(JNIEnv *env, jclass c)
{
	logi(env, "nativeActivityDestroy");
}

/* BillingManager */

JNIEXPORT jboolean JNICALL FN(BillingManager, OnPurchaseSuccess)(JNIEnv *env, jclass c, jstring id, jboolean secure)
{
	char s[256];
	logi(env, "OnPurchaseSuccess %s %s", str(env, id, s, sizeof s), B(secure));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(BillingManager, OnPurchaseFailed)(JNIEnv *env, jclass c, jstring message)
{
	char s[256];
	logi(env, "OnPurchaseFailed %s", str(env, message, s, sizeof s));
}

JNIEXPORT void JNICALL FN(BillingManager, OnPurchaseCanceled)(JNIEnv *env, jclass c, jstring message)
{
	char s[256];
	logi(env, "OnPurchaseCanceled %s", str(env, message, s, sizeof s));
}

JNIEXPORT void JNICALL FN(BillingManager, OnPurchaseRefunded)(JNIEnv *env, jclass c, jstring message)
{
	char s[256];
	logi(env, "OnPurchaseRefunded %s", str(env, message, s, sizeof s));
}

JNIEXPORT void JNICALL FN(BillingManager, nativeBind)(JNIEnv *env, jclass c, jobject manager)
{
	char s[256];
	logi(env, "nativeBind %s", cls(env, manager, s, sizeof s));
}

JNIEXPORT void JNICALL FN(BillingManager, nativeRelease)(JNIEnv *env, jclass c)
{
	logi(env, "nativeRelease");
}

/* DownloadManager */

JNIEXPORT void JNICALL FN(DownloadManager, downloadCompleted)(JNIEnv *env, jclass c, jint handle,
		jintArray sizes, jobjectArray slices)
{
	jsize count = (*env)->GetArrayLength(env, sizes);
	jint *s = (*env)->GetIntArrayElements(env, sizes, NULL);
	long total = 0;
	for (jsize i = 0; i < count; ++i) {
		total += s[i];
	}
	char first[33] = "";
	if (count > 0) {
		jbyteArray slice = (jbyteArray)(*env)->GetObjectArrayElement(env, slices, 0);
		jsize n = s[0] < 32 ? s[0] : 32;
		(*env)->GetByteArrayRegion(env, slice, 0, n, (jbyte *)first);
		first[n] = 0;
		(*env)->DeleteLocalRef(env, slice);
	}
	(*env)->ReleaseIntArrayElements(env, sizes, s, JNI_ABORT);
	logi(env, "downloadCompleted %d %ld %s", handle, total, first);
}

JNIEXPORT void JNICALL FN(DownloadManager, downloadFailed)(JNIEnv *env, jclass c, jint handle)
{
	logi(env, "downloadFailed %d", handle);
}

/* FacebookManager */

JNIEXPORT void JNICALL FN(FacebookManager, setLoggedIn)(JNIEnv *env, jclass c)
{
	logi(env, "setLoggedIn");
}

JNIEXPORT void JNICALL FN(FacebookManager, setLoggedOut)(JNIEnv *env, jclass c)
{
	logi(env, "setLoggedOut");
}

JNIEXPORT void JNICALL FN(FacebookManager, setBusy)(JNIEnv *env, jclass c, jboolean busy)
{
	logi(env, "setBusy %s", B(busy));
}

JNIEXPORT void JNICALL FN(FacebookManager, didReceiveResponse)(JNIEnv *env, jclass c, jstring data)
{
	char s[1024];
	logi(env, "didReceiveResponse %s", str(env, data, s, sizeof s));
}

/* SoundDataProxy: a silent buffer of a window of lead-in, the sound and a window of tail. */

JNIEXPORT jshortArray JNICALL Java_com_welletec_android_library_audioresource_SoundDataProxy_createBuffer(
		JNIEnv *env, jobject proxy, jint frameCount, jint bufferSize)
{
	jclass c = (*env)->GetObjectClass(env, proxy);
	jint frames = (*env)->GetIntField(env, proxy, (*env)->GetFieldID(env, c, "mNumFrames", "I"));
	(*env)->DeleteLocalRef(env, c);
	logi(env, "createBuffer %d %d %d", frames, frameCount, bufferSize);
	/* New Java arrays are zeroed: silence. */
	return (*env)->NewShortArray(env, frames + frameCount + bufferSize);
}
