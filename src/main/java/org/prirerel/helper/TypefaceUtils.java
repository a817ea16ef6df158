/*
 * Wraps text in a span that draws it with a font resource, optionally upper-casing it first. On LG
 * devices below Android 4.3 the span is skipped and plain text is returned.
 */
package org.prirerel.helper;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.Locale;

import org.prirerel.smartmapsoffline.R;

public class TypefaceUtils {

    public static CharSequence applyTypeface(Context context, CharSequence text, int fontResId, boolean allCaps) {
        if (context == null || text == null) {
            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && isLgDevice()) {
            // The same casing rule as the span path, so callers get consistent casing whether or
            // not the font applies.
            return allCaps ? text.toString().toUpperCase(Locale.getDefault()) : text;
        } else {
            if (allCaps)
                text = text.toString().toUpperCase(Locale.getDefault());

            SpannableString s = new SpannableString(text);
            // The span covers the whole text, after any upper-casing. The exclusive flags keep it
            // from spreading over text inserted at either edge.
            s.setSpan(new AssetTypefaceSpan(context, fontResId), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
    }
    public static CharSequence applySemiBoldTypeface(Context context, CharSequence text, boolean allCaps) {
        return applyTypeface(context, text, R.string.font_open_sans_semi_bold, allCaps);
    }

    private static boolean isLgDevice() {
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        // This is a substring test, so any manufacturer string containing those letters matches,
        // not only an exact name.
        if (manufacturer.contains("lg"))
            return true;
        return false;
    }
}
