/*
 * Holds the state shared by progress views: a maximum, a progress kept between 0 and that maximum,
 * two texts and a rounding flag. Each setter redraws the view.
 */
package org.prirerel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Abstract base class for progress views, holding the maximum, the progress and the texts.
 */
public abstract class DxBaseProgressView extends View {
    protected long max;
    protected long progress;
    protected CharSequence primaryText;
    protected CharSequence secondaryText;
    protected boolean progressRounding;

    public DxBaseProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = 100L;
        progress = 0L;
    }

    public long getMax() {
        return max;
    }

    public CharSequence getPrimaryText() {
        return primaryText;
    }

    public long getProgress() {
        return progress;
    }

    public boolean getProgressRounding() {
        return progressRounding;
    }

    public CharSequence getSecondaryText() {
        return secondaryText;
    }

    public void setMax(long max) {
        // Values of 0 or below become 1, so subclasses can divide by max, and progress restarts at
        // 0; for example, setMax(0) leaves max at 1 and progress at 0.
        this.max = max > 0 ? max : 1;
        progress = 0;
        invalidate();
    }

    public void setPrimaryText(CharSequence value) {
        primaryText = value;
        invalidate();
    }

    public void setProgress(long progress) {
        // Clamped to the range 0 to max: with max 100, -5 becomes 0 and 150 becomes 100.
        progress = progress < 0 ? 0 : progress;
        progress = progress > max ? max : progress;
        this.progress = progress;
        invalidate();
    }

    public void setProgressRounding(boolean progressRounding) {
        this.progressRounding = progressRounding;
        invalidate();
    }

    public void setSecondaryText(CharSequence value) {
        secondaryText = value;
        invalidate();
    }
}
