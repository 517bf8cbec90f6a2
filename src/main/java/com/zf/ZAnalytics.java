/*
 * Analytics front that sends events to Flurry when a caller's providers bitmask shares a bit with
 * the FLURRY value set by initEnum; most other methods only write a log line. The constructor
 * configures the Flurry agent and fills superprops with app, package, version and market. onStart
 * builds the agent and starts a session, and onStop ends it. initEnum must run before logEvent,
 * because the provider fields start at 0 and a mask ANDed with 0 never reaches Flurry. Conversion
 * data comes from the UTM tags read by InstallReceiver.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.zf.analytics.InstallReceiver;
import com.zf.modules.device.ZSystemInfo;
import com.zf.util.Logger;
import com.zf.util.ThreadPools;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ZAnalytics implements Lifecycle {
    protected String TAG = "Analytics";

    protected Activity activity;
    protected Context app;
    protected PreferenceStore prefs;

    /**
     * Built once in the constructor; if a put throws, later keys in that block are not added.
     */
    protected JSONObject superprops = new JSONObject();

    /**
     * A single-thread pool, so any tasks given to it run one at a time in order.
     */
    private ThreadPoolExecutor longFunctionsExecutor = ThreadPools.newThreadPool(1, 1);
    private final AtomicReference<Map<String, String>> conversionDataAtomic = new AtomicReference<>();
    private final AtomicReference<Map<String, String>> appOpenAttributionAtomic = new AtomicReference<>();

    protected int FLURRY;
    protected int MIXPANEL;
    protected int PIXAPI;
    protected int APPSFLYER;
    protected int FACEBOOK;
    protected int GOOGLE;
    protected int WIZZO;

    public ZAnalytics(Activity act, ZSystemInfo sysInfo, PreferenceStore ps) {
        this.activity = act;
        this.app = activity.getApplicationContext();
        this.prefs = ps;

        // Agent logging and uncaught-exception capture are switched on, and location reporting is
        // switched off, before any session starts.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setReportLocation(false);

        try {
            superprops.put("app", "Cut the Rope Magic");
            superprops.put("package", sysInfo.getPackageName());
            superprops.put("version", sysInfo.getAppVersion());
            superprops.put("market", "china");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Iterator<Map.Entry<String, String>> getAppOpenAttribution() {
        return null;
    }

    public Iterator<Map.Entry<String, String>> getConversionData() {
        InstallReceiver conversionTracker = new InstallReceiver();
        Map<String, String> map = conversionTracker.getUtmTags(activity);
        // An empty tag map is treated like no map, so callers get null instead of an iterator with
        // no entries.
        if (map != null && map.size() <= 0) {
            map = null;
        }
        if (map == null) {
            return null;
        } else {
            // The iterator walks the entry set of the map returned by getUtmTags.
            return map.entrySet().iterator();
        }
    }

    String getOption(String optName) {
        return prefs.getString(optName);
    }

    public void incrementProperty(String property, int value) {
        Logger.log(TAG, "Property incremented: " + property + " += " + value);
    }

    /**
     * Each argument is the bit that callers set in a providers mask to choose a backend.
     */
    public void initEnum(int fl, int mp, int pa, int af, int fb, int go, int WIZZO) {
        FLURRY = fl;
        MIXPANEL = mp;
        PIXAPI = pa;
        APPSFLYER = af;
        FACEBOOK = fb;
        GOOGLE = go;
        this.WIZZO = WIZZO;
    }

    public void logEcommerceEvent(String pid, String price, String currency) {
    }

    public void logEvent(String name, int providers) {
        Logger.log(TAG, "Event fired: " + name);

        // Any shared bit passes; for example providers 5 with FLURRY 4 gives 4 and logs, while
        // FLURRY 2 gives 0 and is skipped.
        if ((providers & FLURRY) >= 1) {
            FlurryAgent.logEvent(name);
        }
    }

    public void logEvent(String name, String param, int providers) {
        Logger.log(TAG, "Event logged: " + name + " " + param);
    }


    public void logEvent(String name, Map<String, String> params, int providers) {
        Logger.log(TAG, "Event logged (with params): " + name);
        if ((providers & FLURRY) >= 1) {
            // Flurry gets the event first, apart from the GOOGLE check below, so one call can
            // reach both.
            FlurryAgent.logEvent(name, params);
        }
        // Only an event named ecommerce is taken further for GOOGLE; it needs the id, price and
        // currency entries.
        if ((providers & GOOGLE) >= 1 && name.equals("ecommerce")) {
            String pid = params.get("id");
            String price = params.get("price");
            String currency = params.get("currency");
            // If any of the three entries is missing, the event is logged as wrong and nothing
            // more is done for it.
            if (pid == null || price == null || currency == null) {
                Logger.log(TAG, "Wrong ecommerce event params");
                return;
            }

            logEcommerceEvent(pid, price, currency);
            Logger.log(TAG, "Ecommerce event (" + pid + ", " + price + ", " + currency + ")");
            return;
        }

    }

    public void logPurchase(double price, String currency, String transID, int providers) {
        Logger.log(TAG, "Purchase logged: " + price + " " + currency);
    }

    public void logPurchaseWithVerification(double price, String currency, String transID, String receipt, String signature, int providers) {
        Logger.log(TAG, "Purchase with verification logged: " + price + " " + currency);
    }

    public void logTutorialCompleted(int providers) {
        Logger.log(TAG, "Tutorial completed");
    }

    public void onStart() {
        // The agent is built and its session started with the application context on each start,
        // and onStop ends that session.
        new FlurryAgent.Builder().build(app, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(app);
    }

    public void onStop() {
        FlurryAgent.onEndSession(app);
    }

    public void setCurrencyCode(String code, int providers) {
        Logger.log(TAG, "Currency set: " + code);
    }

    public void setProperty(String property, String value) {
        Logger.log(TAG, "Property set: " + property + " = " + value);
    }

    public void trackPayment(Map<String, String> map, Map<String, String> map2) {
    }

    void startAppsflyerUninstallTracking() {
    }

    @Override
    public void zOnDestroy() {

    }

    @Override
    public void zOnPause() {
    }

    @Override
    public void zOnResume() {
    }
}
