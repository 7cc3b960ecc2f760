package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service's entry point, which no registry serves: it only notes
 * in the Android log that reporting was started.
 */
public class Fabric {

    /**
     * This only logs, whereas Fabric starts the given kits.
     */
    public static void with(Context context, Object kit) {
        Log.i("crashreports", "started for " + context.getPackageName() + " with " + kit.getClass().getName());
    }
}
