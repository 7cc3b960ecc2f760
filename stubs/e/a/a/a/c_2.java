package e.a.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting service's entry point, which no registry serves: it only notes
 * in the Android log that reporting was started.
 */
public class c_2 {

    public static void a(Context context, Object kit) {
        Log.i("crashreports", "started for " + context.getPackageName() + " with " + kit.getClass().getName());
    }
}
