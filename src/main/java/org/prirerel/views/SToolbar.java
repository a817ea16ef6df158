/*
 * Toolbar that passes every title and subtitle through TypefaceUtils.applySemiBoldTypeface before
 * Toolbar shows it, with true for subtitles and false for titles. The resource-id setters first
 * resolve the id through the context, so both forms of each setter get the same treatment. init,
 * run by both constructors, reads the mapToolbarTranslate dimension and builds two animator
 * listeners that, once attached to an animation, set the toolbar GONE or VISIBLE when it ends.
 */
package org.prirerel.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import org.prirerel.helper.TypefaceUtils;
import org.prirerel.smartmapsoffline.R;

public class SToolbar extends Toolbar {
    private int translateOffset;
    private AnimatorListenerAdapter hideListener;
    private AnimatorListenerAdapter showListener;
    private MenuInvalidateListener menuInvalidateListener;

    public interface MenuInvalidateListener {

    }

    /**
     * Sets GONE only at animation end, so the toolbar stays visible while it animates and then
     * stops taking layout space.
     */
    class HideOnAnimationEnd extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            SToolbar.this.setVisibility(GONE);
        }
    }

    /**
     * Sets VISIBLE once the show animation ends.
     */
    class ShowOnAnimationEnd extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            SToolbar.this.setVisibility(VISIBLE);
        }
    }

    public SToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The dimension in pixels, truncated to an int.
        translateOffset = (int)getResources().getDimension(R.dimen.mapToolbarTranslate);
        showListener = new ShowOnAnimationEnd();
        hideListener = new HideOnAnimationEnd();
    }

    public void setOnMenuInvalidateListener(MenuInvalidateListener l) {
        menuInvalidateListener = l;
    }

    @Override
    public void setSubtitle(int resId) {
        // getText keeps any styling in the string resource before the semibold typeface is
        // applied.
        super.setSubtitle(TypefaceUtils.applySemiBoldTypeface(getContext(), getContext().getText(resId), true));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        super.setSubtitle(TypefaceUtils.applySemiBoldTypeface(getContext(), subtitle, true));
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(TypefaceUtils.applySemiBoldTypeface(getContext(), getContext().getText(resId), false));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(TypefaceUtils.applySemiBoldTypeface(getContext(), title, false));
    }

}
