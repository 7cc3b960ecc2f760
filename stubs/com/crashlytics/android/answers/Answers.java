package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service's event logger, which no registry serves: each event
 * is written to the Android log.
 */
public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * This only logs, whereas Answers sends the event to its service.
     */
    public void logCustom(CustomEvent event) {
        Log.i("crashreports", event.toString());
    }
}
