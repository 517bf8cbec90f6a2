/*
 * Stand-in for the game's native engine, libctrm (not part of this project). It holds one JNI
 * function for each native method of the shell; each prints one line "engine: Class.method(args)"
 * through Java's System.out and returns a plain default. getCodeForNotification returns its
 * argument. Nothing of the engine itself is rebuilt here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, printStream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

/* Copies a Java string into buf, "null" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define S(name, s) char name##_buf[512]; const char *name = str(env, s, name##_buf, sizeof name##_buf)
#define NONE(cls, jcls, method) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self) { say(env, "engine: " cls "." #method "()"); }
#define BOOL_NONE(cls, jcls, method) \
    JNIEXPORT jboolean JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self) { say(env, "engine: " cls "." #method "()"); return JNI_FALSE; }
#define ONE_BOOL(cls, jcls, method) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self, jboolean b) { say(env, "engine: " cls "." #method "(%s)", b ? "true" : "false"); }
#define ONE_OBJ(cls, jcls, method) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self, jobject o) { say(env, "engine: " cls "." #method "(%s)", o ? "object" : "null"); }
#define ONE_STR(cls, jcls, method) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self, jstring s) { S(a, s); say(env, "engine: " cls "." #method "(%s)", a); }
#define TWO_STR(cls, jcls, method) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jobject self, jstring s1, jstring s2) { S(a, s1); S(b, s2); say(env, "engine: " cls "." #method "(%s, %s)", a, b); }

/* com.zf.ZRenderer */
#define R "ZRenderer"
NONE(R, com_zf_ZRenderer, nativeOnDestroy)
NONE(R, com_zf_ZRenderer, nativeOnPause)
NONE(R, com_zf_ZRenderer, nativeOnResume)
ONE_OBJ(R, com_zf_ZRenderer, nativeSaveState)
ONE_OBJ(R, com_zf_ZRenderer, nativeRestoreState)
NONE(R, com_zf_ZRenderer, nativeResetEmulatedResolution)
BOOL_NONE(R, com_zf_ZRenderer, nativeBackPressed)
BOOL_NONE(R, com_zf_ZRenderer, nativeMenuPressed)
NONE(R, com_zf_ZRenderer, nativeSurfaceCreated)

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeEmulateResolution(JNIEnv *env, jobject self, jint x, jint y) {
    say(env, "engine: ZRenderer.nativeEmulateResolution(%d, %d)", x, y);
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeViewCreated(JNIEnv *env, jobject self, jobject jniManager, jobject assets) {
    say(env, "engine: ZRenderer.nativeViewCreated(%s, %s)", jniManager ? "jniManager" : "null", assets ? "assetManager" : "null");
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSurfaceChanged(JNIEnv *env, jobject self, jlong w, jlong h) {
    say(env, "engine: ZRenderer.nativeSurfaceChanged(%lld, %lld)", (long long) w, (long long) h);
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativePassTouch(JNIEnv *env, jobject self, jfloat x, jfloat y, jint pointer, jint type) {
    say(env, "engine: ZRenderer.nativePassTouch(%.1f, %.1f, %d, %d)", x, y, pointer, type);
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeDrawFrame(JNIEnv *env, jobject self, jlong dt) {
    say(env, "engine: ZRenderer.nativeDrawFrame(%lld)", (long long) dt);
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativePassAccelerometer(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    say(env, "engine: ZRenderer.nativePassAccelerometer(%.2f, %.2f, %.2f)", x, y, z);
}

/* com.zaldelix.ctrm */
NONE("CTRMActivity", com_zaldelix_ctrm_CTRMActivity, takeBonus)

JNIEXPORT jint JNICALL Java_com_zaldelix_ctrm_WidgetIntentInterpreter_getCodeForNotification(JNIEnv *env, jobject self, jint code) {
    say(env, "engine: WidgetIntentInterpreter.getCodeForNotification(%d)", code);
    return code;
}

/* com.ixvotix.talrator.interstitial */
#define ADS(cls, jcls) \
    NONE(cls, jcls, notifyInterstitialError) \
    ONE_BOOL(cls, jcls, notifyInterstitialWasClosed) \
    NONE(cls, jcls, notifyInterstitialWasPressed) \
    NONE(cls, jcls, notifyInterstitialWillBeShown)
ADS("TalratorInterstitial", com_ixvotix_talrator_interstitial_TalratorInterstitial)
ADS("TalratorVideo", com_ixvotix_talrator_interstitial_TalratorVideo)
NONE("TalratorInterstitialProvider", com_ixvotix_talrator_interstitial_TalratorInterstitialProvider, notifyInterstitialRequestFailed)
ONE_OBJ("TalratorInterstitialProvider", com_ixvotix_talrator_interstitial_TalratorInterstitialProvider, notifyInterstitialRequestSucceeded)
NONE("TalratorVideoProvider", com_ixvotix_talrator_interstitial_TalratorVideoProvider, notifyInterstitialRequestFailed)
ONE_OBJ("TalratorVideoProvider", com_ixvotix_talrator_interstitial_TalratorVideoProvider, notifyInterstitialRequestSucceeded)

/* com.zf */
NONE("ZVideoActivity", com_zf_ZVideoActivity, nativePlaybackFinished)
NONE("ZWebPlayerInterface", com_zf_ytplayer_ZWebPlayerInterface, onClosed)
NONE("ZWebPlayerInterface", com_zf_ytplayer_ZWebPlayerInterface, onOpenYoutube)
NONE("ZWebPlayerInterface", com_zf_ytplayer_ZWebPlayerInterface, onConnectionError)

JNIEXPORT void JNICALL Java_com_zf_ytplayer_ZWebPlayerInterface_onStateChanged(JNIEnv *env, jclass cls, jint state) {
    say(env, "engine: ZWebPlayerInterface.onStateChanged(%d)", state);
}

ONE_STR("Rewards", com_zf_rewards_Rewards, nativeRewardsEventFailed)
NONE("Rewards", com_zf_rewards_Rewards, nativeRewardsOnHideInterstitial)
NONE("Rewards", com_zf_rewards_Rewards, nativeRewardsOnShowInterstitial)

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsEventFinished(JNIEnv *env, jobject self, jstring event, jboolean canStart) {
    S(a, event);
    say(env, "engine: Rewards.nativeRewardsEventFinished(%s, %s)", a, canStart ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsStartChallenge(JNIEnv *env, jobject self, jstring start, jint length, jint index, jint total) {
    S(a, start);
    say(env, "engine: Rewards.nativeRewardsStartChallenge(%s, %d, %d, %d)", a, length, index, total);
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsOnContent(JNIEnv *env, jobject self, jstring tag, jint value) {
    S(a, tag);
    say(env, "engine: Rewards.nativeRewardsOnContent(%s, %d)", a, value);
}

ONE_STR("ZTalratorHelper", com_zf_billing_talrator_ZTalratorHelper, nativeBeforeLogout)
ONE_STR("ZTalratorHelper", com_zf_billing_talrator_ZTalratorHelper, nativeAfterLogin)
ONE_STR("ZTalratorHelper", com_zf_billing_talrator_ZTalratorHelper, nativeSetReward)

JNIEXPORT void JNICALL Java_com_zf_ZURLLoader_nativeAsyncLoadFinished(JNIEnv *env, jobject self, jbyteArray bytes, jint handle, jint code) {
    say(env, "engine: ZURLLoader.nativeAsyncLoadFinished(%d bytes, %d, %d)", bytes ? (*env)->GetArrayLength(env, bytes) : -1, handle, code);
}

/* com.zf3.core.ZLog */
TWO_STR("ZLog", com_zf3_core_ZLog, logVerbose)
TWO_STR("ZLog", com_zf3_core_ZLog, logDebug)
TWO_STR("ZLog", com_zf3_core_ZLog, logWarning)
TWO_STR("ZLog", com_zf3_core_ZLog, logError)

/* sdk.bridge: overloaded, so under JNI's long names */
#define LONG_NONE(cls, jcls, method, name) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jclass self) { say(env, "engine: " cls "." name "()"); }
#define LONG_ONE_STR(cls, jcls, method, name) \
    JNIEXPORT void JNICALL Java_##jcls##_##method(JNIEnv *env, jclass self, jstring s) { S(a, s); say(env, "engine: " cls "." name "(%s)", a); }
LONG_ONE_STR("NativeBridge", sdk_bridge_NativeBridge, bk__Ljava_lang_String_2, "bk")
LONG_NONE("NativeBridge", sdk_bridge_NativeBridge, bl__, "bl")
LONG_ONE_STR("NativeBridge", sdk_bridge_NativeBridge, bl__Ljava_lang_String_2, "bl")
LONG_NONE("PrefsWrapper", sdk_bridge_PrefsWrapper, bq__, "bq")
LONG_ONE_STR("PrefsWrapper", sdk_bridge_PrefsWrapper, bq__Ljava_lang_String_2, "bq")

JNIEXPORT void JNICALL Java_sdk_bridge_NativeBridge_bk__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass self, jstring s1, jstring s2) {
    S(a, s1); S(b, s2);
    say(env, "engine: NativeBridge.bk(%s, %s)", a, b);
}

JNIEXPORT void JNICALL Java_sdk_bridge_NativeBridge_bk__Ljava_lang_String_2Ljava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2D(
        JNIEnv *env, jclass cls, jstring orderId, jstring productId, jint quantity, jstring priceString,
        jstring currency, jstring platform, jstring deviceIdHash, jdouble price) {
    S(a, orderId); S(b, productId); S(c, priceString); S(d, currency); S(e, platform); S(f, deviceIdHash);
    say(env, "engine: NativeBridge.bk(%s, %s, %d, %s, %s, %s, %s, %.2f)", a, b, quantity, c, d, e, f, price);
}
