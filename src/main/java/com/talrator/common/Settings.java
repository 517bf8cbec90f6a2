/*
 * Single-instance holder of SDK configuration. init reads the manifest meta-data, the Android id,
 * the SIM operator and a persistent installation id, then fetches a settings JSON from the server
 * on a background thread. Until that fetch succeeds, getJson returns an empty object and every
 * feature flag reads false. The fetch also records the server time against the device's
 * elapsed-realtime clock, and the current server time is derived from that pair later. The enum
 * also owns the one channel SDK instance.
 */
package com.talrator.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.talrator.channels.XiaomiChannel;
import com.talrator.services.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * SDK settings: the manifest meta-data, the device, and the settings JSON the server hands out at
 * start, which also carries the server's time.
 */
public enum Settings {
    Instance;

    private static final String SETTINGS_URL = "https://settings.example/v1/settings?package=";

    private String gameActivityName;
    private boolean gameLandscape;
    private String androidId;
    private String operator = Consts.Operators.Unknown;
    private String installationId;
    private final XiaomiChannel channelSdk = new XiaomiChannel();

    private volatile JSONObject json;
    private long serverTimeAtRead;
    private long elapsedAtRead;

    /**
     * Reads the manifest and the device, then fetches the server settings in the background.
     */
    public void init(final Context context) {
        gameActivityName = utils.getMetaData(context, "com_talrator_game_activity");
        // Only the exact text "true" turns landscape on. A missing key or any other value gives
        // false.
        gameLandscape = "true".equals(utils.getMetaData(context, "com_talrator_landscape"));
        androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        operator = operatorOf(telephony == null ? null : telephony.getSimOperator());
        // The installation id is generated once and stored in private preferences, so it stays the
        // same across launches until the app data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        installationId = prefs.getString("installation_id", null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, while the field already holds the new id.
            prefs.edit().putString("installation_id", installationId).apply();
        }
        final String url = SETTINGS_URL + context.getPackageName();
        // The network read runs on its own thread, so init returns before the settings arrive.
        // Callers check isJsonRead to know when they are there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readServerSettings(url);
            }
        }, "Settings").start();
    }

    /**
     * Maps a SIM operator code to an operator name, e.g. "46001" gives ChinaUnicom and "46003"
     * gives ChinaTelecom. A null or unlisted code gives Unknown.
     */
    static String operatorOf(String simOperator) {
        if (simOperator == null) {
            return Consts.Operators.Unknown;
        }
        switch (simOperator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return Consts.Operators.ChinaMobile;
            case "46001": case "46006": case "46009":
                return Consts.Operators.ChinaUnicom;
            case "46003": case "46005": case "46011":
                return Consts.Operators.ChinaTelecom;
            default:
                return Consts.Operators.Unknown;
        }
    }

    private void readServerSettings(String url) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 leaves the settings unread, and this method does not
            // retry.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("MySDK_Settings", "Settings server answered " + connection.getResponseCode());
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject read = new JSONObject(body.toString());
            // The lock makes the two time fields change together, so
            // getCurrentServerTimeInMilliseconds never pairs a new server time with an old elapsed
            // time.
            synchronized (this) {
                // A body without server_time throws here, before json is set, so the settings
                // still count as unread.
                serverTimeAtRead = read.getLong("server_time");
                elapsedAtRead = SystemClock.elapsedRealtime();
                json = read;
            }
            Log.i("MySDK_Settings", "Server settings read.");
        } catch (Exception e) {
            Log.e("MySDK_Settings", "Failed to read server settings: " + e);
        }
    }

    public boolean isJsonRead() {
        return json != null;
    }

    /**
     * The server settings, or an empty object before they are read.
     */
    public JSONObject getJson() {
        JSONObject read = json;
        // Before the read, callers get a new empty object, so opt lookups return their defaults
        // instead of failing on null.
        return read != null ? read : new JSONObject();
    }

    public synchronized long getCurrentServerTimeInMilliseconds() {
        // Adds the time passed since the read to the server's time, e.g. server_time 1,000,000
        // read at elapsed 5,000 gives 1,003,000 when elapsed is 8,000. elapsedRealtime ignores
        // changes to the device clock. The result is meaningful only once isJsonRead is true.
        return serverTimeAtRead + (SystemClock.elapsedRealtime() - elapsedAtRead);
    }

    public Calendar getCurrentChinaCalendar() {
        // The calendar fields are in China time whatever the device's time zone is.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        calendar.setTimeInMillis(getCurrentServerTimeInMilliseconds());
        return calendar;
    }

    public boolean isSplashAdAllowed() {
        // Each ad and time-limit flag defaults to false when its key is absent or the settings are
        // unread.
        return getJson().optBoolean("splash_ad_allowed", false);
    }

    public boolean isInterstitialAllowed() {
        return getJson().optBoolean("interstitial_allowed", false);
    }

    public boolean isRewardedVideoAllowed() {
        return getJson().optBoolean("rewarded_video_allowed", false);
    }

    public boolean isIgnoreTimeLimits() {
        return getJson().optBoolean("ignore_time_limits", false);
    }

    public String getGameActivityName() {
        return gameActivityName;
    }

    public boolean isGameLandscape() {
        return gameLandscape;
    }

    public String getAndroidID() {
        return androidId;
    }

    public String getOperator() {
        return operator;
    }

    public String getInstallationID() {
        return installationId;
    }

    public XiaomiChannel getChannelSdk() {
        return channelSdk;
    }
}
