/*
 * Minimal HTTP GET helper. Each request gets its own thread, and the result is posted back through
 * a handler on the main looper. init must run first, since it sets both the app id every URL
 * carries and the handler that get posts to.
 */
package com.velvabex.netutils;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetUtils {
    private static String appId;
    private static Handler mainHandler;

    public interface Callback {
        /** data is the body when ok, else the reason. */
        void onResult(boolean ok, String data);
    }

    public static void init(Context context, String appId) {
        NetUtils.appId = appId;
        mainHandler = new Handler(context.getMainLooper());
    }

    /** GET off the main thread, with the app id added; answers on the main looper. */
    public static void get(String url, Callback callback) {
        new Thread(() -> {
            try {
                // The id joins with "&" when the URL already has a query, and with "?" otherwise.
                // So "config" gets "?appId=", while "report?openId=X" gets "&appId=".
                String body = read(url + (url.contains("?") ? "&" : "?") + "appId=" + appId);
                mainHandler.post(() -> callback.onResult(true, body));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onResult(false, e.getMessage()));
            }
        }).start();
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Any status but 200, redirects included, fails as an IOException whose message carries
        // the code, e.g. "HTTP 404".
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The \A delimiter makes next() return the whole stream as one token. An empty body has no
        // token, hence "".
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }
}
