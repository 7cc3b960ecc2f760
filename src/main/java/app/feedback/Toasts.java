/*
 * Shows short or long toasts from plain text, a string resource or a formatted resource, posting
 * each display to the activity's UI thread with runOnUiThread. Every toast goes through
 * showToastRaised before it is shown. The Formatted variants format with StringUtils.formatString
 * and the FormattedText variants with StringUtils.formatText.
 */
package app.feedback;

import android.app.Activity;
import android.widget.Toast;

public class Toasts {

    /**
     * The string is resolved on the calling thread; only the display is posted, via showLongToast.
     */
    public static void showLongToastById(final Activity activity, final int id) {
        showLongToast(activity, activity.getString(id));
    }

    public static void showLongFormattedText(final Activity activity, final int id, final Object... args) {
        // Formatting runs inside the posted runnable, so args are read when the UI thread runs it,
        // not when this method is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, StringUtils.formatText(activity, id, args), Toast.LENGTH_LONG);
                showToastRaised(toast, activity);
            }
        });
    }

    public static void showShortFormatted(final Activity activity, final int id, final Object... args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, StringUtils.formatString(activity, id, args), Toast.LENGTH_SHORT);
                showToastRaised(toast, activity);
            }
        });
    }

    public static void showShortFormattedText(final Activity activity, final int id, final Object... args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, StringUtils.formatText(activity, id, args), Toast.LENGTH_SHORT);
                showToastRaised(toast, activity);
            }
        });
    }

    public static void showLongToast(final Activity activity, final CharSequence text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                showToastRaised(toast, activity);
            }
        });
    }

    public static void showShortToastById(final Activity activity, final int id) {
        showShortToast(activity, activity.getString(id));
    }

    public static void showLongFormatted(final Activity activity, final int id, final Object... args) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, StringUtils.formatString(activity, id, args), Toast.LENGTH_LONG);
                showToastRaised(toast, activity);
            }
        });
    }

    public static void showShortToast(final Activity activity, final CharSequence text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                showToastRaised(toast, activity);
            }
        });
    }

    /**
     * Keeps the toast's current gravity, sets a zero horizontal offset and a vertical offset of 95
     * dp converted to pixels, for example 190 px at a display density of 2.0.
     */
    public static void showToastRaised(Toast toast, Activity activity) {
        toast.setGravity(toast.getGravity(), 0, DpConverter.dpToPx(95, activity.getResources()));
        toast.show();
    }
}
