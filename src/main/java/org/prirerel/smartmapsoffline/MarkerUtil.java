/*
 * Static helpers with no shared state: viewToBitmap measures, lays out and draws a view into an
 * Android bitmap and wraps it for mapsforge, and createPaint sets up a mapsforge paint from the
 * graphic factory's instance.
 */
package org.prirerel.smartmapsoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Turns Android views into mapsforge marker bitmaps, and makes overlay paints.
 */
public final class MarkerUtil {

    private MarkerUtil() {
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Lays the view out at its own size and draws it; returns null for a view of no size.
     */
    public static Bitmap viewToBitmap(Context context, View view) {
        // An UNSPECIFIED spec lets the view measure to its own wanted size; a TextView, for
        // example, measures to fit its text.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The layout must come before draw, or the children have no positions and draw nothing.
        view.layout(0, 0, width, height);
        // ARGB_8888 keeps an alpha channel, so transparent parts around the marker stay
        // transparent on the map.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
    }

    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }
}
