/*
 * Holds two inflated children, a progress view and an empty-state view, and switches between them
 * either at once or with 250 ms alpha fades. Construction reads the image and message colours,
 * plus the empty view's icon and message, from XML attributes, then inflates both children hidden,
 * but only outside the layout editor. start, stop and showEmpty set visibility directly, while
 * showProgress, switchEmptyToProgress and hideProgress go through crossFade, which picks the
 * platform animator or the nineoldandroids compat animator by API level. A configuration change
 * rebuilds the empty view and keeps its state.
 */
package org.prirerel.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import org.prirerel.resources.DrawableLoader;
import org.prirerel.smartmapsoffline.R;

public class SmartProgressBar extends FrameLayout {

    //region Variables
    private View mEmptyView;
    /**
     * Set by setRetryCallback; no code in this class reads it.
     */
    public SmartProgressBar.RetryCallback retryCallback;
    private STextView emptyTextView;
    private SImageView emptyImageView;
    private int imageColor;
    private int messageColor;
    private boolean animating = false;
    private View progressView;

    public interface RetryCallback {

    }
    //endregion

    public SmartProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super so getContext and getResources are usable; both children are created
        // here, so every other method needs this to have run outside edit mode.
        readAttributes(context, attrs);
    }

    public SmartProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    //region readAttributes
    private void readAttributes(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SmartProgressBar);
        // Falls back to the colour resource when the attribute is absent from the XML.
        imageColor = ta
                .getColor(
                        R.styleable.SmartProgressBar_spbPictureColor,
                        getResources().getColor(R.color.smpImageColor));
        messageColor = ta
                .getColor(
                        R.styleable.SmartProgressBar_spbMessageColor,
                        getResources().getColor(R.color.smpMessageColor));
        // In the layout editor no children are inflated, so previews show an empty frame.
        if (!isInEditMode()) {
            // Order matters: the empty view is added second, so in the FrameLayout it draws above
            // the progress view.
            initProgressView(inflater, ta);
            initEmptyView(inflater, ta);
        }
        // Recycled only after both init methods, since they read the icon and message ids from it.
        ta.recycle();
    }
    //endregion

    //region initProgressView
    private void initProgressView(LayoutInflater inflater, TypedArray ta) {
        // Inflated with attachToRoot false so this parent's layout params apply, then added
        // explicitly below.
        progressView = inflater.inflate(R.layout.smartprogressbar_progress, this, false);
        progressView.setVisibility(View.GONE);
        addView(progressView);
    }
    //endregion

    //region initEmptyView
    @SuppressWarnings("deprecation")
    private void initEmptyView(LayoutInflater inflater, TypedArray ta) {
        mEmptyView = inflater.inflate(R.layout.smartprogressbar_empty, this, false);
        emptyImageView = mEmptyView.findViewById(R.id.emptyImageView);
        emptyTextView = mEmptyView.findViewById(R.id.emptyTextView);
        emptyTextView.setTextColor(messageColor);
        // Setting emptyImageView
        Drawable icon = DrawableLoader.load(getResources(), ta.getResourceId(
                R.styleable.SmartProgressBar_spbPicture,
                R.xml.icon_spb));
        // Only a DrawableLoader can be tinted here; other drawable types keep their own colours.
        // The icon defaults to icon_spb when spbPicture is not set.
        if (icon instanceof DrawableLoader) {
            ((DrawableLoader) icon).setColor(imageColor);
        }
        emptyImageView.setImageDrawable(icon);

        // Setting emptyTextView
        emptyTextView.setCoreText(ta
                .getResourceId(
                        R.styleable.SmartProgressBar_spbMessage,
                        R.string.desc_empty));

        // Hidden until showEmpty, and also kept hidden across configuration changes, which copy
        // its visibility.
        mEmptyView.setVisibility(View.GONE);
        addView(mEmptyView);
    }
    //endregion

    //region setEmptyContent
    public void setEmptyContent(int messageResId, int iconResId) {
        // Uses the fields that onConfigurationChanged repoints, so it reaches the current
        // children; the text colour set at inflation stays.
        emptyTextView.setCoreText(messageResId);
        emptyImageView.setImageResource(iconResId);
        // The new resource replaces the tinted drawable, so the image colour is applied again.
        emptyImageView.setFontDrawableColor(imageColor);
    }
    //endregion

    //region isRunning
    public boolean isRunning() {
        // Also true during a fade-out: after hideProgress the view stays VISIBLE until the 250 ms
        // animation ends and sets it GONE.
        return progressView.getVisibility() == VISIBLE;
    }
    //endregion

    //region onConfigurationChanged
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The empty view is re-inflated so configuration-specific layouts apply. Its visibility,
        // text, text colour and drawable are carried over, but the text only as a plain string, so
        // any spans are lost. The fields then point at the new children, for setEmptyContent.
        int visibility = mEmptyView.getVisibility();
        String text = ((STextView) mEmptyView.findViewById(R.id.emptyTextView)).getText().toString();
        Drawable currentDrawable =
                ((SImageView) mEmptyView.findViewById(R.id.emptyImageView)).getDrawable();
        // Removed before the new view is added, so the replacement is again the last child and
        // draws above the progress view.
        removeView(mEmptyView);
        mEmptyView = inflater.inflate(R.layout.smartprogressbar_empty, this, false);
        mEmptyView.setVisibility(visibility);
        emptyTextView = mEmptyView.findViewById(R.id.emptyTextView);
        emptyImageView = mEmptyView.findViewById(R.id.emptyImageView);
        emptyTextView.setTextColor(messageColor);
        emptyTextView.setCoreText(text);
        emptyImageView.setImageDrawable(currentDrawable);
        addView(mEmptyView);
    }
    //endregion

    //region setRetryCallback
    public void setRetryCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }
    //endregion

    //region start
    /**
     * Shows the progressView without animation
     */
    public void start() {
        progressView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }
    //endregion

    //region stop
    /**
     * Hides the progressView without animation
     */
    public void stop() {
        progressView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }
    //endregion

    //region showEmpty
    /**
     * Hides the progressView without animation and shows the empty view.
     */
    public void showEmpty() {
        progressView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }
    //endregion


    //region showProgress
    public void showProgress() {
        // Only fades in; the empty view's visibility is left as it is.
        crossFade(null, progressView, null);
    }
    //endregion

    //region switchEmptyToProgress
    public void switchEmptyToProgress() {
        // Both fades start together and share the same 250 ms duration, so the views overlap while
        // they swap.
        crossFade(mEmptyView, progressView, null);
    }
    //endregion


    //region hideProgress
    public void hideProgress() {
        // Only fades out; no caller in this class passes an end action.
        crossFade(progressView, null, null);
    }
    //endregion

    //region crossFade
    private void crossFade(View fromView, View toView, Runnable onFadeOut) {
        // Fades toView in and fromView out; older platforms use the compat animator
        if (toView != null) {
            // Made visible first, since an alpha change on a GONE view shows nothing.
            toView.setVisibility(View.VISIBLE);
            // View.animate() exists from API 12 (HONEYCOMB_MR1); older devices use the
            // nineoldandroids proxy instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                fadeInView(toView);
            } else {
                fadeInViewCompat(toView);
            }
        }

        if (fromView != null) {
            // Forced VISIBLE so a view that was already GONE still runs the fade and ends GONE.
            fromView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                fadeOutView(fromView, onFadeOut);
            } else {
                fadeOutViewCompat(fromView, onFadeOut);
            }
        }
    }
    //endregion

    //region fadeInView
    private void fadeInView(View view) {
        // Starts from transparent even if the view was already shown, so calling showProgress
        // twice makes the view flash from 0 to 1.
        view.setAlpha(0f);
        // A view reuses one ViewPropertyAnimator, so clearing the listener stops an earlier
        // fade-out's end handler from firing here and hiding the view.
        view.animate().alpha(1f).setDuration(250).setListener(null);
    }
    //endregion

    //region fadeInViewCompat
    private void fadeInViewCompat(View view) {
        ViewHelper.setAlpha(view, 0f);
        // Same reasoning as the platform version: alpha starts at 0, and the listener left by an
        // earlier fade-out is cleared.
        ViewPropertyAnimator.animate(view).alpha(1.0f).setDuration(250).setListener(null);
    }
    //endregion

    //region fadeOutView
    private void fadeOutView(final View view, final Runnable endAction) {
        // Starts fully opaque whatever alpha an interrupted fade-in left behind.
        view.setAlpha(1f);
        view.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden before endAction runs, so the callback already sees it GONE.
                // Opaque again, so that start or showEmpty shows it.
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
    }
    //endregion

    //region fadeOutViewCompat
    private void fadeOutViewCompat(final View view, final Runnable endAction) {
        ViewHelper.setAlpha(view, 1f);
        // The nineoldandroids listener is an interface, not an adapter, so all four callbacks must
        // be implemented.
        ViewPropertyAnimator.animate(view).alpha(0f).setDuration(250).setListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                // Mirrors the platform version: the view is hidden and made opaque again before
                // endAction runs.
                view.setVisibility(View.GONE);
                ViewHelper.setAlpha(view, 1f);
                if (endAction != null) {
                    endAction.run();
                }
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                /*Doesn't do anything*/
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                /*Doesn't do anything*/
            }
        });
    }
    //endregion
}
