/*
 * Receives a broadcast whose extras carry a "referrer" string, splits its query part into
 * key/value pairs and stores every pair in the private "CTRM" shared preferences. getUtmTags later
 * reads four utm_ keys back from that same file. The receiver and the getter share nothing but
 * that preferences file, so getUtmTags finds no stored tags until a referrer has been received.
 */
package com.zf.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zf.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Keeps only the text after the first '?', or the whole string if there is none. Pieces
     * without '=' or with an empty value are dropped, and text after a second '=' is lost, so
     * "a=b=c&d" gives only a -> b. A repeated key keeps its last value, and nothing is
     * URL-decoded.
     */
    private static HashMap<String, String> parseQuery(String url) {
        HashMap<String, String> ret = new HashMap<>();

        int start = url.indexOf("?");
        if (start != -1)
            url = url.substring(start + 1);

        String[] pairs = url.split("&");
        for (String pair : pairs) {
            String[] psplit = pair.split("=");
            if (psplit.length >= 2) {
                String key = psplit[0];
                String value = psplit[1];
                ret.put(key, value);
            }
        }

        return ret;
    }

    private void copyPreference(SharedPreferences prefs, String prefName, Map<String, String> dest) {
        String value = prefs.getString(prefName, "");
        if (value != "") {
            dest.put(prefName, value);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("CTRM", Context.MODE_PRIVATE);
    }

    public Map<String, String> getUtmTags(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // A TreeMap returns the keys in alphabetical order, whatever order they are copied in
        // below.
        Map<String, String> result = new TreeMap<>();

        copyPreference(prefs, "utm_source", result);
        copyPreference(prefs, "utm_campaign", result);
        copyPreference(prefs, "utm_medium", result);
        copyPreference(prefs, "utm_content", result);

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrer = extras != null ? extras.getString("referrer") : null;
        // Missing extras and a missing referrer key are handled the same way: a warning is logged
        // and nothing is stored.
        if (referrer == null) {
            Logger.warn("InstallReceiver", "onReceive, referrer string is null");
            return;
        }
        Logger.debug("InstallReceiver", "onReceive, " + referrer);

        HashMap<String, String> tags = parseQuery(referrer);
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // Every parsed key is stored, not only the four utm_ keys that getUtmTags reads back.
        for (Map.Entry<String, String> e : tags.entrySet()) {
            edit.putString(e.getKey(), e.getValue());
            Logger.debug("InstallReceiver", "UTM Tag: " + e.getKey() + " -> " + e.getValue());
        }

        // commit writes synchronously, so the tags are on disk before onReceive returns.
        edit.commit();
    }

}
