/*
 * Image button that, when built from XML attributes, sets its image from the sibIcon resource. In
 * the layout editor it uses the empty_internal drawable instead.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import org.prirerel.resources.DrawableLoader;
import org.prirerel.smartmapsoffline.R;

/**
 * Image button whose image comes from sibIcon and is loaded through DrawableLoader.
 */
public class SImageButton extends ImageButton {
    private boolean drawableSet = false;

    public SImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageButton);

        if (a != null) {
            int iconResId = a.getResourceId(R.styleable.SImageButton_sibIcon, -1);

            a.recycle();

            // Without sibIcon, the image stays whatever ImageButton set from its own attributes.
            if (iconResId == -1) {
                return;
            }

            Drawable icon = null;

            // The preview never calls DrawableLoader and shows a fixed drawable instead.
            if (this.isInEditMode()) {
                icon = getResources().getDrawable(R.drawable.empty_internal);
            } else {
                icon = DrawableLoader.load(getResources(), iconResId);
            }

            this.setImageDrawable(icon);
        }
    }

    /**
     * This constructor applies no sibIcon image; only the two-argument one does.
     */
    public SImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
