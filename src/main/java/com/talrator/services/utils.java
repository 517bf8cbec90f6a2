/*
 * Static helpers used by the SDK: reading a manifest meta-data value, finding the device's IPv4
 * address, and posting JSON over HTTP with five-second timeouts.
 */
package com.talrator.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

public class utils {
    /**
     * The application's manifest meta-data value for key as text, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns non-text meta-data into text, e.g. a boolean true becomes
            // "true". A missing key or an absent metaData bundle yields null.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The first non-loopback IPv4 address of the device, or "127.0.0.1".
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 and loopback addresses are skipped. The first match in interface
                    // enumeration order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface has such an address or when enumeration throws.
        return "127.0.0.1";
    }

    /**
     * Posts a JSON body and returns the answer's body; a status other than 200 throws.
     */
    public static String postJson(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // setDoOutput(true) lets the connection send a request body, and getting the output stream
        // opens the connection.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The stream is closed before the status is read, so the whole body is sent first.
            out.write(json.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // An error status becomes an exception carrying the URL and code, and the error body
            // is not read.
            throw new Exception(url + " answered " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4 KB chunks until end of stream and decodes the whole body as UTF-8 at
            // once, so multi-byte characters split across chunks stay intact.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        return body.toString("UTF-8");
    }
}
