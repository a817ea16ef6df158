package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.prirerel.resources.DrawableLoader;

/**
 * Image view that also shows font icons (res/xml icon descriptions) and can tint them.
 */
public class SImageView extends ImageView {

    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(DrawableLoader.load(getResources(), resId));
    }

    public void setFontDrawableColor(int color) {
        if (getDrawable() instanceof DrawableLoader)
            ((DrawableLoader) getDrawable()).setColor(color);
    }
}
