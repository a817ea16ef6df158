/*
 * Drawable factory and glyph drawable. load checks the resource type and returns ordinary
 * drawables unchanged. For an xml resource it reads the root element's attributes into a
 * DrawableLoader. The instance draws its glyph centred in its bounds with one paint set up in the
 * constructor; color, alpha and filter changes edit that paint and invalidate.
 */
package org.prirerel.resources;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.prirerel.smartmapsoffline.R;
import org.xmlpull.v1.XmlPullParser;

/**
 * Icon drawn as one glyph of the icon font. An icon is described in res/xml by one element:
 * {@code <icon glyph="&#x2639;" size="64" color="#9E9E9E"/>} (size in dp). Other resources load
 * as ordinary drawables.
 */
public class DrawableLoader extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;
    private final int size;

    private DrawableLoader(Resources resources, String glyph, int size, int color) {
        this.glyph = glyph;
        this.size = size;
        // The icon font comes from the typeface cache through the string resource that holds its
        // asset path.
        paint.setTypeface(TypefaceCache.loadTypeface(resources, R.string.font_icons));
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size in pixels also serves as the intrinsic width and height.
        paint.setTextSize(size);
        paint.setColor(color);
    }

    public static Drawable load(Resources resources, int resId) {
        // The type name is the resource folder kind, such as "drawable" or "xml".
        if (!"xml".equals(resources.getResourceTypeName(resId)))
            return resources.getDrawable(resId);
        XmlResourceParser parser = resources.getXml(resId);
        try {
            // Skips to the first start tag, the root element, whose attributes describe the icon.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            String size = parser.getAttributeValue(null, "size");
            String color = parser.getAttributeValue(null, "color");
            // dp times density gives pixels, truncated: 64 at density 2.0 gives 128. A missing
            // color means black. A missing size throws inside the try.
            return new DrawableLoader(resources, parser.getAttributeValue(null, "glyph"),
                    (int) (Float.parseFloat(size) * resources.getDisplayMetrics().density),
                    color == null ? Color.BLACK : Color.parseColor(color));
        } catch (Exception e) {
            // A parse error, a missing size or a bad color is reported under the resource's name.
            throw new Resources.NotFoundException("Bad icon description " + resources.getResourceName(resId));
        } finally {
            // Runs on success and on failure, so the parser is always closed.
            parser.close();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // vertically. With ascent -40 and descent 10, the baseline sits 15 pixels below the
        // centre.
        canvas.drawText(glyph, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased glyph edges and the area around the glyph are transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
