/*
 * Fetches URLs and sends POST requests, either synchronously, returning the response bytes and
 * writing the HTTP status into a caller-supplied one-element array, or asynchronously. The async
 * entry points post a Runnable to the main looper, which creates and executes a LoadTask or
 * PostTask. Its background step calls _loadURL or _postURL, and onPostExecute passes the bytes,
 * the callback id and the recorded status to asyncLoadingFinished. That method hands them to
 * nativeAsyncLoadFinished on the game thread. A null byte array means the request failed or did
 * not return a readable success response, so the status array is how callers still learn the
 * response code.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zf.util.Base64Encoder;
import com.zf.util.Logger;
import com.zf3.core.ServiceLocator;
import com.zf3.threads.ThreadDispatcher;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * a helper class to load URLs, to send POST requests with data or parameters, and to
 * process the results asynchronously
 *
 */
public class ZURLLoader {
    static final String TAG = "ZURLLoader";

    public ZURLLoader() {
        if ("release".contains("debug")) {
            // only accept all certificates in debug builds
            acceptAllCertificates();
        }
    }

    /**
     * Reached from onPostExecute on the main thread, then re-posted so the native side receives
     * the result on the game thread. bytes may be null, and responseCode stays 0 when no response
     * code was ever read, because the task's status array starts zeroed.
     */
    void asyncLoadingFinished(final byte[] bytes, final int handle, final int responseCode) {
        // hand the callback to the thread dispatcher
        ServiceLocator.getInstance().get(ThreadDispatcher.class).runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeAsyncLoadFinished(bytes, handle, responseCode);
            }
        });
    }


    /**
     * A POST task whose public fields must be set before execute is called. status is a
     * one-element array so that _postURL, running on the worker thread, can record the response
     * code for deliver to read later in onPostExecute.
     */
    private class PostTask extends AsyncTask<String, Void, byte[]> {
        public Map<String, String> headers;

        public byte[] body;

        public int callbackId;
        private int[] status = new int[1];

        protected void deliver(byte[] buffer) {
            ZURLLoader.this.asyncLoadingFinished(buffer, callbackId, status[0]);
        }

        @Override
        protected void onPostExecute(byte[] buffer) {
            deliver(buffer);
        }

        @Override
        protected byte[] doInBackground(String... urls) {
            return requestInBackground(urls);
        }

        protected byte[] requestInBackground(String... urls) {
            Logger.debug(TAG, "postURLTask::doInBackground");
            String url = urls[0];
            // Only the first URL argument is used; any further arguments are ignored.
            return _postURL(url, headers, body, status);
        }
    }

    /**
     * The task is created and executed on the main looper, because AsyncTask is documented to
     * require execute to be called on the UI thread. The method can therefore be called from any
     * thread.
     */
    private void _asyncPostURL(final String url, final Map<String, String> headers, final byte[] body, final int callbackId) {
        // request on UI thread
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                PostTask urlPostTask = new PostTask();
                urlPostTask.headers = headers;
                urlPostTask.body = body;
                urlPostTask.callbackId = callbackId;
                urlPostTask.execute(url);
            }
        };
        h.post(r);
    }

    /**
     * Receives every async result, for GET and POST alike, keyed by the callback id the caller
     * passed in.
     */
    private native void nativeAsyncLoadFinished(byte[] bytes, int handle, int responseCode);

    /**
     * The GET counterpart of PostTask, with no headers or body. It records the status in the same
     * way through a one-element array.
     */
    private class LoadTask extends AsyncTask<String, Void, byte[]> {
        public int callbackId;
        private int[] status = new int[1];

        protected void deliver(byte[] buffer) {
            ZURLLoader.this.asyncLoadingFinished(buffer, callbackId, status[0]);
        }

        @Override
        protected void onPostExecute(byte[] buffer) {
            deliver(buffer);
        }

        @Override
        protected byte[] doInBackground(String... urls) {
            return loadInBackground(urls);
        }

        protected byte[] loadInBackground(String... urls) {
            String url = urls[0];
            return _loadURL(url, status);
        }
    }

    /**
     * Sends a POST and discards the response. Every exception is only printed, so the caller
     * cannot tell whether the request succeeded.
     */
    public static void sendPostRequest(String requestUrl, String contentType,
                                       byte[] postData) {
        try {
            URL url = new URL(requestUrl);
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                outputStream.write(postData);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null)
                    try {
                        outputStream.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
            }
            // The body is only sent once the answer is asked for.
            connection.getInputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a GET. A 200 response is read directly, and a 301, 302 or 303 is followed exactly
     * once. Any other code returns null, with status[0] already set. The result is the full body,
     * or null on any failure.
     */
    protected byte[] _loadURL(String request, int[] status) {
        byte[] buffer = null;
        try {
            URL url = new URL(request);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int responseCode = connection.getResponseCode();
            status[0] = responseCode;
            Logger.debug(TAG, "_loadURL url: " + request + ", responseCode: " + responseCode);

            boolean isRedirected = false;

            // An unlisted code, for example 404 or 500, exits here before any body is read.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    isRedirected = true;
                    break;
                default: {
                    return buffer;
                }
            }

            // The redirect target replaces the first response code in status[0]. Its body is then
            // read whatever that second code is. For an error code, getInputStream throws, and the
            // outer catch returns null.
            if (isRedirected) {
                // follow the Location header, resolved against the current url
                String redirectURL = new URL(connection.getURL(),
                        connection.getHeaderField("Location")).toString();

                url = new URL(redirectURL);
                connection = (HttpURLConnection) url.openConnection();

                responseCode = connection.getResponseCode();
                status[0] = responseCode;

                Logger.debug(TAG, "Original url \"" + request
                        + "\" was redirected to \"" + redirectURL + "\"");
            }

            // Reads one byte at a time. The BufferedInputStream keeps each read from going to the
            // socket separately.
            InputStream ciphertextStream = connection.getInputStream();
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(ciphertextStream));

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                while (true) {
                    int b = dis.read();
                    if (-1 == b) {
                        break;
                    }
                    output.write(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                ciphertextStream.close();
                connection.disconnect();
            }
            Logger.debug(TAG, "_loadURL url: " + connection.getURL() + ", bytes read: " + output.size());
            buffer = output.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Performs a POST. Non-empty params are sent form-encoded, and body is sent as raw bytes. The
     * callers in this class pass only one of the two, with the other null. params is not used as
     * request headers.
     */
    protected byte[] _postURL(String url, Map<String, String> params,
                              byte[] body, int[] status) {
        Logger.debug(TAG, "_postURL url: " + url);
        byte[] buffer = null;
        try {
            URL requestURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) requestURL
                    .openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            try {
                // Uri.Builder percent-encodes each key and value, and getEncodedQuery gives the
                // string without a leading '?'. For example, {a="1", b="x y"} becomes
                // "a=1&b=x%20y".
                if (params != null && !params.isEmpty()) {
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    Uri.Builder builder = new Uri.Builder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.appendQueryParameter(entry.getKey(),
                                entry.getValue());
                    }
                    String query = builder.build().getEncodedQuery();
                    writer.write(query);
                    writer.flush();
                    writer.close();
                }
                if (body != null) {
                    os.write(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                os.close();
            }
            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            conn.connect();

            int responseCode = conn.getResponseCode();
            status[0] = responseCode;
            Logger.debug(TAG, "_postURL url: " + url + ", responseCode: " + responseCode);

            // Only 200 counts as success here, and redirects are not followed manually as they are
            // in _loadURL. Any other code returns null, with status[0] set.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return buffer;
            }

            InputStream ciphertextStream = conn.getInputStream();
            DataInputStream dis = new DataInputStream(new BufferedInputStream(ciphertextStream));

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                while (true) {
                    int b = dis.read();
                    if (-1 == b) {
                        break;
                    }
                    output.write(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                ciphertextStream.close();
            }

            Logger.debug(TAG, "_postURL url: " + url + ", bytes read: " + output.size());
            buffer = output.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * installs a default SSL socket factory that accepts any certificate
     */
    @SuppressLint("TrulyRandom")
    public void acceptAllCertificates() {
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(
                            X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(
                            X509Certificate[] certs, String authType) {
                    }
                }
        };
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Could not get SSLContext for TLS");
            e.printStackTrace();
        }

        try {
            sc.init(null, trustAllCerts, new SecureRandom());
        } catch (KeyManagementException e) {
            Logger.error(TAG, "Could init SSLContex");
            e.printStackTrace();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sc
                .getSocketFactory());
    }

    /**
     * Performs a GET with HTTP Basic authentication, using the Base64 of "username:password", for
     * example "u:p". The URL must be https, because a plain HTTP connection fails the cast and the
     * outer catch returns null.
     */
    public byte[] loadAuthURLWithStatusCode(String url, String username,
                                            String password, int[] status) {
        byte[] buffer = null;
        try {
            Logger.debug(TAG, "loadAuthURLWithStatusCode url: " + url);
            URL request = new URL(url);

            HttpsURLConnection connection = (HttpsURLConnection) request.openConnection();

            try {
                String value = Base64Encoder.encodeString(username
                        + ":" + password);
                connection.setRequestProperty("Authorization", "Basic "
                        + value);
                // StrictHostnameVerifier rejects certificates whose host names do not match the
                // requested host, including wildcard matches across subdomain levels.
                HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
                connection.setHostnameVerifier(hostnameVerifier);

                connection.connect();

                final int responseCode = connection.getResponseCode();
                Logger.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " responseCode: " + responseCode);
                // status may be null here, unlike in _loadURL and _postURL, which write to it
                // unconditionally.
                if (status != null) {
                    status[0] = responseCode;
                }

                // The body is read for any response code. For codes of 400 and above,
                // getInputStream throws and null is returned, but the status has already been
                // recorded.
                InputStream ciphertextStream = connection.getInputStream();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(ciphertextStream));

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while (true) {
                    int b = dis.read();
                    if (-1 == b) {
                        break;
                    }
                    output.write(b);
                }
                Logger.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " bytesRead: " + Integer.toString(output.size()));
                buffer = output.toByteArray();


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }


    /**
     * Returns immediately. The result arrives later through nativeAsyncLoadFinished with the same
     * callbackId.
     */
    public void loadURLAsync(final String url, final int callbackId) {
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                LoadTask urlLoadTask = new LoadTask();
                urlLoadTask.callbackId = callbackId;
                urlLoadTask.execute(url);
            }
        };
        h.post(r);
    }

    /**
     * The raw body is sent as is, with no params.
     */
    public void postUrlWithDataAsync(final String url, final byte[] body, final int callbackId) {
        _asyncPostURL(url, null, body, callbackId);
    }

    /**
     * The params are sent form-encoded, with no raw body.
     */
    public void postUrlWithParamsAsync(final String url, final Map<String, String> params, final int callbackId) {
        _asyncPostURL(url, params, null, callbackId);
    }

    /**
     * Runs on the calling thread. On Android, network calls made on the main thread throw
     * NetworkOnMainThreadException, which _loadURL catches and prints, and then returns null.
     */
    public byte[] loadURLWithStatusCode(String url, int[] status) {
        return _loadURL(url, status);
    }

    public byte[] postUrlWithDataAndStatusCode(String url, byte[] body, int[] status) {
        return _postURL(url, null, body, status);
    }

    public byte[] postUrlWithParamsAndStatusCode(String urlString, Map<String, String> params, int[] status) {
        return _postURL(urlString, params, null, status);
    }

}
