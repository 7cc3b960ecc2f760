package c.a.a.b;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service's event logger, which no registry serves: each event
 * is written to the Android log.
 */
public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 p() {
        return instance;
    }

    public void a(j event) {
        Log.i("crashreports", event.toString());
    }
}
