/*
 * Static entry point for the game. onApplicationCreate must run first, because it sets the app
 * context, the settings and the anti-addiction state and creates the biller. initializeApp then
 * sets up the billing SDK, and setBillingCallback names where doBilling's results go. Activity
 * lifecycle calls are forwarded to the biller as LIFECYCLE codes. Gift data comes from the server
 * settings JSON, while the shown-dialog flags are kept in shared preferences.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The SDK's facade for the game: start, channel login, purchases through the channel's biller,
 * gifts from the server settings, exit, and the activity lifecycle.
 */
public class MyBilling {
    /**
     * Codes passed to the biller's onActivityLifeCycle, numbered in activity lifecycle order.
     */
    public static final int LIFECYCLE_CREATE = 0;
    public static final int LIFECYCLE_START = 1;
    public static final int LIFECYCLE_RESTART = 2;
    public static final int LIFECYCLE_RESUME = 3;
    public static final int LIFECYCLE_PAUSE = 4;
    public static final int LIFECYCLE_STOP = 5;
    public static final int LIFECYCLE_DESTROY = 6;

    private static final String TAG = "MySDK_Billing";
    private static final String GIFTS_PREFS = "my_iap_gifts";

    private static AbstractBiller biller;
    private static AbstractChinaBillingPayCallback billingCallback;
    /**
     * Held weakly so a finished activity can be collected, and getCurrentActivity may then return
     * null. It is updated by initializeApp, onCreate and onResume.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Set by onApplicationCreate. giftPrefs needs it, so the gift dialog flags can only be used
     * after that call.
     */
    private static Context appContext;

    /**
     * The SDK's start, from Application.onCreate: settings, anti-addiction, the biller.
     */
    public static void onApplicationCreate(Application application) {
        appContext = application;
        Settings.Instance.init(application);
        AntiAddictionManager.INSTANCE.init(application);
        application.registerActivityLifecycleCallbacks(AntiAddictionManager.INSTANCE.get());
        getBiller().onApplicationCreate(application);
    }

    /**
     * Lazily creates the single Biller; synchronized so that concurrent first calls get the same
     * instance.
     */
    static synchronized AbstractBiller getBiller() {
        if (biller == null) {
            biller = new Biller();
        }
        return biller;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void initializeApp(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // The biller sets up its billing SDK only on the first call; later calls repeat only the
        // channel setup.
        getBiller().init(activity);
    }

    public static void onCreate(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        getBiller().onActivityLifeCycle(LIFECYCLE_CREATE);
    }

    public static void setBillingCallback(AbstractChinaBillingPayCallback callback) {
        billingCallback = callback;
    }

    public static void doBilling(PayInfo payInfo) {
        Log.i(TAG, "Billing " + payInfo.getBillingIndex() + ", order " + payInfo.getOrderID());
        // actualBillingSDK is set only through initializeApp, and the result goes to the callback
        // from setBillingCallback, so both calls must come first.
        getBiller().actualBillingSDK.doBilling(payInfo, billingCallback);
    }

    public static void exit(Activity activity, TalraTorExitCallback callback) {
        getBiller().actualBillingSDK.exit(activity, callback);
    }

    public static String getCurrentUserInfo() {
        return Settings.Instance.getChannelSdk().getCurrentUserInfo();
    }

    public static void doLogout() {
        Settings.Instance.getChannelSdk().logout();
    }

    public static boolean isShowLogoutButton() {
        return Settings.Instance.getChannelSdk().isLoggedIn();
    }

    /**
     * The server's music setting: 1 on, 0 off, -1 when it has none.
     */
    public static int isMusicEnabled() {
        // optInt also falls back to -1 when the value is not a number.
        return Settings.Instance.getJson().optInt("music_enabled", -1);
    }

    public static void viewMoreGames(Activity activity) {
        String url = Settings.Instance.getJson().optString("more_games_url", "");
        if (url.isEmpty()) {
            Log.w(TAG, "No more games page in the settings.");
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void onGameEventPauseGame() {
        Log.i(TAG, "Game paused.");
    }

    private static JSONObject gift(String billingIndex) {
        JSONObject gifts = Settings.Instance.getJson().optJSONObject("iap_gifts");
        JSONObject gift = gifts == null ? null : gifts.optJSONObject(billingIndex);
        // An empty object stands in for a missing gift, so every getter returns its default:
        // disabled, 0, "" and end time 0.
        return gift != null ? gift : new JSONObject();
    }

    /**
     * A gift is enabled while the server's settings offer it and its end time is ahead.
     */
    public static boolean isIAPGiftEnabledForBillingIndex(String billingIndex) {
        // For example, with enabled true, end_time 10000 and server time 4000, 6000 ms remain and
        // the gift is on. At server time 12000 it is off.
        return gift(billingIndex).optBoolean("enabled", false) && getIAPGiftRemainingTimeForBillingIndex(billingIndex) > 0;
    }

    public static int getIAPGiftAmountForBillingIndex(String billingIndex) {
        return gift(billingIndex).optInt("amount", 0);
    }

    public static String getIAPGiftText(String billingIndex) {
        return gift(billingIndex).optString("text", "");
    }

    public static long getIAPGiftRemainingTimeForBillingIndex(String billingIndex) {
        long endTime = gift(billingIndex).optLong("end_time", 0);
        // Clamped at 0, so a past or missing end time yields 0 rather than a negative value.
        return Math.max(0, endTime - Settings.Instance.getCurrentServerTimeInMilliseconds());
    }

    public static boolean isIAPGiftDialogShownForBillingIndex(String billingIndex) {
        // Stored per billing index on this device only, apart from the server settings.
        return giftPrefs().getBoolean(billingIndex, false);
    }

    public static void setIAPGiftDialogShownForBillingIndex(String billingIndex, boolean shown) {
        giftPrefs().edit().putBoolean(billingIndex, shown).apply();
    }

    private static SharedPreferences giftPrefs() {
        return appContext.getSharedPreferences(GIFTS_PREFS, Context.MODE_PRIVATE);
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "New intent " + intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Activity result " + requestCode + ": " + resultCode);
    }

    public static void onStart(Activity activity) {
        getBiller().onActivityLifeCycle(LIFECYCLE_START);
    }

    public static void onRestart(Activity activity) {
        getBiller().onActivityLifeCycle(LIFECYCLE_RESTART);
    }

    public static void onResume(Activity activity) {
        // Resume also refreshes the current activity, since the activity in front may have
        // changed.
        currentActivity = new WeakReference<>(activity);
        getBiller().onActivityLifeCycle(LIFECYCLE_RESUME);
    }

    public static void onPause(Activity activity) {
        getBiller().onActivityLifeCycle(LIFECYCLE_PAUSE);
    }

    public static void onStop(Activity activity) {
        getBiller().onActivityLifeCycle(LIFECYCLE_STOP);
    }

    public static void onDestroy(Activity activity) {
        getBiller().onActivityLifeCycle(LIFECYCLE_DESTROY);
    }
}
