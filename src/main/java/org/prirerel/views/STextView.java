/*
 * TextView that takes its font, text and hint from custom attributes, applies a letter case to
 * text set through setCoreText, and can auto-size its text. initAttributes reads everything in
 * both constructors. When stvTextSizeAuto is set, it copies the paint, and autoFitText runs from
 * onMeasure, onSizeChanged and onTextChanged. autoFitText binary-searches a pixel size between the
 * min and max that fits the padded width, and the height too if stvTextSizeFitHeight is set.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import org.prirerel.resources.StringResources;
import org.prirerel.resources.TypefaceCache;
import org.prirerel.smartmapsoffline.R;

public class STextView extends TextView {
    /**
     * Pixel bounds for auto-sizing; without the attributes they are 5 and 80 px.
     */
    protected float minTextSize;
    protected float maxTextSize;
    protected boolean autoSize = false;
    protected boolean fitHeight = false;
    /**
     * Set only when autoSize is on; autoFitText returns before using it otherwise.
     */
    protected TextPaint textPaint;
    /**
     * -1 when stvText is absent.
     */
    protected int coreTextResId;

    /*
       Predefined text styles:
       0 — without changing
       1 — lower case
       2 — upper case
    */
    protected int textStyle = 0;

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public STextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Height of the text wrapped at width; the paint already holds the size being tried.
     */
    private int measureHeight(CharSequence text, TextPaint paint, int width, float textSize) {
        return new StaticLayout(text,
                paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getHeight();
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STextView,
                defStyle, 0);

        if (a != null) {
            int stringFontResId = a.getResourceId(R.styleable.STextView_stvFont, -1);
            int hintResId = a.getResourceId(R.styleable.STextView_stvHint, -1);
            Typeface typeFace = null;

            // The letter case is read before setCoreText below, so it applies to the initial text.
            coreTextResId = a.getResourceId(R.styleable.STextView_stvText, -1);
            textStyle = a.getInt(R.styleable.STextView_stvTextCase, 0);

            autoSize    = a.getBoolean(R.styleable.STextView_stvTextSizeAuto, false);
            fitHeight   = a.getBoolean(R.styleable.STextView_stvTextSizeFitHeight, false);
            maxTextSize = a.getDimensionPixelSize(R.styleable.STextView_stvTextSizeMax, 80);
            minTextSize = a.getDimensionPixelSize(R.styleable.STextView_stvTextSizeMin, 5);

            a.recycle();

            if (coreTextResId != -1) {
                // setText calls onTextChanged, but autoFitText returns early here, because the
                // view has no size yet and textPaint is not made.
                this.setCoreText(coreTextResId);
            }

            if (hintResId != -1) {
                this.setHint(StringResources.getString(context, this, hintResId));
            }

            boolean isInEditMode = this.isInEditMode();

            if (stringFontResId != -1) {
                if (!isInEditMode) {
                    typeFace = TypefaceCache.getTypeface(getContext(), stringFontResId);
                    this.setTypeface(typeFace);
                }
            } else {
                if (!isInEditMode) {
                    typeFace = TypefaceCache.getTypeface(getContext(), R.string.font_open_sans);
                    this.setTypeface(typeFace);
                }
            }

            // A copy, so trying sizes never changes the paint used for drawing.
            if (autoSize) {
                textPaint = new TextPaint(getPaint());
            }
        }
    }

    private void autoFitText(CharSequence text, int viewWidth, int viewHeight) {
        // Zero width or height, or auto-size off, leaves the size unchanged.
        if ((viewWidth <= 0) || (viewHeight <= 0) || !autoSize) {
            return;
        }

        float low = minTextSize;
        float high = maxTextSize;
        int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        int targetHeight = viewHeight - getPaddingBottom() - getPaddingTop();
        // The search starts from the current size, at most maxTextSize, rather than the midpoint.
        // With 5–80 px and a current size of 40 that fits, the next try is 60.
        float size = Math.min(getTextSize(), high);
        int width;

        while ((high - low) > 0.5f) {
            textPaint.setTextSize(size);
            width = (int) textPaint.measureText(text, 0, text.length());

            // A width equal to the target counts as too large. With fitHeight, a wrapped height at
            // or above the target also counts as too large.
            if (width >= targetWidth || (fitHeight && measureHeight(
                    text, textPaint, targetWidth, size) >= targetHeight)) {
                // If 60 is too wide in the 5–80 example, high becomes 60 and the next try is
                // 37.5... (high+low)/2 with low 40, which is 50.
                high = size;
            } else {
                low = size;
            }

            size = (high + low) / 2;
        }

        // low is the largest size found to fit, or minTextSize if none did.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
    }

    public int getTextStyle() {
        return textStyle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fitting first lets super.onMeasure measure with the new size.
        if (autoSize) {
            autoFitText(getText(), MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Refits only when a dimension actually changed.
        if ((width != oldWidth) || (height != oldHeight)) {
            autoFitText(getText(), width, height);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Uses the new text from the callback and the current view size.
        autoFitText(text, getWidth(), getHeight());
    }

    public void setCoreText(int resId) {
        this.setCoreText(StringResources.getString(getContext(), this, resId));
    }

    /**
     * Applies textStyle with the default locale; text must not be null.
     */
    public void setCoreText(String text) {
        switch(textStyle) {
            case 1:
                this.setText(text.toLowerCase());
                break;
            case 2:
                this.setText(text.toUpperCase());
                break;
            default:
                this.setText(text);
                break;
        }
    }

    /**
     * Only later setCoreText calls use the new style; the current text is not changed.
     */
    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }
}
