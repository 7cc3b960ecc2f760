package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service's kit, which no registry serves: messages go to the
 * Android log.
 */
public class Crashlytics {

    public static void log(String message) {
        Log.i("crashreports", message);
    }
}
