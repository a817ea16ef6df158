/*
 * Button that sets its typeface through TypefaceCache, from the sbFont attribute or, without it,
 * from the font_open_sans resource. Both constructors run the same applyFont step, and in the
 * layout editor the default typeface is kept.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import org.prirerel.resources.TypefaceCache;
import org.prirerel.smartmapsoffline.R;

public class SButton extends Button {

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public SButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        // sbFont is the font resource. sbIcon and sbIconPosition are read but their values are not used.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SButton);

        if (a != null) {
            int stringFontResId = a.getResourceId(R.styleable.SButton_sbFont, -1);
            a.getResourceId(R.styleable.SButton_sbIcon, -1);
            a.getInt(R.styleable.SButton_sbIconPosition, -1);

            // The typed array is recycled after the values are copied into locals, which stay
            // valid.
            a.recycle();

            // -1 is the default passed to getResourceId, so it means sbFont was not set.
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
