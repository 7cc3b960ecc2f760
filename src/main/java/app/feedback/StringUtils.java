package app.feedback;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * One format specifier such as %s, %1$d or %%.
     */
    private static final Pattern specifierPattern = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Joins the values with commas, e.g. for an SQL "in (...)" list.
     */
    public static String join(Collection<?> values) {
        return TextUtils.join(",", values);
    }

    /**
     * The string resource formatted with the args, as plain text.
     */
    public static String formatString(Context context, int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * The string resource formatted with the args, keeping the resource's styled text: each format
     * specifier is replaced on its own, so the spans around it stay.
     */
    public static CharSequence formatText(Context context, int id, Object... args) {
        SpannableStringBuilder text = new SpannableStringBuilder(context.getText(id));
        Matcher matcher = specifierPattern.matcher(text.toString());
        // shift is how far the builder's offsets have moved from the matcher's, which scans the
        // original string. Replacing "%s" (2 chars) with "Milk" (4) adds 2.
        int shift = 0;
        int nextArg = 0;
        while (matcher.find()) {
            String specifier = matcher.group();
            String value;
            // "%%" gives a literal percent and takes no argument.
            if (specifier.endsWith("%")) {
                value = "%";
            } else if (matcher.group(1) != null) {
                // A positional specifier such as %2$s reads that argument; the index goes.
                int index = Integer.parseInt(matcher.group(1).substring(0, matcher.group(1).length() - 1)) - 1;
                // The "2$" is cut off, so "%2$s" becomes "%s" and is formatted with args[1] as its
                // only argument.
                value = String.format("%" + specifier.substring(1 + matcher.group(1).length()), args[index]);
            } else {
                // Plain specifiers take the arguments in order. Positional and "%%" ones do not
                // move nextArg on.
                value = String.format(specifier, args[nextArg++]);
            }
            text.replace(matcher.start() + shift, matcher.end() + shift, value);
            // Example: "%d" becoming "12" leaves shift unchanged, and "%s" becoming "" lowers it
            // by 2.
            shift += value.length() - specifier.length();
        }
        return text;
    }

    /**
     * For dialog messages and titles; the same as formatText.
     */
    public static CharSequence format(Context context, int id, Object... args) {
        return formatText(context, id, args);
    }

    /**
     * For texts that name a count; the resource takes the count as its argument.
     */
    public static CharSequence formatPlural(Context context, int id, Object... args) {
        return formatText(context, id, args);
    }

    /**
     * The text with each occurrence of searchText, case ignored, set in the given text appearance.
     */
    public static CharSequence applyStyle(Context context, int styleResId, String text, String searchText) {
        SpannableString styled = new SpannableString(text);
        // Without this the loop below would never end, because an empty search matches again at
        // the same offset.
        if (isEmpty(searchText)) {
            return styled;
        }
        String lowerText = text.toLowerCase();
        String lowerSearch = searchText.toLowerCase();
        int start = lowerText.indexOf(lowerSearch);
        while (start >= 0) {
            // Each match gets a new span object, since one span object can only be attached at one
            // place.
            styled.setSpan(new TextAppearanceSpan(context, styleResId), start, start + lowerSearch.length(), 0);
            // The search goes on after the match, so matches never overlap: "aa" in "aaa" styles
            // only the first two letters.
            start = lowerText.indexOf(lowerSearch, start + lowerSearch.length());
        }
        return styled;
    }
}
