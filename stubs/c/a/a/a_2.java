package c.a.a;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service's kit, which no registry serves: messages go to the
 * Android log.
 */
public class a_2 {

    public static void a(String message) {
        Log.i("crashreports", message);
    }
}
