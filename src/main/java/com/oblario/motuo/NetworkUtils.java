/*
 * Answers network and cache questions from static methods backed by an application context that
 * init stores once. Until init runs every answer is false. canDownload asks ConnectivityManager on
 * each call, while canReadCache depends only on init having run.
 */
package com.oblario.motuo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static answers about what the device can do right now. The callers have no Context at hand, so
 * the services that use these answers hand in theirs through init; until then nothing is allowed.
 */
public class NetworkUtils {
    private static Context appContext;

    static void init(Context context) {
        // The application context is kept instead of the caller's, so a service or activity passed
        // in is not held after it ends.
        appContext = context.getApplicationContext();
    }

    /**
     * True while the device has a connected network, as ConnectivityManager reports it.
     */
    public static boolean isNetworkAvailable() {
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * A queued download may start: it needs the network.
     */
    public static boolean canDownload() {
        return isNetworkAvailable();
    }

    /**
     * A cached file may be used. Cached files live in the app's own storage, so they stay usable
     * without a network.
     */
    public static boolean canReadCache() {
        return appContext != null;
    }
}
