/*
 * Converts a density-independent pixel value to screen pixels using the given resources' display
 * metrics, rounded to the nearest integer.
 */
package app.feedback;

import android.content.res.Resources;
import android.util.TypedValue;

public class DpConverter {

    public static int dpToPx(int dp, Resources r) {
        if (dp == 0) {
            return 0;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }
}
