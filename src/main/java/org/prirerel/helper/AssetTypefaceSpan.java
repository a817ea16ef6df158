package org.prirerel.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.prirerel.resources.TypefaceCache;

/**
 * Span that sets a typeface loaded from the assets; the font path comes from a string resource.
 */
public class AssetTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public AssetTypefaceSpan(Context context, int fontResId) {
        typeface = TypefaceCache.getTypeface(context, fontResId);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
