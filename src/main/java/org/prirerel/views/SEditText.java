/*
 * Edit text that picks its font from seFont or the Open Sans resource through TypefaceCache, and
 * sets no font in the layout editor.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import org.prirerel.resources.TypefaceCache;
import org.prirerel.smartmapsoffline.R;

/**
 * Edit text with the same font rule as SButton: seFont gives the font, otherwise Open Sans is
 * used.
 */
public class SEditText extends EditText {

    public SEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SEditText);

        if (a != null) {
            int stringFontResId = a.getResourceId(R.styleable.SEditText_seFont, -1);
            a.getResourceId(R.styleable.SEditText_seIconLeft, -1);
            a.getResourceId(R.styleable.SEditText_seIconRight, -1);

            // All values are read before recycling; only stringFontResId is kept.
            a.recycle();

            // -1 means seFont was absent, so the Open Sans resource is used.
            if (stringFontResId != -1) {
                if (this.isInEditMode()) {
                    return;
                }

                this.setTypeface(TypefaceCache.getTypeface(getContext(), stringFontResId));
            } else {
                if (this.isInEditMode()) {
                    return;
                }

                this.setTypeface(TypefaceCache.getTypeface(getContext(), R.string.font_open_sans));
            }
        }
    }
}
